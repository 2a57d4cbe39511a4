/*
 * Lists the posts recorded for one place, ranked by their "h" values, with a label shown when the
 * place has none. The place name is read from a static field of the places activity when the view
 * is created. An index adapter takes its keys from places/<place>/posts/heights and its row data
 * from posts/heights. onDestroyView releases that adapter and the label's listener.
 */
package com.daldaza.rankzone.fragments;

import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.ChangeEventListener;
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

public class PlacesHeightsFragment extends Fragment {

    /**
     * Static and reassigned on each onCreateView, so it refers to the list of the most recently
     * created view.
     */
    public static RecyclerView placesHeightsList;
    private DatabaseReference placePostsRef;
    private FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.places_heights, container, false);

        // The place comes from the static field places.place and must be set before this fragment
        // builds its view. When it is null, child(place) fails.
        String place = places.place;
        assert place != null;
        final RelativeLayout relativeLayout = view.findViewById(R.id.Places_Heights_RL);

        // For the "ar" language, the whole root layout is rotated by 180 degrees. No other locale
        // changes it.
        if (Locale.getDefault().getLanguage().equals("ar"))
            relativeLayout.setRotation(180);

        placesHeightsList = view.findViewById(R.id.Places_Heights_RV);
        // With no item animator, the full redraw in onChildChanged happens without animations.
        placesHeightsList.setItemAnimator(null);
        final TextView emptyText = view.findViewById(R.id.Places_Heights_TV);

        placesHeightsList.setHasFixedSize(true);
        placesHeightsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Index node for this place. Its keys are post keys that exist under posts/heights.
        placePostsRef = FirebaseDatabase.getInstance().getReference().child("places").child(place).child("posts").child("heights");
        DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");

        // Row keys come from places/<place>/posts/heights through the query built with orderByChild("h").
        // Each row's data is read from posts/heights under the same key.
        adapter = new FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                retrieve_data.class,
                R.layout.posts_handler_view,
                posts_handler.class,
                placePostsRef.orderByChild("h"),
                postsHeightsRef) {

            // The rank comes from the row's position, so every row is drawn again after a change
            @Override
            protected void onChildChanged(ChangeEventListener.EventType type, int index, int oldIndex) {
                notifyDataSetChanged();
            }

            @Override
            protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                // The key comes from the place's index node, and the position is passed on with
                // it.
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

        placesHeightsList.setAdapter(adapter);

        // The adapter already listens from construction, and this call makes the attached list
        // redraw.
        adapter.notifyDataSetChanged();

        // The empty label watches the same index node as the adapter, not the data node. It
        // follows exists() of each snapshot and keeps its last state on cancellation.
        emptyListener = placePostsRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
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
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter's listeners and removes the empty-label listener from the same
        // reference it was added to.
        adapter.cleanup();
        placePostsRef.removeEventListener(emptyListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs MultiDex with the host activity before the view is created.
        MultiDex.install(getActivity());
    }
}
