/*
 * Robolectric tests for the places screen, which is launched with a place name in its intent. post
 * writes a post record and the place's post index into the shared TestData store. open launches
 * the screen and lets pending data callbacks run, and title and row read back the toolbar and
 * single list rows. One test checks the newest-first and highest-first orderings, the rank labels,
 * the title in the device language and the empty views. The other checks that tab views built
 * again pick up no listeners from the old ones.
 */
package com.daldaza.rankzone.activities;

import static com.daldaza.rankzone.fragments.GlobalFragmentTest.listenersGainedByNewView;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.fragments.PlacesHeightsFragment;
import com.daldaza.rankzone.fragments.PlacesHeightsTimeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** J33: a place's posts, newest first and highest first with ranks; the title in the device language. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp")
public class placesTest {

    /** A published post at Riyadh, in the shape share_post writes. */
    private static void post(String uid, String key, long t, long h) {
        Map<String, Object> p = new HashMap<>();
        p.put("uid", uid);
        p.put("k", key);
        p.put("p", "https://example.com/" + key + ".png");
        p.put("t", t);
        p.put("h", h);
        p.put("ll", "24.7,46.7");
        // The place field joins the English name, the Arabic name and the country, separated by
        // "%".
        p.put("l", "Riyadh, Tower%الرياض، برج%Saudi Arabia");
        TestData.set("posts/heights/" + key, p);
        TestData.set("places/Riyadh/posts/heights/" + key + "/t", t);
        TestData.set("places/Riyadh/posts/heights/" + key + "/h", h);
        // The place's metadata is rewritten on every call, so only the last post's t remains at
        // places/Riyadh/t.
        TestData.set("places/Riyadh/ar", "الرياض");
        TestData.set("places/Riyadh/p", "https://maps.example.com/riyadh.png");
        TestData.set("places/Riyadh/ll", "24.6,46.7");
        TestData.set("places/Riyadh/t", t);
    }

    private static places open(String place) {
        // The place name travels as the "place" extra, and idle then delivers queued data
        // callbacks so both lists are filled before anything is read.
        places activity = Robolectric.buildActivity(places.class, new Intent().putExtra("place", place)).setup().get();
        TestData.idle();
        return activity;
    }

    private static String title(places activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.Places_TB)).getTitle());
    }

    private static String row(places activity, int list, int i, int id) {
        View card = ((RecyclerView) activity.findViewById(list)).getChildAt(i);
        // A hidden label reads as "", so an empty string here means the view is not shown, not
        // that its text is blank.
        return card.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) card.findViewById(id)).getText().toString() : "";
    }

    @Test
    public void listsThePlaceByTimeAndByHeight() {
        String uid = TestData.signedUpUser("ann", "Ann");
        // Values are stored negated: older has t -1000 and newer -2000, so ascending order puts
        // newer first; h -300 and -100 show as 300 m and 100 m, with 300 m ranked #1.
        post(uid, "older", -1000L, -300L);
        post(uid, "newer", -2000L, -100L);
        places activity = open("Riyadh");

        assertEquals("Riyadh", title(activity));
        int time = R.id.Places_Heights_Time_RV, height = R.id.Places_Heights_RV;
        assertEquals(2, ((RecyclerView) activity.findViewById(time)).getChildCount());
        assertEquals("Height: 100 m", row(activity, time, 0, R.id.PostAltimeter));
        assertEquals("Height: 300 m", row(activity, time, 1, R.id.PostAltimeter));
        // Rows in the time list carry no rank number.
        assertEquals("", row(activity, time, 0, R.id.PostSortNum));
        assertEquals("Height: 300 m", row(activity, height, 0, R.id.PostAltimeter));
        assertEquals("#1", row(activity, height, 0, R.id.PostSortNum));
        assertEquals("Height: 100 m", row(activity, height, 1, R.id.PostAltimeter));
        assertEquals("#2", row(activity, height, 1, R.id.PostSortNum));
        // Once posts exist, the empty message for the time list is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.Places_Heights_Time_TV).getVisibility());

        Locale locale = Locale.getDefault();
        // The default locale is swapped so that a freshly opened screen uses the name stored under
        // places/Riyadh/ar as its title. The finally block restores it so later tests keep their
        // language.
        Locale.setDefault(new Locale("ar"));
        try {
            assertEquals("الرياض", title(open("Riyadh")));
        } finally {
            Locale.setDefault(locale);
        }

        // Nothing is stored for Jeddah, so both lists show their empty messages.
        places empty = open("Jeddah");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.Places_Heights_Time_TV).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.Places_Heights_TV).getVisibility());
    }

    @Test
    public void newTabViewsKeepNoListenersOfTheOld() {
        TestData.signedUpUser("ann", "Ann");
        // No post is seeded here, so both tabs are checked with empty lists.
        places activity = open("Riyadh");
        assertEquals(0, listenersGainedByNewView(activity, PlacesHeightsTimeFragment.class));
        assertEquals(0, listenersGainedByNewView(activity, PlacesHeightsFragment.class));
    }
}
