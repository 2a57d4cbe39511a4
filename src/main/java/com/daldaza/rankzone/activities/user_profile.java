/*
 * Shows one user's profile: a header with photo, name, bio and post, follower and following
 * counts, three lists (posts by time, posts by height, places) switched by tab buttons, and a
 * button that follows or unfollows that user, or opens the "more" screen on the viewer's own
 * profile. onCreate reads the uid extra into the static profileUid, builds the Firebase-backed
 * adapters, and registers live listeners that redraw the header whenever the database changes.
 * Every listener added through listen is recorded so onDestroy can remove it and clean up the
 * adapters. selectedTab carries the chosen tab across pauses so onResume can redraw the tab icons.
 */
package com.daldaza.rankzone.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.circle_view;
import com.daldaza.rankzone.others.places_handler;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.HashMap;
import java.util.Locale;

public class user_profile extends AppCompatActivity {

    /**
     * Static, so every instance shares it: onCreate and onResume set it from the "uid" extra, so it
     * names the profile on screen. Listeners below read it when they fire, not when they are created.
     */
    public static String profileUid;

    /**
     * Set to true when a follow click has read the profile's username, and set back to false once
     * the second read has acted on it; the nested callback in the follow flow does nothing while
     * it is false.
     */
    private boolean followPending = false;

    /**
     * Kept as fields rather than locals because onResume also redraws their icons from
     * selectedTab.
     */
    private ImageButton postsButton,heightsButton,placesButton;

    /**
     * The lasting listeners of this screen, each with the reference it was added to. They and the
     * three lists' adapters are released in onDestroy.
     */
    private final HashMap<ValueEventListener, DatabaseReference> listeners = new HashMap<>();

    /**
     * addValueEventListener returns the listener it was given, so the map key is that same
     * listener and onDestroy can hand it back to removeEventListener on the right reference; each
     * caller passes a new anonymous listener, so keys never collide.
     */
    private void listen(DatabaseReference ref, ValueEventListener listener) {
        listeners.put(ref.addValueEventListener(listener), ref);
    }

    // Arabic locale shows the count with Arabic-Indic digits
    private String formatCount(Long count){
        // Example: a count of 12 under an Arabic locale becomes "١٢", replacing one digit at a
        // time; any other language gets the plain decimal string.
        String language = Locale.getDefault().getLanguage();

        if (language.equals("ar"))
            return String.valueOf(count).replaceAll("0","٠").replaceAll("1","١").replaceAll("2","٢").replaceAll("3","٣").replaceAll("4","٤")
                    .replaceAll("5","٥").replaceAll("6","٦").replaceAll("7","٧").replaceAll("8","٨").replaceAll("9","٩");
        else
            return String.valueOf(count);
    }

    /**
     * 0 is the time-ordered posts list, 1 the height-ordered list, 2 the places list; the tab
     * click handlers set it, and onResume reads it back.
     */
    private int selectedTab = 0;

    /**
     * Nested scrolling is turned off so the outer NestedScrollView does all the scrolling and the
     * lists grow with their content; no item animator means rows are redrawn without change
     * animations.
     */
    private void configureRecyclerView(RecyclerView recyclerView){
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        android.support.multidex.MultiDex.install(this);

        // Used below without a null check, so this screen expects a signed-in user.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        profileUid = getIntent().getStringExtra("uid");
        assert profileUid != null;

        final Toolbar toolbar = findViewById(R.id.User_Profile_TB);
        final ImageButton backButton = findViewById(R.id.User_Profile_Back);
        final ImageButton followButton = findViewById(R.id.User_Profile_Follow);

        final RelativeLayout loadingView = findViewById(R.id.Loading_View);
        final NestedScrollView nestedScrollView = findViewById(R.id.User_Profile_NSV);
        final LinearLayout profileLayout = findViewById(R.id.User_Profile_LL);
        final circle_view profileUserPhoto = findViewById(R.id.Profile_UserPhoto);
        final TextView profileUsername = findViewById(R.id.Profile_Username);
        final TextView profileUserBio = findViewById(R.id.Profile_UserBeo);
        final TextView postsCount = findViewById(R.id.Posts_Count);
        final LinearLayout posts = findViewById(R.id.Posts_LL);
        final TextView followersCount = findViewById(R.id.Followers_Count);
        final LinearLayout followers = findViewById(R.id.Followers_LL);
        final TextView followingCount = findViewById(R.id.Following_Count);
        final LinearLayout following = findViewById(R.id.Following_LL);
        final RelativeLayout tabsLayout = findViewById(R.id.Profile_Tabs_RL);
        postsButton = findViewById(R.id.Posts_Selection);
        heightsButton = findViewById(R.id.Height_Selection);
        placesButton = findViewById(R.id.Places_Selection);
        final RecyclerView postsList = findViewById(R.id.Profile_Posts_RV);
        final RecyclerView heightsList = findViewById(R.id.Profile_Heights_RV);
        final RecyclerView placesList = findViewById(R.id.Profile_Places_RV);
        final TextView emptyPosts = findViewById(R.id.Profile_EmptyPosts);
        emptyPosts.setText(getResources().getString(R.string.empty_posts));

        View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog,null);
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setView(dialogView);
        final TextView alertText = dialogView.findViewById(R.id.alert_text);
        final TextView yesButton = dialogView.findViewById(R.id.alert_yes);
        final TextView noButton = dialogView.findViewById(R.id.alert_no);

        configureRecyclerView(placesList);
        configureRecyclerView(heightsList);
        configureRecyclerView(postsList);

        // Per-user index of this profile's entries; the posts subtree holds keys and sort fields,
        // and the full post data lives under posts/heights.
        DatabaseReference profilePostsRef = FirebaseDatabase.getInstance().getReference().child("users posts").child(profileUid);
        final DatabaseReference dbRef_posts = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        final DatabaseReference dbRef_following = FirebaseDatabase.getInstance().getReference().child("following");
        // keepSynced keeps these three subtrees cached and current even with no listener attached,
        // so the single-value reads in the follow flow can be served from up-to-date local data.
        dbRef_following.keepSynced(true);
        final DatabaseReference dbRef_followers = FirebaseDatabase.getInstance().getReference().child("followers");
        dbRef_followers.keepSynced(true);
        final DatabaseReference dbRef_users = FirebaseDatabase.getInstance().getReference().child("users");
        dbRef_users.keepSynced(true);
        final DatabaseReference dbRef_notification = FirebaseDatabase.getInstance().getReference().child("notifications");

        // An index adapter: it takes keys from the user's posts index, sorted ascending by "t",
        // and loads each row's data from posts/heights under the same key, so a post appears only
        // if both entries exist.
        FirebaseIndexRecyclerAdapter<retrieve_data,posts_handler> usersPostsTimeAdapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                retrieve_data.class,
                R.layout.posts_handler_view,
                posts_handler.class,
                profilePostsRef.child("heights").child("posts").orderByChild("t"),
                dbRef_posts) {
            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                final String key = getRef(position).getKey();
                viewHolder.Card_View_Time(model.getH());
                viewHolder.Card_View_Handler(model.getUid(),key,model.getL(),model.getLL(),model.getT(),model.getD(),model.getP(),model.getH(),position,model.getTm());
            }
        };

        // Same index as the list above but sorted ascending by "h"; the position passed to the row
        // handler is its place in this order.
        FirebaseIndexRecyclerAdapter<retrieve_data,posts_handler> usersPostsHeightAdapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                retrieve_data.class,
                R.layout.posts_handler_view,
                posts_handler.class,
                profilePostsRef.child("heights").child("posts").orderByChild("h"),
                dbRef_posts) {
            // The rank comes from the row's position, so every row is drawn again after a change
            @Override
            protected void onChildChanged(ChangeEventListener.EventType type, int index, int oldIndex) {
                notifyDataSetChanged();
            }

            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                final String key = getRef(position).getKey();
                viewHolder.Card_View_Handler(model.getUid(),key,model.getL(),model.getLL(),model.getT(),model.getD(),model.getP(),model.getH(),position,model.getTm());
            }
        };

        // A plain adapter: places rows come straight from the user's places subtree sorted by "t",
        // with no second lookup, and each row also receives profileUid.
        FirebaseRecyclerAdapter<retrieve_data,places_handler> usersPlacesAdapter = new FirebaseRecyclerAdapter<retrieve_data, places_handler>(
                retrieve_data.class,
                R.layout.places_handler_view,
                places_handler.class,
                profilePostsRef.child("heights").child("places").orderByChild("t")) {
            @Override
            protected void populateViewHolder(places_handler viewHolder, retrieve_data model, int position) {
                String key = getRef(position).getKey();
                // profileUid is read when the row is bound, so it holds whichever uid the static
                // field has at that moment.
                viewHolder.Places_View(model.getLL(), model.getP(), key, profileUid);
            }
        };

        // Posted so it runs after the current setup finishes; blocking descendant focus keeps
        // child views such as the lists from taking focus and pulling the scroll position toward
        // themselves.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                profileLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                profileLayout.setFocusableInTouchMode(true);
                profileLayout.setFocusable(true);
            }
        });

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted to the scroll view so the jump to the top runs after any pending layout;
                // focus is blocked again so no child takes focus and scrolls the view back down.
                nestedScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        nestedScrollView.scrollTo(0, 0);
                        profileLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        profileLayout.setFocusableInTouchMode(true);
                        profileLayout.setFocusable(true);
                    }
                });
            }
        });

        // Tapping the posts count scrolls down to the bottom edge of the tab row, measured in its
        // parent, so the lists start near the top of the screen.
        posts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nestedScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        nestedScrollView.scrollTo(0, tabsLayout.getBottom());
                        profileLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        profileLayout.setFocusableInTouchMode(true);
                        profileLayout.setFocusable(true);
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Applies on API levels below 20 for the Arabic locale, which reads right to left.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && Locale.getDefault().getLanguage().equals("ar")){
            backButton.setScaleX(-1);
        }

        // Each list gets its adapter before any data arrives; the adapters fill in rows as their
        // queries report children.
        postsList.setAdapter(usersPostsTimeAdapter);
        usersPostsTimeAdapter.notifyDataSetChanged();
        heightsList.setAdapter(usersPostsHeightAdapter);
        usersPostsHeightAdapter.notifyDataSetChanged();
        placesList.setAdapter(usersPlacesAdapter);
        usersPlacesAdapter.notifyDataSetChanged();

        // The loading cover is removed after a fixed 1000 ms, whether or not any data has arrived
        // by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        },1000);

        followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(user_profile.this,search_followers.class);
                intent.putExtra("uid", profileUid);
                startActivity(intent);
            }
        });

        following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(user_profile.this,search_following.class);
                intent.putExtra("uid", profileUid);
                startActivity(intent);
            }
        });

        // On the viewer's own profile the same button becomes a "more" button with 16dp padding on
        // each side; at a density of 2.0, 16dp gives 32 px.
        if (profileUid.equals(currentUser.getUid())){
            followButton.setScaleType(ImageView.ScaleType.FIT_XY);
            int dp16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,getResources().getDisplayMetrics());
            followButton.setPadding(dp16, dp16, dp16, dp16);
            followButton.setImageResource(R.drawable.more);
        }else{
            followButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // On another user's profile the icon tracks the viewer's following list live: it shows
            // "followed" while that list has a child keyed by the profile's uid from the intent,
            // and "follow" otherwise.
            listen(dbRef_following.child(currentUser.getUid()), new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChild(getIntent().getStringExtra("uid"))){
                        followButton.setImageResource(R.drawable.follow);
                    }else {
                        followButton.setImageResource(R.drawable.followed);
                    }
                }
            });
        }

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the "more" screen with NEW_TASK and CLEAR_TOP, so an existing instance in
                // the task is brought forward and the activities above it are closed.
                if (profileUid.equals(currentUser.getUid())){
                    Intent intent = new Intent(user_profile.this,more.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else {
                    // Two reads in order: first the profile's username, then the viewer's
                    // following list. The username is needed for the dialog text, the toast and
                    // the following entry.
                    dbRef_users.child(profileUid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(user_profile.this,R.string.no_connection,Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Taken from the profile's "u" child. The followers entry below gets
                            // the viewer's own "u" from the self-follow instead.
                            final String username = (String) dataSnapshot.child("u").getValue();
                            // Armed before the second read starts; the nested callback checks it
                            // and clears it after it shows the dialog or writes the follow.
                            followPending = true;

                            dbRef_following.child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Toast.makeText(user_profile.this,R.string.no_connection,Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (followPending) {
                                        // Already followed: ask before unfollowing. Not followed:
                                        // follow at once with no dialog.
                                        if (dataSnapshot.hasChild(profileUid)) {
                                            // The dialog is reused on every click; its text and
                                            // both button handlers are set again each time,
                                            // replacing the handlers from the previous click.
                                            alert.show();
                                            if (Locale.getDefault().getLanguage().equals("ar")) {
                                                // Only the question mark changes with the locale;
                                                // Arabic uses its own question mark.
                                                alertText.setText(getResources().getString(R.string.dis_follow) + " " + username + "؟");
                                            } else {
                                                alertText.setText(getResources().getString(R.string.dis_follow) + " " + username + "?");
                                            }

                                            noButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alert.hide();
                                                }
                                            });

                                            yesButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Unfollowing clears all three entries the follow
                                                    // branch writes: the viewer's following entry, the
                                                    // profile's followers entry, and the follow
                                                    // notification keyed by the viewer.
                                                    dbRef_following.child(currentUser.getUid()).child(profileUid).removeValue();
                                                    dbRef_followers.child(profileUid).child(currentUser.getUid()).removeValue();
                                                    dbRef_notification.child(profileUid).child(currentUser.getUid()).removeValue();
                                                    alert.hide();
                                                }
                                            });
                                            followPending = false;
                                        } else {

                                            // The following entry stores the profile's username
                                            // read in the first step.
                                            dbRef_following.child(currentUser.getUid()).child(profileUid).child("u").setValue(username);
                                            // The followers entry copies the "u" child of the
                                            // viewer's own entry in its following list; if the
                                            // viewer has no such entry the value written is null.
                                            dbRef_followers.child(profileUid).child(currentUser.getUid()).child("u").setValue(dataSnapshot.child(currentUser.getUid()).child("u").getValue());

                                            if (!profileUid.equals(currentUser.getUid())) {
                                                HashMap<String, Object> push_notification = new HashMap<>();
                                                push_notification.put("d", "f");
                                                // Seconds since the epoch made negative, so an
                                                // ascending sort on "t" lists newer notifications
                                                // first; for example, 5000 ms becomes 5 and then -5.
                                                push_notification.put("t", System.currentTimeMillis() / 1000 * -1);
                                                push_notification.put("uid", currentUser.getUid());
                                                // Keyed by the viewer's uid, so following the same
                                                // user again overwrites the earlier notification
                                                // instead of adding a second one.
                                                dbRef_notification.child(profileUid).child(currentUser.getUid()).setValue(push_notification);
                                            }

                                            Toast.makeText(user_profile.this, getResources().getString(R.string.followed) + " " + username + ".", Toast.LENGTH_LONG).show();
                                            followPending = false;
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        // Live listener on the profile's user node: "p" is the photo URL, "b" the bio, "n" the
        // display name and "u" the username, which becomes the toolbar title. Every change to the
        // node redraws the whole header.
        listen(dbRef_users.child(profileUid), new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String photo = (String) dataSnapshot.child("p").getValue();
                final String bio = (String) dataSnapshot.child("b").getValue();
                String name = (String) dataSnapshot.child("n").getValue();
                String username = (String) dataSnapshot.child("u").getValue();

                toolbar.setTitle(username);
                // A missing bio hides its view entirely rather than leaving an empty line.
                if(bio == null){
                    profileUserBio.setVisibility(View.GONE);
                }else{
                    profileUserBio.setVisibility(View.VISIBLE);
                    profileUserBio.setText(bio);
                }
                // Try the cached photo first, then fall back to loading it from the network
                Picasso.with(user_profile.this)
                        .load(photo)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.drawable.user)
                        .fit()
                        .centerCrop().into(profileUserPhoto, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // Fallback load without the offline policy, so Picasso may fetch
                                // the photo from the network and keeps the same placeholder while
                                // it does.
                                Picasso.with(user_profile.this)
                                        .load(photo)
                                        .placeholder(R.drawable.user)
                                        .fit()
                                        .centerCrop().into(profileUserPhoto);
                            }
                        });
                profileUsername.setText(name);
            }
        });

        // The count is the number of children in the posts index; when the node does not exist the
        // count is 0 and the empty-posts message appears.
        listen(profilePostsRef.child("heights").child("posts"), new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                postsCount.setText(formatCount(dataSnapshot.getChildrenCount()));

                if (!dataSnapshot.exists()){
                    emptyPosts.setVisibility(View.VISIBLE);
                }else{
                    emptyPosts.setVisibility(View.GONE);
                }
            }
        });

        // Follower count is the number of children under this profile's followers node, updated
        // live.
        listen(dbRef_followers.child(profileUid), new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                followersCount.setText(formatCount(dataSnapshot.getChildrenCount()));
            }
        });

        // Following count shown is one less than the number of children; the follow flow reads the
        // viewer's own entry inside their following list, and this subtraction leaves that entry
        // out, so 5 children show as 4.
        listen(dbRef_following.child(profileUid), new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null){
                    Long count = dataSnapshot.getChildrenCount(), following_count = count -1;
                    followingCount.setText(formatCount(following_count));
                }else
                    followingCount.setText(formatCount((long) 0));
            }
        });

        // Each tab handler sets selectedTab, lights only its own icon, and shows only its list;
        // the other two lists are hidden, not emptied, so their adapters keep listening.
        postsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 0;
                postsButton.setImageResource(R.drawable.profile_posts_on);
                heightsButton.setImageResource(R.drawable.profile_height_press);
                placesButton.setImageResource(R.drawable.profile_places_press);
                placesList.setVisibility(View.GONE);
                heightsList.setVisibility(View.GONE);
                postsList.setVisibility(View.VISIBLE);
            }
        });

        heightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 1;
                postsButton.setImageResource(R.drawable.profile_posts_press);
                heightsButton.setImageResource(R.drawable.profile_height_on);
                placesButton.setImageResource(R.drawable.profile_places_press);
                placesList.setVisibility(View.GONE);
                postsList.setVisibility(View.GONE);
                heightsList.setVisibility(View.VISIBLE);
            }
        });

        placesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 2;
                postsButton.setImageResource(R.drawable.profile_posts_press);
                heightsButton.setImageResource(R.drawable.profile_height_press);
                placesButton.setImageResource(R.drawable.profile_places_on);
                postsList.setVisibility(View.GONE);
                heightsList.setVisibility(View.GONE);
                placesList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Finds each list by id and cleans up its adapter, which stops that adapter's database
     * listeners; the cast relies on all three adapters being FirebaseRecyclerAdapter types, the
     * index ones included. Then every listener recorded by listen is removed from the reference it
     * was added to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (int list : new int[]{R.id.Profile_Posts_RV, R.id.Profile_Heights_RV, R.id.Profile_Places_RV})
            ((FirebaseRecyclerAdapter<?, ?>) ((RecyclerView) findViewById(list)).getAdapter()).cleanup();
        for (HashMap.Entry<ValueEventListener, DatabaseReference> entry : listeners.entrySet())
            entry.getValue().removeEventListener(entry.getKey());
    }

    /**
     * profileUid is static, so another profile screen opened on top may have overwritten it;
     * reading this activity's own intent again restores the uid that its listeners and row
     * handlers expect.
     */
    @Override
    protected void onResume() {
        super.onResume();
        profileUid = getIntent().getStringExtra("uid");

        // Only the icons are redrawn here; list visibility stays as the last tab click left it,
        // and a value outside 0–2 leaves the icons unchanged.
        switch (selectedTab){
            case 0:
                postsButton.setImageResource(R.drawable.profile_posts_on);
                heightsButton.setImageResource(R.drawable.profile_height_press);
                placesButton.setImageResource(R.drawable.profile_places_press);
                break;

            case 1:
                postsButton.setImageResource(R.drawable.profile_posts_press);
                heightsButton.setImageResource(R.drawable.profile_height_on);
                placesButton.setImageResource(R.drawable.profile_places_press);
                break;

            case 2:
                postsButton.setImageResource(R.drawable.profile_posts_press);
                heightsButton.setImageResource(R.drawable.profile_height_press);
                placesButton.setImageResource(R.drawable.profile_places_on);
                break;
        }
    }
}
