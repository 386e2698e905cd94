package com.example.account_book.autoBill;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.example.account_book.MainActivity;
import com.example.account_book.autoBill.bills.MeiTuanPay;
import com.example.account_book.autoBill.bills.PddPay;

/**
 * Hands each Meituan and Pinduoduo window event to the service's one pay object for that app, which
 * reads the order screen and sends its bill to Dart. The pay classes' static canRecord flags keep one
 * bill a screen, and MeiTuanPay shows its scroll hint once.
 */
public class AutoBillService extends AccessibilityService {

    public static boolean isRunning = false;
    private final MeiTuanPay meiTuanPay = new MeiTuanPay();
    private final PddPay pddPay = new PddPay();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isRunning = true;
        MainActivity.accessibilityService = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String packageName = String.valueOf(event.getPackageName());
        if ("com.sankuai.meituan".equals(packageName)) {
            meiTuanPay.dealMeiTuanBill(getRootInActiveWindow(), this);
        } else if ("com.xunmeng.pinduoduo".equals(packageName)) {
            pddPay.dealPddBill(getRootInActiveWindow());
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isRunning = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
