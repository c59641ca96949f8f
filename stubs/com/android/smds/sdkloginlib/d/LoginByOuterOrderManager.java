// Replaces the maker's outer-order-login SDK: asks the platform server at QQSdkConfig's host to log in an
// outer order.
package com.android.smds.sdkloginlib.d;

import android.app.Activity;

import com.android.l.core.PlatformRequest;
import com.android.l.core.QQSdkConfig;

import java.util.Map;

public class LoginByOuterOrderManager {
    public interface Callback {
        void onComplete();

        void onError(String errCode, String errMsg);
    }

    public static void startLogin(Activity act, String channelNo, String orderNo, Callback callback) {
        login(channelNo, orderNo, false, callback);
    }

    public static void retryLogin(Activity act, String channelNo, String orderNo, Callback callback) {
        login(channelNo, orderNo, true, callback);
    }

    private static void login(String channelNo, String orderNo, boolean retry, Callback callback) {
        Map<String, Object> body = Map.of("channelNo", channelNo, "orderNo", orderNo, "retry", retry);
        PlatformRequest.post(QQSdkConfig.getHost(), "/outerOrder/login", body, (code, msg) -> {
            if ("0".equals(code)) {
                callback.onComplete();
            } else {
                callback.onError(code, msg);
            }
        });
    }
}
