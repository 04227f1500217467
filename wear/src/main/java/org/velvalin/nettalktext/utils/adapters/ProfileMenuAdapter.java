/*
 * Shows a profile menu holding a single account row. The row is created with an empty title and
 * later renamed through setUserName. The adapter keeps the same object both in mAccountItem and
 * inside mItems, so changing its title and calling notifyDataSetChanged is enough to redraw the
 * row.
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
import org.velvalin.nettalktext.models.ProfileMenuItem;

/**
 * Profile menu: the account row with the user name the phone answers. The watch has no dialer or
 * rates screen, so there are no rows for them.
 */
public class ProfileMenuAdapter extends BaseAdapter {

    public enum MENU_EVENT {
        EVENT_ACCOUNT, EVENT_DIALER, EVENT_RATES
    }

    private List<ProfileMenuItem> mItems = new ArrayList<>();
    private ProfileMenuItem mAccountItem;
    private LayoutInflater mInflater;

    public ProfileMenuAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
        // Until setUserName runs, the account row shows an empty title.
        this.mAccountItem = new ProfileMenuItem("", ProfileMenuItem.ITEM_TYPE.ACCOUNT_ITEM);
        this.mItems.add(mAccountItem);
    }

    public void setUserName(String userName) {
        mAccountItem.setTitle(userName);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row uses the account cell layout, since mItems only ever holds the account item added
     * in the constructor.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.cell_profile_menu_account_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.cell_profile_menu_account_item_name)).setText(mItems.get(position).getTitle());
        return convertView;
    }
}
