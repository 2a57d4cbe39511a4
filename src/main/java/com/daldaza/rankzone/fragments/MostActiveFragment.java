/*
 * Lists posts in the order of the most_active/heights index and offers a button that opens user
 * search. The index keys are sorted ascending by their own values, and a
 * FirebaseIndexRecyclerAdapter joins each key to its post in posts/heights. An empty-state text
 * follows a separate listener on posts/heights. Both listeners are added in onCreateView and
 * removed in onDestroyView, and mostActiveRecycler is kept in a public static field.
 */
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

public class MostActiveFragment extends android.support.v4.app.Fragment {

    public static RecyclerView mostActiveRecycler;
    /**
     * Held for onDestroyView, which must remove emptyListener from this same node.
     */
    private DatabaseReference postsHeightsRef;
    private FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.most_active, container, false);

        postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        // Index node only: the values of its children set the order, and their keys are looked up
        // in posts/heights.
        DatabaseReference mostActiveRef = FirebaseDatabase.getInstance().getReference().child("most_active").child("heights");

        TextView searchUsers = rootView.findViewById(R.id.MA_Search);
        mostActiveRecycler = rootView.findViewById(R.id.MA_RV);
        mostActiveRecycler.setItemAnimator(null);

        final TextView emptyText = rootView.findViewById(R.id.MA_TV);

        searchUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), search_users.class));
            }
        });

        mostActiveRecycler.setHasFixedSize(true);
        mostActiveRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // orderByValue sorts the index keys by their stored values in ascending order, so a key
        // with value 1 comes before one with value 5.
        adapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(retrieve_data.class,
                R.layout.posts_handler_view, posts_handler.class, mostActiveRef.orderByValue(), postsHeightsRef) {
            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {

                String postKey = getRef(position).getKey();

                // Shows getH through Card_View_Time, as the home feed does, instead of a
                // position-based rank.
                viewHolder.Card_View_Time(model.getH());
                viewHolder.Card_View_Handler(model.getUid(), postKey, model.getL(), model.getLL(),
                        model.getT(), model.getD(), model.getP(), model.getH(), position, model.getTm());
            }
        };

        mostActiveRecycler.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Watches posts/heights rather than the most_active index, so the text shows only when
        // there are no posts at all, whatever the index holds.
        emptyListener = postsHeightsRef.addValueEventListener(new ValueEventListener() {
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
        // The adapter's listeners are released first, then the empty-state listener on the node it
        // was added to.
        adapter.cleanup();
        postsHeightsRef.removeEventListener(emptyListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());

    }
}
