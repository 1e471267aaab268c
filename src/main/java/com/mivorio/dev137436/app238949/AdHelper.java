/*
 * Stand-in for the ad network, whose every ad request leaves the page's ad layout empty and
 * hidden.
 */
package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.Placement placement) {
        loadContentAd(activity, adLayout);
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
