package org.alvalix.velvalin.utils.templates;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.nettalkcommon.utils.Logger;

/**
 * Per-message AES key strings ("templates"). The sender derives it from the recipient's JID, the
 * receiver from its own, so both get the same string:
 * lowercase hex of SHA-256(UTF-8 of bareJid + ":" + timestamp + ":" + APP_ENC_KEY),
 * where bareJid is the address lowercased, without any "/resource", and timestamp is the
 * messagetimestamp value as sent (milliseconds, decimal).
 */
public class Template {

    private static final String TAG = Template.class.getSimpleName();

    /**
     * @param address the recipient's JID, or null for this device's own JID (sip username + "@" +
     *                DOMAIN_XMPP_SERVICE_NAME)
     * @param timestamp the message timestamp; null is taken as ""
     * @return the 64-character key string; never null
     */
    public static String generateTemplate(Context ctx, String address, String timestamp) {
        String jid = address;
        if (jid == null) {
            jid = new Message(ctx).getSipUsername() + "@" + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME;
        }
        int slash = jid.indexOf('/');
        if (slash >= 0) {
            jid = jid.substring(0, slash);
        }
        jid = jid.trim().toLowerCase(Locale.US);

        String source = jid + ":" + (timestamp == null ? "" : timestamp.trim()) + ":" + ConfigurationPreferences.APP_ENC_KEY;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte each : hash) {
                hex.append(String.format(Locale.US, "%02x", each & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 is always present; keep a usable key anyway.
            Logger.d(TAG, "Unable to hash the template: " + e.getMessage());
            return source;
        }
    }
}
