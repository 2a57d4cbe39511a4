/*
 * Checks the profile editor against the test database and a live main screen. A signed-up user
 * with a stored bio opens main and then edit_profile; the form is edited, a small PNG is returned
 * as the image picker's result, and after saving the user's record, the usernames index and main's
 * profile tab are read. main is created before the edit so the last three asserts can see its
 * profile tab reflect the save.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.others.gallery.activity.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J43 edit profile: name, bio, photo and username reach users/{uid}, usernames and the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class edit_profileTest {

    @Test
    public void editsReachTheRecordsAndTheProfileTab() throws Exception {
        String uid = TestData.signedUpUser("ann", "Ann");
        TestData.set("users/" + uid + "/b", "Old bio");
        main home = Robolectric.buildActivity(main.class).setup().get();
        edit_profile activity = Robolectric.buildActivity(edit_profile.class).setup().get();
        TestData.idle();
        // The username field is filled from the user's record once TestData.idle() has delivered
        // it.
        assertEquals("ann", ((EditText) activity.findViewById(R.id.Edit_Profile_Username)).getText().toString());

        ((EditText) activity.findViewById(R.id.Edit_Profile_Username)).setText("annie");
        ((EditText) activity.findViewById(R.id.Edit_Profile_Name)).setText("Ann Lee");
        ((EditText) activity.findViewById(R.id.Edit_Profile_Bio)).setText("");
        activity.findViewById(R.id.Edit_Profile_Gallery).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // An 8x8 PNG in the cache directory is returned as the picker's RESULT_OK data, and the
        // saved p field must then be a file: URI.
        File cropped = new File(activity.getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
        activity.findViewById(R.id.Edit_Profile_Save).performClick();
        // Advances the main looper two seconds of its clock so delayed work after the save runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Ann Lee", TestData.read("users/" + uid + "/n"));
        assertNull(TestData.read("users/" + uid + "/b"));
        assertTrue(((String) TestData.read("users/" + uid + "/p")).startsWith("file:"));
        assertEquals("annie", TestData.read("users/" + uid + "/u"));
        // Renaming moves the usernames entry: the new key holds uid%email and the old key is
        // removed.
        assertEquals(uid + "%ann@example.com", TestData.read("usernames/annie"));
        assertNull(TestData.read("usernames/ann"));
        assertTrue(activity.isFinishing());

        assertEquals("annie", ((Toolbar) home.findViewById(R.id.My_Profile_TB)).getTitle().toString());
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.Profile_Username)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.Profile_UserBeo).getVisibility());
    }
}
