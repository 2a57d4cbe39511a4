/*
 * Robolectric tests for the new-post screen, which reads a GPS fix, reverse-geocodes it and
 * publishes or drafts a photo or a styled text post into the TestData store. PlaceGeocoder
 * replaces the platform Geocoder: it answers in Arabic when built with an Arabic locale and in
 * English otherwise, taking the city from a static field the tests can change. The @Before method
 * signs a user up, grants fine location and turns GPS on, so each screen can read the fix that
 * fix() installs. indicatorAfter polls the status text because geocoding finishes on another
 * thread. The tests check every record a publish writes, the draft flow on back, stopping a draft
 * mid-save and a city name containing a space and a period.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.others.splash_screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** J17 publish and J18 draft on share_post, with a GPS fix and a geocoded place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = share_postTest.PlaceGeocoder.class)
public class share_postTest {

    /** The device's geocoder: Zermatt in the geocoder's language, and the position of a named place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static because the screen creates its own Geocoder instances; reset to Zermatt before
         * each test.
         */
        static String city;
        private boolean arabic;

        @Implementation
        protected void __constructor__(Context context, Locale locale) {
            // Each instance fixes its language when it is constructed, so the screen gets Arabic
            // names only from a geocoder made with an Arabic locale.
            arabic = locale.getLanguage().equals("ar");
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // One address at the queried position; the Arabic answer uses its own fixed city name
            // and ignores city.
            Address place = address(latitude, longitude);
            place.setCountryName(arabic ? "سويسرا" : "Switzerland");
            place.setLocality(arabic ? "زيرمات" : city);
            place.setFeatureName(arabic ? "غورنرغرات" : "Gornergrat");
            return Collections.singletonList(place);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Forward lookups return 46.8,8.2 for "Switzerland" and 46.0,7.7 for any other name,
            // which is how the assertions tell a country lookup from a place lookup.
            return Collections.singletonList(name.equals("Switzerland") ? address(46.8, 8.2) : address(46.0, 7.7));
        }

        private static Address address(double latitude, double longitude) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            // Both lookups build their addresses here, so every address has code CH, whose
            // lowercase form shows up in the flag link and the draft's place field.
            address.setCountryCode("CH");
            return address;
        }
    }

    private String uid;

    @Before
    public void signedUpWithGps() {
        uid = TestData.signedUpUser("ann", "Ann");
        PlaceGeocoder.city = "Zermatt";
        // Permission, an enabled GPS provider and sensors-only location mode are all set so the
        // screen can read a GPS fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
    }

    /** The GPS fix at the Gornergrat, 3089.4 m up, moving at the given m/s. */
    private void fix(float speed) {
        // The altitude of 3089.4 m is shown as 3089 m and stored as h -3089; the position becomes
        // ll "45.98,7.78".
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.98);
        location.setLongitude(7.78);
        location.setAltitude(3089.4);
        // Speed decides whether posting is allowed: 20 m/s is refused below, 5 m/s is accepted.
        location.setSpeed(speed);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Waits for the geocoding thread to replace the indicator's text. */
    private String indicatorAfter(share_post screen, int shown) throws InterruptedException {
        TextView indicator = screen.findViewById(R.id.SP_Indicator_Text);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // results posted from the geocoding thread are applied. After the limit it returns the
        // text as it stands.
        for (int i = 0; i < 500 && indicator.getText().toString().equals(screen.getString(shown)); i++) {
            Thread.sleep(10);
            TestData.idle();
        }
        return indicator.getText().toString();
    }

    private String newPostKey(Set<?> before) {
        // Copied into a new set so removeAll leaves the map read from the store untouched.
        Set<Object> keys = new HashSet<Object>(((Map<?, ?>) TestData.read("posts/heights")).keySet());
        keys.removeAll(before);
        // Exactly one new key must appear, proving the publish wrote a single post.
        assertEquals(1, keys.size());
        return (String) keys.iterator().next();
    }

    @Test
    public void publishesPhotoAndTextPostsWithTheHeightAndPlace() throws Exception {
        // A photo post from the camera, started while going too fast.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bitmap.png", 0)) {
            // A 64 by 48 PNG in app-private storage; the screen receives only its file name
            // through the bitmap extra.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fix(20f);
        share_post screen = Robolectric.buildActivity(share_post.class, new Intent().putExtra("bitmap", "bitmap.png")).setup().get();
        assertEquals("You're moving too fast to post", indicatorAfter(screen, R.string.gps_get));
        assertFalse(screen.findViewById(R.id.SP_Btn).isEnabled());
        fix(5f);
        // Six seconds on the main looper let the screen read the fix again, now at 5 m/s; the
        // earlier too-fast message is still the latest toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("You're moving too fast to post", ShadowToast.getTextOfLatestToast());
        assertEquals("Your height: 3089 m", indicatorAfter(screen, R.string.error_speed));
        assertTrue(screen.findViewById(R.id.SP_Btn).isEnabled());

        screen.findViewById(R.id.SP_Location_Switch).performClick();
        // The location label joins locality and feature name with a comma.
        assertEquals("Zermatt, Gornergrat", ((TextView) screen.findViewById(R.id.SP_Location)).getText().toString());
        ((EditText) screen.findViewById(R.id.SP_Describe)).setText("Sunrise ");
        screen.findViewById(R.id.SP_Btn).performClick();
        TestData.idle();

        String k = newPostKey(Collections.emptySet());
        Map<?, ?> post = (Map<?, ?>) TestData.read("posts/heights/" + k);
        assertEquals(uid, post.get("uid"));
        // The height is stored negated and in whole meters.
        assertEquals(-3089L, post.get("h"));
        assertEquals(k, post.get("k"));
        // The trailing space of "Sunrise " has been trimmed.
        assertEquals("Sunrise", post.get("d"));
        assertEquals("45.98,7.78", post.get("ll"));
        // The place field joins the English label, the Arabic label from the Arabic geocoder and
        // the country, separated by "%".
        assertEquals("Zermatt, Gornergrat%زيرمات، غورنرغرات%Switzerland", post.get("l"));
        File uploaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/posts/heights/" + k);
        // The photo is uploaded under posts/heights/<key> in the local storage folder, and p holds
        // its file URL.
        assertEquals("file://" + uploaded.getPath(), post.get("p"));
        assertTrue(uploaded.length() > 0);
        assertEquals(0L, TestData.read("most_active/heights/" + k));
        assertEquals(uid, TestData.read("likes/" + k + "/uid"));
        assertEquals(-3089L, TestData.read("users posts/" + uid + "/heights/posts/" + k + "/h"));
        assertEquals("زيرمات", TestData.read("users posts/" + uid + "/heights/places/Zermatt/ar"));
        assertEquals(-3089L, TestData.read("places/Zermatt/posts/heights/" + k + "/h"));
        // The place's position comes from the forward lookup of a name other than "Switzerland",
        // hence 46.0,7.7.
        assertEquals("46.0,7.7", TestData.read("places/Zermatt/ll"));
        assertEquals("http://flagpedia.net/data/flags/normal/ch.png", TestData.read("countries/Switzerland/p"));
        assertEquals("46.8,8.2", TestData.read("countries/Switzerland/ll"));
        assertEquals("Posted successfully", ShadowToast.getTextOfLatestToast());
        Intent splash = shadowOf(screen).getNextStartedActivity();
        assertEquals(splash_screen.class.getName(), splash.getComponent().getClassName());
        // After a publish the app restarts at the splash screen with the task cleared.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A text post in feet, without location: an empty text keeps publish off.
        RuntimeEnvironment.getApplication().getSharedPreferences("main", 0).edit().putBoolean("measure_switch", true).apply();
        // A text post has no bitmap extra; style picks the background image and describe gives the
        // starting text.
        screen = Robolectric.buildActivity(share_post.class, new Intent().putExtra("style", 2L).putExtra("describe", "Snow")).setup().get();
        assertEquals("Your height: 10134 ft", indicatorAfter(screen, R.string.gps_get));
        EditText text = screen.findViewById(R.id.SP_Photo_Describe);
        text.setText("  ");
        // Text made only of spaces keeps publish disabled.
        assertFalse(screen.findViewById(R.id.SP_Btn).isEnabled());
        assertEquals("140", ((TextView) screen.findViewById(R.id.SP_Describe_Length)).getText().toString());
        text.setText("Snow!");
        screen.findViewById(R.id.SP_Btn).performClick();
        TestData.idle();

        k = newPostKey(Collections.singleton(k));
        post = (Map<?, ?>) TestData.read("posts/heights/" + k);
        assertEquals("Snow!", post.get("d"));
        assertEquals(2L, post.get("tm"));
        // The style number selects the image path, URL-encoded as posts%2Fstyles%2F2.png.
        assertTrue(((String) post.get("p")).contains("posts%2Fstyles%2F2.png"));
        assertFalse(post.containsKey("ll"));
        // Without the location switch the post has no ll and is filed under the place Unknown.
        assertEquals(-3089L, TestData.read("places/Unknown/posts/heights/" + k + "/h"));
        assertEquals(-3089L, TestData.read("users posts/" + uid + "/heights/places/Unknown/posts/" + k + "/h"));
        assertEquals(0L, TestData.read("most_active/heights/" + k));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backSavesATextDraftOnceItHasText() throws Exception {
        fix(5f);
        share_post screen = Robolectric.buildActivity(share_post.class, new Intent().putExtra("style", 4L).putExtra("describe", "Windy")).setup().get();
        indicatorAfter(screen, R.string.gps_get);
        // The location switch is turned on, so the draft records the place.
        screen.findViewById(R.id.SP_Location_Switch).performClick();
        EditText text = screen.findViewById(R.id.SP_Photo_Describe);
        text.setText("");
        screen.findViewById(R.id.SP_Back_Btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save this post to drafts?", ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        // Saving an empty draft is refused with a toast, and the screen stays open.
        dialog.findViewById(R.id.alert_yes).performClick();
        assertEquals("Write something first", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        text.setText("Windy up here");
        screen.onBackPressed();
        // The earlier dialog reference is clicked again, so this relies on the screen showing the
        // same dialog on the second back press.
        dialog.findViewById(R.id.alert_yes).performClick();
        TestData.idle();

        Map<?, ?> drafts = (Map<?, ?>) TestData.read("drafts/" + uid + "/posts/heights");
        assertEquals(1, drafts.size());
        Map<?, ?> draft = (Map<?, ?>) drafts.values().iterator().next();
        assertEquals("Windy up here", draft.get("d"));
        assertEquals(4L, draft.get("tm"));
        assertEquals(-3089L, draft.get("h"));
        assertTrue(((String) draft.get("p")).contains("posts%2Fstyles%2F4.png"));
        assertEquals("45.98,7.78", draft.get("ll"));
        // A draft's place field adds four more "%" parts after the country: the country's Arabic
        // name, the country's position, its lowercase code and the place's position.
        assertEquals("Zermatt, Gornergrat%زيرمات، غورنرغرات%Switzerland%سويسرا%46.8,8.2%ch%46.0,7.7", draft.get("l"));
        // Saving a draft also writes a drafts notification for the user, carrying the draft's time
        // and d set to "d".
        assertEquals(draft.get("t"), TestData.read("notifications/" + uid + "/drafts/t"));
        assertEquals("d", TestData.read("notifications/" + uid + "/drafts/d"));
        assertEquals("Saved to drafts", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stopsADraftBeingSavedAndFilesACityWithASpaceAndAPeriodThenLetsGo() throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bitmap.png", 0)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fix(5f);
        share_post screen = Robolectric.buildActivity(share_post.class, new Intent().putExtra("bitmap", "bitmap.png")).setup().get();
        indicatorAfter(screen, R.string.gps_get);
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_yes).performClick();
        // Back again while the picture is still being written for the draft.
        screen.onBackPressed();
        assertEquals("Stop publishing this post?", ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        dialog.findViewById(R.id.alert_yes).performClick();
        assertTrue(screen.isFinishing());

        // A city name with both a space and a period.
        PlaceGeocoder.city = "St. Niklaus";
        int before = TestData.listeners();
        ActivityController<share_post> controller = Robolectric.buildActivity(share_post.class,
                new Intent().putExtra("style", 1L).putExtra("describe", "Valley")).setup();
        screen = controller.get();
        indicatorAfter(screen, R.string.gps_get);
        screen.findViewById(R.id.SP_Location_Switch).performClick();
        screen.findViewById(R.id.SP_Btn).performClick();
        TestData.idle();
        // The place key keeps the space but drops the period, while the map link drops both.
        assertEquals("https://maps.googleapis.com/maps/api/staticmap?center=Switzerland,StNiklaus&zoom=12&size=1280x1280&scale=2",
                TestData.read("places/St Niklaus/p"));
        controller.pause().stop().destroy();
        // Destroying the screen after a publish leaves the listener count where it was before the
        // screen opened.
        assertEquals(before, TestData.listeners());
    }
}
