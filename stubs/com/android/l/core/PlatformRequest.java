// Replaces the maker's SDK networking, shared by the login managers and qlmsdk: posts a JSON body to
// http://host + path off the main thread and answers on the main thread with the reply's code and msg.
package com.android.l.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PlatformRequest {
    /** The code given when no reply came; it is not a number. */
    public static final String NO_REPLY = "NO_REPLY";

    public interface Reply {
        void onReply(String code, String msg);
    }

    public static void post(String host, String path, Map<String, ?> body, Reply reply) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + path).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
                    String code = answer.get("code").getAsString();
                    String msg = answer.get("msg").getAsString();
                    main.post(() -> reply.onReply(code, msg));
                }
            } catch (Exception e) {
                main.post(() -> reply.onReply(NO_REPLY, e.toString()));
            }
        }).start();
    }
}
