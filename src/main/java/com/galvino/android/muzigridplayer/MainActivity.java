/*
 * Runs the player's main screen: a three-tab FragmentTabHost (grid, list, track), a side drawer of
 * actions, a search field, floating play/skip/rewind buttons and a draggable clipboard card. User
 * actions become action-string Intents that invokeMusicService sends to MusicService with
 * startService. The service reports back through broadcasts registered in onResume and removed in
 * onStop; the playing, stopped, paused and screen-on ones redraw the play button and every tab.
 * Grid mode, list content type, clipboard, retrieval status and repeat mode live on the shared
 * GalvinoApplication, so the tab fragments and this activity read the same values. The tab
 * fragments must register their tags through the setters before the getCurrent lookups can find
 * them.
 */
package com.galvino.android.muzigridplayer;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.widgets.Dialog;
import com.galvino.android.muzigridplayer.GalvinoApplication.GridMode;
import com.galvino.android.muzigridplayer.GalvinoApplication.IconMakerMode;
import com.galvino.android.muzigridplayer.GalvinoApplication.ListContent;
import com.galvino.android.muzigridplayer.GalvinoApplication.PlayList;
import com.galvino.android.muzigridplayer.GalvinoApplication.RepeatMode;
import com.galvino.android.muzigridplayer.GalvinoApplication.RetrievingStatus;
import com.galvino.android.muzigridplayer.MusicRetriever.Item;
import com.galvino.android.muzigridplayer.MusicService.State;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {

	DrawerLayout mDrawerLayout;
	/**
	 * Set only by the drawer toggle callbacks, so it follows swipes as well as button taps; read
	 * by the drawer button and by enableSearch.
	 */
	boolean isDrawerOpen = false;
	CharSequence mDrawerTitle;
	CharSequence mTitle;
	ActionBarDrawerToggle mDrawerToggle;
	ImageButton mDrawerButton;
	ToggleButton rapidmovebutton;
	ToggleButton searchButton;
	
	/**
	 * Mirrors mTabHost.getCurrentTab() and is written in onTabChanged; 0 is grid, 1 is list and 2
	 * is track, following the addTab order in setupTabs.
	 */
	int currentTab = 0;
	
	ActionBar mActionbar;
	FragmentTabHost mTabHost;
	ViewPager mViewPager;
	GalvinoApplication mApp;
	
	TextView gridTitle;
	ButtonFloat mPlayButton;
	ButtonFloat mSkipButton;
	ButtonFloat mRewindButton;
	ButtonFloat mButtonFloat;
	
	Notification mNotification = null;
	NotificationManager mNotificationManager = null;
	
	MultiAutoCompleteTextView searchText;
	
	/**
	 * Created only when onCreate finds retrieval unfinished, so it can stay null; onDestroy checks
	 * for that.
	 */
	Timer loadingTimer;
	
	/**
	 * Posted to the UI thread by loadingTimerMethod once a second. While retrieval runs it shows
	 * the running count, e.g. "250 Files Loaded...". Any other status, including JUSTRETRIEVED,
	 * finishes loading and stops the timer.
	 */
	private Runnable loadingTimerTick = new Runnable() {

		@Override
		public void run() {
			if (mApp.mRetrievingStatus == RetrievingStatus.RETRIEVING) {
				TextView tv = (TextView) findViewById(R.id.loadstatus);
				tv.setText(mApp.songs.size() + " Files Loaded...");
			} else {
				processMediaLoaded();
				loadingTimer.cancel();
				loadingTimer.purge();
			}
		}
	};
	private CardView clipboard;
	Equalizer equalizer;
	TagEditor tagEditor;
	IconMaker iconMaker;
	/**
	 * Drag start position inside mTabHost, kept from ACTION_DRAG_STARTED so ACTION_DROP can
	 * measure how far the card moved.
	 */
	private int dragX = 0;
	private int dragY = 0;
	ProgressDialog progress;
	/**
	 * Holds the one dialog this activity currently shows; callers run dismissAlert before
	 * replacing it so two never stack.
	 */
	AppCompatDialog alertDialog;
	
	private String checksumMessage =  "To unlock advanced features please install Galvino-Unlocker from Google Play."; 
	private String checksumTitle =  "Purchase Unlocker"; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the application object to be a GalvinoApplication, or it throws
		// ClassCastException.
		mApp = (GalvinoApplication) getApplicationContext();
		mApp.setupSmallBitmapCache();

		setContentView(R.layout.m_main);

		mApp = (GalvinoApplication) getApplicationContext();

		Log.e("--MainActivity", "Scan Sttus:" + mApp.mRetrievingStatus);
		// Only RETREIVED skips the splash. RETRIEVING and JUSTRETRIEVED both hide the main UI and
		// start the poller. With JUSTRETRIEVED the first tick, after 1000 ms, goes straight to
		// processMediaLoaded.
		if (mApp.mRetrievingStatus != RetrievingStatus.RETREIVED) {
			findViewById(R.id.splash).setVisibility(View.VISIBLE);
			findViewById(R.id.mainui).setVisibility(View.GONE);

			loadingTimer = new Timer();
			// TimerTask.run executes on the Timer's own thread, so the task only forwards to
			// loadingTimerMethod, which moves the view work onto the UI thread.
			loadingTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					loadingTimerMethod();
				}
			}, 1000, 1000);
		}

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Order matters: setupDrawerActions assigns rapidmovebutton before setupFloatingButton may
		// check it, setupTabs creates mTabHost before setupClipboard attaches its drag listener,
		// and setupPlayButtons assigns mPlayButton before setPlayStatus uses it.
		setupDrawer();
		setupDrawerActions();
		setupSearch();
		setupTabs();
		setupPlayButtons();
		setupAutoSave();
		setupFloatingButton();
		setupClipboard();

		Log.e("--MainActivity", "End Scan Sttus:" + mApp.mRetrievingStatus);
	}

	private void setupFloatingButton() {
		mButtonFloat = (ButtonFloat ) findViewById(R.id.buttonFloat);
		mButtonFloat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The button hides itself and ends whichever mode is active. In EDIT mode the grid
				// fragment finishes editing first. Then grid mode returns to NORMAL in every case.
				mButtonFloat.setVisibility(View.GONE);
				if (mApp.mGridMode == GridMode.EDIT) {
					GridTabFragment fragment = getCurrentGridTabFragment();
					if (fragment != null) {
						fragment.doneEditingGrid();
					}

					onGridEditDone();
				} else if (mApp.mGridMode == GridMode.RAPIDMOVE) {
					onRapidMoveDone();
				}

				mApp.mGridMode = GridMode.NORMAL;
			}
		});

		// mGridMode lives on the application, so it outlasts activity recreation. Here the
		// matching UI is restored: EDIT shows the close button, RAPIDMOVE re-checks the toggle and
		// reruns rapidMoveMode(true), which shows its dialog again and sets auto-jump to 60.
		if (mApp.mGridMode == GridMode.EDIT) {
			showCancelButton();
		} else if (mApp.mGridMode == GridMode.RAPIDMOVE) {
			rapidmovebutton.setChecked(true);
			rapidMoveMode((true));
		}
	}

	/**
	 * The same floating button serves as the close button for both edit and rapid-move modes; only
	 * its icon and visibility change.
	 */
	private void showCancelButton() {
		mButtonFloat.setVisibility(View.VISIBLE);
		mButtonFloat.setDrawableIcon(getMyDrawable(R.drawable.close));
	}

	private void loadingTimerMethod() {
		runOnUiThread(loadingTimerTick);
	}

	private void processMediaLoaded() {
		Log.e("---MainActivity", "****Process Media Loaded");
		// Setting RETREIVED stops a later onCreate from showing the splash, and stops
		// screenOnReceiver from running this method again.
		mApp.mRetrievingStatus = RetrievingStatus.RETREIVED;
		findViewById(R.id.splash).setVisibility(View.GONE);
		findViewById(R.id.mainui).setVisibility(View.VISIBLE);
		

		// With no songs the toast is shown too; the empty cells are still shown.
		if (mApp.getSongItems().size() == 0) {
			Toast.makeText(getApplicationContext(), "There are no media files found on your SD card. Please load some music and try again.", Toast.LENGTH_LONG).show();
		}
		// Closes the progress dialog that performScan opened before sending SCAN, since this
		// method also runs on the MEDIA.LOADED broadcast.
		dismissProgressBar();
		refresh();
		refreshClipBoard();
	}

	private void setupSearch() {
		searchText = (MultiAutoCompleteTextView) findViewById(R.id.searchtext);
		gridTitle = (TextView) findViewById(R.id.gridtitle);
		searchButton=(ToggleButton) findViewById(R.id.searchbutton);
		
		searchText.addTextChangedListener(new TextWatcher() {
		
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    	
		    }

			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}

			// Refreshes the list only while the search field is visible. That way the setText("")
			// in enableSearch(false), which runs after the field is hidden, does not trigger an
			// extra refresh.
			public void afterTextChanged (Editable s) {
				if (searchText.getVisibility() == View.VISIBLE) {
					ListTabFragment listtab = getCurrentListTabFragment();
					
					if (listtab != null) {
						listtab.refreshShowList();
					}
				}
			}
		});
		
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableSearch(searchButton.isChecked());
			}
		});
	}
	
	

	public void enableSearch(boolean isEnabled) {
		if (isEnabled) {
			// The content type is set before the list tab is selected below, so the list fragment
			// sees SEARCH when it is shown.
			mApp.mListContentType = ListContent.SEARCH;
						
			if (isDrawerOpen) {
				mDrawerLayout.closeDrawers();
			}
			
			gridTitle.setVisibility(View.GONE);
			searchText.setVisibility(View.VISIBLE);
			searchText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
			        InputMethodManager.HIDE_IMPLICIT_ONLY);

			setSearchMetadata();
			mTabHost.setCurrentTabByTag("list");
		} else {
			searchText.setVisibility(View.GONE);
			gridTitle.setVisibility(View.VISIBLE);
			searchText.clearFocus();
			// The text is cleared only after the field is hidden above, so the watcher ignores it.
			// The list is refreshed with ALL here only if the list tab is already showing.
			searchText.setText("");

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			
			mApp.mListContentType = ListContent.ALL;
			if (mTabHost.getCurrentTab() == 1) {		// Already List Tab
				ListTabFragment listtab = getCurrentListTabFragment();
				if (listtab != null) {
					listtab.refreshShowList();
				}
			}
		}
	}
	
	/**
	 * If another tab is showing, selecting the list tab is all that happens here; if the list is
	 * already shown, it is refreshed in place.
	 */
	public void showListView() {
		if (mTabHost.getCurrentTab() != 1) {		// Not the List Tab
			mTabHost.setCurrentTabByTag("list");
		} else {
			ListTabFragment listtab = getCurrentListTabFragment();
			if (listtab != null) {
				listtab.refreshShowList();
			}
		}
	}

	/**
	 * Trims the whole text, then splits on commas without trimming each part. For example "rock,
	 * jazz" gives ["rock", " jazz"], and "rock," gives ["rock"] because split drops trailing empty
	 * strings. Empty or blank text returns null.
	 */
	public String[] getSearchParameters() {
		MultiAutoCompleteTextView t = (MultiAutoCompleteTextView) findViewById(R.id.searchtext);
		String st = t.getText().toString().trim();
		
		if (st.length() > 0) {
			return st.split(",");
		} else {
			return null;
		}
	}

	/**
	 * A null or empty token set leaves any earlier adapter in place. CommaTokenizer separates
	 * suggestions with the same comma that getSearchParameters splits on.
	 */
	private void setSearchMetadata() {
		MultiAutoCompleteTextView t = (MultiAutoCompleteTextView) findViewById(R.id.searchtext);
		Set<String> tokens = mApp.mSearchTokens;

		if (tokens != null) {
			if (tokens.size() > 0) {
				String[] tokenArray = new String[tokens.size()];
				tokens.toArray(tokenArray);
				ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
			                tokenArray);
	
				t.setAdapter(adapter);
				t.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			}
		}
	}

	private void setupClipboard() {
		clipboard = (CardView) findViewById(R.id.clipboard);
		
		mTabHost.setOnDragListener(new OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					dragX = (int) event.getX();
					dragY = (int) event.getY();
					break;

				case DragEvent.ACTION_DROP:
					int x = (int) event.getX();
					int y = (int) event.getY();
					
					// A drop within 120 px of the start on both axes counts as a tap and opens the
					// clipboard as a playlist. For example, start (300,500) and drop (350,560)
					// gives differences of 50 and 60, so the list opens. A drop at (300,700)
					// differs by 200 on y and goes to the grid fragment's clipboardDrop instead.
					if ((Math.abs(dragX-x) < 120) && (Math.abs(dragY-y) < 120)) {
						// The list content is pointed at the application's clipboard playlist
						// object itself.
						mApp.mListContentPlayList = mApp.clipboard;
						mApp.mListContentType = ListContent.PLAYLIST;
						showListView();
						refreshClipBoard();
					} else {
						GridTabFragment fragment = getCurrentGridTabFragment();
						if (fragment != null) {
							fragment.clipboardDrop(x, y);
						}
					}
					break;

				// A drag that ends anywhere, dropped or not, shows the card again.
				case DragEvent.ACTION_DRAG_ENDED:
					refreshClipBoard();
					break;
					
				default:
					break;
				}
				
				// Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the
				// later DROP and DRAG_ENDED events of the drag.
				return true;
			}
		});
		
		clipboard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mApp.mListContentPlayList = mApp.clipboard;
				mApp.mListContentType = ListContent.PLAYLIST;
				showListView();
			}
		});
		
		clipboard.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A drag starts only on ACTION_DOWN while the grid tab is current, and that event
				// is consumed. On other tabs false is returned, so the click listener handles the
				// tap.
				boolean consumed = false;
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					if (mTabHost.getCurrentTab() == 0) {		// Grid Tab
						// The ClipData is empty and the local state is the card view; the drop
						// handler uses only the coordinates.
						ClipData data = ClipData.newPlainText("", "");
						DragShadowBuilder shadowBuilder =
							new DragShadowBuilder(clipboard);
						clipboard.startDrag(data, shadowBuilder, clipboard, 0);
						// The card is hidden while its shadow is dragged; ACTION_DRAG_ENDED calls
						// refreshClipBoard, which shows it again when the clipboard still has
						// items.
						clipboard.setVisibility(View.INVISIBLE);
						consumed = true;
					} 
				}
				
				return consumed;
			}
		});
		
		// Sets the card's first visibility and count from the clipboard contents.
		refreshClipBoard();
	}

	private void setupDrawer() {
		mDrawerButton = (ImageButton) findViewById(R.id.draw);

		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		null, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			// These overrides swap the drawer button icon and keep isDrawerOpen in step with the
			// drawer.
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				mDrawerButton.setImageResource(R.drawable.draw);
				isDrawerOpen = false;
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				mDrawerButton.setImageResource(R.drawable.drawback);
				isDrawerOpen = true;
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		mDrawerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isDrawerOpen) {
					mDrawerLayout.closeDrawers();
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
	}

	private void setupDrawerActions() {
		findViewById(R.id.equalizer).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDrawerLayout.closeDrawers();
						// A new Equalizer is built on each tap; the field keeps the latest one so
						// onSaveInstanceState and onDestroy can inspect and dismiss it.
						equalizer = new Equalizer(MainActivity.this);
						equalizer.showEqualizer();
					}
				});

		rapidmovebutton = (ToggleButton) findViewById(R.id.rapidmove);
		rapidmovebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isChecked = rapidmovebutton.isChecked();
				
				// RapidMove may be turned on only while the player is Playing or Paused. Turning
				// it off is always allowed. Otherwise the toggle is unchecked again and an
				// explanation dialog is shown.
				if (isChecked && ((mApp.getPlayerStatus() == State.Playing) || (mApp.getPlayerStatus() == State.Paused))) {
					mDrawerLayout.closeDrawers();
					rapidMoveMode(rapidmovebutton.isChecked());
				} else if (!isChecked) {
					mDrawerLayout.closeDrawers();
					rapidMoveMode(rapidmovebutton.isChecked());
				} else {
					rapidmovebutton.setChecked(false);
					Dialog d = new Dialog(MainActivity.this, "RapidMove", "RapidMove requires music to be playing. Play a few play lists and try again.");
					d.show();
				}
			}
		});

		findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				invokeMusicService("com.galvino.android.muzigridplayer.action.STOP");
			}
		});

		findViewById(R.id.shuffle).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDrawerLayout.closeDrawers();
						getCurrentTab().shuffle();
					}
				});

		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				performScan();
			}
		});

		findViewById(R.id.repeat_main).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// setContinuousPlay(true) advances the repeat mode and its icon; the song
						// fragment's own method is then called with false.
						setContinuousPlay(true);
						SongTabFragment songFragment = getCurrentSongTabFragment();
						if (songFragment != null) {
							songFragment.setContinuousPlay(false);
						}
					}
				});

		findViewById(R.id.gridedit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDrawerLayout.closeDrawers();
						// The grid tab is selected before edit mode begins, because edit mode acts
						// on the grid fragment.
						mTabHost.setCurrentTabByTag("grid");
						onLongClickGridItem();
					}
				});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				save();
			}
		});

		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				// Exit saves if needed, asks the service to STOP, then kills the process 3 seconds
				// later, giving the service time to handle STOP first.
				mApp.saveIfRequired();
				invokeMusicService("com.galvino.android.muzigridplayer.action.STOP");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						performExit();
					}
				}, 3 * 1000);
			}
		});

		findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The PLAY intent is sent after a 300 ms delay on the main looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						invokeMusicService("com.galvino.android.muzigridplayer.action.PLAY");
					}
				}, 300);
			}
		});
	}

	/**
	 * Each tag is null until its fragment calls the setter, and until then the matching lookup
	 * below returns null.
	 */
	String mGridTabFragmentTag;
	String mListTabFragmentTag;
	String mSongTabFragmentTag;

	public void setGridTabFragmentTag(String tag) {
		mGridTabFragmentTag = tag;
	}

	public void setListTabFragmentTag(String tag) {
		mListTabFragmentTag = tag;
	}

	public void setSongTabFragmentTag(String tag) {
		mSongTabFragmentTag = tag;
	}

	/**
	 * Tab indices follow the addTab order: grid 0, list 1, song 2. getCurrentTab and the index
	 * checks elsewhere depend on this.
	 */
	private void setupTabs() {
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		mTabHost.addTab(mTabHost.newTabSpec("grid").setIndicator("Grid"),
				GridTabFragment.class, null);

		mTabHost.addTab(mTabHost.newTabSpec("list").setIndicator("List"),
				ListTabFragment.class, null);

		mTabHost.addTab(mTabHost.newTabSpec("song").setIndicator("Track"),
				SongTabFragment.class, null);

		// Each fragment is told whether it is now shown. Leaving the list tab while search is on
		// unchecks the button and turns search off.
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tag) {
				currentTab = mTabHost.getCurrentTab();
				GridTabFragment fragment = getCurrentGridTabFragment();
				if (fragment != null) {
					fragment.setShown(tag.equals("grid"));
				}

				SongTabFragment songFragment = getCurrentSongTabFragment();
				if (songFragment != null) {
					songFragment.setShown(tag.equals("song"));
				}

				ListTabFragment listFragment = getCurrentListTabFragment();
				if (listFragment != null) {
					listFragment.setShown(tag.equals("list"));
				}
				
				if (!(tag.equals("list"))) {		// Switching away from List Tab
					if (searchButton.isChecked()) {
						searchButton.setChecked(false);
						enableSearch(false);
					}
				}
			}
		});
	}

	/**
	 * Slides in from one parent width to the right to its place in 240 ms, speeding up as it goes.
	 */
	public Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(240);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * The mirror of inFromRightAnimation: slides from its place to one parent width left in 240
	 * ms.
	 */
	public Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(240);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	public void switchTab(String tab) {
		mTabHost.setCurrentTabByTag(tab);
	}

	/**
	 * Logs and returns null when the tag is unset or unknown; every caller here checks for null.
	 */
	private GridTabFragment getCurrentGridTabFragment() {
		GridTabFragment fragment = (GridTabFragment) getSupportFragmentManager()
				.findFragmentByTag(mGridTabFragmentTag);
		if (fragment == null) {
			Log.e("====MainActivity", "GridTabFragment is null!!");
		}

		return fragment;
	}

	private ListTabFragment getCurrentListTabFragment() {
		ListTabFragment fragment = (ListTabFragment) getSupportFragmentManager()
				.findFragmentByTag(mListTabFragmentTag);
		if (fragment == null) {
			Log.e("====MainActivity", "ListTabFragment is null!!");
		}

		return fragment;
	}

	private SongTabFragment getCurrentSongTabFragment() {
		SongTabFragment fragment = (SongTabFragment) getSupportFragmentManager()
				.findFragmentByTag(mSongTabFragmentTag);
		if (fragment == null) {
			Log.e("====MainActivity", "SongTabFragment is null!!");
		}

		return fragment;
	}

	/**
	 * Only Playing shows the pause icon; Paused, Stopped and any other state show play. All three
	 * tabs then redraw their own play state.
	 */
	private void setPlayStatus() {
		boolean isPlaying = ((mApp.getPlayerStatus() == State.Playing) ? true : false);

		// API 21 and later use the theme-aware getDrawable; older devices use the single-argument
		// form, as getMyDrawable also does.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mPlayButton.setDrawableIcon(getResources().getDrawable((isPlaying ? R.drawable.pause : R.drawable.play), this.getTheme()));
		} else {
			mPlayButton.setDrawableIcon(getResources().getDrawable((isPlaying ? R.drawable.pause : R.drawable.play)));
		}

		ListTabFragment listTabFragment = getCurrentListTabFragment();
		if (listTabFragment != null) {
			listTabFragment.refreshPlayStatus();

		}

		GridTabFragment gridTabFragment = getCurrentGridTabFragment();
		if (gridTabFragment != null) {
			gridTabFragment.refreshPlayStatus();

		}

		SongTabFragment songTabFragment = getCurrentSongTabFragment();
		if (songTabFragment != null) {
			songTabFragment.refreshPlayStatus();

		}
	}

	private void setupPlayButtons() {
		mPlayButton = (ButtonFloat ) findViewById(R.id.play);
		mSkipButton = (ButtonFloat ) findViewById(R.id.ff);
		mRewindButton = (ButtonFloat ) findViewById(R.id.rew);

		setPlayStatus();

		mPlayButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Playing sends PAUSE, Paused sends RESUME, and any other state asks the current
				// tab to start playback itself.
				if (mApp.getPlayerStatus() == State.Playing) {
					invokeMusicService("com.galvino.android.muzigridplayer.action.PAUSE");

				} else if (mApp.getPlayerStatus() == State.Paused) {
					invokeMusicService("com.galvino.android.muzigridplayer.action.RESUME");
				} else {
					getCurrentTab().play();
				}
			}
		});

		mSkipButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				invokeMusicService("com.galvino.android.muzigridplayer.action.SKIP");
			}
		});

		mRewindButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				invokeMusicService("com.galvino.android.muzigridplayer.action.REWIND");
			}
		});
	}

	/**
	 * Maps the tab index to its registered tag. An index outside 0 to 2 leaves the empty tag. The
	 * cast requires the tab fragments to implement GalvinoTab.
	 */
	private GalvinoTab getCurrentTab() {
		String tab = "";
		switch (mTabHost.getCurrentTab()) {
		case 0:
			tab = mGridTabFragmentTag;
			break;

		case 1:
			tab = mListTabFragmentTag;
			break;

		case 2:
			tab = mSongTabFragmentTag;
			break;
		}

		GalvinoTab fragment = (GalvinoTab) getSupportFragmentManager()
				.findFragmentByTag(tab);

		return fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Records which dialogs were open on the application object so a recreated activity can reopen
	 * them; onServiceConnected reopens the equalizer when its flag is set.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (iconMaker != null && iconMaker.isShowing()) {
			mApp.mShowIconDialog = true;
		}

		if (equalizer != null && equalizer.isShowing()) {
			mApp.mShowEqualizerDialog = true;
		}

		if (tagEditor != null && tagEditor.isShowing()) {
			mApp.mShowTagEditorDialog = true;
		}
	}

	private void dismissAlert() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Open dialogs are dismissed before the window goes away, and both timers are cancelled so
		// their tasks stop. saveTimer is always set in onCreate; loadingTimer may be null.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		
		if (equalizer != null) {
			equalizer.dismissDialog();
		}
		
		if (tagEditor != null) {
			tagEditor.dismissDialog();
		}

		if (iconMaker != null) {
			iconMaker.dismissDialog();
		}
		
		dismissProgressBar();
		saveTimer.cancel();
		if (loadingTimer != null)
			loadingTimer.cancel();
		super.onDestroy();
	}

	private void performExit() {
		android.os.Process.killProcess(android.os.Process.myPid());

		super.onDestroy();
	}

	Timer saveTimer;

	/**
	 * saveIfRequired runs on the Timer's background thread, first at once and then every 120000
	 * ms, until onDestroy cancels it.
	 */
	private void setupAutoSave() {
		saveTimer = new Timer();
		saveTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mApp.saveIfRequired();
			}
		}, 0, (120 * 1000));
	}

	/**
	 * saveSongList runs on the calling thread, between showing and dismissing the progress dialog;
	 * the toast follows once it returns.
	 */
	void save() {
		showProgressBar("Please wait while saving...");
		mApp.saveSongList();
		dismissProgressBar();
		Toast.makeText(getApplicationContext(), "Saving Completed!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Turning on shows an explanation dialog with a copy-instead-of-move checkbox, selects the
	 * grid tab and sets auto-jump to 60. Turning off sets auto-jump to 0. Either way the floating
	 * button and grid mode are then set to match.
	 */
	private void rapidMoveMode(boolean checked) {
		if (checked) {
			dismissAlert();
			Builder alertDialogBuilder = new AlertDialog.Builder(this)
					.setTitle("Rapid Move Mode")
					.setMessage(checked
							? "To move currently playing item to a different playlist, tap on the target playlist. To exit Rapid Move Mode, click on the close button."
							: "Exited from Rapid Move Mode")
					.setIcon(R.drawable.pl)
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			View checkBoxView = View.inflate(this, R.layout.checkbox, null);
			final CheckBox checkBox = (CheckBox) checkBoxView
					.findViewById(R.id.checkbox);
			checkBox.setChecked(mApp.isCopyItems);
			checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				mApp.isCopyItems=checkBox.isChecked();
				}
			});
			checkBox.setText("Copy items instead of moving");
			// The copy option can be changed only when mApp.checksum is zero or more; otherwise
			// the box shows the stored setting but cannot be toggled.
			checkBox.setEnabled(mApp.checksum >= 0);
			alertDialogBuilder.setView(checkBoxView);
			alertDialog = alertDialogBuilder.show();
			
			mTabHost.setCurrentTabByTag("grid");
			mApp.setAutoJump(60);
		} else {
			mApp.setAutoJump(0);
		}

		if (checked) {
			showCancelButton();
			mApp.mGridMode = GridMode.RAPIDMOVE;
		} else {
			mButtonFloat.setVisibility(View.GONE);
			mApp.mGridMode = GridMode.NORMAL;
		}
	}

	
	/**
	 * If a progress dialog is already showing it is kept as is, and the new message is not
	 * applied. Otherwise a full-screen translucent dialog without a title is created.
	 */
	private void showProgressBar(String message) {
		if (progress == null || !progress.isShowing()) {
			progress = new ProgressDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progress.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			progress.setMessage(message);
			progress.show();
		}
	}
	
	private void dismissProgressBar() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			// Clearing the field makes the next showProgressBar build a fresh dialog.
			progress = null;
		}
	}

	private void performScan() {
		View checkBoxView = View.inflate(this, R.layout.options, null);
		// Each list works as a flag: checking adds an entry and unchecking clears it, so the list
		// is non-empty exactly when its box is checked.
		final ArrayList<Integer> eraseOptions = new ArrayList<Integer>();
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkBox.isChecked()) {
					eraseOptions.add(1);
				} else {
					eraseOptions.clear();
				}
			}
		});
		checkBox.setText("Erase currently saved configuration and start fresh.");
		
		final ArrayList<Integer> deleteOptions = new ArrayList<Integer>();
		final CheckBox deleteCheckBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox1);
		deleteCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (deleteCheckBox.isChecked()) {
					deleteOptions.add(1);
				} else {
					deleteOptions.clear();
				}
			}
		});
		deleteCheckBox.setText("Delete entries no longer on storage.");
		dismissAlert();
		alertDialog = new AlertDialog.Builder(this)
			.setTitle("Scan Storage")
			.setMessage("Searches storage for new media files and adds them to the grid.")
			.setView(checkBoxView)
			.setCancelable(false)
			.setIcon(R.drawable.scan)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Erasing the configuration runs before marking entries for deletion. Then the
					// progress dialog opens and SCAN is sent; processMediaLoaded closes the dialog
					// when MEDIA.LOADED arrives.
					if (eraseOptions.size() > 0) {
						mApp.eraseConfiguration();
						eraseOptions.clear();
					}
					
					if (deleteOptions.size() > 0) {
						mApp.markAllForDeletion();
						deleteOptions.clear();
					}

					showProgressBar("Please wait while scanning for new media files...");
					
					invokeMusicService("com.galvino.android.muzigridplayer.action.SCAN");
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
	}
	
	private void checksum() {
		if (mApp.checksum >= 0) {
			Dialog dialog = new Dialog(this, "License", "Please purchase Galvino-Unlocker and install to enable advanced features.");
			dialog.show();
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			dialog.getButtonAccept().setText("OK");
		}
	}
	
	private void checkLicense() {
		PackageManager pkgMgr = mApp.getPackageManager();
		boolean mLicenseEnabled;
		int sigMatch = pkgMgr.checkSignatures(mApp.getPackageName(),
				"com.galvino.galvino_unlocker");
		mLicenseEnabled = (sigMatch == PackageManager.SIGNATURE_MATCH);

		if (mLicenseEnabled && mApp.mShowNotice) {
			mApp.mShowNotice = false;
			Log.e("MainActivity", "License Found...");

			Toast.makeText(
							getApplicationContext(),
							"License Enabled. Enjoy full features of Galvino!",
							Toast.LENGTH_SHORT).show();
		} else if (mApp.mShowNotice) {
			mApp.mShowNotice = false;
			Toast.makeText(
							getApplicationContext(),
							"Please purchase Galvino-Unlocker and install to unlock features that get disabled at the end of evaluation period",
							Toast.LENGTH_SHORT).show();
			Log.e("MainActivity", "???? NO License ????");
		}
	}
	
	private void showHelp(final int id) {
		String helpText = mApp.getHelp(id);
		String helpTitle = mApp.getHelpTitle(id);
		
		if (helpText == null || helpText.length() == 0) {
			return;
		}		
		
		dismissAlert();
		alertDialog = new AppCompatDialog(this);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);								// NO title
		alertDialog.setContentView(R.layout.skins);
		alertDialog.setContentView(R.layout.alert);
		alertDialog.setCancelable(true);
		
		TextView title = (TextView) alertDialog.findViewById(R.id.title);
		title.setText(helpTitle);
		
		TextView message = (TextView) alertDialog.findViewById(R.id.message);
		message.setText(helpText);
		
		final CheckBox checkBox = (CheckBox) alertDialog.findViewById(R.id.dontShow);
		checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mApp.resetHelp(id, checkBox.isChecked());
			}
		});
		
		Button ok = (Button) alertDialog.findViewById(R.id.bmessageDialogYes);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Every call starts MusicService with the given action. startService creates the service if it
	 * is not running and delivers each Intent to it in order.
	 */
	public void invokeMusicService(String action) {
		Intent intent = new Intent(mApp, MusicService.class);
		intent.setAction(action);
		startService(intent);
	}
	
	MusicService musicService;
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	        // The cast requires MusicService to return its LocalBinder, which works only when the
	        // service runs in this process.
	        MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
	        musicService = binder.getService();
	        mBound = true;
	        
			// The equalizer is reopened here, once the service is bound, when onSaveInstanceState
			// recorded it as open.
			if (mApp.mShowEqualizerDialog) {
				equalizer = new Equalizer(MainActivity.this);
				equalizer.showEqualizer();
			}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        mBound = false;
	    }
	};
	
	// Bind to Service
	@Override
	protected void onStart() {
	    super.onStart();
	    Intent intent = new Intent(this, MusicService.class);
	    // The binding uses the application context, so the unbind in onStop must use that same
	    // context.
	    getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	boolean mBound = false;

	// UnBind to Service
	@Override
	protected void onStop() {
	    super.onStop();
	    // onStart has always bound, so the unbind runs whether or not onServiceConnected has.
	    getApplicationContext().unbindService(mConnection);
	    mBound = false;
	    
	    // These receivers are registered in onResume. unregisterReceiver throws
	    // IllegalArgumentException for a receiver that is not registered, and the catch absorbs
	    // it.
	    try {
		    unregisterReceiver(mediaLoadedReceiver);
		    unregisterReceiver(playReceiver);
		    unregisterReceiver(stopReceiver);
		    unregisterReceiver(pauseReceiver);
		    unregisterReceiver(screenOnReceiver);
	    } catch(Exception e) {
	    	
	    }
	}
	
	// Media Loaded Received
	private BroadcastReceiver mediaLoadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			processMediaLoaded();
		}

	};
	
	PlayList currentPlayList = null;
	
	// Play Started Received
	private BroadcastReceiver playReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setPlayStatus();
		}

	};
	
	// Stop Received
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setPlayStatus();
		}

	};

	// Screen On Received
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// JUSTRETRIEVED means retrieval finished without this screen completing the load;
			// processMediaLoaded then sets RETREIVED, so this runs once.
			if (mApp.mRetrievingStatus == RetrievingStatus.JUSTRETRIEVED) {
				processMediaLoaded();
			}
			
			setPlayStatus();
		}

	};
	
	// Pause Received
	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setPlayStatus();
		}

	};
	
	
	public Drawable getMyDrawable(int resource) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return getResources().getDrawable(resource, this.getTheme());
		} else {
			return getResources().getDrawable(resource);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onStop, so broadcasts still arrive while the
		// activity is paused but visible.
		registerReceiver(mediaLoadedReceiver, new IntentFilter("com.galvino.android.muzigridplayer.action.MEDIA.LOADED"));
		registerReceiver(playReceiver, new IntentFilter("com.galvino.android.muzigridplayer.action.PLAYING"));
		registerReceiver(stopReceiver, new IntentFilter("com.galvino.android.muzigridplayer.action.STOPPED"));
		registerReceiver(pauseReceiver, new IntentFilter("com.galvino.android.muzigridplayer.action.PAUSED"));
		registerReceiver(screenOnReceiver, new IntentFilter("com.galvino.android.muzigridplayer.action.SCREEN.ON"));
	}
	
	/**
	 * An icon path wins and loads a bitmap through the application. Failing that, an icon index
	 * below 3 tries a picture built from the playlist's items, and any exception there counts as
	 * no bitmap. In quick mode a missing bitmap returns null; otherwise it falls back to
	 * backGroundList at that index. For example, icon 1 with no path and no item bitmap, not
	 * quick, gives backGroundList[1]. An index of 3 or more always uses backGroundList at that
	 * index.
	 */
	BitmapDrawable getPlayListIcon(PlayList playList, boolean isQuick) {
		BitmapDrawable drawable;
		
		if (playList.getIconPath() != null && playList.getIconPath().length() > 0) {
			drawable = new BitmapDrawable(getResources(), mApp.getBitmap(
					playList.getIconPath()));
		} else {
			if (playList.getIcon() < 3) {
				Bitmap bitmap = null;
				try {
					bitmap = mApp.getIconFromItems(playList, isQuick);
				} catch (Exception e) {
				}
				
				if (isQuick && (bitmap == null)) {
					return null;
				}

				if (bitmap != null) {
					drawable = new BitmapDrawable(getResources(), bitmap);
				} else {
					drawable = (BitmapDrawable) getResources().getDrawable(
							GalvinoApplication.backGroundList[playList.getIcon()]);
				}

			} else {
				if (playList.getIcon() > 0) {
					drawable = (BitmapDrawable) getResources().getDrawable(
							GalvinoApplication.backGroundList[playList.getIcon()]);
				} else {
					drawable = (BitmapDrawable) getResources().getDrawable(
							GalvinoApplication.backGroundList[0]);
				}
			}
		}
		
		// TOP gravity draws the bitmap at its own size aligned to the top instead of stretching it
		// to the bounds.
		drawable.setGravity(Gravity.TOP);
		return drawable;
	}
	
	public void onGridPageChanged(int position) {
		// Pages are zero-based here but one-based on screen: position 0 shows "PAGE 1".
		gridTitle.setText("PAGE " + (position + 1));
	} 

	public Item getItemAt(int position) {
		return mApp.getCurrentQueue().get(position);
	}
	
	public void playItem(Item item) {
		// PLAYTHIS carries the item's path in the "SongPath" extra, so the service is told which
		// file to play.
		Intent intent = new Intent(mApp, MusicService.class);
		intent.setAction("com.galvino.android.muzigridplayer.action.PLAYTHIS");
		intent.putExtra("SongPath", 
				item.getPath());
		startService(intent);
	}
		
	public void startPlay(final PlayList playList) {
		// An empty playlist is ignored. setForPlay runs before PLAY is sent, so the service starts
		// on this playlist.
		if (playList.getCount() == 0) {
			return;
		}

		mApp.setForPlay(playList);
		invokeMusicService("com.galvino.android.muzigridplayer.action.PLAY");
	}
	
	public void onLongClickGridItem() {
		GridTabFragment fragment = getCurrentGridTabFragment();
		if (fragment != null) {
			fragment.onLongClickItem();
			showCancelButton();
		}
	}
	
	public void refresh() {
		GalvinoTab tab = getCurrentTab();
		if (tab != null) {
			tab.refresh();
		}
	}

	public boolean onClickGridItem(final PlayList playList) {
		boolean handled = false;

		// In rapid-move mode a tap moves the current song into the tapped playlist, skips to the
		// next track and returns true. Otherwise play starts 300 ms later and false is returned.
		if (rapidmovebutton.isChecked()) {
			mApp.moveCurrentSongToPlaylist(playList);
			invokeMusicService("com.galvino.android.muzigridplayer.action.SKIP");
			handled = true;
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startPlay(playList);
				}
			}, 300);
		}

		return handled;
	}

	public void onRapidMoveDone() {
		rapidmovebutton.setChecked(false);
		mApp.setAutoJump(0);
	}
		
	public void onGridEditDone() {
	}	
	
	public void playThis(Item item) {
		// While something is playing or paused, the item is added to the queue and SKIP is sent.
		// Otherwise the queue is cleared to hold just this item and PLAY is sent.
		if (mApp.getPlayerStatus() == State.Playing || mApp.getPlayerStatus() == State.Paused) {
			mApp.addToQueue(item);
			invokeMusicService("com.galvino.android.muzigridplayer.action.SKIP");
		} else {
			mApp.clearPlayQueue();
			mApp.addToQueue(item);
			invokeMusicService("com.galvino.android.muzigridplayer.action.PLAY");
		}
	}
	
	public void setUpAsForeground(String text) {
		// Tapping the notification opens MainActivity. Notification id 1 with FLAG_ONGOING_EVENT
		// replaces any earlier one with the same id and cannot be swiped away.
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
				0, new Intent(getApplicationContext(), MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification = new Notification();
		mNotification.tickerText = text;
		mNotification.icon = R.drawable.ic_stat_playing;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.setLatestEventInfo(getApplicationContext(), "Galvino",
				text, pi);
		mNotificationManager.notify(1, mNotification);
	}

	/**
	 * With goToNext the mode cycles NONE → ONE → All → NONE and the icon shows the new mode;
	 * without it only the icon for the current mode is set. For example, ONE with goToNext becomes
	 * All and shows repeatall. Any mode other than All or ONE is handled as NONE.
	 */
	public void setContinuousPlay(boolean goToNext) {
		int resource = 0;
		if (mApp.getRepeatMode() == RepeatMode.All) {
			if (goToNext) {
				resource = R.drawable.repeatnone;
				mApp.setRepeatMode(RepeatMode.NONE);
			} else {
				resource = R.drawable.repeatall;
			}
		} else if (mApp.getRepeatMode() == RepeatMode.ONE) {
			if (goToNext) {
				resource = R.drawable.repeatall;
				mApp.setRepeatMode(RepeatMode.All);
			} else {
				resource = R.drawable.repeat1;
			}
		} else {
			if (goToNext) {
				resource = R.drawable.repeat1;
				mApp.setRepeatMode(RepeatMode.ONE);
			} else {
				resource = R.drawable.repeatnone;
			}
		}

		((ImageView) findViewById(R.id.repeat_main)).setImageResource(resource);
		Log.e("==MainActivity", "SetRepeat");
	}
	
	
	public void refreshClipBoard() {
		int count = mApp.clipboard.getCount();
		Log.e("==REFRESH", " CLIPBOARD:" + count);
		// A count of 0 hides the card entirely; any positive count shows it along with the number.
		clipboard.setVisibility((count > 0) ? View.VISIBLE : View.GONE);

		TextView clipcount = (TextView) findViewById(R.id.clipcount);
		clipcount.setText("" + count);
	}

	public void showLyrics(final Item item) {
		// A null item shows nothing. The accept button, relabelled below, switches IconMaker into
		// Lyrics mode and opens it for the same item.
		if (item != null) {
			// Get Lyrics
			String lyrics = mApp.getLyrics(item.getPath());
			
			final Dialog dialog = new Dialog(this, "Lyrics", lyrics);
			dialog.show();
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			dialog.setOnAcceptButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item != null) {
						mApp.mIconMakerMode = IconMakerMode.Lyrics;
						iconMaker = new IconMaker(MainActivity.this, item);
						iconMaker.showIconMaker();
						dialog.dismiss();
					}
				}  
			});
			dialog.getButtonAccept().setText("Get Lyrics Online");
		}
	}

	public void switchToPage(int page) {
		switchTab("grid");
		// The grid tab is selected first, then the grid fragment, if found, is asked to show the
		// page.
		GridTabFragment fragment = getCurrentGridTabFragment();
		if (fragment != null) {
			fragment.switchToPage(page);
		}
	}

	/**
	 * Shows the same Rapid Move dialog as rapidMoveMode(true), selects the grid tab and sets
	 * auto-jump to 60, without changing grid mode or the floating button; the result is -1.
	 */
	public int selectPageToMoveTo() {
		dismissAlert();
		Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setTitle("Rapid Move Mode")
				.setMessage("To move currently playing item to a different playlist, tap on the target playlist. To exit Rapid Move Mode, click on the close button.")
				.setIcon(R.drawable.pl)
				.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView
				.findViewById(R.id.checkbox);
		checkBox.setChecked(mApp.isCopyItems);
		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			mApp.isCopyItems=checkBox.isChecked();
			}
		});
		checkBox.setText("Copy items instead of moving");
		checkBox.setEnabled(mApp.checksum >= 0);
		alertDialogBuilder.setView(checkBoxView);
		alertDialog = alertDialogBuilder.show();
		
		mTabHost.setCurrentTabByTag("grid");
		mApp.setAutoJump(60);
		return -1;
	}

	public void showRestriction() {
		// Shows a full-screen dialog with the purchase title and message fields.
		Dialog dialog = new Dialog(this, checksumTitle, checksumMessage);
		dialog.show();
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
}
