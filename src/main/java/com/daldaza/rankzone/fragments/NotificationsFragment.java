/*
 * Shows the signed-in user's notifications from notifications/<uid> as a list ordered by "t", with
 * a label that appears when the node has no children. The list adapter and the empty-label
 * listener are created in onCreateView and both released in onDestroyView.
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
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.notifications_handler;
import com.daldaza.rankzone.others.retrieve_data;

public class NotificationsFragment extends Fragment {

    /**
     * Static and reassigned on each onCreateView, so it refers to the list of the most recently
     * created view.
     */
    public static RecyclerView notificationsList;
    private DatabaseReference notificationsRef;
    private FirebaseRecyclerAdapter<retrieve_data, notifications_handler> adapter;
    private ValueEventListener emptyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.notifications, container, false);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-in user is required. With assertions disabled, a null user fails at
        // currentUser.getUid() on the next line.
        assert currentUser != null;
        notificationsRef = FirebaseDatabase.getInstance().getReference().child("notifications").child(currentUser.getUid());
        final TextView emptyText = view.findViewById(R.id.NN_TV);
        notificationsList = view.findViewById(R.id.NN_RV);

        // With no item animator, rows change without animations. The fixed-size flag lets the list
        // skip re-measuring itself when its rows change.
        notificationsList.setItemAnimator(null);
        notificationsList.setHasFixedSize(true);
        notificationsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Rows come straight from notifications/<uid> through the query built with orderByChild("t"), and
        // each row's data sits under that node.
        adapter = new FirebaseRecyclerAdapter<retrieve_data, notifications_handler>(
                retrieve_data.class,
                R.layout.notifications_handler_view,
                notifications_handler.class,
                notificationsRef.orderByChild("t")) {

            @Override
            protected void populateViewHolder(notifications_handler viewHolder, retrieve_data model, int position) {
                // The notification's own key under notifications/<uid> is passed along with the
                // model's fields.
                final String notificationKey = getRef(position).getKey();

                viewHolder.Notifications_View(model.getUid(),
                        model.getD(),
                        model.getK(),
                        notificationKey,
                        model.getT(),
                        model.getS());
            }
        };

        notificationsList.setAdapter(adapter);

        // The adapter starts listening as soon as it is constructed, and this call makes the list
        // redraw once it is attached.
        adapter.notifyDataSetChanged();

        // The empty label uses its own listener on the unordered node, separate from the adapter.
        // It follows exists() of each snapshot, and on cancellation it keeps its last state.
        emptyListener = notificationsRef.addValueEventListener(new ValueEventListener() {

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
        // Stops the adapter's query listener and removes the empty-label listener. Both were
        // attached in onCreateView, so they are released together here.
        adapter.cleanup();
        notificationsRef.removeEventListener(emptyListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs MultiDex with the host activity before the view is created.
        MultiDex.install(getActivity());
    }
}
