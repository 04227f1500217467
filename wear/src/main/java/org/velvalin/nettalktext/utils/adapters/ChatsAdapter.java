/*
 * Feeds a chat ListView with one thread of MessageItem rows. addItems swaps in the thread,
 * getItemViewType sorts each row into outgoing or incoming by its type id, and getView inflates
 * the matching cell and fills its single text view.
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
import org.velvalin.nettalktext.models.MessageItem;

/**
 * One conversation: incoming rows on the left, outgoing rows on the right, by message type.
 */
public class ChatsAdapter extends BaseAdapter {

    private static final int VIEW_INCOMING = 0;
    private static final int VIEW_OUTGOING = 1;

    /**
     * Starts empty, so getCount is 0 before the first addItems. addItems replaces it with a copy,
     * so later changes to the caller's list do not reach the rows.
     */
    private List<MessageItem> mItems = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;

    public ChatsAdapter(Context context) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * The phone sends the whole thread on every request, so the items are replaced, not appended.
     */
    public void addItems(List<MessageItem> items) {
        mItems = new ArrayList<>(items);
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
     * Must match the two values getItemViewType can return, so ListView keeps separate recycle
     * pools for incoming and outgoing cells.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = mItems.get(position).getType();
        // Only the three outgoing type ids map to VIEW_OUTGOING. Any other id, including one
        // outside the enum, is drawn as incoming.
        boolean outgoing = type == MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT.getId()
                || type == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION.getId()
                || type == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId();
        return outgoing ? VIEW_OUTGOING : VIEW_INCOMING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView already has the right layout, because ListView only hands back
        // views of the same view type.
        if (null == convertView) {
            convertView = mInflater.inflate(getItemViewType(position) == VIEW_OUTGOING
                    ? R.layout.cell_chat_outgoing_item : R.layout.cell_chat_incoming_item, parent, false);
        }
        MessageItem item = mItems.get(position);
        String text = item.getMessageText();
        int type = item.getType();
        // For location and photo messages in either direction, the message text is replaced by a
        // fixed string resource. All other types show getMessageText as is.
        if (type == MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_LOCATION.getId()
                || type == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION.getId()) {
            text = mContext.getString(R.string.string_chat_location);
        } else if (type == MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO.getId()
                || type == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId()) {
            text = mContext.getString(R.string.string_chat_photo);
        }
        ((TextView) convertView.findViewById(R.id.cell_chat_item_text)).setText(text);
        return convertView;
    }
}
