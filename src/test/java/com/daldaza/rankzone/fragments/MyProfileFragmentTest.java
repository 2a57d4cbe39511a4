/*
 * Robolectric tests of main's profile tab (tab index 4), fed by TestData writes under users,
 * followers, following, posts and users posts. The first test reads the toolbar, name, bio and
 * counts, and sees the empty-posts text. It then adds one post and one place, switches the
 * selections, counts the three lists, and checks the email verify banner and the followers click.
 * The second test asks listenersGainedByNewView for zero and shows the verify toast still appears
 * when the fragment is removed before the 2-second idle ends.
 */
package com.daldaza.rankzone.fragments;

import static com.daldaza.rankzone.fragments.GlobalFragmentTest.listenersGainedByNewView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.my_search_followers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** J13 my profile tab: header, counts, the three lists, the verify banner; no posts shows the empty text. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    /**
     * Builds the {t, h} map used for a post, its users posts entry and a place. Each call returns
     * a new HashMap, so callers can add keys without touching other maps.
     */
    private static Map<String, Object> th(long t, long h) {
        Map<String, Object> map = new HashMap<>();
        map.put("t", t);
        map.put("h", h);
        return map;
    }

    /**
     * Text of the activity's view with this id. This throws a ClassCastException if that view is
     * not a TextView, and a NullPointerException if it is absent.
     */
    private static String text(main home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void headerCountsListsAndVerifyBanner() {
        String bob = TestData.signedUpUser("bob", "Bob");
        String me = TestData.signedUpUser("ann", "Ann");
        TestData.set("users/" + me + "/b", "Hi there");
        // Bob both follows and is followed by ann, so each of those counts reads 1 while the posts
        // count is still 0.
        TestData.set("followers/" + me + "/" + bob + "/u", "bob");
        TestData.set("following/" + me + "/" + bob + "/u", "bob");
        main home = Robolectric.buildActivity(main.class).setup().get();
        ((TabLayout) home.findViewById(R.id.MainTabLayout)).getTabAt(4).select();
        TestData.idle();

        assertEquals("ann", ((Toolbar) home.findViewById(R.id.My_Profile_TB)).getTitle().toString());
        assertEquals("Ann", text(home, R.id.Profile_Username));
        assertEquals("Hi there", text(home, R.id.Profile_UserBeo));
        assertEquals("1", text(home, R.id.Followers_Count));
        assertEquals("1", text(home, R.id.Following_Count));
        assertEquals("0", text(home, R.id.Posts_Count));
        assertEquals(View.VISIBLE, home.findViewById(R.id.Profile_EmptyPosts).getVisibility());
        assertEquals(home.getString(R.string.empty_my_normal), text(home, R.id.Profile_EmptyPosts));

        // The post is written to posts/heights and listed under ann's users posts, and the place
        // Paris points back to the same key k1. After idling, the count becomes 1 and the empty
        // text hides.
        Map<String, Object> post = th(-1000, -120);
        post.put("uid", me);
        post.put("k", "k1");
        post.put("p", "file:///k1.png");
        TestData.set("posts/heights/k1", post);
        TestData.set("users posts/" + me + "/heights/posts/k1", th(-1000, -120));
        Map<String, Object> place = th(-1000, 0);
        place.put("posts", Collections.singletonMap("k1", th(-1000, -120)));
        place.put("ar", "باريس");
        place.put("p", "file:///paris.png");
        TestData.set("users posts/" + me + "/heights/places/Paris", place);
        TestData.idle();
        assertEquals("1", text(home, R.id.Posts_Count));
        assertEquals(View.GONE, home.findViewById(R.id.Profile_EmptyPosts).getVisibility());
        home.findViewById(R.id.Height_Selection).performClick();
        home.findViewById(R.id.Places_Selection).performClick();
        View content = home.findViewById(android.R.id.content);
        // Laying the content out at 480x4000 attaches the rows. The places check needs this,
        // because getChildCount counts only attached views; the other two checks use the adapter's
        // item count.
        TestData.layOut(content, 480, 4000);
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.Profile_Posts_RV)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.Profile_Heights_RV)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.Profile_Places_RV)).getChildCount());
        assertEquals(home.getString(R.string.empty_my_places), text(home, R.id.Profile_EmptyPosts));

        assertEquals(View.VISIBLE, home.findViewById(R.id.My_Profile_Email_Verify_LL).getVisibility());
        home.findViewById(R.id.My_Profile_Email_Verify_Btn).performClick();
        // The toast is checked only after two seconds of main-looper time have been run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.Followers_LL).performClick();
        assertEquals(my_search_followers.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newViewKeepsNoListenersOfTheOldAndLeavingDuringVerifyStillToasts() {
        TestData.signedUpUser("ann", "Ann");
        main home = Robolectric.buildActivity(main.class).setup().get();
        assertEquals(0, listenersGainedByNewView(home, MyProfileFragment.class));

        home.findViewById(R.id.My_Profile_Email_Verify_Btn).performClick();
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof MyProfileFragment) home.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
    }
}
