/*
 * Hosts a fragment holding a single CustomCheckboxPreference with a long title inside a plain
 * AppCompatActivity, then lays out the fragment's list at a narrow width. The test passes only if
 * the title view of the preference's row is not limited to a single line.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
    /**
     * Public and static, because the fragment manager needs to create fragments through a public
     * no-argument constructor.
     */
    public static class CheckboxFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            // The preference is the only row, and its title is too long to fit on one line at the
            // width used below.
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("long");
            preference.setTitle("A long title that does not fit on one line of a narrow settings screen");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void titleWrapsOntoSeveralLines()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CheckboxFragment fragment = new CheckboxFragment();
        // commitNow attaches the fragment synchronously, so its preferences are created before the
        // idle that follows.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getListView();
        // The 480 px width is narrow enough that the title has to wrap; the layout call creates
        // the row views the list will show.
        list.measure(480, 1920);
        list.layout(0, 0, 480, 1920);
        // The first child of the list is the row of the only preference on the screen.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
