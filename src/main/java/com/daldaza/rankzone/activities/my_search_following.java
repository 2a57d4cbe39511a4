/*
 * Lists the accounts stored under following/<uid> for the signed-in user, loading each row from
 * users/<key>, and filters that list as the user types. onCreate builds the views, shows the full
 * list through loadUsers, and wires a text watcher. On each edit the watcher swaps the list's
 * adapter for a search adapter, or goes back to the full list when the box is emptied. The fields
 * adapter, searchQuery and searchListener hold whatever is currently attached, so each swap
 * releases the previous one first, and onDestroy releases the last ones along with the count
 * listener. A separate listener on the following node decides whether the search box is usable at
 * all.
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

public class my_search_following extends AppCompatActivity
{
    private EditText searchBox;
    private RecyclerView recyclerView;
    /**
     * Recreated on every edit, and onTextChanged cancels the previous one, so only the newest
     * one-second hide of the loading overlay stays pending.
     */
    private Timer searchTimer;
    /**
     * followingRef is following/<uid> of the signed-in user and supplies the keys for both lists;
     * usersRef is the users node from which each row's data is read under the same key.
     */
    private DatabaseReference followingRef, usersRef;
    private RelativeLayout loadingView;
    // The list on screen, the search's listener and the count listener, released as they are
    // replaced and when the screen ends.
    private FirebaseIndexRecyclerAdapter<retrieve_data, users_handler> adapter;
    /**
     * Kept so the next edit, or onDestroy, can detach searchListener from the exact query it was
     * added to.
     */
    private Query searchQuery;
    private ValueEventListener searchListener, countListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_search_following);
        android.support.multidex.MultiDex.install(this);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Assigned before the user check because onPause reads searchBox whether or not a user is
        // signed in.
        searchBox = findViewById(R.id.My_SFG_Search_Box);
        // With no signed-in user, none of the other views, fields or listeners below are set up.
        if (user != null)
        {
            followingRef = FirebaseDatabase.getInstance().getReference().child("following").child(user.getUid());
            // Keeps a local copy of this node up to date, which both adapters and both value
            // listeners below read from.
            followingRef.keepSynced(true);
            usersRef = FirebaseDatabase.getInstance().getReference().child("users");
            final ImageButton backBtn = findViewById(R.id.My_SFG_Back_Btn);
            loadingView = findViewById(R.id.Loading_View);
            loadingView.setEnabled(false);
            final TextView emptyText = findViewById(R.id.My_SFG_TV);
            final TextView emptySearch = findViewById(R.id.Empty_Search);
            final ImageButton cancelBtn = findViewById(R.id.My_SFG_Cancel_Btn);
            recyclerView = findViewById(R.id.My_SFG_RV);
            // With no item animator, swapping adapters replaces rows without change animations.
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // loadUsers reads followingRef, usersRef, recyclerView and loadingView, so this call
            // must stay after all four are assigned.
            loadUsers();
            // KITKAT_WATCH is API 20; below it, under an Arabic locale, the back arrow is mirrored
            // horizontally by an x scale of -1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            {
                String lang = Locale.getDefault().getLanguage();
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
                    // onTextChanged runs before afterTextChanged for the same edit, so this stops
                    // the previous edit's timer before a new one is created; a cancelled Timer
                    // can't be scheduled again, hence a fresh Timer each time.
                    if (searchTimer != null)
                    {
                        searchTimer.cancel();
                    }
                    // The cancel button shows only while the box holds text, e.g. length 3 shows
                    // it and length 0 hides it.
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
                                            // TimerTask runs on the Timer's background thread, and
                                            // views may only be changed on the UI thread, so the
                                            // hide is posted back there.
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
                    // Detaching the previous search's listener first keeps at most one search
                    // listener live, so an older query can't keep toggling emptySearch.
                    if (searchQuery != null)
                    {
                        searchQuery.removeEventListener(searchListener);
                    }
                    if (editable.length() > 0)
                    {
                        // startAt without an endAt returns every entry whose u child sorts at or
                        // after the typed text, so typing "b" also includes entries whose u starts
                        // with "c".
                        Query query = followingRef.orderByChild("u").startAt(editable.toString());
                        // Keys come from the search query, and each row's data is read from
                        // usersRef under that key.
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
                                        // The key passed on is the index key, which is also the
                                        // users child the row was read from.
                                        viewHolder.Users_Handler(
                                                getRef(position).getKey(),
                                                -1);
                                    }
                                };
                        // adapter is never null here because loadUsers already ran in onCreate;
                        // cleanup releases the old adapter's database listeners before it is
                        // replaced.
                        adapter.cleanup();
                        adapter = searchAdapter;
                        recyclerView.setAdapter(searchAdapter);
                        searchAdapter.notifyDataSetChanged();
                        // Remembered so the next edit or onDestroy can detach this listener.
                        searchQuery = query;
                        searchListener = query.addValueEventListener(new ValueEventListener()
                        {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot)
                            {
                                // This reads (first two checks both true) | third check. The |
                                // evaluates every operand, with no short-circuit.
                                if ((dataSnapshot.hasChild(user.getUid())
                                        && dataSnapshot.getChildrenCount() == 1)
                                        | !dataSnapshot.exists())
                                {
                                    // For example, a result holding two children, one of them the
                                    // signed-in user's uid, hides the message, while a result
                                    // holding only that uid shows it.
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
                        // detached above, so nothing from the old search stays attached.
                        loadUsers();
                    }
                }
            });

            // A result of exactly 1 from getChildrenCount() disables the search box and shows the empty text.
            // Any other value, including 0, enables it.
            countListener = followingRef.addValueEventListener(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    if (dataSnapshot.getChildrenCount() == 1)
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
                    // Only key-down is handled, so one Enter press runs this once; returning false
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
                    // Clearing the text fires the TextWatcher with empty text, which hides the
                    // cancel button and reloads the full list through loadUsers.
                    searchBox.setText(null);
                }
            });
        }
    }
    // Load All Users >>>>>
    private void loadUsers()
    {
        // Builds an adapter over followingRef ordered by key, reading each row from usersRef, then
        // releases any previous adapter and installs this one. It is called from onCreate for the
        // first list and from the watcher whenever the box becomes empty.
        FirebaseIndexRecyclerAdapter<retrieve_data, users_handler> fullListAdapter =
                new FirebaseIndexRecyclerAdapter<retrieve_data, users_handler>(
                        retrieve_data.class,
                        R.layout.users_handler_view,
                        users_handler.class,
                        followingRef.orderByKey(),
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
        // With no signed-in user nothing was started.
        if (adapter != null)
        {
            adapter.cleanup();
            if (searchQuery != null)
            {
                searchQuery.removeEventListener(searchListener);
            }
            // countListener was attached in onCreate only when a user was signed in, which is the
            // same case in which adapter is non-null.
            followingRef.removeEventListener(countListener);
        }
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
