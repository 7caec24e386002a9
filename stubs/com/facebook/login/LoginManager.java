// Stand-in for the Facebook SDK's LoginManager (Facebook login is not usable here, see the README's stand-ins list):
// there is no Facebook app and no network to log in with, so a login attempt fails on the main
// looper through the registered callback's onError, the way the SDK reports a failed login.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        if (this.callbackManager == callbackManager) {
            this.callbackManager = null;
            this.callback = null;
        }
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onError(new FacebookException(
                            "CONNECTION_FAILURE: no network connection and the Facebook app is not installed"));
                }
            }
        });
    }

    /**
     * This only logs. The SDK's logOut also clears the current access token and profile.
     */
    public void logOut() {
        Log.i("LoginManager", "logOut");
    }
}
