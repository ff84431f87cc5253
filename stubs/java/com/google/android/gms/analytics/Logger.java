// Stand-in for the analytics SDK's logger: levels are accepted and nothing is logged.
package com.google.android.gms.analytics;

public class Logger {

    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    public void setLogLevel(LogLevel level) {
    }
}
