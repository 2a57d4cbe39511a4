/*
 * Shows the comment thread of one post, whose key comes in the intent, and lets the signed-in user
 * add to it. A FirebaseRecyclerAdapter lists the entries under the thread's "c" node ordered by
 * "t", and a separate value listener on that node toggles the empty-thread message. A chain of
 * delayed handlers shows the progress bar, scrolls to the requested or last comment, then hides
 * the loading overlay. Posting writes the comment, then independently updates a per-user entry in
 * the thread, decrements a most-active height, mirrors the post into the user's posts, and
 * notifies the post's owner before scrolling to the last comment.
 */
package com.daldaza.rankzone.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.comments_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.HashMap;
import java.util.Locale;

public class comments extends AppCompatActivity
{
    /**
     * Mirrors whether the trimmed text is non-empty; the post click handler checks it before
     * writing anything.
     */
    private boolean postEnabled = false;
    private ImageButton postButton;
    private FirebaseRecyclerAdapter<retrieve_data, comments_handler> adapter;
    private DatabaseReference commentsList;
    private ValueEventListener commentsListener;

    /**
     * A null value keeps the current state and only reapplies the matching icon and enabled flag.
     */
    private void setPostEnabled(Boolean value) {
        if (value != null) {
            postEnabled = value;
        }
        if (postEnabled) {
            postButton.setImageResource(R.drawable.publish_on);
            postButton.setEnabled(true);
        } else {
            postButton.setImageResource(R.drawable.publish_off);
            postButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        MultiDex.install(this);

        FirebaseAuth firebaseAuth= FirebaseAuth.getInstance();
        final FirebaseUser user= firebaseAuth.getCurrentUser();
        // The post key; it names the thread under "comments" and is also used under
        // most_active/heights, posts/heights and in the notification's "k".
        final String key= getIntent().getStringExtra("key");
        // -1 when the extra is absent; a negative value means scroll to the adapter.getItemCount() - 1
        // position instead.
        final int scroll= getIntent().getIntExtra("scroll", -1);
        // The post owner's uid, used to decide whether a notification is written and under whose
        // notifications node.
        final String uid= getIntent().getStringExtra("uid");

        final DatabaseReference users= FirebaseDatabase.getInstance().getReference().child("users");
        final DatabaseReference comments= FirebaseDatabase.getInstance().getReference().child("comments").child(key);
        final DatabaseReference notifications= FirebaseDatabase.getInstance().getReference().child("notifications");
        final DatabaseReference mostActiveHeights= FirebaseDatabase.getInstance().getReference().child("most_active").child("heights");
        final DatabaseReference userPosts = FirebaseDatabase.getInstance().getReference().child("users posts");

        Toolbar toolbar= findViewById(R.id.Comment_TB);
        ImageButton back_btn= findViewById(R.id.Comment_Back_Btn);
        final EditText text= findViewById(R.id.Comment_Text);
        text.requestFocus();
        postButton= findViewById(R.id.Comment_Btn);
        postButton.setEnabled(false);
        final RecyclerView rv= findViewById(R.id.Comment_RV);
        // With no item animator and a fixed size, updates from the adapter are applied without
        // animation.
        rv.setItemAnimator(null);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));

        final RelativeLayout progress_RL= findViewById(R.id.Comment_Progress_RL);
        final ProgressBar progress= findViewById(R.id.Comment_Progress);
        final TextView emptyText= findViewById(R.id.Comment_TV);

        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Posting the scroll defers it until the list has handled any pending layout.
                rv.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        rv.scrollToPosition(0);
                    }
                });
            }
        });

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

        postButton.setImageResource(R.drawable.publish_off);
        if (Locale.getDefault().getLanguage().equals("ar")) {
            postButton.setScaleX(-1);
        }

        // Comments are ordered by "t", the posting time in seconds, so the oldest is at position 0
        // and the newest at the end.
        adapter= new FirebaseRecyclerAdapter<retrieve_data, comments_handler>
                (
                        retrieve_data.class,
                        R.layout.comments_handler_view,
                        comments_handler.class,
                        comments.child("c").orderByChild("t")
                ) {
            @Override
            protected void populateViewHolder(comments_handler holder, retrieve_data retrieve, int position)
            {
                // commentKey belongs to this row, while key is the one shared by the whole screen. Both
                // are passed to the holder together with scroll.
                final String commentKey= getRef(position).getKey();
                holder.Comments_Handler(
                        retrieve.getUid(),
                        retrieve.getD(),
                        retrieve.getT(),
                        key,
                        commentKey,
                        scroll
                        );
            }
        };
        rv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // After 400 ms the progress bar shows, 500 ms later the list scrolls, and 100 ms after
        // that the overlay is hidden, about 1000 ms in all whether or not data has arrived.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                progress.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (scroll < 0)
                        {
                            rv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // With 12 comments loaded this scrolls to position 11, the
                                    // newest.
                                    rv.scrollToPosition(adapter.getItemCount() - 1);
                                }
                            });
                        } else
                        {
                            rv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A non-negative scroll value is used as the position
                                    // directly.
                                    rv.scrollToPosition(scroll);
                                }
                            });
                        }

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progress_RL.setVisibility(View.GONE);
                            }
                        }, 100);
                    }
                }, 500);
            }
        }, 400);

        text.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Posting needs a character other than spaces, since the posted text is trimmed.
                if (editable.toString().trim().length() > 0)
                {
                    setPostEnabled(true);
                } else
                {
                    setPostEnabled(false);
                }
            }
        });

        commentsList = comments.child("c");
        // Kept in fields so onDestroy can remove the same listener it added here.
        commentsListener = commentsList.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists())
                {
                    emptyText.setVisibility(View.VISIBLE);
                } else
                {
                    emptyText.setVisibility(View.GONE);
                }
            }
        });

        postButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String commentText= text.getText().toString().trim();
                // A click is ignored when postEnabled is false, although the button is also
                // disabled in that state.
                if (postEnabled)
                {
                    HashMap commentData= new HashMap();
                    commentData.put("d", commentText);
                    // Milliseconds divided by 1000 with integer division, so 123456 ms becomes 123
                    // seconds.
                    commentData.put("t", System.currentTimeMillis() / 1000);
                    commentData.put("uid", user.getUid());

                    // push creates a new child key, so each comment is a separate entry rather
                    // than overwriting an earlier one.
                    comments.child("c").push().setValue(commentData);

                    // The poster's "u" value is read once and stored under the thread's "uc" node
                    // keyed by uid, so repeated posts by the same user overwrite one entry.
                    users.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(DatabaseError error)
                        {
                            Toast.makeText(comments.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot data)
                        {

                            String username= (String) data.child("u").getValue();

                            DatabaseReference user_comments= comments.child("uc").child(user.getUid());
                            // The time is negated, so later posts get smaller values: 100 seconds
                            // is stored as -100.
                            user_comments.child("t").setValue(System.currentTimeMillis() / 1000 * -1);
                            user_comments.child("u").setValue(username);

                        }
                    });

                    // Reads the post's most-active height once and writes it back one lower, so 7
                    // becomes 6; if no value exists nothing is written.
                    mostActiveHeights.child(key).addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(DatabaseError error)
                        {
                            Toast.makeText(comments.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot data)
                        {
                            Long gotHeight= (Long) data.getValue();
                            if (gotHeight != null)
                            {
                                Long newHeight= gotHeight - 1;
                                data.getRef().setValue(newHeight);
                            }

                        }
                    });

                    // Copies the post's "h" into the poster's own "users posts" record under
                    // heights/comments, alongside a negated time.
                    FirebaseDatabase.getInstance().getReference().child("posts").child("heights").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {

                        }

                        @Override
                        public void onDataChange(DataSnapshot data) {

                            // A missing "h" gives null, which is then written as the value of
                            // user_posts "h".
                            Long h = (Long) data.child("h").getValue();

                            DatabaseReference user_posts = userPosts.child(user.getUid()).child("heights").child("comments").child(key);
                            user_posts.child("t").setValue(System.currentTimeMillis() / 1000 * -1);
                            user_posts.child("h").setValue(h);
                        }
                    });

                    comments.child("c").addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            Toast.makeText(comments.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot)
                        {
                            // commentCount - 1 is used both as the notification's "s" and as the
                            // position passed to rv.scrollToPosition, so the two match: with a value of 5 both
                            // get 4.
                            final Long commentCount= snapshot.getChildrenCount();

                            // The owner is only notified when someone other than the owner
                            // comments.
                            if (!uid.equals(user.getUid()))
                            {
                                HashMap notification_data= new HashMap();
                                notification_data.put("d", "c");
                                notification_data.put("k", key);
                                notification_data.put("t", System.currentTimeMillis() / 1000 * -1);
                                notification_data.put("uid", user.getUid());
                                notification_data.put("s", commentCount - 1);
                                notifications.child(uid).push().setValue(notification_data);
                            }

                            rv.scrollToPosition((int) (commentCount - 1));
                        }
                    });


                    // Clearing the field fires the text watcher, which disables the post button
                    // again.
                    text.setText(null);
                }
            }
        });


    } // End of On Create Method

    @Override
    protected void onDestroy() {
        // The list and the empty-message listener stop with the screen.
        adapter.cleanup();
        commentsList.removeEventListener(commentsListener);
        super.onDestroy();
    }
}
