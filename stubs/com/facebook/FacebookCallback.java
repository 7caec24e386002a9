// Stand-in for the Facebook SDK's FacebookCallback (Facebook login is not usable here, see
// the README's stand-ins list).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
