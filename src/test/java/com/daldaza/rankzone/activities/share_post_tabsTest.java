/*
 * Robolectric tests for the new-post tab screen as opened from the home screen's header.
 * openFromHeader clicks a header view on main and checks that the started intent targets
 * share_post_tabs. It then builds that screen from the same intent, so the extras the header sets
 * decide the opening tab. The test covers the text request, where back with typed text asks before
 * closing, and the photo request, where back with nothing typed closes at once.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J14: the home header opens the new-post tabs; back with text typed asks first. */
@RunWith(RobolectricTestRunner.class)
public class share_post_tabsTest {

    private share_post_tabs openFromHeader(main home, int id) {
        home.findViewById(id).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if the header starts any other screen.
        assertEquals(share_post_tabs.class.getName(), intent.getComponent().getClassName());
        share_post_tabs tabs = Robolectric.buildActivity(share_post_tabs.class, intent).setup().get();
        // Idle lets callbacks queued during setup run before the tab state is read.
        TestData.idle();
        return tabs;
    }

    @Test
    public void textModeOpensOnTheTextTabAndBackWithTextAsks() {
        TestData.signedUpUser("ann", "Ann");
        main home = Robolectric.buildActivity(main.class).setup().get();
        TestData.idle();

        share_post_tabs tabs = openFromHeader(home, R.id.SPV_Text_Request);
        // Page 1 is the text tab; the toolbar title and the text button follow from it.
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.SP_Tabs_VP)).getCurrentItem());
        assertEquals("Add text", ((Toolbar) tabs.findViewById(R.id.SP_Tabs_TB)).getTitle().toString());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.SP_Tabs_Text_Btn).getVisibility());
        ((EditText) tabs.findViewById(R.id.APT_ET)).setText("Hello");
        tabs.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure?", ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        // The screen stays open while the question is showing and closes only on yes.
        assertFalse(tabs.isFinishing());
        dialog.findViewById(R.id.alert_yes).performClick();
        assertTrue(tabs.isFinishing());

        // From the photo request it opens on the camera tab; back with nothing typed just closes.
        tabs = openFromHeader(home, R.id.SPV_Photo_Request);
        assertEquals(0, ((ViewPager) tabs.findViewById(R.id.SP_Tabs_VP)).getCurrentItem());
        // Nothing was typed, so back finishes the screen without asking.
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }
}
