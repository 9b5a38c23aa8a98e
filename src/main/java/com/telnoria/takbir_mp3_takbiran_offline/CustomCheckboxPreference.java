/*
 * Checkbox preference whose title can wrap onto several lines: after the standard binding, it
 * turns off single-line mode on the title view.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // If the layout has no view with the platform title id, the lookup returns null and the
        // title is left unchanged.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
