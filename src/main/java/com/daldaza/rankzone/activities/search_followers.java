/*
 * Lists the followers of the account whose uid arrives in the "uid" intent extra, reading keys
 * from followers/<uid> and each row from users/<key>, and filters them as the user types.
 * loadUsers installs the full list, and a text watcher swaps in a search adapter on each edit, or
 * returns to the full list when the box is emptied. The fields adapter, searchQuery and
 * searchListener track what is attached so each swap, and onDestroy, can release it. A listener on
 * the followers node enables search only while that node exists. No signed-in user is read; the
 * uid comes only from the extra.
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

public class search_followers extends AppCompatActivity
{
    private EditText searchBox;
    private RecyclerView recyclerView;
    private Timer searchTimer;
    /**
     * Public and static, overwritten by each onCreate with the uid from the extra.
     */
    public static String uid;
    private DatabaseReference followersRef, usersRef;
    private RelativeLayout loadingView;
    // The list on screen, the search's listener and the followers listener, released as they are
    // replaced and when the screen ends.
    private FirebaseIndexRecyclerAdapter<retrieve_data, users_handler> adapter;
    private Query searchQuery;
    private ValueEventListener searchListener, followersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_followers);
        android.support.multidex.MultiDex.install(this);
        uid = getIntent().getStringExtra("uid");
        // Java assertions are off unless enabled at runtime, so this normally doesn't stop a
        // missing uid before it is used in the path below.
        assert uid != null;
        followersRef = FirebaseDatabase.getInstance().getReference().child("followers").child(uid);
        // Keeps a local copy of this followers node up to date for both adapters and both
        // listeners.
        followersRef.keepSynced(true);
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        ImageButton backBtn = findViewById(R.id.SFS_Back_Btn);
        searchBox = findViewById(R.id.SFS_Search_Box);
        final TextView emptyText = findViewById(R.id.SFS_TV);
        final TextView emptySearch = findViewById(R.id.Empty_Search);
        final ImageButton cancelBtn = findViewById(R.id.SFS_Cancel_Btn);
        recyclerView = findViewById(R.id.SFS_RV);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // loadUsers runs before loadingView is assigned further down; this works only because
        // loadUsers reads loadingView inside a runnable posted for one second later, which runs
        // after onCreate has returned.
        loadUsers();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
        {
            String lang = Locale.getDefault().getLanguage();
            // As on the other screens, the arrow is mirrored only for Arabic, and only below
            // API 20.
            if (lang.equals("ar"))
            {
                backBtn.setScaleX(-1);
            }
        }
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        loadingView = findViewById(R.id.Loading_View);
        loadingView.setEnabled(false);
        // Hides the loading overlay one second after setup; loadUsers has already posted an
        // identical hide.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // Actions to do after 1 second
                (loadingView).setVisibility(View.GONE);
            }
        }, 1000);
        searchBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // onTextChanged runs before afterTextChanged for the same edit, so this stops the
                // previous edit's timer before a new one is created; a cancelled Timer can't be
                // reused.
                if (searchTimer != null)
                {
                    searchTimer.cancel();
                }
                // The cancel button is visible only while the box holds at least one character.
                if (s.length() > 0)
                {
                    cancelBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    cancelBtn.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(final Editable editable)
            {
                (loadingView).setVisibility(View.VISIBLE);

                // hide the loading view after one second unless typing resumes
                searchTimer = new Timer();
                searchTimer
                        .schedule(
                                new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // TimerTask runs on the Timer's background thread, so the
                                        // view change is posted to the UI thread.
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                (loadingView).setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                },
                                1000);
                // Detaching the previous search's listener keeps at most one search listener live
                // at a time.
                if (searchQuery != null)
                {
                    searchQuery.removeEventListener(searchListener);
                }
                if (editable.length() > 0)
                {
                    // startAt without an endAt returns every follower whose u child sorts at or
                    // after the typed text, so "b" also includes entries starting with "c".
                    Query query = followersRef.orderByChild("u").startAt(editable.toString());
                    // Keys come from the search query, and each row's data is read from usersRef
                    // under that key.
                    final FirebaseIndexRecyclerAdapter<retrieve_data,
                                    users_handler>
                            searchAdapter =
                            new FirebaseIndexRecyclerAdapter<retrieve_data,
                                    users_handler>(
                                    retrieve_data.class,
                                    R.layout.users_handler_view,
                                    users_handler.class,
                                            query,
                                    usersRef)
                            {
                                @Override
                                protected void populateViewHolder(
                                        users_handler viewHolder,
                                        retrieve_data model,
                                        int position)
                                {
                                    viewHolder.Users_Handler(
                                            getRef(position).getKey(),
                                            -1);
                                }
                            };
                    // adapter is never null here because onCreate ran loadUsers before this
                    // watcher was added; cleanup releases the old adapter's listeners.
                    adapter.cleanup();
                    adapter = searchAdapter;
                    recyclerView.setAdapter(searchAdapter);
                    searchAdapter.notifyDataSetChanged();
                    // Remembered so the next edit or onDestroy can detach this listener from the
                    // right query.
                    searchQuery = query;
                    searchListener = query.addValueEventListener(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            // Any search that exists() reports false for shows the empty-search
                            // message. Unlike the following screen, the signed-in user is not
                            // checked here.
                            if (!dataSnapshot.exists())
                            {
                                emptySearch.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                emptySearch.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                        }
                    });
                }
                else
                {
                    (emptySearch).setVisibility(View.GONE);
                    // Empty text returns to the full list; the search listener was already
                    // detached above.
                    loadUsers();
                }
            }
        });

        // Stored so onDestroy can remove this listener from followersRef.
        followersListener = followersRef.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // While exists() is false for the followers node, search is disabled and the empty
                // text shows instead.
                if (!dataSnapshot.exists())
                {
                    searchBox.setEnabled(false);
                    emptyText.setVisibility(View.VISIBLE);
                }
                else
                {
                    searchBox.setEnabled(true);
                    emptyText.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });

        searchBox.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-down of Enter is handled, so one press runs this once; returning false
                // leaves the event to the EditText's own handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            searchBox.clearFocus();
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires the TextWatcher with empty text, which hides the cancel
                // button and reloads the full list.
                searchBox.setText(null);
            }
        });
    }
    // Load All Users >>>>>
    private void loadUsers()
    {
        // Builds an adapter over followersRef ordered by key, reading each row from usersRef, then
        // releases any previous adapter and installs this one.
        FirebaseIndexRecyclerAdapter<retrieve_data, users_handler> fullListAdapter =
                new FirebaseIndexRecyclerAdapter<retrieve_data, users_handler>(
                        retrieve_data.class,
                        R.layout.users_handler_view,
                        users_handler.class,
                        followersRef.orderByKey(),
                        usersRef)
                {
                    @Override
                    protected void populateViewHolder(users_handler viewHolder, retrieve_data model, int position)
                    {
                        viewHolder.Users_Handler(getRef(position).getKey(), -1);
                    }
                };
        // adapter is null only on the first call, from onCreate.
        if (adapter != null)
        {
            adapter.cleanup();
        }
        adapter = fullListAdapter;
        recyclerView.setAdapter(fullListAdapter);
        fullListAdapter.notifyDataSetChanged();
        // Hides the loading overlay one second after the full list is installed.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // Actions to do after 1 second
                (loadingView).setVisibility(View.GONE);
            }
        }, 1000);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // No null check is needed, since onCreate calls loadUsers unconditionally and so adapter
        // is set.
        adapter.cleanup();
        if (searchQuery != null)
        {
            searchQuery.removeEventListener(searchListener);
        }
        followersRef.removeEventListener(followersListener);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the keyboard and drops focus whenever the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        searchBox.clearFocus();
    }
}
