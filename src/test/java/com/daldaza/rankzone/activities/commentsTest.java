/*
 * Robolectric tests for the comments screen. Each test signs up users through TestData, writes
 * comments under comments/{key}/c, opens the screen with the post key and uid extras, and drives
 * its RecyclerView rows and dialogs. They cover rebinding a row, the long-press copy, edit and
 * delete paths with the records a delete clears, and listener release on close.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J25 comment actions: long-press copies another user's comment; on my own it offers copy, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class commentsTest {


    /**
     * Row is a child index among laid-out views, not an adapter position; the result is the newest
     * dialog ever shown in the test, so it is null only while none has been shown.
     */
    private static Dialog longPress(RecyclerView rows, int row) {
        rows.getChildAt(row).findViewById(R.id.Comment_Background).performLongClick();
        TestData.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so database writes, toasts and dismissals land before the caller
     * checks.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestData.idle();
    }

    @Test
    public void aRowBoundAgainShowsOnlyItsNewAuthor() {
        // Bob signs up first and is signed out, leaving ann as the current user.
        String bob = TestData.signedUpUser("bob", "Bob");
        FirebaseAuth.getInstance().signOut();
        String ann = TestData.signedUpUser("ann", "Ann");
        TestData.ref("comments/-Kpost/c").push().setValue(TestData.map("d", "First!", "t", 100L, "uid", bob));
        TestData.ref("comments/-Kpost/c").push().setValue(TestData.map("d", "Nice view", "t", 200L, "uid", ann));
        comments screen = Robolectric.buildActivity(comments.class,
                new Intent(RuntimeEnvironment.getApplication(), comments.class).putExtra("key", "-Kpost").putExtra("uid", bob)).setup().get();
        // Idling for a second also runs posts delayed up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rows = screen.findViewById(R.id.Comment_RV);
        // The lasting listener count is taken after the rows have bound.
        int n0 = TestData.listeners();
        // Rebinds the holder showing bob's comment with position 1, ann's comment, reusing the row
        // as scrolling would.
        rows.getAdapter().onBindViewHolder(rows.getChildViewHolder(rows.getChildAt(0)), 1);
        // Renaming bob afterwards would reach the row only if its earlier username listener were
        // still attached.
        TestData.set("users/" + bob + "/u", "bobby");
        TestData.idle();
        assertEquals("ann", ((TextView) rows.getChildAt(0).findViewById(R.id.Comment_Username)).getText().toString());
        // Rebinding must leave no extra lasting listener behind.
        assertEquals(n0, TestData.listeners());
    }

    @Test
    public void longPressCopiesEditsAndDeletes() {
        // Bob's comment, then mine, as the comments screen writes them.
        String bob = TestData.signedUpUser("bob", "Bob");
        FirebaseAuth.getInstance().signOut();
        String ann = TestData.signedUpUser("ann", "Ann");
        String k = "-Kpost";
        TestData.ref("comments/" + k + "/c").push().setValue(TestData.map("d", "First!", "t", 100L, "uid", bob));
        String mine = TestData.ref("comments/" + k + "/c").push().getKey();
        TestData.set("comments/" + k + "/c/" + mine, TestData.map("d", "Nice view", "t", 200L, "uid", ann));
        // Extra records tied to ann's comment, which the delete at the end must clear or adjust.
        TestData.set("comments/" + k + "/uc/" + ann, TestData.map("t", -200L, "u", "ann"));
        TestData.set("users posts/" + ann + "/heights/comments/" + k, TestData.map("t", -200L, "h", -120L));
        // The counter starts at -2; the delete below moves it to -1.
        TestData.set("most_active/heights/" + k, -2L);
        Robolectric.buildActivity(main.class).setup(); // its name refresh must not bring a deleted entry back

        comments screen = Robolectric.buildActivity(comments.class,
                new Intent(RuntimeEnvironment.getApplication(), comments.class).putExtra("key", k).putExtra("uid", bob)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rows = screen.findViewById(R.id.Comment_RV);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);

        // Someone else's comment: copied at once, no menu.
        assertNull(longPress(rows, 0));
        assertEquals("First!", clipboard.getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        Dialog menu = longPress(rows, 1);
        assertEquals("Copy", ((TextView) menu.findViewById(R.id.more_1)).getText().toString());
        tap(menu, R.id.more_1);
        assertEquals("Nice view", clipboard.getText().toString());

        // The earlier menu object is tapped again rather than this call's return value, which
        // passes only if the screen reuses one menu dialog.
        longPress(rows, 1);
        tap(menu, R.id.more_2);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText input = edit.findViewById(R.id.EditText_Text);
        assertEquals("Nice view", input.getText().toString());
        // Mistake: an empty text saves nothing and keeps the dialog open.
        input.setText("  ");
        // Whitespace-only text counts as empty, so the stored text must stay unchanged.
        tap(edit, R.id.EditText_Save);
        assertEquals("Nice view", TestData.read("comments/" + k + "/c/" + mine + "/d"));
        assertTrue(edit.isShowing());
        input.setText("Great view");
        tap(edit, R.id.EditText_Save);
        assertEquals("Great view", TestData.read("comments/" + k + "/c/" + mine + "/d"));
        assertEquals("Updated successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isShowing());
        // The visible row shows the edit without reopening the screen.
        assertEquals("Great view", ((TextView) rows.getChildAt(1).findViewById(R.id.Comment_Describe)).getText().toString());

        longPress(rows, 1);
        tap(menu, R.id.more_3);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", ((TextView) ask.findViewById(R.id.alert_text)).getText().toString());
        tap(ask, R.id.alert_yes);
        assertNull(TestData.read("comments/" + k + "/c/" + mine));
        // An extra idle lets follow-up deletes triggered by the first one finish before the other
        // records are read.
        TestData.idle();
        assertNull(TestData.read("comments/" + k + "/uc/" + ann));
        assertNull(TestData.read("users posts/" + ann + "/heights/comments/" + k));
        assertEquals(-1L, TestData.read("most_active/heights/" + k));
        // Only bob's comment is left in the adapter.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void closingReleasesTheListAndItsListener() {
        String ann = TestData.signedUpUser("ann", "Ann");
        int before = TestData.listeners();
        // Runs the whole lifecycle to destroy; the count must return to its value before opening,
        // so every lasting listener the screen added is removed.
        Robolectric.buildActivity(comments.class, new Intent().putExtra("key", "-Kpost").putExtra("uid", ann))
                .setup().pause().stop().destroy();
        assertEquals(before, TestData.listeners());
    }
}
