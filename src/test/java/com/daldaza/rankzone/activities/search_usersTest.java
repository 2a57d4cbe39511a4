/*
 * Robolectric tests for the user search screen and the follow button on its rows. type creates the
 * screen on first use, then sets the search text, idles and lays the content out so rows are
 * bound, and returns the list. Later calls within the same test reuse that screen. The tests check
 * which users a query lists and when the empty-search view shows. They also check that clearing or
 * replacing a query leaves no adapter, hint or listener behind, and that following and unfollowing
 * write and then remove the follow, follower and notification entries.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J32 search users, and J29 follow / unfollow from a user row. */
@RunWith(RobolectricTestRunner.class)
public class search_usersTest {

    /**
     * Null until the first type call; JUnit builds a new test instance for each test, so each test
     * starts with a fresh screen.
     */
    private search_users activity;

    /** Types into the search box and returns the list once its rows are laid out and bound. */
    private RecyclerView type(String text) {
        if (activity == null) {
            activity = Robolectric.buildActivity(search_users.class).setup().get();
        }
        ((EditText) activity.findViewById(R.id.Search_Users_Search_Box)).setText(text);
        TestData.idle();
        View content = activity.findViewById(android.R.id.content);
        // Laying out at 480 by 2000 pixels creates the row views that username reads.
        TestData.layOut(content, 480, 2000);
        return (RecyclerView) activity.findViewById(R.id.Search_Users_RV);
    }

    private static String username(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.UsersUsername)).getText().toString();
    }

    @Test
    public void findsByUsernameThenByNameAndNoMatchShowsEmptySearch() {
        TestData.signedUpUser("cat", "tom cat");
        TestData.signedUpUser("bob", "Bob");
        TestData.signedUpUser("ann", "Ann");
        // "b" lists bob and cat in that order and leaves out ann.
        RecyclerView list = type("b");
        assertEquals(2, list.getChildCount());
        assertEquals("bob", username(list, 0));
        assertEquals("cat", username(list, 1));

        // With "t" only cat is listed, through its name "tom cat", and the empty-search view stays
        // hidden.
        list = type("t");
        assertEquals(1, list.getChildCount());
        assertEquals("cat", username(list, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.Empty_Search).getVisibility());

        list = type("zz");
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Empty_Search).getVisibility());
        activity.findViewById(R.id.Search_Users_Cancel_Btn).performClick();
        TestData.idle();
        assertEquals("", ((EditText) activity.findViewById(R.id.Search_Users_Search_Box)).getText().toString());
        // Cancel clears the box and removes the adapter altogether instead of leaving an empty
        // one.
        assertNull(list.getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.Empty_Search).getVisibility());
    }

    @Test
    public void aNewSearchHidesTheHintAndLeavesNothingOfTheOldOne() {
        TestData.signedUpUser("bob", "Bob");
        // Baseline listener count before the screen opens.
        int n0 = TestData.listeners();
        // Not made visible, so no row binds (rows hold listeners of their own).
        ActivityController<search_users> controller = Robolectric.buildActivity(search_users.class).create().start().resume();
        EditText box = (EditText) controller.get().findViewById(R.id.Search_Users_Search_Box);
        View empty = controller.get().findViewById(R.id.Empty_Search);
        box.setText("zz");
        TestData.idle();
        assertEquals(View.VISIBLE, empty.getVisibility());
        box.setText("b");
        TestData.idle();
        assertEquals(View.GONE, empty.getVisibility());

        box.setText("zz");
        // "zz" is replaced by "" before any idle, so its pending result must not bring back a list
        // or the hint.
        box.setText("");
        TestData.idle();
        assertNull(((RecyclerView) controller.get().findViewById(R.id.Search_Users_RV)).getAdapter());
        assertEquals(View.GONE, empty.getVisibility());
        // A query still running at destroy must release its listener too.
        box.setText("b");
        controller.pause().stop().destroy();
        assertEquals(n0, TestData.listeners());
    }

    @Test
    public void followFromARowThenUnfollowAfterTheQuestion() {
        String bob = TestData.signedUpUser("bob", "Bob");
        // ann is signed up last and acts as the current user, so her own row shows no follow
        // button.
        String me = TestData.signedUpUser("ann", "Ann");
        RecyclerView list = type("a");
        assertEquals("ann", username(list, 0));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.UsersFollow).getVisibility());
        TextView follow = (TextView) list.getChildAt(1).findViewById(R.id.UsersFollow);
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        TestData.idle();
        // Following writes both sides: the followed username under following and the follower's
        // username under followers.
        assertEquals("bob", TestData.read("following/" + me + "/" + bob + "/u"));
        assertEquals("ann", TestData.read("followers/" + bob + "/" + me + "/u"));
        // The notification sits under the followed user, keyed by the follower's uid, with d set
        // to "f".
        Map<?, ?> notification = (Map<?, ?>) TestData.read("notifications/" + bob + "/" + me);
        assertEquals("f", notification.get("d"));
        assertEquals(me, notification.get("uid"));
        assertEquals(activity.getString(R.string.followed) + " bob.", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.user_followed), follow.getText().toString());

        // A second click on the same row asks before unfollowing.
        follow.performClick();
        TestData.idle();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals(activity.getString(R.string.dis_follow) + " bob?",
                ((TextView) question.findViewById(R.id.alert_text)).getText().toString());
        question.findViewById(R.id.alert_yes).performClick();
        TestData.idle();
        // After yes all three entries are gone; bob's followers and notifications held only this
        // entry, so their whole nodes read as null.
        assertNull(TestData.read("following/" + me + "/" + bob));
        assertNull(TestData.read("followers/" + bob));
        assertNull(TestData.read("notifications/" + bob));
    }
}
