/*
 * Lists the accounts that one user follows, reading the keys under following/<uid> for the uid
 * passed in the intent, and lets the viewer narrow the list by typing. loadUsers puts a plain
 * adapter over all keys of that node. Each non-empty edit swaps in an index adapter whose keys
 * come from the same node ordered by child "u" and whose rows are read from users. The fields
 * adapter, searchQuery and searchListener hold the current list and search, so each swap and
 * onDestroy can release them. A separate count listener on the following node turns the search box
 * on or off, and a one-second loading overlay follows every edit.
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

public class search_following extends AppCompatActivity {

    /** The uid of the user whose following list this screen shows. */
    public String currentUid;

    private RecyclerView recyclerView;
    private RelativeLayout loadingView;
    private EditText searchBox;
    /**
     * Set by each edit and cancelled by the next one, so only the latest edit's one-second task
     * hides the loading overlay.
     */
    private Timer searchTimer;
    /**
     * Points to following/<currentUid>. The full list, the search query and the count listener all
     * read from it, so it must be set before loadUsers runs.
     */
    private DatabaseReference followingRef;
    /**
     * Root users node; the search adapter reads each matched key's row data from here.
     */
    private DatabaseReference usersRef;
    // The list on screen, the search's listener and the count listener, released as they are
    // replaced and when the screen ends.
    private FirebaseRecyclerAdapter<retrieve_data, users_handler> adapter;
    /**
     * Null until the first non-empty search. While it is set, searchListener is registered on it
     * and must be removed before the query is replaced.
     */
    private Query searchQuery;
    private ValueEventListener searchListener, countListener;

    /**
     * Puts the full following list back on screen: a new adapter over following/<uid> ordered by
     * key replaces whatever adapter was showing. Called once from onCreate and again whenever the
     * search box is emptied.
     */
    private void loadUsers(){
        FirebaseRecyclerAdapter<retrieve_data, users_handler> fullListAdapter = new FirebaseRecyclerAdapter<retrieve_data, users_handler>(
                retrieve_data.class,
                R.layout.users_handler_view,
                users_handler.class,
                followingRef.orderByKey()
        ) {
            @Override
            protected void populateViewHolder(users_handler viewHolder, retrieve_data model, int position) {



                     // The model argument is not used; each row gets only getRef(position).getKey() and -1.
                     viewHolder.Users_Handler(getRef(position).getKey(), -1);

       }
        };

            // Null only on the call from onCreate. On later calls the old adapter, full or search,
            // stops listening before it is dropped.
            if (adapter != null) adapter.cleanup();
            adapter = fullListAdapter;
            recyclerView.setAdapter(fullListAdapter);
            fullListAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_following);
        android.support.multidex.MultiDex.install(this);

        // Every database path below is built from this uid, so the starting intent must supply it.
        currentUid = getIntent().getStringExtra("uid");
        assert currentUid != null;
        followingRef = FirebaseDatabase.getInstance().getReference().child("following").child(currentUid);
        // Keeps a local copy of this node synced, so the list, the search and the count listener
        // can answer from the cache.
        followingRef.keepSynced(true);
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");

        ImageButton backBtn = findViewById(R.id.SFG_Back_Btn);
        searchBox = findViewById(R.id.SFG_Search_Box);
        final TextView emptyText = findViewById(R.id.SFG_TV);
        final TextView emptySearch = findViewById(R.id.Empty_Search);
        final ImageButton cancelBtn = findViewById(R.id.SFG_Cancel_Btn);
        recyclerView = findViewById(R.id.SFG_RV);
             // No item animations, a fixed size and a vertical linear layout, all in place before
             // loadUsers attaches the first adapter.
             recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

          loadUsers();

        // The back arrow is mirrored only for Arabic and only below API level 20.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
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

        loadingView = findViewById(R.id.Loading_View);
        // The overlay stays for one second after the screen opens, then the delayed task hides it.
        loadingView.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 1000);

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // onTextChanged runs before afterTextChanged, so the previous edit's timer is
                // stopped before the new one is made and cannot hide the overlay early.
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

                // Each edit shows the overlay for one second; the timer below hides it.
                loadingView.setVisibility(View.VISIBLE);

                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the Timer's own thread, so the view change is posted
                        // to the UI thread.
                        search_following.this.runOnUiThread(new Runnable() {
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 1000);

                // The previous search's listener is removed first, so only the current text's
                // result drives the empty hint.
                if (searchQuery != null) searchQuery.removeEventListener(searchListener);
                if (s.length() > 0){

                    // Entries of this user's following node, ordered by their "u" child and
                    // starting at the typed text. For "sa", the query starts at the first "u"
                    // value that sorts at or after "sa".
                    final Query query = followingRef.orderByChild("u").startAt(s.toString());

                    // An index adapter: the query supplies keys only, and each row's data is read
                    // from users/<key>.
                    FirebaseIndexRecyclerAdapter<retrieve_data, users_handler> searchAdapter = new FirebaseIndexRecyclerAdapter<retrieve_data, users_handler>(
                            retrieve_data.class,
                            R.layout.users_handler_view,
                            users_handler.class,
                            query,
                            usersRef
                    ) {
                        @Override
                        protected void populateViewHolder(users_handler viewHolder, retrieve_data model, int position) {

                            viewHolder.Users_Handler(getRef(position).getKey(), -1);

                    }
                    };

                    // This is never null here, because onCreate has already called loadUsers. The
                    // old list stops listening before the new one is shown.
                    adapter.cleanup();
                    adapter = searchAdapter;
                    recyclerView.setAdapter(searchAdapter);
                    searchAdapter.notifyDataSetChanged();

                    // Kept so the next edit or onDestroy can remove this listener.
                    searchQuery = query;
                    searchListener = query.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Show the empty hint when the user's own entry is the only match, or nothing matches
                            if (dataSnapshot.hasChild(currentUid) && dataSnapshot.getChildrenCount() == 1 || !dataSnapshot.exists()){
                                emptySearch.setVisibility(View.VISIBLE);
                            }else {
                                emptySearch.setVisibility(View.GONE);
                            }
                        }
                    });
                    
                }else {
                    // An empty box hides the empty hint and restores the full list. loadUsers
                    // releases the search adapter, and the search listener was already removed
                    // above.
                    emptySearch.setVisibility(View.GONE);
                    loadUsers();
                }

            }
        });

        // Exactly one child disables searching and shows the empty text. Any other count, including zero,
        // leaves search enabled.
        countListener = followingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() == 1){
                    searchBox.setEnabled(false);
                    emptyText.setVisibility(View.VISIBLE);
                }else{
                    searchBox.setEnabled(true);
                    emptyText.setVisibility(View.GONE);
                }
            }
        });

        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down only clears focus and hides the keyboard. Returning false lets
                // the default handling of the key go on.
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
                // Emptying the box fires the text watcher, which restores the full list.
                searchBox.setText(null);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is set since onCreate, so there is no null check. The listeners are removed
        // so no callbacks reach the finished screen.
        adapter.cleanup();
        if (searchQuery != null) searchQuery.removeEventListener(searchListener);
        followingRef.removeEventListener(countListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden and focus cleared whenever the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        searchBox.clearFocus();
    }

}
