package org.alvalix.velvalin.utils.config;

/**
 * Brand and server configuration. Every gated feature is on, and every host points at this
 * machine: the backend replacement on port 8085 and the XMPP server on localhost:5222.
 */
public class ConfigurationPreferences {

    // Features
    public static final boolean BRAND_WEARABLE_ENABLED                  = true;
    public static final boolean BRAND_REGISTER_PUSH_ENABLED             = true;
    public static final boolean BRAND_SETTINGS_ENABLED                  = true;
    public static final boolean BRAND_DID_SELECT_ENABLED                = true;
    public static final boolean BRAND_ALLOW_SKIP_E911_ENABLED           = true;
    /**
     * Off: the normal sign-in. The invitation screen stays reachable through its deep link.
     */
    public static final boolean BRAND_INVITATION_ONLY_ENABLED           = false;

    // Backend. Paths are appended bare, so the base must end with "/".
    public static final String VELVALIN_API_DOMAIN                      = "http://localhost:8085/";
    public static final String API_BRAND_DOMAIN                         = "localhost";
    public static final String API_USERNAME                             = "velvalin-app";
    public static final String API_PASSWORD                             = "velvalin-secret";

    // Values of the Auth-Api-Key header, one per backend area
    public static final String USER_API_KEY                             = "user-api-key";
    public static final String PHONE_API_KEY                            = "phone-api-key";
    public static final String NOTIFICATION_API_KEY                     = "notification-api-key";
    public static final String DID_API_KEY                              = "did-api-key";
    public static final String E911_API_KEY                             = "e911-api-key";
    public static final String EMARKET_API_KEY                          = "emarket-api-key";
    public static final String SUPPORT_API_KEY                          = "support-api-key";

    /**
     * Shared secret of the AES templates (deep-link token and message keys).
     */
    public static final String APP_ENC_KEY                              = "velvalin-app-encryption-key";

    // XMPP (port 5222, STARTTLS required)
    public static final String DOMAIN_XMPP_SERVICE_NAME                 = "localhost";
    public static final String DOMAIN_XMPP_HOST                         = "localhost";
    public static final String DOMAIN_XMPP_HOST_NOT_VPN                 = "localhost";

    // Push
    public static final String UTILS_PUSH_SENDER_ID                     = "123456789012";

    // Media
    public static final String UTILS_CUSTOM_ALBUM_NAME                  = "Velvalin";

    // Tapjoy (ads)
    public static final boolean MARKETING_TAPJOY_PUBLISHER_ENABLED      = true;
    public static final String MARKETING_TAPJOY_PUBLISHER_SDK_KEY       = "tapjoy-sdk-key";
    public static final String MARKETING_TAPJOY_PUBLISHER_OFFERS_PLACEMENT = "offers";
    public static final String MARKETING_TAPJOY_PUBLISHER_VIDEO_PLACEMENT  = "video";
    public static final String MARKETING_TAPJOY_PUBLISHER_SIGNUP_PLACEMENT = "signup";

    // VelsaRex
    public static final boolean TWING_PRIME_ENABLED                     = true;
    public static final String TWING_PRIME_API_KEY                      = "velsarex-api-key";

    // Intercom (support chat)
    public static final boolean CUSTOMER_SERVICE_INTERCOME_ENABLED      = true;
    public static final String CUSTOMER_SERVICE_INTERCOME_API_KEY       = "intercom-api-key";
}
