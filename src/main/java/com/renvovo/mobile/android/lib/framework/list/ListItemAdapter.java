package com.renvovo.mobile.android.lib.framework.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvovo.mobile.android.lib.R;

import java.util.List;

/**
 * Shows ListItems one row per item, in list order. Each item builds its own row view.
 */
public class ListItemAdapter extends BaseAdapter {
    
    private final LayoutInflater inflater;
    private final List<ListItem> items;
    
    public ListItemAdapter(Context context, List<ListItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is never reused: ListItem.getListItemView writes only what the item sets, so a
     * recycled row would keep another item's state. A fresh row is inflated every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = inflater.inflate(R.layout.list_item_entity, parent, false);
        return items.get(position).getListItemView(inflater, row);
    }

    /**
     * Non-selectable items, such as headers, cannot be clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isSelectable();
    }
}
