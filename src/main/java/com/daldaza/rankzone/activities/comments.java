package com.daldaza.rankzone.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.e.a_2;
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

/**
 * Shows the comments under the item given by the "key" extra and posts new ones, with side writes
 * to user, height and notification data.
 */
public class comments extends AppCompatActivity
{
    private boolean postEnabled = false;
    private ImageButton postButton;

    /**
     * A null argument keeps the current state. The icon and the enabled state always change
     * together.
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
        a_2.a(this);

        FirebaseAuth firebaseAuth= FirebaseAuth.getInstance();
        final FirebaseUser user= firebaseAuth.a();
        final String key= getIntent().getStringExtra("key");
        // -1 when the extra is absent; a negative value means scroll to the adapter.a() - 1
        // position instead.
        final int scroll= getIntent().getIntExtra("scroll", -1);
        // Required: it is dereferenced with equals when a comment is posted.
        final String uid= getIntent().getStringExtra("uid");

        final DatabaseReference users= FirebaseDatabase.a().b().a("users");
        final DatabaseReference comments= FirebaseDatabase.a().b().a("comments").a(key);
        final DatabaseReference notifications= FirebaseDatabase.a().b().a("notifications");
        final DatabaseReference mostActiveHeights= FirebaseDatabase.a().b().a("most_active").a("heights");
        final DatabaseReference userPosts = FirebaseDatabase.a().b().a("users posts");

        Toolbar toolbar= findViewById(R.id.Comment_TB);
        ImageButton back_btn= findViewById(R.id.Comment_Back_Btn);
        final EditText text= findViewById(R.id.Comment_Text);
        text.requestFocus();
        postButton= findViewById(R.id.Comment_Btn);
        postButton.setEnabled(false);
        final RecyclerView rv= findViewById(R.id.Comment_RV);
        // No item animations, so rows appear in place as the list fills.
        rv.setItemAnimator(null);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));

        final RelativeLayout progress_RL= findViewById(R.id.Comment_Progress_RL);
        final ProgressBar progress= findViewById(R.id.Comment_Progress);
        final TextView progress_TV= findViewById(R.id.Comment_TV);

        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Posted to the view's queue so it runs after any pending layout.
                rv.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        rv.a(0);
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
            // The post icon is mirrored for Arabic on every API level, unlike the back arrow.
            postButton.setScaleX(-1);
        }

        final FirebaseRecyclerAdapter<retrieve_data, comments_handler> adapter= new FirebaseRecyclerAdapter<retrieve_data, comments_handler>
                (
                        retrieve_data.class,
                        R.layout.comments_handler_view,
                        comments_handler.class,
                        comments.a("c").e("t")
                ) {
            @Override
            protected void populateViewHolder(comments_handler holder, retrieve_data retrieve, int position)
            {
                // key_ belongs to this row, while key is the one shared by the whole screen. Both
                // are passed to the holder together with scroll.
                final String key_= g(position).d();
                holder.Comments_Handler(
                        retrieve.getUid(),
                        retrieve.getD(),
                        retrieve.getT(),
                        key,
                        key_,
                        scroll
                        );
            }
        };
        rv.setAdapter(adapter);
        adapter.c();

        // Staged timing: the spinner appears at 400 ms, the scroll runs at 900 ms, and the overlay
        // hides at 1000 ms. The delays give the adapter time to fill first.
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
                                    rv.a(adapter.a() - 1);
                                }
                            });
                        } else
                        {
                            rv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    rv.a(scroll);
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Any character, including only spaces, enables posting. The posted text is
                // trimmed, so it can be empty.
                if (editable.length() > 0)
                {
                    setPostEnabled(true);
                } else
                {
                    setPostEnabled(false);
                }
            }
        });

        comments.a("c").a(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.a())
                {
                    progress_TV.setVisibility(View.VISIBLE);
                } else
                {
                    progress_TV.setVisibility(View.GONE);
                }
            }
        });

        postButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String txt_= text.getText().toString().trim();
                if (postEnabled)
                {
                    HashMap data_= new HashMap();
                    data_.put("d", txt_);
                    // Seconds, not milliseconds: a clock of 1,700,000,000,123 ms stores
                    // 1,700,000,000.
                    data_.put("t", System.currentTimeMillis() / 1000);
                    data_.put("uid", user.a());

                    // The comment is written first. None of the reads below wait for this write.
                    comments.a("c").a().a(data_);

                    users.a(user.a()).b(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(DatabaseError error)
                        {
                            Toast.makeText(comments.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot data)
                        {

                            String username= (String) data.a("u").b();

                            DatabaseReference user_comments= comments.a("uc").a(user.a());
                            // Stored negated (for example -1,700,000,000), so ascending order on
                            // this value puts the newest first.
                            user_comments.a("t").a(System.currentTimeMillis() / 1000 * -1);
                            user_comments.a("u").a((Object) username);

                        }
                    });

                    mostActiveHeights.a(key).b(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(DatabaseError error)
                        {
                            Toast.makeText(comments.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot data)
                        {
                            // Each post lowers the stored height by one, for example 10 to 9.
                            // Nothing is written when no value exists.
                            Long gotHeight= (Long) data.b();
                            if (gotHeight != null)
                            {
                                Long newHeight= gotHeight - 1;
                                data.d().a(newHeight);
                            }

                        }
                    });

                    FirebaseDatabase.a().b().a("posts").a("heights").a(key).b(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {

                        }

                        @Override
                        public void onDataChange(DataSnapshot data) {

                            // h may be null, and it is written as read.
                            Long h = (Long) data.a("h").b();

                            DatabaseReference user_posts = userPosts.a(user.a()).a("heights").a("comments").a(key);
                            user_posts.a("t").a(System.currentTimeMillis() / 1000 * -1);
                            user_posts.a("h").a(h);
                        }
                    });

                    comments.a("c").b(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            Toast.makeText(comments.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot)
                        {
                            // scroll_ - 1 is used both as the notification's "s" and as the
                            // position passed to rv.a, so the two match: with a value of 5 both
                            // get 4.
                            final Long scroll_= snapshot.c();

                            // Commenting on your own item sends no notification.
                            if (!uid.equals(user.a()))
                            {
                                HashMap notification_data= new HashMap();
                                notification_data.put("d", "c");
                                notification_data.put("k", key);
                                notification_data.put("t", System.currentTimeMillis() / 1000 * -1);
                                notification_data.put("uid", user.a());
                                notification_data.put("s", scroll_ - 1);
                                notifications.a(uid).a().a(notification_data);
                            }

                            rv.a((int) (scroll_ - 1));
                        }
                    });


                    // Clearing the field fires the text watcher, which disables posting again.
                    text.setText(null);
                }
            }
        });


    } // End of On Create Method
}
