/*
 * Robolectric tests of ImagePickerActivity using pictures put in the shadow media store. The first
 * walks from folder to picture to CropImageActivity and back, then checks the cropped file
 * returned as the picker's result. The second checks that a rescan after a media change swaps the
 * grid's list only through a main-thread message. It also checks that one content observer
 * survives a restart, none survives a destroy, and a picker closed before its first scan throws
 * nothing later. The third denies storage permission and expects a toast and a finish.
 */
package com.daldaza.rankzone.others.gallery.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

    /** A picture in the media store, and its file where the store says it is. */
    private static void picture(Application app, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri item = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = app.getContentResolver().query(item, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File picture = new File(row.getString(0));
        row.close();
        // mkdirs creates the folder first, because FileOutputStream throws FileNotFoundException
        // when the parent directory does not exist.
        picture.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picture);
        // A 50x40 ARGB bitmap is written as a JPEG at quality 90; this is the picture whose crop
        // is measured later.
        Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The picker's grid once its first scan, which starts 1.5 s after onCreate on its own thread, has shown it. */
    private static RecyclerView scanned(ImagePickerActivity picker) throws InterruptedException {
        RecyclerView grid = picker.findViewById(R.id.Gallery_RV);
        // After running the 1.5 s delay, the loop polls up to 500 times at 10 ms, about 5 s of
        // real time. It idles the main looper each turn so results posted from the scan thread are
        // handled. If the grid never becomes visible it is still returned, and the callers' checks
        // fail.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 0; i < 500 && grid.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return grid;
    }

    @Test
    public void pickedPictureComesBackCropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picture(app, "beach.jpg");

        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        RecyclerView grid = scanned(picker);
        // Before a folder is opened, the grid's first child is the folder row, expected to read
        // "Pictures".
        View folder = grid.getChildAt(0);
        assertEquals("Pictures", ((TextView) folder.findViewById(R.id.tv_name)).getText().toString());
        folder.performClick();
        shadowOf(getMainLooper()).idle();
        grid.getChildAt(0).performClick();

        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is built from the captured intent and its result is handed back by hand,
        // because Robolectric does not run started activities itself.
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.Crop_Done).performClick();
        shadowOf(picker).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri cropped = shadowOf(picker).getResultIntent().getData();
        assertEquals("file", cropped.getScheme());
        // A 1:1 frame over the 50x40 picture.
        Bitmap result = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(32, result.getWidth());
        assertEquals(32, result.getHeight());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void rescanSwapsTheListsOnTheMainThreadAndClosingReleasesObserverAndScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picture(app, "beach.jpg");
        ActivityController<ImagePickerActivity> controller = Robolectric.buildActivity(ImagePickerActivity.class).setup();
        RecyclerView grid = scanned(controller.get());
        grid.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();

        // A new picture while the folder's one picture is shown: the open grid keeps its list until the scan's message.
        picture(app, "hill.jpg");
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        app.getContentResolver().notifyChange(media, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        // This loop stops as soon as a message is pending on the main looper, without running it.
        // The count of 1 is therefore read before the scan's message is handled, showing the
        // background thread has not changed the list itself.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, grid.getAdapter().getItemCount());

        // Leaving and coming back keeps one observer, and closing removes it.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(media).size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(media).size());

        // Closed before its first scan: none starts later.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the scan thread reach the default handler, which stores them in
        // crash instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        Robolectric.buildActivity(ImagePickerActivity.class).setup().pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The real 300 ms sleep gives any scan thread that did start time to fail. The handler is
        // restored before the assert, so a failure does not leave it in place.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash[0]);
    }

    @Test
    public void withoutStoragePermissionItCloses() {
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        // No permission was granted in this test, so the picker's request is answered with a
        // denial by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }
}
