/*
 * Builds the signed-in user's own profile screen. The header shows a photo, a name, a bio and
 * three counters, all read live from Firebase, along with an email-verification banner the user
 * can dismiss. Below it are three switchable lists of the user's entries. onCreateView wires
 * everything: three FirebaseUI adapters feed the posts, heights and places lists, while four value
 * listeners update the header as data arrives. The tab buttons keep one list visible and record
 * the choice in selectedTab, which onResume reads to repaint the tab icons. Each adapter and
 * listener created in onCreateView is kept in a field so onDestroyView can release it, and any new
 * listener needs the same pairing.
 */
package com.daldaza.rankzone.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.more;
import com.daldaza.rankzone.activities.my_search_followers;
import com.daldaza.rankzone.activities.my_search_following;
import com.daldaza.rankzone.others.circle_view;
import com.daldaza.rankzone.others.places_handler;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class MyProfileFragment extends Fragment {

    /**
     * The tab buttons are fields rather than locals because onResume repaints their icons after
     * the view has been built.
     */
    private ImageButton postsButton;
    private ImageButton heightsButton;
    private ImageButton placesButton;

    /**
     * 0 is posts, 1 is heights and 2 is places. onResume() reads this value to restore the tab icons.
     */
    private int selectedTab = 0;
    /**
     * Static and reassigned on every onCreateView, so they always point at the views of the most
     * recently created profile layout.
     */
    public static NestedScrollView scrollView;
    public static LinearLayout profileLayout;
    /**
     * Adapters, references and listeners are kept so onDestroyView can call cleanup() and
     * removeEventListener() on exactly the objects that onCreateView attached.
     */
    private FirebaseRecyclerAdapter<retrieve_data, posts_handler> normalAdapter, heightsAdapter;
    private FirebaseRecyclerAdapter<retrieve_data, places_handler> placesAdapter;
    private DatabaseReference userRef, postsRef, followersRef, followingRef;
    private ValueEventListener userListener, postsListener, followersListener, followingListener;


    /**
     * Returns the decimal text of digits, with each ASCII digit swapped for its Arabic-Indic form
     * when the default locale language is "ar". For example, 120 becomes "١٢٠" in Arabic and stays
     * "120" otherwise. A minus sign is left unchanged, and a null Long gives the text "null"
     * through String.valueOf(Object).
     */
    private String localizeDigits(Long digits) {
        String newDigits;
        if (Locale.getDefault().getLanguage().equals("ar")) {
            // Each replaceAll handles one digit. The replacements never produce ASCII digits, so
            // the order of the calls does not change the result.
            newDigits = String.valueOf(digits).replaceAll("0", "٠")
                    .replaceAll("1", "١")
                    .replaceAll("2", "٢")
                    .replaceAll("3", "٣")
                    .replaceAll("4", "٤")
                    .replaceAll("5", "٥")
                    .replaceAll("6", "٦")
                    .replaceAll("7", "٧")
                    .replaceAll("8", "٨")
                    .replaceAll("9", "٩");
        } else {
            newDigits = String.valueOf(digits);
        }
        return newDigits;
    }


    /**
     * Applies the same settings to all three tab lists, so it must run before each list gets its
     * adapter.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        // With no item animator, rows are redrawn in place without change animations when an
        // adapter notifies.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        // The list does not scroll by itself. It scrolls together with the outer NestedScrollView
        // that holds the header and the tabs.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Reports whether an active network is connected or connecting. It needs the fragment to be
     * attached, because getActivity() would otherwise be null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without attaching it to container, and the fragment manager adds
        // the returned view.
        View view = inflater.inflate(R.layout.my_profile, container, false);

        final Toolbar toolbar = view.findViewById(R.id.My_Profile_TB);
        final ImageButton moreButton = view.findViewById(R.id.My_Profile_More);

        scrollView = view.findViewById(R.id.My_Profile_NSV);
        final LinearLayout verifyLayout = view.findViewById(R.id.My_Profile_Email_Verify_LL);
        final ImageButton verifyCancel = view.findViewById(R.id.My_Profile_Email_Verify_Cancel);
        final TextView verifyButton = view.findViewById(R.id.My_Profile_Email_Verify_Btn);
        final ProgressBar verifyProgress = view.findViewById(R.id.My_Profile_Email_Verify_Progress);
        profileLayout = view.findViewById(R.id.My_Profile_LL);
        final circle_view userPhoto = view.findViewById(R.id.Profile_UserPhoto);
        final TextView username = view.findViewById(R.id.Profile_Username);
        final TextView bio = view.findViewById(R.id.Profile_UserBeo);
        final TextView postsCount = view.findViewById(R.id.Posts_Count);
        LinearLayout postsLayout = view.findViewById(R.id.Posts_LL);
        final TextView followersCount = view.findViewById(R.id.Followers_Count);
        LinearLayout followersLayout = view.findViewById(R.id.Followers_LL);
        final TextView followingCount = view.findViewById(R.id.Following_Count);
        LinearLayout followingLayout = view.findViewById(R.id.Following_LL);
        final RelativeLayout tabsLayout = view.findViewById(R.id.Profile_Tabs_RL);
        postsButton = view.findViewById(R.id.Posts_Selection);
        heightsButton = view.findViewById(R.id.Height_Selection);
        placesButton = view.findViewById(R.id.Places_Selection);
        final RecyclerView postsList = view.findViewById(R.id.Profile_Posts_RV);
        final RecyclerView heightsList = view.findViewById(R.id.Profile_Heights_RV);
        final RecyclerView placesList = view.findViewById(R.id.Profile_Places_RV);
        final TextView emptyText = view.findViewById(R.id.Profile_EmptyPosts);

        // The posts tab starts selected, so the empty label begins with its text. Each tab button
        // swaps in its own string.
        emptyText.setText(getResources().getString(R.string.empty_my_normal));

        // A signed-in user is required. The assert is skipped when assertions are disabled, so a
        // null user would only fail at the first currentUser.getUid() call below.
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        assert currentUser != null;
        // Root references for the other nodes read below. Each per-user node is reached by adding
        // currentUser.getUid() as a child.
        DatabaseReference following = FirebaseDatabase.getInstance().getReference().child("following");
        DatabaseReference followers = FirebaseDatabase.getInstance().getReference().child("followers");
        DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("users");
        // keepSynced keeps the whole users node in the local Firebase cache, so the profile header
        // can be filled from cached data.
        users.keepSynced(true);
        // Every list and the posts counter read from users posts/<uid>/heights. The posts and
        // heights tabs use its posts child, and the places tab uses its places child.
        DatabaseReference userPosts = FirebaseDatabase.getInstance().getReference().child("users posts").child(currentUser.getUid());
        DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");

        // The lists are configured before any adapter is attached.
        setupRecyclerView(placesList);
        setupRecyclerView(heightsList);
        setupRecyclerView(postsList);

        // Posts tab. Row keys come from users posts/<uid>/heights/posts through the query built
        // with orderByChild("t"), and each row's data is read from posts/heights under the same
        // key.
        normalAdapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                retrieve_data.class,
                R.layout.posts_handler_view,
                posts_handler.class,
                userPosts.child("heights").child("posts").orderByChild("t"),
                postsHeightsRef) {

            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                // The key comes from the index node and matches the post's key under
                // posts/heights.
                final String postKey = getRef(position).getKey();
                // Only this tab calls Card_View_Time, passing the same value that also goes to
                // Card_View_Handler as its eighth argument.
                viewHolder.Card_View_Time(model.getH());
                viewHolder.Card_View_Handler(model.getUid(),
                        postKey,
                        model.getL(),
                        model.getLL(),
                        model.getT(),
                        model.getD(),
                        model.getP(),
                        model.getH(),
                        position,
                        model.getTm());
            }
        };

        // Heights tab. It uses the same index node and data node as the posts tab, but builds the
        // key query with orderByChild("h") instead of orderByChild("t").
        heightsAdapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                retrieve_data.class,
                R.layout.posts_handler_view,
                posts_handler.class,
                userPosts.child("heights").child("posts").orderByChild("h"),
                postsHeightsRef) {

            // The rank comes from the row's position, so every row is drawn again after a change
            @Override
            protected void onChildChanged(ChangeEventListener.EventType type, int index, int oldIndex) {
                notifyDataSetChanged();
            }

            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                final String postKey = getRef(position).getKey();
                viewHolder.Card_View_Handler(model.getUid(),
                        postKey,
                        model.getL(),
                        model.getLL(),
                        model.getT(),
                        model.getD(),
                        model.getP(),
                        model.getH(),
                        position,
                        model.getTm());
            }
        };

        // Places tab. This is a plain adapter rather than an index adapter, so each row's data
        // sits directly under users posts/<uid>/heights/places, ordered by "t".
        placesAdapter = new FirebaseRecyclerAdapter<retrieve_data, places_handler>(
                retrieve_data.class,
                R.layout.places_handler_view,
                places_handler.class,
                userPosts.child("heights").child("places").orderByChild("t")) {

            @Override
            protected void populateViewHolder(places_handler viewHolder, retrieve_data model, int position) {
                // The row key itself is passed on as the location, together with the current
                // user's uid.
                final String location = getRef(position).getKey();
                viewHolder.Places_View(model.getLL(),
                        model.getP(),
                        location,
                        currentUser.getUid());
            }
        };

        // All three adapters start listening as soon as they are created. Only the visibility of
        // each list, switched by the tab buttons, decides which one is seen.
        postsList.setAdapter(normalAdapter);
        normalAdapter.notifyDataSetChanged();

        heightsList.setAdapter(heightsAdapter);
        heightsAdapter.notifyDataSetChanged();

        placesList.setAdapter(placesAdapter);
        placesAdapter.notifyDataSetChanged();

        // Opens the more activity in place of this screen's task stack.
        moreButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent moreIntent = new Intent(getActivity(), more.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing more instance.
                // FLAG_ACTIVITY_NEW_TASK lets the start happen in a new task when needed.
                moreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(moreIntent);
            }
        });

        verifyCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                verifyLayout.setVisibility(View.GONE);
            }
        });

        // Sends a verification email to the signed-in user's address. The banner controls stay
        // disabled until the send completes, so repeated taps cannot start overlapping sends.
        verifyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                // When offline, a toast is the only result, and no controls change state.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                } else {
                    // The spinner is shown and the three controls are disabled before the
                    // one-second delay, so they stay locked for the whole wait and the send.
                    verifyProgress.setVisibility(View.VISIBLE);
                    verifyCancel.setEnabled(false);
                    verifyProgress.setEnabled(false);
                    verifyButton.setEnabled(false);
                    // The send starts 1000 ms after the tap on the main thread. The completion
                    // callback then restores the controls.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            currentUser.sendEmailVerification()
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Toast.makeText(view.getContext(), R.string.email_sent, Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(view.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                                            }
                                            // The controls are restored whether the send succeeded
                                            // or failed. A failure only changes which toast is
                                            // shown.
                                            verifyProgress.setVisibility(View.GONE);
                                            verifyCancel.setEnabled(true);
                                            verifyProgress.setEnabled(true);
                                            verifyButton.setEnabled(true);
                                        }
                                    });
                        }
                    }, 1000);
                }
            }
        });

        // This is posted so it runs after onCreateView returns and the view is attached. It stops
        // child views such as the lists from taking focus, and makes the profile layout focusable
        // in touch mode so it holds focus itself.
        new Handler().post(new Runnable() {
            public void run() {
                profileLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                profileLayout.setFocusableInTouchMode(true);
                profileLayout.setFocusable(true);
            }
        });

        // Tapping the posts counter scrolls the page so the lists start at the top of the screen.
        postsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The work is posted to the scroll view so getBottom() returns laid-out positions
                // rather than zeros.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The scroll offset skips the header and tabs. While the banner is
                        // visible, its bottom is added as well. For example, a tabs bottom of 600
                        // and a banner bottom of 120 give a scroll to 720.
                        if (verifyLayout.getVisibility() == View.GONE) {
                            scrollView.scrollTo(0, tabsLayout.getBottom());
                        } else {
                            // Scrolling can move focus, so the focus-blocking setup from the
                            // posted Runnable above is applied again afterwards.
                            scrollView.scrollTo(0, tabsLayout.getBottom() + verifyLayout.getBottom());
                        }
                        profileLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        profileLayout.setFocusableInTouchMode(true);
                        profileLayout.setFocusable(true);
                    }
                });
            }
        });

        // The followers and following counters each open their own search activity without extra
        // flags or data.
        followersLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), my_search_followers.class));
            }
        });

        followingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), my_search_following.class));
            }
        });

        // Listens to users/<uid> for the whole life of the view, so every change to the profile
        // node refreshes the header.
        userRef = users.child(currentUser.getUid());
        userListener = userRef
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Child keys "p", "b", "n", "u" and "v" are read as they are. A missing
                        // child gives null, and the toolbar title, the name text and the photo
                        // load each receive that null directly.
                        final String photo = (String) dataSnapshot.child("p").getValue();
                        final String bioString = (String) dataSnapshot.child("b").getValue();
                        final String nameString = (String) dataSnapshot.child("n").getValue();
                        final String usernameString = (String) dataSnapshot.child("u").getValue();
                        final Boolean emailVerify = (Boolean) dataSnapshot.child("v").getValue();

                        // The toolbar shows the "u" value, while the username TextView gets the
                        // "n" value further down.
                        toolbar.setTitle(usernameString);

                        // The banner is made visible whenever a "v" child exists, whatever its
                        // Boolean value. It is never hidden here, so only the cancel button hides
                        // it.
                        if (emailVerify != null) {
                            verifyLayout.setVisibility(View.VISIBLE);
                        }

                        // The bio view is collapsed when no "b" child exists, and shown again if
                        // one later appears.
                        if (bioString == null) {
                            bio.setVisibility(View.GONE);
                        } else {
                            bio.setVisibility(View.VISIBLE);
                            bio.setText(bioString);
                        }

                        // The first attempt uses NetworkPolicy.OFFLINE. When it ends in the onError()
                        // callback, the same photo is loaded again with the default network
                        // policy.
                        Picasso.with(getActivity())
                                .load(photo)
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .placeholder(R.drawable.user)
                                .into(userPhoto, new Callback() {

                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError() {
                                        Picasso.with(getActivity())
                                                .load(photo)
                                                .placeholder(R.drawable.user)
                                                .into(userPhoto);
                                    }
                                });

                        // Picasso fills userPhoto on its own callbacks, so the name text is set
                        // without waiting for the photo.
                        username.setText(nameString);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        // The posts counter and the empty label follow the posts index node, which is the same
        // node the posts and heights adapters read their keys from.
        postsRef = userPosts.child("heights").child("posts");
        postsListener = postsRef
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getChildrenCount() counts the direct children of the node, which means
                        // one per indexed post, and gives 0 when the node is absent.
                        final Long numberPosts = dataSnapshot.getChildrenCount();

                        postsCount.setText(localizeDigits(numberPosts));
                        // The empty label follows this node whichever tab is selected. Only its
                        // text changes with the tab.
                        if (!dataSnapshot.exists()) {
                            emptyText.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        // The followers counter is the number of direct children under followers/<uid>.
        followersRef = followers.child(currentUser.getUid());
        followersListener = followersRef
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final Long numberFollowers = dataSnapshot.getChildrenCount();

                        followersCount.setText(localizeDigits(numberFollowers));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        followingRef = following.child(currentUser.getUid());
        followingListener = followingRef
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Firebase passes a snapshot to onDataChange even for an absent node, in
                        // which case getChildrenCount() returns 0.
                        if (dataSnapshot != null) {
                            // The displayed value is getChildrenCount() minus one. For example, 5 is shown as
                            // "4".
                            Long numberFollowing = dataSnapshot.getChildrenCount() - 1;

                            followingCount.setText(localizeDigits(numberFollowing));
                        } else {
                            // This zero branch runs only for a null snapshot.
                            followingCount.setText(localizeDigits((long) 0));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // Each tab button sets selectedTab, sets the empty-label text and icons for its tab, and
        // shows its own list while hiding the other two. Exactly one list stays visible after any
        // tap.
        postsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                selectedTab = 0;
                emptyText.setText(getResources().getString(R.string.empty_my_normal));

                postsButton.setImageResource(R.drawable.profile_posts_on);
                heightsButton.setImageResource(R.drawable.profile_height_press);
                placesButton.setImageResource(R.drawable.profile_places_press);
                placesList.setVisibility(View.GONE);
                heightsList.setVisibility(View.GONE);
                postsList.setVisibility(View.VISIBLE);
            }
        });

        // Heights tab: index 1. It shows the list whose keys are ordered by "h".
        heightsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                selectedTab = 1;
                emptyText.setText(getResources().getString(R.string.empty_my_heights));

                postsButton.setImageResource(R.drawable.profile_posts_press);
                heightsButton.setImageResource(R.drawable.profile_height_on);
                placesButton.setImageResource(R.drawable.profile_places_press);
                placesList.setVisibility(View.GONE);
                postsList.setVisibility(View.GONE);
                heightsList.setVisibility(View.VISIBLE);
            }
        });

        // Places tab: index 2. It shows the plain list read from the places node.
        placesButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                selectedTab = 2;
                emptyText.setText(getResources().getString(R.string.empty_my_places));

                postsButton.setImageResource(R.drawable.profile_posts_press);
                heightsButton.setImageResource(R.drawable.profile_height_press);
                placesButton.setImageResource(R.drawable.profile_places_on);
                postsList.setVisibility(View.GONE);
                heightsList.setVisibility(View.GONE);
                placesList.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    /**
     * Releases everything onCreateView attached. The adapters stop their Firebase listeners
     * through cleanup(), and the four value listeners are removed from the references they were
     * added to.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each field holds the object from the latest onCreateView, so each view creation is
        // matched by exactly one release here.
        normalAdapter.cleanup();
        heightsAdapter.cleanup();
        placesAdapter.cleanup();
        userRef.removeEventListener(userListener);
        postsRef.removeEventListener(postsListener);
        followersRef.removeEventListener(followersListener);
        followingRef.removeEventListener(followingListener);
    }

    /**
     * Installs MultiDex with the host activity before any view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MultiDex.install(getActivity());
    }

    /**
     * Repaints the tab icons from selectedTab when the fragment returns to the foreground. The
     * list visibility and empty-label text are not touched here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Values other than 0, 1 and 2 match no case and leave the icons as they are.
        switch (selectedTab) {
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
