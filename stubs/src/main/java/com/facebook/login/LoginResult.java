// Stand-in for the Facebook Android SDK's LoginResult (Facebook's sign-in service is not
// rebuilt): the token of a successful login and the permissions it was granted.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mAccessToken.getPermissions();
    }
}
