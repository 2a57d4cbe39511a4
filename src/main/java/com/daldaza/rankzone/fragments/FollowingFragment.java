/*
 * Displays a live, ranked list of posts in the signed-in user's following feed. The list keys come
 * from following_posts/<uid>/posts/heights, sorted ascending by child "h". A
 * FirebaseIndexRecyclerAdapter loads each post's data from posts/heights under the same key. A
 * separate value listener on the index node toggles an empty-state text. Both the adapter and that
 * listener start in onCreateView and must be released in onDestroyView, and followingRecycler is
 * published statically so PostsFragment can scroll it to the top.
 */
package com.daldaza.rankzone.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class FollowingFragment extends android.support.v4.app.Fragment {

    /**
     * Static so PostsFragment's tab reselect handler can reach it; each onCreateView replaces it
     * with the list of the newest view.
     */
    public static RecyclerView followingRecycler;
    private TextView emptyText;
    private DatabaseReference followingPostsRef;
    private FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.following, container, false);


        // A signed-in user is required here: its uid selects the feed, and getUid is called on it
        // directly.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser(); assert user != null;

        followingPostsRef = FirebaseDatabase.getInstance().getReference().child("following_posts").child(user.getUid())
                .child("posts").child("heights");

        DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");

        RelativeLayout relativeLayout = rootView.findViewById(R.id.Following_RL);
        String lang = Locale.getDefault().getLanguage();
        // Only the "ar" language code rotates the whole layout by 180 degrees; every other
        // language leaves it as inflated.
        if(lang.equals("ar")){
            relativeLayout.setRotation(180);
        }
        followingRecycler = rootView.findViewById(R.id.Following_RV);
        emptyText = rootView.findViewById(R.id.Following_TV);

        // With no item animator, the full redraws from onChildChanged happen without change
        // animations.
        followingRecycler.setItemAnimator(null);
        followingRecycler.setHasFixedSize(true);
        followingRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(retrieve_data.class,
                R.layout.posts_handler_view, posts_handler.class, followingPostsRef.orderByChild("h"), postsHeightsRef) {
            // The rank comes from the row's position, so every row is drawn again after a change
            @Override
            protected void onChildChanged(ChangeEventListener.EventType type, int index, int oldIndex) {
                notifyDataSetChanged();
            }

            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {


                // The index and the data share the same key, so this is the post's key under
                // posts/heights.
                String postKey = getRef(position).getKey();

                // The zero-based adapter position goes to Card_View_Rank; when a post's "h"
                // changes its order, the post moves to a new position and gets the new value.
                viewHolder.Card_View_Rank(position);
                viewHolder.Card_View_Handler(model.getUid(), postKey, model.getL(), model.getLL(),
                        model.getT(), model.getD(), model.getP(), model.getH(), position, model.getTm());
            }
        };

        followingRecycler.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Watches the same index node as the adapter. A node with no children does not exist in
        // the database, so the empty text shows only then, and any post hides it.
        emptyListener = followingPostsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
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
        // The adapter's database listeners are released first, then the empty-state listener;
        // without both, callbacks would keep arriving for a destroyed view.
        adapter.cleanup();
        followingPostsRef.removeEventListener(emptyListener);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());

    }
}
