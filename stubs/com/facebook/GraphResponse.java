// Stand-in for the Facebook SDK's GraphResponse (Facebook login is not usable here, see the README's stand-ins list):
// there is no Graph API server here, so every response is an error.
package com.facebook;

public class GraphResponse {

    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + "}";
    }
}
