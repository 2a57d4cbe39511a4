/*
 * Robolectric tests for main's home tab. TestData seeds users, a follow edge and posts, and the
 * tests read the results back from the laid-out RecyclerView. One test checks the empty text,
 * which posts appear and in what order, the row texts, and the two header clicks that start
 * activities. The other asks GlobalFragmentTest's listenersGainedByNewView for zero with
 * HomeFragment. TestData.idle() runs after each batch of writes, before the asserts read the
 * screen.
 */
package com.daldaza.rankzone.fragments;

import static com.daldaza.rankzone.fragments.GlobalFragmentTest.listenersGainedByNewView;
import static com.daldaza.rankzone.fragments.GlobalFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.share_post_tabs;
import com.daldaza.rankzone.activities.user_profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: home lists my posts and those of whom I follow, newest first; the header opens my profile and the composer. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void followedAndOwnPostsNewestFirstElseEmptyText() {
        String bob = TestData.signedUpUser("bob", "Bob");
        String carl = TestData.signedUpUser("carl", "Carl");
        String ann = TestData.signedUpUser("ann", "Ann");
        // Only the edge from ann to bob is written, so carl stays unfollowed. Ann was signed up
        // last, and her uid is the one the profile click carries below.
        TestData.set("following/" + ann + "/" + bob + "/u", "bob");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        TestData.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Home_TV).getVisibility());

        // In the checks below, the second argument shows as "N m up" and the third as the age:
        // ann's 120 reads "2 min" and sorts above bob's 3600. Carl's post is missing, since only
        // two rows appear.
        TestData.post(bob, 300, 3600);
        TestData.post(carl, 900, 10);
        TestData.post(ann, 100, 120);
        TestData.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.Home_TV).getVisibility());
        RecyclerView list = activity.findViewById(R.id.Home_RV);
        assertEquals(2, list.getChildCount());
        assertEquals("100 m up", text(list, 0, R.id.PostDesc));
        assertEquals("2 min", text(list, 0, R.id.PostTime));
        assertEquals("300 m up", text(list, 1, R.id.PostDesc));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.PostSortNum).getVisibility());

        // The header photo starts user_profile for the signed-in user, and the main text starts
        // the composer. Each intent is taken off the application's started-activity queue in turn.
        activity.findViewById(R.id.SPV_UserPhoto).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(user_profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("uid"));
        activity.findViewById(R.id.SPV_MainText).performClick();
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(share_post_tabs.class.getName(), compose.getComponent().getClassName());
    }

    @Test
    public void newViewKeepsNoListenersOfTheOld() {
        TestData.signedUpUser("ann", "Ann");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertEquals(0, listenersGainedByNewView(activity, HomeFragment.class));
    }
}
