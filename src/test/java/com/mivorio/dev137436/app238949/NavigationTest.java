/*
 * Checks navigation from each page back to the home activity and the home grid's column count
 * under two screen widths. Pages are opened through the shared AndroidHost as a user taps them;
 * the up button's effect is read from the next activity the app started. The grid test relaunches
 * the home activity after changing the device qualifiers, then detaches and reattaches the grid to
 * check the count holds.
 */
package com.mivorio.dev137436.app238949;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moving between the home page and its pages, and the home page's grid.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void eachPageShowsItsTitleAndGoesUpHome() {
        // The three radio screens and the custom page all share this behaviour.
        for (String pageClass : new String[] {"Radio87614", "Radio87615", "Radio87616", "Custompage463151"}) {
            AppCompatActivity page = (AppCompatActivity) host.open(pageClass).get();
            ActionBar bar = page.getSupportActionBar();
            // Each page's title string is found by name, as pageClass plus "_activity_title".
            assertEquals(page.getString(page.getResources().getIdentifier(pageClass + "_activity_title",
                    "string", page.getPackageName())), bar.getTitle().toString());
            assertTrue(pageClass, (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

            // Up must start the home activity with CLEAR_TOP and finish the page, not just go
            // back.
            assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
            Intent home = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Activity000.class.getName(), home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void homeGridHasMoreColumnsOnAWideScreen() {
        int narrow = columns();
        // Only activities launched after this change see the wide configuration, so columns()
        // launches a fresh home activity each time.
        RuntimeEnvironment.setQualifiers("w840dp-h480dp");
        int wide = columns();
        // Two columns of 180dp suit the 360dp reference width; 840dp fits five of 168dp best.
        assertEquals(2, narrow);
        assertEquals(5, wide);

        // The grid leaves its window and comes back: the count is worked out afresh from two.
        RecyclerView grid = host.launch().get().findViewById(R.id.recycler);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * Launches a new home activity and reads the span count its grid's layout manager holds.
     */
    private int columns() {
        RecyclerView grid = host.launch().get().findViewById(R.id.recycler);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }
}
