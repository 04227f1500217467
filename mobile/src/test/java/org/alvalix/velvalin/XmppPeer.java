package org.alvalix.velvalin;

import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.templates.AES256Crypt;
import org.alvalix.velvalin.utils.templates.RSA;
import org.alvalix.velvalin.utils.templates.Template;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The other party of a chat: a plain Smack client logged in as a second account, building and
 * reading messages the way Messanger.sendMessage and its chat listener do (AES with the
 * recipient's template, RSA-wrapped with the receiver's public key from phone/cryptography).
 */
public final class XmppPeer implements AutoCloseable {

    /** A received message: the decrypted text and the values of the extension elements by name. */
    public static final class Received {
        public final String from;
        /** The body as it came over the wire. */
        public final String body;
        public final String text;
        public final Map<String, String> extensions;

        Received(String from, String body, String text, Map<String, String> extensions) {
            this.from = from;
            this.body = body;
            this.text = text;
            this.extensions = extensions;
        }
    }

    private final TestAccounts mAccount;
    public final XMPPTCPConnection connection;
    private final BlockingQueue<Message> mInbox = new LinkedBlockingQueue<>();
    /** Every message received, of any type. */
    public final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

    private XmppPeer(TestAccounts account, XMPPTCPConnection connection) {
        mAccount = account;
        this.connection = connection;
    }

    /** Logs in as the account's sipcred, configured as Messanger.connect does. */
    public static XmppPeer connect(TestAccounts account) throws Exception {
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setUsernameAndPassword(account.sipName(), account.sipSecret());
        config.setServiceName(ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME);
        config.setHost(ConfigurationPreferences.DOMAIN_XMPP_HOST_NOT_VPN);
        config.setPort(5222);
        config.setResource("peer");
        XMPPTCPConnection connection = new XMPPTCPConnection(config.build());
        final XmppPeer peer = new XmppPeer(account, connection);
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                peer.received.add((Message) stanza);
                if (((Message) stanza).getType() == Message.Type.chat && ((Message) stanza).getBody() != null) {
                    peer.mInbox.add((Message) stanza);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        connection.connect();
        connection.login();
        return peer;
    }

    /** Sends a text to the app's account, encrypted as Messanger.sendMessage does, plus custom elements (name, value pairs). */
    public void sendText(TestAccounts to, String text, String... elements) throws Exception {
        send(to, text, true, elements);
    }

    /** As sendText, without the nickname element: a sender the app cannot name. */
    public void sendWithoutNickname(TestAccounts to, String text) throws Exception {
        send(to, text, false);
    }

    private void send(TestAccounts to, String text, boolean nickname, String... elements) throws Exception {
        String timestamp = Long.toString(System.currentTimeMillis());
        String body = new AES256Crypt().encrypt(text, Template.generateTemplate(null, to.jid(), timestamp)).trim();
        String publicKey = publicKeyOf(to);
        if (publicKey != null) {
            body = new String(RSA.encryptData(body.getBytes(), RSA.getPubliceKey(publicKey))).replaceAll("\n", "");
        }
        Message message = new Message(to.jid(), Message.Type.chat);
        message.setBody(body);
        message.addExtension(new DefaultExtensionElement("type_chat", "jabber:client"));
        message.addExtension(new DefaultExtensionElement("from", "jabber:client"));
        message.addExtension(new DefaultExtensionElement("to", "jabber:client"));
        if (nickname) {
            message.addExtension(element("nickname", mAccount.email));
        }
        message.addExtension(element("messagetimestamp", timestamp));
        for (int i = 0; i + 1 < elements.length; i += 2) {
            message.addExtension(element(elements[i], elements[i + 1]));
        }
        connection.sendStanza(message);
    }

    /** An extension element as the app writes them: no xmlns, the value as its text. */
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

    /** The next chat message, decrypted with this account's private key and template; null on time-out. The app's main looper runs meanwhile. */
    public Received receive(long millis) throws Exception {
        AppDriver.waitFor(() -> !mInbox.isEmpty(), millis);
        Message message = mInbox.poll();
        if (message == null) {
            return null;
        }
        Map<String, String> extensions = new LinkedHashMap<>();
        for (ExtensionElement each : message.getExtensions()) {
            String xml = each.toXML().toString();
            int start = xml.indexOf('>') + 1;
            int end = xml.lastIndexOf("</");
            extensions.put(each.getElementName(), start > 0 && end >= start ? xml.substring(start, end) : "");
        }
        String raw = message.getBody();
        String body = raw;
        byte[] unwrapped = RSA.decryptData(body.getBytes(), RSA.getPrivateKey(mAccount.privateKey()));
        if (unwrapped != null) {
            body = new String(unwrapped);
        }
        String text = new AES256Crypt().decrypt(body, Template.generateTemplate(null, mAccount.jid(),
                extensions.get("messagetimestamp")));
        return new Received(message.getFrom().split("/")[0], raw, text, extensions);
    }

    /** Registers a push token for this account's device, as the app's PushService does. */
    public String registerPushToken() throws Exception {
        String token = "peer-" + mAccount.deviceId;
        TestAccounts.call("PUT", "user/device", ConfigurationPreferences.USER_API_KEY, new JSONObject()
                .put("platform", "GCM").put("deviceid", mAccount.deviceId).put("username", mAccount.email)
                .put("token", token).put("provider", 11));
        return token;
    }

    /** The avatar of the account's vCard as the server keeps it, or null. */
    public byte[] avatarOf(String jid) {
        try {
            return org.jivesoftware.smackx.vcardtemp.VCardManager.getInstanceFor(connection).loadVCard(jid).getAvatar();
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns once the server has handled everything sent before. */
    public void pingServer() throws Exception {
        org.jivesoftware.smackx.ping.PingManager.getInstanceFor(connection).pingMyServer();
    }

    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void close() {
        disconnect();
    }

    /** The receiver's public key from the backend, as CryptService fetches it; null when it has none. */
    private String publicKeyOf(TestAccounts to) throws Exception {
        try {
            JSONObject answer = new JSONObject(TestAccounts.call("GET", "phone/cryptography", ConfigurationPreferences.PHONE_API_KEY,
                    new JSONObject().put("type", "keys").put("username", mAccount.email).put("deviceid", mAccount.deviceId)
                            .put("sipusername", to.sipName())));
            return answer.optString("public_key", null);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
