// Stand-in for the Facebook SDK's LoggingBehavior (Facebook is not usable here, see BUILD.md).
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
