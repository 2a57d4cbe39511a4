package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.daldaza.rankzone.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The likers of a post (rows are users_handler's): the screen lets go of the database when it closes. */
@RunWith(RobolectricTestRunner.class)
public class likesTest {

    @Test
    public void closingReleasesItsListeners() {
        String ann = TestData.signedUpUser("ann", "Ann");
        String k = TestData.post(ann, 500, 60);
        int before = TestData.listeners();
        Robolectric.buildActivity(likes.class, new Intent().putExtra("key", k)).setup().pause().stop().destroy();
        assertEquals(before, TestData.listeners());
    }
}
