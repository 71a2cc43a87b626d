package com.torvotro.bookshelf.utils.badgeIcon;

import android.content.Context;
import android.content.Intent;

public class ShortcutBadgerRemover {

    /**
     * Clears the launcher icon's badge count. Android has no public badge API; launchers that keep
     * counts listen for this broadcast, the others show no count to clear.
     */
    public static void removeBadge(Context context) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }
}
