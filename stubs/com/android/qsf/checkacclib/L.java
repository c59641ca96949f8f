// Replaces the maker's SDK logger: hands on to Android's log.
package com.android.qsf.checkacclib;

import android.util.Log;

public class L {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
