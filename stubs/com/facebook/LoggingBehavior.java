// Stand-in for the Facebook SDK's LoggingBehavior (Facebook is not usable here, see the README's stand-ins list).
package com.facebook;

public enum LoggingBehavior {
    /**
     * The SDK defines more behaviors; only APP_EVENTS exists here.
     */
    APP_EVENTS
}
