/*
 * Backs the home conversation list with one row per roster entry: avatar, contact name, latest
 * message with its date, an unread badge and a draft marker. Entries come from the application's
 * Messanger, and refreshAdapter refetches them and reports the new count to the listener. getView
 * fills most of a row on the UI thread from Messanger and DraftService lookups. It also starts two
 * AsyncTasks per row, one decoding the avatar bytes and one resolving the display name, and the
 * name results are cached in mRoster2Contact.
 */
package org.alvalix.velvalin.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.services.ContactService;
import org.alvalix.velvalin.services.DraftService;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.delegates.OnListViewDataChangedListener;
import org.alvalix.velvalin.utils.ui.MyTextView;
import org.alvalix.velvalin.utils.ui.RoundedImageView;
import org.velvalin.nettalktext.R;

public class HomeAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Maps a roster display name to the name resolved for it, so later binds of the same entry
     * skip the contact lookup.
     */
    private Map<String, String> mRoster2Contact;
    private Messanger mMessanger;
    private ContactService mContactService;
    private DraftService mDraftService;
    /**
     * May be null, in which case getCount gives 0 and getItem gives null.
     */
    private List<RosterItem> mEntries;
    private OnListViewDataChangedListener mListener;

    public HomeAdapter(Context context, OnListViewDataChangedListener listener){
        mContext = context;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        // The context must be an Activity whose Application is a Messanger; otherwise these casts
        // throw ClassCastException.
        mMessanger = (Messanger) ((Activity)mContext).getApplication();
        mContactService = mMessanger.getContactService();
        mDraftService = new DraftService(context);
        // Read by the name tasks' worker threads and written on the UI thread
        mRoster2Contact = Collections.synchronizedMap(new HashMap<String, String>());
        mEntries = mMessanger.fetchRoster();
    }

    /**
     * Shows the given entries in place of the roster, which the chained constructor has already
     * fetched; refreshAdapter later replaces them with the full roster again.
     */
    public HomeAdapter(Context context, List<RosterItem> entries, OnListViewDataChangedListener listener){
        this(context, listener);
        mEntries = entries;
    }

    @Override
    public int getCount() {
        return mEntries != null ? mEntries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mEntries != null ? mEntries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RosterItem item = (RosterItem) getItem(position);
        ViewHolder holder;
        // A new row has its child views looked up once and kept in its tag, so a recycled
        // convertView reuses them without more findViewById calls.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.cell_roster_item, null);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.cell_roster_item_avatar);
            holder.address = (MyTextView) convertView.findViewById(R.id.cell_roster_item_address);
            holder.draft = (TextView) convertView.findViewById(R.id.cell_roster_item_draft);
            holder.message = (TextView) convertView.findViewById(R.id.cell_roster_item_message);
            holder.date = (TextView) convertView.findViewById(R.id.cell_roster_item_date);
            holder.newMessageCount = convertView.findViewById(R.id.cell_roster_item_new_message_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both tasks start on every bind, recycled rows included, and each writes into this
        // holder's view when it finishes.
        new ProfileImageTask(holder.avatar, item.getPhoto()).execute(item.getJid());
        new ContactNameTask(holder.address).execute(item.getDisplayName());
        List<MessageItem> message = mMessanger.fetchLatestMessageForAddress(item.getJid());
        String messageText = "", messageDate = "";
        // Text and date are shown only when exactly one latest message comes back; null, empty or
        // longer results leave both empty.
        if (message != null && message.size() == 1){
            MessageItem messageItem = message.get(0);
            messageDate = parseMessageDate(messageItem.getCreationDate());
            // Outgoing text, location and photo messages get the string_me text and ": " in front
            // of them; every other type shows the bare message text.
            if (messageItem.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT.getId()
                    || messageItem.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION.getId()
                    || messageItem.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId()){
                messageText = mContext.getResources().getString(R.string.string_me)+": "+messageItem.getMessageText();
            } else {
                messageText = messageItem.getMessageText();
            }
        }
        // The unread count drives the bold fonts and the badge here and the row background just
        // below; zero restores the normal look.
        int newMessageCount = mMessanger.fetchMessageCountForAddress(item.getJid());
        setNewMessageCountForView(holder, newMessageCount);
        holder.message.setText(messageText);
        holder.date.setText(messageDate);
        if (newMessageCount > 0)
            convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.home_roster_cell_background_unread));
        else
            convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.home_roster_cell_background_normal));
        // The draft marker is shown only when DraftService holds a draft for this address.
        holder.draft.setVisibility(mDraftService.isDraftForAddress(item.getJid()) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Refetches the roster, redraws the list, then passes the new row count to the listener with
     * null as its first argument.
     */
    public void refreshAdapter(){
        mEntries = mMessanger.fetchRoster();
        notifyDataSetChanged();
        if (mListener != null)
            mListener.OnListViewDataChanged(null, getCount(), this);
    }

    /**
     * Runs on ContactNameTask's worker thread. Numeric addresses are matched as phone numbers and
     * all others as e-mail addresses. With no matching contact, the address itself is returned.
     */
    public String getContactNameFromAddress(String address){
        Contact contact;
        if (Validator.isNumeric(address))
            contact = mContactService.getContactByPhoneNumber(address);
        else
            contact = mContactService.getContactByEmail(address);
        return contact != null ? contact.getDisplayName() : address;
    }

    /**
     * A null bitmap, which means no photo or undecodable bytes, shows the small default avatar.
     */
    private void setAvatarToImageView(ImageView imageView, Bitmap bm){
        if (bm != null)
            imageView.setImageBitmap(bm);
        else
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.avatar_icon_small));
    }

    /**
     * A null or empty name shows the string_unknown text.
     */
    private void setContactNameToField(TextView view, String name){
        if (Validator.isNullOrEmpty(name))
            view.setText(mContext.getResources().getString(R.string.string_unknown));
        else
            view.setText(name);
    }

    /**
     * A date on the same calendar day as now is shown as a time, such as "3:07PM". Any other day
     * is shown as month and day, such as "Jan 5". A null date gives "".
     */
    private String parseMessageDate(Date date){
        if (date == null)
            return "";
        // check date
        GregorianCalendar calNow = new GregorianCalendar();
        GregorianCalendar calMsg = new GregorianCalendar();
        calMsg.setTime(date);
        // is it the same date?
        SimpleDateFormat format;
        if (calNow.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR) &&
                calNow.get(Calendar.MONTH) == calMsg.get(Calendar.MONTH) &&
                calNow.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR)){
            format = new SimpleDateFormat("h:mma");
        } else {
            format = new SimpleDateFormat("MMM d");
        }
        return format.format(date);
    }

    /**
     * The count is written into the badge's inner TextView as plain decimal text, for example 3
     * becomes "3".
     */
    private void setNewMessageCountForView(ViewHolder holder, int newMessageCount){
        if (newMessageCount > 0){
            holder.message.setTypeface(null, Typeface.BOLD);
            holder.address.setTypeface(null, Typeface.BOLD);
            ((TextView)holder.newMessageCount.findViewById(R.id.view_roster_message_count_item_textview)).setText(newMessageCount + "");
            holder.newMessageCount.setVisibility(View.VISIBLE);
        } else {
            holder.message.setTypeface(null, Typeface.NORMAL);
            holder.address.setTypeface(null, Typeface.NORMAL);
            holder.newMessageCount.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the entry's photo bytes off the UI thread. No bytes, or bytes BitmapFactory can't
     * decode, give null, which onPostExecute turns into the default avatar.
     */
    private class ProfileImageTask extends AsyncTask<String,Void,Bitmap>{

        byte[] image;
        ImageView bmImage;

        public ProfileImageTask(ImageView bmImage, byte[] image){
            this.bmImage = bmImage;
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String address = params[0];
            Bitmap avatarImage = null;
            if (image != null)
                avatarImage = BitmapFactory.decodeByteArray(image, 0, image.length);
            return avatarImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setAvatarToImageView(bmImage, result);
        }
    }

    /**
     * Resolves a roster display name off the UI thread, trying the cache first. onPostExecute then
     * caches the result and sets it on the row's name field on the UI thread.
     */
    private class ContactNameTask extends AsyncTask<String, Void, String>{
        String displayName;
        TextView address;

        public ContactNameTask(TextView address){
            this.address = address;
        }

        @Override
        protected String doInBackground(String... params) {
            displayName = params[0];
            // containsKey and get are two separate calls on the synchronized map, each locked on
            // its own.
            return mRoster2Contact.containsKey(displayName)? mRoster2Contact.get(displayName) : getContactNameFromAddress(displayName);
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is cached even when the lookup fell back to the address itself, so that
            // name is not searched for again.
            mRoster2Contact.put(displayName, result);
            setContactNameToField(address, result);
        }
    }

    private class ViewHolder{
        RoundedImageView avatar;
        MyTextView address;
        TextView draft;
        TextView message;
        TextView date;
        View newMessageCount;
    }
}
