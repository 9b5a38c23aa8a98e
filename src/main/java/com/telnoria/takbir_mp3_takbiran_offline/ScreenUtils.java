package com.telnoria.takbir_mp3_takbiran_offline;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Screen facts and the column setting read by ColumnGridLayoutManager.
 */
public final class ScreenUtils {

    /**
     * Must equal the key of the settings preference that toggles column adjusting.
     */
    static final String KEY_ADJUST_COLUMNS = "adjust_columns";

    private ScreenUtils() {
    }

    // the width of the screen held upright: its shorter side, in pixels
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean shouldAdjustColumns(Context context) {
        // This is false until the setting has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADJUST_COLUMNS, false);
    }
}
