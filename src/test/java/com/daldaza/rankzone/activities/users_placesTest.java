/*
 * Checks a user's places on the profile and the users_places screen. A helper writes each post
 * both globally and under the user's place with its map picture, time and, except for "Unknown",
 * its coordinates. The first test checks the place rows and their counts, that rebinding adds no
 * listeners, the geo intents from long presses, the place and discover clicks, and the time and
 * height lists of the opened screen. The second checks that recreating each tab's view keeps no
 * old listeners.
 */
package com.daldaza.rankzone.activities;

import static com.daldaza.rankzone.fragments.GlobalFragmentTest.listenersGainedByNewView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.fragments.UsersPlacesHeightsFragment;
import com.daldaza.rankzone.fragments.UsersPlacesHeightsTimeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** J34: a user's places on the profile, each opening the place or that user's posts there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp")
public class users_placesTest {

    /** A published post in the user's place, in the shape share_post writes ("Unknown" has no ll). */
    private static void post(String uid, String place, String key, long t, long h) {
        Map<String, Object> p = new HashMap<>();
        p.put("uid", uid);
        p.put("k", key);
        p.put("p", "https://example.com/" + key + ".png");
        p.put("t", t);
        p.put("h", h);
        TestData.set("posts/heights/" + key, p);
        // The post is also indexed under the user's place, with its t and h copied under
        // posts/key.
        String mine = "users posts/" + uid + "/heights/places/" + place;
        TestData.set(mine + "/posts/" + key + "/t", t);
        TestData.set(mine + "/posts/" + key + "/h", h);
        TestData.set(mine + "/p", "https://maps.example.com/" + place + ".png");
        // The place's t is overwritten on each call, so the last post written sets it; Riyadh ends
        // with -2000.
        TestData.set(mine + "/t", t);
        if (!place.equals("Unknown"))
            TestData.set(mine + "/ll", "24.6,46.7");
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View row(RecyclerView list, int i, int id) {
        return list.getChildAt(i).findViewById(id);
    }

    private static String text(RecyclerView list, int i, int id) {
        return ((TextView) row(list, i, id)).getText().toString();
    }

    @Test
    public void profilePlacesOpenThePlaceAndTheUsersPosts() {
        String bob = TestData.signedUpUser("bob", "Bob");
        TestData.signedUpUser("ann", "Ann");
        // The older post has t -1000 and 300 m, the newer has t -2000 and 100 m; the time list
        // expects the 100 m post first and the height list the 300 m one.
        post(bob, "Riyadh", "older", -1000L, -300L);
        post(bob, "Riyadh", "newer", -2000L, -100L);
        post(bob, "Unknown", "lost", -3000L, -50L);
        // Registers a package with the Maps app's name in the package manager before the long
        // presses that send geo intents.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);

        user_profile profile = Robolectric.buildActivity(user_profile.class, new Intent().putExtra("uid", bob)).setup().get();
        profile.findViewById(R.id.Places_Selection).performClick();
        TestData.idle();
        RecyclerView rows = profile.findViewById(R.id.Profile_Places_RV);
        // The Unknown row comes first and Riyadh second; the counts read "1 post", singular, and
        // "2 posts".
        assertEquals("Unknown • 1 post", text(rows, 0, R.id.Places_Location));
        assertEquals("Riyadh • 2 posts", text(rows, 1, R.id.Places_Location));
        assertEquals("bob", text(rows, 1, R.id.Places_Username));

        // Binding the rows again adds no listener.
        int listeners = TestData.listeners();
        rows.getAdapter().notifyDataSetChanged();
        // Lays the list out again at the same 320 by 2000 size as the test's config, so every row
        // is bound again before the count is compared.
        TestData.layOut(rows, 320, 2000);
        assertEquals(listeners, TestData.listeners());

        // A long press is consumed, so lifting the finger opens no place as well.
        assertTrue(row(rows, 1, R.id.Places_Location).performLongClick());
        // Riyadh's ll "24.6,46.7" gives geo:lat,lng?q=lat,lng (name); Unknown has no ll, so its
        // long press gives geo:0.0,0.0?z=0.
        assertEquals("geo:24.6,46.7?q=24.6,46.7 (Riyadh)", next().getData().toString());
        row(rows, 0, R.id.Places_Location).performLongClick();
        assertEquals("geo:0.0,0.0?z=0", next().getData().toString());

        // A plain click opens places with the place name as its "place" extra.
        row(rows, 1, R.id.Places_Location).performClick();
        Intent place = next();
        assertEquals(places.class.getName(), place.getComponent().getClassName());
        assertEquals("Riyadh", place.getStringExtra("place"));

        // The discover button opens users_places with the profile owner's uid.
        row(rows, 1, R.id.Places_Discover).performClick();
        Intent discover = next();
        assertEquals(users_places.class.getName(), discover.getComponent().getClassName());
        assertEquals(bob, discover.getStringExtra("uid"));
        users_places screen = Robolectric.buildActivity(users_places.class, discover).setup().get();
        TestData.idle();
        RecyclerView byTime = screen.findViewById(R.id.Users_Places_Heights_Time_RV);
        RecyclerView byHeight = screen.findViewById(R.id.Users_Places_Heights_RV);
        // Two rows: the Riyadh posts; the Unknown post is not among them.
        assertEquals(2, byTime.getChildCount());
        assertEquals("Height: 100 m", text(byTime, 0, R.id.PostAltimeter));
        assertEquals("Height: 300 m", text(byTime, 1, R.id.PostAltimeter));
        assertEquals("Height: 300 m", text(byHeight, 0, R.id.PostAltimeter));
        // The 100 m post is second in the height list and ranked #2.
        assertEquals("#2", text(byHeight, 1, R.id.PostSortNum));
    }

    @Test
    public void newTabViewsKeepNoListenersOfTheOld() {
        String ann = TestData.signedUpUser("ann", "Ann");
        // Opens users_places directly with a place and uid, then recreates the view of each tab
        // fragment; neither may gain lasting listeners.
        users_places screen = Robolectric.buildActivity(users_places.class,
                new Intent().putExtra("users_places", "Riyadh").putExtra("uid", ann)).setup().get();
        assertEquals(0, listenersGainedByNewView(screen, UsersPlacesHeightsTimeFragment.class));
        assertEquals(0, listenersGainedByNewView(screen, UsersPlacesHeightsFragment.class));
    }
}
