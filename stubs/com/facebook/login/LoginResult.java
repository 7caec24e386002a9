// Stand-in for the Facebook SDK's LoginResult (Facebook login is not usable here, see the README's stand-ins list):
// no login succeeds here, so none is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    private LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
