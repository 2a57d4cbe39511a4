/*
 * Robolectric tests for splash_screen's hand-off. With no signed-up user, nothing starts until the
 * main looper has advanced a second, and then sign_in opens. With a signed-up user, main starts at
 * once; that main is then built to check its tab layout has five tabs and its fragment manager
 * holds the five page fragments.
 */
package com.daldaza.rankzone.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.sign_in;
import com.daldaza.rankzone.fragments.CountriesFragment;
import com.daldaza.rankzone.fragments.MostActiveFragment;
import com.daldaza.rankzone.fragments.MyProfileFragment;
import com.daldaza.rankzone.fragments.NotificationsFragment;
import com.daldaza.rankzone.fragments.PostsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** J1: the splash hands on to sign_in, or straight to main for a signed user. */
@RunWith(RobolectricTestRunner.class)
public class splash_screenTest {

    /**
     * Robolectric removes the intent it returns; null means nothing was started.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void freshAppGoesToSignInAfterItsDelay() {
        Robolectric.buildActivity(splash_screen.class).setup();
        // Nothing starts during setup; the hand-off waits on the looper.
        assertEquals(null, next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sign_in.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void signedUserOpensMainWithItsFiveTabs() {
        TestData.signedUpUser("ann", "Ann");
        Robolectric.buildActivity(splash_screen.class).setup();
        Intent intent = next();
        assertEquals(main.class.getName(), intent.getComponent().getClassName());

        main activity = Robolectric.buildActivity(main.class, intent).setup().get();
        // Advances the main looper three seconds before the tabs and fragments are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.MainTabLayout)).getTabCount());
        Set<Class<?>> pages = new HashSet<>();
        // A set of classes, so two fragments of one class count once.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) pages.add(fragment.getClass());
        assertTrue(pages.contains(PostsFragment.class) && pages.contains(MostActiveFragment.class)
                && pages.contains(CountriesFragment.class) && pages.contains(NotificationsFragment.class)
                && pages.contains(MyProfileFragment.class));
    }
}
