/*
 * Lists the signed-in user's followers and filters them by name. The keys under followers/<uid>
 * drive a FirebaseIndexRecyclerAdapter that loads each matching record from users, and
 * users_handler fills each row. loadUsers shows the full list; the text watcher swaps in a search
 * adapter over followers ordered by child "u", and clearing the text calls loadUsers again. The
 * current adapter, the search listener and the followers listener are kept in fields so each one
 * can be released when it is replaced and in onDestroy.
 */
package com.daldaza.rankzone.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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

public class my_search_followers extends AppCompatActivity {

    /**
     * Assigned before the signed-in check so onPause can use it even when nothing else was set up.
     */
    private EditText searchBox;

    // loading the followers list *********************************************************************

    private RecyclerView recyclerView;
    private DatabaseReference usersRef;
    private DatabaseReference followersRef;
    private RelativeLayout loadingView;
    // The list on screen, the search's listener and the followers listener, released as they are
    // replaced and when the screen ends.
    private FirebaseIndexRecyclerAdapter<retrieve_data, users_handler> adapter;
    private Query searchQuery;
    private ValueEventListener searchListener, followersListener;

    // find my followers list **************************************************************************

    private void loadUsers(){

        // Index adapter: keys come from followersRef ordered by key, and the row data for each key
        // is read from usersRef/<key>.
        FirebaseIndexRecyclerAdapter<retrieve_data,users_handler> fullListAdapter = new FirebaseIndexRecyclerAdapter<retrieve_data, users_handler>(

                retrieve_data.class,
                R.layout.users_handler_view,
                users_handler.class,followersRef.orderByKey(),
                usersRef
        ) {
            @Override
            protected void populateViewHolder(users_handler viewHolder, retrieve_data model, int position) {

                // The key of the follower entry is the follower's user id, passed on to
                // users_handler.
                final String user_id = getRef(position).getKey();

                viewHolder.Users_Handler(user_id,-1);

            }
        };
        // Each call builds a new adapter and replaces, and releases, the one on the RecyclerView.
        if (adapter != null) {
            adapter.cleanup();
        }
        adapter = fullListAdapter;
        recyclerView.setAdapter(fullListAdapter);
        fullListAdapter.notifyDataSetChanged();

        // The loading overlay is hidden after a fixed 1000 ms, whether or not the data has
        // arrived.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                loadingView.setVisibility(View.GONE);

            }
        },1000);

    }


    // search for followers **********************************************************************************************************

        private Timer searchTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_search_followers);

        android.support.multidex.MultiDex.install(this);

        // initialize database ******************************************************************************

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        searchBox = findViewById(R.id.My_SFS_Search_Box);

        // Everything below, including both refs, is set up only when a user is signed in.
        if (user != null) {

            // Both refs exist only in this branch; onDestroy relies on adapter being non-null to
            // know they were set.
            followersRef = FirebaseDatabase.getInstance().getReference().child("followers")
                    .child(user.getUid());
            followersRef.keepSynced(true);//to connect with offline database

            usersRef = FirebaseDatabase.getInstance().getReference().child("users");


            // initialize views *********************************************************************************

            ImageButton backBtn = findViewById(R.id.My_SFS_Back_Btn);
            final ImageButton cancelBtn = findViewById(R.id.My_SFS_Cancel_Btn);
            final TextView emptyText = findViewById(R.id.My_SFS_TV);
            final TextView emptySearch = findViewById(R.id.Empty_Search);
            recyclerView = findViewById(R.id.My_SFS_RV);

            // With no item animator, rows are not animated when the adapter is swapped during
            // search.
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // loadingView is assigned further down, but the delayed runnable in loadUsers only
            // reads it a second later, after onCreate has finished.
            loadUsers();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                if (Locale.getDefault().getLanguage().equals("ar")) {
                    backBtn.setScaleX(-1);
                }
            }
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();

                }
            });

            // disable screen while loading followers ***********************************************************************

            loadingView = findViewById(R.id.Loading_View);
            loadingView.setEnabled(false);

            // Only emptyText's text is set here. Whether it is shown depends on the followersRef
            // listener below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    loadingView.setVisibility(View.GONE);
                    emptyText.setText(getResources().getString(R.string.empty_my_followers));

                }
            },1000);

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Each change cancels the pending overlay timer so that only the timer from
                    // the latest edit hides it.
                    if (searchTimer != null) {
                        searchTimer.cancel();
                    }

                    // The cancel button is shown only while there is text to clear.
                    if (s.length() > 0) {
                        cancelBtn.setVisibility(View.VISIBLE);
                    } else {
                        cancelBtn.setVisibility(View.GONE);
                    }
                }


                @Override
                public void afterTextChanged(Editable s) {
                    // The overlay is shown on every edit and hidden 1000 ms later; the Timer runs
                    // on its own thread, so the hide is sent back to the UI thread.
                    loadingView.setVisibility(View.VISIBLE);
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);

                    // The previous search listener is dropped before a new query or the full list
                    // takes over, so only one search listener is active at a time.
                    if (searchQuery != null) {
                        searchQuery.removeEventListener(searchListener);
                    }
                    // startAt includes every follower whose "u" sorts at or after the typed text,
                    // e.g. "ma" includes "mark" and also "zed".
                    if (s.length() > 0) {

                        FirebaseIndexRecyclerAdapter<retrieve_data,users_handler> searchAdapter = new FirebaseIndexRecyclerAdapter<retrieve_data, users_handler>(

                                retrieve_data.class,
                                R.layout.users_handler_view,
                                users_handler.class,

        /* search for followers **********************************************************************************************************/

                                followersRef.orderByChild("u").startAt(s.toString()),
                                usersRef
                        ) {
                            @Override
                            protected void populateViewHolder(users_handler viewHolder, retrieve_data model, int position) {

                                final String user_id = getRef(position).getKey();

                                viewHolder.Users_Handler(user_id,-1);

                            }
                        };
                        // adapter is never null here, because loadUsers already ran in onCreate.
                        adapter.cleanup();
                        adapter = searchAdapter;
                        recyclerView.setAdapter(searchAdapter);
                        searchAdapter.notifyDataSetChanged();


                        // A separate query with the same ordering drives only the empty-search
                        // label, apart from the adapter.
                        searchQuery = followersRef.orderByChild("u").startAt(s.toString());
                        searchListener = searchQuery.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (!dataSnapshot.exists()) {

                                    emptySearch.setVisibility(View.VISIBLE);

                                } else {

                                    emptySearch.setVisibility(View.GONE);

                                }

                            }
                        });
                    } else {

                        // Empty text hides the no-results label and rebuilds the full list;
                        // loadUsers releases the search adapter.
                        emptySearch.setVisibility(View.GONE);

                        /* find my followers list **************************************************************************/

                        loadUsers();
                    }
                }
            });

            followersListener = followersRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // With no followers, search is disabled and the empty text is shown.
                    if (!dataSnapshot.exists()) {

                        // With no followers, search is disabled; it is enabled again as soon as an
                        // entry appears.
                        searchBox.setEnabled(false);

                        emptyText.setVisibility(View.VISIBLE);

                    } else {

                        searchBox.setEnabled(true);

                        emptyText.setVisibility(View.GONE);
                    }

                }
            });

            searchBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On Enter key-down the box loses focus and the keyboard hides; returning
                    // false lets the key event carry on.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        searchBox.clearFocus();
                        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    }
                    return false;
                }
            });


            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Setting null text fires the watcher with empty input, which brings back the
                    // full list.
                    searchBox.setText(null);

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With no signed-in user nothing was started.
        if (adapter != null) {
            // Releases the adapter's listeners, then the search query listener if a search was
            // made, then the followers listener.
            adapter.cleanup();
            if (searchQuery != null) {
                searchQuery.removeEventListener(searchListener);
            }
            followersRef.removeEventListener(followersListener);
        }
    }

    /* hide the keyboard *************************************************************************************************************/

    @Override
    protected void onPause() {
        super.onPause();

        // The keyboard is hidden and focus cleared whenever the screen leaves the foreground.
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

        searchBox.clearFocus();
    }


}
