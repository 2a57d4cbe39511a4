/*
 * Checks the user_profile activity. The first test opens bob's profile with seeded follower,
 * following, post and place records, and checks the header, the three counts, the three lists, the
 * follow drawable and the Following link. It then checks ann's own profile, where the empty-posts
 * text shows and the button opens more. The second test follows and unfollows through the button
 * and its confirmation dialog. It checks that a later change to the user's record does not follow
 * again, and that a button left under another profile still acts on its own user. The third
 * compares listener counts around a full lifecycle. The fourth adds a comment from a profile card
 * and checks every record it writes and the card's updated count.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** J30: another user's profile with its header, counts and lists; on my own uid the button is "more". J24: a card's comment button opens the comments. */
@RunWith(RobolectricTestRunner.class)
public class user_profileTest {

    /**
     * Idles after setup so that the data loaded for the profile reaches the views before the
     * caller asserts.
     */
    private static user_profile open(String uid) {
        user_profile activity = Robolectric.buildActivity(user_profile.class, new Intent().putExtra("uid", uid)).setup().get();
        TestData.idle();
        return activity;
    }

    private static String text(user_profile activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts adapter items, not laid-out children, so rows that are off screen still count.
     */
    private static int items(user_profile activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    /**
     * Each call returns a new map with t -1000 and h -120, so callers can add keys without
     * changing other records.
     */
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
        // Bob signs up first and ann last; ann is the one signed in, as her own profile later
        // shows the "more" button.
        String bob = TestData.signedUpUser("bob", "Bob");
        String me = TestData.signedUpUser("ann", "Ann");
        // Ann is one of bob's followers, and bob follows ann; this gives bob a count of 1 for
        // followers and 1 for following.
        TestData.set("followers/" + bob + "/" + me + "/u", "ann");
        TestData.set("following/" + bob + "/" + me + "/u", "ann");
        Map<String, Object> post = th();
        post.put("uid", bob);
        post.put("k", "k1");
        post.put("p", "file:///k1.png");
        // One global post, its entry in bob's own index, and a Paris place listing it; the posts,
        // heights and places lists each get one item.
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
        // The seeded following entry is bob following ann, not ann following bob, so bob's profile
        // offers the follow drawable.
        assertEquals(R.drawable.follow, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The Following row opens search_following with the profile owner's uid, not the viewer's.
        activity.findViewById(R.id.Following_LL).performClick();
        Intent following = next();
        assertEquals(search_following.class.getName(), following.getComponent().getClassName());
        assertEquals(bob, following.getStringExtra("uid"));

        activity = open(me);
        // Ann has no posts, so her own profile shows the empty-posts text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Profile_EmptyPosts).getVisibility());
        assertEquals(activity.getString(R.string.empty_posts), text(activity, R.id.Profile_EmptyPosts));
        button = (ImageButton) activity.findViewById(R.id.User_Profile_Follow);
        assertEquals(R.drawable.more, shadowOf(button.getDrawable()).getCreatedFromResId());
        // On the viewer's own uid the same button opens more instead of following.
        button.performClick();
        assertEquals(more.class.getName(), next().getComponent().getClassName());
    }


    @Test
    public void followActsOnceAndOnTheProfileShowing() {
        String marmot = TestData.signedUpUser("marmot", "Marmot");
        String ibex = TestData.signedUpUser("ibex", "Ibex");
        String me = TestData.signedUpUser("ann", "Ann");
        // The controller is kept so that this activity can later be paused, stopped and restarted
        // around the second profile.
        ActivityController<user_profile> first = Robolectric.buildActivity(user_profile.class, new Intent().putExtra("uid", marmot)).setup();
        TestData.idle();
        View follow = first.get().findViewById(R.id.User_Profile_Follow);
        follow.performClick();
        TestData.idle();
        // The first click follows: ann appears under marmot's followers, with her username.
        assertEquals("ann", TestData.read("followers/" + marmot + "/" + me + "/u"));
        // A second click on a followed profile does not unfollow at once; it opens a dialog naming
        // the user, and only its yes button acts.
        follow.performClick();
        TestData.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Unfollow marmot?", ((TextView) ask.findViewById(R.id.alert_text)).getText().toString());
        ask.findViewById(R.id.alert_yes).performClick();
        TestData.idle();
        // A later change to marmot's record follows nobody again.
        TestData.set("users/" + marmot + "/b", "Climber");
        TestData.idle();
        // After the record change, ann has no following entry for marmot and marmot has no
        // notification from ann.
        assertNull(TestData.read("following/" + me + "/" + marmot));
        assertNull(TestData.read("notifications/" + marmot + "/" + me));

        // ibex's profile opens over marmot's, follows ibex and closes: marmot's button still acts on marmot.
        first.pause().stop();
        ActivityController<user_profile> second = Robolectric.buildActivity(user_profile.class, new Intent().putExtra("uid", ibex)).setup();
        TestData.idle();
        second.get().findViewById(R.id.User_Profile_Follow).performClick();
        TestData.idle();
        // The second profile is fully destroyed before the first resumes, so only marmot's screen
        // is live again.
        second.pause().stop().destroy();
        first.restart().resume();
        // After ibex was followed, marmot's button still shows follow, matching marmot's own state
        // rather than the last profile opened.
        assertEquals(R.drawable.follow, shadowOf(((ImageButton) follow).getDrawable()).getCreatedFromResId());
        follow.performClick();
        TestData.idle();
        // The click writes ann's following entry under marmot's uid, with marmot's username.
        assertEquals("marmot", TestData.read("following/" + me + "/" + marmot + "/u"));
    }

    @Test
    public void closingReleasesItsListeners() {
        String bob = TestData.signedUpUser("bob", "Bob");
        TestData.signedUpUser("ann", "Ann");
        // The count taken before opening is the baseline; the profile must remove every lasting
        // listener it adds by the time it is destroyed.
        int before = TestData.listeners();
        Robolectric.buildActivity(user_profile.class, new Intent().putExtra("uid", bob)).setup().pause().stop().destroy();
        assertEquals(before, TestData.listeners());
    }

    @Test
    public void commentFromTheCardReachesTheRecordsAndTheCount() throws Exception {
        // Bob's post as share_post writes it, with one comment of his own.
        String bob = TestData.signedUpUser("bob", "Bob");
        // push() makes the key locally, so it can be written into the record's k field in the same
        // set.
        String k = TestData.ref("posts/heights").push().getKey();
        TestData.set("posts/heights/" + k, TestData.map("uid", bob, "h", -120L, "k", k, "p", "https://example.com/p.png", "t", -100L, "d", "Summit"));
        // most_active starts at 0; after ann's single comment it is read back as -1.
        TestData.set("most_active/heights/" + k, 0);
        TestData.set("likes/" + k + "/uid", bob);
        TestData.set("users posts/" + bob + "/heights/posts/" + k, TestData.map("t", -100L, "h", -120L));
        TestData.ref("comments/" + k + "/c").push().setValue(TestData.map("d", "First!", "t", 100L, "uid", bob));
        // Bob's session ends and ann signs up, so the new comment comes from another user and a
        // notification goes to bob.
        FirebaseAuth.getInstance().signOut();
        String ann = TestData.signedUpUser("ann", "Ann");

        user_profile profile = Robolectric.buildActivity(user_profile.class,
                new Intent(RuntimeEnvironment.getApplication(), user_profile.class).putExtra("uid", bob)).setup().get();
        TestData.idle();
        View root = profile.getWindow().getDecorView();
        // Lays out the decor view at 480 by 800 so that the post list has its card as child 0.
        TestData.layOut(root, 480, 800);
        View card = ((RecyclerView) profile.findViewById(R.id.Profile_Posts_RV)).getChildAt(0);
        // Bob's one seeded comment under c gives the singular "1 comment".
        assertEquals("1 comment", ((TextView) card.findViewById(R.id.PostCommentNum)).getText().toString());
        card.findViewById(R.id.PostCommentBtn).performClick();
        Intent open = null;
        // Polls up to 100 times at 20 ms, about two seconds, in case the start comes later than
        // the click, and stops at the first intent found.
        for (int i = 0; i < 100 && open == null; i++) {
            Thread.sleep(20);
            open = shadowOf(profile).getNextStartedActivity();
        }
        assertEquals(comments.class.getName(), open.getComponent().getClassName());

        comments screen = Robolectric.buildActivity(comments.class, open).setup().get();
        // Runs the main looper for one second of simulated time so that the comments screen
        // receives its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rows = screen.findViewById(R.id.Comment_RV);
        EditText text = screen.findViewById(R.id.Comment_Text);
        // Mistake: nothing typed, nothing sent.
        text.setText("");
        screen.findViewById(R.id.Comment_Btn).performClick();
        TestData.idle();
        // An empty field sends nothing: c still holds only bob's comment.
        assertEquals(1, ((Map<?, ?>) TestData.read("comments/" + k + "/c")).size());

        text.setText("Nice view");
        screen.findViewById(R.id.Comment_Btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The seeded comment stays first and ann's follows it, shown with her username.
        assertEquals(2, rows.getChildCount());
        assertEquals("First!", ((TextView) rows.getChildAt(0).findViewById(R.id.Comment_Describe)).getText().toString());
        assertEquals("Nice view", ((TextView) rows.getChildAt(1).findViewById(R.id.Comment_Describe)).getText().toString());
        assertEquals("ann", ((TextView) rows.getChildAt(1).findViewById(R.id.Comment_Username)).getText().toString());
        // The text field is cleared after a send.
        assertEquals("", text.getText().toString());

        // The commenter is recorded under uc by uid with her username, and ann's own index keeps
        // the post's h -120 under comments.
        assertEquals("ann", TestData.read("comments/" + k + "/uc/" + ann + "/u"));
        assertEquals(-120L, TestData.read("users posts/" + ann + "/heights/comments/" + k + "/h"));
        assertEquals(-1L, TestData.read("most_active/heights/" + k));
        Map<?, ?> notes = (Map<?, ?>) TestData.read("notifications/" + bob);
        Map<?, ?> note = (Map<?, ?>) notes.values().iterator().next();
        // The note must equal this map exactly: d "c", the post key, ann's uid, s 1 and its own t,
        // which is copied from the note because it is set at send time.
        assertEquals(TestData.map("d", "c", "k", k, "uid", ann, "s", 1L, "t", note.get("t")), note);
        assertNotNull(note.get("t"));
        // The same card view on the profile, still on screen, now reads the plural "2 comments".
        assertEquals("2 comments", ((TextView) card.findViewById(R.id.PostCommentNum)).getText().toString());
    }
}
