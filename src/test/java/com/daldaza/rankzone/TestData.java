package com.daldaza.rankzone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Seeds and reads the app's data through the stand-ins' real API. */
public final class TestData {

    public static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** A record from key, value pairs. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    public static void set(String path, Object value) {
        ref(path).setValue(value);
    }

    /**
     * A photo post as share_post writes it (posts/heights/{k}, most_active, likes/{k}/uid): metres high, posted
     * secondsAgo, described "N m up", with a small PNG. Returns its key; the caller idles.
     */
    public static String post(String uid, long metres, long secondsAgo) {
        DatabaseReference r = ref("posts/heights").push();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "post.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        post.put("h", -metres);
        post.put("k", r.getKey());
        post.put("p", Uri.fromFile(png).toString());
        post.put("t", secondsAgo - System.currentTimeMillis() / 1000);
        post.put("d", metres + " m up");
        r.setValue(post);
        set("most_active/heights/" + r.getKey(), 0);
        set("likes/" + r.getKey() + "/uid", uid);
        return r.getKey();
    }

    /** The value at path once the main looper has delivered it (maps for objects, Long for whole numbers). */
    public static Object read(String path) {
        final Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Lays the view out at the given size, as a window would, so that lists bind their rows. */
    public static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        idle();
    }

    /** How many lasting listeners the database holds now (single reads are not kept), after the looper idles. */
    public static int listeners() {
        idle();
        try {
            java.lang.reflect.Field field = FirebaseDatabase.class.getDeclaredField("registrations");
            field.setAccessible(true);
            return ((java.util.List<?>) field.get(FirebaseDatabase.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An email account, signed in and "signed", with the records sign up writes; returns its uid. */
    public static String signedUpUser(String username, String name) {
        String email = username + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("u", username);
        user.put("n", name);
        user.put("v", false);
        set("users/" + uid, user);
        set("usernames/" + username, uid + "%" + email);
        set("following/" + uid + "/" + uid + "/u", username);
        RuntimeEnvironment.getApplication().getSharedPreferences("main", 0).edit().putBoolean("signed", true).apply();
        idle();
        return uid;
    }

    private TestData() {
    }
}
