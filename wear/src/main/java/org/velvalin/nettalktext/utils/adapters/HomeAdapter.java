/*
 * Backs the home ListView with a fixed header at position 0 and the rows from setItems after it,
 * so every list row sits one position past its index in mItems. getItem, getItemViewType and
 * getView all branch on position 0. ScreenHome's click handler uses getItem to tell the header
 * from contact rows.
 */
package org.velvalin.nettalktext.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.models.HomeItem;
import org.velvalin.nettalktext.models.MessageItem;

/**
 * Home list: a header row that opens the profile menu, then the recent contacts (MessageItem)
 * with their last text. Home entries carry no message type, so getType() is never read here.
 */
public class HomeAdapter extends BaseAdapter {

    private static final int VIEW_HEADER = 0;
    private static final int VIEW_ROW = 1;

    private final HomeItem mHeader;
    private List<Object> mItems = new ArrayList<>();
    private LayoutInflater mInflater;

    public HomeAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
        // The header is built once from a string resource and is never replaced. setItems leaves
        // it in place.
        this.mHeader = new HomeItem(context.getString(R.string.string_home_header), null, HomeItem.HISTORY_TYPE.TYPE_HEADER);
    }

    /**
     * Replaces the rows below the header.
     */
    public void setItems(List<Object> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The header is always counted, so an empty list still gives one row. For example, three
        // items give a count of 4.
        return mItems.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row n maps to mItems index n - 1. For example, position 2 returns mItems.get(1).
        return position == 0 ? mHeader : mItems.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_HEADER : VIEW_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.cell_home_header_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.cell_home_header_item_name)).setText(mHeader.getName());
            return convertView;
        }
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.cell_home_item, parent, false);
        }
        // Every non-header row is cast to MessageItem, so setItems must receive only MessageItem
        // objects.
        MessageItem item = (MessageItem) getItem(position);
        ((TextView) convertView.findViewById(R.id.cell_home_item_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.cell_home_item_preview)).setText(item.getMessageText());
        return convertView;
    }
}
