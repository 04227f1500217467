/*
 * Runs a group chat screen for one room. The launching intent must carry a nick, a room address
 * and a keyboard flag, or the screen closes at once. A background task builds the ChatAdapter and
 * fills it with stored history, then asks for the room's last-active time and avatar. Text,
 * location and image messages go out through the MultiUserChat that Messanger.connectToRoom
 * returns, and are saved and shown only after sending succeeds. Local broadcasts add incoming
 * messages, set the last-active subtitle and replay map clicks. Forwarding starts ScreenHome under
 * request code 2001 and finishes in onActivityResult.
 */
package org.alvalix.velvalin.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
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
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.MessageItem.MESSAGE_TYPE;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.services.DelayService;
import org.alvalix.velvalin.services.LocationManagerService;
import org.alvalix.velvalin.services.MediaManagerService;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.BitmapFactoryUtils;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.adapters.ChatAdapter;
import org.alvalix.velvalin.utils.delegates.OnDelayFinishedListener;
import org.alvalix.velvalin.utils.delegates.OnLocationRequestFinishedListener;
import org.alvalix.velvalin.utils.delegates.OnMediaManagerImageSelectedListener;
import org.alvalix.nettalkcommon.utils.Logger;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.velvalin.nettalktext.R;

/**
 * The activity is its own SurfaceHolder callback for the optional camera preview behind the chat.
 * It also passes itself to the location and media services, so their results come back through the
 * two listener methods further down.
 */
@SuppressWarnings("deprecation")
public class ScreenGroupChat extends BaseActivity implements
		OnLocationRequestFinishedListener, SurfaceHolder.Callback,
		OnMediaManagerImageSelectedListener {
	/**
	 * The two contextual action bar actions that handleContextMenuEvent handles.
	 */
	private enum EVENT {
		EVENT_DELETE, EVENT_FORWARD
	}

	private EditText mTextField;
	private ImageButton mSendButton;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ListView mListView;
	/**
	 * mNick only feeds the title lookup. mAddress is the room address used for stored history,
	 * broadcast filtering, room joining and message addressing.
	 */
	private String mNick;
	private String mAddress;
	private Messanger mMessanger;
	private ChatAdapter mChatAdapter;
	private DelayService mDelayService;
	private LocationManagerService mLocationManageService;
	private MediaManagerService mMediaService;
	private LinearLayout mRootLayout;
	private View mActionbarView;
	/**
	 * Set only when the bundle is complete, and read later on the UI thread once the adapter is
	 * attached.
	 */
	private Boolean mDisplayKeyboard;
	/**
	 * Non-null only between a successful Camera.open in surfaceCreated and the release in
	 * surfaceDestroyed, so every camera call checks it first.
	 */
	private Camera mCamera;
	private SharedPreferencesService mPreferences;
	/**
	 * Read once in init; it decides both the preview setup and which options menu is inflated.
	 */
	private boolean mWalkAndTextOn;
	/**
	 * Set once a preview has started, so surfaceChanged stops that preview before it changes the
	 * camera parameters.
	 */
	private boolean mPreviewRunning;
	/**
	 * Rows picked for forwarding, kept from the launch of ScreenHome until its OK result arrives
	 * in onActivityResult.
	 */
	private Set<Integer> mForwardingPositions;
	/**
	 * Limit in pixels for the longer side of an outgoing image.
	 */
	private static final int IMAGE_BIGGEST_SIZE_TO_SEND = 540;

	/**
	 * Null when connectToRoom returned null; sendMessage then treats the room as not connected.
	 */
	private MultiUserChat mMuc;

	/**
	 * Needs the content view to be set already, because it looks up views first. The receiver is
	 * registered before the bundle check, so it is registered even when the screen finishes right
	 * away; onDestroy unregisters it.
	 */
	@Override
	protected void init() {
		mListView = (ListView) findViewById(R.id.screen_chat_listview);
		mTextField = (EditText) findViewById(R.id.screen_chat_text_field);
		mSendButton = (ImageButton) findViewById(R.id.screen_chat_send_button);
		mSurfaceView = (SurfaceView) findViewById(R.id.screen_chat_camera_view);
		mRootLayout = (LinearLayout) findViewById(R.id.screen_chat_root_layout);
		mActionbarView = (View) findViewById(R.id.screen_chat_actionbar_view);
		mMessanger = ((Messanger) getApplication());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mMediaService = new MediaManagerService(this);
		mDelayService = new DelayService(this);
		mLocationManageService = new LocationManagerService(this);
		mActionbarView.getLayoutParams().height = getActionBarHeight();
		mPreferences = new SharedPreferencesService(this);
		// Defaults to off, in which case the surface callback is never added and the camera is
		// never opened.
		mWalkAndTextOn = mPreferences.getBoolean(
				"pref_key_settings_general_walk_and_text", false);
		// Walk and text: show the camera preview behind the chat
		if (mWalkAndTextOn) {
			getSupportActionBar()
					.setBackgroundDrawable(
							getResources()
									.getDrawable(
											R.drawable.drawable_semi_transparent_chat_action_bar));
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
			// Push buffers are what the old camera preview needs on early platform versions; newer
			// ones ignore this setting.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(ApplicationIntents.ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST);
		intentFilter
				.addAction(ApplicationIntents.ACTION_MESSANGER_LAST_ACTIVE_BROADCAST);
		intentFilter
				.addAction(ApplicationIntents.ACTION_CHAT_LOCATION_MAP_CLICK_BROADCAST);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
		// Reading data from the bundle.
		Bundle bundle = getIntent().getExtras();
		// All three extras must be present. A launch with any one missing logs a message and
		// finishes without loading anything.
		if (bundle != null
				&& bundle
						.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_NICK)
				&& bundle
						.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS)
				&& bundle
						.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD)) {
			mNick = bundle.getString(ApplicationIntents.EXTRA_CHAT_INFO_NICK);
			mAddress = bundle
					.getString(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS);
			mDisplayKeyboard = bundle
					.getBoolean(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD);
			// Looks up a contact name for the nick; when none is found, the nick itself becomes
			// the title.
			setTitle(getContactNameForAddress(mNick));
			// Begin async task loading
			new AsyncTaskLoad().execute();
			// Join the row's room
			mMuc = mMessanger.connectToRoom(mAddress);
		} else {
			Logger.d("", "### Empty bundle for chats, will finish the activity");
			finish();
		}
	}

	/**
	 * Returns true for every item, including those passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_chat_attachment:
			handleMediaAttachment();
			break;
		case R.id.menu_chat_light_toggle:
			toggleFlashLight();
			// Rebuilds the menu so onCreateOptionsMenu picks the icon that matches the torch state
			// just saved.
			supportInvalidateOptionsMenu();
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The torch menu is shown only when walk and text is on and the device reports a camera
		// flash.
		if (mWalkAndTextOn
				&& getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
			inflater.inflate(R.menu.menu_chat_wt, menu);
			MenuItem item = menu.findItem(R.id.menu_chat_light_toggle);
			if (item != null) {
				// The icon shows the next action: a saved state of "off" (also the default) shows
				// the flash-on icon.
				if (mPreferences
						.getString(
								"pref_key_settings_general_walk_and_text_state",
								"off").equalsIgnoreCase("off")) {
					item.setIcon(R.drawable.header_flash_on_icon);
				} else {
					item.setIcon(R.drawable.header_flash_off_icon);
				}
			}
		} else {
			inflater.inflate(R.menu.menu_chat, menu);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The media service handles image picks and reports back through
		// onMediaManagerImageSelected.
		if (requestCode == MediaManagerService.PICK_IMAGE) {
			mMediaService.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 2001) {
			// For forwarding messages
			if (resultCode == Activity.RESULT_OK) {
				// Handling the result here
				if (data != null
						&& data.getExtras()
								.containsKey(
										ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS)) {
					String address = data
							.getExtras()
							.getString(
									ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS);
					// Forwarding to the room already open is skipped; the addresses are compared
					// ignoring case.
					if (!mAddress.equalsIgnoreCase(address)
							&& mForwardingPositions != null) {
						handleMessageForwardingForPositions(
								mForwardingPositions, address);
					}
				}
				// Cleared after every OK result, so the same selection cannot be forwarded a
				// second time.
				mForwardingPositions = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The overlay feature has to be requested before setContentView, and init must come after
		// it because it looks up views.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.screen_chat);
		init();
		// Modal multiple choice lets checked rows drive the contextual action bar set up below.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// delay timer
				mDelayService.sendMessageWithDelay(mTextField.getText()
						.toString(), mAddress,
						new OnDelayFinishedListener() {

							@Override
							public void onDelayFinishedListener(boolean send,
									Object value) {
								if (send) {
									MessageItem message = new MessageItem(
											MESSAGE_TYPE.TYPE_OUTOING_TEXT);
									message.setAddress(mAddress);
									message.setMessageText(mTextField.getText()
											.toString());
									sendMessage(message, mAddress);
								}
							}
						});
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored item types are compared with the enum ids through getId.
				MessageItem item = (MessageItem) parent.getAdapter().getItem(
						position);
				if (item.getType() == MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION
						.getId()
						|| item.getType() == MESSAGE_TYPE.TYPE_INCOMING_MEDIA_LOCATION
								.getId()) {
					View shareView = null;
					// A null view, as with map-click broadcasts, passes a null holder view to
					// ScreenLocationMap.
					if (view != null) {
						if (item.getType() == MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION
								.getId()) {
							shareView = (View) view
									.findViewById(R.id.cell_chat_outgoing_media_location_item_holder);
						} else {
							shareView = (View) view
									.findViewById(R.id.cell_chat_incoming_media_location_item_holder);
						}
					}
					ScreenLocationMap.startWithLocation(ScreenGroupChat.this,
							shareView, item.getLatitude(), item.getLongitude());
				} else if (item.getType() == MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO
						.getId()
						|| item.getType() == MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO
								.getId()) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					// The item's folder name is used as a file path for the system image viewer.
					i.setDataAndType(
							Uri.parse("file://" + item.getFolderName()),
							"image/*");
					startActivity(i);
				}
			}
		});
		// For contextual action bar for api >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView
					.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

						// Counts checked rows for the mode title; it is reset when the mode is
						// created and when an action is taken.
						private int checkedCount = 0;

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {
							checkedCount = 0;
							switch (item.getItemId()) {
							case R.id.menu_chat_contextual_delete:
								// The positions come from the adapter's own checked set, which
								// onItemCheckedStateChanged keeps up to date.
								handleContextMenuEvent(EVENT.EVENT_DELETE,
										mChatAdapter
												.getCurrentCheckedPosition());
								break;
							case R.id.menu_chat_contextual_forward:
								handleContextMenuEvent(EVENT.EVENT_FORWARD,
										mChatAdapter
												.getCurrentCheckedPosition());
								break;
							default:
								break;
							}
							// Finishing the mode runs onDestroyActionMode, which clears the
							// adapter's selection.
							mode.finish();
							return false;
						}

						@Override
						public boolean onCreateActionMode(ActionMode actionMode,
								Menu menu) {
							checkedCount = 0;
							getMenuInflater().inflate(
									R.menu.menu_chat_contextual, menu);
							return true;

						}

						@Override
						public boolean onPrepareActionMode(
								ActionMode actionMode, Menu menu) {
							// False means the menu was not changed.
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode actionMode) {
							mChatAdapter.clearSelection();

						}

						@Override
						public void onItemCheckedStateChanged(ActionMode mode,
								int position, long id, boolean checked) {
							// The adapter's selection mirrors the list's check state, so the
							// actions above see the same rows.
							if (checked) {
								checkedCount++;
								mChatAdapter.setNewSelection(position, checked);
							} else {
								checkedCount--;
								mChatAdapter.removeSelection(position);
							}
							// For example, three checked rows give a title of "3" followed by the
							// selected string resource.
							mode.setTitle(checkedCount + " "
									+ getResources().getString(
											R.string.string_selected));

						}

					});
		}
		// Setting the long click listener for the list item and selecting item
		// for the contextual action bar
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the row based on the adapter's state. Returning false leaves the long
				// click unconsumed.
				mListView.setItemChecked(position,
						!mChatAdapter.isPositionChecked(position));
				return false;
			}
		});
		// Starts disabled; the watcher enables the button only while the field holds text, so
		// clearing the field after a send disables it again.
		mSendButton.setEnabled(false);
		mTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mSendButton.setEnabled(!Validator.isNullOrEmpty(mTextField
						.getText().toString()));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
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

	@Override
	public void onBackPressed() {
		// The unread count for the room is cleared only when leaving with the back button.
		mMessanger.clearMessageCountForAddress(mAddress);
		super.onBackPressed();
	}

	/**
	 * Does nothing for a null or empty set. Delete removes each message by id and then reloads the
	 * adapter for the room. Forward stores the positions and opens ScreenHome with the forward
	 * flag set; the chosen address returns in onActivityResult under 2001.
	 */
	private void handleContextMenuEvent(EVENT event, Set<Integer> positions) {
		if (positions != null && positions.size() != 0) {
			switch (event) {
			case EVENT_DELETE:
				for (Integer each : positions) {
					MessageItem item = (MessageItem) mChatAdapter
							.getItem(each);
					mMessanger.deleteMessageById(item.getId());
				}
				mChatAdapter.refreshAdapter(mAddress);
				break;
			case EVENT_FORWARD:
				mForwardingPositions = positions;
				// Start forward activity
				Bundle bundle = new Bundle();
				bundle.putBoolean(
						ApplicationIntents.EXTRA_CHAT_INFO_FORWARD_REQUEST,
						true);
				Intent intent = new Intent(this, ScreenHome.class).putExtras(bundle);
				startActivityForResult(intent, 2001);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each selected item is copied, pointed at the new address and given the forward prefix. Its
	 * type is then mapped to the matching outgoing type and the copy is sent through Messanger.
	 * The first send that throws shows a toast, starts a reconnect and drops the remaining
	 * positions.
	 */
	private void handleMessageForwardingForPositions(Set<Integer> positions,
			String address) {
		if (positions != null && positions.size() > 0) {
			for (Integer each : positions) {
				// A copy, so the shown message keeps its own address, text and type
				MessageItem item = ((MessageItem) mChatAdapter.getItem(each)).copy();
				item.setAddress(address);
				item.setMessageText(getResources().getString(
						R.string.string_forward_initials)
						+ item.getMessageText());
				if (item != null) {
					switch (item.getType()) {
					// Each pair of raw type ids maps onto one outgoing type: text, location or
					// photo.
					case 0:
					case 1:
						item.setType(MESSAGE_TYPE.TYPE_OUTOING_TEXT);
						break;
					case 2:
					case 3:
						item.setType(MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION);
						break;
					case 4:
					case 5:
						item.setType(MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO);
						// The stored image is loaded again and re-encoded as Base64 PNG in the
						// folder name field, the same form onMediaManagerImageSelected produces.
						Bitmap bitmap = mMessanger
								.fetchMediaImageFromInternalStorage(
										item.getFolderName());
						if (bitmap != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									stream);
							byte[] byteArray = stream.toByteArray();
							String imageString = Base64.encodeToString(
									byteArray, Base64.DEFAULT);
							item.setFolderName(imageString);
						} else {
							// Skip images that can no longer be loaded
							continue;
						}
						break;
					default:
						break;
					}
					try {
						mMessanger.sendMessage(item, address, true);
					} catch (Exception e) {
						toastMessage(getResources()
								.getString(
										R.string.string_unable_to_send_message_not_connected));
						// Trying to connect again in a background thread.
						mMessanger.reconnect();
						// Returning here stops the loop, so positions after the failed one are
						// never sent.
						return;
					}
				}
			}
		}
	}

	/**
	 * Only the message text goes to the room. For photos and locations that is the label string;
	 * the Base64 data and coordinates are only saved locally. A null room is handled like a lost
	 * connection: a dialog appears, a reconnect starts, and the text field keeps its content.
	 */
	private void sendMessage(MessageItem message, String to) {
		try {
			// Into the room, as a group chat message (not joined while offline)
			if (mMuc == null) {
				throw new SmackException.NotConnectedException();
			}
			mMuc.sendMessage(message.getMessageText());
			// Saving and the UI update happen only after the room accepted the send.
			mMessanger.saveMessage(message);
			mTextField.setText("");
			finishUpdatingUiForMessage(message);
		} catch (SmackException.NotConnectedException e) {
			showOkDialog(
					getResources().getString(R.string.string_oops),
					getResources().getString(
							R.string.string_unable_to_send_message_not_connected));
			mMessanger.reconnect();
		}
	}

	/**
	 * Appends the message to the adapter and scrolls toward the new last row.
	 */
	private void finishUpdatingUiForMessage(MessageItem item) {
		mChatAdapter.addMessage(item, true);
		mListView.smoothScrollToPosition(mChatAdapter.getCount());
	}

	/**
	 * Called from the background task. The fetch runs on the UI thread, and that runnable is
	 * queued after the one that attaches the adapter, so it runs only once the adapter is
	 * attached.
	 */
	private void loadChatsFromLocalStorage() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				List<MessageItem> messages = mMessanger
						.fetchMessagesForAddress(mAddress);
				if (messages != null && messages.size() > 0) {
					mChatAdapter.addMessages(messages, true);
				}
				// Selects the last row; with no messages this passes -1.
				mListView.setSelection(mChatAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * Builds exactly the three extras that init requires before it will load the room.
	 */
	public static void startActivityWith(Context context, String nick,
			String address, boolean showKeyboard) {
		Bundle bundle = new Bundle();
		bundle.putString(ApplicationIntents.EXTRA_CHAT_INFO_NICK, nick);
		bundle.putString(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS, address);
		bundle.putBoolean(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD,
				showKeyboard);
		context.startActivity(new Intent(context, ScreenGroupChat.class)
				.putExtras(bundle));
	}

	/*
	 * Media attachment handling
	 */
	private void handleMediaAttachment() {
		// A grid bottom sheet that offers location or image sharing.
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

	// Location Sharing
	private void handleMediaLocationShare() {
		// The progress indicator stays up until onLocationRequestFinishedListener hides it.
		showProgress(true);
		mLocationManageService.getCurrentLocation(this);
	}

	// Image sharing
	private void handleMediaImageShare() {
		if (mMediaService != null) {
			// The picked image returns through onActivityResult under PICK_IMAGE and then into
			// onMediaManagerImageSelected.
			mMediaService.selectImage(this);
		}
	}

	// Other menu items
	private void handleOther() {
		toastMessage("not implemented...");
	}

	/*
	 * Some helper functions
	 */
	private void handleLastActive(long timeInSeconds) {
		if (timeInSeconds > 0) {
			// Last active
			long second = (timeInSeconds) % 60;
			long minute = (timeInSeconds / 60) % 60;
			long hour = timeInSeconds / (60 * 60);

			String time;
			if (hour > 0) {
				time = hour < 100 ? hour + "h" : "99+h";
			} else if (minute > 0) {
				time = minute + "m";
			} else {
				time = second + "s";
			}
			getSupportActionBar().setSubtitle(
					getResources().getString(R.string.string_last_active_with_time, time));
		}
	}

	/**
	 * Decodes on a separate thread and sets the icon on the UI thread. It starts from the default
	 * avatar and replaces it with the roster photo when one exists. If the photo bytes fail to
	 * decode, bm becomes null and no icon is set, not even the default.
	 */
	private void handleAvatarDisplay() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.avatar_icon_big);
				RosterItem item = mMessanger.fetRoster(mAddress);
				if (item != null) {
					if (item.getPhoto() != null) {
						bm = BitmapFactory.decodeByteArray(item.getPhoto(), 0,
								item.getPhoto().length);
					}
				}
				if (bm != null) {
					// The avatar is scaled to 88 by 88 pixels before it is cut into a circle.
					bm = BitmapFactoryUtils.resize(bm, 88, 88);
					final Bitmap resizedImage = bm;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getSupportActionBar().setDisplayShowHomeEnabled(
									true);
							Drawable drawable = new BitmapDrawable(
									getResources(), BitmapFactoryUtils
											.createCircle(resizedImage));
							getSupportActionBar().setIcon(drawable);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * All-numeric input is looked up as a phone number, anything else as an email. With no match,
	 * the input is returned unchanged.
	 */
	public String getContactNameForAddress(String address) {
		Contact contact = null;
		if (Validator.isNumeric(address)) {
			contact = mMessanger.getContactService()
					.getContactByPhoneNumber(address);
		} else {
			contact = mMessanger.getContactService()
					.getContactByEmail(address);
		}
		return contact != null ? contact.getDisplayName() : address;
	}

	/**
	 * Switches between torch and off and saves the new mode. The saved strings equal the Camera
	 * flash mode constants, so surfaceChanged can pass them straight to setFlashMode.
	 */
	@SuppressWarnings("deprecation")
	private void toggleFlashLight() {
		// No camera when it could not be opened (busy or missing)
		if (mCamera != null && getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			Camera.Parameters params = mCamera.getParameters();
			if (params.getFlashMode().equalsIgnoreCase(
					Camera.Parameters.FLASH_MODE_TORCH)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mPreferences.putString(
						"pref_key_settings_general_walk_and_text_state", "off");
			} else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mPreferences.putString(
						"pref_key_settings_general_walk_and_text_state",
						"torch");
			}
			mCamera.setParameters(params);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			// Opens the default camera. Any exception leaves mCamera null, which turns off the
			// torch toggle and the preview setup.
			mCamera = Camera.open();
			// Rotates the preview by 90 degrees for a portrait layout.
			mCamera.setDisplayOrientation(90);
		} catch (Exception e) {
			Logger.d("", "#### Unable to open the camara");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mCamera == null) {
			return;
		}
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}
		Camera.Parameters camParams = mCamera.getParameters();
		// Takes the first supported preview size, without matching it to the surface's width and
		// height.
		Camera.Size size = camParams.getSupportedPreviewSizes().get(0);
		camParams.setPreviewSize(size.width, size.height);
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			// Restores the torch state saved by toggleFlashLight, or off if none was saved.
			camParams
					.setFlashMode(mPreferences.getString(
							"pref_key_settings_general_walk_and_text_state",
							"off"));
		}

		mCamera.setParameters(camParams);
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mPreviewRunning = true;
			// Makes the root layout transparent so the preview shows behind the chat.
			mRootLayout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.drawable_transparent));
		} catch (IOException e) {
			Logger.d("", "##### Sorry unable to start preview");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Releasing the camera lets other apps open it. The normal background comes back even when
		// no camera was open.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mRootLayout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.app_background_inside));
	}

	/*
	 * Implementation of media manager listener
	 */
	@Override
	public void onMediaManagerImageSelected(boolean status, byte[] image,
			Uri imagePath) {
		// Scales by the rounded-up ratio of the longer side to 540. For example, a 1200x1600 image
		// gives scale (1600+539)/540 = 3 and comes out as 400x533. A longest side of exactly 540
		// gives scale 0, so no scaling happens.
		if (status && image != null) {
			Bitmap imageBitmap = BitmapFactory.decodeByteArray(image, 0,
					image.length);
			int scale = 0;
			if (imageBitmap.getHeight() > imageBitmap.getWidth()) {
				if (imageBitmap.getHeight() - IMAGE_BIGGEST_SIZE_TO_SEND > 0) {
					scale = (imageBitmap.getHeight() + IMAGE_BIGGEST_SIZE_TO_SEND - 1) / IMAGE_BIGGEST_SIZE_TO_SEND;
				}
			} else if (imageBitmap.getHeight() <= imageBitmap.getWidth()) {
				if (imageBitmap.getWidth() - IMAGE_BIGGEST_SIZE_TO_SEND > 0) {
					scale = (imageBitmap.getWidth() + IMAGE_BIGGEST_SIZE_TO_SEND - 1) / IMAGE_BIGGEST_SIZE_TO_SEND;
				}
			}
			if (scale > 0) {
				// scaleImageBitmap receives the height before the width.
				imageBitmap = BitmapFactoryUtils.scaleImageBitmap(imageBitmap,
						imageBitmap.getHeight() / scale,
						imageBitmap.getWidth() / scale);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			String imageString = Base64.encodeToString(byteArray,
					Base64.DEFAULT);
			MessageItem message = new MessageItem(
					MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO);
			message.setAddress(mAddress);
			message.setMessageText(getResources().getString(
					R.string.string_image));
			// The Base64 PNG goes into the folder name field, and the visible text is the image
			// label.
			message.setFolderName(imageString);
			sendMessage(message, mAddress);
		} 
	}

	/*
	 * Implementation of location request listener
	 */
	@Override
	public void onLocationRequestFinishedListener(boolean success,
			Location location) {
		// The progress indicator is hidden first, whatever the outcome. A successful call with a
		// null location sends nothing and shows no message.
		showProgress(false);
		if (!success) {
			toastMessage(getResources().getString(
					R.string.string_unable_to_find_valid_gps_provider));
		} else {
			if (location != null) {
				MessageItem message = new MessageItem(
						MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION);
				message.setAddress(mAddress);
				message.setMessageText(getResources().getString(
						R.string.string_location));
				message.setLatitude(location.getLatitude());
				message.setLongitude(location.getLongitude());
				sendMessage(message, mAddress); 				
			}
		}
	}

	/**
	 * Holds the slow setup off the UI thread. The adapter is created here, the public key for the
	 * room is prepared, and a last-active request is made whose answer comes back as a broadcast.
	 * UI work is posted back with runOnUiThread in the order shown.
	 */
	private class AsyncTaskLoad extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mMessanger.prePreparePublicKeyForAddress(mAddress);
			mChatAdapter = new ChatAdapter(ScreenGroupChat.this, mAddress);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListView.setAdapter(mChatAdapter);
					// With the keyboard flag set, the field takes focus and the soft keyboard is
					// forced open.
					if (mDisplayKeyboard) {
						mTextField.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			});
			loadChatsFromLocalStorage();
			mMessanger.requestLastActiveForAddress(mAddress);
			handleAvatarDisplay();
			return null;
		}
	}

	/*
	 * Broadcast receivers
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		// Dispatches on the action. A prefix match on the address lets, for example,
		// "room@host/nick" count as a message for "room@host".
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handling the broadcast catched here
			if (intent.getAction().equals(
					ApplicationIntents.ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null
						&& bundle
								.containsKey(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_ADDRESS)) {
					String address = bundle
							.getString(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_ADDRESS);
					if (address.startsWith(mAddress)) { 
						// The message address equals
						MessageItem message = (MessageItem) bundle
								.getSerializable(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_OBJ);
						// Before the adapter exists, the stored history brings the message in
						if (message != null && mChatAdapter != null) {
							finishUpdatingUiForMessage(message);
						}
					}
				}
			} else if (intent.getAction().equals(
					ApplicationIntents.ACTION_MESSANGER_LAST_ACTIVE_BROADCAST)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null
						&& bundle
								.containsKey(ApplicationIntents.EXTRA_MESSANGER_LAST_ACTIVE_SECONDS)) {
					long seconds = bundle
							.getLong(ApplicationIntents.EXTRA_MESSANGER_LAST_ACTIVE_SECONDS);
					handleLastActive(seconds);
				}
			} else if (intent.getAction().equals(
					ApplicationIntents.ACTION_CHAT_LOCATION_MAP_CLICK_BROADCAST)) {
				Bundle bundle = intent.getExtras();
				if (bundle
						.containsKey(ApplicationIntents.EXTRA_CHAT_LOCATION_MAP_CLICK_POSITION)) {
					int position = bundle
							.getInt(ApplicationIntents.EXTRA_CHAT_LOCATION_MAP_CLICK_POSITION);
					// Passes a null view, so onItemClick gives ScreenLocationMap a null holder
					// view.
					mListView.performItemClick(
							null,
							position,
							mListView.getAdapter().getItemId(
									position)); // needed for performing the
												// onclick click
				}
			}
		}
	};

}
