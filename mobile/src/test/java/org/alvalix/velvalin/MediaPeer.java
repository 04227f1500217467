package org.alvalix.velvalin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.screens.ScreenChat;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.templates.AES256Crypt;
import org.alvalix.velvalin.utils.templates.RSA;
import org.alvalix.velvalin.utils.templates.Template;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The other party of a chat: a plain Smack client logged in as a second account, sending and
 * reading message stanzas the way Messanger.sendMessage and its ChatMessageListener do. The
 * custom elements are read through the providers the app registers when it connects.
 */
public final class MediaPeer {

    /** The phone's account (signed in and connected) and this party's account. */
    public TestAccounts phone;
    public final TestAccounts me;
    private final XMPPTCPConnection mConnection;
    private final BlockingQueue<Message> mReceived = new LinkedBlockingQueue<>();

    public MediaPeer(TestAccounts me) throws Exception {
        this.me = me;
        mConnection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(me.sipName(), me.sipSecret())
                .setServiceName(ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME).setHost("localhost").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        mConnection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                if (((Message) stanza).getBody() != null) {
                    mReceived.add((Message) stanza);
                }
            }
        }, new StanzaTypeFilter(Message.class));
        mConnection.connect().login();
    }

    /** Two befriended accounts: one signed in and connected on the phone, the other played by a MediaPeer. */
    public static MediaPeer withApp(final Messanger app) throws Exception {
        TestAccounts phone = TestAccounts.create("phone");
        TestAccounts other = TestAccounts.create("peer");
        phone.befriend(other);
        other.befriend(phone);
        phone.signInOnPhone(app);
        app.connect();
        if (!AppDriver.waitFor(() -> app.isConnected() && !app.fetchRoster().isEmpty(), 20000)) {
            throw new IllegalStateException("the app did not connect");
        }
        MediaPeer peer = new MediaPeer(other);
        peer.phone = phone;
        return peer;
    }

    /** The intent a home row starts: the chat with this party. */
    public Intent chatIntent() throws Exception {
        return new Intent(AppDriver.context(), ScreenChat.class).putExtra(ApplicationIntents.EXTRA_CHAT_INFO_NICK, me.email)
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS, me.jid())
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD, false);
    }

    /** Sends text plus one custom element (name, value; or pairs name, value, name, value) to the app's account. */
    public void send(String text, String... elements) throws Exception {
        TestAccounts to = phone;
        String ts = Long.toString(System.currentTimeMillis());
        String body = new AES256Crypt().encrypt(text, Template.generateTemplate(null, to.jid(), ts)).trim();
        JSONObject key = new JSONObject(TestAccounts.call("GET", "phone/cryptography", ConfigurationPreferences.PHONE_API_KEY,
                new JSONObject().put("type", "keys").put("username", to.email).put("deviceid", to.deviceId).put("sipusername", to.sipName())));
        body = new String(RSA.encryptData(body.getBytes(), RSA.getPubliceKey(key.getString("public_key"))));
        Message message = new Message(to.jid(), Message.Type.chat);
        message.setBody(body);
        message.addExtension(element("nickname", me.email));
        message.addExtension(element("messagetimestamp", ts));
        for (int i = 0; i + 1 < elements.length; i += 2) {
            message.addExtension(element(elements[i], elements[i + 1]));
        }
        mConnection.sendStanza(message);
    }

    /** The next message that reached this account, or null after the time; the app's main looper runs meanwhile. */
    public Message next(long millis) {
        AppDriver.waitFor(() -> !mReceived.isEmpty(), millis);
        return mReceived.poll();
    }

    /** The decrypted text of a received message. */
    public String text(Message message) throws Exception {
        String body = message.getBody();
        byte[] plain = RSA.decryptData(body.getBytes(), RSA.getPrivateKey(me.privateKey()));
        if (plain != null) {
            body = new String(plain);
        }
        return new AES256Crypt().decrypt(body, Template.generateTemplate(null, me.jid(), value(message, "messagetimestamp")));
    }

    /** The text of a custom element, read as the app reads it (the provider hands it back as the namespace). */
    public static String value(Message message, String name) {
        for (ExtensionElement each : message.getExtensions()) {
            if (each.getElementName().equals(name)) {
                return each.getNamespace();
            }
        }
        return null;
    }

    /** Starts the chat with this party and waits until it has loaded its thread. */
    public Activity openChat(AppDriver driver) throws Exception {
        final Activity chat = driver.start(chatIntent());
        AppDriver.waitFor(() -> ((ListView) chat.findViewById(R.id.screen_chat_listview)).getAdapter() != null, 15000);
        return chat;
    }

    /** The shown view with this id in the chat's list, or null. */
    public static View row(Activity chat, int id) {
        ListView list = (ListView) chat.findViewById(R.id.screen_chat_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the chats' background loading end within the test, then leaves. */
    public void close() {
        AppDriver.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 15000);
        mConnection.disconnect();
    }

    private static ExtensionElement element(final String name, final String value) {
        return new ExtensionElement() {
            @Override
            public CharSequence toXML() {
                return "<" + name + ">" + value + "</" + name + ">";
            }

            @Override
            public String getElementName() {
                return name;
            }

            @Override
            public String getNamespace() {
                return value;
            }
        };
    }
}
