/*
 * Robolectric tests for the following and followers list screens. shown idles and lays the content
 * out on a 480 by 2000 pixel surface so the RecyclerView binds its rows. It then returns the
 * usernames of the visible rows, sorted. The first test reaches another user's following list by
 * clicking through that user's profile, then checks hiding and filtering. The second opens all
 * four list screens, types queries into each and tears them down, expecting the TestData listener
 * count to return to where it started.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J31: another user's following list, opened from the profile, hides that user's row and filters by username. */
@RunWith(RobolectricTestRunner.class)
public class search_followingTest {

    /** Usernames of the rows shown, sorted, once the list is laid out and bound. */
    private static List<String> shown(search_following activity) {
        TestData.idle();
        View content = activity.findViewById(android.R.id.content);
        // Without a layout pass the list has no child views, and getChildCount would stay 0.
        TestData.layOut(content, 480, 2000);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.SFG_RV);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row can exist yet be hidden, so only visible rows count as shown.
            if (row.getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.UsersUsername)).getText().toString());
            }
        }
        // Sorting makes the result independent of the order in which rows are laid out.
        Collections.sort(names);
        return names;
    }

    @Test
    public void listsByKeyHidesTheOwnerAndFilters() {
        String carl = TestData.signedUpUser("carl", "Carl");
        String bob = TestData.signedUpUser("bob", "Bob");
        // ann is the viewer here; bob owns the following list, which holds ann and carl.
        String me = TestData.signedUpUser("ann", "Ann");
        TestData.set("following/" + bob + "/" + me + "/u", "ann");
        TestData.set("following/" + bob + "/" + carl + "/u", "carl");
        // The list is not built directly: clicking Following_LL on bob's profile produces the
        // intent, so the extras the profile passes are covered too.
        user_profile profile = Robolectric.buildActivity(user_profile.class, new Intent().putExtra("uid", bob)).setup().get();
        profile.findViewById(R.id.Following_LL).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        search_following activity = Robolectric.buildActivity(search_following.class, intent).setup().get();
        // The adapter holds three items while only two rows are visible, so one item is hidden
        // rather than dropped.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.SFG_RV)).getAdapter().getItemCount());
        assertEquals(Arrays.asList("ann", "carl"), shown(activity));

        EditText box = (EditText) activity.findViewById(R.id.SFG_Search_Box);
        box.setText("c");
        assertEquals(Collections.singletonList("carl"), shown(activity));
        // "zz" matches nobody, which empties the list and shows Empty_Search.
        box.setText("zz");
        assertEquals(Collections.emptyList(), shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Empty_Search).getVisibility());
        // Cancel restores the full list and hides the empty-search view again.
        activity.findViewById(R.id.SFG_Cancel_Btn).performClick();
        assertEquals(Arrays.asList("ann", "carl"), shown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.Empty_Search).getVisibility());
    }

    @Test
    public void eachListReleasesItsListeners() {
        String ann = TestData.signedUpUser("ann", "Ann");
        String carl = TestData.signedUpUser("carl", "Carl");
        String zed = TestData.signedUpUser("zed", "Zed");
        TestData.set("following/" + zed + "/" + ann + "/u", "ann");
        TestData.set("following/" + zed + "/" + carl + "/u", "carl");
        TestData.set("followers/" + zed + "/" + ann + "/u", "ann");
        // Baseline listener count, taken after the data is written and before any screen opens.
        int n0 = TestData.listeners();
        // Not made visible, so no row binds (rows hold listeners of their own).
        ActivityController<?>[] lists = {
                Robolectric.buildActivity(search_following.class, new Intent().putExtra("uid", zed)).create().start().resume(),
                Robolectric.buildActivity(search_followers.class, new Intent().putExtra("uid", zed)).create().start().resume(),
                Robolectric.buildActivity(my_search_following.class).create().start().resume(),
                Robolectric.buildActivity(my_search_followers.class).create().start().resume()};
        // Search box ids, in the same order as the screens in lists.
        int[] boxes = {R.id.SFG_Search_Box, R.id.SFS_Search_Box, R.id.My_SFG_Search_Box, R.id.My_SFS_Search_Box};
        for (int i = 0; i < lists.length; i++) {
            EditText box = (EditText) lists[i].get().findViewById(boxes[i]);
            // "z" is idled so its query completes; "" and "a" are typed without idling, so a query
            // may still be outstanding when the screen is destroyed.
            box.setText("z");
            TestData.idle();
            box.setText("");
            box.setText("a");
            lists[i].pause().stop().destroy();
        }
        // Every listener added by the four screens, including ones for unfinished queries, must be
        // gone once they are destroyed.
        assertEquals(n0, TestData.listeners());

        // With no signed-in user, the two own-list screens must still open and close without
        // throwing.
        FirebaseAuth.getInstance().signOut();
        Robolectric.buildActivity(my_search_following.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(my_search_followers.class).setup().pause().stop().destroy();
    }
}
