/*
 * Checks the global feed in main and holds two helpers shared with the other fragment tests. One
 * helper reads a row's text; the other recreates a fragment's view and returns the listener count
 * it gained. The feed test first checks that the empty text is visible, then adds three posts and
 * checks the order, ranks and username. A higher post arriving later must move to the top, and
 * every row is ranked again.
 */
package com.daldaza.rankzone.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import org.robolectric.annotation.Config;

import java.time.Duration;

/** J7: the global feed lists every post highest first, ranked; with no posts it shows its empty text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class GlobalFragmentTest {

    /**
     * Reads a text view inside the given row; package-private and static, so other tests in the
     * package can use it.
     */
    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Destroys the views of the activity's fragments of that type and creates them again; the lasting listeners gained. */
    public static int listenersGainedByNewView(FragmentActivity activity, Class<?> type) {
        // The difference from this baseline is returned; a positive result means listeners from
        // destroyed views remained.
        int before = TestData.listeners();
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (Fragment f : fragments.getFragments()) {
            if (!type.isInstance(f)) continue;
            // Detach destroys the fragment's view but keeps the instance, and attach creates the
            // view again; commitNow applies each step at once, so the count after the loop covers
            // both.
            fragments.beginTransaction().detach(f).commitNow();
            fragments.beginTransaction().attach(f).commitNow();
        }
        return TestData.listeners() - before;
    }

    @Test
    public void newViewKeepsNoListenersOfTheOld() {
        TestData.signedUpUser("ann", "Ann");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertEquals(0, listenersGainedByNewView(activity, GlobalFragment.class));
    }

    @Test
    public void postsHighestFirstRankedElseEmptyText() {
        String ann = TestData.signedUpUser("ann", "Ann");
        main activity = Robolectric.buildActivity(main.class).setup().get();
        TestData.idle();
        // With no posts, the empty text Global_TV is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Global_TV).getVisibility());

        TestData.post(ann, 120, 60);
        TestData.post(ann, 900, 600);
        TestData.post(ann, 450, 6000);
        // Runs 100 ms of main looper time so the open feed receives the three new posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(View.GONE, activity.findViewById(R.id.Global_TV).getVisibility());
        // The list is read through GlobalFragment's static field, not through findViewById.
        RecyclerView list = GlobalFragment.globalRecycler;
        assertEquals(3, list.getChildCount());
        // The order is 900, 450, 120 m; the 120 m post is #3 and shows ann's username.
        assertEquals("Height: 900 m", text(list, 0, R.id.PostAltimeter));
        assertEquals("#1", text(list, 0, R.id.PostSortNum));
        assertEquals("Height: 450 m", text(list, 1, R.id.PostAltimeter));
        assertEquals("#3", text(list, 2, R.id.PostSortNum));
        assertEquals("ann", text(list, 2, R.id.PostUsername));

        // A higher post arrives while the feed is open: every row is ranked anew.
        TestData.post(ann, 2000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The 2000 m post takes row 0, and the loop checks ranks #1 to #3 on the first three rows,
        // so the 900 m post is now #2.
        assertEquals("Height: 2000 m", text(list, 0, R.id.PostAltimeter));
        for (int row = 0; row < 3; row++) assertEquals("#" + (row + 1), text(list, row, R.id.PostSortNum));
    }
}
