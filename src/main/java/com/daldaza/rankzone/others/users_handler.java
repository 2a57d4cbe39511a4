/*
 * Displays one user per RecyclerView row and lets the signed-in user follow or unfollow that user.
 * The constructor resolves views, database references and a reusable confirm dialog, and each bind
 * through Users_Handler reuses them. A bind adjusts the row for the hosting activity, watches the
 * current user's following list to style the follow button, reads the user's profile once, and
 * sets the follow and open-profile click handlers. The holder keeps state across binds: the active
 * follow listener, the highlight flag and the pending-click flag. Following writes mirrored
 * entries under following and followers, plus a notification for the followed user; unfollowing
 * removes all three.
 */
package com.daldaza.rankzone.others;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.my_search_followers;
import com.daldaza.rankzone.activities.my_search_following;
import com.daldaza.rankzone.activities.search_followers;
import com.daldaza.rankzone.activities.search_following;
import com.daldaza.rankzone.activities.search_users;
import com.daldaza.rankzone.activities.user_profile;

import java.util.HashMap;
import java.util.Locale;

/**
 * RecyclerView row holder; call the constructor once per inflated row, then Users_Handler on each
 * bind.
 */
@Keep
public class users_handler extends RecyclerView.ViewHolder {

    private TextView mUserUsername;
    private TextView mUserFullName;
    private TextView mUserFollow;

    /**
     * Avatar view, filled by Picasso from the user's "p" value.
     */
    private circle_view mUserPhoto;

    /**
     * Root-level references to the users, following, followers and notifications nodes, created
     * once per holder.
     */
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mDatabaseFollowing;
    private DatabaseReference mDatabaseFollowers;
    private DatabaseReference mDatabaseNotifications;

    /**
     * Captured at construction, so every bind acts for the user who was signed in when this holder
     * was created.
     */
    private FirebaseUser mCurrentUser;

    private View mView;

    private RelativeLayout mUsersRL;

    private RelativeLayout mUser_Main_RL;

    /**
     * Starts true and is set false by the first delayed reset that runs; nothing sets it back, so
     * a holder can play the highlight only within its first three seconds.
     */
    private boolean mAnim = true;

    private TextView mAlert_No;
    private TextView mAlert_Yes;
    private TextView mAlert_Text;

    /**
     * Set by a follow-button click and cleared once that click's read has acted.
     */
    private boolean mProcessFollowing;

    /**
     * One dialog per holder, reused for every unfollow confirmation; its Yes and No handlers are
     * replaced on each use.
     */
    private AlertDialog mAlertDialog;

    // The follow-state listener of the user this holder shows now, removed when it is bound again.
    private ValueEventListener mFollowListener;


    public users_handler(View itemView) {
        super(itemView);

        mView = itemView;

        mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();

        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("users");
        mDatabaseUsers.keepSynced(true);
        mDatabaseNotifications = FirebaseDatabase.getInstance().getReference().child("notifications");
        mDatabaseFollowing = FirebaseDatabase.getInstance().getReference().child("following");
        mDatabaseFollowers = FirebaseDatabase.getInstance().getReference().child("followers");

        mUserPhoto = mView.findViewById(R.id.UserPhoto);
        mUserUsername = mView.findViewById(R.id.UsersUsername);
        mUserFullName = mView.findViewById(R.id.UsersFullName);
        mUserFollow = mView.findViewById(R.id.UsersFollow);

        mUser_Main_RL = mView.findViewById(R.id.User_Main_RL);

        mUsersRL = mView.findViewById(R.id.UsersRL);

        // Inflated with a null root because the layout is handed to the dialog, not attached to a
        // parent.
        View alertLayout = LayoutInflater.from(mView.getContext()).inflate(R.layout.alert_dialog, null);

        mAlertDialog = new AlertDialog.Builder(mView.getContext()).create();
        mAlertDialog.setView(alertLayout);

        mAlert_Text = alertLayout.findViewById(R.id.alert_text);
        mAlert_Yes = alertLayout.findViewById(R.id.alert_yes);
        mAlert_No = alertLayout.findViewById(R.id.alert_no);
    }

    /**
     * Binds this row to the user with the given uid. A null uid leaves the row as it was. A
     * signed-in user is required, because mCurrentUser.getUid() is called without a null check.
     * highlightPosition selects the one row to highlight; a negative value highlights none.
     */
    public void Users_Handler(final String uid, int highlightPosition){

        // The whole bind is skipped for a null uid, so the row keeps its earlier content and
        // handlers.
        if(uid != null){

            // Highlight animation for the row at the given position, stopped after three seconds
            final ObjectAnimator animator = ObjectAnimator.ofObject(mUser_Main_RL,
                    "backgroundColor", new ArgbEvaluator(),
                    Color.parseColor("#f0f0f0"),
                    Color.parseColor("#ffffff"));

            // Posted on every bind whether or not this row is highlighted; after 3000 ms it stops
            // the animator, forces a white background and turns off mAnim for this holder.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animator.cancel();
                    mUser_Main_RL.setBackgroundColor(Color.parseColor("#ffffff"));
                    mAnim = false;
                }
            }, 3000);

            // The >= 0 test matters because getAdapterPosition() returns -1 when the holder has no
            // position; without it a highlightPosition of -1 would match such a row.
            if (highlightPosition >= 0 && this.getAdapterPosition() == highlightPosition && mAnim){
                animator.setDuration(3000);
                animator.start();
            }

            // Only on API 19 exactly; 8 dp becomes 16 px on a display with density 2.0, applied to
            // all four sides of the follow button.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                int dp = 8;
                int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp, mView.getResources().getDisplayMetrics());
                mUserFollow.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            }

            // The hosting activity decides how the row adapts. In search_users only the follow
            // button is hidden on the current user's own row.
            if(mView.getContext() instanceof search_users){

                if(uid.equals(mCurrentUser.getUid())){
                    mUserFollow.setVisibility(View.GONE);
                }else{
                    mUserFollow.setVisibility(View.VISIBLE);
                }
            }else if(mView.getContext() instanceof my_search_following | mView.getContext() instanceof my_search_followers){

                // Hide the current user's own row from the list
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                // A RecyclerView item cannot simply be skipped, so the current user's row is
                // collapsed to zero width and height; other rows get their normal size back
                // because holders are recycled.
                if(uid.equals(mCurrentUser.getUid())){
                    itemView.setVisibility(View.GONE);
                    params.height = 0;
                    params.width = 0;
                }else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    itemView.setVisibility(View.VISIBLE);
                }
                itemView.setLayoutParams(params);
            }else if(mView.getContext() instanceof search_following | mView.getContext() instanceof search_followers){

                // Hide the row of the profile whose list is shown
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                // Without a profile uid the bind stops here, before the follow state, profile data
                // and click handlers are set.
                if(user_profile.profileUid == null) {
                    return;
                }

                if(uid.equals(user_profile.profileUid)){
                    itemView.setVisibility(View.GONE);
                    params.height = 0;
                    params.width = 0;
                }else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    itemView.setVisibility(View.VISIBLE);
                }
                itemView.setLayoutParams(params);

                // Someone else's follower or following list may include the current user, whose
                // own button is hidden.
                if(uid.equals(mCurrentUser.getUid())){
                    mUserFollow.setVisibility(View.GONE);
                }else{
                    mUserFollow.setVisibility(View.VISIBLE);
                }
            }else{
                // Any other host only hides the follow button on the current user's own row.
                if(uid.equals(mCurrentUser.getUid())){
                    mUserFollow.setVisibility(View.GONE);
                }else{
                    mUserFollow.setVisibility(View.VISIBLE);
                }
            }

            // The previous bind's listener sits on the same path, so removing it first keeps only
            // one listener per holder; otherwise older listeners would keep restyling this button
            // for earlier users.
            if (mFollowListener != null) {
                mDatabaseFollowing.child(mCurrentUser.getUid()).removeEventListener(mFollowListener);
            }
            mDatabaseFollowing.child(mCurrentUser.getUid())
                    .addValueEventListener(mFollowListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The button shows "followed" when the current user's following node
                            // has a child keyed by this uid, and "follow" otherwise; it restyles
                            // live as that node changes.
                            if(dataSnapshot.hasChild(uid)){
                                mUserFollow.setBackgroundResource(R.drawable.filled_background);
                                mUserFollow.setTextColor(Color.parseColor("#ffffff"));
                                mUserFollow.setText(R.string.user_followed);
                            }else{
                                mUserFollow.setBackgroundResource(R.drawable.empty_background);
                                mUserFollow.setTextColor(Color.parseColor("#bdbdbd"));
                                mUserFollow.setText(R.string.user_follow);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


            // Read once per bind, so a recycled row gets no later update for an earlier user.
            mDatabaseUsers.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Profile fields are read from short keys: "u" username, "n" full name, "p"
                    // photo URL.
                    final String username = (String) dataSnapshot.child("u").getValue();
                    final String fullName = (String) dataSnapshot.child("n").getValue();
                    final String photo = (String) dataSnapshot.child("p").getValue();

                    mUserUsername.setText(username);
                    mUserFullName.setText(fullName);

                    // Try the cached image first, fall back to loading it from the network
                    Picasso.with(mView.getContext()).load(photo)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.drawable.user).fit().centerCrop().into(mUserPhoto,
                            new Callback() {
                                @Override
                                public void onSuccess() {

                                }
                                @Override
                                public void onError() {
                                    Picasso.with(mView.getContext()).load(photo)
                                            .placeholder(R.drawable.user).fit().centerCrop()
                                            .into(mUserPhoto);
                                }
                            });

                    // The click handler is set only after the profile read returns, so it captures
                    // this user's username for the dialog and toast.
                    mUserFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click reads the following entries once, so the follow write
                            // below does not come back as "already following". The flag lets
                            // that one delivery act.
                            mProcessFollowing = true;

                            mDatabaseFollowing.child(mCurrentUser.getUid())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if(mProcessFollowing){
                                                // Already following, so ask before unfollowing; the
                                                // Arabic locale gets its own question mark after the
                                                // username.
                                                if(dataSnapshot.hasChild(uid)){
                                                    mAlertDialog.show();
                                                    if(Locale.getDefault().getLanguage().equals("ar")){
                                                        mAlert_Text.setText(mView.getContext().getResources().getString(R.string.dis_follow) + " " + username + "؟");
                                                    }else{
                                                        mAlert_Text.setText(mView.getContext().getResources().getString(R.string.dis_follow) + " " + username + "?");
                                                    }

                                                    mAlert_No.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // hide() keeps the dialog object for the next
                                                            // confirmation instead of dismissing it.
                                                            mAlertDialog.hide();
                                                        }
                                                    });

                                                    mAlert_Yes.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            // Unfollowing removes the following entry, the
                                                            // mirrored follower entry and the follow
                                                            // notification that following created.
                                                            mDatabaseFollowing.child(mCurrentUser.getUid()).child(uid)
                                                                    .removeValue();
                                                            mDatabaseFollowers.child(uid).child(mCurrentUser.getUid())
                                                                    .removeValue();
                                                            mDatabaseNotifications.child(uid).child(mCurrentUser.getUid())
                                                                    .removeValue();
                                                            mAlertDialog.hide();
                                                        }
                                                    });
                                                    // Cleared as soon as the dialog opens, before the
                                                    // user chooses Yes or No.
                                                    mProcessFollowing = false;
                                                }else{

                                                    // Following writes mirrored entries under both
                                                    // following and followers. Each entry carries the
                                                    // "u" of the user it is keyed by (mine from my self-follow).
                                                    mDatabaseFollowing.child(mCurrentUser.getUid()).child(uid).child("u")
                                                            .setValue(username);
                                                    // The value comes from the same snapshot, the
                                                    // current user's following node, read at its own uid
                                                    // key.
                                                    mDatabaseFollowers.child(uid).child(mCurrentUser.getUid()).child("u")
                                                            .setValue(dataSnapshot.child(mCurrentUser.getUid()).child("u").getValue());

                                                    // Following yourself creates no notification.
                                                    if(!uid.equals(mCurrentUser.getUid())) {
                                                        HashMap notificationMap = new HashMap();
                                                        notificationMap.put("d", "f");
                                                        // Seconds since the epoch, negated: 5,000,250 ms
                                                        // gives 5,000 s and stores -5,000, so ascending
                                                        // order by t lists later notifications first.
                                                        notificationMap.put("t", ((System.currentTimeMillis() / 1000) * -1));
                                                        notificationMap.put("uid", mCurrentUser.getUid());
                                                        // Keyed by the follower's uid, so a repeated follow
                                                        // overwrites the earlier notification instead of
                                                        // adding another.
                                                        mDatabaseNotifications.child(uid).child(mCurrentUser.getUid()).setValue(notificationMap);
                                                    }

                                                    Toast.makeText(mView.getContext(), mView.getResources().getString(R.string.followed) + " " + username + ".", Toast.LENGTH_LONG).show();
                                                    mProcessFollowing = false;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            // On a failed read the flag stays set; the next click
                                            // sets it again anyway.
                                            Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Tapping the row body opens the profile screen, passing the bound uid as the "uid"
            // extra.
            mUsersRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mView.getContext(), user_profile.class);
                    intent.putExtra("uid", uid);
                    mView.getContext().startActivity(intent);
                }
            });

        }
    }
}
