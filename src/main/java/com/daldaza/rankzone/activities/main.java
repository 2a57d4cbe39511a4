/*
 * Runs the app's main screen after sign-in. It builds a five-tab pager, shows a splash overlay for
 * two seconds, and reads two one-time flags under "others" that can show an update or repair
 * banner. It also registers lasting Realtime Database listeners that keep copied data in step:
 * they remove references to deleted posts, mirror followed users' posts into the user's following
 * feed, copy current user names into followers, following, likes and comments entries, prune empty
 * places, and light a notification indicator. Every lasting listener goes in through listen and
 * comes out through release, and onDestroy empties every map.
 */
package com.daldaza.rankzone.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.fragments.CountriesFragment;
import com.daldaza.rankzone.fragments.FollowingFragment;
import com.daldaza.rankzone.fragments.GlobalFragment;
import com.daldaza.rankzone.fragments.HomeFragment;
import com.daldaza.rankzone.fragments.MostActiveFragment;
import com.daldaza.rankzone.fragments.MyProfileFragment;
import com.daldaza.rankzone.fragments.NotificationsFragment;
import com.daldaza.rankzone.fragments.PostsFragment;
import com.daldaza.rankzone.others.main_view_pager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the database references as fields because the nested listener callbacks created in
 * onCreate read them after onCreate has returned.
 */
public class main extends AppCompatActivity {

    private DatabaseReference usersRef;
    private DatabaseReference followingPostsRef;
    private DatabaseReference followersRef;
    private DatabaseReference followingRef;
    private DatabaseReference notificationsRef;
    private DatabaseReference userPostsRef;
    private DatabaseReference commentsRef;
    private DatabaseReference likesRef;
    /**
     * Assigned in onCreate and static, so it can be read without an instance of this activity;
     * onBackPressed and the reselect handler both rely on it being set.
     */
    public static TabLayout mainTabLayout;

    /**
     * Lasting listeners, each with the reference it was added to. Those of the screen are released
     * in onDestroy; those added for each entry of a list are released when the list changes, before
     * they are added again.
     */
    private final HashMap<Object, DatabaseReference> listeners = new HashMap<>(), feedListeners = new HashMap<>(),
            followerNames = new HashMap<>(), followingNames = new HashMap<>(), likerNames = new HashMap<>(), commenterNames = new HashMap<>();

    @Override
    public void onBackPressed() {
        // Back first returns to tab 0, then to inner posts tab 1, and only then closes every
        // activity of the task. For example, from tab 3 one press goes to tab 0; if the inner tab
        // is 2, a second press goes to inner tab 1; a third press calls finishAffinity.
        if (mainTabLayout.getSelectedTabPosition() != 0) {
            mainTabLayout.getTabAt(0).select();
        } else if (PostsFragment.tabLayout.getSelectedTabPosition() != 1) {
            PostsFragment.tabLayout.getTabAt(1).select();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        android.support.multidex.MultiDex.install(this);

        // A non-null "noti" extra makes the screen open on the notifications tab further down.
        final String noti = getIntent().getStringExtra("noti");

        // setStatusBarColor exists from Lollipop on, so older versions keep the default; the same
        // two-branch pattern is repeated when the splash timer ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#bdbdbd"));
        }

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        // A signed-in user is a precondition; without one, getUid throws a NullPointerException
        // here.
        assert currentUser != null;
        final String currentUserId = currentUser.getUid();
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        final DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        // keepSynced keeps this node cached locally and refreshed even while no listener is
        // attached, so the one-time reads and listeners on it can answer from the cache.
        postsHeightsRef.keepSynced(true);
        DatabaseReference othersRef = FirebaseDatabase.getInstance().getReference().child("others");
        userPostsRef = FirebaseDatabase.getInstance().getReference().child("users posts");
        userPostsRef.keepSynced(true);
        // The current user's feed, keyed by post key, with each entry holding only "h" and "t"
        // copied from posts/heights.
        followingPostsRef = FirebaseDatabase.getInstance().getReference().child("following_posts").child(currentUserId).child("posts").child("heights");
        notificationsRef = FirebaseDatabase.getInstance().getReference().child("notifications");
        followersRef = FirebaseDatabase.getInstance().getReference().child("followers");
        followingRef = FirebaseDatabase.getInstance().getReference().child("following");
        commentsRef = FirebaseDatabase.getInstance().getReference().child("comments");
        likesRef = FirebaseDatabase.getInstance().getReference().child("likes");
        final LinearLayout others_LL = findViewById(R.id.Main_Others_LL);
        others_LL.setEnabled(false);
        final ImageView others_image = findViewById(R.id.Main_Others_Image);
        final TextView others_tv = findViewById(R.id.Main_Others_TV);
        final TextView others_btn = findViewById(R.id.Main_Others_Btn);
        final Animation rotation_Animation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        final RelativeLayout splashScreen = findViewById(R.id.Main_SS);
        // The splash overlay covers the tabs until the two-second timer at the end of onCreate
        // hides it.
        splashScreen.setEnabled(false);
        final LinearLayout noti_indicator = findViewById(R.id.Noti_Indicator);
        mainTabLayout = findViewById(R.id.MainTabLayout);
        // The order of these five tabs must match the positions in MainPagerAdapter.getItem, and
        // the tab count passed to the adapter comes from here; a tab without a matching case would
        // give the pager a null fragment.
        mainTabLayout.addTab(mainTabLayout.newTab().setIcon(R.drawable.posts_tab));
        mainTabLayout.addTab(mainTabLayout.newTab().setIcon(R.drawable.search_tab));
        mainTabLayout.addTab(mainTabLayout.newTab().setIcon(R.drawable.global_tab));
        mainTabLayout.addTab(mainTabLayout.newTab().setIcon(R.drawable.noti_tab));
        mainTabLayout.addTab(mainTabLayout.newTab().setIcon(R.drawable.user_tab));
        mainTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final main_view_pager viewPager = findViewById(R.id.MN_ViewPager);
        viewPager.setPagingEnabled(false);
        final android.support.v4.app.FragmentStatePagerAdapter mainPagerAdapter = new MainPagerAdapter(
                getSupportFragmentManager(), mainTabLayout.getTabCount());
        viewPager.setAdapter(mainPagerAdapter);
        // Keeps the selected tab in step when the page changes by any path other than a tab tap.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mainTabLayout));
        // With five pages and a limit of four, every page stays created once loaded, so the static
        // views of the fragments used by onTabReselected remain attached.
        viewPager.setOffscreenPageLimit(4);

        mainTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false switches pages without the smooth scroll animation.
                viewPager.setCurrentItem(tab.getPosition(), false);
                // Opening the notifications tab clears every notification this app has posted in
                // the tray and hides the unread indicator.
                if (tab.getPosition() == 3) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    noti_indicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting a tab scrolls its content back to the top
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tab 2 has no case, so reselecting it does nothing; for tab 0 the inner posts tab
                // decides which list scrolls.
                switch (tab.getPosition()) {
                    case 0:
                        switch (PostsFragment.tabLayout.getSelectedTabPosition()) {
                            case 0:
                                GlobalFragment.globalRecycler.scrollToPosition(0);
                                break;
                            case 1:
                                HomeFragment.scrollView.scrollTo(0, 0);
                                break;
                            case 2:
                                FollowingFragment.followingRecycler.scrollToPosition(0);
                                break;
                        }
                        break;
                    case 1:
                        MostActiveFragment.mostActiveRecycler.scrollToPosition(0);
                        break;
                    case 3:
                        NotificationsFragment.notificationsList.scrollToPosition(0);
                        break;
                    case 4:
                        // Posted to run after the current event, so the scroll to the top happens
                        // once pending work has run; the layout is then made focusable itself and
                        // its children are blocked from taking focus.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MyProfileFragment.scrollView.scrollTo(0, 0);
                                MyProfileFragment.profileLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                                MyProfileFragment.profileLayout.setFocusableInTouchMode(true);
                                MyProfileFragment.profileLayout.setFocusable(true);
                            }
                        });
                        break;
                }
            }
        });

        // One-time read of the update flag. The banner shows, with its button, only when "value"
        // is true and "version" is not 9; a missing field, a false value or a version of 9 hides
        // it and cancels the rotation. For example, value true with version 10 shows it, value
        // true with version 9 hides it.
        othersRef.child("update").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                final String en = (String) dataSnapshot.child("en").getValue();
                final String ar = (String) dataSnapshot.child("ar").getValue();
                final Boolean value = (Boolean) dataSnapshot.child("value").getValue();
                final Long version = (Long) dataSnapshot.child("version").getValue();

                if (value != null && version != null) {
                    if (value) {
                        if (9 != version) {
                            others_btn.setVisibility(View.VISIBLE);
                            others_image.startAnimation(rotation_Animation);
                            others_LL.setVisibility(View.VISIBLE);
                            others_image.setImageResource(R.drawable.update);
                            // The Arabic text is used only when the device language is "ar"; every
                            // other language gets the English text.
                            if (Locale.getDefault().getLanguage().equals("ar")) {
                                others_tv.setText(ar);
                            } else {
                                others_tv.setText(en);
                            }
                        } else {
                            others_LL.setVisibility(View.GONE);
                            rotation_Animation.cancel();
                        }
                    } else {
                        others_LL.setVisibility(View.GONE);
                        rotation_Animation.cancel();
                    }
                } else {
                    others_LL.setVisibility(View.GONE);
                    rotation_Animation.cancel();
                }
            }
        });

        // Same conditions as the update read, but the banner shows without its button, and this
        // read never hides the banner, since it has no else branches.
        othersRef.child("repair").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                final String en = (String) dataSnapshot.child("en").getValue();
                final String ar = (String) dataSnapshot.child("ar").getValue();
                final Boolean value = (Boolean) dataSnapshot.child("value").getValue();
                final Long version = (Long) dataSnapshot.child("version").getValue();

                if (value != null && version != null) {
                    if (value) {
                        if (9 != version) {
                            others_btn.setVisibility(View.GONE);
                            others_image.startAnimation(rotation_Animation);
                            others_LL.setVisibility(View.VISIBLE);
                            others_image.setImageResource(R.drawable.repair);
                            if (Locale.getDefault().getLanguage().equals("ar")) {
                                others_tv.setText(ar);
                            } else {
                                others_tv.setText(en);
                            }
                        }
                    }
                }
            }
        });

        others_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app's store page in whatever app handles ACTION_VIEW for that address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.daldaza.rankzone"));
                startActivity(i);
            }
        });

        // One-time check: when the user node has no "id" child yet, the current instance ID token
        // is stored there; an existing id is left as it is.
        usersRef.child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChild("id")) {

                    final String token_id = FirebaseInstanceId.getInstance().getToken();

                    usersRef.child(currentUserId).child("id").setValue(token_id);
                }
            }
        });

        // Cleans up references to a post once it has been deleted
        listen(listeners, postsHeightsRef, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A post key removed from posts/heights is first dropped from this user's feed,
                // then searched for in every user's comment and like heights, and finally in this
                // user's notifications.
                final String deletePostKey = dataSnapshot.getKey();
                followingPostsRef.child(deletePostKey).removeValue();
                userPostsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each removal reads the whole "users posts" node once, so the work grows
                        // with the number of users; only entries that hold the key are removed.
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            String user_id = ds.getKey();
                            if (ds.child("heights").child("comments").hasChild(deletePostKey)) {
                                userPostsRef.child(user_id).child("heights").child("comments").child(deletePostKey).removeValue();
                            }
                            if (ds.child("heights").child("likes").hasChild(deletePostKey)) {
                                userPostsRef.child(user_id).child("heights").child("likes").child(deletePostKey).removeValue();
                            }
                        }
                    }
                });
                notificationsRef.child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            String key = ds.getKey();
                            // Notifications without a "k" child are skipped and never removed
                            // here.
                            String postKey = (String) ds.child("k").getValue();
                            if (postKey != null) {
                                if (postKey.equals(deletePostKey)) {
                                    notificationsRef.child(currentUserId).child(key).removeValue();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Keeps the following feed in sync with followed and unfollowed users
        listen(listeners, postsHeightsRef, new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot heightsDataSnapshot) {
                // Each change to posts/heights drops every per-post listener from the last pass
                // before adding new ones; without this the listener count would grow with every
                // change. A child listener reports each existing child on attach, so 3 posts and 2
                // followed users give 3 listeners and 6 onChildAdded calls at once, and only posts
                // whose uid matches a followed user are written.
                release(feedListeners);
                for (DataSnapshot hDs : heightsDataSnapshot.getChildren()) {
                    final String key = hDs.getKey();
                    // The values are captured as finals for the callbacks below; a post without a
                    // "uid" never matches and is never written or removed by them.
                    final Long time = (Long) hDs.child("t").getValue();
                    final Long height = (Long) hDs.child("h").getValue();
                    final String uid = (String) hDs.child("uid").getValue();
                    listen(feedListeners, followingRef.child(currentUserId), new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            String followingUid = dataSnapshot.getKey();
                            if (uid != null) {
                                if (uid.equals(followingUid)) {
                                    // setValue replaces the feed entry as a whole, so it holds
                                    // only "h" and "t" even if it held more before.
                                    Map dataMap = new HashMap();
                                    dataMap.put("h", height);
                                    dataMap.put("t", time);
                                    followingPostsRef.child(key).setValue(dataMap);
                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            final String unfollowedUid = dataSnapshot.getKey();
                            if (uid != null) {
                                if (uid.equals(unfollowedUid)) {
                                    // Each post has its own listener, so unfollowing a user
                                    // removes every feed entry whose post has that user's uid, one
                                    // callback per post.
                                    followingPostsRef.child(key).removeValue();
                                }
                            }
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        });

        // Copies the current user names into the followers, following, likes and comments entries
        listen(listeners, followersRef.child(currentUserId), new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rebuilds one listener per follower on each change of the followers list. Each
                // listener fires right away with that user's data and again whenever the user node
                // changes, so a renamed user's "u" is copied into this entry.
                release(followerNames);

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    final String key = ds.getKey();

                    listen(followerNames, usersRef.child(key), new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            String u_name = (String) dataSnapshot.child("u").getValue();

                            setNameIfExists(followersRef.child(currentUserId).child(key), u_name);
                        }
                    });
                }
            }
        });

        listen(listeners, followingRef.child(currentUserId), new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The same rebuild as for followers, run on the list of users the current user
                // follows.
                release(followingNames);

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    final String key = ds.getKey();

                    listen(followingNames, usersRef.child(key), new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String u_name = (String) dataSnapshot.child("u").getValue();
                            setNameIfExists(followingRef.child(currentUserId).child(key), u_name);
                        }
                    });
                }
            }
        });

        // Watches the whole likes node, so any like on any post rebuilds every liker listener. One
        // listener is added per user under each post's "ul", so two posts with three and one
        // likers give four listeners.
        listen(listeners, likesRef, new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                release(likerNames);

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    final String key = ds.getKey();
                    for (DataSnapshot liker : ds.child("ul").getChildren()) {
                    final String user_id = liker.getKey();

                    listen(likerNames, usersRef.child(user_id), new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String u_name = (String) dataSnapshot.child("u").getValue();
                            setNameIfExists(likesRef.child(key).child("ul").child(user_id), u_name);
                        }
                    });
                    }
                }
            }
        });

        // The same scheme as for likes, using each post's "uc" list of commenters under the
        // comments node.
        listen(listeners, commentsRef, new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                release(commenterNames);

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    final String key = ds.getKey();
                    for (DataSnapshot commenter : ds.child("uc").getChildren()) {
                    final String user_id = commenter.getKey();

                    listen(commenterNames, usersRef.child(user_id), new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String u_name = (String) dataSnapshot.child("u").getValue();
                            setNameIfExists(commentsRef.child(key).child("uc").child(user_id), u_name);
                        }
                    });
                    }
                }
            }
        });

        // Removes places that no longer hold any posts
        listen(listeners, userPostsRef.child(currentUserId).child("heights").child("places"), new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A place entry with no "posts" child is removed; the removal fires this listener
                // again, and the entry is then gone, so it is not removed twice.
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    String places_posts_id = ds.getKey();
                    if (!ds.child("posts").exists()) {
                        userPostsRef.child(currentUserId).child("heights").child("places").child(places_posts_id).removeValue();
                    }
                }
            }
        });

        // Selecting tab 3 runs onTabSelected, which clears the tray and hides the indicator; the
        // list may not exist yet, hence the null check before scrolling.
        if (noti != null) {
            mainTabLayout.getTabAt(3).select();
            if (NotificationsFragment.notificationsList != null) NotificationsFragment.notificationsList.scrollToPosition(0);
        }

        // A child listener reports every existing notification on attach, so the indicator may
        // show at start; the two-second timer then hides it again, leaving it to show only for
        // notifications added later.
        listen(listeners, notificationsRef.child(currentUserId), new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                noti_indicator.setVisibility(View.VISIBLE);
                if (NotificationsFragment.notificationsList != null) NotificationsFragment.notificationsList.scrollToPosition(0);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // After 2000 ms the status bar colour follows the banner: on Marshmallow and later it is
        // #fafafa when the banner is gone and #ffffff when it is shown, and on Lollipop it stays
        // grey either way. The banner's visibility is read at that moment, so an update read still
        // in flight does not count.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (others_LL.getVisibility() == View.GONE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getWindow().setStatusBarColor(Color.parseColor("#fafafa"));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(Color.parseColor("#bdbdbd"));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(Color.parseColor("#bdbdbd"));
                    }
                }

                splashScreen.setVisibility(View.GONE);
                noti_indicator.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * addValueEventListener returns the listener it was given; storing it as the key, with its
     * reference as the value, lets release detach it from the same reference. Each anonymous
     * instance is a distinct key, so entries never overwrite one another.
     */
    private void listen(HashMap<Object, DatabaseReference> kept, DatabaseReference ref, ValueEventListener listener) {
        kept.put(ref.addValueEventListener(listener), ref);
    }

    /**
     * The child-event counterpart of the overload above, kept in the same maps.
     */
    private void listen(HashMap<Object, DatabaseReference> kept, DatabaseReference ref, ChildEventListener listener) {
        kept.put(ref.addChildEventListener(listener), ref);
    }

    /**
     * The type check picks the matching removeEventListener overload, since both listener kinds
     * share one map. The map is cleared after the loop, so it is not changed while being iterated,
     * and it can be refilled right after.
     */
    private void release(HashMap<Object, DatabaseReference> kept) {
        for (Map.Entry<Object, DatabaseReference> entry : kept.entrySet()) {
            if (entry.getKey() instanceof ValueEventListener) entry.getValue().removeEventListener((ValueEventListener) entry.getKey());
            else entry.getValue().removeEventListener((ChildEventListener) entry.getKey());
        }
        kept.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties all six maps, so no database callback touching this activity's views runs after
        // it is destroyed.
        for (HashMap<Object, DatabaseReference> kept : Arrays.asList(listeners, feedListeners, followerNames, followingNames, likerNames, commenterNames))
            release(kept);
    }

    // Writes the user name into an entry only while it still exists, so that a removed entry stays removed
    private void setNameIfExists(final DatabaseReference entryRef, final String u_name) {
        // A one-time read, so the check runs once per call and does not fire again when "u" is
        // written below.
        entryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    entryRef.child("u").setValue(u_name);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is cancelled, does nothing; only the first result
        // is checked, and the request code is ignored.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.premission_denied, Toast.LENGTH_LONG).show();
            } else {
                // On a grant, a local broadcast with action "granted" and extra "value" true is
                // sent within this app's process.
                Intent intent = new Intent("granted");
                intent.putExtra("value", true);
                android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Creates a new fragment for each position that the state adapter asks for; a position above 4
     * gives null, so getCount must not exceed the five cases.
     */
    private class MainPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        private int tabCount;

        private MainPagerAdapter(android.support.v4.app.FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new PostsFragment();
                    break;
                case 1:
                    fragment = new MostActiveFragment();
                    break;
                case 2:
                    fragment = new CountriesFragment();
                    break;
                case 3:
                    fragment = new NotificationsFragment();
                    break;
                case 4:
                    fragment = new MyProfileFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
