/*
 * Starts the launcher activity under Robolectric and checks that the home screen comes up as a
 * list with exactly one header view, plus market_button, bbs_button and ucenter_button shown as
 * text views.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.zalmevik.gfan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start: its launcher activity shows the home screen. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsHomeScreen() throws Exception {
        // setup() runs the activity through create, start, resume and visible, so its views are
        // attached and isShown() can hold.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ListView feed = (ListView) home.findViewById(android.R.id.list);
        assertNotNull(feed);
        assertEquals(1, feed.getHeaderViewsCount());
        for (int id : new int[] { R.id.market_button, R.id.bbs_button, R.id.ucenter_button }) {
            View button = home.findViewById(id);
            assertTrue(button instanceof TextView && button.isShown());
        }
    }
}
