/*
 * Robolectric test of share_post_tabs opened with the text_mode extra. The text button stays
 * disabled for spaces only, and text plus a style selection enables it. The click must start
 * share_post with the style as a long and the text trimmed, and must finish the tabs screen.
 */
package com.daldaza.rankzone.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.share_post;
import com.daldaza.rankzone.activities.share_post_tabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J16: a text with a style opens share_post; only spaces keep the button off. */
@RunWith(RobolectricTestRunner.class)
public class SharePostTextFragmentTest {

    @Test
    public void textAndStyleGoToSharePost() {
        TestData.signedUpUser("ann", "Ann");
        share_post_tabs tabs = Robolectric.buildActivity(share_post_tabs.class,
                new Intent().putExtra("text_mode", "text_mode")).setup().get();
        TestData.idle();
        EditText text = tabs.findViewById(R.id.APT_ET);
        View button = tabs.findViewById(R.id.SP_Tabs_Text_Btn);

        text.setText("   ");
        assertFalse(button.isEnabled());

        // The leading and trailing spaces come back trimmed in the describe extra, and APT_Style_5
        // yields style 5L.
        text.setText("  Top of the hill ");
        tabs.findViewById(R.id.APT_Style_5).performClick();
        assertTrue(button.isEnabled());
        button.performClick();

        // shadowOf(tabs) reads the intents started by this activity itself.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(share_post.class.getName(), intent.getComponent().getClassName());
        assertEquals(5L, intent.getLongExtra("style", -1));
        assertEquals("Top of the hill", intent.getStringExtra("describe"));
        assertTrue(tabs.isFinishing());
    }
}
