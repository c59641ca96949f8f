/*
 * Exposes two uni-app JavaScript methods, login and preHeat, that take a JSON string, check that
 * the page is still open, read and validate the fields, and then pass the work to an external SDK.
 * login sets the host through QQSdkConfig and then starts or retries a login through one of two
 * order managers, chosen by loginType. preHeat sets the host through qlmsdk and sends the goods
 * and account fields to a qlmsdk instance, which drives a loading dialog. The results that the
 * code here produces go through onCallback, which builds one fastjson object with success, errCode
 * and errMsg. destroy stops LoginByOrderManager when the module is torn down.
 */
package com.android.qsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.android.foe.lib.d.LoginByOrderManager;
import com.android.l.core.QQSdkConfig;
import com.android.l.ui.LoadingDialog;
import com.android.qsf.checkacclib.L;
import com.android.qsf.checkacclib.qlmsdk;
import com.android.smds.sdkloginlib.d.LoginByOuterOrderManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.HashMap;

/**
 * Extending UniDestroyableModule lets the uni-app runtime call destroy on teardown, and supplies
 * the inherited mUniSDKInstance that both methods read their context from.
 */
public class QLoginTool extends UniDestroyableModule {

    /**
     * 登录
     *
     * @param _param JSON 入参：channelNo 渠道号, orderNo 订单号, host 域名,
     *               isRetry 为1时重试登录, loginType 登录类型(1 或 2)
     */
    @UniJSMethod(uiThread = true)
    public void login(String _param, UniJSCallback jsCallback) {
        try {
            // The managers and LoadingDialog receive an Activity, so any other context is
            // rejected; instanceof is false for null, so a missing context also ends here.
            if (!(mUniSDKInstance.getContext() instanceof Activity)) {
                onCallback(jsCallback, false, -1, "初始化异常,当前页面不存在!");
                return;
            }
            if (TextUtils.isEmpty(_param)) {
                onCallback(jsCallback, false, -1, "初始化异常,入参错误!");
                return;
            }
            final Activity act = (Activity) mUniSDKInstance.getContext();
            // isFinishing catches a page that is already closing, so no SDK work starts against
            // it.
            if (act == null || act.isFinishing()) {
                onCallback(jsCallback, false, -1, "初始化异常,页面已关闭!");
                return;
            }
            final String channelNo;
            final String orderNo;
            final String host;
            final int isRetry;
            final int loginType;
            try {
                // A missing key makes json.get return null, and getAsString then throws
                // NullPointerException; a non-object root makes getAsJsonObject throw. The catch
                // below turns both into the same input error.
                JsonObject json = new JsonParser().parse(_param).getAsJsonObject();
                channelNo = json.get("channelNo").getAsString();
                orderNo = json.get("orderNo").getAsString();
                host = json.get("host").getAsString();
                // Gson's getAsInt also parses a string primitive, so "1" counts the same as 1.
                int retry = json.get("isRetry").getAsInt();
                // Any value other than 1, for example 0 or 2, becomes 0 and means a fresh login
                // rather than a retry.
                if (retry == 1) {
                    isRetry = 1;
                } else {
                    isRetry = 0;
                }
                loginType = json.get("loginType").getAsInt();
            } catch (Throwable e) {
                e.printStackTrace();
                onCallback(jsCallback, false, -1, "初始化异常,入参错误!");
                return;
            }
            // Keys that are present but hold "" get past parsing, so they are checked here; all
            // three share one message.
            if (TextUtils.isEmpty(channelNo)) {
                onCallback(jsCallback, false, -1, "初始化异常,入参缺失!");
                return;
            }
            if (TextUtils.isEmpty(orderNo)) {
                onCallback(jsCallback, false, -1, "初始化异常,入参缺失!");
                return;
            }
            if (TextUtils.isEmpty(host)) {
                onCallback(jsCallback, false, -1, "初始化异常,入参缺失!");
                return;
            }
            // The host is set before the switch, so it is configured before either manager runs;
            // an unknown loginType still reaches this call first.
            QQSdkConfig.init(host);
            // loginType 1 routes to LoginByOrderManager and 2 to LoginByOuterOrderManager; any
            // other value, for example 3, reports a parameter error.
            switch (loginType) {
                case 1:
                    // Each branch passes the same activity, channel number and order number and
                    // only picks retryLogin or startLogin, so the two calls differ only in the
                    // flag.
                    if (isRetry == 1) {
                        //重试
                        LoginByOrderManager.retryLogin(act, channelNo, orderNo, new LoginByOrderManager.Callback() {
                            @Override
                            public void onComplete() {

                                // Success always reports code 0 with an empty message, so JS tells
                                // the outcome from the success flag.
                                onCallback(jsCallback, true, 0, "");
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                int errCodeInt;
                                try {
                                    // The managers report errCode as a String; a non-numeric value
                                    // such as "E01", or null, throws NumberFormatException and
                                    // falls back to -1.
                                    errCodeInt = Integer.parseInt(errCode);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    errCodeInt = -1;
                                }
                                onCallback(jsCallback, false, errCodeInt, errMsg);
                            }
                        });
                    } else {
                        LoginByOrderManager.startLogin(act, channelNo, orderNo, new LoginByOrderManager.Callback() {
                            @Override
                            public void onComplete() {

                                onCallback(jsCallback, true, 0, "");
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                int errCodeInt;
                                try {
                                    errCodeInt = Integer.parseInt(errCode);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    errCodeInt = -1;
                                }
                                onCallback(jsCallback, false, errCodeInt, errMsg);
                            }
                        });
                    }
                    break;
                // The outer-order branch mirrors case 1, with the same callback shape and the same
                // errCode conversion, but uses LoginByOuterOrderManager's own Callback type.
                case 2:
                    if (isRetry == 1) {
                        //重试
                        LoginByOuterOrderManager.retryLogin(act, channelNo, orderNo, new LoginByOuterOrderManager.Callback() {
                            @Override
                            public void onComplete() {

                                onCallback(jsCallback, true, 0, "");
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                int errCodeInt;
                                try {
                                    errCodeInt = Integer.parseInt(errCode);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    errCodeInt = -1;
                                }
                                onCallback(jsCallback, false, errCodeInt, errMsg);
                            }
                        });
                    } else {
                        LoginByOuterOrderManager.startLogin(act, channelNo, orderNo, new LoginByOuterOrderManager.Callback() {
                            @Override
                            public void onComplete() {

                                onCallback(jsCallback, true, 0, "");
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                int errCodeInt;
                                try {
                                    errCodeInt = Integer.parseInt(errCode);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    errCodeInt = -1;
                                }
                                onCallback(jsCallback, false, errCodeInt, errMsg);
                            }
                        });
                    }
                    break;
                default:
                    onCallback(jsCallback, false, -1, "初始化异常,参数错误!");
                    break;
            }
        } catch (Throwable e) {
            // Anything thrown during setup, such as an exception from QQSdkConfig.init or a
            // manager call, is reported as a general failure instead of reaching the JS bridge.
            e.printStackTrace();
            onCallback(jsCallback, false, -1, "初始化异常!");
            return;
        }
    }

    /**
     * 预热
     *
     * @param _param JSON 入参：host 域名, goodsId 商品ID, gameId 游戏ID, businessNo 业务号,
     *               gameAccount 游戏账号, gamePassword 游戏密码
     */
    @UniJSMethod(uiThread = true)
    public void preHeat(String _param, UniJSCallback jsCallback) {
        try {
            if (!(mUniSDKInstance.getContext() instanceof Activity)) {
                onCallback(jsCallback, false, -1, "初始化异常,当前页面不存在!");
                return;
            }
            if (TextUtils.isEmpty(_param)) {
                onCallback(jsCallback, false, -1, "初始化异常,入参错误!");
                return;
            }
            final Activity act = (Activity) mUniSDKInstance.getContext();
            if (act == null || act.isFinishing()) {
                onCallback(jsCallback, false, -1, "初始化异常,页面已关闭!");
                return;
            }
            // All six keys must be present for parsing to succeed, but only host is later checked
            // for emptiness; empty goods or account values are passed on as they are.
            final String host, goodsId, gameId, businessNo, gameAccount, gamePassword;
            try {
                JsonObject json = new JsonParser().parse(_param).getAsJsonObject();
                host = json.get("host").getAsString();
                goodsId = json.get("goodsId").getAsString();
                gameId = json.get("gameId").getAsString();
                businessNo = json.get("businessNo").getAsString();
                gameAccount = json.get("gameAccount").getAsString();
                gamePassword = json.get("gamePassword").getAsString();
            } catch (Throwable e) {
                e.printStackTrace();
                onCallback(jsCallback, false, -1, "初始化异常,入参错误!");
                return;
            }
            if (TextUtils.isEmpty(host)) {
                onCallback(jsCallback, false, -1, "初始化异常,请设置域名!");
                return;
            }
            // The dialog is created before the SDK call so that the showLoading and dismissLoading
            // callbacks below can reach it.
            final LoadingDialog dialog = new LoadingDialog(act);
            // The host is set through the static init before a new qlmsdk instance is created to
            // start the listing.
            qlmsdk.init(host);
            // The SDK receives the parsed values under the same key names that the JS input used.
            HashMap<String, String> uploadGoodsInfo = new HashMap<>();
            uploadGoodsInfo.put("goodsId", goodsId);
            uploadGoodsInfo.put("gameId", gameId);
            uploadGoodsInfo.put("businessNo", businessNo);
            uploadGoodsInfo.put("gameAccount", gameAccount);
            uploadGoodsInfo.put("gamePassword", gamePassword);
            qlmsdk sdk = new qlmsdk();
            // The SDK drives the loading UI through showLoading and dismissLoading and reports the
            // outcome through onResult.
            sdk.startPutAway(act, uploadGoodsInfo, new qlmsdk.Callback() {
                @Override
                public void onResult(boolean success, String msg) {
                    L.w("test", "onResult " + success + "," + msg);

                    // The code is always 0 here; the SDK's success flag and message carry the
                    // outcome.
                    onCallback(jsCallback, success, 0, msg);
                }

                @Override
                public void showLoading() {
                    L.w("test", "showLoading ");
                    // Showing is skipped when the dialog has no window.
                    if (null != dialog.getWindow()) {
                        dialog.show("正在预热...");
                    }
                }

                @Override
                public void dismissLoading() {
                    L.w("test", "dismissLoading ");
                    // The same window check guards dismissal.
                    if (null != dialog.getWindow()) {
                        dialog.dismiss();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            onCallback(jsCallback, false, -1, "初始化异常!");
            return;
        }
    }


    /**
     * Every path in this module reports through here; for example, a failed check gives
     * {"success":false,"errCode":-1,"errMsg":"..."}.
     */
    private void onCallback(UniJSCallback jsCallback, boolean success, int code, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("success", success);
        obj.put("errCode", code);
        obj.put("errMsg", msg);
        jsCallback.invoke(obj);
    }


    @Override
    public void destroy() {
        // Only LoginByOrderManager is stopped on teardown; no call here reaches
        // LoginByOuterOrderManager or qlmsdk.
        LoginByOrderManager.stop();
    }
}
