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
     * A parse failure is only logged and jsonObject is left unset.
     */
    public ResponseData(String string) {
        try {
            jsonObject = new JSONObject(string);
        } catch (Exception e) {
            Logger.d("", "##### Unable to parce the response data");
        }
    }

    /**
     * optInt returns 0 when "code" is absent.
     */
    public int getCode() {
        return jsonObject.optJSONObject(RequestData.FIELD_RESPONSE_ERROR_TRANSACTION).optInt(
                RequestData.FIELD_RESPONSE_ERROR_CODE);
    }

    /**
     * Joins each error's "usrmsg" with a trailing space. Errors "A" and "B" give "A B ".
     */
    public String getUserMessage() {
        String message = "";
        JSONArray array = jsonObject.optJSONObject(RequestData.FIELD_RESPONSE_ERROR_TRANSACTION).optJSONArray(
                RequestData.FIELD_RESPONSE_ERROR);
        for (int x = 0; x < array.length(); x++) {
            JSONObject each = (JSONObject) array.opt(x);
            message += each.optString(RequestData.FIELD_RESPONSE_ERROR_USR_MESSAGE) + " ";
        }
        return message;
    }
}
