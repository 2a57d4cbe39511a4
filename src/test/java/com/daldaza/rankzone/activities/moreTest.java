/*
 * Drives the more screen for a signed-up user and checks what each control starts or stores. setUp
 * keeps the uid and the main SharedPreferences file, where the signed flag and the two switches
 * are read back. open() builds the screen and idles the test database, next() takes the next
 * activity started through the application, and answer() clicks a button in the latest dialog and
 * idles. Tests cover sign-out with its confirm dialog and splash step, the header and each menu
 * item's intent, both switches across a restart, listener release on destroy, and sharing the app
 * behind the storage permission.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.fragments.GlobalFragment;
import com.daldaza.rankzone.others.splash_screen;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** J3 sign out, J37 the more screen, J41 its two switches, J42 share app. */
@RunWith(RobolectricTestRunner.class)
public class moreTest {
    private String uid;
    /**
     * The "main" preferences file opened with mode 0, private; the signed flag and both switches
     * are asserted through it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        uid = TestData.signedUpUser("ann", "Ann");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("main", 0);
    }

    private more open() {
        more activity = Robolectric.buildActivity(more.class).setup().get();
        TestData.idle();
        return activity;
    }

    private Intent next() {
        // Robolectric removes the intent it returns from the started queue, so each call sees the
        // next one; null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a control of the yes/no dialog the screen opened last. */
    private void answer(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        TestData.idle();
    }

    @Test
    public void signOutAsksThenGoesBySplashToSignIn() {
        more activity = open();
        activity.findViewById(R.id.More_Signout).performClick();
        answer(R.id.alert_no);
        // Answering no closes the dialog and changes nothing: still signed in, not finishing,
        // nothing started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs.getBoolean("signed", false));
        assertFalse(activity.isFinishing());
        assertNull(next());

        activity.findViewById(R.id.More_Signout).performClick();
        answer(R.id.alert_yes);
        // Answering yes clears signed, signs out of FirebaseAuth and starts splash_screen with
        // FLAG_ACTIVITY_CLEAR_TASK; after one second of looper time the splash goes on to sign_in.
        assertFalse(prefs.getBoolean("signed", true));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent splash = next();
        assertEquals(splash_screen.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        Robolectric.buildActivity(splash_screen.class, splash).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sign_in.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void headerShowsMeAndItemsOpenTheirScreens() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ann.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stores a real 8x8 PNG as the user's photo so the header can load it.
        TestData.set("users/" + uid + "/p", Uri.fromFile(photo).toString());
        // The screen is reached from main's profile More button, and the intent that starts is
        // reused to build it.
        Robolectric.buildActivity(main.class).setup().get().findViewById(R.id.My_Profile_More).performClick();
        more activity = Robolectric.buildActivity(more.class, next()).setup().get();
        TestData.idle();
        assertEquals("ann", ((TextView) activity.findViewById(R.id.More_Username)).getText().toString());
        ImageView header = activity.findViewById(R.id.More_UserPhoto);
        // At most 50 rounds, about five seconds of real time, waiting for the header drawable to
        // become Picasso's.
        for (int i = 0; i < 50 && !header.getDrawable().getClass().getName().endsWith("PicassoDrawable"); i++) {
            Thread.sleep(100); // Picasso decodes on its own threads, then batches for 200 ms of the main clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals("com.squareup.picasso.PicassoDrawable", header.getDrawable().getClass().getName());

        // Each row pairs an item with either the activity class it must start or the URL its
        // ACTION_VIEW intent must carry; the loop checks each row by that type.
        Object[][] items = {{R.id.More_EditProfile, edit_profile.class}, {R.id.More_ChangeEmail, change_email.class},
                {R.id.More_ChangePassword, change_pass.class}, {R.id.More_Saved, saved.class}, {R.id.More_Drafts, drafts.class},
                {R.id.More_RateApp, "https://play.google.com/store/apps/details?id=com.daldaza.rankzone"},
                {R.id.More_AboutApp, "https://company.example/about-app/"},
                {R.id.More_Privacy, "https://company.example/privacy-policy/"},
                {R.id.More_Terms, "https://company.example/terms-and-conditions/"}};
        for (Object[] item : items) {
            activity.findViewById((Integer) item[0]).performClick();
            Intent intent = next();
            if (item[1] instanceof Class) {
                assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(item[1], intent.getDataString());
            }
        }
        activity.findViewById(R.id.More_ContactUs).performClick();
        // Contact us starts a chooser, so the mailto data and subject are read from its inner
        // EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@company.example", mail.getDataString());
        assertEquals("Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.More_Back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesAreKeptAndFeetShowAfterTheRestart() {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        post.put("h", -100L);
        post.put("k", "p1");
        post.put("p", "file:///none.png");
        post.put("t", -System.currentTimeMillis() / 1000);
        TestData.set("posts/heights/p1", post);
        more activity = open();
        activity.findViewById(R.id.More_SavedPhotos).performClick();
        // The saved-photos item sets photo_switch at once, with no dialog.
        assertTrue(prefs.getBoolean("photo_switch", false));

        // measure_switch is stored before the restart question is answered; yes starts
        // splash_screen, which then starts main.
        activity.findViewById(R.id.More_MeasureChanged).performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.alert_text);
        assertEquals(activity.getString(R.string.restart_app), question.getText().toString());
        assertTrue(prefs.getBoolean("measure_switch", false));
        answer(R.id.alert_yes);
        Intent restart = next();
        assertEquals(splash_screen.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(splash_screen.class, restart).setup();
        Robolectric.buildActivity(main.class, next()).setup();
        TestData.idle();
        View card = GlobalFragment.globalRecycler.getChildAt(0);
        // h is stored as -100; with measure_switch on the card shows 328 ft, as 100 × 3.28084 ≈
        // 328.08.
        assertEquals("Height: 328 ft", ((TextView) card.findViewById(R.id.PostAltimeter)).getText().toString());
    }

    @Test
    public void closingReleasesItsListener() {
        int before = TestData.listeners();
        // A full lifecycle to destroy must return the listener count to its value before the
        // screen opened.
        Robolectric.buildActivity(more.class).setup().pause().stop().destroy();
        assertEquals(before, TestData.listeners());
    }

    @Test
    public void shareAppNeedsStorageThenOpensTheChooser() {
        more activity = open();
        activity.findViewById(R.id.More_ShareApp).performClick();
        // Without permission the tap only requests WRITE_EXTERNAL_STORAGE; a denied result shows
        // the denial toast and shares nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.premission_denied), ShadowToast.getTextOfLatestToast());

        // Once granted, the tap goes straight to a chooser wrapping ACTION_SEND with the share and
        // follow texts joined by a newline and an image stream.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.More_ShareApp).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_text) + "\n" + activity.getString(R.string.share_follow),
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The attached stream must be a non-empty file named share_en.png.
        File saved = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("share_en.png", saved.getName());
        assertTrue(saved.length() > 0);
    }
}
