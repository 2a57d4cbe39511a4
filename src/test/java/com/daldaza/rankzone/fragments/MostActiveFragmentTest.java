/*
 * Robolectric test of main's explore list. Three posts by one user get most_active values through
 * TestData, and the rows must follow those values; then the search bar must start search_users. A
 * second test asks listenersGainedByNewView for zero with MostActiveFragment. The 3000dp height
 * gives all three rows room to attach, since RecyclerView.getChildCount counts only attached rows.
 */
package com.daldaza.rankzone.fragments;

import static com.daldaza.rankzone.fragments.GlobalFragmentTest.listenersGainedByNewView;
import static com.daldaza.rankzone.fragments.GlobalFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.search_users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J10: the explore tab lists posts by most_active (lowest first); its search bar opens search_users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class MostActiveFragmentTest {

    @Test
    public void mostLikedOrCommentedFirstAndSearchOpens() {
        String ann = TestData.signedUpUser("ann", "Ann");
        TestData.post(ann, 100, 60);
        String twoLikes = TestData.post(ann, 200, 60);
        String oneComment = TestData.post(ann, 300, 60);
        // -2 sorts before -1. The 100 m post gets no value here and is expected after both.
        TestData.set("most_active/heights/" + twoLikes, -2);
        TestData.set("most_active/heights/" + oneComment, -1);
        main activity = Robolectric.buildActivity(main.class).setup().get();
        TestData.idle();

        // Rows are read by child index, so index 0 is the top row on screen.
        RecyclerView list = activity.findViewById(R.id.MA_RV);
        assertEquals(3, list.getChildCount());
        assertEquals("200 m up", text(list, 0, R.id.PostDesc));
        assertEquals("300 m up", text(list, 1, R.id.PostDesc));
        assertEquals("100 m up", text(list, 2, R.id.PostDesc));

        activity.findViewById(R.id.MA_Search).performClick();
        assertEquals(search_users.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newViewKeepsNoListenersOfTheOld() {
        TestData.signedUpUser("ann", "Ann");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertEquals(0, listenersGainedByNewView(activity, MostActiveFragment.class));
    }
}
