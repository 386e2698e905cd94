package com.example.account_book;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The start (see README): MyApplication, then MainActivity from its launcher intent. It plays the
 * Dart side for the calls in -Dcalls ("method" or "method:text", space-separated), printing each
 * reply and each call that the app sends to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        int printed = 0;
        for (String call : System.getProperty("calls", "getChannel getProduct").trim().split("\\s+")) {
            String[] methodAndText = call.split(":", 2);
            Object reply = dart.callFromDart("common_jizhang", methodAndText[0], methodAndText.length > 1 ? methodAndText[1] : null);
            System.out.println("Dart -> app: " + call + ", reply: " + reply);
            for (; printed < dart.sentToDart.size(); printed++) {
                System.out.println("app -> Dart: " + dart.sentToDart.get(printed));
            }
        }
    }
}
