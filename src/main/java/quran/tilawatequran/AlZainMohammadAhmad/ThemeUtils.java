package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;

/**
 * Reads theme and layout settings from the app's resources.
 */
public class ThemeUtils
{
    /**
     * Whether grids pick their own column count from their width.
     */
    public static boolean useAutoColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.use_auto_columns);
    }

    /**
     * The target column width of a grid, in pixels.
     */
    public static int getReferenceWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
