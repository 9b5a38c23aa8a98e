/*
 * Checks ColumnGridLayoutManager's span count in a fixed landscape configuration of 800x400 dp at
 * mdpi, where one dp is one pixel. The adjust-columns preference is written through
 * ScreenUtils.KEY_ADJUST_COLUMNS. grid places a RecyclerView of the given width in a new activity,
 * and layout measures and lays it out exactly so that the manager sees a non-zero width. With the
 * setting off, the requested count stands. With it on, the count is the view's width divided by
 * the column width of the requested count on the upright screen.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * Each call builds its own activity, so a view made by this helper has not been laid out until
     * layout is called on it.
     */
    private RecyclerView grid(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(root);
        return view;
    }

    private void adjust(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(ScreenUtils.KEY_ADJUST_COLUMNS, on).commit();
    }

    private void layout(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 100);
    }

    @Test
    public void keepsTheCountWhenTheSettingIsOff() {
        adjust(false);
        RecyclerView view = grid(800);
        layout(view, 800);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void landscapeGetsTheCountNearestTheUprightColumnWidth() {
        adjust(true);
        RecyclerView view = grid(800);
        layout(view, 800);
        // upright width 400 / 2 columns = 200 wide: 800 px hold 4 of them
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, view.getResources().getConfiguration().orientation);
        // getScreenWidth reports 400 here, the upright width. Dividing it by the 2 requested
        // columns gives the 200-pixel column that the counts below are measured against.
        assertEquals(400, ScreenUtils.getScreenWidth(view.getContext()));
        assertEquals(4, manager.getSpanCount());

        // a pane half the upright width holds one such column
        RecyclerView pane = grid(200);
        layout(pane, 200);
        ColumnGridLayoutManager paneManager = new ColumnGridLayoutManager(pane.getContext(), 2);
        pane.setLayoutManager(paneManager);
        // The 200-pixel pane divided by 200-pixel columns gives 1.
        assertEquals(1, paneManager.getSpanCount());
    }

    @Test
    public void waitsForLayoutAtWidthZero() {
        adjust(true);
        RecyclerView view = grid(600);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        // The view has not been measured yet, so its width is zero and the manager keeps the
        // requested count of 2.
        assertEquals(2, manager.getSpanCount());
        layout(view, 600);
        // The count is only recomputed on a global layout: 600 pixels divided by 200-pixel columns
        // gives 3.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
    }
}
