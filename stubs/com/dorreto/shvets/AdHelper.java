/*
 * Stand-in for the ad service's glue: this build has no ad service, so no ad is ever loaded or
 * shown.
 */
package com.dorreto.shvets;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** No ad comes to fill the screen's ad slot, so the slot is hidden. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /** Nothing was loaded, so there is nothing to reset. */
    public static void resetAds() {
    }
}
