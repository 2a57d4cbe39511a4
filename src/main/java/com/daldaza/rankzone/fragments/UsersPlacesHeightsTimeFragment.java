/*
 * Lists one user's height posts at one place in the order of each index entry's child "t", taking
 * the user id and place name from static fields of users_places. Post keys come from users
 * posts/<userId>/heights/places/<placeName>/posts, and a FirebaseIndexRecyclerAdapter loads each
 * post from posts/heights/<key> into a posts_handler card that also gets a time line. A value
 * listener on the index node switches the empty-state text. Both listeners are removed in
 * onDestroyView.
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
import com.daldaza.rankzone.activities.users_places;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class UsersPlacesHeightsTimeFragment extends Fragment {

    /**
     * Static, so other classes can reach the list; it is reassigned each time the view is created.
     */
    public static RecyclerView usersHeightsTimeList;
    private DatabaseReference userPlacePostsRef;
    private FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.users_places_heights_time, container, false);
        // Both values are read once here, so they must be set on users_places before this view is
        // created.
        final String placeName = users_places.placeName;
        final String userId = users_places.userId;
        assert placeName != null;
        assert userId != null;
        RelativeLayout relativeLayout = view.findViewById(R.id.Users_Places_Heights_Time_RL);
        if(Locale.getDefault().getLanguage().equals("ar"))
            relativeLayout.setRotation(180);
        usersHeightsTimeList = view.findViewById(R.id.Users_Places_Heights_Time_RV);
        usersHeightsTimeList.setItemAnimator(null);
        final TextView emptyText = view.findViewById(R.id.Users_Places_Heights_Time_TV);
        usersHeightsTimeList.setHasFixedSize(true);
        usersHeightsTimeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The same index node the height-ordered list reads; only the sort key differs.
        userPlacePostsRef = FirebaseDatabase.getInstance().getReference().child("users posts")
                .child(userId).child("heights").child("places").child(placeName).child("posts");
        DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        // Sorted by "t" in Firebase's ascending order. Unlike the height-ordered list,
        // onChildChanged is not overridden, so the adapter's own per-row notifications apply.
        adapter = new
                FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                        retrieve_data.class,
                        R.layout.posts_handler_view,
                        posts_handler.class,
                        userPlacePostsRef.orderByChild("t"), postsHeightsRef) {
                    @Override
                    protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                        // The index entry's key, used as the post's key under posts/heights.
                        final String postKey = getRef(position).getKey();

                        // The time line is filled from the h value before the shared card fields
                        // are bound.
                        viewHolder.Card_View_Time(model.getH());
                        viewHolder.Card_View_Handler(model.getUid(),postKey,model.getL(),
                                model.getLL(),model.getT(),model.getD(),model.getP(),
                                model.getH(),position,model.getTm());
                    }
                };
        usersHeightsTimeList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Shows the empty text while the index node does not exist and hides it otherwise; the
        // full node is delivered again on every change.
        emptyListener = userPlacePostsRef.addValueEventListener(new ValueEventListener() {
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
        userPlacePostsRef.removeEventListener(emptyListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());
    }
}
