// Replaces the maker's SDK config: keeps the platform server's host for the login managers.
package com.android.l.core;

public class QQSdkConfig {
    private static String host;

    public static void init(String host) {
        QQSdkConfig.host = host;
    }

    public static String getHost() {
        return host;
    }
}
