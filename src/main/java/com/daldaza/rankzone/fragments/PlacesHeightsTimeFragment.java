/*
 * Lists the height posts of the place named in places.place, ordered by each index entry's child
 * "t". Post keys come from places/<place>/posts/heights, and a FirebaseIndexRecyclerAdapter loads
 * each key's data from posts/heights/<key> and binds it to a posts_handler card. A separate value
 * listener on the index node shows the empty-state text when the node does not exist. Both
 * listeners are attached in onCreateView and removed in onDestroyView.
 */
package com.daldaza.rankzone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.places;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class PlacesHeightsTimeFragment extends Fragment {

    /**
     * Static, so other classes can reach the list; it is reassigned each time the view is created.
     */
    public static RecyclerView heightsTimeList;
    private DatabaseReference placePostsRef;
    private FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.places_heights_time, container, false);
        // Read once from a static field of places, so that value must be set before this view is
        // created; later changes do not move the query.
        final String place = places.place;
        assert place != null;
        RelativeLayout relativeLayout = view.findViewById(R.id.Places_Heights_Time_RL);
        if(Locale.getDefault().getLanguage().equals("ar"))
            relativeLayout.setRotation(180);
        heightsTimeList = view.findViewById(R.id.Places_Heights_Time_RV);
        // With no item animator, rows change in place without animation when data arrives.
        heightsTimeList.setItemAnimator(null);
        final TextView emptyText = view.findViewById(R.id.Places_Heights_Time_TV);
        heightsTimeList.setHasFixedSize(true);
        heightsTimeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Index node whose children are post keys; the adapter sorts them by their child "t" in
        // Firebase's ascending order.
        placePostsRef = FirebaseDatabase.getInstance().getReference().child("places").child(place).child("posts").child("heights");
        DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        // The adapter takes the key list from the ordered index query and reads each post from
        // postsHeightsRef under the same key.
        adapter = new
                FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                        retrieve_data.class,
                        R.layout.posts_handler_view,
                        posts_handler.class,
                        placePostsRef.orderByChild("t"), postsHeightsRef) {
                    @Override
                    protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                        // The key of the index entry at this position, which is also the post's
                        // key under posts/heights.
                        final String postKey = getRef(position).getKey();

                        // The time line is filled from the h value before the shared card fields;
                        // position passes the row index on to the card.
                        viewHolder.Card_View_Time(model.getH());
                        viewHolder.Card_View_Handler(model.getUid(),postKey,model.getL(),
                                model.getLL(),model.getT(),model.getD(),model.getP(),
                                model.getH(),position,model.getTm());
                    }
                };
        heightsTimeList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Watches the whole index node only for existence. It receives the full node again on
        // every change, and a node with no children does not exist, so the empty text is shown.
        emptyListener = placePostsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists())
                    emptyText.setVisibility(TextView.VISIBLE);
                else
                    emptyText.setVisibility(TextView.GONE);
            }

            // Errors are ignored, leaving the empty text as it was last set.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter's database listeners; together with the next line, this stops
        // updates reaching a view that no longer exists.
        adapter.cleanup();
        placePostsRef.removeEventListener(emptyListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());
    }
}
