package com.android.qsdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the uni-app host's part for one call: -Dmethod names the @UniJSMethod method, -Dparam its JSON.
 * Prints each answer that reaches JS, then destroys the module as the host does when the page closes.
 */
@RunWith(RobolectricTestRunner.class)
public class QLoginToolExample {

    @Test
    public void run() throws Exception {
        Activity page = Robolectric.setupActivity(Activity.class);
        QLoginTool module = new QLoginTool();
        module.mUniSDKInstance = new UniSDKInstance(page);
        // getMethod finds only a public method taking (String, UniJSCallback); an unset -Dmethod
        // throws NullPointerException, an unknown name NoSuchMethodException.
        Method method = QLoginTool.class.getMethod(System.getProperty("method"), String.class, UniJSCallback.class);
        // Any public method of that shape can be found, so this keeps the run to methods JS may
        // call.
        assertNotNull("not a @UniJSMethod", method.getAnnotation(UniJSMethod.class));
        List<Object> answers = new ArrayList<>();
        UniJSCallback callback = data -> {
            System.out.println(data);
            answers.add(data);
        };
        method.invoke(module, System.getProperty("param"), callback);
        // Replies are posted to the main looper and run only while it is idled here; waits up to 8
        // s for the first.
        for (long end = System.currentTimeMillis() + 8000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        module.destroy();
    }
}
