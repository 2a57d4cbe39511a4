package com.daldaza.rankzone.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.search_users;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

public class MostActiveFragment extends android.support.v4.a.i {

    /**
     * Public and static, so it holds the list from the most recently created view.
     */
    public static RecyclerView mostActiveRecycler;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.most_active, container, false);

        DatabaseReference postsRef = FirebaseDatabase.a().b().a("posts").a("heights");
        // Keys come from most_active/heights, and each post's data is then read from posts/heights
        // by key.
        DatabaseReference mostActiveRef = FirebaseDatabase.a().b().a("most_active").a("heights");

        TextView searchUsers = rootView.findViewById(R.id.MA_Search);
        mostActiveRecycler = rootView.findViewById(R.id.MA_RV);
        // Item animations are off, so live updates to the index rebind rows without animation.
        mostActiveRecycler.setItemAnimator(null);

        final TextView emptyText = rootView.findViewById(R.id.MA_TV);

        searchUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a(new Intent(m(), search_users.class));
            }
        });

        // Fixed size means the recycler's own size does not change with the number of rows.
        mostActiveRecycler.setHasFixedSize(true);
        mostActiveRecycler.setLayoutManager(new LinearLayoutManager(m()));

        FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(retrieve_data.class,
                R.layout.posts_handler_view, posts_handler.class, mostActiveRef.f(), postsRef) {
            @Override
            protected void a(posts_handler vh, retrieve_data pm, int position) {

                String post_key = g(position).d();

                // Shows a time, not a rank; the position is still passed to the handler.
                vh.Card_View_Time(pm.getH());
                vh.Card_View_Handler(pm.getUid(), post_key, pm.getL(), pm.getLL(),
                        pm.getT(), pm.getD(), pm.getP(), pm.getH(), position, pm.getTm());
            }
        };

        mostActiveRecycler.setAdapter(adapter);

        adapter.c();

        // The empty text follows posts/heights, not the most_active index the rows come from. A
        // cancelled read leaves it unchanged.
        postsRef.a(new ValueEventListener() {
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
