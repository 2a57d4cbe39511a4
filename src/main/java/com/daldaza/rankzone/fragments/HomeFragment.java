/*
 * Builds the home screen: a header that loads the user's photo and opens the posting or profile
 * screens, above a live feed from following_posts/<uid>/posts/heights. The feed's keys are sorted
 * ascending by child "t", and a FirebaseIndexRecyclerAdapter joins each one to its post in
 * posts/heights. The list sits inside a NestedScrollView, which does the scrolling and is
 * published statically so PostsFragment can reset it. onCreateView registers the adapter and an
 * empty-state listener, and onDestroyView releases both.
 */
package com.daldaza.rankzone.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.share_post_tabs;
import com.daldaza.rankzone.activities.user_profile;
import com.daldaza.rankzone.others.circle_view;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class HomeFragment extends android.support.v4.app.Fragment {

    /**
     * Scroll container for the whole screen; reassigned on each onCreateView and reset to (0,0) by
     * PostsFragment when the home tab is reselected.
     */
    public static NestedScrollView scrollView;
    /**
     * Held as a field so onDestroyView removes emptyListener from the same node it was added to.
     */
    private DatabaseReference followingPostsRef;
    private FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.home, container, false);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-in user is required: its uid picks both the feed and the header's user record.
        assert user != null;

        DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        followingPostsRef = FirebaseDatabase.getInstance().getReference().child("following_posts").child(user.getUid())
                .child("posts").child("heights");

        // Header wiring runs before the list setup and starts its own one-time read of
        // users/<uid>.
        setupHeader(user.getUid(),rootView);

        CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.Home_CL);

        scrollView = rootView.findViewById(R.id.Home_NSV);

        String lang = Locale.getDefault().getLanguage();
        // Only the language code "ar" rotates the coordinator layout, and with it the header and
        // the list, by 180 degrees.
        if(lang.equals("ar")){
            coordinatorLayout.setRotation(180);
        }

        RecyclerView homeRecycler = rootView.findViewById(R.id.Home_RV);
        final TextView emptyText = rootView.findViewById(R.id.Home_TV);

        homeRecycler.setItemAnimator(null);

        // The list is not fixed size and does not scroll itself: it grows with its content, and
        // the enclosing NestedScrollView scrolls it together with the header.
        homeRecycler.setHasFixedSize(false);
        homeRecycler.setNestedScrollingEnabled(false);
        homeRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Unlike the global and following lists, the index is ordered by "t" and onChildChanged is
        // not overridden, so the library's default per-row change handling applies.
        adapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(retrieve_data.class,
                R.layout.posts_handler_view, posts_handler.class, followingPostsRef.orderByChild("t"), postsHeightsRef) {
            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {

                String postKey = getRef(position).getKey();

                // Passes getH to Card_View_Time instead of passing the position to Card_View_Rank
                // as the ranked lists do.
                viewHolder.Card_View_Time(model.getH());
                viewHolder.Card_View_Handler(model.getUid(), postKey, model.getL(), model.getLL(),
                        model.getT(), model.getD(), model.getP(), model.getH(), position, model.getTm());
            }
        };

        homeRecycler.setAdapter(adapter);

        adapter.notifyDataSetChanged();


        emptyListener = followingPostsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The empty text shows only when the user's feed node has no children, because
                // such a node does not exist.
                if(!dataSnapshot.exists()){
                    emptyText.setVisibility(View.VISIBLE);
                }else{
                    emptyText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter's listeners, then the empty-state listener; the header's
        // single-value read removes itself after its first result.
        adapter.cleanup();
        followingPostsRef.removeEventListener(emptyListener);
    }

    /**
     * Wires the header: the photo comes from users/uid/p, a photo click opens the profile for uid,
     * and the other three views open share_post_tabs.
     */
    private void setupHeader(final String uid, View rootView) {

        TextView mainText = rootView.findViewById(R.id.SPV_MainText);

        final circle_view userPhoto = rootView.findViewById(R.id.SPV_UserPhoto);

        TextView photoRequest = rootView.findViewById(R.id.SPV_Photo_Request);

        TextView textRequest = rootView.findViewById(R.id.SPV_Text_Request);

        // One-time read: a later change to users/<uid>/p does not reload the photo while this view
        // lives.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid)
        .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Only child "p" of the user record is used, and it is taken as the photo URL.
                final String url = (String) dataSnapshot.child("p").getValue();

                // Load the photo with the offline policy first, then retry without it on error
                Picasso.with(getActivity()).load(url)
                .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.user)
                .fit().centerCrop().into(userPhoto, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError() {
                        // Second attempt with the default network policy, reached when the offline
                        // load fails. It has no callback, so if it also fails the placeholder
                        // stays.
                        Picasso.with(getActivity()).load(url).placeholder(R.drawable.user)
                        .fit().centerCrop().into(userPhoto);}});}

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile screen receives the uid under the extra key "uid".
                Intent i = new Intent(getActivity(), user_profile.class);
                i.putExtra("uid", uid);
                startActivity(i);
            }
        });

        mainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), share_post_tabs.class));
            }
        });

        photoRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same target as the main text, with no extras.
                startActivity(new Intent(getActivity(), share_post_tabs.class));
            }
        });

        textRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), share_post_tabs.class);
                // Only this entry adds the "text_mode" extra, whose value is also "text_mode"; the
                // other two open share_post_tabs without it.
                i.putExtra("text_mode", "text_mode");
                startActivity(i);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());
    }
}
