/*
 * Maps the app's top-level screens to positions and labels; the screens are listed by class name,
 * relative to the package, in a string array resource. One method finds the caller's position, and
 * the other reads an entry's label from the package manager.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app's top-level screens, listed in R.array.activity_000_classes.
 */
public class AppNames {
    /**
     * The position of the given screen in the list, or -1 when it is not a top-level screen.
     */
    public static int getDefaultIndex(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            // Compares the runtime class of the context, so only an activity instance of a listed
            // screen finds a match; the first matching entry wins.
            if (context.getClass().getName().equals(context.getPackageName() + "." + classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The label of the screen at that position, or the app's name for any other position.
     */
    public static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // Out-of-range positions, -1 included, skip the lookup and fall through to the app's
        // label.
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's name stands in.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
