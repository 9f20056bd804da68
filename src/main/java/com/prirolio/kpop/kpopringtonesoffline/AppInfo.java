package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Context;

/**
 * The app's name, which the screens share as "listening to <name>" when no track is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
