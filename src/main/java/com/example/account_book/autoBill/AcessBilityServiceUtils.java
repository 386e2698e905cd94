/*
 * Reads the secure setting that lists enabled accessibility services and looks for this app's
 * AutoBillService in it.
 */
package com.example.account_book.autoBill;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

public class AcessBilityServiceUtils {

    /**
     * Whether this app's own AutoBillService is among the enabled accessibility services.
     */
    public static boolean isOwnServiceOpen(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null) {
            return false;
        }
        ComponentName ownService = new ComponentName(context, AutoBillService.class);
        // The setting joins flattened component names with colons. Comparing unflattened
        // ComponentNames matches both the short ".autoBill.AutoBillService" form and the full
        // class name, and an entry that won't unflatten gives null, which never equals.
        for (String service : enabledServices.split(":")) {
            if (ownService.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }
}
