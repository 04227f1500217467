/*
 * Runs a one-to-one chat screen. It reads the nick, address and keyboard flag from the launching
 * intent, builds the ChatAdapter on a background task, loads stored history and the contact's
 * avatar, and keeps the list current from local broadcasts for new messages, last-active times and
 * map clicks. Typed text, locations, picked images, vcards and shared items are each turned into
 * an outgoing MessageItem and passed to sendMessage, which hands it to the application-wide
 * Messanger and, on success, appends it to the adapter. A multi-select action mode copies, deletes
 * or forwards messages; forwarding parks the chosen positions in mForwardingPositions until a
 * contact picker returns with request code 2001. When the walk-and-text preference is on, the
 * surface callbacks open the camera as a live background, and the menu toggles the torch, whose
 * state is kept in preferences.
 */
package org.alvalix.velvalin.screens;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.support.v4.content.LocalBroadcastManager;

import com.cocosw.bottomsheet.BottomSheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.DraftItem;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.models.ShareItem;
import org.alvalix.velvalin.services.DelayService;
import org.alvalix.velvalin.services.DraftService;
import org.alvalix.velvalin.services.LocationManagerService;
import org.alvalix.velvalin.services.MediaManagerService;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.BitmapFactoryUtils;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.VcardParser;
import org.alvalix.velvalin.utils.adapters.ChatAdapter;
import org.alvalix.velvalin.utils.delegates.OnDelayFinishedListener;
import org.alvalix.velvalin.utils.delegates.OnLocationRequestFinishedListener;
import org.alvalix.velvalin.utils.delegates.OnMediaManagerImageSelectedListener;
import org.alvalix.nettalkcommon.utils.Logger;
import org.jivesoftware.smack.SmackException;
import org.velvalin.nettalktext.R;

/**
 * Also acts as the callback target for three services: location results, surface lifecycle for the
 * camera preview, and image selection from the media service.
 */
public class ScreenChat extends BaseActivity implements OnLocationRequestFinishedListener,
        SurfaceHolder.Callback, OnMediaManagerImageSelectedListener {

    // Variables
    private ListView mListView;
    private ChatAdapter mChatAdapter;
    private EditText mTextField;
    private ImageButton mSendButton;
    private String mNick;
    private String mAddress;
    private Messanger mMessanger;
    /**
     * Boxed flag read from the intent in init and unboxed inside the load task's UI runnable; init
     * assigns it before starting that task, and that order keeps the unboxing from meeting null.
     */
    private Boolean mDisplayKeyboard;
    /**
     * Rows chosen for forwarding, kept between the contact picker being started with request code
     * 2001 and its result arriving in onActivityResult, which clears it when a successful result
     * comes back.
     */
    private Set<Integer> mForwardingPositions;

    // Custom action bar view
    private View mActionbarView;

    // WALK & TEXT VARIABLES
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private SharedPreferencesService mPreferences;
    private LinearLayout mRootLayout;
    /**
     * Read once in init; it decides both whether the surface callbacks are registered, so whether
     * the camera is ever opened, and which options menu gets inflated.
     */
    private boolean mWalkAndTextOn;
    /**
     * Non-null only between a successful Camera.open in surfaceCreated and the release in
     * surfaceDestroyed; each camera method here checks it first.
     */
    private Camera mCamera;
    /**
     * Tells surfaceChanged that a preview is already running and must be stopped before its
     * parameters are changed.
     */
    private boolean mPreviewRunning;

    // PROCESSOR SERVICES
    private MediaManagerService mMediaService;
    private DelayService mDelayService;
    private LocationManagerService mLocationManageService;
    private DraftService mDraftService;

    // Constants
    private static final int IMAGE_BIGGEST_SIZE_TO_SEND = 540;

    /**
     * Actions offered by the multi-select contextual bar, passed to handleContextMenuEvent
     * together with the checked rows.
     */
    private enum EVENT {
        EVENT_DELETE,
        EVENT_FORWARD,
        EVENT_COPY,
    }

    /**
     * Loading work for one chat. The adapter and the public-key preparation run on the worker
     * thread, while everything that touches views is posted to the UI thread.
     */
    private class AsyncTaskLoad extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d("", "#############################################################################");
            Logger.d("", "################################ DO IN BACKGROUND ###########################");
            Logger.d("", "#############################################################################");

            // Built here rather than in init, so the receiver below can run before it exists; that
            // is why the receiver checks mChatAdapter for null.
            mChatAdapter = new ChatAdapter(ScreenChat.this, mAddress);
            // Prepare the public key for the address in advance
            mMessanger.prePreparePublicKeyForAddress(mAddress);

            // Posted from the worker thread, so it is queued before the runnable posted by
            // loadChatsFromLocalStorage; the list therefore has its adapter before any history is
            // added to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Install chat adapter for list view.
                    mListView.setAdapter(mChatAdapter);
                    // Start with keyboard; if needed
                    if (mDisplayKeyboard) {
                        mTextField.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open with the text field focused, for launches
                        // that asked for it through the show-keyboard extra.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            });

            // Load chat history for address
            loadChatsFromLocalStorage();
            // Request last active for address
            mMessanger.requestLastActiveForAddress(mAddress);

            // Handle profile display
            handleAvatarDisplay();

            return null;
        }
    }

    /**
     * Registered in init and unregistered in onDestroy, so it only hears broadcasts while this
     * activity exists. Each branch matches one of the three actions added to the filter.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // New message Incoming
            if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_ADDRESS)) {
                    String from = bundle.getString(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_ADDRESS);
                    // A prefix match, so a sender such as user@host/phone still reaches the chat
                    // opened for user@host.
                    if (from.startsWith(mAddress)) {
                        // Get the message that came
                        MessageItem message = (MessageItem) bundle.getSerializable(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_OBJ);
                        // Before the adapter exists, the stored history brings the message in
                        if (message != null && mChatAdapter != null)
                            finishUpdatingUiForMessage(message);
                    }
                }
            }
            // Last active of the address
            else if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_LAST_ACTIVE_BROADCAST)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_MESSANGER_LAST_ACTIVE_SECONDS)) {
                    // Seconds since the contact was last active; handleLastActive turns it into
                    // the subtitle.
                    long timeInSecond = bundle.getLong(ApplicationIntents.EXTRA_MESSANGER_LAST_ACTIVE_SECONDS);
                    // Handle last active displays
                    handleLastActive(timeInSecond);
                }
            }
            // In case the user requests to open some location, perform the click on the
            // appropriate row of the list
            else if (intent.getAction().equals(ApplicationIntents.ACTION_CHAT_LOCATION_MAP_CLICK_BROADCAST)) {
                Logger.d("", "################# got it here");
                Bundle bundle = intent.getExtras();
                // The position comes from the broadcast sender; clicking it through the list
                // reuses the location branch of the item-click listener, which then gets a null
                // view and opens the map without a shared element.
                if (bundle.containsKey(ApplicationIntents.EXTRA_CHAT_LOCATION_MAP_CLICK_POSITION)) {
                    int position = bundle.getInt(ApplicationIntents.EXTRA_CHAT_LOCATION_MAP_CLICK_POSITION);
                    Logger.d("", "################### will launch the following position : " +  position);
                    mListView.performItemClick(null,
                            position,
                            mListView.getAdapter().getItemId(position));
                }
            }
        }
    };

    /**
     * Wires views, services, preferences and the broadcast receiver, then reads the launch extras;
     * onCreate calls it after setContentView because every findViewById here needs the inflated
     * layout.
     */
    @Override
    protected void init() {
        // UI
        mListView = (ListView) findViewById(R.id.screen_chat_listview);
        mTextField = (EditText) findViewById(R.id.screen_chat_text_field);
        mSendButton = (ImageButton) findViewById(R.id.screen_chat_send_button);
        mSurfaceView = (SurfaceView) findViewById(R.id.screen_chat_camera_view);
        mRootLayout = (LinearLayout) findViewById(R.id.screen_chat_root_layout);
        mActionbarView = (View) findViewById(R.id.screen_chat_actionbar_view);

        // Assign
        mMessanger = (Messanger) getApplication();

        // Enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize MediaManagerService
        mMediaService = new MediaManagerService(this);
        // Initialize delay service
        mDelayService = new DelayService(this);
        // Initialize location service
        mLocationManageService = new LocationManagerService(this);
        // Initialize draft service
        mDraftService = new DraftService(this);

        // Adjust the action bar size
        mActionbarView.getLayoutParams().height = getActionBarHeight();

        // Preferences
        mPreferences = new SharedPreferencesService(this);

        // Based on user settings either apply walk&text or not
        mWalkAndTextOn = mPreferences.getBoolean("pref_key_settings_general_walk_and_text", false);
        // The camera surface is only wired when walk-and-text is on; without the callback,
        // surfaceCreated never runs and mCamera stays null.
        if (mWalkAndTextOn) {
            // Set
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_semi_transparent_chat_action_bar));
            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(this);
            // Push-buffer surfaces are what camera previews on older platform versions need; newer
            // versions set the type on their own.
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Intent filter to listen for incoming messages
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_LAST_ACTIVE_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_CHAT_LOCATION_MAP_CLICK_BROADCAST);
        // Registration happens before the extras check, so even a screen that is about to finish
        // has the receiver, and onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        // Extract information if needed
        Bundle bundle = getIntent().getExtras();
        // All three keys written by startActivityWith must be present. finish() only schedules the
        // close, so init returns normally and the rest of onCreate still runs.
        if (bundle == null || !bundle.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_NICK) || !bundle.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS) ||
                !bundle.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD)) {
            Logger.d("", "### Empty bundle for chats, will finish the activity");
            finish();
        } else {
            // Global assignments
            mNick = bundle.getString(ApplicationIntents.EXTRA_CHAT_INFO_NICK);
            mAddress = bundle.getString(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS);
            mDisplayKeyboard = bundle.getBoolean(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD);
            // Set the title
            setTitle(getContactNameForAddress(mNick));

            // Load chat for the current address
            new AsyncTaskLoad().execute();

            // In case something comes in to be shared
            if (bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_SHARE_DATA)) {
                ShareItem shareItem = (ShareItem)bundle.getSerializable(ApplicationIntents.EXTRA_CHAT_INFO_SHARE_DATA);
                // Deliver the request to the appropriated method
                handleShareRequestForItem(shareItem);
            }
        }
    }

    /**
     * Returns true for every item, including ones handed to the superclass, such as the up button
     * enabled in init.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Current Id
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_chat_attachment: {
                handleMediaAttachment();
                break;
            }
            case R.id.menu_chat_light_toggle:
            {
                toggleFlashLight();
                // Update menu
                supportInvalidateOptionsMenu();
                break;
            }
            default: {
                super.onOptionsItemSelected(item);
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Use the walk&text menu only when walk&text is enabled and the device has a flash
        MenuInflater inflater = getMenuInflater();

        // The walk-and-text menu, which holds the torch toggle, is only offered when the
        // preference is on and the device reports a camera flash.
        if (mWalkAndTextOn && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            inflater.inflate(R.menu.menu_chat_wt, menu);

            // Additionally get the current state of the flashlight, and update the icon
            MenuItem item = menu.findItem(R.id.menu_chat_light_toggle);
            if (item != null) {
                // Reads the same preference that toggleFlashLight writes, "off" or "torch"; with
                // "off" stored the flash-on icon is shown, any other value shows the flash-off
                // icon.
                if (mPreferences.getString("pref_key_settings_general_walk_and_text_state", "off").equalsIgnoreCase("off"))
                    item.setIcon(R.drawable.header_flash_on_icon);
                else
                    item.setIcon(R.drawable.header_flash_off_icon);
            }
        } else {
            inflater.inflate(R.menu.menu_chat, menu);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image picks go back to the media service, which later calls onMediaManagerImageSelected
        // on this activity.
        if (requestCode == MediaManagerService.PICK_IMAGE)
            mMediaService.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == 2001 && resultCode == RESULT_OK) {
            if (data != null && data.getExtras().containsKey(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS)) {
                String address = data.getExtras().getString(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS);
                // Forwarding to the contact of this same chat is ignored; the comparison ignores
                // case.
                if (!mAddress.equalsIgnoreCase(address)) {
                    if (mForwardingPositions != null) {
                        handleMessageForwardingForPositions(mForwardingPositions, address);
                    }
                }
            }
            // The parked positions are cleared whether or not a forward happened, so a later
            // forward starts from a fresh selection.
            mForwardingPositions = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if there are any drafts
        DraftItem item = mDraftService.getDraftForAddress(mAddress);
        if (item != null) {
            mTextField.setText(item.getDraft());
            mTextField.setSelection(mTextField.getText().toString().length());
        }
    }

    @Override
    public void onCreate(Bundle savedInstantState) {
        super.onCreate(savedInstantState);

        // Let the action bar overlay the content
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Set layout view
        setContentView(R.layout.screen_chat);

        // Initialize global variables here
        init();

        // Start chat with multi choice listener
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        // Send button click handler
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The delay service decides whether the send goes ahead; the callback only builds
                // a message when it reports send as true.
                mDelayService.sendMessageWithDelay(mTextField.getText().toString(), mAddress, new OnDelayFinishedListener() {
                    @Override
                    public void onDelayFinishedListener(boolean send, Object value) {
                        if (send) {
                            MessageItem message = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT);
                            message.setAddress(mAddress);
                            // The text is read again when the delay ends, so the message carries
                            // whatever the field holds at that moment, not the string handed to
                            // the delay service.
                            message.setMessageText(mTextField.getText().toString());
                            sendMessage(message, mAddress);
                        }
                    }
                });
            }
        });

        // Handle chat item click listener - LOCATIONS, IMAGE & CONTACT
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picks a viewer by message type: a map for locations, an external image viewer
                // for photos and a preview screen for vcards; other types do nothing on click.
                MessageItem clickedMesage = (MessageItem)adapterView.getAdapter().getItem(position);
                // LOCATION
                if (clickedMesage.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION.getId() ||
                        clickedMesage.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_LOCATION.getId()) {
                    // Extract the view by ID
                    View toShare = null;
                    if (view != null) {
                        if (clickedMesage.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION.getId())
                            toShare = (View)view.findViewById(R.id.cell_chat_outgoing_media_location_item_holder);
                        else
                            toShare = (View)view.findViewById(R.id.cell_chat_incoming_media_location_item_holder);
                    }

                    // toShare stays null when the click came from the map broadcast, which passes
                    // no view.
                    ScreenLocationMap.startWithLocation(ScreenChat.this, toShare, clickedMesage.getLatitude(), clickedMesage.getLongitude());
                } else if (clickedMesage.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId() ||
                           clickedMesage.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO.getId()) {
                    // Launch a Intent to be handled properly
                    Intent i = new Intent();
                    i.setAction(android.content.Intent.ACTION_VIEW);
                    // Treats the message's folder name as a local file path and lets any app that
                    // handles images show it.
                    i.setDataAndType(Uri.parse("file://"+clickedMesage.getFolderName()), "image/*");
                    startActivity(i);
                } else if (clickedMesage.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_VCARD.getId() ||
                           clickedMesage.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_VCARD.getId()) {
                    // Show the vcard preview
                    ScreenVcardPreview.startActivity(ScreenChat.this, clickedMesage);
                }
            }
        });

        // In case we have support for ABOVE API HONEYCOMB, use Multi choice contextual
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the list on a contextual menu
            mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                // Number of rows shown in the action-mode title; it goes up and down with each
                // check change and starts again at zero whenever the mode is created or an action
                // is picked.
                private int checkedCount = 0;
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Each action reads the adapter's current selection, then closes the mode,
                    // which in turn clears the adapter's selection in onDestroyActionMode.
                    checkedCount = 0;
                    switch (item.getItemId()) {
                        case R.id.menu_chat_contextual_copy: {
                            handleContextMenuEvent(EVENT.EVENT_COPY, mChatAdapter.getCurrentCheckedPosition());
                            break;
                        }
                        case R.id.menu_chat_contextual_delete:
                            handleContextMenuEvent(EVENT.EVENT_DELETE, mChatAdapter.getCurrentCheckedPosition());
                            break;
                        case R.id.menu_chat_contextual_forward:
                            handleContextMenuEvent(EVENT.EVENT_FORWARD, mChatAdapter.getCurrentCheckedPosition());
                            break;
                        default:
                            break;
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    checkedCount = 0;
                    MenuInflater inflater = ScreenChat.this.getMenuInflater();
                    inflater.inflate(R.menu.menu_chat_contextual, menu);
                    return true;
                }

                // Runs again after every mode.invalidate() from onItemCheckedStateChanged, so the
                // copy action tracks the current selection.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Allow copy only for text messages. i.e. other items contacts, images,
                    // location aren't supported for copying.
                    Set<Integer> positions = mChatAdapter.getCurrentCheckedPosition();
                    if (positions != null) {
                        boolean isOkToEnable = true;
                        // Loop through items and see if any of of them aren't text message
                        for (Integer eachRow : positions) {
                            MessageItem item = (MessageItem)mChatAdapter.getItem(eachRow);
                            // Any row that is not incoming or outgoing text hides copy; for
                            // example text plus one photo leaves only delete and forward.
                            if (!(item.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT.getId() ||
                                item.getType() == org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT.getId())) {
                                isOkToEnable = false;
                                break;
                            }
                        }

                        MenuItem menuItem = menu.findItem(R.id.menu_chat_contextual_copy);
                        if (menuItem != null)
                            menuItem.setVisible(isOkToEnable);
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Keeps the adapter's own selection set in step with the list once the action
                    // mode ends.
                    mChatAdapter.clearSelection();
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked) {
                    // Mirrors each list check change into the adapter, whose set is what the
                    // action handlers later read.
                    if (checked) {
                        checkedCount++;
                        mChatAdapter.setNewSelection(position, checked);
                    } else {
                        checkedCount--;
                        mChatAdapter.removeSelection(position);
                    }
                    // Title is the count followed by the localized "selected" string, so three
                    // checked rows show 3 and that word.
                    mode.setTitle(checkedCount + " " + getResources().getString(R.string.string_selected));
                    mode.invalidate();
                }
            });
        }

        // On item long clicked
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Flips the row's checked state using the adapter's record; in modal multiple
                // choice this starts the action mode on the first check.
                mListView.setItemChecked(position, !mChatAdapter.isPositionChecked(position));
                return false;
            }
        });

        // Enable the send button only when there is text (the button is made enabled, whatever
        // its layout says, and the field starts empty)
        mSendButton.setEnabled(false);
        // Together with the setEnabled(false) above, keeps the send button usable only while the
        // field holds text; clearing the field after a send disables it again.
        mTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                mSendButton.setEnabled(!Validator.isNullOrEmpty(mTextField.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in init.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Leaving through back resets the unread count for this address and either saves the current
     * text as a draft or deletes any old draft, so onResume only restores text left on a back
     * press.
     */
    @Override
    public void onBackPressed() {
        // Make sure to clear any new message received for the current address
        mMessanger.clearMessageCountForAddress(mAddress);
        // Check for any drafts
        if (!Validator.isNullOrEmpty(mTextField.getText().toString()))
            mDraftService.setDraftForAddress(mTextField.getText().toString(), mAddress);
        else
            mDraftService.deleteDraftForAddress(mAddress);
        super.onBackPressed();
    }

    //// SHARE METHODS

    private void handleShareRequestForItem(final ShareItem item) {
        // A null item does nothing. Otherwise the progress shown here is hidden by the text branch
        // directly, by handleVcardMessageSent, or by onMediaManagerImageSelected for images.
        if (item != null) {
            // Show the progress
            showProgress(true);
            // Toast a message for the progress
            toastMessage(getResources().getString(R.string.string_share_media_message));

            // Waits one second before handling the share; the inner thread only hops back to the
            // UI thread, so the switch itself runs on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each type carries its payload as an Object: a URI string for
                                    // images and vcards, plain text for text, and a list of URI
                                    // strings for multiple images.
                                    switch (item.getType()) {
                                        case TYPE_IMAGE:
                                            if (item.getItemToShare() != null && item.getItemToShare() instanceof String) {
                                                String imageUriStr = (String) item.getItemToShare();
                                                if (!Validator.isNullOrEmpty(imageUriStr)) {
                                                    Uri imageUri = Uri.parse(imageUriStr);
                                                    if (imageUri != null) {
                                                        // Delegate this imageURI to the service
                                                        mMediaService.selectImageWithUri(imageUri, ScreenChat.this);
                                                    }
                                                }
                                            }
                                            break;
                                        case TYPE_CONTACT_VCARD:
                                            if (item.getItemToShare() != null && item.getItemToShare() instanceof String) {
                                                String contactVcardStr = (String) item.getItemToShare();
                                                if (!Validator.isNullOrEmpty(contactVcardStr)) {
                                                    Uri uri = Uri.parse(contactVcardStr);
                                                    if (uri != null) {
                                                        // Send the vcard behind this URI
                                                        handleVcardMessageSent(uri);
                                                    }
                                                }
                                            }
                                            break;
                                        case TYPE_TEXT:
                                            MessageItem text = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT);
                                            text.setAddress(mAddress);
                                            // The payload is cast to String with no type check,
                                            // unlike the image and vcard branches.
                                            text.setMessageText((String) item.getItemToShare());
                                            sendMessage(text, mAddress);
                                            showProgress(false);
                                            break;
                                        case TYPE_MULTIPLE_IMAGE:
                                            // Each URI goes to the media service separately, so
                                            // every picked image comes back through its own
                                            // onMediaManagerImageSelected call and is sent as its
                                            // own message.
                                            for (Object each : (List<?>) item.getItemToShare()) {
                                                mMediaService.selectImageWithUri(Uri.parse((String) each), ScreenChat.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }, 1000);
        }
    }

    // Handle context menu
    private void handleContextMenuEvent(final EVENT event, Set<Integer> positions) {
        // A null or empty selection does nothing for all three events.
        if (positions != null && positions.size() != 0) {
            switch (event) {
                case EVENT_DELETE: {
                    // Loop through positions and delete each message
                    for (Integer eachRow : positions) {
                        // Deletes each selected message from storage by id, then the adapter is
                        // reloaded for this address, so rows are not removed one by one from the
                        // list.
                        MessageItem item = (MessageItem) mChatAdapter.getItem(eachRow);
                        // Delete message
                        mMessanger.deleteMessageById(item.getId());
                    }
                    // Reload the adapter
                    mChatAdapter.refreshAdapter(mAddress);
                    break;
                }
                case EVENT_FORWARD: {
                    // In order for the forwarding to succeed, we need to figure out the
                    // the address to which the message will be forwarded.

                    // Cache the position in this class
                    mForwardingPositions = positions;

                    // Start a new ScreenHome activity for result
                    Bundle bundle = new Bundle();
                    // The flag asks ScreenHome to act as a contact picker; its result comes back
                    // to onActivityResult with request code 2001 and the chosen address.
                    bundle.putBoolean(ApplicationIntents.EXTRA_CHAT_INFO_FORWARD_REQUEST, true);
                    startActivityForResult(new Intent(this, ScreenHome.class).putExtras(bundle), 2001);
                    break;
                }
                case EVENT_COPY: {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    // Texts are joined with a space after each one; for example "hi" and "there"
                    // become "hi there " on the clipboard.
                    String textToCopy = "";
                    // Loop through positions and copy the message text to textToCopy.
                    for (Integer eachRow : positions) {
                        MessageItem item = (MessageItem)mChatAdapter.getItem(eachRow);
                        // Concatenate message text to the copy string
                        textToCopy += item.getMessageText() + " ";
                    }
                    // The label "text" is only the clip's description; the clipboard content is
                    // textToCopy.
                    ClipData clip = ClipData.newPlainText("text", textToCopy);
                    clipboard.setPrimaryClip(clip);

                    toastMessage(getResources().getString(R.string.string_saved_to_clipboard));
                    break;
                }
            }
        }
    }

    /**
     * Sends a copy of each selected message to the new address, turning incoming types into their
     * outgoing ones, and stops at the first send that throws.
     */
    private void handleMessageForwardingForPositions(Set<Integer> positions, String address) {
        if (positions != null && positions.size() > 0) {
            // Loop through positions and forward to the new address
            for (Integer eachRow : positions) {
                // A copy, so the shown message keeps its own address, text and type
                MessageItem item = ((MessageItem)mChatAdapter.getItem(eachRow)).copy();
                // Update item's address
                item.setAddress(address);
                // Update item message text
                item.setMessageText(getResources().getString(R.string.string_forward_initials) + item.getMessageText());
                // Type ids come in pairs, as the case comments group them: 0 and 1 are text, 2 and
                // 3 locations, 4 and 5 photos, 6 and 7 vcards; each pair is set to its outgoing
                // type.
                if (item != null) {
                    // Update the type as outgoing message
                    switch (item.getType()) {
                        // Text messages
                        case 0:
                        case 1:
                            item.setType(org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT);
                            break;
                        // Location messages
                        case 2:
                        case 3:
                            item.setType(org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION);
                            break;
                        // Photo messages
                        case 4:
                        case 5:
                            item.setType(org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO);
                            // In order to send image to another person, we have to fetch image from local
                            // storage and transform it to base64 string
                            Bitmap bitmap = mMessanger.fetchMediaImageFromInternalStorage(item.getFolderName());
                            // A stored photo is read back and sent as a Base64 PNG in the
                            // folder-name field, the same form onMediaManagerImageSelected uses;
                            // when it can't be read, continue skips just that message and moves to
                            // the next position.
                            if (bitmap != null) {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                byte[] byteArray = byteArrayOutputStream .toByteArray();
                                String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                item.setFolderName(imageString);
                            } else {
                                // Cannot process forward for this image
                                continue;
                            }
                            break;
                        // Vcard messages
                        case 6:
                        case 7:
                            item.setType(org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_VCARD);
                            break;
                        default:
                            break;
                    }

                    // Any exception ends the whole forward: the user is told, a reconnect is
                    // requested, and later positions are not sent.
                    try {
                        mMessanger.sendMessage(item, address, true);
                    } catch (Exception e) {
                        toastMessage(getResources().getString(R.string.string_unable_to_send_message_not_connected));
                        mMessanger.reconnect();
                        // Break away
                        return ;
                    }
                }
            }
        }
    }

    /**
     * On success the field is cleared, which also disables the send button, and the message is
     * appended to the list. When not connected the text stays in the field and a reconnect is
     * requested.
     */
    private void sendMessage(MessageItem message, String to) {
        try {
            mMessanger.sendMessage(message, to, true);
            mTextField.setText("");
            finishUpdatingUiForMessage(message);
        } catch (SmackException.NotConnectedException e) {
            // In case the connection was not established, warn the user and also
            // try to re-connect
            showOkDialog(getResources().getString(R.string.string_oops),
                    getResources().getString(R.string.string_unable_to_send_message_not_connected));

            // Ask the messanger to reconnect
            mMessanger.reconnect();
        }
    }

    //// UPDATE Chat methods

    // Update UI after any kind of event has fired and text has been sent
    private void finishUpdatingUiForMessage(MessageItem message) {
        // Add message to the adapter
        mChatAdapter.addMessage(message, true);
        // Scroll list to bottom
        mListView.smoothScrollToPosition(mChatAdapter.getCount());
    }

    // Load all chat items from local storage
    private void loadChatsFromLocalStorage() {
        // Runs on the UI thread because it fills the adapter and moves the list; it is queued
        // after the adapter is installed, as the load task shows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Missing or empty history adds nothing, but the list is still moved to its last
                // row.
                List<MessageItem> history = mMessanger.fetchMessagesForAddress(mAddress);
                if (history != null && history.size() > 0) {
                    mChatAdapter.addMessages(history, true);
                }

                // Scroll to last item
                mListView.setSelection(mChatAdapter.getCount() - 1);
            }
        });
    }

    // Static method
    public static void startActivityWith(Context context, String nick, String address, boolean showKeyboard, ShareItem shareItem) {
        // Bundle
        Bundle bundle = new Bundle();
        // Writes exactly the three keys that init requires, so any screen opened through this
        // method passes the extras check.
        bundle.putString(ApplicationIntents.EXTRA_CHAT_INFO_NICK, nick);
        bundle.putString(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS, address);
        bundle.putBoolean(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD, showKeyboard);

        // The share item is optional; when present, init hands it to handleShareRequestForItem
        // after starting the load.
        if (shareItem != null) {
            bundle.putSerializable(ApplicationIntents.EXTRA_CHAT_INFO_SHARE_DATA, shareItem);
        }

        context.startActivity(new Intent(context, ScreenChat.class).putExtras(bundle));
    }

    //// MEDIA HANDLERS

    private void handleMediaAttachment() {
        // Offers location and image attachments in a grid sheet; any other entry is ignored but
        // still reported as handled.
        new BottomSheet.Builder(this, R.style.BottomSheet_testing).grid()
                .sheet(R.menu.menu_chat_bottom_sheet)
                .listener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_chat_bottom_sheet_location:
                                handleMediaLocationShare();
                                break;
                            case R.id.menu_chat_bottom_sheet_image:
                                handleMediaImageShare();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                }).show();
    }

    private void handleMediaLocationShare() {
        // Show the progress, and get the current location
        showProgress(true);
        // The result arrives in onLocationRequestFinishedListener, which hides the progress shown
        // here.
        mLocationManageService.getCurrentLocation(this);
    }

    /**
     * The picked image comes back through onActivityResult to the service and then to
     * onMediaManagerImageSelected.
     */
    private void handleMediaImageShare() {
        // Let the media service select an image
        if (mMediaService != null)
            mMediaService.selectImage(this);
    }

    private void handleOther() {
        // Shows a fixed toast and nothing else.
        toastMessage("not implemented...");
    }

    private void handleLastActive(long timeInSeconds) {
        // Zero or negative values leave the subtitle unchanged.
        if (timeInSeconds > 0) {
            long seconds = timeInSeconds % 60;
            long minutes = (timeInSeconds / 60) % 60;
            // For example 3725 seconds gives 1 hour, 2 minutes and 5 seconds, and only the largest
            // non-zero unit is shown, so "1h".
            long hours = timeInSeconds / 3600;

            String aux = "";
            if (hours > 0) { // Means, hours have been spent
                // Hours are capped for display: 360000 seconds is 100 hours and shows "99+h",
                // while 150 seconds shows "2m" and 45 shows "45s".
                if (hours < 100)
                    aux = hours + "h";
                else
                    aux = "99+h";
            } else if (minutes > 0)
                aux = minutes + "m";
            else
                aux = seconds + "s";
            // The unit text is put into the localized last-active string as its argument.
            getSupportActionBar().setSubtitle(getResources().getString(R.string.string_last_active_with_time, aux));
        }
    }

    // Handle avatar display
    private void handleAvatarDisplay() {
        // Decoding runs on a new thread; only the action-bar update moves to the UI thread.
        new Thread(new Runnable() {
           @Override
           public void run() {
               // Try to extract the RosterItem
               Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_icon_big);
               // Starts from the bundled avatar and replaces it with the roster photo when one
               // exists.
               RosterItem item = mMessanger.fetRoster(mAddress);
               if (item != null && item.getPhoto() != null)
                   bm = BitmapFactory.decodeByteArray(item.getPhoto(), 0, item.getPhoto().length);

               // If the photo bytes can't be decoded, bm is null and the action-bar icon is left
               // unchanged, not even set to the default.
               if (bm != null) {
                   // Resize it!
                   bm = BitmapFactoryUtils.resize(bm, 88,88);
                   // Final copy for use in the inner class
                   final Bitmap resizedImage = bm;
                   // Move to the UI thread
                   runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          // First enable the icon display
                          getSupportActionBar().setDisplayShowHomeEnabled(true);

                          // Create and set the drawable
                          Drawable d = new BitmapDrawable(getResources(), BitmapFactoryUtils.createCircle(resizedImage));
                          // Home display is enabled first, since the icon is only shown once it
                          // is.
                          getSupportActionBar().setIcon(d);
                          }
                      });
               }
           }
        }).start();
    }

    /**
     * Looks the contact up by phone number when the value is numeric and by email otherwise,
     * falling back to the value itself.
     */
    public String getContactNameForAddress(String address) {
        Contact contact = null;
        // For example "5551234" is looked up as a phone number, while "user@host" is looked up as
        // an email.
        if (Validator.isNumeric(address)) {
            contact = mMessanger.getContactService().getContactByPhoneNumber(address);
        } else {
            contact = mMessanger.getContactService().getContactByEmail(address);
        }
        return contact != null ? contact.getDisplayName() : address;
    }

    /***********************************************************************************************
     * WALK & TEXT IMPLEMENTATION
     **********************************************************************************************/

    private void toggleFlashLight() {
        // Check if device has flashlight.
        // We will perform this only for devices really with flashlight.
        // No camera when it could not be opened (busy or missing)
        if  (mCamera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Only acts when the camera was opened by surfaceCreated and the device reports a
            // flash; otherwise the tap changes nothing.
            Camera.Parameters params = mCamera.getParameters();
            // Flips between torch and off and stores the new mode as "torch" or "off", the same
            // strings the camera uses for those modes, so surfaceChanged can pass the stored value
            // straight to setFlashMode.
            if (params.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mPreferences.putString("pref_key_settings_general_walk_and_text_state", "off");
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mPreferences.putString("pref_key_settings_general_walk_and_text_state", "torch");
            }
            // The changed parameters take effect only once set back on the camera.
            mCamera.setParameters(params);

        }
    }

    // SurfaceHolder callbacks

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Opens the default camera; a failure, such as the camera being busy, is only logged and
        // mCamera stays null, which the other camera methods check.
        try {
            mCamera = Camera.open();
            // Rotates the preview by 90 degrees to suit the portrait chat layout.
            mCamera.setDisplayOrientation(90);
        } catch (Exception e) {
            Logger.d("", "#### Unable to open the camara");
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Nothing to set up when the camera could not be opened.
        if (mCamera == null) {
            return;
        }
        // The preview has to be stopped before its size is changed on a running camera.
        if (mPreviewRunning) {
            mCamera.stopPreview();
        }

        Camera.Parameters myParameters = mCamera.getParameters();

        // Use the first supported preview size
        Camera.Size size = myParameters.getSupportedPreviewSizes().get(0);
        // Takes the first size the camera lists, without matching it to the surface width and
        // height.
        myParameters.setPreviewSize(size.width, size.height);

        // Get the last set flash parameters
        if  (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            myParameters.setFlashMode(mPreferences.getString("pref_key_settings_general_walk_and_text_state", "off"));

        // Commit the parameters
        mCamera.setParameters(myParameters);
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
            // The root layout only turns transparent once the preview has started, so a failed
            // start keeps the normal background.
            mPreviewRunning = true;
            // Make the root layout transparent so the camera preview shows through
            mRootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_transparent));
        } catch (IOException e) {
            Logger.d("", "##### Sorry unable to start preview");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops and releases the camera so other apps can open it, and nulls the field so the
        // toggle and surface methods see it as gone.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Set background
        mRootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_background_inside));
    }

    @Override
    public void onMediaManagerImageSelected(boolean status, byte[] image, Uri imagePath) {
        // Progress is hidden first, for both success and failure, since this callback ends the
        // image or share flow.
        showProgress(false);
        if (status) {
            if (image != null) {
                // Get the bitmap
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                Logger.d("", "###################### back in Chat and here is the image bitmap: " + imageBitmap);

                // Downscale the image to keep things light and fast;
                // the scale factor is taken from the biggest side so that the image
                // stays proportional

                int scale = 0;
                // scale is the ceiling of the longer side over 540. For a 1080 by 1920 image,
                // (1920 + 539) / 540 = 4, giving 270 by 480. An image of 541 gives 2, and any side
                // of 540 or less leaves scale at 0 with no scaling.
                if (imageBitmap.getHeight() > imageBitmap.getWidth()) {
                    if (imageBitmap.getHeight() - IMAGE_BIGGEST_SIZE_TO_SEND > 0)
                        scale = (imageBitmap.getHeight() + IMAGE_BIGGEST_SIZE_TO_SEND - 1) / IMAGE_BIGGEST_SIZE_TO_SEND;
                } else if (imageBitmap.getHeight() <= imageBitmap.getWidth()) {
                    if (imageBitmap.getWidth() - IMAGE_BIGGEST_SIZE_TO_SEND > 0)
                        scale = (imageBitmap.getWidth() + IMAGE_BIGGEST_SIZE_TO_SEND - 1) / IMAGE_BIGGEST_SIZE_TO_SEND;
                }

                // Scale the image
                if (scale > 0)
                    imageBitmap = BitmapFactoryUtils.scaleImageBitmap(imageBitmap, imageBitmap.getHeight() / scale, imageBitmap.getWidth() / scale);

                // Transform it to bytes and then into a base64 string
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The image is sent as a Base64 PNG string in the folder-name field, with the
                // original image URI kept in extras.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream .toByteArray();
                String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);

                // Create a message item
                MessageItem message = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO);
                message.setAddress(mAddress);
                message.setMessageText(getResources().getString(R.string.string_image));
                message.setFolderName(imageString);
                message.setExtras(imagePath.toString());
                sendMessage(message, mAddress);
            }
        }
    }

    public void handleVcardMessageSent(Uri vcardUri) {
        // Similar to the photo message sent
        if (vcardUri != null) {
            // Get the Vcard as a string
            String vcardStringify = new VcardParser(this).parseToString(vcardUri);
            // A vcard that parses to null or an empty string is not sent, though the progress is
            // still hidden below.
            if (!Validator.isNullOrEmpty(vcardStringify)) {
                // Create a message item
                MessageItem message = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_VCARD);
                message.setAddress(mAddress);
                message.setMessageText(getResources().getString(R.string.string_contact));
                // The extras will store the base64 encoded VCARD string
                message.setExtras(org.jivesoftware.smack.util.stringencoder.Base64.encode(vcardStringify));
                sendMessage(message, mAddress);
            }
            // Hides the progress shown by handleShareRequestForItem whenever a URI was given,
            // whether or not a message was sent.
            showProgress(false);
        }
    }

    @Override
    public void onLocationRequestFinishedListener(boolean success, Location location) {
        // First of all remove the progress
        showProgress(false);
        // Check if we had any failed events
        if (!success) {
            // A failed request only shows a toast; no message is built.
            toastMessage(getResources().getString(R.string.string_unable_to_find_valid_gps_provider));
        } else {
            // A successful request with a null location sends nothing and shows no message.
            if (location != null) {
                // Create a message item and send it
                MessageItem message = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION);
                message.setAddress(mAddress);
                message.setMessageText(getResources().getString(R.string.string_location));
                message.setLatitude(location.getLatitude());
                message.setLongitude(location.getLongitude());
                sendMessage(message, mAddress);
            }
        }
    }
}
