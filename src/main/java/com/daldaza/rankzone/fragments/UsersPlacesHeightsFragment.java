/*
 * Lists one user's height posts at one place, taking the user id and place name from static fields
 * of users_places. Post keys come from users posts/<userId>/heights/places/<placeName>/posts,
 * sorted by their child "h", and a FirebaseIndexRecyclerAdapter loads each post from
 * posts/heights/<key> and binds it to a posts_handler card. Any change to the list redraws every
 * row. A value listener on the index node switches the empty-state text, and both listeners are
 * removed in onDestroyView.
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

import com.firebase.ui.database.ChangeEventListener;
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

public class UsersPlacesHeightsFragment extends Fragment {

    /**
     * Static, so other classes can reach the list; it is reassigned each time the view is created.
     */
    public static RecyclerView usersHeightsList;
    private DatabaseReference userPlacePostsRef;
    private FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler> adapter;
    private ValueEventListener emptyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.users_places_heights, container, false);
        // Both values are read once here, so they must be set on users_places before this view is
        // created; later changes do not move the query.
        final String placeName = users_places.placeName;
        final String userId = users_places.userId;
        assert placeName != null;
        assert userId != null;
        RelativeLayout relativeLayout = view.findViewById(R.id.Users_Places_Heights_RL);
        if(Locale.getDefault().getLanguage().equals("ar"))
            relativeLayout.setRotation(180);
        usersHeightsList = view.findViewById(R.id.Users_Places_Heights_RV);
        usersHeightsList.setItemAnimator(null);
        final TextView emptyText = view.findViewById(R.id.Users_Places_Heights_TV);
        usersHeightsList.setHasFixedSize(true);
        usersHeightsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Index of this user's posts at this place; the node name "users posts" contains a space
        // and must match the database path exactly.
        userPlacePostsRef = FirebaseDatabase.getInstance().getReference().child("users posts")
                .child(userId).child("heights").child("places").child(placeName).child("posts");
        // The same post store the place lists read from; entries are looked up there by the keys
        // of the index.
        DatabaseReference postsHeightsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        // Ordered by "h", so rows follow the height values in ascending order and position 0 holds
        // the entry with the lowest h.
        adapter = new
                FirebaseIndexRecyclerAdapter<retrieve_data, posts_handler>(
                        retrieve_data.class,
                        R.layout.posts_handler_view,
                        posts_handler.class,
                        userPlacePostsRef.orderByChild("h"), postsHeightsRef) {
                    // The rank comes from the row's position, so every row is drawn again after a change
                    @Override
                    protected void onChildChanged(ChangeEventListener.EventType type, int index, int oldIndex) {
                        // For example, a post that sorts into index 0 shifts every other row down
                        // by one, and this call rebinds all of them with their new positions.
                        notifyDataSetChanged();
                    }

                    @Override
                    protected void populateViewHolder(posts_handler viewHolder, retrieve_data model, int position) {
                        final String postKey = getRef(position).getKey();

                        // This list makes no Card_View_Time call; only the shared card fields and
                        // the row position are bound.
                        viewHolder.Card_View_Handler(model.getUid(),postKey,model.getL(),
                                model.getLL(),model.getT(),model.getD(),model.getP(),
                                model.getH(),position,model.getTm());
                    }
                };
        usersHeightsList.setAdapter(adapter);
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
