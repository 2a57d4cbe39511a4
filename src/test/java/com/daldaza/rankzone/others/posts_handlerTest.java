/*
 * Robolectric tests that click the views of post cards in the global feed, single_post, saved and
 * likes screens. Each test then checks two things: the database paths the click wrote or removed,
 * read back through TestData, and what the card now shows. The like, save and delete paths are
 * checked under ann, so ann is the acting user here. The helpers each wrap one step: a click
 * followed by TestData.idle, reading a card's text or icon, opening a menu item, or taking the
 * next started activity. The delete test first fills the fields k, uid, picture and card, and
 * indexes, paths, pictureStored and delete all read those fields.
 */
package com.daldaza.rankzone.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.likes;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.more;
import com.daldaza.rankzone.activities.places;
import com.daldaza.rankzone.activities.saved;
import com.daldaza.rankzone.activities.single_post;
import com.daldaza.rankzone.fragments.GlobalFragment;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The post card's actions: J22 like, J23 likers, J26 save, J27 share and copy, J28 place, J21 delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class posts_handlerTest {

    /**
     * User ids from TestData.signedUpUser, made afresh before each test; ann is signed up second.
     */
    private String bob, ann;

    @Before
    public void users() {
        bob = TestData.signedUpUser("bob", "Bob");
        ann = TestData.signedUpUser("ann", "Ann");
    }

    /** Starts main and returns the global feed's cards, highest first. */
    private RecyclerView feed() {
        // Each call builds a new main activity, so the recycler comes from GlobalFragment's static
        // field as the newest main left it.
        Robolectric.buildActivity(main.class).setup();
        TestData.idle();
        return GlobalFragment.globalRecycler;
    }

    /**
     * Returns the same card so that taps can be chained, as in the like-then-unlike line of
     * cardListensOnlyForThePostItShows.
     */
    private static View tap(View card, int id) {
        card.findViewById(id).performClick();
        TestData.idle();
        return card;
    }

    /**
     * Reads the text as shown, for example "1 like" or "0 like" for the like counter.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int icon(View card, int id) {
        // Gives the resource id the drawable was created from, which is how like_on and like_press
        // are told apart.
        return shadowOf(((ImageButton) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Robolectric removes the intent it returns, so each call yields a later start, or null when
     * none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The tests below show what the items do: more_1 shares, more_2 copies and more_3 deletes.
     */
    private static void menu(View card, int item) {
        tap(card, R.id.PostMore);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        TestData.idle();
    }

    @Test
    public void likeWritesEverythingAndLikingAgainUndoesIt() {
        // bob's 500 post sorts ahead of ann's 100 post, so child 0 is bob's card and child 1 is
        // ann's own.
        String k = TestData.post(bob, 500, 60);
        TestData.post(ann, 100, 60);
        RecyclerView feed = feed();
        View card = tap(feed.getChildAt(0), R.id.PostLikeBtn);

        Map<?, ?> like = (Map<?, ?>) TestData.read("likes/" + k + "/ul/" + ann);
        assertEquals("ann", like.get("u"));
        assertTrue((Long) like.get("t") > 0);
        // The liker's index stores the negated height, so 500 becomes -500; most_active holds the
        // negated like count, -1 for one like.
        assertEquals(-500L, TestData.read("users posts/" + ann + "/heights/likes/" + k + "/h"));
        assertEquals(-1L, TestData.read("most_active/heights/" + k));
        // The owner gets a notification keyed by the post, with d "l" and s 0, naming ann as the
        // liker.
        Map<?, ?> note = (Map<?, ?>) TestData.read("notifications/" + bob + "/" + k);
        assertEquals("l", note.get("d"));
        assertEquals(ann, note.get("uid"));
        assertEquals(0L, note.get("s"));
        assertEquals("1 like", text(card, R.id.PostLikeNum));
        assertEquals(R.drawable.like_on, icon(card, R.id.PostLikeBtn));

        // A second tap on the same button unlikes and removes every entry the like wrote; the
        // count drops back to 0.
        tap(card, R.id.PostLikeBtn);
        assertNull(TestData.read("likes/" + k + "/ul/" + ann));
        assertNull(TestData.read("users posts/" + ann + "/heights/likes/" + k));
        assertEquals(0L, TestData.read("most_active/heights/" + k));
        assertNull(TestData.read("notifications/" + bob + "/" + k));
        assertEquals("0 like", text(card, R.id.PostLikeNum));
        assertEquals(R.drawable.like_press, icon(card, R.id.PostLikeBtn));
        // A later change to ann's user node must not write the like again.
        TestData.set("users/" + ann + "/b", "Climber");
        TestData.idle();
        assertNull(TestData.read("likes/" + k + "/ul/" + ann));

        // Liking her own post leaves ann with no notification node at all.
        tap(feed.getChildAt(1), R.id.PostLikeBtn);
        assertNull(TestData.read("notifications/" + ann));
    }

    @Test
    public void likeCountOpensTheLikers() {
        String k = TestData.post(bob, 500, 60);
        Map<String, Object> like = new HashMap<>();
        like.put("u", "bob");
        // Like times are in seconds; bob's like is a minute older, and the likers list shows bob's
        // row first.
        like.put("t", System.currentTimeMillis() / 1000 - 60);
        TestData.set("likes/" + k + "/ul/" + bob, like);
        like.put("u", "ann");
        like.put("t", System.currentTimeMillis() / 1000);
        TestData.set("likes/" + k + "/ul/" + ann, like);
        View card = feed().getChildAt(0);
        assertEquals("2 likes", text(card, R.id.PostLikeNum));

        // Tapping the counter, not the button, opens the likes screen for this post.
        tap(card, R.id.PostLikeNum);
        Intent intent = next();
        assertEquals(likes.class.getName(), intent.getComponent().getClassName());
        likes screen = Robolectric.buildActivity(likes.class, intent).setup().get();
        TestData.idle();
        RecyclerView rows = screen.findViewById(R.id.LE_RV);
        assertEquals(2, rows.getChildCount());
        assertEquals("bob", text(rows.getChildAt(0), R.id.UsersUsername));
        // Only ann's own row hides its follow button; bob's row offers Follow.
        assertEquals("Follow", text(rows.getChildAt(0), R.id.UsersFollow));
        assertEquals("ann", text(rows.getChildAt(1), R.id.UsersUsername));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.UsersFollow).getVisibility());
    }

    @Test
    public void saveTogglesAndSavedListsThemElseEmptyText() {
        String k = TestData.post(bob, 500, 60);
        // The saved screen is opened from more's Saved item, and the same intent is reused to
        // build it again after saving.
        Robolectric.buildActivity(more.class).setup().get().findViewById(R.id.More_Saved).performClick();
        Intent toSaved = next();
        assertEquals(saved.class.getName(), toSaved.getComponent().getClassName());
        saved empty = Robolectric.buildActivity(saved.class, toSaved).setup().get();
        TestData.idle();
        // With nothing saved, the empty-list text is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.Saved_TV).getVisibility());

        // ann saves bob's post from the feed, which writes a t under her saved index.
        tap(feed().getChildAt(0), R.id.PostSaved);
        assertNotNull(TestData.read("saved/" + ann + "/heights/" + k + "/t"));
        saved list = Robolectric.buildActivity(saved.class, toSaved).setup().get();
        TestData.idle();
        assertEquals(View.GONE, list.findViewById(R.id.Saved_TV).getVisibility());
        RecyclerView rows = list.findViewById(R.id.Saved_RV);
        assertEquals("500 m up", text(rows.getChildAt(0), R.id.PostDesc));

        tap(rows.getChildAt(0), R.id.PostSaved);
        // Unsaving the only post from the saved list removes ann's whole saved node, and the empty
        // text comes back without a rebuild.
        assertNull(TestData.read("saved/" + ann));
        assertEquals(View.VISIBLE, list.findViewById(R.id.Saved_TV).getVisibility());
    }

    @Test
    public void shareRendersAndSendsCopyCopiesTextPostsRefuse() throws Exception {
        String k = TestData.post(bob, 500, 60);
        String text = TestData.post(bob, 300, 60);
        // A tm of 2 makes this a text post; feed child 1 is this post, and the last step expects
        // its share to be refused.
        TestData.set("posts/heights/" + text + "/tm", 2);
        Intent single = new Intent(RuntimeEnvironment.getApplication(), single_post.class).putExtra("key", k).putExtra("describe", "l");
        // Sharing without storage permission only asks for WRITE_EXTERNAL_STORAGE.
        single_post elsewhere = Robolectric.buildActivity(single_post.class, single).setup().get();
        TestData.idle();
        menu(((RecyclerView) elsewhere.findViewById(R.id.SP_RV)).getChildAt(0), R.id.more_1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(elsewhere).getLastRequestedPermission().requestedPermissions[0]);
        // Drops any intent started so far, so the later poll can only find the chooser.
        next();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView feed = feed();
        menu(feed.getChildAt(0), R.id.more_1);
        System.gc(); // Picasso holds the target weakly while the picture loads
        Intent chooser = null;
        // Up to 100 rounds of 50 ms real sleep plus 250 ms of looper time, about 5 s of real time,
        // waiting for the chooser.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            chooser = next();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check out this height!\nFollow me on the app", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared picture is a file named after the post key plus .png, and it must not be
        // empty.
        assertEquals(k + ".png", new File(picture.getPath()).getName());
        assertTrue(new File(picture.getPath()).length() > 0);

        // Copy puts the post's description, here "500 m up", on the clipboard and shows a Copied
        // toast.
        menu(feed.getChildAt(0), R.id.more_2);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("500 m up", clipboard.getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        menu(feed.getChildAt(1), R.id.more_1);
        assertEquals("Text posts can't be shared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardListensOnlyForThePostItShows() {
        String k = TestData.post(bob, 500, 60);
        String mine = TestData.post(ann, 300, 60);
        // ann's 300 post becomes a text post, so sharing it from the second screen is refused.
        TestData.set("posts/heights/" + mine + "/tm", 2);
        View[] cards = new View[2];
        for (int i = 0; i < 2; i++) {
            Intent single = new Intent(RuntimeEnvironment.getApplication(), single_post.class).putExtra("key", i == 0 ? k : mine);
            single_post screen = Robolectric.buildActivity(single_post.class, single.putExtra("describe", "l")).setup().get();
            TestData.idle();
            cards[i] = ((RecyclerView) screen.findViewById(R.id.SP_RV)).getChildAt(0);
        }
        // n0 is TestData's listener count once both screens are set up; like, unlike and a refused
        // share must leave it unchanged.
        int n0 = TestData.listeners();
        tap(tap(cards[0], R.id.PostLikeBtn), R.id.PostLikeBtn);
        menu(cards[1], R.id.more_1);
        assertEquals("Text posts can't be shared", ShadowToast.getTextOfLatestToast());
        assertEquals(n0, TestData.listeners());

        // The first card of the feed, bound again to the second post, shows only that post when the first changes.
        RecyclerView feed = feed();
        View card = feed.getChildAt(0);
        // Rebinding child 0's holder to position 1 points the card at ann's 300 post, so renaming
        // bob must not repaint it.
        feed.getAdapter().onBindViewHolder(feed.getChildViewHolder(card), 1);
        TestData.set("users/" + bob + "/u", "bobby");
        TestData.set("likes/" + k + "/ul/" + bob + "/u", "bobby");
        TestData.idle();
        assertEquals("ann", text(card, R.id.PostUsername));
        assertEquals("0 like", text(card, R.id.PostLikeNum));
    }

    @Test
    public void shareOfAPictureThatWontLoadGivesTheMenuBack() throws Exception {
        String k = TestData.post(ann, 500, 60);
        // The picture path points at a file that is never created, so this share's load fails.
        TestData.set("posts/heights/" + k + "/p", "file:///nowhere.png");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(feed().getChildAt(0), R.id.more_1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View spinner = dialog.findViewById(R.id.More_1_PB);
        // Waits up to 100 rounds for the dialog's progress bar to stop being visible.
        for (int i = 0; i < 100 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(View.GONE, spinner.getVisibility());
        // After the failed load, the copy item is enabled again and the dialog can be cancelled.
        assertTrue(dialog.findViewById(R.id.more_2).isEnabled());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void placeOpensItsCityAndLongPressAsksForMaps() {
        String city = TestData.post(bob, 500, 60);
        // l has three parts split by %: the card shows the first one, and it passes the text
        // before the first comma, Riyadh, as place.
        TestData.set("posts/heights/" + city + "/l", "Riyadh, Kingdom Tower%الرياض، برج المملكة%Saudi Arabia");
        TestData.set("posts/heights/" + city + "/ll", "24.7,46.6");
        String unknown = TestData.post(bob, 300, 60);
        // This post has only coordinates, so the card shows ll with a space after the comma and
        // opens places with "Unknown".
        TestData.set("posts/heights/" + unknown + "/ll", "21.4,39.8");
        RecyclerView feed = feed();

        View card = tap(feed.getChildAt(0), R.id.PostPlaces);
        assertEquals("Riyadh, Kingdom Tower", text(card, R.id.PostPlaces));
        Intent intent = next();
        assertEquals(places.class.getName(), intent.getComponent().getClassName());
        assertEquals("Riyadh", intent.getStringExtra("place"));
        card.findViewById(R.id.PostPlaces).performLongClick();
        // Without Google Maps installed, a long press opens the Maps page on the Play Store and
        // shows a toast.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"), next().getData());
        assertEquals("Please install Google Maps", ShadowToast.getTextOfLatestToast());

        card = tap(feed.getChildAt(1), R.id.PostPlaces);
        assertEquals("21.4, 39.8", text(card, R.id.PostPlaces));
        assertEquals("Unknown", next().getStringExtra("place"));
    }

    /**
     * Filled at the start of deleteAsksThenRemovesThePostEverywhere: the post key, its owner, its
     * stored picture and the single_post activity that shows it.
     */
    private String k, uid;  // J21
    private StorageReference picture;
    private single_post card;

    /** The indexes that name the post, each holding its {t, h} (or saved's t). */
    private String[] indexes() {
        // Seven paths. For a post in Riyadh, Saudi Arabia, the first is
        // places/Riyadh/posts/heights/k and the last is the owner's saved entry.
        String mine = "users posts/" + uid + "/heights/";
        return new String[]{"places/Riyadh/posts/heights/" + k, "countries/Saudi Arabia/posts/heights/" + k, mine + "posts/" + k,
                mine + "places/Riyadh/posts/" + k, mine + "likes/" + k, mine + "comments/" + k, "saved/" + uid + "/heights/" + k};
    }

    private String[] paths() {
        // Copies the seven indexes into an array of 11, then fills slots 7 to 10 with the post
        // itself, its most_active entry and its likes and comments nodes.
        String[] paths = Arrays.copyOf(indexes(), 11);
        paths[7] = "posts/heights/" + k;
        paths[8] = "most_active/heights/" + k;
        paths[9] = "likes/" + k;
        paths[10] = "comments/" + k;
        return paths;
    }

    private boolean pictureStored() {
        // Downloads the stored picture into the cache directory; the download succeeds only while
        // the picture is still in storage.
        FileDownloadTask download = picture.getFile(Uri.fromFile(new File(card.getCacheDir(), "copy.png")));
        TestData.idle();
        return download.isSuccessful();
    }

    private void delete(int answer) {
        RecyclerView rv = card.findViewById(R.id.SP_RV);
        // Laid out at 1080 by 4000 through TestData, so child 0 can be read before clicking.
        TestData.layOut(rv, 1080, 4000);
        rv.getChildAt(0).findViewById(R.id.PostMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.more_3).performClick();
        // answer is alert_yes or alert_no in the confirmation dialog that more_3 opens.
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        TestData.idle();
    }

    @Test
    public void deleteAsksThenRemovesThePostEverywhere() {
        uid = ann;
        // The key comes from a push under posts/heights, and the same key also names the picture
        // in storage.
        k = TestData.ref("posts/heights").push().getKey();
        picture = FirebaseStorage.getInstance().getReference().child("posts").child("heights").child(k);
        // Three bytes are stored at posts/heights/k so that pictureStored has something to
        // download.
        picture.putBytes(new byte[]{1, 2, 3});
        // The post as share_post.savePost writes it, liked, commented and saved by its owner.
        String post = "posts/heights/" + k + "/";
        TestData.set(post + "uid", uid);
        TestData.set(post + "k", k);
        TestData.set(post + "h", -612L);
        TestData.set(post + "t", -1000L);
        TestData.set(post + "p", "file:///nowhere.png");
        TestData.set(post + "ll", "24.69,46.68");
        TestData.set(post + "l", "Riyadh, Olaya%الرياض، العليا%Saudi Arabia");
        TestData.set("most_active/heights/" + k, -2L);
        TestData.set("likes/" + k + "/uid", uid);
        TestData.set("likes/" + k + "/ul/" + uid + "/u", "ann");
        TestData.set("comments/" + k + "/c/c1/d", "Nice");
        TestData.set("comments/" + k + "/uc/" + uid + "/u", "ann");
        // Every index gets a t of -1000, so each of the 11 paths exists before the delete.
        for (String path : indexes()) {
            TestData.set(path + "/t", -1000L);
        }
        card = Robolectric.buildActivity(single_post.class, new Intent().putExtra("key", k).putExtra("describe", "l")).setup().get();

        // Answering no keeps everything.
        delete(R.id.alert_no);
        for (String path : paths()) {
            assertNotNull(path, TestData.read(path));
        }
        assertTrue(pictureStored());

        // Answering yes must clear all 11 paths, remove the picture and toast post_deleted.
        delete(R.id.alert_yes);
        for (String path : paths()) {
            assertNull(path, TestData.read(path));
        }
        assertFalse(pictureStored());
        assertEquals(card.getString(R.string.post_deleted), ShadowToast.getTextOfLatestToast());
    }
}
