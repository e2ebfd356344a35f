/*
 * Smoke run that finds every launcher activity of the app, brings each one up with Robolectric,
 * waits until its first RecyclerView has rows, and prints the title, rows and visible texts. It
 * asserts nothing, so it fails only when a screen throws while loading or starting. StubWebServer
 * answers the network requests, and ServiceHost.runUntil lets the looper and background work
 * advance until each list is ready.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android does, under Robolectric: each launcher screen of the manifest is
 * created, started, resumed and made visible, the main looper and background work run until its
 * list has loaded, and what the screen shows is printed, on a screen tall enough for every row.
 * Run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started before any screen, so lists that load from the server find it already running.
        StubWebServer.start();
        ServiceHost host = new ServiceHost();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens) {
            // asSubclass throws ClassCastException when a launcher entry is not an Activity, which
            // ends the run.
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // Only the first RecyclerView in depth-first order is inspected; a screen without one
            // yields null.
            final RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
            // A null list ends the wait at once, so screens without a list are printed straight
            // away.
            host.runUntil(() -> list == null || list.getChildCount() > 0);
            System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
            if (list != null) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    System.out.println("  row " + i + ": " + texts(list.getChildAt(i), new StringBuilder()));
                }
            }
            // texts does not descend into RecyclerView, so the rows printed above are not repeated
            // here.
            System.out.println("  shows: " + texts(activity.getWindow().getDecorView(), new StringBuilder()));
        }
    }

    /**
     * Pre-order depth-first search that returns the view itself when it already has the wanted
     * type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts of the visible text views under the view, separated by " | ".
     */
    static StringBuilder texts(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so the method returns before
        // visiting its children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are skipped, so no empty segment or leading separator appears.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        // Rows are left to the caller, which prints them one per line.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
