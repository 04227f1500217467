/*
 * Runs for the whole process as the Android Application and holds the app's one XMPP connection
 * (Smack) together with the local services built around it. onCreate starts the optional wearable,
 * Tapjoy, Intercom and VelsaRexSDK integrations, registers a deep-link receiver, then calls init,
 * which builds the services and, when a device account exists, opens the connection on a
 * background thread. From there the connection callbacks drive the work: connected() logs in,
 * authenticated() pulls the roster into RosterService, and every created chat gets a listener that
 * decrypts, stores and broadcasts incoming messages. sendMessage encrypts outgoing text, tags it
 * with custom extension elements, and sends it over XMPP and the push service before storing and
 * broadcasting it. Screens hear about changes through LocalBroadcastManager intents, and they read
 * stored data through thin wrappers over DbAdapter, RosterService and CryptService.
 */
package org.alvalix.velvalin.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;
import com.velsarex.VelsaRexSDK.VelsaRexSDK;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.dialogs.CustomEditTextDialog;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.PublicKeyItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.services.BlockService;
import org.alvalix.velvalin.services.ContactService;
import org.alvalix.velvalin.services.ContactUploadService;
import org.alvalix.velvalin.services.CryptService;
import org.alvalix.velvalin.services.MediaManagerService;
import org.alvalix.velvalin.services.NotificationService;
import org.alvalix.velvalin.services.PushService;
import org.alvalix.velvalin.services.RosterService;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Account;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnContactUploadListener;
import org.alvalix.velvalin.utils.delegates.OnDataMessageSentListener;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.sqlite.DatabaseHelper;
import org.alvalix.velvalin.utils.sqlite.DbAdapter;
import org.alvalix.velvalin.utils.templates.AES256Crypt;
import org.alvalix.velvalin.utils.templates.RSA;
import org.alvalix.velvalin.utils.templates.Template;
import org.alvalix.nettalkcommon.utils.Logger;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.velvalin.nettalktext.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Messanger extends Application
        implements ConnectionListener, RosterListener, ChatManagerListener,
        StanzaListener, InvitationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, TJPlacementListener {
    /**
     * Static so getAppContext can serve code with no Context of its own; it stays null until init
     * runs from onCreate.
     */
    private static Context sContext;
    private Account mAccount;
    /**
     * Replaced with a new instance each time connect builds a connection, and null before the
     * first connect; the roster, chat, vCard and multi-user chat managers below are all tied to
     * whichever instance is current.
     */
    private XMPPTCPConnection mXMPPConnection;
    private Roster mXMPPRoster;
    private ChatManager mXMPPChatManager;
    private MultiUserChatManager mXMPPMuc;
    private VCardManager mXMPPVcardManager;
    private RosterService mRosterService;
    private ContactUploadService mContactUploadService;
    private PushService mPushService;
    private NotificationService mNotificationService;
    private DbAdapter mDbAdapter;
    private SharedPreferencesService mPreference;
    /**
     * True while a contact upload is running; updateRosterAndBroadcast does nothing while it is
     * set, and the upload's completion callback clears it and triggers the refresh.
     */
    private boolean mContactSyncing;
    private MediaManagerService mMediaManagerService;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Counter stamped into every wearable DataMap as "id_rev"; it is incremented under a lock on
     * this Application because several sender threads may run at once.
     */
    private int mDataId;
    private BlockService mBlockService;
    private CryptService mCryptService;
    /**
     * Built lazily by getContactService, which init calls, so the field is filled before any other
     * service is created.
     */
    private ContactService mContactService;

    /**
     * Order matters: sContext and mPreference must exist before connect, because the connection
     * thread reads mPreference, and connect comes last so every service exists by the time
     * connection callbacks start arriving.
     */
    private void init() {
        mContactSyncing = false;
        mAccount = new AccountManage(this);
        mPreference = new SharedPreferencesService(this);
        sContext = getApplicationContext();
        mContactService = getContactService();
        mRosterService = new RosterService(this);
        mPushService = new PushService(this);
        mNotificationService = new NotificationService(this);
        mDbAdapter = new DbAdapter(new DatabaseHelper(this), this);
        mContactUploadService = new ContactUploadService(this);
        mMediaManagerService = new MediaManagerService(this);
        mBlockService = new BlockService(this);
        mCryptService = new CryptService(this);

        if (mAccount.hasDeviceAccount()) {
            connect();
        }
    }

    public void testingDB() {

    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Wearable
        if (ConfigurationPreferences.BRAND_WEARABLE_ENABLED) {
            // Built only when the wearable flag is on; otherwise mGoogleApiClient stays null, and
            // the wearable senders check the same flag before using it.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }

        if (ConfigurationPreferences.MARKETING_TAPJOY_PUBLISHER_ENABLED) {
            // The connection is asynchronous, so the GCM sender id is handed to Tapjoy only in the
            // success callback; requestTapjoyPlacement later checks Tapjoy.isConnected before it
            // requests anything.
            Tapjoy.connect(this, ConfigurationPreferences.MARKETING_TAPJOY_PUBLISHER_SDK_KEY, null, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    Tapjoy.setGcmSender(ConfigurationPreferences.UTILS_PUSH_SENDER_ID);
                    Logger.d("", "#### successfully connected with TapJoy");
                }

                @Override
                public void onConnectFailure() {
                    Logger.d("", "### Unable to connect with TapJoy");
                }
            });
            // Turns off Tapjoy's debug logging; this runs right after the connect request, not
            // after it succeeds.
            Tapjoy.setDebugEnabled(false);
        }
        if (ConfigurationPreferences.TWING_PRIME_ENABLED) {
            // The instance is not kept in any field.
            new VelsaRexSDK(this, ConfigurationPreferences.TWING_PRIME_API_KEY);
        }
        if(ConfigurationPreferences.CUSTOMER_SERVICE_INTERCOME_ENABLED) {
            Intercom.initialize(this, ConfigurationPreferences.CUSTOMER_SERVICE_INTERCOME_API_KEY, "YOUR_INTERCOM_APP_ID");
        }
        // An install from an invitation: ReferrerReceiver hands on the invitation's deep link.
        IntentFilter referral = new IntentFilter(ApplicationIntents.ACTION_REFERRED_BROADCAST_DEEP_LINK);
        // An IntentFilter with a data scheme matches only intents whose data URI uses that scheme,
        // so a referral broadcast without such a URI never reaches this receiver.
        referral.addDataScheme("velvalin");
        // Registered with the local broadcast manager for the lifetime of the process, so only
        // broadcasts sent from inside this app can trigger it.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK
                // because there is no calling activity task; setPackage keeps the VIEW intent
                // inside this app instead of offering it to other handlers of the scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).setPackage(getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }, referral);
        // the initialization
        init();
    }

    /**
     * MultiDex must be installed here, before onCreate and before any class in a secondary dex
     * file is loaded; doing it later would risk class-not-found failures during startup.
     */
    @Override
    protected void attachBaseContext (Context base){
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, never on production devices, so
        // closing the database here is not a shutdown guarantee.
        if (mDbAdapter != null)
            mDbAdapter.close();
        super.onTerminate();
    }

    /**
     * Returns null if called before onCreate has run init.
     */
    public static Context getAppContext() {
        return sContext;
    }

    /**
     * Creates the service once; load(true) runs only when start() reports success, and the
     * instance is kept even when start fails, so later calls return it without retrying start.
     */
    public ContactService getContactService() {
        if (mContactService == null) {
            mContactService = new ContactService();
            if (mContactService.start()) {
                mContactService.load(true);
            }
        }
        return mContactService;
    }

    /**
     * Because disconnect leaves isConnected false, the guard in connect passes and a fresh
     * XMPPTCPConnection with fresh managers is built.
     */
    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        // False both before the first connect and after a disconnect or a dropped connection.
        return (mXMPPConnection != null && mXMPPConnection.isConnected());
    }

    /**
     * Does nothing without a device account or while a connection is already up; otherwise the
     * whole setup and the blocking connect run on a new thread so the caller, often the main
     * thread, is not held up by network I/O.
     */
    public void connect() {
        if (mAccount.hasDeviceAccount() && (mXMPPConnection == null || !mXMPPConnection.isConnected())) {
            new Thread(new Runnable() {
                public void run() {
                    XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();

                    // init the extensions we know we use
                    ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
                    // Each provider below turns the raw element into a string and keeps the text
                    // between the first '>' and the closing tag; for "<nickname>bob</nickname>"
                    // lstart is 10 and lend is 13, giving "bob", while a form without a closing
                    // tag such as "<nickname/>" gives lend -1 and an empty value.
                    ProviderManager.addExtensionProvider("nickname", "jabber:client", new ExtensionElementProvider<ExtensionElement>() {
                        public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
                            // String concatenation converts the CharSequence returned by
                            // parseElement into a String that indexOf and substring can work on.
                            String xml = "" + PacketParserUtils.parseElement(parser);
                            int lstart = xml.indexOf(">") + 1;
                            int lend = xml.indexOf("</nickname>");
                            final String nickname = lend < 0 ? "" : xml.substring(lstart, lend);

                            return new ExtensionElement() {
                                @Override
                                public CharSequence toXML() {
                                    return "<nickname>" + nickname + "</nickname>";
                                }

                                @Override
                                public String getElementName() {
                                    return "nickname";
                                }

                                // Returns the element's text rather than an XML namespace;
                                // chatCreated reads each incoming value back through getNamespace,
                                // so changing this breaks the receiving side.
                                @Override
                                public String getNamespace() {
                                    return "" + nickname;
                                }
                            };
                        }
                    });
                    // Same parsing rule as the nickname provider; the extracted value is the
                    // sender's millisecond timestamp, which chatCreated feeds into
                    // Template.generateTemplate to decrypt the body.
                    ProviderManager.addExtensionProvider("messagetimestamp", "jabber:client", new ExtensionElementProvider<ExtensionElement>() {
                        public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
                            String xml = "" + PacketParserUtils.parseElement(parser);
                            int lstart = xml.indexOf(">") + 1;
                            int lend = xml.indexOf("</messagetimestamp>");
                            final String timestamp = lend < 0 ? "" : xml.substring(lstart, lend);

                            return new ExtensionElement() {
                                @Override
                                public CharSequence toXML() {
                                    return "<messagetimestamp>" + timestamp + "</messagetimestamp>";
                                }

                                @Override
                                public String getElementName() {
                                    return "messagetimestamp";
                                }

                                @Override
                                public String getNamespace() {
                                    return "" + timestamp;
                                }
                            };
                        }
                    });

                    // Same parsing rule; chatCreated stores the text through setExtras on a
                    // vCard-type message.
                    ProviderManager.addExtensionProvider("contact_vcard", "jabber:client", new ExtensionElementProvider<ExtensionElement>() {
                        public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
                            String xml = "" + PacketParserUtils.parseElement(parser);
                            int lstart = xml.indexOf(">") + 1;
                            int lend = xml.indexOf("</contact_vcard>");
                            final String contactVcard = lend < 0 ? "" : xml.substring(lstart, lend);

                            return new ExtensionElement() {
                                @Override
                                public CharSequence toXML() {
                                    return "<contact_vcard>" + contactVcard + "</contact_vcard>";
                                }

                                @Override
                                public String getElementName() {
                                    return "contact_vcard";
                                }

                                @Override
                                public String getNamespace() {
                                    return "" + contactVcard;
                                }
                            };
                        }
                    });


                    // Same parsing rule; chatCreated stores the text as the folder name of a photo
                    // message and then passes it to MediaManagerService.
                    ProviderManager.addExtensionProvider("attachment", "jabber:client", new ExtensionElementProvider<ExtensionElement>() {
                        public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
                            String xml = "" + PacketParserUtils.parseElement(parser);
                            int lstart = xml.indexOf(">") + 1;
                            int lend = xml.indexOf("</attachment>");
                            final String attachement = lend < 0 ? "" : xml.substring(lstart, lend);

                            return new ExtensionElement() {
                                @Override
                                public CharSequence toXML() {
                                    return "<attachment>" + attachement + "</attachment>";
                                }

                                @Override
                                public String getElementName() {
                                    return "attachment";
                                }

                                @Override
                                public String getNamespace() {
                                    return "" + attachement;
                                }
                            };
                        }
                    });

                    // Same parsing rule; chatCreated parses the text as a double and, on success,
                    // treats the message as a location.
                    ProviderManager.addExtensionProvider("geolat", "jabber:client", new ExtensionElementProvider<ExtensionElement>() {
                        public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
                            String xml = "" + PacketParserUtils.parseElement(parser);
                            int lstart = xml.indexOf(">") + 1;
                            int lend = xml.indexOf("</geolat>");
                            final String geolat = lend < 0 ? "" : xml.substring(lstart, lend);

                            return new ExtensionElement() {
                                @Override
                                public CharSequence toXML() {
                                    return "<geolat>" + geolat + "</geolat>";
                                }

                                @Override
                                public String getElementName() {
                                    return "geolat";
                                }

                                @Override
                                public String getNamespace() {
                                    return "" + geolat;
                                }
                            };
                        }
                    });

                    // Longitude counterpart of the geolat provider, with the same parsing rule and
                    // the same effect in chatCreated.
                    ProviderManager.addExtensionProvider("geolon", "jabber:client", new ExtensionElementProvider<ExtensionElement>() {
                        public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
                            String xml = "" + PacketParserUtils.parseElement(parser);
                            int lstart = xml.indexOf(">") + 1;
                            int lend = xml.indexOf("</geolon>");
                            final String geolon = lend < 0 ? "" : xml.substring(lstart, lend);

                            return new ExtensionElement() {
                                @Override
                                public CharSequence toXML() {
                                    return "<geolon>" + geolon + "</geolon>";
                                }

                                @Override
                                public String getElementName() {
                                    return "geolon";
                                }

                                @Override
                                public String getNamespace() {
                                    return "" + geolon;
                                }
                            };
                        }
                    });

                    // construct the connection config
                    Message account = new Message(Messanger.this);
                    // The stream must be encrypted with TLS; if the server cannot provide it, the
                    // connect attempt fails and the catch below broadcasts a connection change.
                    config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                    config.setUsernameAndPassword(account.getSipUsername(), account.getSipPassword());
                    config.setServiceName(ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME);
                    // The user's VPN preference chooses between two configured hosts, defaulting
                    // to the non-VPN host when the preference was never set.
                    boolean useVPN = mPreference.getBoolean("pref_key_settings_general_use_vpn_security", false);
                    if (useVPN) {
                        config.setHost(ConfigurationPreferences.DOMAIN_XMPP_HOST);
                    } else {
                        config.setHost(ConfigurationPreferences.DOMAIN_XMPP_HOST_NOT_VPN);
                    }
                    // 5222 is the standard port for XMPP client-to-server connections.
                    config.setPort(5222);
                    config.setDebuggerEnabled(false);
                    // A static default, so it has to be set before the connection object is
                    // constructed for that connection to pick it up.
                    XMPPTCPConnection.setUseStreamManagementDefault(true);
                    // connection object
                    mXMPPConnection = new XMPPTCPConnection(config.build());
                    // Synchronous requests on this connection give up after 10 seconds.
                    mXMPPConnection.setPacketReplyTimeout(10000);
                    // Registered before connect() so that the connected callback, which performs
                    // the login, is not missed.
                    mXMPPConnection.addConnectionListener(Messanger.this);
                    // roster
                    mXMPPRoster = Roster.getInstanceFor(mXMPPConnection);
                    mXMPPRoster.addRosterListener(Messanger.this);
                    // chat manager
                    mXMPPChatManager = ChatManager.getInstanceFor(mXMPPConnection);
                    mXMPPChatManager.addChatListener(Messanger.this);
                    // vcard manager
                    mXMPPVcardManager = VCardManager.getInstanceFor(mXMPPConnection);

                    mXMPPMuc = MultiUserChatManager.getInstanceFor(mXMPPConnection);
                    mXMPPMuc.addInvitationListener(Messanger.this);
                    // Removes DIGEST-MD5 from the SASL mechanisms Smack will offer; the change is
                    // static and affects every connection in the process.
                    SASLAuthentication.unregisterSASLMechanism("DIGEST-MD5");

                    try {
                        // Only opens the stream; the login happens later in connected().
                        mXMPPConnection.connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Lets screens update their connection state when the attempt fails
                        // outright, since no ConnectionListener callback will follow.
                        broadcastConnectionChange();
                    }
                }
            }).start();
        }
    }



    /**
     * Returns true in every case, including when nothing was connected; the managers keep pointing
     * at the old connection until the next connect replaces them.
     */
    public boolean disconnect() {
        if (mXMPPConnection != null) {
            if (mXMPPConnection.isConnected()) {
                mXMPPConnection.disconnect();
            }
        }
        return true;
    }

    /**
     * Returns an empty string without a device account; otherwise the SIP username joined to the
     * XMPP service name, for example "alice" becomes "alice@" followed by that service name.
     */
    public String fetchUser() {
        String user = "";
        if (mAccount.hasDeviceAccount()) {
            user = new Message(this).getSipUsername() + "@" + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME;
        }
        return user;
    }

    /**
     * Returns null before the first connect has created the manager; otherwise it returns the room
     * object at once, while the listener and the join are set up on a background thread, so the
     * room may not be joined yet when the caller gets it.
     */
    public MultiUserChat connectToRoom(String roomAddress) {
        if (mXMPPMuc == null) {
            return null;
        }
        Message messageAccount = new Message(Messanger.this);
        MultiUserChat muc = mXMPPMuc.getMultiUserChat(roomAddress);
        DiscussionHistory histroy = new DiscussionHistory();
        // Asks the server to replay at most 10 earlier room stanzas on joining.
        histroy.setMaxStanzas(10);
        // Joining waits for the server's answer, so it runs off the caller's (UI) thread.
        new Thread(new Runnable() {
            public void run() {
        try {
            muc.addMessageListener(new MessageListener() {
                @Override
                public void processMessage(org.jivesoftware.smack.packet.Message message) {
                    Logger.d("", "########################## here is the message: " + message);
                    // occupants' messages (not our own echo) are saved and broadcast for the room
                    if (message.getBody() != null && !message.getFrom().endsWith("/" + muc.getNickname())) {
                        // Room messages are stored under the room address rather than the sender,
                        // with no decryption step, unlike one-to-one chats.
                        MessageItem messageItem = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT);
                        messageItem.setAddress(roomAddress);
                        messageItem.setMessageText(message.getBody());
                        saveMessage(messageItem);
                        broadcastIncomingMessage(messageItem);
                    }
                }
            });

            // Joins under the SIP username and waits up to Smack's default reply timeout;
            // createOrJoin returns true only when this join created the room.
            if (muc.createOrJoin(messageAccount.getSipUsername(), null, histroy, SmackConfiguration.getDefaultPacketReplyTimeout())) {
                // this join made the room: an instant room, open to the others at once
                muc.sendConfigurationForm(new Form(DataForm.Type.submit));
            }
        } catch (XMPPException.XMPPErrorException e) {
            // Join failures are only logged; the caller still holds the returned room object.
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // already joined (the screen was opened before)
            e.printStackTrace();
        }
            }
        }).start();
        return muc;
    }

    /**
     * Falls back to unavailable for an empty address, before the first connect, and when the
     * roster has no presence for the address.
     */
    public Presence.Type fetchRosterPresenceFor(String address) {
        if (!Validator.isNullOrEmpty(address) && mXMPPRoster != null) {
            Presence presence = mXMPPRoster.getPresence(address);
            if (presence != null) {
                return presence.getType();
            }
        }
        return Presence.Type.unavailable;
    }

    public void clearMessageCountForAddress(String address) {
        // Resets the stored unread counter for that address, the value fetchMessageCountForAddress
        // reads.
        mDbAdapter.clearCountForAddress(address);
    }

    public int fetchMessageCountForAddress(String address) {
        return mDbAdapter.getCountForAddress(address);
    }

    public List<MessageItem> fetchMessagesForAddress(String address) {
        return mDbAdapter.getMessagesForAddress(address);
    }

    public List<MessageItem> fetchLatestMessageForAddress(String address) {
        return mDbAdapter.getLatestMessageForAddress(address);
    }

    public List<MessageItem> fetchRecentMessages() {
        return mDbAdapter.getFrequentMessages();
    }

    public List<RosterItem> fetchRoster() {
        return mRosterService.getRoster();
    }

    /**
     * Returns null for addresses missing from the local roster; chatCreated relies on that null to
     * detect messages from unknown senders.
     */
    public RosterItem fetRoster(String rosterAddress) {
        return mRosterService.getItem(rosterAddress);
    }

    public void deleteAllRoster() {
        mRosterService.deleteAll();
    }

    public void deleteAllRosterAvatars() {
        mRosterService.deleteAllAvatars();
    }

    public boolean deleteMessageById(int messageId) {
        // Takes the id that saveMessage wrote back into the MessageItem.
        return mDbAdapter.deleteMessagesById(messageId);
    }

    public boolean deleteMessage(String address) {
        return mDbAdapter.deleteMessages(address);
    }

    public boolean deleteAllMessages() {
        return mDbAdapter.deleteAllMessages();
    }

    public PublicKeyItem fetchPublicKeyForAddress(String address) {
        return mCryptService.getPublicKeyForAddress(address);
    }

    /**
     * Passes the request straight to CryptService; sendMessage later reads the result through
     * fetchPublicKeyForAddress.
     */
    public void prePreparePublicKeyForAddress(String address) {
        mCryptService.prePreparePublicKeyForAddress(address);
    }

    public void deleteAllPublicKeys() {
        mCryptService.deleteAllPublicKeys();
    }

    public Bitmap fetchMediaImageFromInternalStorage(String imageName) {
        return mMediaManagerService.getFromInternalStorage(imageName);
    }

    /**
     * An empty or null address loads the user's own vCard; any exception, including one from
     * calling before the first connect when the manager is still null, is logged and gives null,
     * as does a vCard that cannot be loaded.
     */
    public byte[] getVCard(String to) {
        try {
            VCard vCard = null;
            if (Validator.isNullOrEmpty(to)) {
                vCard = mXMPPVcardManager.loadVCard();
            } else
                vCard = mXMPPVcardManager.loadVCard(to);
            if (vCard != null) {
                return vCard.getAvatar();
            }
        } catch (Exception e) {
            Logger.d("", "#### Unable to get the vCard");
        }
        return null;
    }

    /**
     * Nothing happens, and nothing is broadcast, when the connection is down; otherwise the
     * current vCard is loaded first so only its avatar is replaced, and listeners are told the
     * roster changed once the save succeeds.
     */
    public void saveVCardAsync(final byte[] image) {
        if (mXMPPConnection.isConnected()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        VCard vCard = mXMPPVcardManager.loadVCard();
                        if (vCard != null) {
                            vCard.setAvatar(image);
                            mXMPPVcardManager.saveVCard(vCard);
                            broadcastRosterChange();
                        }
                    } catch (Exception e) {
                        Logger.d("", "##### Unable to set the avatar image");
                    }
                }
            }).start();
        }
    }

    public void sendPushNotification(String title, String description, String rosterAddress) {
        // An address counts as blocked whenever BlockService returns any state for it; blocked
        // senders produce no notification.
        boolean blocked = mBlockService.getBlockStateForAddress(rosterAddress) != null;
        if (!blocked) {
            mNotificationService.notify(title, description, false, NotificationService.NOTIFICATION_ID_PUSH_MESSAGE_RECEIVED, rosterAddress);
        }
    }

    public void clearNotification() {
        mNotificationService.cancel(NotificationService.NOTIFICATION_ID_PUSH_MESSAGE_RECEIVED);
    }

    public void registerForPushNotifications() {
        mPushService.registerDeviceToken();
    }

    /**
     * The result is delivered asynchronously as a last-active broadcast carrying the seconds
     * value, and the method returns false in every case, whether or not the request was sent.
     */
    public boolean requestLastActiveForAddress(String address) {
        if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
            try {
                LastActivity iq = new LastActivity();
                iq.setTo(address);

                mXMPPConnection.sendIqWithResponseCallback(iq, new StanzaListener() {
                    @Override
                    public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
                        // The response handler casts the reply straight to LastActivity and
                        // forwards its seconds field.
                        LastActivity lastActivity = (LastActivity) stanza;
                        broadcastLastActive(lastActivity.lastActivity);
                    }
                });
            } catch (Exception e1) {
                Logger.d("", "#### Unable to get the last Active from client");
            }
        }
        return false;
    }

    /**
     * Returns false when the recipient is empty or no chat manager exists yet, that is before the
     * first connect; a dropped connection surfaces as NotConnectedException from the send.
     */
    public boolean sendMessage(MessageItem message, String recipient, boolean inStorage) throws SmackException.NotConnectedException {
        if (!Validator.isNullOrEmpty(recipient) && mXMPPChatManager != null) {
            String nickname = new User(this).getUserName();
            // Milliseconds since the epoch; the same value goes into the messagetimestamp
            // extension so the receiver can pass it to Template.generateTemplate when decrypting.
            long currentTs = this.currentTimestamp();
            AES256Crypt aes = new AES256Crypt();
            String template = Template.generateTemplate(this, recipient, Long.toString(currentTs));
            // The AES layer always applies; the key material comes from Template.generateTemplate
            // for this recipient and timestamp.
            String cipheredText = aes.encrypt(message.getMessageText(), template).trim();

            // if we have a public key for the recipient, the text is encrypted with it as well
            PublicKeyItem publicKeyItem = this.fetchPublicKeyForAddress(recipient);
            // The RSA layer is added on top only when a stored key exists and both the key parsing
            // and the encryption succeed; otherwise the AES text is sent as it is, and chatCreated
            // copes with either form.
            if (publicKeyItem != null) {
                PublicKey publicKey = RSA.getPubliceKey(publicKeyItem.getPublicKey());
                if (publicKey != null) {
                    byte[] encryptedBytes = RSA.encryptData(cipheredText.getBytes(), publicKey);
                    if (encryptedBytes != null) {
                        cipheredText = new String(encryptedBytes);
                        cipheredText = cipheredText.replaceAll("\n", "");
                    }
                }
            }

            final org.jivesoftware.smack.packet.Message xmppMessage = new org.jivesoftware.smack.packet.Message(recipient, org.jivesoftware.smack.packet.Message.Type.chat);
            xmppMessage.setFrom(mXMPPConnection.getUser());
            xmppMessage.setBody(cipheredText);
            // These three elements carry no payload and only mark the stanza.
            xmppMessage.addExtension(new DefaultExtensionElement("type_chat", "jabber:client"));
            xmppMessage.addExtension(new DefaultExtensionElement("from", "jabber:client"));
            xmppMessage.addExtension(new DefaultExtensionElement("to", "jabber:client"));
            // Final copies are needed because the anonymous extension classes below capture these
            // values.
            final String _nickname = nickname;
            ExtensionElement eMessageNickname = new ExtensionElement() {
                @Override
                public CharSequence toXML() {
                    return "<nickname>" + _nickname + "</nickname>";
                }

                @Override
                public String getElementName() {
                    return "nickname";
                }

                @Override
                public String getNamespace() {
                    return "" + _nickname;
                }
            };
            xmppMessage.addExtension(eMessageNickname);
            final long _currentTs = currentTs;
            ExtensionElement eMessageTimestamp = new ExtensionElement() {
                @Override
                public CharSequence toXML() {
                    return "<messagetimestamp>" + _currentTs + "</messagetimestamp>";
                }

                @Override
                public String getElementName() {
                    return "messagetimestamp";
                }

                @Override
                public String getNamespace() {
                    return "" + _currentTs;
                }
            };
            xmppMessage.addExtension(eMessageTimestamp);
            // location
            if (message.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION.getId()) {
                ExtensionElement eGeoLat = new ExtensionElement() {
                    @Override
                    public CharSequence toXML() {
                        return "<geolat>" + message.getLatitude() + "</geolat>";
                    }

                    @Override
                    public String getElementName() {
                        return "geolat";
                    }

                    @Override
                    public String getNamespace() {
                        return "" + message.getLatitude();
                    }
                };
                xmppMessage.addExtension(eGeoLat);

                ExtensionElement eGeoLon = new ExtensionElement() {
                    @Override
                    public CharSequence toXML() {
                        return "<geolon>" + message.getLongitude() + "</geolon>";
                    }

                    @Override
                    public String getElementName() {
                        return "geolon";
                    }

                    @Override
                    public String getNamespace() {
                        return "" + message.getLongitude();
                    }
                };
                xmppMessage.addExtension(eGeoLon);
            }
            //image
            else if (message.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId()) {
                ExtensionElement eAttachment = new ExtensionElement() {
                    @Override
                    public CharSequence toXML() {
                        return "<attachment>" + message.getFolderName() + "</attachment>";
                    }

                    @Override
                    public String getElementName() {
                        return "attachment";
                    }

                    @Override
                    public String getNamespace() {
                        return "" + message.getFolderName();
                    }
                };
                xmppMessage.addExtension(eAttachment);
            }
            // vcard
            else if (message.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_VCARD.getId()) {
                ExtensionElement eAttachment = new ExtensionElement() {
                    @Override
                    public CharSequence toXML() {
                        return "<contact_vcard>" + message.getExtras() + "</contact_vcard>";
                    }

                    @Override
                    public String getElementName() {
                        return "contact_vcard";
                    }

                    @Override
                    public String getNamespace() {
                        return "" + message.getExtras();
                    }
                };
                xmppMessage.addExtension(eAttachment);
            }
            // createChat builds a new Chat on every send, and Smack reports it to chatCreated with
            // createdLocally true, so each new chat also gets the incoming-message listener.
            mXMPPChatManager.createChat(recipient).sendMessage(xmppMessage);
            // The push service gets the plain, unencrypted text and only the part of the recipient
            // before "@", so "bob@host" becomes "bob".
            mPushService.sendMessage(message.getMessageText(), recipient.split("@")[0]);
            // When inStorage is false the message is sent and broadcast but never written to the
            // database.
            if (inStorage) {
                if (message.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId()) {
                    // A photo is copied to internal storage before saving, and its folder name is
                    // replaced by the local path only when the copy returns one.
                    String imageLocalURL = mMediaManagerService.saveToInternalStorage(message.getFolderName());
                    if (!Validator.isNullOrEmpty(imageLocalURL)) {
                        message.setFolderName(imageLocalURL);
                    }
                }
                saveMessage(message);
            }
            // Sent whether or not the message was stored, so open chat screens show it either way.
            broadcastOutgoingMessage(message);
            return true;
        }
        return false;
    }

    public void updateRosterAndBroadcast() {
        // Skipped entirely during a contact upload; the upload's completion calls this method
        // again on success.
        if (!mContactSyncing) {
            if (mXMPPRoster != null) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Blocks this background thread until the roster has loaded, so
                            // getEntries below does not read an empty roster right after login.
                            if (!mXMPPRoster.isLoaded()) {
                                mXMPPRoster.reloadAndWait();
                            }
                            // Serialises refreshes: authenticated, entriesAdded and entriesUpdated
                            // can each start one, and without the lock two threads could run
                            // updateRoster on the same service at once.
                            synchronized (mRosterService) {
                                Collection<RosterEntry> response = mXMPPRoster.getEntries();
                                if (response != null) {
                                    List<RosterEntry> rosterItems;
                                    // Avoids a copy when Smack already returns a List; any other
                                    // collection is copied into an ArrayList.
                                    if (response instanceof List) {
                                        rosterItems = (List<RosterEntry>) response;
                                    } else {
                                        rosterItems = new ArrayList<RosterEntry>(response);
                                    }
                                    // A broadcast goes out only when RosterService reports that
                                    // something changed.
                                    if (mRosterService.updateRoster(rosterItems)) {
                                        broadcastRosterChange();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.d("", "### Unable to fetch the roster");
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on its own thread with no syncing check, and broadcasts only when updateRosterAvatars
     * reports a change.
     */
    public void updateRosterAvatarsAndBroadcast() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mRosterService.updateRosterAvatars()) {
                    broadcastRosterAvatarChange();
                }
            }
        }).start();
    }

    public void startContactUpload() {
        this.startContactUploadWithListener(null);
    }

    public void startContactUploadWithListener(final OnContactUploadListener onContactUploadListener) {
        // Set before the upload starts so that roster refreshes triggered meanwhile are skipped.
        mContactSyncing = true;
        // Wraps the caller's listener so that this class always sees the completion; each callback
        // is forwarded only when a listener was given.
        mContactUploadService.upLoadRosterWithListener(new OnContactUploadListener() {
            @Override
            public void onContactUploadRequestStarted(Provider.REQUEST_TYPE requestType) {
                if (onContactUploadListener != null)
                    onContactUploadListener.onContactUploadRequestStarted(requestType);
            }

            @Override
            public void onContactUploadRequestFinished(Provider.REQUEST_TYPE requestType) {
                if (onContactUploadListener != null)
                    onContactUploadListener.onContactUploadRequestFinished(requestType);
            }

            @Override
            public void onContactUploadContactsNotReady(String message, Provider.REQUEST_TYPE requestType) {
                if (onContactUploadListener != null)
                    onContactUploadListener.onContactUploadContactsNotReady(message, requestType);
            }

            @Override
            public void onContactUploaded(boolean status, Provider.REQUEST_TYPE requestType) {
                // Cleared whatever the upload result, but the roster is refreshed only after a
                // successful upload; if this callback never arrives, roster refreshes stay
                // blocked.
                mContactSyncing = false;
                if (status) {
                    updateRosterAndBroadcast();
                }
                if (onContactUploadListener != null)
                    onContactUploadListener.onContactUploaded(status, requestType);
            }
        });
    }

    public void broadcastContactsStateChanged() {
        broadcast(new Bundle(), ApplicationIntents.ACTION_MESSANGER_CONTACTSERVICE_STATE_CHANGED_BROADCAST);
    }

    private void broadcastConnectionChange() {
        broadcast(new Bundle(), ApplicationIntents.ACTION_MESSANGER_CONNECTION_CHANGE_BROADCAST);
    }

    private void broadcastRosterChange() {
        broadcast(new Bundle(), ApplicationIntents.ACTION_MESSANGER_ROSTER_CHANGE_BROADCAST);
    }

    public void broadcastRosterAvatarChange() {
        broadcast(new Bundle(), ApplicationIntents.ACTION_MESSANGER_ROSTER_AVATAR_CHANGE_BROADCAST);
    }

    /**
     * Carries the seconds value from a last-activity reply, the only data
     * requestLastActiveForAddress produces.
     */
    private void broadcastLastActive(long seconds) {
        Bundle bundle = new Bundle();
        bundle.putLong(ApplicationIntents.EXTRA_MESSANGER_LAST_ACTIVE_SECONDS, seconds);
        broadcast(bundle, ApplicationIntents.ACTION_MESSANGER_LAST_ACTIVE_BROADCAST);
    }

    /**
     * Includes the address separately so receivers can filter by conversation without unpacking
     * the serialised item.
     */
    private void broadcastIncomingMessage(MessageItem messageItem) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_OBJ, messageItem);
        bundle.putString(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_ADDRESS, messageItem.getAddress());
        broadcast(bundle, ApplicationIntents.ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST);
    }

    private void broadcastOutgoingMessage(MessageItem messageItem) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_OBJ, messageItem);
        bundle.putString(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_ADDRESS, messageItem.getAddress());
        broadcast(bundle, ApplicationIntents.ACTION_MESSANGER_NEW_OUTGOING_MESSAGE_BROADCAST);
    }

    /**
     * Carries both the message and the sender's nickname so a screen can show
     * handleSenderNotInRoster with them.
     */
    private void broadcastSenderNotInRoster(MessageItem messageItem, String nickname) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ApplicationIntents.EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_MESSAGE, messageItem);
        bundle.putString(ApplicationIntents.EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_NICKNAME, nickname);
        broadcast(bundle, ApplicationIntents.ACTION_MESSANGER_SENDER_NOT_IN_ROSTER_BROADCAST);
    }

    /**
     * Every broadcast in this class goes through here: the local broadcast manager delivers it
     * only to receivers registered inside this process, matched by action.
     */
    private void broadcast(Bundle bundle, String action) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

    }

    public void handleEmergencyMessageNotification() {
        // Vibrates once with the pattern below, then, on devices with a camera flash, blinks the
        // torch from a background thread.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Start without a delay
        // Each element then alternates between vibrate, sleep, vibrate, sleep...
        long[] pattern = {0, 500, 110, 500, 110, 450, 110, 200, 110, 170, 40, 450, 110, 200, 110, 170, 40, 500};


        // Vibrate with a given pattern.
        v.vibrate(pattern, -1);
        final PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Off the calling thread because the loop sleeps between toggles; 20 toggles at 150 ms
            // each take about 3 seconds.
            new Thread(new Runnable() {
                public void run() {
                    Camera camera = null;
                    try {
                        // Camera.open throws when the camera is in use, which lands in the catch
                        // with camera still null, so nothing is released.
                        camera = Camera.open();
                        if (camera != null) {

                            camera.startPreview();
                            for (int x = 0; x < 20; x++) {
                                Camera.Parameters p = camera.getParameters();
                                // Flips between torch and off on each pass; after an even number
                                // of passes the mode is back where it started.
                                p.setFlashMode((p.getFlashMode().equalsIgnoreCase("torch")) ? "off" : "torch");
                                camera.setParameters(p);
                                Thread.sleep(150);
                            }
                            camera.stopPreview();

                        }
                    } catch (Exception e) {
                        Logger.d("", "#### Unable to turn on/off flash: " + e.getMessage());
                    }
                    // Runs after both success and failure so the torch is left off and the camera
                    // is released for other apps.
                    if (camera != null) {
                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode("off");
                        camera.setParameters(p);
                        camera.release();
                    }
                }
            }).start();
        }
    }

    /**
     * Milliseconds since the epoch, used as the message timestamp in sendMessage.
     */
    public long currentTimestamp() {
        return new Date().getTime();
    }

    public void saveMessage(MessageItem messageItem) {
        // Writes the database row id back into the item, so deleteMessageById and receivers of the
        // later broadcast see the stored id.
        messageItem.setId(mDbAdapter.saveMessage(messageItem));
    }

    /**
     * The connect button closes this dialog and opens the nickname prompt; cancel only closes it,
     * and the message already stored by chatCreated stays.
     */
    public void handleSenderNotInRoster(final Context context, final MessageItem message, final String nickname) {
        CustomDialog.show(false, context,
                this.getResources().getString(R.string.string_sender_no_in_roster_dialog_title),
                this.getResources().getString(R.string.string_sender_no_in_roster_dialog_message, message.getMessageText(), nickname),
                this.getResources().getString(R.string.dialog_connect_label),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomDialog.dismiss();
                        handleSenderNotInRosterNickname(context, message, nickname);
                    }
                },
                this.getResources().getString(R.string.dialog_cancel_label),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomDialog.dismiss();
                    }
                });
    }

    /**
     * An empty name shows a required-field error and keeps the dialog open; otherwise a local
     * contact is created with the sender's nickname as its username, and a roster entry is added
     * for the message address with the same nickname as its display name.
     */
    private void handleSenderNotInRosterNickname(Context context, final MessageItem message, final String nickname) {
        final CustomEditTextDialog editText = new CustomEditTextDialog(context);
        editText.show(this.getResources().getString(R.string.string_sender_no_in_roster_nickname_dialog_title),
                "nickname",
                this.getResources().getString(R.string.string_sender_no_in_roster_nickname_dialog_message, new Object[]{nickname}),
                null, this.getResources().getString(R.string.dialog_connect_label),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        editText.setError(null);
                        String name = editText.getFieldText();
                        if (Validator.isNullOrEmpty(name)) {
                            editText.setError(getResources().getString(R.string.string_required));
                        } else {
                            editText.dismiss();
                            try {
                                List<String> usernames = new ArrayList<>();
                                usernames.add(nickname);
                                // Failures in either step are only logged; if the contact creation
                                // throws, the roster entry is not attempted.
                                mContactService.createContact(null, name, null, usernames);
                                mXMPPRoster.createEntry(message.getAddress(), nickname, null);
                            } catch (Exception e) {
                                Logger.d("", "#### something went wrong while creating the new roster item: " + e.getMessage());
                            }
                        }
                    }
                },
                this.getResources().getString(R.string.dialog_cancel_label),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        editText.dismiss();
                    }
                });
    }


    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Logger.d("", "######## authenticated");
        // Also runs when a stream-management session is resumed, so the roster is refreshed after
        // every reconnect as well.
        updateRosterAndBroadcast();
    }

    @Override
    public void connected(XMPPConnection connection) {
        Logger.d("", "######## connected");
        try {
            // we need to login it seems we just connect is not working on all servers
            Message account = new Message(this);
            // The credentials are the same ones put into the connection configuration in connect;
            // a failed login is only logged, so no authenticated callback follows.
            mXMPPConnection.login(account.getSipUsername(), account.getSipPassword());
        } catch (Exception e) {
            Log.d("", "### Unable to connect to login to xmpp server: " + e.getMessage());
        }
    }

    @Override
    public void connectionClosed() {
        Logger.d("", "######## connection closed");
        // Each close, error and reconnect outcome is announced the same way, so receivers must ask
        // isConnected to learn the new state.
        broadcastConnectionChange();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Logger.d("", "######## connectionClosedOnError");
        broadcastConnectionChange();
    }

    @Override
    public void reconnectingIn(int seconds) {
        // Only logged, with no broadcast, because the connection is still down until one of the
        // reconnect results arrives.
        Logger.d("", "######## reconnecting");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Logger.d("", "######## reconnnectionFailed");
        broadcastConnectionChange();
    }

    @Override
    public void reconnectionSuccessful() {
        Logger.d("", "######## reconnectionSuccessful");
        broadcastConnectionChange();
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
        Logger.d("", "####### ROSTER entry added");
        // New and updated entries both trigger a full roster refresh.
        updateRosterAndBroadcast();
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        // Only logged; deleted entries stay in RosterService until a later refresh updates it.
        Logger.d("", "######## ROSTER entries deleted");
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        Logger.d("", "######## ROSTER entries updated");
        updateRosterAndBroadcast();
    }

    @Override
    public void presenceChanged(Presence presence) {
        // Only logged; fetchRosterPresenceFor reads presence straight from the roster when asked,
        // so nothing needs updating here.
        Logger.d("", "######### ROSTER presence changed : " + presence.getFrom());
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Attached to every chat, whether we or the peer opened it, so each incoming chat message
        // passes through this listener.
        chat.addMessageListener(new ChatMessageListener() {
            @Override
            public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
                Logger.d("", "######################## here is the message buddy: " + message.getBody());
                // Stanzas without a body, such as chat state notifications, carry no message
                if (message.getBody() != null && (message.getType().equals(org.jivesoftware.smack.packet.Message.Type.chat) || message.getType().equals(org.jivesoftware.smack.packet.Message.Type.normal))) {
                    boolean isGeoLocation = false;
                    MessageItem messageItem = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT);
                    String address = message.getFrom();
                    // Strips the resource so messages from any device of a contact are stored
                    // under one address, for example "bob@host/phone" becomes "bob@host".
                    if (address.contains("/")) {
                        address = address.split("/")[0];
                    }
                    // we check if this address is blocked
                    if (mBlockService.getBlockStateForAddress(address) == null) {
                        messageItem.setAddress(address);
                        String timestamp = null;
                        String nickname = null;
                        // Extension values arrive through getNamespace because of the providers
                        // registered in connect; a later attachment or vCard element overrides an
                        // earlier one's type.
                        for (ExtensionElement extension : message.getExtensions()) {
                            if (extension.getElementName().equalsIgnoreCase("messagetimestamp")) {
                                timestamp = extension.getNamespace();
                            } else if (extension.getElementName().equalsIgnoreCase("geolat")) {
                                String value = extension.getNamespace();
                                if (!Validator.isNullOrEmpty(value)) {
                                    try {
                                        messageItem.setLatitude(Double.parseDouble(value));
                                        // Set only when the parse succeeds, so a location needs at
                                        // least one parsable coordinate; a message with a valid
                                        // lat and an unparsable lon still becomes a location.
                                        isGeoLocation |= true;
                                    } catch (Exception e) {
                                        Logger.d("", "### Unable to parse the double lat: " + e.getMessage());
                                    }
                                }
                            } else if (extension.getElementName().equalsIgnoreCase("geolon")) {
                                String value = extension.getNamespace();
                                if (!Validator.isNullOrEmpty(value)) {
                                    try {
                                        messageItem.setLongitude(Double.parseDouble(value));
                                        isGeoLocation |= true;
                                    } catch (Exception e) {
                                        Logger.d("", "### Unable to parse the double lon: " + e.getMessage());
                                    }
                                }
                            } else if (extension.getElementName().equalsIgnoreCase("attachment")) {
                                messageItem.setType(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO);
                                messageItem.setMessageText(getResources().getString(R.string.string_image));
                                String value = extension.getNamespace();
                                if (!Validator.isNullOrEmpty(value)) {
                                    messageItem.setFolderName(value);
                                }
                            } else if (extension.getElementName().equalsIgnoreCase("contact_vcard")) {
                                messageItem.setType(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_VCARD);
                                messageItem.setMessageText(getResources().getString(R.string.string_contact));
                                String value = extension.getNamespace();
                                if (!Validator.isNullOrEmpty(value)) {
                                    messageItem.setExtras(value);
                                }
                            } else if (extension.getElementName().equalsIgnoreCase("nickname")) {
                                nickname = extension.getNamespace();
                            }
                        }
                        // Applied after the loop, so the location type wins over an attachment or
                        // vCard type found in the same message.
                        if (isGeoLocation) {
                            messageItem.setType(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_LOCATION);
                            messageItem.setMessageText(getResources().getString(R.string.string_location));
                        }
                        String body = message.getBody();
                        // we lookup to decrypt it based on our own rsa private key
                        String privatekey = mPreference.getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_CRYPT_PRIVATE_KEY, "");
                        if (!Validator.isNullOrEmpty(privatekey)) {
                            PrivateKey privKey = RSA.getPrivateKey(privatekey);
                            if (privKey != null) {
                                byte[] decypted = RSA.decryptData(body.getBytes(), privKey);
                                if (decypted != null) {
                                    body = new String(decypted);
                                }
                            }
                        }
                        // we decrypt the payload
                        if (timestamp != null) {
                            AES256Crypt aes = new AES256Crypt();
                            String template = Template.generateTemplate(Messanger.this, null, timestamp);
                            messageItem.setMessageText(aes.decrypt(body, template));
                        }
                        if (messageItem.isEmergencyText()) {
                            // Starts the vibration and flash alert before the message is stored or
                            // broadcast.
                            handleEmergencyMessageNotification();
                        }
                        if (messageItem.getType() == MessageItem.MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO.getId()) {
                            // The received attachment value goes to MediaManagerService, and the
                            // item keeps it as its folder name when no local path comes back.
                            String imageLocalURL = mMediaManagerService.saveToInternalStorage(messageItem.getFolderName());
                            if (!Validator.isNullOrEmpty(imageLocalURL)) {
                                messageItem.setFolderName(imageLocalURL);
                            }
                        }
                        // we check if the sender is in roster
                        if (fetRoster(messageItem.getAddress()) == null && nickname != null) {
                            // notify sender not in roster
                            broadcastSenderNotInRoster(messageItem, nickname);
                        }
                        Logger.d("", "####### Saving the incomming message....");
                        saveMessage(messageItem);
                        // send push notification if needed
                        sendPushNotification(getResources().getString(R.string.string_new_message), messageItem.getMessageText(), messageItem.getAddress());
                        broadcastIncomingMessage(messageItem);
                    }
                }
            }
        });
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
    }

    @Override
    public void invitationReceived(XMPPConnection connection, MultiUserChat room, String inviter, String reason, String password, org.jivesoftware.smack.packet.Message message) {

    }

    //wearable msg data handler
    public void wearSendIntroRequestData() {
        // Every wearable send below goes through handleDataMapSend or handleWearMessageSend; the
        // path strings are how the receiving side tells the payloads apart.
        handleDataMapSend("/path_intro_show", new DataMap(), null);
    }

    public void wearSendHomeData(ArrayList<DataMap> value) {
        wearSendDataMapArrayData("/path_home_activity_reload_data_received", "key_home_activity_list_data", value, null);
    }

    public void wearSendChatsData(ArrayList<DataMap> value) {
        wearSendDataMapArrayData("/path_chats_messages_response", "key_chats_messages_data", value, null);
    }

    public void wearSendProfileInfo(String nickname) {
        DataMap dataMap = new DataMap();
        dataMap.putString("key_profile_menu_info_username", nickname);
        handleDataMapSend("/path_profile_menu_info_response", dataMap, null);
    }

    public void wearSendMessageSentStatus(boolean status) {
        DataMap dataMap = new DataMap();
        dataMap.putBoolean("key_chats_replay_send_status", status);
        handleDataMapSend("/path_chats_replay_send_response", dataMap, null);
    }

    public void wearSendData(String path, String key, String value, OnDataMessageSentListener onDataMessageSent) {
        DataMap dataMap = new DataMap();
        dataMap.putString(key, value);
        handleDataMapSend(path, dataMap, onDataMessageSent);
    }

    public void wearSendStringArrayData(String path, String key, ArrayList<String> value, OnDataMessageSentListener onDataMessageSent) {
        DataMap dataMap = new DataMap();
        dataMap.putStringArrayList(key, value);
        handleDataMapSend(path, dataMap, onDataMessageSent);
    }

    public void wearSendDataMapArrayData(String path, String key, ArrayList<DataMap> value, OnDataMessageSentListener onDataMessageSent) {
        DataMap dataMap = new DataMap();
        dataMap.putDataMapArrayList(key, value);
        handleDataMapSend(path, dataMap, onDataMessageSent);
    }

    public void wearSendMessage(String path, String message, OnDataMessageSentListener onDataMessageSent) {
        handleWearMessageSend(path, message, onDataMessageSent);
    }

    /**
     * Does nothing when the wearable flag is off; otherwise runs on a new thread because await()
     * blocks until the Data API answers.
     */
    public void handleDataMapSend(final String path, final DataMap datamap, final OnDataMessageSentListener onDataMessageSent) {

        if (ConfigurationPreferences.BRAND_WEARABLE_ENABLED) {

            new Thread(new Runnable() {
                public void run() {

                    Logger.d("", "############### will send the following path: " + path + " value: " + datamap + " google is connected: " + mGoogleApiClient.isConnected());

                    // Each send gets a new id_rev, so repeated sends of identical content still
                    // produce a changed data item.
                    synchronized (Messanger.this) {
                        mDataId++;
                        datamap.putInt("id_rev", mDataId);
                    }
                    PutDataMapRequest putDMR = PutDataMapRequest.create(path);
                    putDMR.getDataMap().putAll(datamap);
                    PutDataRequest request = putDMR.asPutDataRequest();
                    DataApi.DataItemResult result = Wearable.DataApi.putDataItem(mGoogleApiClient, request).await();
                    if (result.getStatus().isSuccess()) {
                        Logger.d("", "### successfully sent the DataMap message");
                        // The second argument is false for DataMap sends and true for message
                        // sends, so one listener can tell the two kinds apart.
                        if (onDataMessageSent != null)
                            onDataMessageSent.onDataMessageSent(true, false, datamap, path);
                    } else {
                        Logger.d("", "### ERROR: failed to send DataMap");
                        if (onDataMessageSent != null)
                            onDataMessageSent.onDataMessageSent(false, false, datamap, path);
                    }
                }
            }).start();
        }

    }

    /**
     * Sends the bytes to every connected node and calls the listener once per node with that
     * node's result; with no connected node the listener is never called.
     */
    public void handleWearMessageSend(final String path, final String message, final OnDataMessageSentListener onDataMessageSent) {

        if (ConfigurationPreferences.BRAND_WEARABLE_ENABLED) {

            new Thread(new Runnable() {
                public void run() {

                    Logger.d("", "############# will send the following message with path: " + path + " message: " + message);

                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                    for (Node node : nodes.getNodes()) {
                        // Each send blocks until it completes, so nodes are served one after
                        // another on this thread.
                        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, message.getBytes()).await();
                        if (result.getStatus().isSuccess()) {
                            Logger.d("", "### Successfully sent the message: {" + message + "} sent to: " + node.getDisplayName());
                            if (onDataMessageSent != null)
                                onDataMessageSent.onDataMessageSent(true, true, message, path);

                        } else {
                            Logger.d("", "### ERROR: failed to send Message");
                            if (onDataMessageSent != null)
                                onDataMessageSent.onDataMessageSent(false, true, message, path);
                        }
                    }
                }
            }).start();

        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * ############### Tapjoy
     */

    public void tapJoyEarnOfferWall() {
        requestTapjoyPlacement(ConfigurationPreferences.MARKETING_TAPJOY_PUBLISHER_OFFERS_PLACEMENT);
    }

    public void tapJoyEarnDirectVideo() {
        requestTapjoyPlacement(ConfigurationPreferences.MARKETING_TAPJOY_PUBLISHER_VIDEO_PLACEMENT);
    }

    public void tapJoySignUpOffer() {
        requestTapjoyPlacement(ConfigurationPreferences.MARKETING_TAPJOY_PUBLISHER_SIGNUP_PLACEMENT);
    }

    /**
     * Silently does nothing unless Tapjoy is connected and the placement name is non-empty; the
     * user id is set to the device id before each request, and this class receives the placement
     * callbacks.
     */
    private void requestTapjoyPlacement(String placementName) {
        if (Tapjoy.isConnected()) {
            if (!Validator.isNullOrEmpty(placementName)) {
                Tapjoy.setUserID(new User(this).getDeviceId());
                TJPlacement tjPlacement = new TJPlacement(this, placementName, this);
                tjPlacement.requestContent();
            }
        }
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        Logger.d("", "#### onRequestSuccess for placement " + tjPlacement.getName());
        // A successful request may still have no content; in that case screens are told, and when
        // there is content the flow continues in onContentReady.
        if (!tjPlacement.isContentAvailable()) {
            broadcast(new Bundle(), ApplicationIntents.ACTION_TAPJOY_ON_CONTENT_NOT_AVAILABLE_ACTION);
            Logger.d("", "#### No Offerwall content available");
        }
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        // Any request failure is reported by a broadcast without the error details, which are only
        // logged.
        broadcast(new Bundle(), ApplicationIntents.ACTION_TAPJOY_ON_REQUEST_FALURE_ACTION);
        Logger.d("", "#### Offerwall error: " + tjError.message);
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        broadcast(new Bundle(), ApplicationIntents.ACTION_TAPJOY_ON_CONTENT_READY_ACTION);
        Logger.d("", "#### Offerwall request success for placement: " + tjPlacement.getName());
        // Shows the content as soon as it is ready, right after telling screens it is ready.
        tjPlacement.showContent();
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        Logger.d("", "#### onContentShow for placement " + tjPlacement.getName());
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        TapjoyLog.i("", "### onContentDismiss for placement " + tjPlacement.getName());
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

    }


}
