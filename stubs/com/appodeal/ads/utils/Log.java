// Stand-in for Appodeal's log settings, written for this project. Only the members the project
// calls.
package com.appodeal.ads.utils;

public class Log {

    public enum LogLevel {
        none, debug
    }
}
