/*
 * Searches all users under users as the viewer types and shows the matches in one list. Every edit
 * first releases the previous search, then queries users ordered by child "u" starting at the
 * typed text. If that returns nothing, its listener starts a second query ordered by child "n"
 * from the same text and shows that list instead. The fields uAdapter, uQuery and uListener, and
 * their "n" counterparts, hold the current search so release can stop it on the next edit and in
 * onDestroy. An empty box shows a hint and a blank list, and each edit shows a loading overlay for
 * one second.
 */
package com.daldaza.rankzone.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.retrieve_data;
import com.daldaza.rankzone.others.users_handler;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class search_users extends AppCompatActivity {

        /**
         * Each edit replaces it, and the next edit cancels it, so only the latest one-second task
         * hides the overlay.
         */
        private Timer searchTimer;
        private EditText searchBox;
        // The search on screen: the "u" list and its listener, and the "n" list and its listener
        // once "u" finds nothing. Each edit and the screen's end release them.
        private FirebaseRecyclerAdapter<retrieve_data, users_handler> uAdapter, nAdapter;
        private Query uQuery, nQuery;
        private ValueEventListener uListener, nListener;

        /**
         * Stops one search: the adapter's own listener and the extra value listener on its query.
         * A null adapter means that pair was never created, so nothing is done. Each query field
         * is assigned before its adapter, so the query is set whenever the adapter is.
         */
        private static void release(FirebaseRecyclerAdapter<retrieve_data, users_handler> adapter, Query query, ValueEventListener listener) {
            if (adapter != null) {
                adapter.cleanup();
                query.removeEventListener(listener);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.search_users);
            android.support.multidex.MultiDex.install(this);

            // Keeps the local copy of users synced so both searches can answer from the cache.
            final DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("users");
            usersRef.keepSynced(true);

            ImageButton backBtn = findViewById(R.id.Search_Users_Back_Btn);
            searchBox = findViewById(R.id.Search_Users_Search_Box);
            final TextView emptySearch = findViewById(R.id.Empty_Search);
            final TextView searchHint = findViewById(R.id.Search_Users_TV);
            final ImageButton cancelBtn = findViewById(R.id.Search_Users_Cancel_Btn);
            final RecyclerView recyclerView = findViewById(R.id.Search_Users_RV);
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            final RelativeLayout loadingView = findViewById(R.id.Loading_View);
            loadingView.setEnabled(false);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
                // As on the other screens, the arrow is mirrored only for Arabic, and only below
                // API level 20.
                if (Locale.getDefault().getLanguage().equals("ar")){
                    backBtn.setScaleX(-1);
                }
            }

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // onTextChanged runs before afterTextChanged, so the earlier timer is stopped
                    // before a new one is made.
                    if (searchTimer != null){
                        searchTimer.cancel();
                    }

                    if (s.length() > 0){
                        cancelBtn.setVisibility(View.VISIBLE);
                    }else {
                        cancelBtn.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Every edit, including emptying the box, shows the overlay for one second.
                    loadingView.setVisibility(View.VISIBLE);

                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's thread, so the view change is
                            // posted to the UI thread.
                            search_users.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);

                    // The previous text's search stops here, so none of its answers reach the list.
                    release(uAdapter, uQuery, uListener);
                    release(nAdapter, nQuery, nListener);
                    if (s.length() > 0){
                        // The search hint stays hidden while there is text and reappears only when the box
                        // is emptied.
                        searchHint.setVisibility(View.GONE);

                        // Users ordered by their "u" child, starting at the typed text. For "an",
                        // the list starts at the first "u" value that sorts at or after "an".
                        final Query query = usersRef.orderByChild("u").startAt(s.toString());


                        // Set before the adapter exists, so release finds the query of any
                        // non-null uAdapter.
                        uQuery = query;
                        // The chained assignment keeps the new adapter both in a local and in
                        // uAdapter for release.
                        FirebaseRecyclerAdapter<retrieve_data, users_handler> firebaseRecyclerAdapter = uAdapter = new FirebaseRecyclerAdapter<retrieve_data, users_handler>(
                                retrieve_data.class,
                                R.layout.users_handler_view,
                                users_handler.class,
                                query
                        ) {
                            @Override
                            protected void populateViewHolder(users_handler viewHolder, retrieve_data model, int position) {

                                    // Each row gets only the user key and -1; the model is not
                                    // read.
                                    viewHolder.Users_Handler(getRef(position).getKey(), -1);

                   }
                        };
                        recyclerView.setAdapter(firebaseRecyclerAdapter);
                        firebaseRecyclerAdapter.notifyDataSetChanged();

                        // This listener only decides between the "u" result and the "n" fallback;
                        // the adapter fills the list itself.
                        uListener = query.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // No match on "u": search again on "n"
                                if (!dataSnapshot.exists()){
                                    searchHint.setVisibility(View.GONE);
                                            // The "n" adapter replaces the "u" adapter that found
                                            // nothing. The empty hint is shown only from the inner
                                            // listener, so it appears only after both searches
                                            // return nothing. A fallback made earlier for
                                            // this text is released first.
                                            release(nAdapter, nQuery, nListener);
                                            // Same starting text as the "u" search, matched
                                            // against the "n" child instead.
                                            final Query nameQuery = nQuery = usersRef.orderByChild("n").startAt(s.toString());

                                            FirebaseRecyclerAdapter<retrieve_data, users_handler> firebaseRecyclerAdapter = nAdapter = new FirebaseRecyclerAdapter<retrieve_data, users_handler>(
                                                    retrieve_data.class,
                                                    R.layout.users_handler_view,
                                                    users_handler.class,
                                                    nameQuery
                                            ) {
                                                @Override
                                                protected void populateViewHolder(users_handler viewHolder, retrieve_data model, int position) {


                                                  viewHolder.Users_Handler(getRef(position).getKey(), -1);

                                        }
                                            };

                                            // The fallback list takes over the screen. The "u"
                                            // adapter keeps listening until the next edit or
                                            // onDestroy releases it.
                                            recyclerView.setAdapter(firebaseRecyclerAdapter);
                                            firebaseRecyclerAdapter.notifyDataSetChanged();


                                            nListener = nameQuery.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }

                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    // For a text with no "u" match but one "n" match,
                                                    // this snapshot exists and the empty hint stays
                                                    // hidden.
                                                    if (!dataSnapshot.exists()){
                                                        emptySearch.setVisibility(View.VISIBLE);
                                                    }else {
                                                        emptySearch.setVisibility(View.GONE);
                                                    }
                                                }
                                            });

                                }else {
                                    // Any "u" match hides the empty hint.
                                    emptySearch.setVisibility(View.GONE);
                                }
                            }
                        });

                    }else {
                        // An empty box shows the search hint, hides the empty hint and removes the
                        // adapter, so the list is blank rather than listing every user.
                        searchHint.setVisibility(View.VISIBLE);
                        emptySearch.setVisibility(View.GONE);
                        recyclerView.setAdapter(null);
                    }

                }
            });

            // Enter on key down only clears focus and hides the keyboard. Returning false leaves
            // the key to its default handling.
            searchBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {

                            searchBox.clearFocus();
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);


                        }
                    }
                    return false;
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emptying the box fires the watcher, which releases the search and shows the
                    // hint.
                    searchBox.setText(null);
                }
            });


        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops whatever search is still registered when the screen ends.
        release(uAdapter, uQuery, uListener);
        release(nAdapter, nQuery, nListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground hides the keyboard and drops focus from the box.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        searchBox.clearFocus();
    }

}
