package com.prirolio.kpop.kpopringtonesoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, so the ad container
 * stays hidden, and a refresh has nothing to reload.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
