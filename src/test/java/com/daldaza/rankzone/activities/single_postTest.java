/*
 * Seeds two users, two posts by ann, and a notification from bob naming the second post. It opens
 * main on the fourth tab and clicks the card in the notification row. The started intent must
 * target single_post. That intent then builds single_post, which must show only the named post
 * under the title "Like".
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** J35: a like notification's thumbnail opens single_post showing that post. */
@RunWith(RobolectricTestRunner.class)
public class single_postTest {

    @Test
    public void likeNotificationThumbnailShowsThePost() {
        String bob = TestData.signedUpUser("bob", "Bob");
        String ann = TestData.signedUpUser("ann", "Ann");
        // The 100 m post is a decoy; only the 500 m post's key goes into the notification, so a
        // single row proves the screen picked the right post.
        TestData.post(ann, 100, 60);
        String k = TestData.post(ann, 500, 120);
        Map<String, Object> note = new HashMap<>();
        // The note holds d "l", the post key, t as negated seconds, the sender's uid and s 0, and
        // is stored under ann's notifications keyed by the post.
        note.put("d", "l");
        note.put("k", k);
        note.put("t", -System.currentTimeMillis() / 1000);
        note.put("uid", bob);
        note.put("s", 0L);
        TestData.set("notifications/" + ann + "/" + k, note);
        main home = Robolectric.buildActivity(main.class).setup().get();
        // Tab index 3 counts from 0, so this is the fourth tab, the one holding the NN_RV list.
        main.mainTabLayout.getTabAt(3).select();
        TestData.idle();

        ((RecyclerView) home.findViewById(R.id.NN_RV)).getChildAt(0).findViewById(R.id.NN_CV).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(single_post.class.getName(), intent.getComponent().getClassName());
        // Building single_post from the captured intent hands it whatever extras the click put in,
        // so the screen must resolve the post from those alone.
        single_post screen = Robolectric.buildActivity(single_post.class, intent).setup().get();
        TestData.idle();

        assertEquals("Like", ((Toolbar) screen.findViewById(R.id.SP_TB)).getTitle().toString());
        RecyclerView rows = screen.findViewById(R.id.SP_RV);
        // Exactly one row: ann's 100 m post is not shown, only the 500 m one.
        assertEquals(1, rows.getChildCount());
        assertEquals("500 m up", ((TextView) rows.getChildAt(0).findViewById(R.id.PostDesc)).getText().toString());
    }
}
