/*
 * Robolectric tests of the GPS use inside share_post. Each runs after signedUpWithGps grants fine
 * location and turns the GPS provider on. One sets location mode to high accuracy, sends a fix
 * through the shadow LocationManager and expects no update listener left. The other keeps the
 * screen open through retries without a fix, destroys it, and expects zero listeners both right
 * away and four seconds later.
 */
package com.daldaza.rankzone.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.share_post;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The GPS of share_post: high accuracy counts as on, and a fix or closing the screen ends the updates that were asked for. */
@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {
    private Application app;
    private LocationManager locationManager;

    @Before
    public void signedUpWithGps() {
        TestData.signedUpUser("ann", "Ann");
        app = RuntimeEnvironment.getApplication();
        // Both tests start share_post with fine location granted and the GPS provider enabled on
        // the shadow manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void highAccuracyIsOnAndAFixEndsTheUpdates() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        Robolectric.buildActivity(share_post.class, new Intent().putExtra("style", 2L).putExtra("describe", "Snow")).setup();
        assertNull(shadowOf(app).getNextStartedActivity()); // not sent to the location settings
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.98);
        fix.setLongitude(7.78);
        shadowOf(locationManager).simulateLocation(fix);
        // Idling runs the fix's delivery and whatever the screen posts in reply before the
        // listener count is read.
        TestData.idle();

        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void closingBeforeAFixEndsTheUpdatesAndTheRetries() {
        ActivityController<share_post> screen = Robolectric.buildActivity(share_post.class, new Intent().putExtra("style", 2L).putExtra("describe", "Snow")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // two retries without a fix
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        // Another four seconds after destroy checks that no retry registers a listener again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }
}
