// Stand-in for the Facebook SDK's FacebookException (Facebook login is not usable here, see
// the README's stand-ins list): the error the SDK reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
