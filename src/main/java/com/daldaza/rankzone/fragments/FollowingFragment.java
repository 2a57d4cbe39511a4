package com.daldaza.rankzone.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class FollowingFragment extends android.support.v4.a.i {

    /**
     * Static so PostsFragment can scroll it back to the first row when its tab is reselected. It
     * holds the list from the most recently created view.
     */
    public static RecyclerView followingRecycler;
    private TextView emptyText;


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.following, container, false);


        FirebaseUser user = FirebaseAuth.getInstance().a(); assert user != null;

        // This is the signed-in user's index of followed posts. The adapter takes row keys from
        // here and reads each post's data from posts/heights.
        DatabaseReference following_posts = FirebaseDatabase.a().b().a("following_posts").a(user.a())
                .a("posts").a("heights");

        DatabaseReference dbref = FirebaseDatabase.a().b().a("posts").a("heights");

        RelativeLayout relativeLayout = rootView.findViewById(R.id.Following_RL);
        String lang = Locale.getDefault().getLanguage();
        // Only the Arabic language code triggers the 180-degree rotation; every other locale keeps
        // the default orientation.
        if(lang.equals("ar")){
            relativeLayout.setRotation(180);
        }
        followingRecycler = rootView.findViewById(R.id.Following_RV);
        emptyText = rootView.findViewById(R.id.Following_TV);

        followingRecycler.setItemAnimator(null);
        followingRecycler.setHasFixedSize(true);
        followingRecycler.setLayoutManager(new LinearLayoutManager(m()));

        FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(retrieve_data.class,
                R.layout.posts_handler_view, posts_handler.class, following_posts.e("h"), dbref) {
            @Override
            protected void a(posts_handler vh, retrieve_data pm, int position) {


                String post_key = g(position).d();

                // Rank is derived from the row position, so it follows the order of the index
                // query.
                vh.Card_View_Rank(position);
                vh.Card_View_Handler(pm.getUid(), post_key, pm.getL(), pm.getLL(),
                        pm.getT(), pm.getD(), pm.getP(), pm.getH(), position, pm.getTm());
            }
        };

        followingRecycler.setAdapter(adapter);

        adapter.c();

        // The empty text watches the index node, so it updates on every change to this user's
        // followed entries. A cancelled read leaves it as it was.
        following_posts.a(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.a()){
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
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        android.support.e.a_2.a(m());

    }
}
