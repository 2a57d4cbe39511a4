package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** J30: another user's profile with its header, counts and lists; on my own uid the button is "more". */
@RunWith(RobolectricTestRunner.class)
public class user_profileTest {

    private static user_profile open(String uid) {
        user_profile activity = Robolectric.buildActivity(user_profile.class, new Intent().putExtra("uid", uid)).setup().get();
        TestData.idle();
        return activity;
    }

    private static String text(user_profile activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int items(user_profile activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    private static Map<String, Object> th() {
        Map<String, Object> map = new HashMap<>();
        map.put("t", -1000L);
        map.put("h", -120L);
        return map;
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsThatUsersProfileAndMoreOnMine() {
        String bob = TestData.signedUpUser("bob", "Bob");
        String me = TestData.signedUpUser("ann", "Ann");
        TestData.set("followers/" + bob + "/" + me + "/u", "ann");
        TestData.set("following/" + bob + "/" + me + "/u", "ann");
        Map<String, Object> post = th();
        post.put("uid", bob);
        post.put("k", "k1");
        post.put("p", "file:///k1.png");
        TestData.set("posts/heights/k1", post);
        TestData.set("users posts/" + bob + "/heights/posts/k1", th());
        Map<String, Object> place = th();
        place.put("posts", Collections.singletonMap("k1", th()));
        place.put("p", "file:///paris.png");
        TestData.set("users posts/" + bob + "/heights/places/Paris", place);

        user_profile activity = open(bob);
        assertEquals("bob", ((Toolbar) activity.findViewById(R.id.User_Profile_TB)).getTitle().toString());
        assertEquals("Bob", text(activity, R.id.Profile_Username));
        assertEquals(View.GONE, activity.findViewById(R.id.Profile_UserBeo).getVisibility());
        assertEquals("1", text(activity, R.id.Posts_Count));
        assertEquals("1", text(activity, R.id.Followers_Count));
        assertEquals("1", text(activity, R.id.Following_Count));
        assertEquals(View.GONE, activity.findViewById(R.id.Profile_EmptyPosts).getVisibility());
        assertEquals(1, items(activity, R.id.Profile_Posts_RV));
        assertEquals(1, items(activity, R.id.Profile_Heights_RV));
        assertEquals(1, items(activity, R.id.Profile_Places_RV));
        ImageButton button = (ImageButton) activity.findViewById(R.id.User_Profile_Follow);
        assertEquals(R.drawable.follow, shadowOf(button.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.Following_LL).performClick();
        Intent following = next();
        assertEquals(search_following.class.getName(), following.getComponent().getClassName());
        assertEquals(bob, following.getStringExtra("uid"));

        activity = open(me);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Profile_EmptyPosts).getVisibility());
        assertEquals(activity.getString(R.string.empty_posts), text(activity, R.id.Profile_EmptyPosts));
        button = (ImageButton) activity.findViewById(R.id.User_Profile_Follow);
        assertEquals(R.drawable.more, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(more.class.getName(), next().getComponent().getClassName());
    }
}
