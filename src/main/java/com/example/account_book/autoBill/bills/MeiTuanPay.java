/*
 * Reads an order page from another app through its accessibility node tree and, once it finds an
 * amount, sends one bill (signed price, description, time, order id, source tag) to the method
 * channel on MainActivity. dealMeiTuanBill picks the page kind in order: by the order-detail
 * subtitle view id, then by the first few leaf texts gathered by lookForRange, then by status
 * labels anywhere in the page texts. The static canRecord flag lets one bill through and then
 * blocks further sends until an unrecognised page, a missing price or an exception clears it. When
 * neither a time nor an order id is visible, sendNotification asks the user to scroll, tried at
 * most once per instance.
 */
package com.example.account_book.autoBill.bills;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.example.account_book.MainActivity;
import com.example.account_book.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeiTuanPay extends BasePay{
    /**
     * Signed amount text: "-" for spending, "+" for a refund; cleared at the start of each call.
     */
    String price;
    String desc;
    String time;
    /**
     * Empty rather than null when the page gives no id; the empty value counts as missing in the
     * time-and-id check.
     */
    String orderId = "";

    /**
     * Static, so one flag is shared by all instances; true means the current page was already sent
     * and later events skip it until something resets the flag.
     */
    static Boolean canRecord = false; // 保护机制，防止出现多次发包的问题
    Boolean hasTipUser = false; // 是否提示过用户 只提示一次
    /**
     * 美团交易分为以下几种状态
     * 1，商品待准备(只要存在子标题 商品待准备 就认为是有效订单)
     * 2，商品已送达(只要存在子标题 商品已送达 就认为是有效订单)
     * 3，已消费（只要有子标题 已使用 就认为是有效订单）
     * 4，订单已完成 (有子标题 订单已完成 才认为是有效订单)
     * */
    public void dealMeiTuanBill(AccessibilityNodeInfo accessibilityNodeInfo, Service service)
    {
        // Any exception, such as an index past the end of allInfos when a label is the last text,
        // lands in the catch, which clears canRecord so a later event can try again.
        try {
            // lookForRange stops once the list holds five texts, so without this clear a later
            // call would add no new texts and classify the page from stale ones.
            rangeTexts.clear(); // 先清空一下
            // Each event reads its bill from the page shown, never from an earlier bill.
            price = null; time = null; orderId = "";
            // 订单详情页的子标题
            List<AccessibilityNodeInfo> orderTips = accessibilityNodeInfo.findAccessibilityNodeInfosByViewId("com.sankuai.meituan:id/order_detail_title");
            // A subtitle view marks an order detail page; its text only decides whether an order
            // id is read.
            if(orderTips.size() > 0){
                if(canRecord == false){
                    lookForAll(accessibilityNodeInfo);
                    String orderStatus = orderTips.get(orderTips.size() -1).getText().toString(); // 应该是取最后那个 子标题
                    // 按 合计、实付总额、实付 的顺序取金额
                    int pos = allInfos.indexOf("合计");
                    int pos1 = allInfos.indexOf("实付总额");
                    int pos2 = allInfos.indexOf("实付");
                    if(pos != -1){
                        // The amount is the text right after the label, e.g. texts ["合计", "¥25.5"]
                        // give "25.5".
                        price = allInfos.get(pos + 1).replace("¥","");
                    }else if(pos1 != -1) {
                        // Here the amount is two texts after the label and no "¥" is stripped, so
                        // a leftover sign makes parseDouble in sendFlutter reject the bill.
                        price = allInfos.get(pos1 + 2);
                    }else if(pos2 != -1) {
                        price = allInfos.get(pos2 + 1).replace("¥","");
                    }
                    // orderId stays empty unless the page gives it here.
                    if("已使用".equals(orderStatus)){ // 只有到使用了才计算orderId
                        int orderIdPos = allInfos.indexOf("订单信息");
                        if(orderIdPos != -1){
                            // The id is the fourth text after "订单信息", so it depends on a fixed
                            // count of texts between them.
                            orderId = allInfos.get(orderIdPos + 4);
                        }
                    }
                    // No amount found: canRecord stays false and a later event can retry.
                    if(TextUtils.isEmpty(price)){
                        canRecord = false;
                        return;
                    }else {
                        // Spending is stored negative, e.g. "25.5" becomes "-25.5".
                        price = "-"+price;
                        if(allInfos.indexOf("下单时间") != -1){
                            time = allInfos.get(allInfos.indexOf("下单时间") + 1);
                        }
                        // With neither time nor order id nothing is sent and canRecord stays
                        // false, so a later event after the user scrolls can still record the
                        // bill.
                        if(TextUtils.isEmpty(time) && TextUtils.isEmpty(orderId)){
                            if(hasTipUser == false){
                                sendNotification(service);
                                hasTipUser = true;
                            }
                        }else{
                            // Set before sending so only this event records the page.
                            canRecord = true;
                            // With an order id but no page time, the current moment stands in,
                            // formatted as year-month-day hour:minute:second.
                            if(TextUtils.isEmpty(time)){
                                @SuppressLint("SimpleDateFormat")
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                time = simpleDateFormat.format(new Date());
                            }
                            sendFlutter(price,"美团订单，" + price +"元",time,orderId);
                        }
                    }
                }
            }else {
                // 只取前几个文本用于判断页面类型
                lookForRange(accessibilityNodeInfo);
                // Each branch below sends only while canRecord is false and does nothing, without
                // resetting the flag, while it is true.
                if(rangeTexts.contains("订单详情")){
                    if(canRecord == false){
                        lookForAll(accessibilityNodeInfo);

                        // The amount is taken as the fourth page text with no label check; a page
                        // with fewer than four texts throws and the catch clears canRecord.
                        price = "-" + allInfos.get(3); // 价格
                        int orderIndex = allInfos.indexOf("订单编号");
                        if(orderIndex != -1){
                            orderId = allInfos.get(orderIndex+1); // 订单编号
                        }
                        desc = "美团订单，" + price + "元";
                        canRecord = true;
                        // time was cleared at the start of this call and nothing in this branch
                        // sets it, so the current time is used here.
                        if(TextUtils.isEmpty(time)){
                            @SuppressLint("SimpleDateFormat")
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            time = simpleDateFormat.format(new Date());
                        }
                        sendFlutter(price,desc,time,orderId);
                        canRecord = true;
                    }
                }else if(rangeTexts.contains("已消费")){
                    // Unlike the subtitle path, this branch sends even when no time or order id is
                    // found; orderId then stays empty.
                    if(canRecord == false){
                        lookForAll(accessibilityNodeInfo);
                        int pos = allInfos.indexOf("实付");
                        if(pos != -1){
                            price = "-"+ allInfos.get(pos + 1).replace("¥","");
                        }
                        // This label has a full-width colon, unlike "下单时间" above, and must match
                        // exactly. Without it the current time is used.
                        if(allInfos.indexOf("下单时间：") != -1){
                            // The label must match exactly, colon included, since indexOf compares
                            // whole strings.
                            time = allInfos.get(allInfos.indexOf("下单时间：") + 1); // 有时间 直接取
                        }
                        if(TextUtils.isEmpty(time)){
                            @SuppressLint("SimpleDateFormat")
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            time = simpleDateFormat.format(new Date());
                        }
                        desc = "美团订单，" + price +"元";
                        sendFlutter(price,desc,time,orderId);
                        canRecord = true;
                    }
                }else if(rangeTexts.contains("退款成功")){
                    if(canRecord == false){
                        lookForAll(accessibilityNodeInfo);
                        int pos = allInfos.indexOf("实付");
                        if(pos != -1){
                            // A refund is recorded as a positive amount, e.g. "¥12" after "实付"
                            // gives "+12".
                            price = "+"+ allInfos.get(pos + 1).replace("¥","");
                        }

                        int orderIndex = allInfos.indexOf("订单信息");
                        if(orderIndex != -1){
                            orderId = allInfos.get(orderIndex+4); // 订单信息
                        }
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Refunds are dated with the current time whatever the page shows.
                        time = simpleDateFormat.format(new Date());
                        desc = "美团退款订单，" + price +"元";
                        sendFlutter(price,desc,time,orderId);
                        canRecord = true;
                    }
                }else if(rangeTexts.get(0) != null && rangeTexts.get(0).startsWith("交易成功 ¥")){
                    if(canRecord == false){
                        price = "-" +rangeTexts.get(0).replace("交易成功 ¥","");
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        time = simpleDateFormat.format(new Date());
                        desc = "美团订单，" + price +"元";
                        canRecord = true;
                        sendFlutter(price,desc,time,orderId);
                    }
                }else { // 只有出现这几种子标题，才会记账
                    // Fallback for pages matched by a status text anywhere in the page; it repeats
                    // the subtitle path's amount, order-id and scroll-hint rules, with "已使用"
                    // checked among the page texts instead of in a subtitle.
                    clear();
                    lookForAll(accessibilityNodeInfo);

                    if(allInfos.contains("商品待准备") || allInfos.contains("商品已送达") || allInfos.contains("已使用") || allInfos.contains("订单已完成")){
                        if(canRecord == false) {
                            int pos = allInfos.indexOf("合计");
                            int pos1 = allInfos.indexOf("实付总额");
                            int pos2 = allInfos.indexOf("实付");
                            if (pos != -1) {
                                price = allInfos.get(pos + 1).replace("¥", "");
                            } else if (pos1 != -1) {
                                price = allInfos.get(pos1 + 2);
                            } else if (pos2 != -1) {
                                price = allInfos.get(pos2 + 1).replace("¥", "");
                            }
                            if (allInfos.contains("已使用")) { // 只有到使用了才计算orderId
                                int orderIdPos = allInfos.indexOf("订单信息");
                                if (orderIdPos != -1) {
                                    orderId = allInfos.get(orderIdPos + 4);
                                }
                            }
                            if (TextUtils.isEmpty(price)) {
                                canRecord = false;
                                return;
                            } else {
                                price = "-" + price;
                                if (allInfos.indexOf("下单时间") != -1) {
                                    time = allInfos.get(allInfos.indexOf("下单时间") + 1);
                                }
                                if (TextUtils.isEmpty(time) && TextUtils.isEmpty(orderId)) {
                                    if (hasTipUser == false) {
                                        sendNotification(service);
                                        hasTipUser = true;
                                    }
                                } else {
                                    canRecord = true;
                                    if (TextUtils.isEmpty(time)) {
                                        @SuppressLint("SimpleDateFormat")
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        time = simpleDateFormat.format(new Date());
                                    }
                                    sendFlutter(price, "美团订单，" + price + "元", time, orderId);
                                }
                            }
                        }
                    }else {
                        // 其他页面只打印日志
                        for(String str:allInfos){
                            Log.i("xiaoxiao", "rangeTexts: "+ str);
                        }
                        // Any other page clears canRecord, so the next recognised bill page can be
                        // recorded.
                        canRecord = false;
                    }
                }
            }

        }catch (Exception e){canRecord = false;} // 异常的情况，不应该记账

    }

    /**
     * Sends only when price is non-empty and parses as a number, e.g. "-25.5" passes while
     * "-¥25.5" does not; priceDesc puts the time before the description, and any failure,
     * including one from invokeMethod, is swallowed without touching canRecord.
     */
    void sendFlutter(String price, String desc,String time,String orderId){
        if(price != null  && !price.equals("")){
            try {
                // 只有价格不是null , 且不为"" 且可以被Double解析出来 才算是合格的数据
                Double.parseDouble(price.trim());
                Map<String,String> hashMap = new HashMap<>();
                hashMap.put("price",price);
                hashMap.put("priceDesc",time+"，"+desc);
                hashMap.put("payTime",time);
                hashMap.put("source","meituan");
                hashMap.put("orderId",orderId);
                MainActivity.methodChannel.invokeMethod("addBill",hashMap);
            }catch (Exception e){

            }

        }
    }

    /**
     * Leaf texts in tree order, holding at most five, used only to classify the page.
     */
    List<String> rangeTexts = new ArrayList<>();
    public void lookForRange(AccessibilityNodeInfo accessibilityNodeInfo) { // 最多只取前5个文本
        // The size check runs on entry to every recursive call, so a leaf is added only while
        // fewer than five texts are held.
        if(rangeTexts.size() >= 5) return;
        if(accessibilityNodeInfo == null)return;
        // Depth-first: a leaf adds its content description if non-empty, otherwise its text, and
        // adds nothing when both are empty.
        if(accessibilityNodeInfo.getChildCount() > 0){
            for(int i = 0;i < accessibilityNodeInfo.getChildCount(); i++){
                lookForRange(accessibilityNodeInfo.getChild(i));
            }
        }else {
            if(accessibilityNodeInfo.getContentDescription() != null && !TextUtils.isEmpty(accessibilityNodeInfo.getContentDescription().toString())){
                rangeTexts.add(accessibilityNodeInfo.getContentDescription().toString());
            }else if(accessibilityNodeInfo != null && accessibilityNodeInfo.getText() != null && !TextUtils.isEmpty(accessibilityNodeInfo.getText().toString())){
                rangeTexts.add(accessibilityNodeInfo.getText().toString());
            }
        }
    }

    void sendNotification(Service service){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent; FLAG_IMMUTABLE is
        // required for pending intents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(service,0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Creating a channel whose id already exists changes at most its name, so calling this on
        // each hint leaves one channel.
        String channelId = createNotificationChannel("xiguaijizhang_id","点击进入设置悬浮弹窗",NotificationManager.IMPORTANCE_HIGH,service);  // O以上才可以
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service,channelId)
                .setContentTitle("已自动记账：")
                .setContentText("请向下滚动，展示出订单信息，完成自动记账")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service);
        // Posted only with notification permission, which below Android 13 needs no grant. The
        // fixed id 100 replaces any earlier hint instead of stacking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(service, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Log.i("xiaoxiao", "没有权限");
            notificationManagerCompat.notify(100, builder.build());
        }
    }

    /**
     * Returns the id from API 26 on, after creating the channel, and null below, where the compat
     * builder has no channels to use.
     */
    String createNotificationChannel(String channelID, String channelNAME, int level,Service service){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelID,channelNAME,level);
            manager.createNotificationChannel(channel);
            return channelID;
        }else{
            return null;
        }
    }

}
