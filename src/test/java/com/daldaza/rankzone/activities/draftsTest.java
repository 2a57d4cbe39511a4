/*
 * Robolectric tests for the drafts screen. Drafts are written under drafts/{uid}/posts/heights
 * with cache PNGs, the list is laid out so rows bind, and each row's PostMore menu is driven.
 * Publishing hands the draft to edit_post, whose submit is checked against every record a post
 * writes, after which the draft and its local picture are gone.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.others.splash_screen;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** J19: drafts newest first; Publish goes through edit_post and writes the post; Delete asks and removes it. */
@RunWith(RobolectricTestRunner.class)
public class draftsTest {
    /**
     * Set at the start of each test, before draft() builds paths from it.
     */
    private String uid;

    /** A draft as share_post.saveDraft writes it: a PNG in the cache dir, p its path, l the 7-field place. */
    private String draft(String name, boolean withPicture, long t, String d) throws Exception {
        // The path is stored even when no picture is written, so such a draft points at a missing
        // file.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        if (withPicture) {
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
            }
        }
        DatabaseReference r = TestData.ref("drafts/" + uid + "/posts/heights").push();
        Map<String, Object> draft = new HashMap<>();
        draft.put("p", png.getPath());
        draft.put("ll", "24.69,46.68");
        // Seven '%'-separated fields; the published post keeps only the first three, and its place
        // and country keys come from the first and third.
        draft.put("l", "Riyadh, Olaya%الرياض، العليا%Saudi Arabia%السعودية%23.88,45.07%sa%24.71,46.67");
        draft.put("d", d);
        // Smaller t sorts first: newer has -2000 and older -1000, so newer is row 0.
        draft.put("t", t);
        draft.put("h", -612L);
        r.setValue(draft);
        return r.getKey();
    }

    private RecyclerView rows(drafts activity) {
        RecyclerView rv = activity.findViewById(R.id.Drafts_RV);
        // An 8000-pixel-tall layout gives room for every row, so the child count matches the
        // drafts shown.
        TestData.layOut(rv, 1080, 8000);
        return rv;
    }

    private void menu(RecyclerView rv, int row, int item) {
        // Opens the row's overflow dialog and clicks one of its items by id.
        rv.getChildAt(row).findViewById(R.id.PostMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        TestData.idle();
    }

    @Test
    public void listsPublishesAndDeletesDrafts() throws Exception {
        uid = TestData.signedUpUser("ann", "Ann");
        String older = draft("older", true, -1000L, "Old view");
        String newer = draft("newer", true, -2000L, "New view");
        String lost = draft("lost", false, -3000L, "Picture gone");

        drafts activity = Robolectric.buildActivity(drafts.class).setup().get();
        // The first layout lets the screen find lost's missing picture and remove its record; the
        // list is laid out again afterwards to drop that row.
        RecyclerView rv = rows(activity);
        // The draft whose picture is gone is dropped; the rest are newest first.
        assertNull(TestData.read("drafts/" + uid + "/posts/heights/" + lost));
        rv = rows(activity);
        // Only older and newer remain.
        assertEquals(2, rv.getChildCount());
        assertEquals("New view", ((TextView) rv.getChildAt(0).findViewById(R.id.PostDesc)).getText().toString());

        // Delete asks, then removes the draft and its picture.
        menu(rv, 1, R.id.more_2);
        // Confirms the delete in the alert dialog that more_2 opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes).performClick();
        TestData.idle();
        assertNull(TestData.read("drafts/" + uid + "/posts/heights/" + older));
        assertFalse(new File(activity.getCacheDir(), "older.png").exists());

        // Publish opens edit_post, which writes the post as share_post does and removes the draft.
        menu(rows(activity), 0, R.id.more_1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("draft", edit.getStringExtra("edit_type"));
        edit_post editor = Robolectric.buildActivity(edit_post.class, edit).setup().get();
        // The submit button starts enabled with the draft's data filled in.
        assertTrue(editor.findViewById(R.id.EP_Btn).isEnabled());
        editor.findViewById(R.id.EP_Btn).performClick();
        TestData.idle();

        assertNull(TestData.read("drafts/" + uid + "/posts/heights/" + newer));
        @SuppressWarnings("unchecked")
        Map<String, Object> posts = (Map<String, Object>) TestData.read("posts/heights");
        // Exactly one post exists, so its key can be taken as the map's only key.
        assertEquals(1, posts.size());
        String k = posts.keySet().iterator().next();
        @SuppressWarnings("unchecked")
        Map<String, Object> post = (Map<String, Object>) posts.get(k);
        assertEquals(uid, post.get("uid"));
        assertEquals(k, post.get("k"));
        assertEquals("New view", post.get("d"));
        assertEquals(-612L, post.get("h"));
        assertEquals("24.69,46.68", post.get("ll"));
        assertEquals("Riyadh, Olaya%الرياض، العليا%Saudi Arabia", post.get("l"));
        assertTrue(((String) post.get("p")).startsWith("file:"));
        // The place key is the text before the comma in the first field, Riyadh; the country key
        // is the third field.
        assertEquals(-612L, TestData.read("places/Riyadh/posts/heights/" + k + "/h"));
        assertEquals(-612L, TestData.read("countries/Saudi Arabia/posts/heights/" + k + "/h"));
        assertEquals(-612L, TestData.read("users posts/" + uid + "/heights/places/Riyadh/posts/" + k + "/h"));
        assertEquals(-612L, TestData.read("users posts/" + uid + "/heights/posts/" + k + "/h"));
        // Matches the most_active and likes records written by TestData.post.
        assertEquals(0L, TestData.read("most_active/heights/" + k));
        assertEquals(uid, TestData.read("likes/" + k + "/uid"));
        // photo_switch is off, so the local picture goes too.
        assertFalse(new File(activity.getCacheDir(), "newer.png").exists());
        assertEquals(activity.getString(R.string.successfully_posted), ShadowToast.getTextOfLatestToast());
        // After posting, the editor starts splash_screen.
        assertEquals(splash_screen.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingReleasesTheListAndItsListener() {
        uid = TestData.signedUpUser("ann", "Ann");
        int before = TestData.listeners();
        Robolectric.buildActivity(drafts.class).setup().pause().stop().destroy();
        // Destroying the screen must undo every lasting listener it added.
        assertEquals(before, TestData.listeners());
    }
}
