// Stand-in for the Facebook Android SDK's GraphResponse (Facebook's Graph API is not rebuilt): the
// answer to a Graph request, as JSON text.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJson;

    GraphResponse(JSONObject json) {
        mJson = json;
    }

    public String getRawResponse() {
        return mJson.toString();
    }

    public JSONObject getJSONObject() {
        return mJson;
    }
}
