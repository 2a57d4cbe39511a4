/*
 * Lists the signed-in user's draft posts stored under drafts/<uid>/posts/heights, using a
 * FirebaseRecyclerAdapter ordered by "t" with posts_handler rows. A "draft_seen" preference, set
 * only when the screen opens online, picks between a first-time message and a live listener that
 * shows the empty-drafts text whenever the node is empty. The public static fromDrafts flag is set
 * on start or when the "drafts" extra is present, and cleared on pause and destroy. A fixed
 * one-second delay hides the loading overlay.
 */
package com.daldaza.rankzone.activities;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class drafts extends AppCompatActivity {
    /**
     * Static, so it is shared across instances and lasts beyond this activity; onStart sets it
     * true, and onPause and onDestroy set it false.
     */
    public static boolean fromDrafts = false;
    private FirebaseRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private DatabaseReference draftPost;
    private ValueEventListener draftsListener;
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drafts);
        MultiDex.install(this);

        if (getIntent().getStringExtra("drafts") != null) {
            fromDrafts = true;
        }

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = firebaseAuth.getCurrentUser();
        // The editor is created once here and only used for the "draft_seen" flag.
        final SharedPreferences mainPref = getSharedPreferences("main", MODE_PRIVATE);
        final SharedPreferences.Editor mainPrefEditor = mainPref.edit();
        // "draft_seen" is recorded only when the screen opens with a connection. apply updates the
        // in-memory preferences at once, so the read just below already sees true.
        if (isNetworkAvailable()) {
            mainPrefEditor.putBoolean("draft_seen", true);
            mainPrefEditor.apply();
        }
        Boolean draft_seen = mainPref.getBoolean("draft_seen", false);
        final DatabaseReference draft_post = FirebaseDatabase.getInstance().getReference().child("drafts").child(user.getUid()).child("posts").child("heights");
        // keepSynced keeps a local copy of this node up to date while the app runs.
        draft_post.keepSynced(true);

        Toolbar toolbar = findViewById(R.id.Drafts_TB);
        ImageButton back_btn = findViewById(R.id.Drafts_Back_Btn);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && Locale.getDefault().getLanguage().equals("ar")) {
            // Mirror the back arrow for Arabic below API 20
            back_btn.setScaleX(-1);
        }

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        final RelativeLayout progress_RL = findViewById(R.id.Loading_View);
        final RecyclerView rv = findViewById(R.id.Drafts_RV);

        final TextView drafts_TV = findViewById(R.id.Drafts_TV);

        rv.setItemAnimator(null);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rv.scrollToPosition(0);
            }
        });

        // Drafts are ordered by their "t" child, and each row gets the current user's uid plus the
        // draft's own key and position.
        adapter = new FirebaseRecyclerAdapter<retrieve_data, posts_handler>
                (
                        retrieve_data.class,
                        R.layout.posts_handler_view,
                        posts_handler.class,
                        draft_post.orderByChild("t")
                ) {
            @Override
            protected void populateViewHolder(posts_handler holder, retrieve_data retrieve, int position)
            {
                final String key = getRef(position).getKey();

                // The time view is only filled when the draft has an "h" value; Card_View_Handler
                // still receives it, null or not.
                if (retrieve.getH() != null) {
                    holder.Card_View_Time(retrieve.getH());
                }
                holder.Card_View_Handler(
                        user.getUid(),
                        key,
                        retrieve.getL(),
                        retrieve.getLL(),
                        retrieve.getT(),
                        retrieve.getD(),
                        retrieve.getP(),
                        retrieve.getH(),
                        position,
                        retrieve.getTm()
                );
            }
        };
        rv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Until the screen has been opened online once, the first-time message is shown and no
        // listener is added, leaving draftsListener null; onDestroy checks for that.
        if (!draft_seen) {
            drafts_TV.setText(getResources().getString(R.string.empty_drafts_once));
            drafts_TV.setVisibility(View.VISIBLE);
        } else {
            drafts_TV.setText(getResources().getString(R.string.empty_drafts));
            draftPost = draft_post;
            draftsListener = draft_post.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.exists()) {
                        drafts_TV.setVisibility(View.VISIBLE);
                    } else {
                        drafts_TV.setVisibility(View.GONE);
                    }
                }
            });
        }

        // The overlay is hidden after 1000 ms regardless of whether any drafts have loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progress_RL.setVisibility(View.GONE);
            }
        } , 1000);

    }

    @Override
    protected void onStart() {
        fromDrafts = true;
        super.onStart();
    }

    @Override
    protected void onPause() {
        fromDrafts = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        fromDrafts = false;
        // The list and the empty-message listener stop with the screen.
        adapter.cleanup();
        // Removed only when it was added, that is, in the draft_seen branch of onCreate.
        if (draftsListener != null) draftPost.removeEventListener(draftsListener);
        super.onDestroy();
    }
}
