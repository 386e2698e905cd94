/*
 * Robolectric tests of MainActivity's method channel. Each test plays Dart through the engine's
 * messenger, then checks the replies, the started activities, toasts, notifications and overlay
 * tips, and the calls the app sends back. startApp builds a fresh activity before each test.
 * bill() and the tip map feed both the notification and the tip, and tap() replays their intents
 * through a new MainActivity.
 */
package com.example.account_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * The cached engine's messenger; its sentToDart list records each call the app sends to Dart
     * and prints them as method(arguments), e.g. "[openVip(null)]".
     */
    private BinaryMessenger dart;

    @Before
    public void startApp() {
        // The channel is static: each test's app gets it anew, on the engine that stays cached.
        MainActivity.methodChannel = null;
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Clearing after setup leaves in sentToDart only what the test's own steps cause.
        dart.sentToDart.clear();
    }

    private Object call(String method, Object arguments) {
        // Plays a Dart-side call on the channel common_jizhang and returns the app's reply.
        return dart.callFromDart("common_jizhang", method, arguments);
    }

    private String sent() {
        return dart.sentToDart.toString();
    }

    private Intent nextStarted() {
        // Takes the oldest unread started intent, or null; each read consumes it, so an intent
        // left unread would show up in a later check.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * price is negative as Dart sends it, and the texts show it unsigned, "-12.50" as "12.50元"; id
     * 7 comes back in openBillDetail(7) after a tap.
     */
    private static Map<String, Object> bill(String action) {
        Map<String, Object> bill = new HashMap<>();
        bill.put("action", action);
        bill.put("price", "-12.50");
        bill.put("payTime", 1700049600000L); // 11月15日
        bill.put("priceDesc", "美团订单");
        bill.put("id", 7);
        return bill;
    }

    @Test
    public void channelAndDevice() {
        assertEquals("official", call("getChannel", null));
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Mi 9");
        // getDeviceManufacturer upper-cases the maker; getProduct gives model then maker, both
        // upper-cased, with one space.
        assertEquals("XIAOMI", call("getDeviceManufacturer", null));
        assertEquals("MI 9 XIAOMI", call("getProduct", null));
    }

    @Test
    public void permissionsAndSettingsScreens() {
        assertEquals(false, call("hasLayerPermission", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("hasLayerPermission", null));
        call("openLayerPermission", null);
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // "package:" plus this app's package makes the settings screen open on this app.
        assertEquals("package:com.example.account_book", intent.getDataString());

        assertEquals(false, call("checkAcessBilityService", null));
        // The colon-separated form the platform stores, with this app's service in short form
        // after another one, so the check must scan the whole list.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:com.example.account_book/.autoBill.AutoBillService");
        assertEquals(true, call("checkAcessBilityService", null));
        // Dropping the own entry turns the answer back to false: each call reads the setting
        // afresh.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Service");
        assertEquals(false, call("checkAcessBilityService", null));
        call("openAccessibilityService", null);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

        call("openNotificationSetting", null);
        intent = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.example.account_book", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        call("shengdian", null);
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, nextStarted().getAction());
    }

    @Test
    public void xiaomiScreensAndOtherMakersToast() {
        // With this maker both calls only toast the guide text and start nothing: two toasts, no
        // intent.
        ShadowBuild.setManufacturer("Huawei");
        call("openBgLimit", null);
        call("openAppStart", null);
        assertNull(nextStarted());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请按照引导前往设置", ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("Xiaomi");
        call("openAppStart", null);
        // For this maker the auto-start intent is started with no resolve check, while the
        // background-limit screen starts only when the package manager resolves it.
        assertEquals("miui.intent.action.OP_AUTO_START", nextStarted().getAction());
        call("openBgLimit", null); // no activity resolves the power keeper screen
        assertNull(nextStarted());
        Intent bgLimit = new Intent().setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        ResolveInfo powerKeeper = new ResolveInfo();
        powerKeeper.activityInfo = new android.content.pm.ActivityInfo();
        powerKeeper.activityInfo.packageName = "com.miui.powerkeeper";
        powerKeeper.activityInfo.name = "com.miui.powerkeeper.ui.HiddenAppsConfigActivity";
        // A ResolveInfo for that exact component makes the intent resolve; the started intent
        // carries this app's package under "package_name".
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bgLimit, powerKeeper);
        call("openBgLimit", null);
        assertEquals("com.example.account_book", nextStarted().getStringExtra("package_name"));
        // Still two: this maker's branches toast nothing, not even when the screen didn't resolve.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void toasts() {
        // An empty text shows no toast at all.
        call("toast", "");
        assertNull(ShadowToast.getLatestToast());
        call("toast", "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        call("showAppToast", "同步完成");
        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());
    }

    private Notification postedNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // null when nothing was posted, so the permission case can assert it; otherwise the list's
        // first entry.
        return posted.isEmpty() ? null : posted.get(0);
    }

    private String notificationText() {
        return postedNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps the notification or tip: a new MainActivity starts from its intent, and resumes once more later. */
    private void tap(Intent intent) {
        Robolectric.buildActivity(MainActivity.class, intent).setup().pause().resume();
    }

    @Test
    public void billNotificationAndItsTap() {
        call("billNotification", bill(""));
        assertNull("no notification without POST_NOTIFICATIONS", postedNotification());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Map<String, Object> bill = bill("");
        // With a category the text lists amount, category, time and description. Without one, as
        // with bill(null) below, it drops category and description and asks to confirm the
        // category; a null action is handled like an empty one.
        bill.put("category", "餐饮");
        call("billNotification", bill);
        assertEquals("金额：12.50元， 类别：餐饮， 时间：11月15日， 项目:美团订单， 点击查看详情", notificationText());
        call("billNotification", bill(null));
        assertEquals("金额：12.50元， 时间：11月15日， 查询分类失败，请确认分类， 点击查看详情", notificationText());

        // getSavedIntent is the intent inside the notification's PendingIntent; starting
        // MainActivity from it sends openBillDetail with the bill id.
        tap(shadowOf(postedNotification().contentIntent).getSavedIntent());
        assertEquals("[openBillDetail(7)]", sent());

        dart.sentToDart.clear();
        // This action gives the offer text, and its tap sends openVip with no argument.
        call("billNotification", bill("no_auto_record_count"));
        assertEquals("自动记账次数已达上限，永久会员一折特惠中，点此购买", notificationText());
        tap(shadowOf(postedNotification().contentIntent).getSavedIntent());
        assertEquals("[openVip(null)]", sent());

        call("billNotification", bill("other"));
        assertEquals("您有一笔新的账单，请查看", notificationText());
    }

    private List<View> tipViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        // Only the bill_tip_view layout holds R.id.amount, so the activity's own window is
        // filtered out; the offer tip uses that layout too.
        return windowManager.getViews().stream().filter(view -> view.findViewById(R.id.amount) != null).collect(Collectors.toList());
    }

    private String tipText(int id) {
        return ((TextView) tipViews().get(0).findViewById(id)).getText().toString();
    }

    @Test
    public void billTipViewWithOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        Map<String, Object> tip = new HashMap<>();
        // billData is a JSON string, unlike bill()'s flat map: the tip reads price, payTime,
        // priceDesc and id from it, and category, assets and source from the map.
        tip.put("billData", "{\"price\":\"-12.50\",\"payTime\":1700049600000,\"priceDesc\":\"美团订单\",\"id\":7}");
        tip.put("category", "餐饮");
        tip.put("assets", "微信");
        tip.put("autoRecordSource", "美团");
        call("billNotification", tip);
        assertEquals("已自动记账", tipText(R.id.title));
        assertEquals("12.50元", tipText(R.id.amount));
        assertEquals("餐饮", tipText(R.id.category));
        assertEquals("11月15日", tipText(R.id.time));
        assertEquals("美团订单", tipText(R.id.desc));
        assertEquals("微信 美团", tipText(R.id.otherInfo));

        // The offer reaches showTipView as action "openVip", the only action that gives this
        // title, and needs no billData.
        call("billNotification", bill("no_auto_record_count"));
        List<View> views = tipViews();
        assertEquals("a new tip replaces the one shown", 1, views.size());
        assertEquals("自动记账次数已达上限，永久会员一折特惠中，点此购买", tipText(R.id.title));
        // The click removes the tip and starts MainActivity; nextStarted() hands that intent to
        // tap().
        views.get(0).performClick();
        assertTrue(tipViews().isEmpty());
        tap(nextStarted());
        assertEquals("[openVip(null)]", sent());

        dart.sentToDart.clear();
        call("billNotification", tip);
        tipViews().get(0).performClick();
        tap(nextStarted());
        assertEquals("[openBillDetail(7)]", sent());
    }

    @Test
    public void paySuccessAndScreenOn() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jizhang://pay?result=ok")));
        app.sendBroadcast(new Intent("openBillDetail").setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so idle() delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[paySuccess(null), screenOn(null)]", sent());
        controller.pause().stop().destroy();
        app.sendBroadcast(new Intent("openBillDetail").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unregistered with the activity", 2, dart.sentToDart.size());
    }

    @Test
    public void cachedEngineOutlivesActivities() {
        MainActivity first = controller.get();
        // The engine is cached under "jizhang_default_engine"; a second activity reuses it and the
        // static channel.
        assertSame(first.getFlutterEngine(), FlutterEngineCache.getInstance().get("jizhang_default_engine"));
        io.flutter.plugin.common.MethodChannel channel = MainActivity.methodChannel;
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(first.getFlutterEngine(), second.get().getFlutterEngine());
        assertSame(channel, MainActivity.methodChannel);
        controller.pause().stop().destroy();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("billNotification", bill(""));
        // With the first activity destroyed, the channel's calls reach the second: the
        // notification's PendingIntent is built with its context.
        assertSame("the live activity answers", second.get(), shadowOf(postedNotification().contentIntent).getSavedContext());
        second.pause().stop().destroy();
        assertEquals("official", call("getChannel", null));
    }

    @Test
    public void acceptedCallsWithoutWork() {
        // Each of these four methods answers null, starts no activity and sends nothing to Dart.
        for (String method : new String[]{"startFs", "openAppNotification", "dealNoLimitNotification", "openWechatCustomerService"}) {
            assertNull(call(method, null));
        }
        assertNull("WeChat is absent: no request", nextStarted());
        assertTrue(dart.sentToDart.isEmpty());
    }
}
