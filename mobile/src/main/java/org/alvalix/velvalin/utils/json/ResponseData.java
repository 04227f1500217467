package org.alvalix.velvalin.utils.json;

import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's reply. It expects a "transaction" object holding "code" and an "errors"
 * array.
 */
public class ResponseData {

    private JSONObject jsonObject;

    /**
     * A parse failure is logged and jsonObject is left empty.
     */
    public ResponseData(String string) {
        try {
            jsonObject = new JSONObject(string);
        } catch (Exception e) {
            jsonObject = new JSONObject();
            Logger.d("", "##### Unable to parce the response data");
        }
    }

    /**
     * 0 when "code" or the transaction is absent.
     */
    public int getCode() {
        JSONObject transaction = jsonObject.optJSONObject(RequestData.FIELD_RESPONSE_ERROR_TRANSACTION);
        return transaction != null ? transaction.optInt(RequestData.FIELD_RESPONSE_ERROR_CODE) : 0;
    }

    /**
     * Joins each error's "usrmsg" with a trailing space. Errors "A" and "B" give "A B ", and no
     * transaction or errors give "".
     */
    public String getUserMessage() {
        String message = "";
        JSONObject transaction = jsonObject.optJSONObject(RequestData.FIELD_RESPONSE_ERROR_TRANSACTION);
        JSONArray array = transaction != null ? transaction.optJSONArray(RequestData.FIELD_RESPONSE_ERROR) : null;
        for (int x = 0; array != null && x < array.length(); x++) {
            JSONObject each = (JSONObject) array.opt(x);
            message += each.optString(RequestData.FIELD_RESPONSE_ERROR_USR_MESSAGE) + " ";
        }
        return message;
    }
}
