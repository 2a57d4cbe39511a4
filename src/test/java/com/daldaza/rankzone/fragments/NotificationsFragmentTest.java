/*
 * Robolectric tests of main's notifications tab (tab index 3), read through the static
 * NotificationsFragment.notificationsList. The note method writes each notification under
 * notifications/ plus the signed-in uid held in the me field. One test rebinds rows and checks
 * that the TestData listener count stays put. Another checks the empty text, six types in order
 * with sender, age and the screen each click starts, and the follow-back button. The last asks
 * listenersGainedByNewView for zero.
 */
package com.daldaza.rankzone.fragments;

import static com.daldaza.rankzone.fragments.GlobalFragmentTest.listenersGainedByNewView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** J12: the notifications tab lists each type newest first and opens what the type says. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class NotificationsFragmentTest {
    /**
     * Each test sets this from signedUpUser before calling note, since note builds its path from
     * it.
     */
    private String me;

    /**
     * Stores t as age minus the current epoch seconds, the negated time age seconds ago. With now
     * at 1,000,000, an age of 310 gives -999,690, so newer notes have smaller t. The trailing
     * arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void note(String key, String type, long age, String sender, Object... more) {
        Map<String, Object> value = new HashMap<>();
        value.put("d", type);
        value.put("t", age - System.currentTimeMillis() / 1000);
        value.put("uid", sender);
        for (int i = 0; i < more.length; i += 2) value.put((String) more[i], more[i + 1]);
        TestData.set("notifications/" + me + "/" + key, value);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no laid-out holder, such
     * as a row below the 800dp screen, and that ends in a NullPointerException here.
     */
    private View row(int position) {
        return NotificationsFragment.notificationsList.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void rowsBoundAgainKeepOneListenerEach() {
        me = TestData.signedUpUser("ann", "Ann");
        TestData.set("users/bob/u", "bob");
        TestData.set("posts/heights/k1/uid", me);
        note("bob", "f", 0, "bob");
        note("k1", "l", 60, "bob", "k", "k1", "s", 0);
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.MainTabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Listener count once the tab has settled, used as the baseline after the rebinds.
        int n0 = TestData.listeners();
        RecyclerView list = NotificationsFragment.notificationsList;
        RecyclerView.ViewHolder follow = list.findViewHolderForAdapterPosition(0), like = list.findViewHolderForAdapterPosition(1);
        // Each holder is bound to the other's position, then bob's user entry changes. The
        // listener count must not grow.
        list.getAdapter().onBindViewHolder(follow, 1);
        list.getAdapter().onBindViewHolder(like, 0);
        TestData.set("users/bob/b", "Climber");
        assertEquals(n0, TestData.listeners());
    }

    @Test
    public void rowsNewestFirstOpenTheirScreensAndFollowBack() {
        me = TestData.signedUpUser("ann", "Ann");
        TestData.set("users/bob/u", "bob");
        TestData.set("users/carl/u", "carl");
        TestData.set("posts/heights/k1/uid", me);
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.MainTabLayout)).getTabAt(3).select();
        TestData.idle();
        TextView empty = activity.findViewById(R.id.NN_TV);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The ages cover six units: 2*31536000 s reads "2 y", 3*604800+60 reads "3 w", 2*86400+60
        // reads "2 d", 2*3600+60 reads "2 h", 310 s reads "5 min" and 0 reads "Just now".
        note("o1", "o", 2 * 31536000L, "rankzone", "en", "Welcome", "ar", "أهلا");
        note("a1", "a", 3 * 604800L + 60, "rankzone");
        note("drafts", "d", 2 * 86400L + 60, "rankzone");
        note("c1", "c", 2 * 3600L + 60, "bob", "k", "k1", "s", 0);
        note("k1", "l", 5 * 60L + 10, "carl", "k", "k1", "s", 2);
        note("bob", "f", 0, "bob");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, empty.getVisibility());

        String[] describes = {"started following you", "liked your post", "commented on your post",
                "You have a post waiting in drafts", "Share your height today!", "Welcome"};
        String[] names = {"bob", "carl", "bob", "RankZone", "RankZone", "RankZone"};
        String[] times = {"Just now", "5 min", "2 h", "2 d", "3 w", "2 y"};
        // A null entry means the click starts nothing. The other entries are short class names
        // with ".activities." removed, so ".activities.likes" becomes "likes".
        String[] opens = {"user_profile", "likes", "comments", "drafts", "share_post_tabs", null};
        for (int i = 0; i < 6; i++) {
            assertEquals(describes[i], text(i, R.id.NN_Describe));
            assertEquals(names[i], text(i, R.id.NN_Username));
            assertEquals(times[i], text(i, R.id.NN_Time));
            // Each click's intent is taken off the queue before the next row, so every row is
            // checked against its own start.
            row(i).findViewById(R.id.NN_Background).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(opens[i], next == null ? null : next.getComponent().getShortClassName().replace(".activities.", ""));
            if (i == 0) assertEquals("bob", next.getStringExtra("uid"));
            if (i == 2) {
                assertEquals("k1", next.getStringExtra("key"));
                assertEquals(0, next.getIntExtra("scroll", -1));
                assertEquals("bob", next.getStringExtra("uid"));
            }
        }

        // Following back from bob's row writes ann's following entry and an "f" note under bob's
        // notifications, then shows a toast.
        row(0).findViewById(R.id.NN_Follow_Btn).performClick();
        TestData.idle();
        assertEquals("bob", TestData.read("following/" + me + "/bob/u"));
        assertEquals("f", TestData.read("notifications/bob/" + me + "/d"));
        assertEquals("You're now following bob", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newViewKeepsNoListenersOfTheOld() {
        TestData.signedUpUser("ann", "Ann");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertEquals(0, listenersGainedByNewView(activity, NotificationsFragment.class));
    }
}
