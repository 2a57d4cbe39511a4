/*
 * Seeds three users, with ann signed in and following only bob, and four posts. The Following list
 * must show bob's two posts and ann's own, highest first with ranks. The second test recreates the
 * fragment's view and requires no lasting listeners to be gained.
 */
package com.daldaza.rankzone.fragments;

import static com.daldaza.rankzone.fragments.GlobalFragmentTest.listenersGainedByNewView;
import static com.daldaza.rankzone.fragments.GlobalFragmentTest.text;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J9: the following tab lists my posts and those of whom I follow, highest first, ranked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class FollowingFragmentTest {

    @Test
    public void followedAndOwnPostsHighestFirstRanked() {
        String bob = TestData.signedUpUser("bob", "Bob");
        String carl = TestData.signedUpUser("carl", "Carl");
        String ann = TestData.signedUpUser("ann", "Ann");
        // Ann follows bob only, so carl's 900 m post is left out although it is the highest.
        TestData.set("following/" + ann + "/" + bob + "/u", "bob");
        TestData.post(bob, 300, 3600);
        TestData.post(carl, 900, 10);
        TestData.post(ann, 100, 60);
        TestData.post(bob, 800, 7200);
        main activity = Robolectric.buildActivity(main.class).setup().get();
        TestData.idle();

        RecyclerView list = activity.findViewById(R.id.Following_RV);
        // Three rows: bob's 800 m and 300 m posts and ann's 100 m post, in that order, ranked #1
        // to #3.
        assertEquals(3, list.getChildCount());
        assertEquals("800 m up", text(list, 0, R.id.PostDesc));
        assertEquals("#1", text(list, 0, R.id.PostSortNum));
        assertEquals("300 m up", text(list, 1, R.id.PostDesc));
        assertEquals("100 m up", text(list, 2, R.id.PostDesc));
        assertEquals("#3", text(list, 2, R.id.PostSortNum));
    }

    @Test
    public void newViewKeepsNoListenersOfTheOld() {
        TestData.signedUpUser("ann", "Ann");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        // Detaching and reattaching the following fragment must leave the listener count
        // unchanged.
        assertEquals(0, listenersGainedByNewView(activity, FollowingFragment.class));
    }
}
