/*
 * Displays every post under posts/heights as a live list, sorted ascending by child "h", and uses
 * the row position as its rank. A FirebaseRecyclerAdapter reads that query directly rather than
 * joining through an index node. A value listener on the same node shows an empty-state text when
 * the node holds no data. onCreateView starts both listeners and onDestroyView removes them;
 * globalRecycler is exposed statically so PostsFragment can scroll it back to the top.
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
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class GlobalFragment extends android.support.v4.app.Fragment {

    /**
     * Replaced on each onCreateView; PostsFragment scrolls it to position 0 when the global tab is
     * reselected.
     */
    public static RecyclerView globalRecycler;
    /**
     * Kept as a field because onDestroyView needs the same reference to remove emptyListener.
     */
    private DatabaseReference postsHeightsRef;
    private FirebaseRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.global, container, false);

        postsHeightsRef = FirebaseDatabase.getInstance().getReference("posts").child("heights");

        RelativeLayout relativeLayout = rootView.findViewById(R.id.Global_RL);
        String lang = Locale.getDefault().getLanguage();
        // The rotation applies only when the default language code is exactly "ar".
        if(lang.equals("ar")){
            relativeLayout.setRotation(180);
        }

        // Final so the anonymous value listener below can change its visibility.
        final TextView emptyText = rootView.findViewById(R.id.Global_TV);

        globalRecycler = rootView.findViewById(R.id.Global_RV);
        // No animator, so the notifyDataSetChanged calls from onChildChanged redraw rows without
        // change animations.
        globalRecycler.setItemAnimator(null);

        // Fixed size means adapter updates do not make the RecyclerView re-measure itself.
        globalRecycler.setHasFixedSize(true);
        globalRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new FirebaseRecyclerAdapter<retrieve_data, posts_handler>(retrieve_data.class,
                R.layout.posts_handler_view, posts_handler.class, postsHeightsRef.orderByChild("h")) {
            // The rank comes from the row's position, so every row is drawn again after a change
            @Override
            protected void onChildChanged(ChangeEventListener.EventType type, int index, int oldIndex) {
                notifyDataSetChanged();
            }

            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {

                // Key of the child of posts/heights shown in this row.
                String postKey = getRef(position).getKey();

                // The rank is the zero-based position in ascending "h" order: the post with the
                // smallest h gets 0, the next gets 1.
                viewHolder.Card_View_Rank(position);
                viewHolder.Card_View_Handler(model.getUid(), postKey, model.getL(), model.getLL(),
                        model.getT(), model.getD(), model.getP(), model.getH(), position, model.getTm());
            }
        };

        globalRecycler.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        emptyListener = postsHeightsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A posts/heights node with no children does not exist in the database, and that
                // is the only case in which the empty text shows.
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
        // Stops the adapter's query listener; together with the removal below, no callback reaches
        // the destroyed view.
        adapter.cleanup();
        postsHeightsRef.removeEventListener(emptyListener);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());

    }
}
