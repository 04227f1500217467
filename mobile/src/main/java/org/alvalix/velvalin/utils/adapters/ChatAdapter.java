/*
 * Adapts a list of chat messages into list rows for an Android list view, choosing one of ten row
 * layouts per message from its type code: text, location map, photo and contact card, each in an
 * incoming and outgoing form. Photos use a portrait layout when they are taller than wide.
 * getItemViewType loads a message's photo into a shared field, and getView calls it and then reads
 * that field to fill the row. Location rows host a lite-mode map fragment inside the row and
 * report taps through a local broadcast. Callers can mark rows through a selection map, which
 * turns on an edit mode that highlights the marked rows until the selection is cleared.
 */
package org.alvalix.velvalin.utils.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.VcardParser;
import org.alvalix.velvalin.utils.ui.RoundedImageView;
import org.alvalix.nettalkcommon.utils.Logger;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.velvalin.nettalktext.R;

/**
 * Holds the message list, the two avatar bitmaps and the selection state. Each piece of state is
 * read and written on the UI thread, except the outgoing avatar, which the background task
 * replaces after it finishes.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Base for the view ids given to location-row frames. Each frame gets this value plus its row
     * position, so the row at position 3 gets 10101013 and the fragment manager can find that
     * frame's map by id.
     */
    private static int GENERATED_FRAME_LAYOUT_ID = 10101010;
    private Context mContext;
    private Messanger mMessanger;
    private LayoutInflater mInflater;
    private List<MessageItem> mMessages;
    /**
     * Avatar for the other party: the default drawable, or the roster photo when one exists.
     */
    private Bitmap mIncomingImage;
    /**
     * Avatar for the local user: starts as the default drawable and is replaced by
     * ProfileImageTask when a vCard image is found.
     */
    private Bitmap mOutgoingImage;
    /**
     * Photo of the row most recently passed to getItemViewType, or null. It is valid only between
     * that call and the fill step of the same getView.
     */
    private Bitmap mBitmapHolder;
    /**
     * Positions marked by the caller. A position counts as marked for highlighting as soon as it
     * is a key, whatever Boolean it maps to.
     */
    private HashMap<Integer, Boolean> mSelection;
    /**
     * True from the first setNewSelection until clearSelection. removeSelection leaves it set even
     * when no positions remain.
     */
    private boolean mEditMode;

    /**
     * The context is cast to Activity, so it must be one or construction throws
     * ClassCastException. Both avatars start as the same default bitmap. Only the incoming one is
     * then swapped for the roster photo, and the outgoing one is filled in later by the background
     * task.
     */
    public ChatAdapter(Context context, String address) {
        mContext = context;
        mMessanger = (Messanger) ((Activity) mContext).getApplication();
        mInflater = LayoutInflater.from(context);
        mMessages = new ArrayList<MessageItem>();
        mOutgoingImage = mIncomingImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_icon_small);
        RosterItem item = mMessanger.fetRoster(address);
        if (item != null && item.getPhoto() != null) {
            mIncomingImage = BitmapFactory.decodeByteArray(item.getPhoto(), 0, item.getPhoto().length);
        }
        new ProfileImageTask().execute(mMessanger);
        mEditMode = false;
        mSelection = new HashMap<Integer, Boolean>();
    }

    /**
     * Stores the caller's list by reference, so later addMessage calls append to that same list
     * object.
     */
    public ChatAdapter(Context context, List<MessageItem> messages, String address) {
        this(context, address);
        mMessages = messages;
    }

    /**
     * Replaces the whole list with the stored messages for the address rather than merging, then
     * redraws every row.
     */
    public void refreshAdapter(String address) {
        mMessages = mMessanger.fetchMessagesForAddress(address);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMessages != null ? mMessages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mMessages != null ? mMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which getView uses to build the frame id of a location
        // row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every code getItemViewType can return, 0 through 9, so the list view recycles
        // a row only into a message of the same layout.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned code is the message type, except photo types. Type 4 becomes 8 and type 5
        // becomes 9 when the stored image is taller than wide: a 600x800 photo of type 4 gives 8,
        // and a 800x600 one stays 4.
        int type = mMessages.get(position).getType();
        // photo messages switch to a portrait layout when the image is taller than wide
        if (type == 4 || type == 5) {
            String folder = mMessages.get(position).getFolderName();
            // Decodes the image on every call and keeps it in mBitmapHolder for getView. When no
            // image is found the field becomes null and the landscape code is kept.
            mBitmapHolder = mMessanger.fetchMediaImageFromInternalStorage(folder);
            switch (type) {
                case 4:
                    if (mBitmapHolder != null && mBitmapHolder.getHeight() > mBitmapHolder.getWidth())
                        type = 8;
                    break;
                case 5:
                    if (mBitmapHolder != null && mBitmapHolder.getHeight() > mBitmapHolder.getWidth())
                        type = 9;
                    break;
            }
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MessageItem item = (MessageItem) getItem(position);
        // Called here even though the list view has already asked for the type, because this call
        // reloads mBitmapHolder for this exact position before the photo case reads it.
        int type = getItemViewType(position);
        ViewHolder holder;
        // A fresh row gets the layout and holder for its type. A recycled row keeps its holder,
        // because the type count makes the list view hand back only rows of the same type.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {

                case 0:
                    convertView = mInflater.inflate(R.layout.cell_chat_outgoing_text_item, null);
                    holder.messageText = (TextView) convertView.findViewById(R.id.cell_chat_outgoing_item_message_text);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_outgoing_item_image);
                    holder.messageDate = (TextView) convertView.findViewById(R.id.cell_chat_outgoing_text_item_date);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.cell_chat_incoming_text_item, null);
                    holder.messageText = (TextView) convertView.findViewById(R.id.cell_chat_incoming_item_message_text);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_incoming_item_image);
                    holder.messageDate = (TextView) convertView.findViewById(R.id.cell_chat_incoming_text_item_date);
                    break;
                case 2:
                    convertView = mInflater.inflate(R.layout.cell_chat_incoming_media_location_item, null);
                    holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.cell_chat_incoming_media_location_item_frame);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_incoming_media_location_item_avatar);
                    break;
                case 3:
                    convertView = mInflater.inflate(R.layout.cell_chat_outgoing_media_location_item, null);
                    holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.cell_chat_outgoing_media_location_item_frame);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_outgoing_media_location_item_avatar);
                    break;
                case 4:
                    convertView = mInflater.inflate(R.layout.cell_chat_incoming_media_photo_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.cell_chat_incoming_media_photo_item_image);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_incoming_media_photo_item_avatar);
                    break;
                case 5:
                    convertView = mInflater.inflate(R.layout.cell_chat_outgoing_media_photo_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.cell_chat_outgoing_media_photo_item_image);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_outgoing_media_photo_item_avatar);
                    break;
                case 6:
                    convertView = mInflater.inflate(R.layout.cell_chat_incoming_media_vcard_item, null);
                    holder.messageText = (TextView) convertView.findViewById(R.id.cell_chat_incoming_media_vcard_item_name);
                    holder.contactRoundImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_incoming_media_vcard_item_contact_avatar);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_incoming_media_vcard_item_avatar);
                    break;
                case 7:
                    convertView = mInflater.inflate(R.layout.cell_chat_outgoing_media_vcard_item, null);
                    holder.messageText = (TextView) convertView.findViewById(R.id.cell_chat_outgoing_media_vcard_item_name);
                    holder.contactRoundImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_outgoing_media_vcard_item_contact_avatar);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_outgoing_media_vcard_item_avatar);
                    break;
                case 8:
                    convertView = mInflater.inflate(R.layout.cell_chat_incoming_media_photo_portrait_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.cell_chat_incoming_media_photo_portrait_item_image);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_incoming_media_photo_portrait_item_avatar);
                    break;
                case 9:
                    convertView = mInflater.inflate(R.layout.cell_chat_outgoing_media_photo_portrait_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.cell_chat_outgoing_media_photo_portrait_item_image);
                    holder.roundedImage = (RoundedImageView) convertView.findViewById(R.id.cell_chat_outgoing_media_photo_portrait_item_avatar);
                    break;
            }
            // The holder travels with the view as its tag, so later reuse skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        switch (type) {
            case 0:
            case 1:
                holder.messageText.setText(item.getMessageText());
                holder.messageDate.setText(parseMessageDate(item.getCreationDate()));
                holder.roundedImage.setImageBitmap(type == 0 ? mOutgoingImage : mIncomingImage);
                break;
            case 2:
            case 3:
                // A recycled row still holds the map of the message it showed before
                FragmentManager fm = ((Activity) mContext).getFragmentManager();
                Fragment shownMap = fm.findFragmentById(holder.frameLayout.getId());
                if (shownMap != null)
                    fm.beginTransaction().remove(shownMap).commit();
                // The frame id changes per position so that each visible location row has a
                // distinct container id for the fragment transaction below.
                holder.frameLayout.setId(GENERATED_FRAME_LAYOUT_ID + (int) getItemId(position));
                GoogleMapOptions options = new GoogleMapOptions();
                // Lite mode draws a static map image, which suits many small maps inside a
                // scrolling list.
                options.liteMode(true);
                MapFragment mapFrag = MapFragment.newInstance(options);
                // The callback runs once the map is ready. It centres on the message coordinates
                // at zoom 15, adds one marker and turns off gestures, so the map cannot be panned
                // inside the list.
                mapFrag.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        LatLng location = new LatLng(item.getLatitude(), item.getLongitude());
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
                        googleMap.addMarker(new MarkerOptions().title("Location").snippet("Location").position(location));
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.getUiSettings().setAllGesturesEnabled(false);
                        // A tap anywhere on the map is forwarded as a local broadcast carrying the
                        // row position, leaving the receiver to decide what to open.
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                Intent intent = new Intent();
                                intent.setAction(ApplicationIntents.ACTION_CHAT_LOCATION_MAP_CLICK_BROADCAST);
                                intent.putExtra(ApplicationIntents.EXTRA_CHAT_LOCATION_MAP_CLICK_POSITION, position);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                Logger.d("", "################### me clicking on the thing:" + position);
                            }
                        });
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // Returning true marks the marker tap as handled, so the map does
                                // not open the info window or move the camera.
                                return true;
                            }
                        });
                    }
                });
                // The new fragment goes into the frame through the renamed id, and the row's
                // avatar is then chosen by direction.
                fm.beginTransaction().replace(holder.frameLayout.getId(), mapFrag).commit();
                holder.roundedImage.setImageBitmap(type == 3 ? mOutgoingImage : mIncomingImage);
                break;
            case 4:
            case 5:
            case 8:
            case 9:
                // Relies on mBitmapHolder having been loaded for this position by the
                // getItemViewType call above. With no folder or no image, a recycled row keeps the
                // picture it showed before.
                if (!Validator.isNullOrEmpty(item.getFolderName()) && mBitmapHolder != null)
                    holder.imageView.setImageBitmap(mBitmapHolder);
                holder.roundedImage.setImageBitmap((type == 5 || type == 9) ? mOutgoingImage : mIncomingImage);
                break;
            case 6:
            case 7:
                // The contact card is stored Base64-encoded in the extras. It is decoded to text
                // and parsed, and its avatar, or the default drawable, and its formatted name fill
                // the row.
                String vcardData = item.getExtras();
                // When the extras are empty or the parser returns null, none of the row's views
                // are set, so a recycled row keeps its previous contents.
                if (!Validator.isNullOrEmpty(vcardData)) {
                    vcardData = Base64.decodeToString(vcardData);
                    VcardParser parser = new VcardParser(mContext).parse(vcardData);
                    if (parser != null) {
                        byte[] contactImage = parser.getAvatar();
                        Bitmap bmp;
                        if (contactImage != null) {
                            bmp = BitmapFactory.decodeByteArray(contactImage, 0, contactImage.length);
                        } else {
                            bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_icon_small);
                        }
                        holder.contactRoundImage.setImageBitmap(bmp);
                        holder.messageText.setText(parser.getFormattedName());
                        holder.roundedImage.setImageBitmap(type == 7 ? mOutgoingImage : mIncomingImage);
                    }
                }
                break;
        }
        // Outside edit mode every row is reset to transparent. That reset matters because recycled
        // rows may still carry a highlight from an earlier selection.
        if (mEditMode)
            convertView.setBackgroundColor(mContext.getResources().getColor(mSelection.get(position) != null ? R.color.chat_multi_selection_highlight_color : R.color.color_transparent));
        else
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.color_transparent));

        return convertView;
    }

    /**
     * Creates the list on first use. Passing false for refreshView lets a caller add several items
     * and redraw once.
     */
    public void addMessage(MessageItem item, boolean refreshView) {
        if (mMessages == null)
            mMessages = new ArrayList<MessageItem>();
        mMessages.add(item);
        if (refreshView)
            notifyDataSetChanged();
    }

    /**
     * Appends in the order given. A null items list throws, as addAll requires a collection.
     */
    public void addMessages(List<MessageItem> items, boolean refreshView) {
        if (mMessages == null)
            mMessages = new ArrayList<MessageItem>();
        mMessages.addAll(items);
        if (refreshView)
            notifyDataSetChanged();
    }

    /**
     * Marking any position switches on edit mode and redraws so the highlight appears at once.
     */
    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        mEditMode = true;
        notifyDataSetChanged();
    }

    /**
     * A position absent from the map reads as false, and otherwise its stored value is returned.
     */
    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * Returns the map's live key view. clearSelection swaps in a new map, so a set obtained
     * earlier keeps reflecting the old selection.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    /**
     * Removes the mark and redraws but leaves edit mode on.
     */
    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Drops all marks by replacing the map and leaves edit mode, so every row redraws transparent.
     */
    public void clearSelection() {
        mSelection = new HashMap<Integer, Boolean>();
        mEditMode = false;
        notifyDataSetChanged();
    }

    /**
     * Formats with the device's default locale and time zone. A message from today shows only the
     * time, as hour, minutes and AM/PM marker. Any other day shows the abbreviated month and the
     * day of the month. A null date gives an empty string.
     */
    private String parseMessageDate(Date date) {
        if (date == null)
            return "";
        // check date
        GregorianCalendar calNow = new GregorianCalendar();
        GregorianCalendar calMsg = new GregorianCalendar();
        calMsg.setTime(date);
        // is it the same date?
        SimpleDateFormat format;
        // Equal year and day of year already mean the same calendar day; the month check adds no
        // further case.
        if (calNow.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR) &&
                calNow.get(Calendar.MONTH) == calMsg.get(Calendar.MONTH) &&
                calNow.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR)) {
            format = new SimpleDateFormat("h:mma");
        } else {
            format = new SimpleDateFormat("MMM d");
        }
        return format.format(date);
    }

    /**
     * Loads the local user's vCard avatar off the UI thread and installs it as the outgoing avatar
     * when it arrives, redrawing rows that showed the default image.
     */
    private class ProfileImageTask extends AsyncTask<Messanger, Void, Bitmap> {

        /**
         * Override this method to perform a computation on a background thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         */
        @Override
        protected Bitmap doInBackground(Messanger... params) {
            // The single parameter is the application passed in by the constructor. getVCard is
            // called with null, and its bytes, when present, are decoded into a bitmap.
            Messanger messanger = params[0];
            Bitmap avatarImage = null;
            byte[] incommingAvatarImage = messanger.getVCard(null);
            if (incommingAvatarImage != null) {
                avatarImage = BitmapFactory.decodeByteArray(incommingAvatarImage, 0, incommingAvatarImage.length);
            }
            return avatarImage;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param bitmap The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result, meaning no image or failed decoding, keeps the default outgoing
            // avatar and skips the redraw.
            if (bitmap != null) {
                mOutgoingImage = bitmap;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches the child views of one row. Each layout fills only the fields it has, and the rest
     * stay null, so the fill step reads only the fields matching the row type.
     */
    private class ViewHolder {
        TextView messageText;
        TextView messageDate;
        ImageView imageView;
        RoundedImageView roundedImage;
        RoundedImageView contactRoundImage;
        FrameLayout frameLayout;
    }
}
