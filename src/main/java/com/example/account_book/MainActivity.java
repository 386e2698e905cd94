package com.example.account_book;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.example.account_book.autoBill.AcessBilityServiceUtils;
import com.example.account_book.autoBill.AutoBillService;
import com.example.account_book.utils.Utils;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Hosts the Flutter UI and answers native calls from Dart on the "common_jizhang" channel. It also
 * turns notification taps into Dart calls.
 */
public class MainActivity extends FlutterActivity{

    public static MethodChannel methodChannel;
    public static AccessibilityService accessibilityService;


    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        // The channel is static and built only once per process, on the cached engine that outlives
        // each host. Each MainActivity sets the handler anew, so calls use the live activity as context.
        if(methodChannel == null){
            methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(),"common_jizhang");
        }
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                try {
                    switch (call.method) {
                        case "getChannel":
                            // Reads a channel label from the manifest meta-data of this app.
                            result.success(Utils.getAPPMetaData(MainActivity.this, "UMENG_CHANNEL"));
                            break;
                        case "getDeviceManufacturer":
                            result.success(Build.MANUFACTURER.toUpperCase());
                            break;
                        case "getProduct":
                            result.success(Build.MODEL.toUpperCase() + " " + Build.MANUFACTURER.toUpperCase());
                            break;
                        case "hasLayerPermission":
                            result.success(Settings.canDrawOverlays(MainActivity.this));
                            break;
                        case "openLayerPermission":
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            break;
                        case "checkAcessBilityService":
                            result.success(AcessBilityServiceUtils.isOwnServiceOpen(MainActivity.this));
                            break;
                        case "openAccessibilityService":
                            Intent accessIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivity(accessIntent);
                            break;
                        case "stopAccessibilityService":
                            // disableSelf needs Android 7.0. The field is cleared so that a
                            // repeated call does nothing.
                            if (accessibilityService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                accessibilityService.disableSelf();
                                accessibilityService = null;
                            }
                            break;
                        case "toast":
                            // The argument must be a non-empty String. A non-String value
                            // fails at the cast and ends in the catch.
                            if (call.arguments != null && !call.arguments.toString().isEmpty()) {
                                Toast.makeText(MainActivity.this, (String) call.arguments, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "showAppToast":
                            String arguments = (String) call.arguments;
                            Toast.makeText(MainActivity.this, arguments, Toast.LENGTH_SHORT).show();
                            break;
                        case "billNotification":
                            boolean hasPermission = Settings.canDrawOverlays(MainActivity.this);

                            // With overlay permission the bill is shown as the app's floating
                            // tip view. Without it, a system notification is posted instead.
                            if (hasPermission) {
                                openAppNotification(call); // 尝试展示右侧悬浮窗
                            } else {
                                openNotification(call); // 记账通知提醒
                            }
                            break;
                        case "startFs":
                            boolean isRunning = AutoBillService.isRunning;
                            break;
                        case "openAppNotification":
                            break;
                        case "dealNoLimitNotification":
                            break;
                        case "openNotificationSetting":
                            Intent settingIntent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            settingIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(settingIntent);
                            break;
                        case "openBgLimit":
                            String phoneType = Build.MODEL.toUpperCase();
                            String manufacturer = Build.MANUFACTURER.toUpperCase();

                            // The name is matched against either the manufacturer or the
                            // model. Both are upper-cased above to fit the literal.
                            if (manufacturer.contains("XIAOMI") || phoneType.contains("XIAOMI")) {
                                Intent miuiIntent = new Intent();
                                miuiIntent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                                miuiIntent.putExtra("package_name", getPackageName());
                                // The settings screen is opened only if some activity resolves
                                // the component. Without that check, startActivity would throw
                                // when the screen is absent.
                                if (getPackageManager().queryIntentActivities(miuiIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                                    startActivity(miuiIntent);
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "请按照引导前往设置", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "shengdian":
                            Intent shengdianIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                            startActivity(shengdianIntent);
                            break;
                        case "openAppStart": // 小米的APP自启管理
                            String appPhoneType = Build.MODEL.toUpperCase();
                            String appManufacturer = Build.MANUFACTURER.toUpperCase();
                            Intent appIntent = new Intent();

                            if (appManufacturer.contains("XIAOMI") || appPhoneType.contains("XIAOMI")) {
                                appIntent.setAction("miui.intent.action.OP_AUTO_START");
                                startActivity(appIntent);
                            } else {
                                Toast.makeText(MainActivity.this, "请按照引导前往设置", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "openWechatCustomerService":
                            IWXAPI msgApi = WXAPIFactory.createWXAPI(MainActivity.this, "WX_APP_ID_PLACEHOLDER");
                            int wxSdkVersion = msgApi.getWXAppSupportAPI();
                            // 先判断版本
                            if (wxSdkVersion >= com.tencent.mm.opensdk.constants.Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
                                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                                req.corpId = "WX_CORP_ID_PLACEHOLDER";// 企业 ID
                                req.url = "https://work.weixin.qq.com/kfid/KFID_PLACEHOLDER";
                                msgApi.sendReq(req);
                            }
                            break;
                    }

                } catch (Exception e) {
                    // Any exception from a case, such as a wrong argument type, ends here: it is
                    // logged and sent to Dart as the call's error.
                    Log.i("account_book", e.getMessage());
                    result.error("error", e.getMessage(), null);
                }
            }
        });

        IntentFilter screenFilter = new IntentFilter("openBillDetail");
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ContextCompat.registerReceiver(this, mScreenOReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // This key must equal DEFAULT_ENGINE_ID, which getCachedEngineId looks up.
        if (FlutterEngineCache.getInstance().get("jizhang_default_engine") == null) {
            FlutterEngineCache.getInstance().put("jizhang_default_engine", getFlutterEngine());
        }
    }

    private static final String DEFAULT_ENGINE_ID = "jizhang_default_engine";

    @Override
    public String getCachedEngineId() {
        // Returns null until onCreate has cached an engine. On the first launch FlutterActivity
        // therefore builds its own engine, and onCreate then stores it. Later activities attach to
        // that same engine.
        if (FlutterEngineCache.getInstance().get(DEFAULT_ENGINE_ID) == null) {
            return null;
        }
        return DEFAULT_ENGINE_ID;
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        // 当前 Activity 结束时，不销毁 FlutterEngine
        return false;
    }

    private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("openBillDetail")) {
                methodChannel.invokeMethod("screenOn", null);
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
            }
        }
    };

    private void openNotification(MethodCall call) {
        String CHANNEL_ID;
        String CHANNEL_NAME;
        String desc;

        Intent intent = new Intent(this, MainActivity.class);

        if (call.arguments != null) {
            Map<String, Object> notificationMap = (Map<String, Object>) call.arguments;
            String action = "";
            if(notificationMap.containsKey("action")){
                action = (String) notificationMap.get("action");
            }
            if (action == null || "".equals(action)) { //不是特殊的通知
                // 通过Key获取到值
                String price = (String) notificationMap.get("price");

                if(notificationMap.containsKey("category")){
                    // A leading minus is stripped for display, so "-12.50" shows as "12.50".
                    // payTime must arrive as a Long in epoch milliseconds. A missing price or a
                    // payTime of another type throws, and the outer catch only logs it.
                    desc = "金额：" + price.replace("-", "") + "元，" + " 类别：" + notificationMap.get("category") + "，" + " 时间：" + new SimpleDateFormat("MM月dd日").format(new Date((Long) notificationMap.get("payTime"))) + "，" + " 项目:" + notificationMap.get("priceDesc") + "，" + " 点击查看详情";
                }else{
                    desc = "金额：" + price.replace("-", "") + "元，" + " 时间：" + new SimpleDateFormat("MM月dd日").format(new Date((Long) notificationMap.get("payTime"))) + "，" + " 查询分类失败，请确认分类，" + " 点击查看详情";
                }

                // The cast needs an Integer. Flutter's standard codec sends small whole numbers
                // that way but sends larger ones as Long.
                int id = (int) notificationMap.get("id");
                // onResume reads these extras and forwards the bill id to Dart.
                intent.putExtra("action", "openBillDetail");
                intent.putExtra("id", id);
            }else if ("no_auto_record_count".equals(action)) {
                desc = "自动记账次数已达上限，永久会员一折特惠中，点此购买";
                intent.putExtra("action", "openVip");
            }else{
                desc = "您有一笔新的账单，请查看";
            }
        } else {
            desc = "您有一笔新的账单，请查看";
        }


        // Tapping the notification clears the task and starts a fresh MainActivity. Its onCreate
        // sees the existing static channel and does not rebuild it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every bill notification shares one
        // PendingIntent. Tapping any of them delivers the extras of the latest call.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        CHANNEL_ID = "xiguaijizhang_id";
        CHANNEL_NAME = "点击进入设置悬浮弹窗";
        int channelImportance = NotificationManager.IMPORTANCE_HIGH;
        // Returns null below Android 8.0. NotificationCompat ignores the channel id there.
        CHANNEL_ID = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME, channelImportance);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("已自动记账：")
                .setContentText(desc)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Below Android 13 the permission does not exist and needs no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.i("account_book", "没有权限");
        } else {
            // The fixed id 100 makes each new bill replace the previous notification rather than
            // stack with it.
            notificationManager.notify(100, builder.build());
        }
    }

    private void openAppNotification(MethodCall call) {
        String action = "";
        String billData = "";
        String category = "";
        String assets = "";
        String categoryIcon = "";
        String autoRecordSource = "";

        if (call.arguments != null) {
            Map<String, Object> notificationMap = (Map<String, Object>) call.arguments;

            if(notificationMap.containsKey("action")){
                action = (String) notificationMap.get("action");
            }
            // An ordinary bill passes an empty or null action along with its fields. Special
            // actions fall through with empty bill fields, and "no_auto_record_count" is renamed
            // to "openVip".
            if (action == null || "".equals(action)) { //不是特殊的通知
                billData = (String) notificationMap.get("billData");
                category = (String) notificationMap.get("category");
                assets = (String) notificationMap.get("assets");
                categoryIcon = (String) notificationMap.get("categoryIcon");
                autoRecordSource = (String) notificationMap.get("autoRecordSource");
                MyApplication myApplication = (MyApplication) this.getApplication();
                myApplication.showTipView(action, billData, category, assets, categoryIcon, autoRecordSource);
                return;
            }

            if ("no_auto_record_count".equals(action)) {
                action = "openVip";
            }
        }

        MyApplication myApplication = (MyApplication) this.getApplication();
        myApplication.showTipView(action, billData, category, assets, categoryIcon, autoRecordSource);
    }

    // 低于 Android 8.0 时没有通知渠道，返回 null
    private String createNotificationChannel(String channelID, String channelNAME,int level) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelID, channelNAME, level);
            manager.createNotificationChannel(channel);
            return channelID;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mScreenOReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);

        // Setting the intent first lets onResume see the new extras. Any incoming intent that
        // carries a data Uri is reported to Dart as a payment success.
        if (intent.getData() != null) {
            methodChannel.invokeMethod("paySuccess", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = this.getIntent();
        if (intent != null) {
            String action = intent.getStringExtra("action");
            if ("openBillDetail".equals(action)) {
                // The extra is blanked so that a later resume of the same intent does not reopen
                // the bill. A missing id is sent as -1.
                intent.putExtra("action", "");
                int id = intent.getIntExtra("id", -1);
                methodChannel.invokeMethod("openBillDetail", id);
            } else if ("openVip".equals(action)) {
                intent.putExtra("action", "");
                methodChannel.invokeMethod("openVip", null);
            }
            // This clears the intent's own action, not the "action" extra checked above.
            intent.setAction("");
        }
    }
}
