/*
 * Resolves colours and resource ids from the current theme and reads grid settings from resources.
 * resolveThemeStyle caches a style's primary and secondary text colours in a static map.
 * getStyleColor and blendColor read only that cache, so the style must be resolved first in the
 * same process.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Reads theme and layout settings from the app's resources.
 */
public class ThemeUtils
{
    /**
     * Text colours of the styles resolved so far, by style id: primary, then secondary.
     */
    private static final SparseArray<int[]> styleColors = new SparseArray<>();

    /**
     * The colour a theme attribute holds.
     */
    public static int getThemeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references, so data holds the final colour; an unset attribute
        // leaves data at its initial 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Reads the text colours of a style, so getStyleColor and blendColor can give them, and
     * returns the style's id.
     */
    public static int resolveThemeStyle(Context context, int resId)
    {
        TypedArray colors = context.obtainStyledAttributes(resId,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // White and light grey are used when the style sets no primary or secondary text colour.
        styleColors.put(resId, new int[] {colors.getColor(0, Color.WHITE), colors.getColor(1, Color.LTGRAY)});
        // recycle returns the TypedArray to a shared pool, so it must not be read afterwards.
        colors.recycle();
        return resId;
    }

    /**
     * The primary text colour of a style resolved before.
     */
    public static int getStyleColor(int styleId)
    {
        // The style must have been passed to resolveThemeStyle earlier; otherwise get returns
        // null.
        return styleColors.get(styleId)[0];
    }

    /**
     * Half the style's secondary text colour and half the given colour.
     */
    public static int blendColor(int styleId, int color)
    {
        int other = styleColors.get(styleId)[1];
        // Each channel is averaged with integer division: red 200 and 101 give 150, and alpha 255
        // and 0 give 127.
        return Color.argb((Color.alpha(other) + Color.alpha(color)) / 2, (Color.red(other) + Color.red(color)) / 2,
                (Color.green(other) + Color.green(color)) / 2, (Color.blue(other) + Color.blue(color)) / 2);
    }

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
