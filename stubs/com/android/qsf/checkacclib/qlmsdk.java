// Replaces the maker's goods SDK: hands goods to the platform server for put-away.
package com.android.qsf.checkacclib;

import android.app.Activity;

import com.android.l.core.PlatformRequest;

import java.util.HashMap;

public class qlmsdk {
    public interface Callback {
        void onResult(boolean success, String msg);

        void showLoading();

        void dismissLoading();
    }

    private static String host;

    public static void init(String host) {
        qlmsdk.host = host;
    }

    public void startPutAway(Activity act, HashMap<String, String> goods, Callback callback) {
        callback.showLoading();
        PlatformRequest.post(host, "/goods/putAway", goods, (code, msg) -> {
            callback.dismissLoading();
            callback.onResult("0".equals(code), msg);
        });
    }
}
