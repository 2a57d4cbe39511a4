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

import com.a.b.q;
import com.a.b.t;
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

public class HomeFragment extends android.support.v4.a.i {

    /**
     * Static so PostsFragment can scroll this page to the top on reselect, since the list inside
     * it does not scroll by itself.
     */
    public static NestedScrollView scrollView;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.home, container, false);

        FirebaseUser user = FirebaseAuth.getInstance().a();
        assert user != null;

        DatabaseReference correctRef = FirebaseDatabase.a().b().a("posts").a("heights");
        // Keys come from the signed-in user's following index, and each post's data is loaded from
        // posts/heights by that key.
        DatabaseReference followingRef = FirebaseDatabase.a().b().a("following_posts").a(user.a())
                .a("posts").a("heights");

        // The header reads users/<uid>, and the same uid is passed to the profile screen on photo
        // click.
        setupHeader(user.a(),rootView);

        CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.Home_CL);

        scrollView = rootView.findViewById(R.id.Home_NSV);

        String lang = Locale.getDefault().getLanguage();
        if(lang.equals("ar")){
            coordinatorLayout.setRotation(180);
        }

        RecyclerView homeRecycler = rootView.findViewById(R.id.Home_RV);
        final TextView textView = rootView.findViewById(R.id.Home_TV);

        homeRecycler.setItemAnimator(null);

        homeRecycler.setHasFixedSize(true);
        // Nested scrolling is off so the outer NestedScrollView does all the scrolling. That is
        // why reselect scrolls the scroll view and not the recycler.
        homeRecycler.setNestedScrollingEnabled(false);
        homeRecycler.setLayoutManager(new LinearLayoutManager(m()));

        FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(retrieve_data.class,
                R.layout.posts_handler_view, posts_handler.class, followingRef.e("t"), correctRef) {
            @Override
            protected void a(posts_handler vh, retrieve_data pm, int position) {

                String post_key = g(position).d();

                // Shows a time rather than a rank, unlike the global and following lists.
                vh.Card_View_Time(pm.getH());
                vh.Card_View_Handler(pm.getUid(), post_key, pm.getL(), pm.getLL(),
                        pm.getT(), pm.getD(), pm.getP(), pm.getH(), position, pm.getTm());
            }
        };

        homeRecycler.setAdapter(adapter);

        adapter.c();


        // The empty text follows the following index; a cancelled read leaves it unchanged.
        followingRef.a(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.a()){
                    textView.setVisibility(View.VISIBLE);
                }else{
                    textView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return rootView;
    }

    /**
     * Wires the header: the photo comes from users/UID/p, a photo click opens the profile for UID,
     * and the other three views open share_post_tabs.
     */
    private void setupHeader(final String UID, View v) {

        TextView mainText = v.findViewById(R.id.SPV_MainText);

        final circle_view userPhoto = v.findViewById(R.id.SPV_UserPhoto);

        TextView photo_r = v.findViewById(R.id.SPV_Photo_Request);

        TextView text_r = v.findViewById(R.id.SPV_Text_Request);

        FirebaseDatabase.a().b().a("users").a(UID)
        .b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                final String url = (String) dataSnapshot.a("p").b();

                // Load the photo with the offline policy first, then retry without it on error
                t i = t.a(m());
                i.a(url)
                .a(q.OFFLINE).a(R.drawable.user)
                .a().d().a(userPhoto, new com.a.b.e_2() {
                    @Override
                    public void a() {}

                    @Override
                    public void b() {
                        // This retry passes no callback, so a second failure is not retried again.
                        t i = t.a(m());
                        i.a(url).a(R.drawable.user)
                        .a().d().a(userPhoto);}});}

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(m(), user_profile.class);
                i.putExtra("uid", UID);
                a(i);
            }
        });

        mainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a(new Intent(m(), share_post_tabs.class));
            }
        });

        photo_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a(new Intent(m(), share_post_tabs.class));
            }
        });

        text_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this entry adds text_mode; the main text and photo request open the same
                // screen without it.
                Intent i = new Intent(m(), share_post_tabs.class);
                i.putExtra("text_mode", "text_mode");
                a(i);
            }
        });
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        android.support.e.a_2.a(m());
    }
}
