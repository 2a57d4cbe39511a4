/*
 * Shows a live list of entries stored under `likes/<key>/ul` in the Firebase Realtime Database,
 * with the key passed in through the launching intent. A Firebase UI adapter binds each child,
 * ordered by its `t` value, to a `users_handler` row by passing the child's key and the incoming
 * scroll position. A separate value listener on the same node shows or hides an empty-list text.
 * Both listeners are released in `onDestroy`. The toolbar scrolls back to the top, and a loading
 * overlay is removed after a fixed delay.
 */
package com.daldaza.rankzone.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.retrieve_data;
import com.daldaza.rankzone.others.users_handler;

import java.util.Locale;

public class likes extends AppCompatActivity {

    // The list's adapter and the empty-text listener, released in onDestroy
    private FirebaseRecyclerAdapter<retrieve_data, users_handler> adapter;
    private DatabaseReference likesList;
    private ValueEventListener emptyTextListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.likes);
        android.support.multidex.MultiDex.install(this);

        final String key = getIntent().getStringExtra("key");
        // A scroll of -1 is the default when no extra was sent, and it means no position is
        // restored below.
        final int scrollPosition = getIntent().getIntExtra("scroll",-1);
        assert key != null;

        Toolbar toolbar = findViewById(R.id.LE_TB);
        final RecyclerView recyclerView = findViewById(R.id.LE_RV);
        // Without an item animator, rows that the live adapter refreshes are redrawn in place
        // without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll is posted so that it runs after any pending layout of the list.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                });            }
        });

        ImageButton backBtn = findViewById(R.id.LE_Back);
        final TextView emptyText = findViewById(R.id.LE_TV);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && Locale.getDefault().getLanguage().equals("ar")) backBtn.setScaleX(-1);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("likes");
        // Kept in a field so that `onDestroy` can remove the value listener from this same
        // reference.
        likesList = ref.child(key).child("ul");
        adapter = new FirebaseRecyclerAdapter<retrieve_data, users_handler>(retrieve_data.class,
                R.layout.users_handler_view,
                users_handler.class,
                likesList.orderByChild("t")) {

            @Override
            protected void populateViewHolder(final users_handler holder, retrieve_data model, final int position) {
                // Each row receives only the child's key and the scroll position, and the model is
                // not used here.
                holder.Users_Handler(getRef(position).getKey(),scrollPosition);
            }

        };
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        final RelativeLayout loadingView = findViewById(R.id.Loading_View);
        // Restores the given position only when one was passed, after the list has had a chance to
        // lay out.
        if (scrollPosition >= 0) recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(scrollPosition);
            }
        });
        // The overlay is hidden after 1000 ms whether or not any data has arrived by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        },1000 );

        emptyTextListener = likesList.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Runs on every value event for likesList, so the empty text follows later changes too.
                // Errors leave it as it was.
                if (!dataSnapshot.exists()) emptyText.setVisibility(View.VISIBLE);
                else emptyText.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.cleanup();
        likesList.removeEventListener(emptyTextListener);
    }
}
