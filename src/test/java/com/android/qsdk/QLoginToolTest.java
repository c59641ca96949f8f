/*
 * Drives QLoginTool's login and preHeat on a Robolectric Activity against a local PlatformServer
 * that knows one order, c1:o1. Each test builds the JSON param, calls the module with a callback
 * that collects answers, runs the main looper until an answer arrives, and then checks success,
 * errCode and errMsg. System.out is redirected into serverOutput before the server starts, so each
 * request the server prints (path, a space, then the body) can be inspected. The input-mistake
 * tests check answers without running the looper, so they expect those answers synchronously.
 */
package com.android.qsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class QLoginToolTest {
    private final QLoginTool module = new QLoginTool();
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * The cast expects the module to answer with a fastjson JSONObject; any other type throws
     * inside the callback.
     */
    private final UniJSCallback callback = data -> answers.add((JSONObject) data);
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    /**
     * Kept before setUp replaces System.out, so tearDown can put it back.
     */
    private final PrintStream stdout = System.out;
    private HttpServer server;
    private String host;
    private Activity page;

    @Before
    public void setUp() throws Exception {
        // Autoflush makes each server println land in the buffer at once. The redirect comes
        // before the server starts so that no request line is missed.
        System.setOut(new PrintStream(serverOutput, true, "UTF-8"));
        // Port 0 takes a free port. Only c1:o1 is known, so orderNo o2 gets code 1001 and "unknown
        // order".
        server = PlatformServer.start(0, List.of("c1:o1"));
        host = "localhost:" + server.getAddress().getPort();
        page = Robolectric.setupActivity(Activity.class);
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setOut(stdout);
    }

    /**
     * The JSON is concatenated without escaping, so the values must not contain quotes. For
     * example, ("o1", "localhost:5000", 0, 1) gives
     * {"channelNo":"c1","orderNo":"o1","host":"localhost:5000","isRetry":0,"loginType":1}.
     */
    private String loginParam(String orderNo, String host, int isRetry, int loginType) {
        return "{\"channelNo\":\"c1\",\"orderNo\":\"" + orderNo + "\",\"host\":\"" + host
                + "\",\"isRetry\":" + isRetry + ",\"loginType\":" + loginType + "}";
    }

    /**
     * The preHeat test checks that each of these fields, including the empty gamePassword, reaches
     * the server body unchanged.
     */
    private String preHeatParam(String host) {
        return "{\"host\":\"" + host + "\",\"goodsId\":\"g1\",\"gameId\":\"7\",\"businessNo\":\"b1\","
                + "\"gameAccount\":\"acc\",\"gamePassword\":\"\"}";
    }

    /** Runs the main looper, as the host's page does, until JS has an answer or five seconds pass. */
    private void awaitAnswer() throws InterruptedException {
        // idle runs the tasks posted to the main thread, where PlatformRequest delivers replies,
        // and the sleep gives its network thread time to work. The loop stops at the first answer.
        // The five-second bound makes a test whose callback stays silent finish rather than hang.
        for (long end = System.currentTimeMillis() + 5000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The answer is removed, so the next call in the same test is again checked against exactly
     * one answer.
     */
    private void assertAnswer(boolean success, int errCode, String errMsg) {
        assertEquals(1, answers.size());
        JSONObject answer = answers.remove(0);
        assertEquals(success, answer.getBooleanValue("success"));
        assertEquals(errCode, answer.getIntValue("errCode"));
        assertEquals(errMsg, answer.getString("errMsg"));
    }

    /**
     * The socket closes on leaving the try, so nothing listens on that port when the module
     * connects, unless another process takes it first.
     */
    private String closedHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "localhost:" + socket.getLocalPort();
        }
    }

    @Test
    public void orderLoginOfKnownOrderSucceeds() throws Exception {
        module.login(loginParam("o1", host, 0, 1), callback);
        awaitAnswer();
        assertAnswer(true, 0, "");
    }

    @Test
    public void outerOrderLoginOfKnownOrderSucceeds() throws Exception {
        module.login(loginParam("o1", host, 0, 2), callback);
        awaitAnswer();
        assertAnswer(true, 0, "");
    }

    @Test
    public void unknownOrderAnswersTheServersCodeAndMessage() throws Exception {
        module.login(loginParam("o2", host, 0, 1), callback);
        awaitAnswer();
        assertAnswer(false, 1001, "unknown order");
    }

    /**
     * Each answer is awaited before the next call, so the request lines are in call order. isRetry
     * 1 must send retry true to both /order/login (loginType 1) and /outerOrder/login (loginType
     * 2), while isRetry 2 must send retry false.
     */
    @Test
    public void onlyIsRetryOneSendsARetry() throws Exception {
        module.login(loginParam("o1", host, 1, 1), callback);
        awaitAnswer();
        assertAnswer(true, 0, "");
        module.login(loginParam("o1", host, 1, 2), callback);
        awaitAnswer();
        assertAnswer(true, 0, "");
        module.login(loginParam("o1", host, 2, 1), callback);
        awaitAnswer();
        assertAnswer(true, 0, "");
        String[] requests = serverOutput.toString("UTF-8").split("\n");
        assertTrue(requests[0].startsWith("/order/login") && requests[0].contains("\"retry\":true"));
        assertTrue(requests[1].startsWith("/outerOrder/login") && requests[1].contains("\"retry\":true"));
        assertTrue(requests[2].contains("\"retry\":false"));
    }

    @Test
    public void loginReportsInputMistakes() throws Exception {
        // An application Context instead of an Activity is expected to give the "page does not
        // exist" answer.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        module.login(loginParam("o1", host, 0, 1), callback);
        assertAnswer(false, -1, "初始化异常,当前页面不存在!");
        module.mUniSDKInstance = new UniSDKInstance(page);
        module.login("", callback);
        assertAnswer(false, -1, "初始化异常,入参错误!");
        module.login("[1]", callback);
        assertAnswer(false, -1, "初始化异常,入参错误!");
        // With isRetry absent, the expected answer is the same input error as for an empty string
        // or a JSON array.
        module.login("{\"channelNo\":\"c1\",\"orderNo\":\"o1\",\"host\":\"" + host + "\",\"loginType\":1}", callback);
        assertAnswer(false, -1, "初始化异常,入参错误!");
        module.login(loginParam("", host, 0, 1), callback);
        assertAnswer(false, -1, "初始化异常,入参缺失!");
        module.login(loginParam("o1", "", 0, 1), callback);
        assertAnswer(false, -1, "初始化异常,入参缺失!");
        module.login(loginParam("o1", host, 0, 3), callback);
        assertAnswer(false, -1, "初始化异常,参数错误!");
        // The finished page must give a different message from the one for a missing page.
        page.finish();
        module.login(loginParam("o1", host, 0, 1), callback);
        assertAnswer(false, -1, "初始化异常,页面已关闭!");
    }

    @Test
    public void noReplyGivesErrCodeMinusOne() throws Exception {
        // With no listener, PlatformRequest answers the non-numeric code NO_REPLY. The test
        // expects the module to turn this into errCode -1.
        module.login(loginParam("o1", closedHost(), 0, 2), callback);
        awaitAnswer();
        assertEquals(-1, answers.get(0).getIntValue("errCode"));
        assertFalse(answers.get(0).getBooleanValue("success"));
    }

    @Test
    public void destroyDuringOrderLoginLeavesTheCallbackSilent() throws Exception {
        module.login(loginParam("o1", host, 0, 1), callback);
        // destroy runs before the looper delivers the reply. The request still reaches the server,
        // but no answer may follow, so awaitAnswer here waits the full five seconds.
        module.destroy();
        awaitAnswer();
        assertTrue(serverOutput.toString("UTF-8").contains("/order/login"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void preHeatHandsTheGoodsToTheServerWhileLoadingShows() throws Exception {
        module.preHeat(preHeatParam(host), callback);
        // The loading dialog must already be showing when preHeat returns, before any reply is
        // handled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在预热...", shadowOf(dialog.getWindow().getDecorView()).innerText());
        awaitAnswer();
        // The stub dismisses the loading dialog before it reports the result, so the dialog is
        // closed by the time the answer arrives.
        assertFalse(dialog.isShowing());
        assertAnswer(true, 0, "goods put away");
        String request = serverOutput.toString("UTF-8");
        for (String field : new String[] {"\"goodsId\":\"g1\"", "\"gameId\":\"7\"", "\"businessNo\":\"b1\"",
                "\"gameAccount\":\"acc\"", "\"gamePassword\":\"\""}) {
            assertTrue(field, request.contains(field));
        }
    }

    @Test
    public void preHeatWithNoReplyFailsWithErrCodeZero() throws Exception {
        // The same failure to connect that gives errCode -1 for login must give errCode 0 for
        // preHeat, and the dialog must still be dismissed.
        module.preHeat(preHeatParam(closedHost()), callback);
        awaitAnswer();
        assertEquals(0, answers.get(0).getIntValue("errCode"));
        assertFalse(answers.get(0).getBooleanValue("success"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void preHeatReportsInputMistakes() {
        // A param with only host is expected to be an input error, and an empty host gets its own
        // message. Both answers must come back without running the looper.
        module.preHeat("{\"host\":\"" + host + "\"}", callback);
        assertAnswer(false, -1, "初始化异常,入参错误!");
        module.preHeat(preHeatParam(""), callback);
        assertAnswer(false, -1, "初始化异常,请设置域名!");
    }
}
