/*
 * Builds a full-screen dialog around an embedded web view so the user can pick artwork or text for
 * a playlist or a track. The constructor chosen fixes the target: a playlist for Icon mode, or a
 * track item for the other modes. mIconMakerMode then picks which setup method wires the controls.
 * In Icon and Album modes, a draggable, pinch-resizable square frame is cropped from a screenshot
 * of the page and saved as an icon or as cover art. In Tags and Lyrics modes, text selected in the
 * page arrives through SetWebViewTextSelection and is kept in tags until it is written out as ID3
 * data. showIconMaker must run first, since every setup method looks up views in the dialog it
 * creates.
 */
package com.galvino.android.muzigridplayer;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class IconMaker implements WebViewTextSelection {
    MainActivity mainActivity = null;
    GalvinoApplication mApp;
    MusicRetriever.Item mItem;
    GalvinoApplication.PlayList mPlayList;
    AppCompatDialog iconDialog;

    Bitmap currentBitmap = null;
    int iconSize;
    /**
     * Slots 0 to 5 hold text picked for the spinner entry at the same position, slot 6 holds the
     * page URL and slot 7 holds the lyrics. tagTextIndex names the slot for the next selected
     * text, and 8 means append to slot 7.
     */
    String[] tags = new String[8];
    int tagTextIndex = 0;
    private MyWebView myWebView;
    private TextView bgtv;
    private TextView icontv;
    private ImageView icon;
    private ToggleButton camera = null;
    private Button capture;
    private View webcontainer;
    private ScaleGestureDetector mScaleDetector;
    /**
     * The frame side is this factor times 30 pixels; ScaleListener multiplies it on each pinch
     * step.
     */
    private float mScaleFactor = 3.f;
    /**
     * These hold the offset between the finger's raw screen position and the frame's margins,
     * recorded on ACTION_DOWN so the frame keeps its place relative to the finger while dragged.
     */
    private int _xDelta;
    private int _yDelta;
    private TextView metadata;
    private boolean textExpanded = false;

    /**
     * Used for Icon mode, where saveIcon sets the icon on this playlist; mItem stays null here,
     * and Album, Tags and Lyrics read mItem, so they need the other constructor.
     */
    public IconMaker(MainActivity ma, GalvinoApplication.PlayList pl) {
        mainActivity = ma;
        mApp = mainActivity.mApp;
        iconSize = Utility.dp2p(ma, 96);
        mPlayList = pl;
    }

    public IconMaker(MainActivity ma, MusicRetriever.Item i) {
        mainActivity = ma;
        mApp = mainActivity.mApp;
        iconSize = Utility.dp2p(ma, 96);
        mItem = i;
    }

    public void dismissDialog() {
        if (isShowing())
            iconDialog.dismiss();
    }

    public boolean isShowing() {
        if (iconDialog == null)
            return false;
        return iconDialog.isShowing();
    }

    /**
     * Does nothing while a dialog is already showing. Otherwise a negative mApp.checksum shows the
     * restriction notice instead, and every other call builds a fresh dialog that replaces any
     * earlier one.
     */
    void showIconMaker() {
        if (iconDialog == null || !iconDialog.isShowing()) {
            if (mApp.checksum < 0) {
                mainActivity.showRestriction();
            } else {
                mApp.mShowIconDialog = false;
                iconDialog = new AppCompatDialog(mainActivity);
                iconDialog.setContentView(R.layout.iconmaker);
                // The dialog fills the window in both directions.
                iconDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                myWebView = (MyWebView) iconDialog.findViewById(R.id.webview);
                myWebView.setWebViewClient(new WebViewClient());
                myWebView.SetWebViewTextSelection(this);
                bgtv = (TextView) iconDialog.findViewById(R.id.iconbg);
                icontv = (TextView) iconDialog.findViewById(R.id.iconarea);
                icon = (ImageView) iconDialog.findViewById(R.id.icon);
                capture = (Button) iconDialog.findViewById(R.id.capturebutton);
                webcontainer = iconDialog.findViewById(R.id.vwebview);

                // Icon opens a blank image search, and Album searches images for the track's full
                // name. Tags and Lyrics search that name plus Lyrics. Uri.encode is given a space
                // as an allowed character, so spaces stay unencoded. Both text modes need
                // setupMetadataViewer because SetWebViewTextSelection writes into metadata.
                switch (mApp.mIconMakerMode) {
                    case Icon:
                        myWebView.loadUrl("https://www.google.com/imghp");
                        setupIconMode();
                        break;
                    case Album:
                        myWebView.loadUrl("https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q=" + Uri.encode(mItem.getFullName(), " "));
                        setupIconMode();
                        break;
                    case Tags:
                        myWebView.loadUrl("https://www.google.com/#q=" + Uri.encode(mItem.getFullName(), " ") + " Lyrics");
                        setupTagsMode();
                        setupMetadataViewer();
                        break;
                    case Lyrics:
                        setupLyricsMode();
                        myWebView.loadUrl("https://www.google.com/#q=" + Uri.encode(mItem.getFullName(), " ") + " Lyrics");
                        setupMetadataViewer();
                        break;
                }

                // The left button backs out one level at a time: it turns camera mode off first,
                // then steps back through web history, and closes the dialog only when neither
                // applies. camera is assigned only by setupIconMode.
                iconDialog.findViewById(R.id.leftbutton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (camera != null && camera.isChecked()) {
                            camera.setChecked(false);
                        } else if (myWebView.canGoBack()) {
                            myWebView.goBack();
                        } else {
                            iconDialog.dismiss();
                        }
                    }
                });

                // Camera mode starts off: the overlays stay hidden and capture stays disabled
                // until the toggle turns them on through enableCameraMode.
                iconDialog.show();
                bgtv.setVisibility(View.INVISIBLE);
                icontv.setVisibility(View.INVISIBLE);
                capture.setEnabled(false);
                iconDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mApp.mIconMakerMode == GalvinoApplication.IconMakerMode.Tags) {
                        }
                    }
                });
            }
        }
    }

    /**
     * The first button replaces the lyrics with the current selection and the second appends to
     * them. Each button only sets tagTextIndex before asking the web view for its selection,
     * because SetWebViewTextSelection reads that index to choose the slot.
     */
    private void setupLyricsMode() {
        iconDialog.findViewById(R.id.lyricsgroup).setVisibility(View.VISIBLE);
        iconDialog.findViewById(R.id.blyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagTextIndex = 7; // lyrics
                myWebView.getSelectedText();
            }
        });
        iconDialog.findViewById(R.id.blyrics1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagTextIndex = 8; // appends to lyrics
                myWebView.getSelectedText();
            }
        });
        iconDialog.findViewById(R.id.setLyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tags[7] != null && tags[7].length() == 0) {
                }
                // Only the lyrics field is written, taken from tags[7] as it stands, which is null
                // if no text was picked. The dialog then closes and the lyrics are shown for the
                // item.
                ID3Data id3 = new ID3Data() {{ lyrics = tags[7];}};
                Utility.setID3Data(mainActivity, mItem, id3);
                iconDialog.dismiss();
                mainActivity.showLyrics(mItem);
            }
        });
    }

    /**
     * Shows the metadata box with a black rounded background and a grey border. setBackground
     * exists only from Jelly Bean onward, so older systems take setBackgroundDrawable.
     */
    private void setupMetadataViewer() {
        metadata = (TextView) iconDialog.findViewById(R.id.metadata);
        metadata.setVisibility(View.VISIBLE);


        GradientDrawable shape;
        shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.BLACK, Color.BLACK});
        shape.setCornerRadius(12);
        shape.setStroke(3, Color.LTGRAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            metadata.setBackground(shape);
        else
            metadata.setBackgroundDrawable(shape);

        // Long text scrolls inside the box, and each tap flips between an expanded height of 300dp
        // and a collapsed height of 110dp.
        metadata.setMovementMethod(new ScrollingMovementMethod());
        metadata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textExpanded = !textExpanded;
                if (textExpanded) {
                    Animations.expand(v, Utility.dp2p(mainActivity, 300));
                } else {
                    Animations.collapse(v, Utility.dp2p(mainActivity, 110));
                }
            }
        });
    }

    /**
     * Spinner positions 0 to 5 map to the tags slots with the same numbers, and choosing an entry
     * stores the current selection into that slot.
     */
    private void setupTagsMode() {
        iconDialog.findViewById(R.id.taglist).setVisibility(View.VISIBLE);
        iconDialog.findViewById(R.id.bsettag).setVisibility(View.VISIBLE);
        String[] tagnames = { "Title", "Artist", "Album", "Genre", "Year", "Composer", "URL" };

        Spinner dropdown = (Spinner) iconDialog.findViewById(R.id.taglist);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity,
                android.R.layout.simple_spinner_item, tagnames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        dropdown.setSelection(tagTextIndex);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The URL entry takes the page address directly, with no selection, and leaves
                // tagTextIndex unchanged.
                if (position == 6) { // url
                    tags[6] = myWebView.getUrl();
                } else {
                    tagTextIndex = position;
                    myWebView.getSelectedText();
                }
                // metadata is assigned by setupMetadataViewer, which showIconMaker calls right
                // after this method in Tags mode.
                metadata.append("\nNew line...");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Driven by the camera toggle: showing the two overlays puts the movable frame in view, and
     * enabling capture lets the frame's area be cropped.
     */
    private void enableCameraMode(boolean enable) {
        if (enable) {
            bgtv.setVisibility(View.VISIBLE);
            icontv.setVisibility(View.VISIBLE);
            capture.setEnabled(true);
            Toast.makeText(mainActivity, "Swipe on screen to move icon window, pinch to zoom. Click on capture button to capture icon.", Toast.LENGTH_LONG).show();
        } else {
            bgtv.setVisibility(View.INVISIBLE);
            icontv.setVisibility(View.INVISIBLE);
            capture.setEnabled(false);
        }
    }

    /**
     * Wires the cropping frame: icontv is the square frame, bgtv receives the touches that move
     * and resize it, and capture crops the page at the frame's position.
     */
    private void setupIconMode() {
        iconDialog.findViewById(R.id.cameragroup).setVisibility(View.VISIBLE);
        iconDialog.findViewById(R.id.iconholder).setVisibility(View.VISIBLE);

        GradientDrawable shape;

        // 0x11FFFFFF is a mostly transparent white fill, so the page shows through the frame
        // inside its red outline.
        shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x11FFFFFF, 0x11FFFFFF});
        shape.setCornerRadius(12);
        shape.setStroke(3, Color.RED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            icontv.setBackground(shape);
        else
            icontv.setBackgroundDrawable(shape);

        mScaleDetector = new ScaleGestureDetector(mainActivity, new ScaleListener());

        bgtv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event goes to the pinch detector first, and the drag code below still runs
                // on the same events.
                mScaleDetector.onTouchEvent(event);

                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) icontv.getLayoutParams();
                        // Example: a frame at left margin 50 and a finger down at raw x 200 give
                        // _xDelta 150, so moving the finger to x 260 places the frame at 110.
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int nx = X - _xDelta;
                        int ny = Y - _yDelta;
                        // These clamps keep the frame inside the container. Example: with a frame
                        // width of 111 in a 400px-wide container, nx 320 would overrun, so it
                        // becomes 289.
                        if (nx < 0) nx = 0;
                        if (ny < 0) ny = 0;

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) icontv.getLayoutParams();
                        if (layoutParams.width + nx > webcontainer.getWidth())
                            nx = webcontainer.getWidth() - layoutParams.width;
                        if (layoutParams.height + ny > webcontainer.getHeight())
                            ny = webcontainer.getHeight() - layoutParams.height;

                        layoutParams.leftMargin = nx;
                        layoutParams.topMargin = ny;
                        icontv.setLayoutParams(layoutParams);
                        icontv.requestLayout();
                        break;
                }
                // Returning true claims the gesture, so later move events keep arriving.
                return true;
            }
        });

        camera = (ToggleButton) iconDialog.findViewById(R.id.toggle_camera);
        camera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableCameraMode(isChecked);
            }
        });

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crops a square at the frame's margins, using the frame's width for both sides
                // because ScaleListener keeps width and height equal.
                Bitmap viewBitmap = Utility.screenShot(webcontainer);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) icontv.getLayoutParams();
                Bitmap shotBitmap = Bitmap.createBitmap(viewBitmap, layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.width);
                // The scaled, rounded bitmap serves only as the preview. currentBitmap keeps the
                // full-size crop, which is what saveIcon stores.
                Bitmap smallBitmap = Bitmap.createScaledBitmap(shotBitmap, iconSize, iconSize, false);
                smallBitmap = Utility.getRoundedCornerBitmap(smallBitmap, 6);

                currentBitmap = shotBitmap;
                BitmapDrawable iconDrawable = new BitmapDrawable(mainActivity.getResources(), smallBitmap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    icon.setBackground(iconDrawable);
                else
                    icon.setBackgroundDrawable(iconDrawable);
            }
        });

        // A tap and a long press on the preview both save it.
        icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                saveIcon();
                return true;
            }
        });

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIcon();
            }
        });
    }

    /**
     * In Icon mode the crop is saved and its returned path becomes the playlist's icon. In other
     * modes the crop is added as art and written as the item's cover in its ID3 data.
     * currentBitmap is null until capture has been pressed.
     */
    private void saveIcon() {
        if (mApp.mIconMakerMode == GalvinoApplication.IconMakerMode.Icon) {
            String ret = mApp.saveBitmap(currentBitmap);
            mPlayList.setIcon(ret);
            mApp.setSaveRequired();
            iconDialog.dismiss();
        }else {
            mApp.addArtBitmap(currentBitmap);
                Utility.setID3Data(mainActivity, mItem, new ID3Data(){{cover = currentBitmap;}});
            iconDialog.dismiss();
        }
        mainActivity.refresh();
    }

    /**
     * Receives the text picked in the web view. Non-empty text goes to the slot named by
     * tagTextIndex, and metadata shows only that new text, not the accumulated lyrics. Null or
     * empty text only shows a toast.
     */
    @Override
    public void SetWebViewTextSelection(String text) {
        if (text != null && text.length() != 0) {
            Log.e("---TEXT", text);
            // Index 8 is no slot of its own; it means "append to tags[7]", which starts empty.
            if (tagTextIndex == 8) { //lyrics1
                tags[7] = (tags[7] == null ? "" : tags[7]) + text;
            } else {
                tags[tagTextIndex] = text;
            }
            metadata.setText(text);
        } else {
            Toast.makeText(mApp, "Select some text from browser and try again to set it as a Tag.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resizes the square frame while the user pinches on bgtv.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each step's ratio is multiplied in, so the frame tracks the whole pinch rather than
            // only the latest step.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 100.0f));
            // Example: factor 3.7 → 3.7 × 30 = 111px. The clamp to 0.1..100 allows 3 to 3000px
            // before the container limit.
            int newframewidth = (int) (mScaleFactor * 30);

            // Limits the side so the frame still ends inside the container from its current
            // margins, checking height and then width. Example: a top margin of 350 in a
            // 400px-high container cuts 111 to 50.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) icontv.getLayoutParams();
            if (layoutParams.topMargin + newframewidth > webcontainer.getHeight())
                newframewidth = webcontainer.getHeight() - layoutParams.topMargin;
            if (layoutParams.leftMargin + newframewidth > webcontainer.getWidth()) {
                newframewidth = webcontainer.getWidth() - layoutParams.leftMargin;
            }
            // Width and height get the same value, which keeps the frame square for the capture
            // crop.
            icontv.getLayoutParams().width = newframewidth;
            icontv.getLayoutParams().height = newframewidth;
            icontv.requestLayout();
            return true;
        }
    }
}
