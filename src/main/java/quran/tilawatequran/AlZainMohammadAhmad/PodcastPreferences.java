/*
 * Shows the podcast settings in a preference fragment that fills the activity's content.
 * getPlayMode turns the stored download setting into a PlayMode.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast settings screen, opened from the podcast screens' menus. Its setting tells whether
 * an episode with no downloaded copy is streamed, or downloaded first and then played from the
 * file. The screens read it again each time they start.
 */
public class PodcastPreferences extends AppCompatActivity {
    /**
     * Key of the setting in the default shared preferences, where the preference fragment stores
     * it and getPlayMode reads it.
     */
    static final String DOWNLOAD_BEFORE_PLAYING = "podcast_download_before_playing";

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey lets the fragment open at a nested screen of the resource; null shows the
            // whole hierarchy.
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * STREAM unless the user chose to download episodes before playing them.
     */
    public static PlayMode getPlayMode(Context context) {
        // An unset key reads as false, so STREAM is the default until the user turns the setting
        // on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DOWNLOAD_BEFORE_PLAYING, false)
                ? PlayMode.DOWNLOAD_AND_PLAY : PlayMode.STREAM;
    }
}
