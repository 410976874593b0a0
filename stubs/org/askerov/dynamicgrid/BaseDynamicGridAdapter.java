package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DynamicGrid library's adapter (not served by any registry here): holds the
 * grid's items in the order the grid shows them; getView is the subclass's.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<Object> items = new ArrayList<Object>();

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.items.addAll(items);
    }

    public List<Object> getItems() {
        return items;
    }

    public void set(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    /** Moves the item at one position to another, as a drag in edit mode does. */
    void reorderItems(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Context getContext() {
        return context;
    }
}
