package com.daldaza.rankzone.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.single_post;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** J21: the owner's card menu > delete asks, then removes the post and every index that names it. */
@RunWith(RobolectricTestRunner.class)
public class posts_handlerTest {
    private String k, uid;
    private StorageReference picture;
    private single_post card;

    /** The indexes that name the post, each holding its {t, h} (or saved's t). */
    private String[] indexes() {
        String mine = "users posts/" + uid + "/heights/";
        return new String[]{"places/Riyadh/posts/heights/" + k, "countries/Saudi Arabia/posts/heights/" + k, mine + "posts/" + k,
                mine + "places/Riyadh/posts/" + k, mine + "likes/" + k, mine + "comments/" + k, "saved/" + uid + "/heights/" + k};
    }

    private String[] paths() {
        String[] paths = Arrays.copyOf(indexes(), 11);
        paths[7] = "posts/heights/" + k;
        paths[8] = "most_active/heights/" + k;
        paths[9] = "likes/" + k;
        paths[10] = "comments/" + k;
        return paths;
    }

    private boolean pictureStored() {
        FileDownloadTask download = picture.getFile(Uri.fromFile(new File(card.getCacheDir(), "copy.png")));
        TestData.idle();
        return download.isSuccessful();
    }

    private void delete(int answer) {
        RecyclerView rv = card.findViewById(R.id.SP_RV);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        TestData.idle();
        rv.getChildAt(0).findViewById(R.id.PostMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.more_3).performClick();
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        TestData.idle();
    }

    @Test
    public void deleteAsksThenRemovesThePostEverywhere() {
        uid = TestData.signedUpUser("ann", "Ann");
        k = TestData.ref("posts/heights").push().getKey();
        picture = FirebaseStorage.getInstance().getReference().child("posts").child("heights").child(k);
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

        delete(R.id.alert_yes);
        for (String path : paths()) {
            assertNull(path, TestData.read(path));
        }
        assertFalse(pictureStored());
        assertEquals(card.getString(R.string.post_deleted), ShadowToast.getTextOfLatestToast());
    }
}
