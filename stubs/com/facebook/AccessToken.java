// Stand-in for the Facebook SDK's AccessToken (Facebook login is not usable here, see the README's stand-ins list):
// no login succeeds here, so no token is ever made; only the type and its expiry check remain.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private final Date expires;

    private AccessToken(Date expires) {
        this.expires = expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
