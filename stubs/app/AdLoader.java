/*
 * Stand-in for the ad network, built into the app. It shows no ad: banners stay empty, and an
 * interstitial is skipped, so the screen it was to precede opens at once.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void reload() {
    }

    /**
     * No interstitial is shown, so the launcher runs at once.
     */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }
}
