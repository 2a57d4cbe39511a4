/*
 * Opens main for a signed-up user, selects tab index 2, and checks that the pager moved to page 2
 * and that the CountriesFragment is user-visible with a view shown on screen.
 */
package com.daldaza.rankzone.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: the countries tab shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class CountriesFragmentTest {

    @Test
    public void tabShowsItsLayout() {
        TestData.signedUpUser("ann", "Ann");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        main.mainTabLayout.getTabAt(2).select();
        TestData.idle();

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.MN_ViewPager)).getCurrentItem());
        boolean shown = false;
        // The flag keeps the result for the last CountriesFragment found, and stays false if the
        // fragment manager holds none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CountriesFragment) shown = f.getUserVisibleHint() && f.getView().isShown();
        }
        assertTrue(shown);
    }
}
