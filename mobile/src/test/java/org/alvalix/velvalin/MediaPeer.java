package org.alvalix.velvalin;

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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other party of a chat: a plain Smack client logged in as a second account, sending and
 * reading message stanzas the way Messanger.sendMessage and its ChatMessageListener do. The
 * custom elements are read through the providers the app registers when it connects.
 */
public final class MediaPeer {

    private final TestAccounts mMe;
    private final XMPPTCPConnection mConnection;
    private final BlockingQueue<Message> mReceived = new LinkedBlockingQueue<>();

    public MediaPeer(TestAccounts me) throws Exception {
        mMe = me;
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

    /** Sends text plus one custom element (name, value; or pairs name, value, name, value) to the app's account. */
    public void send(TestAccounts to, String text, String... elements) throws Exception {
        String ts = Long.toString(System.currentTimeMillis());
        String body = new AES256Crypt().encrypt(text, Template.generateTemplate(null, to.jid(), ts)).trim();
        JSONObject key = new JSONObject(TestAccounts.call("GET", "phone/cryptography", ConfigurationPreferences.PHONE_API_KEY,
                new JSONObject().put("type", "keys").put("username", to.email).put("deviceid", to.deviceId).put("sipusername", to.sipName())));
        body = new String(RSA.encryptData(body.getBytes(), RSA.getPubliceKey(key.getString("public_key"))));
        Message message = new Message(to.jid(), Message.Type.chat);
        message.setBody(body);
        message.addExtension(element("nickname", mMe.email));
        message.addExtension(element("messagetimestamp", ts));
        for (int i = 0; i + 1 < elements.length; i += 2) {
            message.addExtension(element(elements[i], elements[i + 1]));
        }
        mConnection.sendStanza(message);
    }

    /** The next message that reached this account, or null after the time. */
    public Message next(long millis) throws InterruptedException {
        return mReceived.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** The decrypted text of a received message. */
    public String text(Message message) throws Exception {
        String body = message.getBody();
        byte[] plain = RSA.decryptData(body.getBytes(), RSA.getPrivateKey(mMe.privateKey()));
        if (plain != null) {
            body = new String(plain);
        }
        return new AES256Crypt().decrypt(body, Template.generateTemplate(null, mMe.jid(), value(message, "messagetimestamp")));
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

    public void close() {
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
