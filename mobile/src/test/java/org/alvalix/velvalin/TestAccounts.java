/*
 * Creates backend accounts through the same HTTP requests the sign-up flow sends. It then either
 * writes the fetched customer and device JSON into the phone's account stores or reads SIP, XMPP
 * and key values out of it. create runs a fixed sequence: registration code request, user creation
 * with the code the backend recorded, one device, authentication, then device info. Every request
 * goes through call, which first makes sure the backend replacement is running. A counter shared
 * across the JVM keeps e-mail addresses distinct even when two are made in the same millisecond.
 */
package org.alvalix.velvalin;

import android.content.Context;
import android.util.Base64;

import org.alvalix.backend.Backend;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accounts made on the backend replacement the way the sign-up screens make them, for the tests
 * that start after sign-up.
 */
public final class TestAccounts {

    /**
     * Shared by every test in the JVM; incrementAndGet gives each address its own number even when
     * the clock has not moved between two calls.
     */
    private static final AtomicInteger sCount = new AtomicInteger();

    /**
     * Set once in create: customerInfo comes from user/authenticate and deviceInfo from the device
     * GET, and the sip, jid and key accessors all read deviceInfo.
     */
    public final String email;
    public final String password;
    public final String deviceId;
    public final JSONObject customerInfo;
    public final JSONObject deviceInfo;

    private TestAccounts(String email, String password, String deviceId, JSONObject customerInfo, JSONObject deviceInfo) {
        this.email = email;
        this.password = password;
        this.deviceId = deviceId;
        this.customerInfo = customerInfo;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Wraps any start failure in an unchecked exception so callers, including lambdas, need not
     * declare it; tests also use the returned handle to read what the backend recorded, such as
     * codes and push tokens.
     */
    public static Backend backend() {
        try {
            return Backend.start(Backend.DEFAULT_PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh e-mail address for this run. */
    public static String newEmail(String name) {
        return name + "." + System.currentTimeMillis() + "." + sCount.incrementAndGet() + "@example.com";
    }

    /** Registers a user with one virtual device ("Mobile") and fetches its device info. */
    public static TestAccounts create(String name) throws Exception {
        // The handle is kept so user/user can be sent the code the preceding authcode request made
        // the backend record for this address.
        Backend backend = backend();
        String email = newEmail(name);
        String password = "Secret123";
        // Order matters: the code must exist before user/user asks for it, and the device must be
        // created before authentication and before the device GET that needs its id.
        call("GET", "user/authcode", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("username", email).put("owner", email).put("type", "registration").put("delivery", "email"));
        call("POST", "user/user", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("username", email).put("password", password).put("code", backend.lastCode(email))
                        .put("firstname", name).put("lastname", "Tester").put("provider", 3));
        String device = call("POST", "user/device", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("username", email).put("password", password).put("type", "vduo").put("alias", "Mobile").put("phone", ""));
        // The device POST answers with JSON whose id field is the device id used by the later
        // calls and by the phone's stores.
        String deviceId = new JSONObject(device).getString("id");
        JSONObject customer = new JSONObject(call("GET", "user/authenticate", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("type", "advanced").put("username", email).put("password", password).put("provider", 3)));
        JSONObject info = new JSONObject(call("GET", "user/device", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("type", "advanced").put("username", email).put("password", password).put("deviceid", deviceId)));
        return new TestAccounts(email, password, deviceId, customer, info);
    }

    /** Stores the account on the phone as a finished sign-in does. */
    public TestAccounts signInOnPhone(Context context) {
        // Fills the user record with the customer info and device id, and the account manager with
        // the device info; returns this so it chains after create and befriend.
        User user = new User(context);
        user.addAccount(customerInfo);
        user.setDeviceId(deviceId);
        new AccountManage(context).addAccount(deviceInfo);
        return this;
    }

    /** Uploads the other account's e-mail as this one's address book, which puts it in this roster. */
    public TestAccounts befriend(TestAccounts other) throws Exception {
        // first_name carries the other account's e-mail, and its only e-mail entry is that
        // address; the connect test expects the resulting roster entry's display name to equal
        // that e-mail.
        JSONObject contact = new JSONObject().put("first_name", other.email).put("last_name", "").put("middle_name", "")
                .put("comments", "").put("phones", new org.json.JSONArray())
                .put("emails", new org.json.JSONArray().put(new JSONObject().put("email", other.email).put("type", "None")));
        // Sent as type roster for this account's device; like every call it throws when the
        // backend answers anything but 200.
        call("PUT", "user/contact", ConfigurationPreferences.USER_API_KEY, new JSONObject().put("username", email)
                .put("deviceid", deviceId).put("type", "roster").put("contacts", new org.json.JSONArray().put(contact)));
        return this;
    }

    /**
     * Read from the sipcred object of deviceInfo; getString throws JSONException when the key is
     * missing.
     */
    public String sipName() throws Exception {
        return deviceInfo.getJSONObject("sipcred").getString("name");
    }

    public String sipSecret() throws Exception {
        return deviceInfo.getJSONObject("sipcred").getString("secret");
    }

    /**
     * Example: a SIP name abc gives abc@ followed by the configured XMPP domain.
     */
    public String jid() throws Exception {
        return sipName() + "@" + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME;
    }

    public String privateKey() throws Exception {
        return deviceInfo.getJSONObject("encryption").getString("private_key");
    }

    /** One request as the app's Provider sends it; returns the body, throws on any status but 200. */
    public static String call(String method, String path, String key, JSONObject fields) throws Exception {
        backend(); // started by the first test that needs it, whichever runs first
        // Adds the header name, API key and brand domain to the caller's own JSONObject, so they
        // travel in the query for GET and in the JSON body otherwise, next to the real headers set
        // below.
        fields.put("headerName", "Auth-Api-Key").put("headerValue", key).put("branddomain", ConfigurationPreferences.API_BRAND_DOMAIN);
        String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + path;
        if (method.equals("GET")) {
            StringBuilder query = new StringBuilder();
            // Every field becomes a query parameter, the first after ? and the rest after &;
            // values are URL-encoded as UTF-8 while names go in as they are, so a lone field
            // username=a@b gives ?username=a%40b.
            for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                String name = it.next();
                query.append(query.length() == 0 ? "?" : "&").append(name).append("=")
                        .append(URLEncoder.encode(String.valueOf(fields.get(name)), "UTF-8"));
            }
            url += query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Basic authentication of API_USERNAME:API_PASSWORD, Base64 with NO_WRAP so no line break
        // ends up inside the header value.
        String auth = ConfigurationPreferences.API_USERNAME + ":" + ConfigurationPreferences.API_PASSWORD;
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
        connection.setRequestProperty("Auth-Api-Key", key);
        connection.setRequestProperty("Content-Type", "application/json");
        // Only non-GET calls send a body; setDoOutput must be set before getOutputStream is
        // called.
        if (!method.equals("GET")) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(fields.toString().getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above getInputStream would throw, so the body is read from the
        // error stream, which can be null and is checked below.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop; a non-empty buffer
            // never yields 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // Any status other than 200, other 2xx codes included, fails with method, path, status and
        // body in the message.
        if (status != 200) {
            throw new IllegalStateException(method + " " + path + " -> " + status + " " + body);
        }
        return body.toString("UTF-8");
    }
}
