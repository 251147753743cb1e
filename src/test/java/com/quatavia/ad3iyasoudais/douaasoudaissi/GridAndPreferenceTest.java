/*
 * Checks how many columns ColumnGridLayoutManager chooses and whether CustomCheckboxPreference
 * lets its title wrap. spanCounts shows a RecyclerView 1280dp wide and reads the span count twice:
 * once after the first layout and once after the view is detached and attached again. The two grid
 * tests run it with and without large-screen qualifiers. The preference test binds a view whose
 * title is forced to one line and checks that binding lifts that limit.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GridAndPreferenceTest {

    /** Attaches a RecyclerView 1280dp wide with a grid of two columns asked, detaches it and attaches it again. */
    static int[] spanCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // Converts dp to pixels. At xhdpi the density is 2, so the width becomes 2560 px.
        int width = Math.round(1280 * activity.getResources().getDisplayMetrics().density);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the pending layout pass, which is where the manager can size its columns
        // from the width.
        shadowOf(Looper.getMainLooper()).idle();
        int first = layoutManager.getSpanCount();
        // Removing the view and adding it again makes it attach a second time. The second count
        // shows whether the column count survives a reattach.
        root.removeView(recyclerView);
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {first, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xhdpi")
    public void largeScreenGridFollowsTheWidth() {
        int[] counts = spanCounts();
        assertEquals(7, counts[0]);
        assertEquals(7, counts[1]);
    }

    @Test
    public void smallScreenGridKeepsTheAskedColumns() {
        int[] counts = spanCounts();
        assertEquals(2, counts[0]);
        assertEquals(2, counts[1]);
    }

    @Test
    public void checkboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // Forcing one line first means the assertion can only pass if onBindViewHolder changes the
        // maximum number of lines.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.getMaxLines() == 1);
    }
}
