/*
 * Backs a list of quick replies with a fixed set of items that is built once in the constructor
 * and never replaced. getView inflates either a round or a rectangular cell, depending on
 * WearApplication.sIsRoundInterface. It keeps the icon and label views in a ViewHolder stored as
 * the view's tag, then fills them from the item at each position.
 */
package org.velvalin.nettalktext.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.application.WearApplication;
import org.velvalin.nettalktext.models.ChatsReplayItem;

/**
 * Adapter For Chats Replay Data
 *
 */
public class ChatsReplayAdapter extends BaseAdapter {

    private List<ChatsReplayItem> mItems;
    private Context mContext;
    private LayoutInflater mInflater;

    public ChatsReplayAdapter(Context context) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mItems = optionItems();
    }

    @Override
    public int getCount() {
        // Returns 0 when no list is held, so the list shows no rows rather than failing.
        if (null == mItems) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (null == mItems) {
            return null;
        }
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; this only stays stable because the item list never
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatsReplayItem item = (ChatsReplayItem) getItem(position);
        ViewHolder holder;
        // Only new cells read sIsRoundInterface; a recycled cell keeps whichever layout it was
        // first inflated with.
        if (null == convertView) {
            holder = new ViewHolder();
            if (WearApplication.sIsRoundInterface){
                convertView = mInflater.inflate(R.layout.cell_chat_replay_round_item, null);
            } else {
                convertView = mInflater.inflate(R.layout.cell_chat_replay_item, null);
            }
            holder.image = (ImageView) convertView.findViewById(R.id.cell_chat_replay_item_image);
            holder.name = (TextView) convertView.findViewById(R.id.cell_chat_replay_item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.image.setImageResource(item.getResource());
        holder.name.setText(item.getName());
        return convertView;
    }

    private List<ChatsReplayItem> optionItems() {
        List<ChatsReplayItem> tempList = new ArrayList<>();
        // The voice entry has an empty text payload. For text entries the last argument is the
        // message to send, which matches the label except for "Will call back".
        tempList.add(new ChatsReplayItem("Voice Replay", R.mipmap.app_speaker_icon, ChatsReplayItem.REPLAY_TYPE.TYPE_VOICE, ""));
        tempList.add(new ChatsReplayItem("On my way", R.mipmap.app_send_icon, ChatsReplayItem.REPLAY_TYPE.TYPE_TEXT, "On my way"));
        tempList.add(new ChatsReplayItem("What's up", R.mipmap.app_send_icon, ChatsReplayItem.REPLAY_TYPE.TYPE_TEXT, "What's up"));
        tempList.add(new ChatsReplayItem("In a meeting", R.mipmap.app_send_icon, ChatsReplayItem.REPLAY_TYPE.TYPE_TEXT, "In a meeting"));
        tempList.add(new ChatsReplayItem("In School", R.mipmap.app_send_icon, ChatsReplayItem.REPLAY_TYPE.TYPE_TEXT, "In School"));
        tempList.add(new ChatsReplayItem("Will call back", R.mipmap.app_send_icon, ChatsReplayItem.REPLAY_TYPE.TYPE_TEXT, "Will call you back"));
        // Character.toChars turns the supplementary code point into a two-char surrogate pair, so
        // both label and payload are three copies of one symbol, six chars long.
        tempList.add(new ChatsReplayItem((new String(Character.toChars(0x1F600)) + new String(Character.toChars(0x1F600)) + new String(Character.toChars(0x1F600))),
                R.mipmap.app_send_icon, ChatsReplayItem.REPLAY_TYPE.TYPE_TEXT, (new String(Character.toChars(0x1F600)) + new String(Character.toChars(0x1F600)) + new String(Character.toChars(0x1F600)))));
        return tempList;
    }

    /**
     * Holds the two child views found once per inflated cell, so recycled cells skip findViewById.
     */
    private class ViewHolder {
        private ImageView image;
        private TextView name;
    }
}
