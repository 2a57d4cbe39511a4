/*
 * Drives the post editor end to end under Robolectric against the test database. post() seeds one
 * photo post with its place and user indexes. edit() opens that post's card, taps its menu's edit
 * item and builds edit_post from the intent the card starts. Each test then changes the form,
 * saves, drains pending work with TestData.idle() and reads the database back. The uid field must
 * be set before post() runs, since post() writes it into the post and into the per-user paths. The
 * second test installs a Geocoder shadow and watches new threads and uncaught exceptions while the
 * editor geocodes.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** J20: the owner's card menu > edit saves a changed description and withdraws the location to Unknown. */
@RunWith(RobolectricTestRunner.class)
public class edit_postTest {
    /**
     * Owner of the seeded posts; each test assigns it from TestData.signedUpUser before calling
     * post(), which reads it.
     */
    private String uid;

    /** A photo post as share_post.savePost writes it: filed under place, or under Unknown when l is null. */
    private String post(String place, String l) {
        // One push key names the post in posts/heights and in all three index paths below, and is
        // also stored as the post's own k field.
        String k = TestData.ref("posts/heights").push().getKey(), post = "posts/heights/" + k + "/";
        TestData.set(post + "uid", uid);
        TestData.set(post + "k", k);
        // h and t are stored negative (-612 and -1000), and the same h goes into every index; the
        // first test reads -612 and -1000 back from the Unknown place to show the editor carried
        // them over when it moved the entry.
        TestData.set(post + "h", -612L);
        TestData.set(post + "t", -1000L);
        TestData.set(post + "p", "file:///nowhere.png");
        TestData.set(post + "d", "Old caption");
        // ll holds the coordinates as one comma-separated string; withdrawing the location must
        // remove it.
        TestData.set(post + "ll", "24.69,46.68");
        // A null l models a post whose place was never named; the card then offers the "location"
        // edit instead of "describe", as the later edit(..., "location") calls check.
        TestData.set(post + "l", l);
        // Two users posts indexes: one list of all the user's posts and one list per place, with
        // the place name as the path segment, so a named place and Unknown land in different
        // nodes.
        TestData.set("users posts/" + uid + "/heights/posts/" + k + "/h", -612L);
        TestData.set("users posts/" + uid + "/heights/places/" + place + "/posts/" + k + "/h", -612L);
        TestData.set("places/" + place + "/posts/heights/" + k + "/h", -612L);
        return k;
    }

    /** Opens the post's card and taps menu > edit; returns the edit_post it starts. */
    private edit_post edit(String k, String type) {
        // The card gets the post key and a describe extra and is fully set up, so its list has
        // bound the post before the row is touched.
        single_post card = Robolectric.buildActivity(single_post.class,
                new Intent().putExtra("key", k).putExtra("describe", "c")).setup().get();
        RecyclerView rv = card.findViewById(R.id.SP_RV);
        // Lays the list out in a 1080 by 4000 area so that its first child, the post's row, exists
        // for the click below.
        TestData.layOut(rv, 1080, 4000);
        rv.getChildAt(0).findViewById(R.id.PostMore).performClick();
        // more_2 is the edit entry of the dialog that PostMore opens; clicking it makes the card
        // start edit_post, whose intent is taken next.
        ShadowDialog.getLatestDialog().findViewById(R.id.more_2).performClick();
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(type, intent.getStringExtra("edit_type"));
        return Robolectric.buildActivity(edit_post.class, intent).setup().get();
    }

    /**
     * Covers both save paths: a caption change with a withdrawn location on a named post, then a
     * location-only save on an unnamed post while offline.
     */
    @Test
    public void savesTheDescriptionAndWithdrawsTheLocation() {
        uid = TestData.signedUpUser("ann", "Ann");
        // The l value has three %-separated parts, the last a country; the post is also filed
        // under that country below so its removal can be checked.
        String k = post("Riyadh", "Riyadh, Olaya%الرياض، العليا%Saudi Arabia");
        TestData.set("countries/Saudi Arabia/posts/heights/" + k + "/h", -612L);

        edit_post activity = edit(k, "describe");
        View save = activity.findViewById(R.id.EP_Btn);
        // Nothing changed (the same caption typed again): the button stays disabled.
        ((EditText) activity.findViewById(R.id.EP_Describe)).setText("Old caption ");
        // Surrounding spaces are not a change: "Old caption " trims to the stored caption, so with
        // the location untouched save stays disabled.
        assertFalse(save.isEnabled());
        ((EditText) activity.findViewById(R.id.EP_Describe)).setText("  New caption ");
        // Toggling the switch withdraws the place; together with the new caption this enables
        // save.
        activity.findViewById(R.id.EP_Location_Switch).performClick();
        assertTrue(save.isEnabled());
        save.performClick();
        // Runs the database writes and main-thread work the save queued before anything is read
        // back.
        TestData.idle();

        String post = "posts/heights/" + k + "/", mine = "users posts/" + uid + "/heights/places/";
        // The caption is saved trimmed: "  New caption " becomes "New caption".
        assertEquals("New caption", TestData.read(post + "d"));
        assertNull(TestData.read(post + "l"));
        assertNull(TestData.read(post + "ll"));
        // Withdrawing removes every place-keyed entry, the place, the country and the user's own
        // place list, and refiles the post under Unknown with its h and t.
        assertNull(TestData.read("places/Riyadh/posts/heights/" + k));
        assertNull(TestData.read("countries/Saudi Arabia/posts/heights/" + k));
        assertNull(TestData.read(mine + "Riyadh/posts/" + k));
        assertEquals(-612L, TestData.read("places/Unknown/posts/heights/" + k + "/h"));
        assertEquals(-1000L, TestData.read("places/Unknown/posts/heights/" + k + "/t"));
        assertEquals(-612L, TestData.read(mine + "Unknown/posts/" + k + "/h"));
        assertEquals(activity.getString(R.string.updated_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A post whose place could not be named (no l) is edited as "location"; offline, so nothing is geocoded.
        String unnamed = post("Unknown", null);
        // Clearing the active network makes the device look offline, so opening the location
        // editor starts no lookup.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = edit(unnamed, "location");
        // For a post already under Unknown, switch and save must drop ll while the Unknown entry
        // keeps h -612.
        activity.findViewById(R.id.EP_Location_Switch).performClick();
        activity.findViewById(R.id.EP_Btn).performClick();
        TestData.idle();
        assertNull(TestData.read("posts/heights/" + unnamed + "/ll"));
        assertEquals(-612L, TestData.read("places/Unknown/posts/heights/" + unnamed + "/h"));
        assertTrue(activity.isFinishing());
    }

    /** A geocoder that names the point only in Arabic; the English lookup finds nothing, as at sea. */
    @Implements(Geocoder.class)
    public static class ArabicOnlyGeocoder {
        /**
         * Fixed per Geocoder instance by its constructor locale; only an Arabic-locale instance
         * returns an address.
         */
        private boolean arabic;

        @Implementation
        protected void __constructor__(Context context, Locale locale) {
            arabic = locale.getLanguage().equals("ar");
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only country, locality and feature name are filled, all in Arabic, so any other
            // field the editor reads is empty.
            Address place = new Address(Locale.US);
            place.setCountryName("السعودية");
            place.setLocality("الرياض");
            place.setFeatureName("العليا");
            // An English lookup returns an empty list while an Arabic one returns this single
            // partial address.
            return arabic ? Collections.singletonList(place) : Collections.<Address>emptyList();
        }
    }

    @Test
    @Config(shadows = ArabicOnlyGeocoder.class)
    public void aPartlyNamedPlaceNeitherCrashesNorIsFiled() throws Exception {
        uid = TestData.signedUpUser("ann", "Ann");
        String k = post("Unknown", null);
        // A one-slot array lets the handler lambda record an exception thrown on another thread;
        // the test fails if anything lands in it.
        final Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Threads alive before the editor opens, so the ones it starts can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        edit_post activity = edit(k, "location");
        // Waits for the geocoding thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with Java's default Thread- name are joined, each for at most 5
            // seconds, so threads already running are never waited on.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        }
        // Resets the default handler before asserting so later tests do not inherit it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        TestData.idle();
        assertNull(crash[0]);

        View save = activity.findViewById(R.id.EP_Btn);
        // A partial Arabic address names no place, so there is nothing to save; clicking anyway
        // must leave l unset and the post under Unknown.
        assertFalse(save.isEnabled());
        save.performClick();
        TestData.idle();
        assertNull(TestData.read("posts/heights/" + k + "/l"));
        assertEquals(-612L, TestData.read("places/Unknown/posts/heights/" + k + "/h"));

        // Closed, the editor no longer listens to the user's name and photo.
        int listening = TestData.listeners();
        // Built directly from the extras edit_post reads; the full pause, stop and destroy cycle
        // must bring the listener count back to its earlier value.
        Robolectric.buildActivity(edit_post.class, new Intent().putExtra("edit_type", "location").putExtra("key", k)
                .putExtra("p", "file:///nowhere.png").putExtra("ll", "24.69,46.68")).setup().pause().stop().destroy();
        assertEquals(listening, TestData.listeners());
    }
}
