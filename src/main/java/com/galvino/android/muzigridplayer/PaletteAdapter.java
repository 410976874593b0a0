/*
 * Feeds a RecyclerView with choosable icons: first the application's privateIcons bitmaps, keyed
 * by path, then the drawable ids in backGroundList. Tapping a thumbnail clears the previous
 * choice, marks the item stored in the view's tag and rebinds every row. Binding draws the btn1
 * background behind the selected item and clears it on the rest. getSelectedIcon gives callers the
 * current choice, or null before any tap.
 */
package com.galvino.android.muzigridplayer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PaletteAdapter extends RecyclerView.Adapter<PaletteAdapter.ViewHolder>{

    /**
     * An entry is either a bitmap icon, with a path and thumbnail -1, or a resource background,
     * with an empty path, the drawable id in mThumbnail and its backGroundList position in
     * iconIndex.
     */
    class PaletteItem {
        private String mIconPath;
        private int mThumbnail;
        private BitmapDrawable mDrawable;
        /**
         * The -1 default stays for bitmap icons; only resource backgrounds get an index.
         */
        public int iconIndex =-1;
        public boolean isSelected = false;
        public String getIconPath() {
            return mIconPath;
        }
        public void setIconPath(String iconPath) {
            mIconPath = iconPath;
        }
        public int getThumbnail() {
            return mThumbnail;
        }
        public BitmapDrawable getDrawable() {
            return mDrawable;
        }
        public void setDrawable(BitmapDrawable drawable) {
            this.mDrawable = drawable;
        }
        public void setThumbnail(int thumbnail) {
            this.mThumbnail = thumbnail;
        }

    }
    /**
     * Each tap clears the previous item's flag before setting the new one, so at most one item has
     * isSelected true.
     */
    private PaletteItem selectedIcon = null;
    public PaletteItem getSelectedIcon() {
        return selectedIcon;
    }
    List<PaletteItem> mItems = new ArrayList<>();

    /**
     * Bitmap icons come first, in the map's iteration order, and backgrounds follow. With 3
     * private icons, backGroundList entry 0 lands at adapter position 3 with iconIndex 0.
     */
    public PaletteAdapter(MainActivity activity) {
        Iterator it = activity.mApp.privateIcons.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, Bitmap> pairs = (HashMap.Entry<String, Bitmap>)it.next();
            String key = pairs.getKey();
            Bitmap bitmap = pairs.getValue();

            PaletteItem pitem = new PaletteItem();
            pitem.setIconPath(key);
            // -1 marks a bitmap entry; onBindViewHolder checks it to choose between the resource
            // id and the drawable.
            pitem.setThumbnail(-1);
            pitem.setDrawable(new BitmapDrawable(activity.getResources(), bitmap));
            mItems.add(pitem);

        }
        int index = 0;
        for(int id: activity.mApp.backGroundList) {
            PaletteItem pitem = new PaletteItem();
            pitem.setIconPath("");
            pitem.setThumbnail(id);
            pitem.iconIndex = index++;
            mItems.add(pitem);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvspecies;
        public ImageView imgThumbnail;

        public ViewHolder(View itemView) {
            super(itemView);

            imgThumbnail = (ImageView)itemView.findViewById(R.id.img_thumbnail);

        }

    }
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.palette_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        ImageView thumbnail = viewHolder.imgThumbnail;
        // The listener is attached once per holder. It reads the item from the view's tag, which
        // onBindViewHolder resets, so it follows the holder across recycled positions.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedIcon!=null) {
                    selectedIcon.isSelected = false;
                }
                selectedIcon = (PaletteItem)v.getTag();
                selectedIcon.isSelected = true;
                // A full rebind is needed so both the old and the new selection redraw their
                // backgrounds.
                notifyDataSetChanged();
            }
        });

        return viewHolder;
    }

    private void setSelected(View thumbnail) {
        // setBackground exists only from Jelly Bean on, so older versions use
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            thumbnail.setBackgroundDrawable(thumbnail.getContext().getResources().getDrawable(R.drawable.btn1));
        }
        else {
            thumbnail.setBackground(ContextCompat.getDrawable(thumbnail.getContext(), R.drawable.btn1));
        }
    }
    private void setUnselected(View thumbnail) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            thumbnail.setBackgroundDrawable(null);
        }
        else {
            thumbnail.setBackground(null);
        }
    }
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        PaletteItem icon = mItems.get(i);
        viewHolder.imgThumbnail.setTag(icon);

        // A thumbnail above -1 is a drawable resource id; otherwise the stored bitmap drawable is
        // shown.
        if(icon.getThumbnail()>-1) {
            viewHolder.imgThumbnail.setImageResource(icon.getThumbnail());
        } else
            viewHolder.imgThumbnail.setImageDrawable(icon.getDrawable());

        // Both branches set a background, so a recycled view that was highlighted for another item
        // is cleared.
        if(icon.isSelected) {
            setSelected(viewHolder.imgThumbnail);
        } else {
            setUnselected(viewHolder.imgThumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
