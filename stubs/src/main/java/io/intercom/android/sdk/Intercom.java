// Stand-in for the Intercom SDK's Intercom (Intercom's support chat service is not rebuilt): keeps
// the API key it was initialised with and the registered user, and counts the requests to show the
// conversation list (no chat screen is shown). Static getters let a host or test read them.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static Intercom sClient;

    private final String mApiKey;
    private Registration mUser;
    private int mConversationListRequests;

    private Intercom(String apiKey) {
        mApiKey = apiKey;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        sClient = new Intercom(apiKey);
    }

    public static synchronized Intercom client() {
        if (sClient == null) {
            throw new IllegalStateException("Intercom.initialize() must be called first");
        }
        return sClient;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        if (registration == null || (registration.getEmail() == null && registration.getUserId() == null)) {
            throw new IllegalArgumentException("a registration needs an e-mail or a user id");
        }
        mUser = registration;
    }

    public synchronized void displayConversationsList() {
        mConversationListRequests++;
    }

    public String getApiKey() {
        return mApiKey;
    }

    /** The user registered last, or null (also before initialize). */
    public static synchronized Registration registeredUser() {
        return sClient == null ? null : sClient.mUser;
    }

    /** How often the conversation list was asked for since initialize. */
    public static synchronized int conversationListRequests() {
        return sClient == null ? 0 : sClient.mConversationListRequests;
    }
}
