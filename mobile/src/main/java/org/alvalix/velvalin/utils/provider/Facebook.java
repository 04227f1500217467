/*
 * Facebook login provider that yields an access token and the account email. The Fragment
 * constructor registers a login callback with the shared LoginManager, and requestAuthToken stores
 * the listener and starts the login from that fragment. On success the callback fetches the user's
 * email with a Graph me request. Only after that does it pass the token to the listener, so
 * getUsername holds a value once the listener fires. Instances made with the Context constructor
 * have no callback manager or fragment.
 */
package org.alvalix.velvalin.utils.provider;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONObject;

public class Facebook extends SocialNetworks {

    private String mEmail;
    private Context context;
    private OnHttpRequestListener mListener;
    private CallbackManager mCallbackManager;
    private Fragment mFragment;

    public Facebook(Context context) {
        super(Provider.PROVIDER_TYPE.FACEBOOK, context);
        this.context = context;
    }

    public Facebook(Fragment fragment) {
        super(Provider.PROVIDER_TYPE.FACEBOOK, fragment.getActivity());

        // The Facebook SDK delivers login results through CallbackManager.onActivityResult, so the
        // host must forward its activity results to getCallbackManager().
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();

                if(!Validator.isNullOrEmpty(token)) {
                    // mListener is read when the login finishes, so requestAuthToken must have
                    // stored it first; with no listener a successful login does nothing.
                    if(mListener != null) {

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        try {
                                            JSONObject json = new JSONObject(response.getRawResponse().toString());
                                            // optString yields an empty string when the response
                                            // has no email field.
                                            mEmail = json.optString("email");

                                            // The token is reported with status 200 only after the
                                            // email is stored; a parse failure is logged and the
                                            // listener is never called.
                                            mListener.onRequestFinished(REQUEST_TYPE.TOKEN, PROVIDER_TYPE.GOOGLE, 200, null, token);
                                        } catch (Exception e) {
                                            Logger.d("", "##### Error while getting email from Facebook SDK");
                                        }
                                    }
                                });


                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }
                }
            }

            // Cancel and error are only logged; the listener hears nothing in either case.
            @Override
            public void onCancel() {
                Logger.d("", "############### on cancel taped :) ");
            }

            @Override
            public void onError(FacebookException exception) {
                Logger.d("", "###################### here is the exception:) " + exception.getMessage() );
            }
        });

        mFragment = fragment;
    }

    @Override
    public void requestAuthToken(OnHttpRequestListener callback) {
        // A null callback skips the login entirely.
        if(callback != null) {
            mListener = callback;
            LoginManager.getInstance().logInWithReadPermissions(mFragment, Arrays.asList("public_profile", "email"));
        }
    }

    public  CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public String getUsername() { return mEmail; }
}
