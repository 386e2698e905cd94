package com.example.account_book.autoBill.bills;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the texts of an accessibility tree's leaves. A walk from a window's root (a node without
 * a parent) starts both lists afresh. clear() empties allInfos only: the nodes that were walked
 * stay, so getAccInfoWithInfo and getTextWithInfo still search them.
 */
public class BasePay {
    public List<String> allInfos = new ArrayList<>();
    List<AccessibilityNodeInfo> allNodes = new ArrayList<>();

    /** Walks like MeiTuanPay.lookForRange, leaves only, content description before text, no limit. */
    public void lookForAll(AccessibilityNodeInfo accessibilityNodeInfo) {
        if (accessibilityNodeInfo == null) return;
        if (accessibilityNodeInfo.getParent() == null) {
            allInfos.clear();
            allNodes.clear();
        }
        walk(accessibilityNodeInfo);
    }

    private void walk(AccessibilityNodeInfo accessibilityNodeInfo) {
        if (accessibilityNodeInfo == null) return;
        if (accessibilityNodeInfo.getChildCount() > 0) {
            for (int i = 0; i < accessibilityNodeInfo.getChildCount(); i++) {
                walk(accessibilityNodeInfo.getChild(i));
            }
        } else {
            String text = textOf(accessibilityNodeInfo);
            if (!TextUtils.isEmpty(text)) {
                allInfos.add(text);
                allNodes.add(accessibilityNodeInfo);
            }
        }
    }

    public void clear() {
        allInfos.clear();
    }

    /** The first walked node whose text contains info, or null. */
    public AccessibilityNodeInfo getAccInfoWithInfo(String info) {
        for (AccessibilityNodeInfo node : allNodes) {
            if (textOf(node).contains(info)) {
                return node;
            }
        }
        return null;
    }

    /** The text of the first walked node whose text contains info, or null. */
    public String getTextWithInfo(String info) {
        AccessibilityNodeInfo node = getAccInfoWithInfo(info);
        return node == null ? null : textOf(node);
    }

    private static String textOf(AccessibilityNodeInfo node) {
        if (node.getContentDescription() != null && !TextUtils.isEmpty(node.getContentDescription().toString())) {
            return node.getContentDescription().toString();
        }
        return node.getText() == null ? "" : node.getText().toString();
    }
}
