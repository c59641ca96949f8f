// Replaces the maker's order-login SDK: asks the platform server at QQSdkConfig's host to log in an order.
package com.android.foe.lib.d;

import android.app.Activity;

import com.android.l.core.PlatformRequest;
import com.android.l.core.QQSdkConfig;

import java.util.Map;

public class LoginByOrderManager {
    public interface Callback {
        void onComplete();

        void onError(String errCode, String errMsg);
    }

    /** The login under way; stop() clears it so that its answer is dropped. */
    private static Object current;

    public static void startLogin(Activity act, String channelNo, String orderNo, Callback callback) {
        login(channelNo, orderNo, false, callback);
    }

    public static void retryLogin(Activity act, String channelNo, String orderNo, Callback callback) {
        login(channelNo, orderNo, true, callback);
    }

    public static void stop() {
        current = null;
    }

    private static void login(String channelNo, String orderNo, boolean retry, Callback callback) {
        Object login = new Object();
        current = login;
        Map<String, Object> body = Map.of("channelNo", channelNo, "orderNo", orderNo, "retry", retry);
        PlatformRequest.post(QQSdkConfig.getHost(), "/order/login", body, (code, msg) -> {
            if (current != login) {
                return;
            }
            current = null;
            if ("0".equals(code)) {
                callback.onComplete();
            } else {
                callback.onError(code, msg);
            }
        });
    }
}
