/*
 * Keeps an activity and an intent so opening that screen can be passed on as a Runnable and done
 * later; run starts the intent from the kept activity.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen later: the ad loader runs it once the interstitial shown before that screen is
 * closed or skipped.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Starts the screen from the activity that asked for it.
     */
    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
