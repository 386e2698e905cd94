/*
 * Robolectric tests that feed hand-built accessibility trees to AutoBillService as window-content
 * events from MEITUAN and PDD, and check the addBill calls it sends to Dart. Each test starts a
 * MainActivity for its engine's messenger and connects the service. startAppAndService shows a
 * plain page from each package, so both pay classes' static once-a-screen flags are re-armed
 * before a test begins. show() swaps the active window root and fires an event, and onlyBill()
 * takes the single bill that follows.
 */
package com.example.account_book.autoBill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.example.account_book.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class AutoBillServiceTest {
    private static final String MEITUAN = "com.sankuai.meituan";
    private static final String PDD = "com.xunmeng.pinduoduo";
    private BinaryMessenger dart;
    private AutoBillService service;

    /**
     * The framework's part, not the app's: a window node that answers findAccessibilityNodeInfosByViewId
     * from its own subtree, as a live connection would.
     */
    static class Node extends AccessibilityNodeInfo {
        /**
         * Kept apart from the shadow's children so the id search below can recurse; the shadow's
         * children serve getChildCount and getChild, which the BasePay walk reads.
         */
        private final Node[] children;

        Node(String viewId, String text, Node... children) {
            this.children = children;
            setViewIdResourceName(viewId);
            setText(text);
            for (Node child : children) {
                shadowOf(this).addChild(child);
            }
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // This node first, then each child's subtree in order, so a window root finds every
            // node with that id.
            if (viewId.equals(getViewIdResourceName())) found.add(this);
            for (Node child : children) found.addAll(child.findAccessibilityNodeInfosByViewId(viewId));
            return found;
        }
    }

    /**
     * One id-less leaf per text under an id-less container; the walk reads them in the given
     * order.
     */
    static Node texts(String... texts) {
        Node[] leaves = new Node[texts.length];
        for (int i = 0; i < texts.length; i++) leaves[i] = new Node(null, texts[i]);
        return new Node(null, null, leaves);
    }

    @Before
    public void startAppAndService() {
        MainActivity.methodChannel = null;
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // setupService runs onCreate only, so onServiceConnected is called by hand to set
        // isRunning and MainActivity.accessibilityService.
        service = Robolectric.setupService(AutoBillService.class);
        service.onServiceConnected();
        // a page of neither order screen re-arms both pay classes
        show(MEITUAN, texts("首页"));
        show(PDD, texts("首页"));
        dart.sentToDart.clear();
    }

    private void show(String packageName, Node window) {
        // The event's package picks the pay class, while the tree is read from
        // getRootInActiveWindow, not from the event.
        shadowOf(service).setRootInActiveWindow(window);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private Map<?, ?> onlyBill() {
        // Exactly one call, removed so the next onlyBill starts from an empty list.
        assertEquals(1, dart.sentToDart.size());
        MethodCall call = dart.sentToDart.remove(0);
        assertEquals("addBill", call.method);
        return (Map<?, ?>) call.arguments;
    }

    /** A time that the app took from the clock, not from the page. */
    private static void assertNow(Object time) throws Exception {
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) time).getTime();
        // Within a minute of the test's clock.
        assertTrue(time + " is now", Math.abs(System.currentTimeMillis() - at) < 60_000);
    }

    @Test
    public void serviceLifecycleAndStop() {
        assertTrue(AutoBillService.isRunning);
        assertSame(service, MainActivity.accessibilityService);
        // Stopping clears MainActivity.accessibilityService, and a second stop doesn't throw;
        // isRunning stays true until onUnbind.
        dart.callFromDart("common_jizhang", "stopAccessibilityService", null);
        assertNull(MainActivity.accessibilityService);
        dart.callFromDart("common_jizhang", "stopAccessibilityService", null);
        service.onUnbind(null);
        assertFalse(AutoBillService.isRunning);
    }

    static Node meituanOrder(String status, String... texts) {
        // The status sits in its own node under MEITUAN's order_detail_title id, beside the leaf
        // texts.
        return new Node(null, null, new Node(MEITUAN + ":id/order_detail_title", status), texts(texts));
    }

    @Test
    public void meituanOrderOnceAScreen() {
        // Pay time is the leaf after the first 下单时间; the expected order id is the fourth leaf
        // after 订单信息, as with 556677 below.
        Node order = meituanOrder("已使用", "合计", "¥12.50", "下单时间", "2024-05-01 12:00:00", "订单信息", "订单号", "复制", "下单时间", "1234567890");
        show(MEITUAN, order);
        // price is "¥12.50" negated, and priceDesc joins the pay time, a fixed description and the
        // signed amount with 元.
        assertEquals(Map.of("price", "-12.50", "priceDesc", "2024-05-01 12:00:00，美团订单，-12.50元",
                "payTime", "2024-05-01 12:00:00", "source", "meituan", "orderId", "1234567890"), onlyBill());

        // The same screen again sends nothing; a page that isn't an order re-arms.
        show(MEITUAN, order);
        assertTrue("once a screen", dart.sentToDart.isEmpty());
        show(MEITUAN, texts("首页"));
        show(MEITUAN, order);
        assertEquals("re-armed", "-12.50", onlyBill().get("price"));
    }

    @Test
    public void meituanOtherPages() throws Exception {
        // A 订单详情 page takes the unsigned "23.00" and the leaf after 订单编号.
        show(MEITUAN, texts("订单详情", "商家", "美团外卖", "23.00", "订单编号", "998877"));
        Map<?, ?> bill = onlyBill();
        assertEquals("-23.00", bill.get("price"));
        assertEquals("998877", bill.get("orderId"));
        show(MEITUAN, texts("首页"));

        show(MEITUAN, texts("已消费", "实付", "¥30.00", "下单时间：", "2024-05-02 18:00:00"));
        bill = onlyBill();
        assertEquals("-30.00", bill.get("price"));
        // The time label may end in a full-width colon.
        assertEquals("2024-05-02 18:00:00", bill.get("payTime"));
        assertEquals("no order id of an earlier bill", "", bill.get("orderId"));
        show(MEITUAN, texts("首页"));

        show(MEITUAN, texts("订单详情", "商家", "美团外卖", "7.00"));
        bill = onlyBill();
        assertEquals("without an order number", "", bill.get("orderId"));
        // No time on the page: payTime is the clock, formatted yyyy-MM-dd HH:mm:ss.
        assertNow(bill.get("payTime"));
        show(MEITUAN, texts("首页"));
        show(MEITUAN, texts("已消费", "实付", "¥30.00"));
        assertNow(onlyBill().get("payTime"));
        show(MEITUAN, texts("首页"));

        show(MEITUAN, texts("退款成功", "实付", "¥8.00", "订单信息", "a", "b", "c", "556677"));
        bill = onlyBill();
        assertEquals("refund sign", "+8.00", bill.get("price"));
        assertEquals("556677", bill.get("orderId"));
        show(MEITUAN, texts("首页"));

        // The amount may sit inside the status text itself.
        show(MEITUAN, texts("交易成功 ¥5.50", "美团"));
        assertEquals("-5.50", onlyBill().get("price"));
    }

    @Test
    public void meituanScrollHintAndBadPrice() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission lets the scroll hint be posted as a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        show(MEITUAN, meituanOrder("商品已送达", "合计", "¥12.50", "配送中"));
        assertTrue("no bill without time and order number", dart.sentToDart.isEmpty());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("请向下滚动，展示出订单信息，完成自动记账", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        show(MEITUAN, meituanOrder("已使用", "合计", "¥一百", "下单时间", "2024-05-01 12:00:00"));
        assertTrue("a price that isn't a number sends nothing", dart.sentToDart.isEmpty());
    }

    static Node pddOrder(String title, String price) {
        // Default time and order-number lines: label, full-width colon, space, value.
        return pddOrder(title, price, "下单时间： 2024-05-03 09:30:00", "订单编号： 240503-112233");
    }

    static Node pddOrder(String title, String price, String... texts) {
        // The price line holds the item name and the price as sibling leaves; priceDesc below
        // shows both.
        Node priceLine = new Node(null, null, new Node(null, "纸巾 10包"), new Node(null, price));
        return new Node(null, null, new Node(PDD + ":id/tv_title", title),
                new Node(null, null, priceLine), texts(texts));
    }

    @Test
    public void pddOrderOnceAScreen() throws Exception {
        // "实付:,9.90元" gives -9.90; priceDesc is the time, a comma, the item name, the raw price
        // text and the signed amount.
        Node order = pddOrder("交易成功", "实付:,9.90元");
        show(PDD, order);
        assertEquals(Map.of("price", "-9.90", "priceDesc", "2024-05-03 09:30:00,纸巾 10包，实付:,9.90元，-9.90元",
                "payTime", "2024-05-03 09:30:00", "source", "pdd", "orderId", "240503-112233"), onlyBill());

        show(PDD, order);
        assertTrue("once a screen", dart.sentToDart.isEmpty());
        show(PDD, texts("首页"));
        show(PDD, pddOrder("退款成功", "实付:,9.90元"));
        assertEquals("refund sign", "+9.90", onlyBill().get("price"));
        show(PDD, texts("首页"));
        // A cancelled page with 应付 also gives a plus sign.
        show(PDD, pddOrder("交易已取消", "应付:,4.00元"));
        Map<?, ?> bill = onlyBill();
        assertEquals("cancelled page", "+4.00", bill.get("price"));
        assertEquals("240503-112233", bill.get("orderId"));
        show(PDD, texts("首页"));

        // after those bills, a page that lacks one field
        show(PDD, pddOrder("交易成功", "实付:,9.90元", "订单编号： 1"));
        assertNow(onlyBill().get("payTime"));
        show(PDD, texts("首页"));
        // Only the missing comma after 实付: differs from the pages above.
        show(PDD, pddOrder("交易成功", "实付:9.90元", "订单编号： 2"));
        assertTrue("no amount, no bill", dart.sentToDart.isEmpty());
        show(PDD, pddOrder("交易成功", "实付:,9.90元", "下单时间： 2024-05-03 09:30:00"));
        assertTrue("no order number, no bill", dart.sentToDart.isEmpty());
    }
}
