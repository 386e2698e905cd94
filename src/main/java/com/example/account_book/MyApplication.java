/*
 * Shows at most one floating overlay tip, for a new bill or for the member offer, and turns a tap
 * on it into a fresh MainActivity task that carries what to open. The tipView field is the state
 * that showTipView, its tap listener and removeTipView share. Each new tip takes the previous one
 * off screen before it is added, and a tap removes the tip before the activity starts.
 */
package com.example.account_book;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApplication extends Application {

    /**
     * The overlay now in the window manager, or null when none is shown; it is set only after
     * addView succeeds.
     */
    private View tipView;

    /**
     * Shows a bill, or for "openVip" the member offer, as the floating tip at the right side. It
     * needs overlay permission. A new tip replaces the one shown. Tapping the tip removes it and
     * opens MainActivity with the extras that a notification tap sets.
     */
    public void showTipView(String action, String billData, String category, String assets, String categoryIcon, String autoRecordSource) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        View view = LayoutInflater.from(this).inflate(R.layout.bill_tip_view, null);
        TextView title = view.findViewById(R.id.title);
        Intent intent = new Intent(this, MainActivity.class);

        // A null or empty action means billData is a bill. If it won't parse or lacks price,
        // payTime or id, the method logs and returns before the old tip is removed, so that tip
        // stays.
        if (action == null || "".equals(action)) {
            try {
                // billData has the keys of the notification's map: price, payTime (epoch ms), priceDesc, id.
                JSONObject bill = new JSONObject(billData);
                // The amount loses its sign: "-12.50" shows as "12.50元".
                title.setText(R.string.accounting_completed);
                ((TextView) view.findViewById(R.id.amount)).setText(bill.getString("price").replace("-", "") + "元");
                ((TextView) view.findViewById(R.id.category)).setText(category);
                ((TextView) view.findViewById(R.id.time)).setText(new SimpleDateFormat("MM月dd日").format(new Date(bill.getLong("payTime"))));
                ((TextView) view.findViewById(R.id.desc)).setText(bill.optString("priceDesc"));
                ((TextView) view.findViewById(R.id.otherInfo)).setText(assets + " " + autoRecordSource);
                intent.putExtra("action", "openBillDetail");
                intent.putExtra("id", bill.getInt("id"));
            } catch (JSONException e) {
                Log.i("account_book", "billData: " + e.getMessage());
                return;
            }
        } else if ("openVip".equals(action)) {
            title.setText("自动记账次数已达上限，永久会员一折特惠中，点此购买");
            intent.putExtra("action", "openVip");
        } else {
            title.setText("您有一笔新的账单，请查看");
        }
        // NEW_TASK is needed to start an activity from the application context; with CLEAR_TASK
        // the task's existing activities go first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        view.setOnClickListener(v -> {
            removeTipView(windowManager);
            startActivity(intent);
        });

        removeTipView(windowManager);
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath while the tip still takes
        // taps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager.addView(view, params);
        tipView = view;
    }

    private void removeTipView(WindowManager windowManager) {
        if (tipView != null) {
            windowManager.removeView(tipView);
            tipView = null;
        }
    }
}
