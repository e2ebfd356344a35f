/*
 * Gives every screen the same start-up: onCreate lets the subclass set its layout, then configures
 * the support action bar from isToolbarEnabled and isParentReachable, and finally posts
 * onDelayedAdLoad to the main thread's queue. The abstract methods are the per-screen answers this
 * setup asks for. ParentChecker decides whether Up is possible from the top-level class names a
 * screen reports, and onOptionsItemSelected answers the Up button by finishing the screen.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content view through
 * {@link #setContentView()}, so subclasses can look their views up right after super.onCreate.
 * The action bar carries the screen's title and, when a parent screen is reachable, the Up
 * button. The ad hook runs once the screen has been created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A screen can go up to its parent when it is not one of the top-level screens named by
     * {@link #getParentClassNamesArray()} itself and one of those names an existing screen.
     */
    public static class ParentChecker {
        /**
         * Each listed name is tried as a class in the app's package. If a name matches this
         * screen's own class, the check ends with false at once, even when an earlier name was
         * found; otherwise the result is true when any name loads. Example: names {"A", "B"} on
         * screen pkg.B, with pkg.A present, give false.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String prefix = activity.getPackageName() + ".";
            boolean parentFound = false;
            for (String className : activity.getParentClassNamesArray()) {
                if (activity.getClass().getName().equals(prefix + className)) {
                    return false;
                }
                try {
                    // Loaded only to learn whether the class exists; the Class object is not kept.
                    Class.forName(prefix + className);
                    parentFound = true;
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return parentFound;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names of the top-level screens, relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * For a toolbar colour taken from an image; -1 means the theme's colour.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so whatever the subclass's layout sets up is in
        // place when the bar is configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting defers the ad hook to a later message on this thread's queue, after onCreate and
        // the rest of the current message have finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Called after the screen has been created, when its ads may load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the subclasses once their own items are in the menu. The base adds no items of
     * its own, so the menu is shown whatever the flag says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the parent screen this one was opened from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this screen, so the one below it in the back stack shows again; when no
        // parent is reachable the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
