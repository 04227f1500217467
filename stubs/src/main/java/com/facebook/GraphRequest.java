// Stand-in for the Facebook Android SDK's GraphRequest (Facebook's Graph API is not rebuilt): the
// "me" request answers the stand-in identity behind the access token: its id, name and, when the
// "email" permission was granted, its e-mail, limited to the "fields" parameter when one is set.
// The answer arrives on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters == null ? new Bundle() : parameters;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void executeAsync() {
        final JSONObject me = answerMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject answerMe() {
        String fields = mParameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.replace(" ", "").split(","));
        String email = mAccessToken.getEmail();
        JSONObject me = new JSONObject();
        try {
            me.put("id", mAccessToken.getUserId());
            if (wanted == null || wanted.contains("name")) {
                me.put("name", email.substring(0, Math.max(0, email.indexOf('@'))));
            }
            if ((wanted == null || wanted.contains("email")) && mAccessToken.getPermissions().contains("email")) {
                me.put("email", email);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
