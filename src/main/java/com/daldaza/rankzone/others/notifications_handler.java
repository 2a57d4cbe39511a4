/*
 * Shows one notification as a RecyclerView row: the sender's name and photo, a text picked by a
 * one-letter type code, a relative age, and for like and comment types a thumbnail of the post.
 * Notifications_View binds the row. It first detaches the lasting listeners of the earlier
 * binding, then listens on the users node to fill the sender and type views, and for "l" and "c"
 * also listens on the post. For the follow type it adds a button whose tap reads the current
 * user's following list once, then follows at once or asks through the shared dialog before
 * unfollowing. A tap on the row opens an activity chosen by the same type code.
 */
package com.daldaza.rankzone.others;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.comments;
import com.daldaza.rankzone.activities.drafts;
import com.daldaza.rankzone.activities.likes;
import com.daldaza.rankzone.activities.share_post_tabs;
import com.daldaza.rankzone.activities.single_post;
import com.daldaza.rankzone.activities.user_profile;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Keep
public class notifications_handler extends RecyclerView.ViewHolder {

    private View mView;

    /**
     * One dialog per holder is built once and reused for every unfollow question; its Yes and No
     * listeners are replaced each time it is shown, so they act on the notification bound at that
     * moment.
     */
    private AlertDialog mAlertDialog;
    private TextView mAlert_Text,mAlert_Yes,mAlert_No;

    /**
     * Read once in the constructor, so the holder keeps the user who was signed in when it was
     * created.
     */
    private FirebaseUser mCurrentUser;
    /**
     * The references are fixed at construction; posts are read from the "heights" child of
     * "posts", not from "posts" itself.
     */
    private DatabaseReference mDatabaseUsers,mDatabasePosts,mDatabaseNotifications,mDatabaseFollowing,mDatabaseFollowers;

    private RelativeLayout mNN_Background;
    private circle_view mNN_UserPhoto;
    private TextView mNN_Username,mNN_Describe,mNN_Time;
    private CardView mNN_CV;
    private ImageView mNN_ImageView_Btn;
    private TextView mNN_Photo_Text;
    private ImageView mNN_Follow_Btn;


    /**
     * Set by a follow-button tap and cleared when the tap's single read acts, so the read of a
     * second quick tap finds it cleared and does nothing.
     */
    private boolean mProcessFollowing = false;

    // The lasting listeners of the notification now bound, removed when the holder is bound again
    private DatabaseReference mPostRef;
    private ValueEventListener mUsersListener, mFollowingListener, mPostListener;

    public notifications_handler(View itemView) {
        super(itemView);

        mView = itemView;

        // Inflated with no parent because the dialog, not this row, hosts the layout.
        View alertLayout = LayoutInflater.from(mView.getContext()).inflate(R.layout.alert_dialog,null);

        mAlertDialog = new AlertDialog.Builder(mView.getContext()).create();
        mAlertDialog.setView(alertLayout);

        mAlert_Text = alertLayout.findViewById(R.id.alert_text);
        mAlert_Yes = alertLayout.findViewById(R.id.alert_yes);
        mAlert_No = alertLayout.findViewById(R.id.alert_no);

        mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("users");
        mDatabasePosts = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        mDatabaseNotifications = FirebaseDatabase.getInstance().getReference().child("notifications");
        mDatabaseFollowing = FirebaseDatabase.getInstance().getReference().child("following");
        mDatabaseFollowers = FirebaseDatabase.getInstance().getReference().child("followers");

        mNN_Background = mView.findViewById(R.id.NN_Background);
        mNN_UserPhoto = mView.findViewById(R.id.NN_UserPhoto);
        mNN_Username = mView.findViewById(R.id.NN_Username);
        mNN_Describe = mView.findViewById(R.id.NN_Describe);
        mNN_Time = mView.findViewById(R.id.NN_Time);
        mNN_CV = mView.findViewById(R.id.NN_CV);
        mNN_ImageView_Btn = mView.findViewById(R.id.NN_ImageView_Btn);
        mNN_Photo_Text = mView.findViewById(R.id.NN_Photo_Text);
        mNN_Follow_Btn = mView.findViewById(R.id.NN_Follow_Btn);

    }
    // Uses Arabic-Indic digits when the device language is Arabic
    private String ConvertLong(Long num) {
        // String.valueOf gives only digits and a possible minus sign, so each digit is swapped one
        // for one; 15 becomes two Arabic-Indic digits in the same order.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            return String.valueOf(num).replaceAll("0", "٠").replaceAll("1", "١").replaceAll("2", "٢").replaceAll("3", "٣").replaceAll("4", "٤").replaceAll("5", "٥").replaceAll("6", "٦").replaceAll("7", "٧").replaceAll("8", "٨").replaceAll("9", "٩");
        } else {
            return String.valueOf(num);
        }
    }

    @SuppressLint("SetTextI18n")
    public void Notifications_View (final String uid,final String describe,final String postKey,final String notificationKey,final Long time,final Long scroll) {
        // The non-short-circuit | tests all four values, and if any is null the whole binding is
        // skipped. postKey and scroll are not checked here, yet the like and comment paths use
        // them both for the post read and for the row tap.
        if (!(uid == null|describe == null|notificationKey == null|time == null)) {

            // Both lasting listeners of the earlier binding are removed first, so a reused row is
            // not filled with the old notification's data. mPostRef and mPostListener are always
            // set together, so the ref exists whenever the listener does.
            if (mUsersListener != null) {
                mDatabaseUsers.removeEventListener(mUsersListener);
            }
            if (mPostListener != null) {
                mPostRef.removeEventListener(mPostListener);
            }

            // This stays attached to the whole users node until the holder is bound again, so the
            // block below runs again, and rebinds this row, on every change under it.
            mUsersListener = mDatabaseUsers.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot userSnapshot) {
                    // Each pass drops the follow icon's listener of the pass before, if any.
                    if (mFollowingListener != null) {
                        // The follow icon's listener is replaced on each pass rather than stacked,
                        // so only one lasting listener on the following list stays attached.
                        mDatabaseFollowing.child(mCurrentUser.getUid()).removeEventListener(mFollowingListener);
                    }
                    // Short keys "p" and "u" hold the photo URL and the username under the
                    // sender's uid.
                    final String photo = (String) userSnapshot.child(uid).child("p").getValue();
                    final String username = (String) userSnapshot.child(uid).child("u").getValue();

                    // The uid "rankzone" marks notifications from the app itself: they show the
                    // app name and a fixed icon, and no profile click listener is set.
                    if (!uid.equals("rankzone")) {
                        mNN_Username.setText(username);
                        // The first load asks Picasso for the offline cache only; the error
                        // callback below retries with the network allowed.
                        Picasso.with(mView.getContext()).load(photo).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.user).fit().centerCrop().into(mNN_UserPhoto, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // Not in the offline cache, load from the network
                                Picasso.with(mView.getContext()).load(photo).placeholder(R.drawable.user).fit().centerCrop().into(mNN_UserPhoto);
                            }
                        });
                        // The name and the photo both open the sender's profile, with the sender's
                        // uid passed as the "uid" extra.
                        mNN_Username.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mView.getContext(), user_profile.class);
                                intent.putExtra("uid", uid);
                                mView.getContext().startActivity(intent);
                            }
                        });
                        mNN_UserPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mView.getContext(), user_profile.class);
                                intent.putExtra("uid", uid);
                                mView.getContext().startActivity(intent);
                            }
                        });
                    } else {
                        mNN_Username.setText(mView.getContext().getResources().getString(R.string.app_name));
                        mNN_UserPhoto.setImageDrawable(mView.getResources().getDrawable(R.drawable.noti_rankzone));
                    }

                    switch (describe) {
                        case "f" :
                            // Every type except "o" enables the row background so its click
                            // listener can fire.
                            mNN_Background.setEnabled(true);
                            mNN_Describe.setText(mView.getContext().getResources().getString(R.string.noti_follow));
                            mNN_CV.setVisibility(View.GONE);
                            mNN_Follow_Btn.setVisibility(View.VISIBLE);

                            // This listener stays attached, so the icon follows any later change
                            // to the following list, including the writes made by this holder's
                            // own button.
                            mFollowingListener = mDatabaseFollowing.child(mCurrentUser.getUid()).addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.hasChild(uid)) {
                                        mNN_Follow_Btn.setImageResource(R.drawable.followed);
                                    } else {
                                        mNN_Follow_Btn.setImageResource(R.drawable.follow);
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });

                            // The tap does not use the icon's state. It reads the list afresh, so
                            // the action matches the stored data even if the icon has not updated
                            // yet.
                            mNN_Follow_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mProcessFollowing = true;

                                    // Reads the following list once to decide the action. If the
                                    // sender is already followed, it asks before unfollowing;
                                    // otherwise it follows at once.
                                    mDatabaseFollowing.child(mCurrentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (mProcessFollowing) {
                                                if (dataSnapshot.hasChild(uid)) {
                                                    // The dialog is shown before its text and listeners
                                                    // are set. This works because all of it runs on the
                                                    // main thread before the next frame.
                                                    mAlertDialog.show();
                                                    if (Locale.getDefault().getLanguage().equals("ar")) {
                                                        mAlert_Text.setText(mView.getContext().getResources().getString(R.string.dis_follow) + " " + username + "؟");
                                                    } else {
                                                        mAlert_Text.setText(mView.getContext().getResources().getString(R.string.dis_follow) + " " + username + "?");
                                                    }
                                                    mAlert_No.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            mAlertDialog.dismiss();
                                                        }
                                                    });
                                                    mAlert_Yes.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // Unfollowing removes three records: the current
                                                            // user's following entry, the matching followers
                                                            // entry under the sender, and the follow
                                                            // notification the current user left for the sender,
                                                            // which is keyed by the follower's uid.
                                                            mDatabaseFollowing.child(mCurrentUser.getUid()).child(uid).removeValue();
                                                            mDatabaseFollowers.child(uid).child(mCurrentUser.getUid()).removeValue();
                                                            mDatabaseNotifications.child(uid).child(mCurrentUser.getUid()).removeValue();
                                                            mAlertDialog.dismiss();
                                                        }
                                                    });
                                                    // Cleared when the dialog opens, not when Yes is
                                                    // pressed.
                                                    mProcessFollowing = false;
                                                } else {
                                                    // Following writes both sides, each keyed by the
                                                    // other user's uid and holding a "u" name field.
                                                    mDatabaseFollowing.child(mCurrentUser.getUid()).child(uid).child("u").setValue(username);
                                                    mDatabaseFollowers.child(uid).child(mCurrentUser.getUid()).child("u").setValue(dataSnapshot.child(mCurrentUser.getUid()).child("u").getValue());
                                                    // No notification is written when a user follows
                                                    // themself.
                                                    if (!uid.equals(mCurrentUser.getUid())) {
                                                        Map newNotify = new HashMap();
                                                        newNotify.put("d", "f");
                                                        // Stored negated so that newer notifications sort first
                                                        newNotify.put("t", System.currentTimeMillis() / 1000 * -1);
                                                        newNotify.put("uid", mCurrentUser.getUid());
                                                        // The entry is keyed by the follower's uid, so
                                                        // following the same user again overwrites one
                                                        // notification instead of adding a second.
                                                        mDatabaseNotifications.child(uid).child(mCurrentUser.getUid()).setValue(newNotify);
                                                    }
                                                    Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.followed) + " " + username, Toast.LENGTH_LONG).show();
                                                    mProcessFollowing = false;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            // A failed read only shows a toast; the follow state
                                            // is not changed.
                                            Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                            break;

                        case "l" :
                            mNN_Background.setEnabled(true);
                            mNN_CV.setVisibility(View.VISIBLE);
                            mNN_Follow_Btn.setVisibility(View.GONE);
                            mNN_Describe.setText(mView.getContext().getResources().getString(R.string.noti_like));
                            break;

                        case "c" :
                            mNN_Background.setEnabled(true);
                            mNN_CV.setVisibility(View.VISIBLE);
                            mNN_Follow_Btn.setVisibility(View.GONE);
                            mNN_Describe.setText(mView.getContext().getResources().getString(R.string.noti_comment));
                            break;

                        case "d" :
                            mNN_Background.setEnabled(true);
                            mNN_CV.setVisibility(View.GONE);
                            mNN_Follow_Btn.setVisibility(View.GONE);
                            mNN_Describe.setText(mView.getContext().getResources().getString(R.string.noti_draft));
                            break;

                        case "a" :
                            mNN_Background.setEnabled(true);
                            mNN_CV.setVisibility(View.GONE);
                            mNN_Follow_Btn.setVisibility(View.GONE);
                            mNN_Describe.setText(mView.getContext().getResources().getString(R.string.noti_add_post));
                            break;

                        case "o" :
                            // "o" rows are disabled, so tapping them does nothing. The click
                            // switch below has no "o" case either.
                            mNN_Background.setEnabled(false);
                            mNN_CV.setVisibility(View.GONE);
                            mNN_Follow_Btn.setVisibility(View.GONE);
                            // The text comes from the notification record itself, which keeps one
                            // version under "ar" and one under "en"; it is read once, not kept in
                            // sync.
                            mDatabaseNotifications.child(mCurrentUser.getUid()).child(notificationKey).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot notificationSnapshot) {
                                    if (Locale.getDefault().getLanguage().equals("ar")) {
                                        mNN_Describe.setText((String)notificationSnapshot.child("ar").getValue());
                                    } else {
                                        mNN_Describe.setText((String)notificationSnapshot.child("en").getValue());
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                            break;
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // This runs straight away on bind and does not wait for the users listener; only likes
            // and comments show the post thumbnail.
            if (describe.equals("l") | describe.equals("c")) {
                mPostRef = mDatabasePosts.child(postKey);
                mPostListener = mPostRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final String photo = (String) dataSnapshot.child("p").getValue();
                        String description = (String) dataSnapshot.child("d").getValue();
                        // The caption is shown only when "tm" exists. A "tm" of 5 gives black text
                        // and any other value gives near-white text.
                        Long textColorCode = (Long) dataSnapshot.child("tm").getValue();
                        if (textColorCode != null) {
                            mNN_Photo_Text.setText(description);
                            mNN_Photo_Text.setVisibility(View.VISIBLE);
                            if (textColorCode == 5) {
                                mNN_Photo_Text.setTextColor(Color.parseColor("#000000"));
                            } else {
                                mNN_Photo_Text.setTextColor(Color.parseColor("#fafafa"));
                            }
                        } else {
                            mNN_Photo_Text.setVisibility(View.GONE);
                        }

                        // The same cache-first, then network, loading as the user photo, resized
                        // to 500 by 500 and cropped to fill.
                        Picasso.with(mView.getContext()).load(photo).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.photo_handler).resize(500, 500).centerCrop().into(mNN_ImageView_Btn, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // Not in the offline cache, load from the network
                                Picasso.with(mView.getContext()).load(photo).placeholder(R.drawable.photo_handler).resize(500, 500).centerCrop().into(mNN_ImageView_Btn);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // The thumbnail opens the single post, and passes the type code along with the
                // post key.
                mNN_CV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mView.getContext(), single_post.class);
                        intent.putExtra("key", postKey);
                        intent.putExtra("describe", describe);
                        mView.getContext().startActivity(intent);
                    }
                });
            }

            // time is stored negated; this gives the seconds elapsed since the notification
            Long timeDelta = System.currentTimeMillis() / 1000 - time * -1;

            // The ranges below do not overlap, so exactly one branch sets the text. A delta of 60
            // or less, including a negative one, shows the "second" string. A delta of 61 shows 61
            // / 60 = 1 minute, and a delta of 3600 moves to hours.
            if (timeDelta <= 60) {
                mNN_Time.setText(mView.getContext().getResources().getString(R.string.second));
            }
            if (timeDelta > 60 && timeDelta < 3600) {
                mNN_Time.setText(ConvertLong(timeDelta / 60) + mView.getContext().getResources().getString(R.string.minutes));
            }
            if (timeDelta >= 3600 && timeDelta < 86400) {
                mNN_Time.setText(ConvertLong(timeDelta / 3600) + mView.getContext().getResources().getString(R.string.hours));
            }
            if (timeDelta >= 86400 && timeDelta < 604800) {
                mNN_Time.setText(ConvertLong(timeDelta / 86400) + mView.getContext().getResources().getString(R.string.days));
            }
            // Weeks are counted until a year of 365 days (31536000 seconds). From there the count is
            // the elapsed time divided by that same constant.
            if (timeDelta >= 604800 && timeDelta < 31536000) {
                // For example, 10 days is 864000 seconds, and 864000 / 604800 = 1 week, since the
                // integer division drops the remainder.
                mNN_Time.setText(ConvertLong(timeDelta / 604800) + mView.getContext().getResources().getString(R.string.weeks));
            }
            if (timeDelta >= 31536000) {
                mNN_Time.setText(ConvertLong(timeDelta / 31536000) + mView.getContext().getResources().getString(R.string.years));
            }

            // A row tap opens an activity chosen by the type code. The like and comment screens
            // get the post key and the scroll value, which is unboxed here. The draft and add-post
            // screens get no extras.
            mNN_Background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (describe) {
                        case "f" :
                            Intent intent_f = new Intent(mView.getContext(), user_profile.class);
                            intent_f.putExtra("uid", uid);
                            mView.getContext().startActivity(intent_f);
                            break;
                        case "l" :
                            Intent intent_l = new Intent(mView.getContext(), likes.class);
                            intent_l.putExtra("key", postKey);
                            intent_l.putExtra("scroll", scroll.intValue());
                            mView.getContext().startActivity(intent_l);
                            break;
                        case "c" :
                            Intent intent_c = new Intent(mView.getContext(), comments.class);
                            intent_c.putExtra("key", postKey);
                            intent_c.putExtra("scroll", scroll.intValue());
                            intent_c.putExtra("uid", uid);
                            mView.getContext().startActivity(intent_c);
                            break;
                        case "d" :
                            // itemView is the same view as mView, so this uses the same context as
                            // the other branches.
                            mView.getContext().startActivity(new Intent(notifications_handler.this.itemView.getContext(), drafts.class));
                            break;
                        case "a" :
                            mView.getContext().startActivity(new Intent(notifications_handler.this.itemView.getContext(), share_post_tabs.class));
                            break;
                    }
                }
            });
        }
    }
}
