/*
 * Builds a catalogue query authenticated with ConfigurationPreferences.EMARKET_API_KEY. The
 * constructor fixes "type" to "category", and callers narrow the query with category and
 * subcategory setters. Each setter skips empty input and returns whether the value was stored. The
 * FIELD_RESPONSE_* constants are keys for reading item lists from the reply; this class never
 * writes them.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class ShowItemsData extends RequestData {

    /**
     * These are private request keys. FIELD_RESPONSE_CATEGORY has the same "category" text but
     * names the field in the reply.
     */
    private static final String FIELD_REQUEST_CATEGORY = "category";

    private static final String FIELD_REQUEST_SUB_CATEGORY = "subcategory";

    public static final String FIELD_RESPONSE_CATEGORY = "category";

    public static final String FIELD_RESPONSE_ITEMS = "items";

    public static final String FIELD_RESPONSE_NAME = "name";

    public static final String FIELD_RESPONSE_DESCRIPTION = "description";

    public static final String FIELD_RESPONSE_UNIT = "unit";

    public static final String FIELD_RESPONSE_ID = "id";

    public static final String FIELD_RESPONSE_QUANTITY = "quantity";

    public static final String FIELD_RESPONSE_AVAILABLE = "available";

    public static final String FIELD_RESPONSE_PROMOTIONAL = "promotional";

    public static final String FIELD_RESPONSE_PRICE = "price";

    public static final String FIELD_RESPONSE_CODE = "code";

    public static final String FIELD_RESPONSE_STATUS = "status";

    public static final String FIELD_RESPONSE_STARTDATE = "startdate";

    public static final String FIELD_RESPONSE_ENDDATE = "enddate";

    /**
     * This reply key has the same "errors" text as RequestData.FIELD_RESPONSE_ERROR.
     */
    public static final String FIELD_RESPONSE_ERRORS = "errors";

    public static final String DEFAULT_REQUEST_CATEGORY_CREDIT = "credit";

    public static final String DEFAULT_REQUEST_CATEGORY_CREDIT_CALLPLAN = "credit";

    public ShowItemsData() {
        super(FIELD_REQUEST_CUSTOM_HEADER_NAME, ConfigurationPreferences.EMARKET_API_KEY);

        // Written at construction, so a later setType call with a non-empty value replaces it.
        super.putString(FIELD_REQUEST_TYPE, "category");
    }

    /**
     * Uses the same key and the same empty-input check as the inherited setDeviceId.
     */
    public boolean setDeviceId(String deviceId) {
        if (!Validator.isNullOrEmpty(deviceId))
            return super.putString(FIELD_REQUEST_DEVICE_ID, deviceId);
        return false;
    }

    public boolean setCategory(String category) {
        if (!Validator.isNullOrEmpty(category))
            return super.putString(FIELD_REQUEST_CATEGORY, category);
        return false;
    }

    /**
     * Stored under "subcategory" independently of "category", so either can be set alone.
     */
    public boolean setSubcategory(String subcategory) {
        if (!Validator.isNullOrEmpty(subcategory))
            return super.putString(FIELD_REQUEST_SUB_CATEGORY, subcategory);
        return false;
    }
}
