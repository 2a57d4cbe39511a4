/*
 * Exercises the main screen and the upkeep it runs against the test database. setUp signs up a
 * user whose uid goes in me, and open() builds main with a given intent and advances the main
 * looper two seconds so start-up listeners and delayed work settle. Tests seed paths with
 * TestData.set, drain work with TestData.idle and read paths back. They cover the tabs and
 * notification dot, back navigation, the update banner, listener counts, and how follows, renames
 * and deletions are mirrored across followers, likes, comments and the following feed. Some checks
 * use static fields on fragment classes, so a test clears them where a new process is modelled.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.fragments.NotificationsFragment;
import com.daldaza.rankzone.fragments.PostsFragment;
import com.daldaza.rankzone.others.main_view_pager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** J4 main shell, J5 update banner, J6 background upkeep. */
@RunWith(RobolectricTestRunner.class)
public class mainTest {
    /**
     * uid of the signed-up user; notification, following and followers paths are keyed by it.
     */
    private String me;

    @Before
    public void setUp() {
        me = TestData.signedUpUser("ann", "Ann");
    }

    private main open(Intent intent) {
        main activity = Robolectric.buildActivity(main.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }


    @Test
    public void tabsBackDotAndNotiExtra() {
        main activity = open(new Intent());
        TabLayout tabs = activity.findViewById(R.id.MainTabLayout);
        main_view_pager pager = activity.findViewById(R.id.MN_ViewPager);
        View dot = activity.findViewById(R.id.Noti_Indicator);
        // Five tabs, the Main_SS overlay hidden, and a pager that does not consume a touch-down.
        assertEquals(5, tabs.getTabCount());
        assertEquals(View.GONE, activity.findViewById(R.id.Main_SS).getVisibility());
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0)));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted system notification and twenty unread entries make the dot appear; selecting
        // tab 3 must hide it and clear the system notifications.
        manager.notify(1, new Notification());
        // Each entry gets its own t, from -1000 down to -1019, so the twenty rows have a fixed
        // order.
        for (int i = 0; i < 20; i++) TestData.set("notifications/" + me + "/n" + i, TestData.map("d", "d", "t", -1000L - i, "uid", "rankzone"));
        TestData.idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        tabs.getTabAt(3).select();
        TestData.idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, dot.getVisibility());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        LinearLayoutManager rows = (LinearLayoutManager) NotificationsFragment.notificationsList.getLayoutManager();
        // Scrolls away from the top; selecting tab 3 again while on it must scroll the
        // notifications back to row 0.
        NotificationsFragment.notificationsList.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, rows.findFirstVisibleItemPosition());

        // Back steps out in stages: from the notifications page to page 0, then from
        // PostsFragment's tab 0 to tab 1, and only the third press finishes.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        PostsFragment.tabLayout.getTabAt(0).select();
        activity.onBackPressed();
        assertEquals(1, PostsFragment.tabLayout.getSelectedTabPosition());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        NotificationsFragment.notificationsList = null; // as in a new process, before the pages exist
        main fromNoti = open(new Intent().putExtra("noti", "noti"));
        // The noti extra opens main on page 3 even before the notifications list exists.
        assertEquals(3, ((main_view_pager) fromNoti.findViewById(R.id.MN_ViewPager)).getCurrentItem());
        NotificationsFragment.notificationsList = null; // a user who already has notifications, in a new process
        assertEquals(View.VISIBLE, open(new Intent()).findViewById(R.id.MN_ViewPager).getVisibility());
    }

    @Test
    public void updateBannerOpensTheStoreOnlyForAnotherVersion() {
        // Banner data has text per language, a value flag and a version; with version 10 the
        // banner shows the English text and its button opens the store page.
        TestData.set("others/update", TestData.map("en", "A new version is out", "ar", "نسخة جديدة", "value", true, "version", 10));
        main activity = open(new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Main_Others_LL).getVisibility());
        assertEquals("A new version is out", ((TextView) activity.findViewById(R.id.Main_Others_TV)).getText().toString());
        activity.findViewById(R.id.Main_Others_Btn).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.daldaza.rankzone", store.getDataString());

        // With version 9 the banner stays hidden, while 10 showed it.
        TestData.set("others/update/version", 9);
        main sameVersion = open(new Intent());
        assertEquals(View.GONE, sameVersion.findViewById(R.id.Main_Others_LL).getVisibility());
    }

    @Test
    public void upkeepListenersDoNotPileUpAndGoAtDestroy() {
        TestData.set("users/bob", TestData.map("u", "bob", "n", "Bob"));
        TestData.set("posts/heights/k1", TestData.map("uid", "bob", "k", "k1", "h", -500, "t", -100));
        TestData.set("comments/k1/uc/bob", TestData.map("u", "bob", "t", 100L));
        // The controller is kept so this same main can later be driven through pause, stop and
        // destroy.
        ActivityController<main> shell = Robolectric.buildActivity(main.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Listener count once start-up settles; three rewrites of the same comment time must not
        // add to it.
        int settled = TestData.listeners();
        for (int i = 0; i < 3; i++) TestData.set("comments/k1/uc/bob/t", 101L + i);
        assertEquals(settled, TestData.listeners());

        // A deleted post stays out of the following feed when its owner is followed afterwards.
        TestData.set("posts/heights/k1", null);
        // Following the owner after the post is gone must not copy it into following_posts.
        TestData.set("following/" + me + "/bob/u", "bob");
        TestData.idle();
        assertNull(TestData.read("following_posts/" + me + "/posts/heights/k1"));

        // Once closed, main no longer shows its dot for a new notification.
        shell.pause().stop().destroy();
        TestData.set("notifications/" + me + "/n1", TestData.map("d", "d", "t", -1000L, "uid", "rankzone"));
        TestData.idle();
        // After destroy the dot stays GONE for a new notification, so main no longer reacts to
        // that path.
        assertEquals(View.GONE, shell.get().findViewById(R.id.Noti_Indicator).getVisibility());
    }

    @Test
    public void upkeepFollowsFeedsCleansAndRenames() {
        String bob = "bob";
        TestData.set("users/" + bob, TestData.map("u", "bob", "n", "Bob"));
        TestData.set("posts/heights/k1", TestData.map("uid", bob, "k", "k1", "h", -500, "t", -100));
        TestData.set("likes/k1", TestData.map("uid", bob, "ul", TestData.map(bob, TestData.map("u", "bob", "t", 100))));
        TestData.set("comments/k1/uc/" + bob, TestData.map("u", "bob", "t", 100));
        TestData.set("users posts/" + bob + "/heights/likes/k1", TestData.map("h", -500, "t", -100));
        TestData.set("followers/" + me + "/" + bob + "/u", "bob");
        // A place entry holding only an ar field and no posts; opening main must remove that
        // place.
        TestData.set("users posts/" + me + "/heights/places/Nowhere/ar", "لا مكان");
        open(new Intent());
        // On open, main stores the instance ID token under users/{uid}/id.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TestData.read("users/" + me + "/id"));
        assertNull(TestData.read("users posts/" + me + "/heights/places/Nowhere"));

        // A like notification from the followed user about k1, expected to go when k1 is deleted.
        TestData.set("notifications/" + me + "/" + bob, TestData.map("d", "l", "k", "k1", "t", -100, "uid", bob, "s", 0));
        TestData.set("following/" + me + "/" + bob + "/u", "bob");
        TestData.idle();
        // Following copies the followed user's post into following_posts with h and t as longs;
        // unfollowing removes it again.
        assertEquals(TestData.map("h", -500L, "t", -100L), TestData.read("following_posts/" + me + "/posts/heights/k1"));
        TestData.set("following/" + me + "/" + bob, null);
        TestData.idle();
        assertNull(TestData.read("following_posts/" + me + "/posts/heights/k1"));
        TestData.set("following/" + me + "/" + bob + "/u", "bob");

        // Renaming the followed user rewrites the stored u in followers, following, likes and
        // comments.
        TestData.set("users/" + bob + "/u", "bobby");
        TestData.idle();
        assertEquals("bobby", TestData.read("followers/" + me + "/" + bob + "/u"));
        assertEquals("bobby", TestData.read("following/" + me + "/" + bob + "/u"));
        assertEquals("bobby", TestData.read("likes/k1/ul/" + bob + "/u"));
        assertEquals("bobby", TestData.read("comments/k1/uc/" + bob + "/u"));

        // Deleting the post removes it from the feed, from the owner's liked list and the
        // notification that pointed at it.
        TestData.set("posts/heights/k1", null);
        TestData.idle();
        assertNull(TestData.read("following_posts/" + me + "/posts/heights/k1"));
        assertNull(TestData.read("users posts/" + bob + "/heights/likes/k1"));
        assertNull(TestData.read("notifications/" + me + "/" + bob));
    }
}
