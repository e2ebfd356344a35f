/*
 * Checkbox preference whose title may wrap onto several lines; its constructors only forward to
 * CheckBoxPreference.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // Runs after the base binding, so its multi-line setting is the last one applied and long
        // titles wrap instead of being cut off; a layout with no title view is skipped.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);

        if (textView != null)
            textView.setSingleLine(false);
    }
}
