/*
 * Checks that ColumnGridLayoutManager derives its span count from the width of the list once the
 * list is attached, and that the count stays the same after the list is detached and attached
 * again.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    @Test
    public void spanCountFollowsWidthAndStaysOnReattach()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // The list is laid out before it is attached, so its 1080 px width is already known when
        // it is attached.
        list.layout(0, 0, 1080, 1920);

        // 1080 px wide, 300 px reference, 2 asked for: the target column is 150 px, 7 spans.
        root.addView(list);
        assertEquals(7, manager.getSpanCount());

        // Removing and re-adding the list runs detach and attach again, and the span count must
        // still come out as 7.
        root.removeView(list);
        root.addView(list);
        assertEquals(7, manager.getSpanCount());
    }
}
