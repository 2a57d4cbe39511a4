/*
 * Binds one ranked post card in a RecyclerView and wires its actions. Card_View_Handler fills the
 * card from the post fields and attaches four lasting database listeners: author, likes, comments
 * and the viewer's saves. It also sets handlers for profile, place, map, copy, like, save,
 * comments and a shared options dialog. Card_View_Rank tints the top three positions and
 * Card_View_Time hides the rank. Times and heights arrive negated, and the static
 * drafts.fromDrafts flag switches to a draft mode that hides social buttons and loads local files.
 * Sharing renders an offscreen layout to a PNG, asking for storage permission first and retrying
 * through a local broadcast.
 */
package com.daldaza.rankzone.others;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Target;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.comments;
import com.daldaza.rankzone.activities.drafts;
import com.daldaza.rankzone.activities.edit_post;
import com.daldaza.rankzone.activities.likes;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.places;
import com.daldaza.rankzone.activities.saved;
import com.daldaza.rankzone.activities.user_profile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * RecyclerView reuses each holder for many posts, so every bind must overwrite or reset any view
 * state an earlier post may have left behind.
 */
@Keep
public class posts_handler extends RecyclerView.ViewHolder {

    /**
     * Captured once when the holder is built. Binding and the like, save, share and delete paths
     * call getUid() on it without a check, so a user must be signed in before cards are created.
     */
    public FirebaseUser mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
    /**
     * Fixed references, built once per holder. The calls below rely on this layout: posts and
     * most_active counters sit under a heights child, likes and comments are keyed by post key,
     * and saves, drafts, notifications and per-user post records are keyed by user id.
     */
    private DatabaseReference mDatabaseHeightPosts = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
    private DatabaseReference mDatabaseUserPosts= FirebaseDatabase.getInstance().getReference().child("users posts");
    private DatabaseReference mDatabaseDrafts = FirebaseDatabase.getInstance().getReference().child("drafts");
    private DatabaseReference mDatabaseNotifications= FirebaseDatabase.getInstance().getReference().child("notifications");
    private DatabaseReference mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("users");
    private DatabaseReference mDatabaseLike = FirebaseDatabase.getInstance().getReference().child("likes");
    private DatabaseReference mDatabaseSave = FirebaseDatabase.getInstance().getReference().child("saved");
    private DatabaseReference mDatabaseComment = FirebaseDatabase.getInstance().getReference().child("comments");
    private DatabaseReference mDatabaseCountries = FirebaseDatabase.getInstance().getReference().child("countries");
    private DatabaseReference mDatabasePlaces = FirebaseDatabase.getInstance().getReference().child("places");
    private DatabaseReference mDatabaseMostActive= FirebaseDatabase.getInstance().getReference().child("most_active").child("heights");
    /**
     * Storage folder for post images; the delete path removes heights/<post key> from it.
     */
    private StorageReference mPostsStorage = FirebaseStorage.getInstance().getReference().child("posts");
    /**
     * Guards for the like and save toggles. Each is set on tap and cleared once its single read
     * has acted; see the handlers below.
     */
    private boolean mProcessLike, mProcessFavourites;
    /**
     * Read once from the main preferences in the constructor, so a changed unit switch only
     * reaches holders created after the change.
     */
    private boolean useFeet;
    // The lasting listeners of the post now bound, removed when the holder is bound to another post
    private DatabaseReference mUserRef, mLikeRef, mCommentRef, mSaveRef;
    /**
     * All four are assigned together in Card_View_Handler, so testing one of them for null tells
     * whether listeners are attached.
     */
    private ValueEventListener mUserListener, mLikeListener, mCommentListener, mSaveListener;

    private View mView;
    private RelativeLayout mPostCard_View;
    private circle_view mPostUserPhoto;
    private TextView mPostUsername;
    private TextView mPostPlaces, mPostTime, mPostDescribe;
    private ImageView mDivider1;
    private square_photo mPostPhoto;
    private TextView mPost_Photo_Describe, mPostErrorText;
    private ProgressBar mPost_PB;
    private RelativeLayout mInterface4;
    private TextView mPostHeight;
    private ImageView mDivider2, mDivider3, mDivider4;
    private TextView mPostSortNum;
    private ImageButton mLike;
    private TextView mPostLikeNum;
    private ImageButton mComment;
    private TextView mPostCommentNum;
    private ImageButton mSave, mPostMore;

    // Picasso holds a target only weakly: the share's target is kept here until its picture arrives
    private Target mShareTarget;
    /**
     * The options dialog is built once per holder and shared by all three menu modes. Its option
     * texts, visibility and click listeners are reassigned every time the more button is tapped.
     */
    private AlertDialog mMoreDialog;
    private TextView mMore_1;
    private ProgressBar mMore_1_PB;
    private TextView mMore_2;
    private ImageView mMore_2_Line;
    private TextView mMore_3;
    /**
     * Delete confirmation, shared by post deletion and draft deletion. Its yes and no listeners
     * are set each time delete is chosen, replacing the ones from the last time.
     */
    private AlertDialog  mAlertDialog;
    private TextView mAlert_Yes, mAlert_No;

    /**
     * Looks up the card's views, inflates the options and confirmation dialogs and reads the
     * height unit. No post data is bound until Card_View_Handler runs.
     */
    public posts_handler(View itemView) {
        super(itemView);
        mView = itemView;

        mPostCard_View = mView.findViewById(R.id.PostCard_View);
        mPostUserPhoto = mView.findViewById(R.id.PostUserPhoto);
        mPostUsername = mView.findViewById(R.id.PostUsername);
        mPostPlaces = mView.findViewById(R.id.PostPlaces);
        mPostTime = mView.findViewById(R.id.PostTime);
        mPostDescribe = mView.findViewById(R.id.PostDesc);
        mDivider1 = mView.findViewById(R.id.Divider1);
        mPostPhoto = mView.findViewById(R.id.PostPhoto);
        mPost_Photo_Describe = mView.findViewById(R.id.Post_Photo_Describe);
        mPostErrorText = mView.findViewById(R.id.PostErrorPhoto);
        mPost_PB = mView.findViewById(R.id.Post_PB);
        mInterface4 = mView.findViewById(R.id.Interface4);
        mPostHeight = mView.findViewById(R.id.PostAltimeter);
        mDivider2 = mView.findViewById(R.id.Divider2);
        mDivider3 = mView.findViewById(R.id.Divider3);
        mDivider4 = mView.findViewById(R.id.Divider4);
        mPostSortNum = mView.findViewById(R.id.PostSortNum);
        mLike = mView.findViewById(R.id.PostLikeBtn);
        mPostLikeNum = mView.findViewById(R.id.PostLikeNum);
        mComment = mView.findViewById(R.id.PostCommentBtn);
        mPostCommentNum = mView.findViewById(R.id.PostCommentNum);
        mSave = mView.findViewById(R.id.PostSaved);
        mPostMore = mView.findViewById(R.id.PostMore);

        LayoutInflater inflater = LayoutInflater.from(mView.getContext());
        // Inflated without a parent because the view is handed to the dialog rather than placed
        // inside the card.
        View more_view = inflater.inflate(R.layout.more_dialog, null);
        mMoreDialog = new AlertDialog.Builder(mView.getContext()).create();
        mMoreDialog.setView(more_view);

        mMore_1 = more_view.findViewById(R.id.more_1);
        mMore_1_PB = more_view.findViewById(R.id.More_1_PB);
        mMore_2 = more_view.findViewById(R.id.more_2);
        mMore_2_Line = more_view.findViewById(R.id.more_line_2);
        mMore_3 = more_view.findViewById(R.id.more_3);

        // The share flow turns off touch-outside cancel and shows a progress bar. Cancelling the
        // dialog restores both, so the next opening starts clean.
        mMoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog){
                mMoreDialog.setCanceledOnTouchOutside(true);
                mMore_1_PB.setVisibility(View.GONE);
            }
        });

        View alert_view = inflater.inflate(R.layout.alert_dialog, null);
        mAlertDialog = new AlertDialog.Builder(mView.getContext()).create();
        mAlertDialog.setView(alert_view);

        TextView mAlertText = alert_view.findViewById(R.id.alert_text);
        mAlertText.setText(mView.getContext().getResources().getString(R.string.alert_text));
        mAlert_Yes = alert_view.findViewById(R.id.alert_yes);
        mAlert_No = alert_view.findViewById(R.id.alert_no);

        // A missing measure_switch, or false, means meters.
        SharedPreferences sharedPreferences = mView.getContext().getSharedPreferences("main", Context.MODE_PRIVATE);
        useFeet = sharedPreferences.getBoolean("measure_switch", false);
    }

    /**
     * Binds one post. time and height are stored negated, and position is the zero-based adapter
     * position. style is null for a photo post and a background number for a text post. place,
     * location and describe may be null.
     */
    @SuppressLint("SetTextI18n")
    public void Card_View_Handler (final String uid, final String post_key, final String place, final String location, Long time,
                                   final String describe, final String photo, final Long height, final int position, final Long style) {
        // If any of these five values is null the method does nothing, so the card keeps whatever
        // a previous bind put there.
        if (height == null | post_key == null | uid == null | time == null | photo == null) {
        } else {

        // Detaches the previous post's listeners before new ones are added. Without this, a
        // recycled card would keep receiving the old post's author, like, comment and save updates
        // and overwrite the new post's views.
        if (mUserListener != null) {
            mUserRef.removeEventListener(mUserListener);
            mLikeRef.removeEventListener(mLikeListener);
            mCommentRef.removeEventListener(mCommentListener);
            mSaveRef.removeEventListener(mSaveListener);
        }

        // In draft mode the like, comment and save controls are hidden. Both branches set
        // visibility explicitly because a reused holder may still carry the other mode's state.
        if (!iSDrafts()) {
            mLike.setVisibility(View.VISIBLE);
            mPostLikeNum.setVisibility(View.VISIBLE);
            mComment.setVisibility(View.VISIBLE);
            mPostCommentNum.setVisibility(View.VISIBLE);
            mSave.setVisibility(View.VISIBLE);
        } else {
            mLike.setVisibility(View.GONE);
            mPostLikeNum.setVisibility(View.GONE);
            mComment.setVisibility(View.GONE);
            mPostCommentNum.setVisibility(View.GONE);
            mSave.setVisibility(View.GONE);
        }

        // The author's name and photo come from users/<uid>, children u and p. The listener stays
        // attached until the holder is bound again, so later profile changes update the card.
        mUserRef = mDatabaseUsers.child(uid);
        mUserListener = mUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Missing u or p children read as null.
                String username = (String) dataSnapshot.child("u").getValue();
                final String userImage = (String) dataSnapshot.child("p").getValue();

                mPostUsername.setText(username);

                // Load from the offline cache first, retry from the network on failure
                Picasso.with(mView.getContext())
                        .load(userImage)
                        .networkPolicy(NetworkPolicy.OFFLINE, new NetworkPolicy[0])
                        .placeholder(R.drawable.user)
                        .fit()
                        .centerCrop()
                        .into(mPostUserPhoto, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                Picasso.with(mView.getContext())
                                        .load(userImage)
                                        .placeholder(R.drawable.user)
                                        .fit()
                                        .centerCrop()
                                        .into(mPostUserPhoto);
                            }
                        });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // location is "lat,lng". place, when present, is split on '%': the first part is the
        // display name, the second the Arabic name, and the third the country used on delete. The
        // place line is shown only when location is set; a place without a location is not
        // displayed. Example: "Town, Region%TownAr%Country" shows "Town, Region" outside Arabic
        // locales.
        if (location != null) {
            mPostPlaces.setVisibility(View.VISIBLE);
            if (place != null) {
                String place_parts[] = place.split("%");
                String placeName = place_parts[0];
                // A place with no '%' throws ArrayIndexOutOfBoundsException here, so a stored
                // place needs at least two parts.
                String arabicPlaceName = place_parts [1];
                if (Locale.getDefault().getLanguage().equals("ar")) {
                    mPostPlaces.setText(ConvertString(arabicPlaceName));
                } else {
                    mPostPlaces.setText(placeName);
                }

            } else {
                    // With coordinates only, both numbers are shown. Example: location
                    // "12.5,45.25" prints "12.5, 45.25". In Arabic the Arabic comma is used and
                    // the digits are converted.
                    String latlng[] = location.split(",");

                    if (Locale.getDefault().getLanguage().equals("ar")) {
                    mPostPlaces.setText(ConvertString(latlng[0] + "، " + ConvertString(latlng[1])));
                } else {
                    mPostPlaces.setText(latlng[0] + ", " + latlng[1]);
                }
            }
        } else {
            mPostPlaces.setVisibility(View.GONE);
        }

        // Stored times are negative seconds. Example: time = -(now - 7200) gives time_delta 7200,
        // which matches only the hours band and prints 2 followed by the hours string. The bands
        // are disjoint: up to 60 seconds, then minutes below an hour, hours below a day, days
        // below a week, weeks below 365 days, then years. A delta of zero or less falls in the
        // first band.
        Long postTime = time*-1;
        Long now = System.currentTimeMillis() / 1000;
        Long time_delta = now - postTime;

            if (time_delta <= 60) {
                mPostTime.setText(mView.getContext().getResources().getString(R.string.second));
            }
            if (time_delta > 60 && time_delta < 60*60) {
                mPostTime.setText(ConvertLong(time_delta/60) + mView.getContext().getResources().getString(R.string.minutes));
            }
            if (time_delta >= 60*60 && time_delta < 60*60*24) {
                mPostTime.setText(ConvertLong(time_delta/(60*60)) + mView.getContext().getResources().getString(R.string.hours));
            }
            if (time_delta >= 60*60*24 && time_delta < 60*60*24*7) {
                mPostTime.setText(ConvertLong(time_delta/(60*60*24)) + mView.getContext().getResources().getString(R.string.days));
            }
            if (time_delta >= 60*60*24*7 && time_delta < 60*60*24*365) {
                // Weeks top out at 52, since 31535999 / 604800 = 52 in integer division.
                mPostTime.setText(ConvertLong(time_delta/(60*60*24*7)) + mView.getContext().getResources().getString(R.string.weeks));
            }
            if (time_delta >= 60*60*24*365) {
                mPostTime.setText(ConvertLong(time_delta/(60*60*24*365)) + mView.getContext().getResources().getString(R.string.years));
            }


        // A null style marks a photo post, and its description sits above the photo. A styled post
        // writes its description over the image instead.
        if (style == null) {
            if (describe != null) {
                mPostDescribe.setVisibility(View.VISIBLE);
                mPostDescribe.setText(describe);
            } else {
                mPostDescribe.setVisibility(View.GONE);
            }

            mPost_Photo_Describe.setVisibility(View.GONE);

            if (!iSDrafts()) {
                // onSuccess() hides the progress bar and error text. If onError() is reached, the same URL is
                // requested again without NetworkPolicy.OFFLINE, and only a second onError() shows the error text.
                Picasso.with(mView.getContext())
                        .load(photo)
                        .networkPolicy(NetworkPolicy.OFFLINE, new NetworkPolicy[0])
                        .placeholder(R.drawable.photo_handler)
                        .fit()
                        .centerCrop()
                        .into(mPostPhoto, new Callback() {
                            @Override
                            public void onSuccess() {
                                mPost_PB.setVisibility(View.GONE);
                                mPostErrorText.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                Picasso.with(mView.getContext())
                                        .load(photo)
                                        .placeholder(R.drawable.photo_handler)
                                        .fit()
                                        .centerCrop()
                                        .into(mPostPhoto, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                mPost_PB.setVisibility(View.GONE);
                                                mPostErrorText.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                mPost_PB.setVisibility(View.GONE);
                                                mPostErrorText.setVisibility(View.VISIBLE);
                                            }
                                        });
                            }

                        });
            } else {
                // In draft mode photo is a local file path. If the file is gone, the draft record
                // is removed. The load below still runs, finds no file, and reaches onError, which
                // shows the error text.
                File imgFile = new File(photo);
                if (!imgFile.exists()){
                    mDatabaseDrafts.child(mCurrentUser.getUid()).child("posts").child("heights").child(post_key).removeValue();
                }

                Picasso.with(mView.getContext())
                        .load(Uri.fromFile(imgFile))
                        .placeholder(R.drawable.photo_handler)
                        .fit()
                        .centerCrop()
                        .into(mPostPhoto, new Callback() {
                            @Override
                            public void onSuccess() {
                                mPost_PB.setVisibility(View.GONE);
                                mPostErrorText.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                mPost_PB.setVisibility(View.GONE);
                                mPostErrorText.setVisibility(View.VISIBLE);
                            }
                        });
            }

        } else {
            mPostDescribe.setVisibility(View.GONE);
            mPost_Photo_Describe.setVisibility(View.VISIBLE);
            mPost_Photo_Describe.setText(describe);

            // Style 5 is the colorPrimary background in draft mode, so its text is black. Every
            // other style uses white.
            if(style == 5) {
                mPost_Photo_Describe.setTextColor(Color.parseColor("#000000"));
            } else {
                mPost_Photo_Describe.setTextColor(Color.parseColor("#ffffff"));
            }

            // Published styled posts keep their background as an uploaded image at photo. It loads
            // with the same cache-then-network fallback as photo posts.
            if (!iSDrafts()) {
                Picasso.with(mView.getContext())
                        .load(photo)
                        .networkPolicy(NetworkPolicy.OFFLINE, new NetworkPolicy[0])
                        .placeholder(R.drawable.photo_handler)
                        .fit()
                        .centerCrop()
                        .into(mPostPhoto, new Callback() {
                            @Override
                            public void onSuccess() {
                                mPost_PB.setVisibility(View.GONE);
                                mPostErrorText.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                Picasso.with(mView.getContext())
                                        .load(photo)
                                        .placeholder(R.drawable.photo_handler)
                                        .fit()
                                        .centerCrop()
                                        .into(mPostPhoto, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                mPost_PB.setVisibility(View.GONE);
                                                mPostErrorText.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                mPost_PB.setVisibility(View.GONE);
                                                mPostErrorText.setVisibility(View.VISIBLE);
                                            }
                                        });
                            }
                        });

            } else {
                // Styled drafts use bundled backgrounds chosen by number. A style outside 0 to 5
                // sets nothing, so the view keeps whatever image the holder showed last.
                if(style == 0) {
                    mPostPhoto.setImageResource(R.drawable.style_0);
                } else if(style == 1) {
                    mPostPhoto.setImageResource(R.drawable.style_1);
                } else if(style == 2) {
                    mPostPhoto.setImageResource(R.drawable.style_2);
                } else if(style == 3) {
                    mPostPhoto.setImageResource(R.drawable.style_3);
                } else if(style == 4) {
                    mPostPhoto.setImageResource(R.color.mainBlack);
                } else if(style == 5) {
                    mPostPhoto.setImageResource(R.color.colorPrimary);
                }

                // No load happens on this path, so the progress bar and error text are hidden
                // directly.
                mPost_PB.setVisibility(View.GONE);
                mPostErrorText.setVisibility(View.GONE);
            }
        }

            // Heights are stored negated. Example: height -100 shows 100 with the meter string,
            // or, with useFeet set, Math.round(100 * 3.2808) = 328 with the feet string.
            if (!useFeet) {
                mPostHeight.setText(mView.getContext().getString(R.string.height) + ConvertLong(height*-1) + mView.getContext().getString(R.string.meter));
            } else {
                Long feet = Math.round((height*-1)*3.2808);
                mPostHeight.setText(mView.getContext().getString(R.string.height) + ConvertLong(feet) + mView.getContext().getString(R.string.feet));
            }

        // position is zero-based. Example: position 0 prints the rank string followed by 1, with
        // Arabic digits in an Arabic locale.
        Long rank = Long.valueOf(position);
        rank = rank + 1;

        mPostSortNum.setText(mView.getContext().getString(R.string.rank) + ConvertLong(rank));

        // Each child of likes/<post key>/ul is one liker keyed by user id. The child count is the
        // like total, and the viewer's own id decides the icon. Counts 0 and 1 use the singular
        // string; 2 and up use the plural.
        mLikeRef = mDatabaseLike.child(post_key).child("ul");
        mLikeListener = mLikeRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(mCurrentUser.getUid())) {
                    mLike.setImageResource(R.drawable.like_on);
                } else {
                    mLike.setImageResource(R.drawable.like_press);
                }

                Long likes_count = dataSnapshot.getChildrenCount();

                if(likes_count <= 1) {
                    mPostLikeNum.setText(ConvertLong(likes_count) + " " + mView.getContext().getResources().getString(R.string.like));
                } else {
                    mPostLikeNum.setText(ConvertLong(likes_count) + " " + mView.getContext().getResources().getString(R.string.likes));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }

        });

        // comments/<post key> holds c, one child per comment, and uc, keyed by the ids of users
        // who commented. The viewer's presence in uc fills the icon.
        mCommentRef = mDatabaseComment.child(post_key);
        mCommentListener = mCommentRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.child("uc").hasChild(mCurrentUser.getUid())) {
                    mComment.setImageResource(R.drawable.comment_on);
                } else {
                    mComment.setImageResource(R.drawable.comment_press);
                }

                long comment_count = dataSnapshot.child("c").getChildrenCount();
                if(comment_count <= 1) {
                    mPostCommentNum.setText(ConvertLong(comment_count) + " " + mView.getContext().getResources().getString(R.string.comment));
                } else {
                    mPostCommentNum.setText(ConvertLong(comment_count) + " " + mView.getContext().getResources().getString(R.string.comments));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Listens to the viewer's whole saved list, not only this post. Any save change re-runs
        // this check on each bound card's listener.
        mSaveRef = mDatabaseSave.child(mCurrentUser.getUid()).child("heights");
        mSaveListener = mSaveRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(post_key)) {
                    mSave.setImageResource(R.drawable.save_on);
                } else {
                    mSave.setImageResource(R.drawable.save_press);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        });

        // Both the author photo and the name open the author's profile with the uid extra.
        mPostUserPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mView.getContext(), user_profile.class);
                intent.putExtra("uid", uid);
                mView.getContext().startActivity(intent);
            }
        });

        mPostUsername.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mView.getContext(), user_profile.class);
                intent.putExtra("uid", uid);
                mView.getContext().startActivity(intent);
            }
        });

        // Opens the places screen for the city, which is the text before the first comma of the
        // display name. Example: "Town, Region%TownAr%Country" passes "Town"; a post with no place
        // passes "Unknown".
        mPostPlaces.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (place == null) {
                    Intent intent = new Intent(mView.getContext(), places.class);
                    intent.putExtra("place", "Unknown");
                    mView.getContext().startActivity(intent);
                } else {
                    String[] place_parts = place.split("%");
                    String[] city_part = place_parts[0].split(",");
                    Intent intent = new Intent(mView.getContext(), places.class);
                    intent.putExtra("place", city_part[0]);
                    mView.getContext().startActivity(intent);
                }
            }
        });

            // Only reachable when location is set, since the place view is hidden otherwise. Maps
            // must be installed and enabled. If it is installed but disabled, its app details
            // settings open; if it is missing, its store page opens. Each fallback shows a toast.
            mPostPlaces.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (GoogleMapsInstalled("com.google.android.apps.maps")) {
                        if (GoogleMapsEnabled()) {
                            String[] latlng = location.split(",");
                            // location must be two numbers joined by a comma; otherwise
                            // Double.valueOf throws NumberFormatException.
                            Double lat = Double.valueOf(latlng[0]);
                            Double lng = Double.valueOf(latlng[1]);
                            if (place == null) {
                                // The geo URI centres on the point and sets a labelled query.
                                // Example: lat 12.5, lng 45.25 and place "Town, Region%..." give
                                // geo:12.5,45.25?q=12.5,45.25(Town, Region).
                                Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + mView.getContext().getResources().getString(R.string.unknown) + ")");
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                mView.getContext().startActivity(mapIntent);
                            } else {
                                String[] place_parts = place.split("%");
                                if (Locale.getDefault().getLanguage().equals("ar")) {
                                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + place_parts[1] + ")");
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    mView.getContext().startActivity(mapIntent);
                                } else {
                                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + place_parts[0] + ")");
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    mView.getContext().startActivity(mapIntent);
                                }
                            }

                        } else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.google.android.apps.maps"));
                            mView.getContext().startActivity(intent);
                            Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.enable_gg_maps), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                        mView.getContext().startActivity(intent);
                        Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.install_gg_maps), Toast.LENGTH_LONG).show();
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

        // Long-pressing the description copies describe to the clipboard. The overlay text of
        // styled posts below does the same.
        mPostDescribe.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) mView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(describe);

                Toast.makeText(mView.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        mPost_Photo_Describe.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(describe);

                Toast.makeText(mView.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                return false;
            }
        });


        mLike.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A single read of "ul" decides the toggle. mProcessLike is set here and cleared
                // at the end of either branch, so when a second tap's read arrives after the
                // first one acted, it flips nothing.
                mProcessLike = true;
                mDatabaseLike.child(post_key).child("ul").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (mProcessLike) {
                            if (dataSnapshot.hasChild(mCurrentUser.getUid())) {
                                mLike.setImageResource(R.drawable.like_off);
                                // most_active/<post key> holds a like count stored negated, so an
                                // unlike adds 1 and a like subtracts 1. Example: -3 becomes -2 on
                                // unlike and -4 on like. A missing node is left alone. The change
                                // is a read followed by a separate write.
                                mDatabaseMostActive.child(post_key).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot mostActiveSnapshot) {
                                        Long like_count = (Long) mostActiveSnapshot.getValue();
                                        if(like_count != null) {
                                            Long likeCount = like_count + 1;
                                            mostActiveSnapshot.getRef().setValue(likeCount);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // Unliking removes the viewer's entry, the author's notification
                                // for this post and the viewer's own likes record. The icon is set
                                // before these writes finish, and the lasting like listener then
                                // sets it from the data.
                                mDatabaseLike.child(post_key).child("ul").child(mCurrentUser.getUid()).removeValue();
                                mDatabaseNotifications.child(uid).child(post_key).removeValue();
                                mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("likes").child(post_key).removeValue();
                                mProcessLike = false;

                            } else {
                                mLike.setImageResource(R.drawable.like_on);
                                // n_Time is the negated current second. The like entry stores it
                                // positive as t, while the viewer's likes record and the
                                // notification keep it negative.
                                Long now = System.currentTimeMillis() / 1000;
                                final Long n_Time = (-1) * now;
                                mDatabaseMostActive.child(post_key).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot mostActiveSnapshot) {
                                        Long like_count = (Long) mostActiveSnapshot.getValue();
                                        if(like_count != null) {
                                            Long likeCount = like_count - 1;
                                            mostActiveSnapshot.getRef().setValue(likeCount);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // The viewer's name is read from users/<uid>/u and stored beside
                                // the like time under the viewer's entry in ul.
                                mDatabaseUsers.child(mCurrentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot userSnapshot) {
                                        String username = (String) userSnapshot.child("u").getValue();
                                        DatabaseReference likeEntryRef = mDatabaseLike.child(post_key).child("ul").child(mCurrentUser.getUid());
                                        likeEntryRef.child("u").setValue(username);
                                        likeEntryRef.child("t").setValue(n_Time * -1);
                                        mDatabaseLike.child(post_key).child("ul").child(mCurrentUser.getUid()).child("u").setValue(username);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                    }

                                });

                                // The viewer's likes record keeps the negated time and the post
                                // height, keyed by post key.
                                final Map map = new HashMap();
                                map.put("t", n_Time);
                                map.put("h", height);
                                mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("likes").child(post_key).setValue(map);

                                // Liking one's own post sends no notification. s is the child
                                // count of the read taken before this like, so it leaves out the
                                // new like. Example: two earlier likers give s = 2. The
                                // notification is keyed by post key, so a later like on the same
                                // post overwrites the earlier one.
                                if (uid.equals(mCurrentUser.getUid()) == false) {
                                    Map dataMap = new HashMap();
                                    dataMap.put("d", "l");
                                    dataMap.put("k", post_key);
                                    dataMap.put("t", n_Time);
                                    dataMap.put("uid", mCurrentUser.getUid());
                                    dataMap.put("s", dataSnapshot.getChildrenCount());
                                    mDatabaseNotifications.child(uid).child(post_key).setValue(dataMap);
                                }

                                mProcessLike = false;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

            // Tapping the like count opens the list of likers, given the post key and author id.
            mPostLikeNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mView.getContext(), likes.class);
                intent.putExtra("key", post_key);
                intent.putExtra("uid", uid);
                mView.getContext().startActivity(intent);
            }
        });

        // Three menus share one dialog. The author's own published post gets share, edit and
        // delete; another user's post gets share and copy; draft mode gets publish and delete.
        // Each branch resets the divider and third option's visibility, because an earlier opening
        // may have changed them.
        mPostMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!iSDrafts()) {
                    if (uid.equals(mCurrentUser.getUid())) {
                        mMoreDialog.show();
                        mMore_2_Line.setVisibility(View.VISIBLE);
                        mMore_3.setVisibility(View.VISIBLE);
                        mMore_1.setText(mView.getContext().getResources().getString(R.string.share));
                        mMore_2.setText(mView.getContext().getResources().getString(R.string.edit));
                        mMore_3.setText(mView.getContext().getResources().getString(R.string.delete));

                        mMore_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The author's record is read to get the name printed on the share
                                // image. Both share handlers refuse styled posts with a toast, so
                                // only photo posts can be shared.
                                mDatabaseUsers.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                                        if (style != null) {
                                            mMoreDialog.dismiss();
                                            Toast.makeText(mView.getContext(), R.string.share_error, Toast.LENGTH_LONG).show();
                                        } else {
                                            // Without storage permission the share stops here.
                                            // mGrantedReceiver waits for a local "granted" broadcast
                                            // and, if its value is true, clicks this option again
                                            // to restart the share from the top.
                                            if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(mGrantedReceiver, new IntentFilter("granted"));
                                                Check_Storage_Permission();
                                            } else {
                                                if (!isOnline()) {
                                                    Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                                    mMoreDialog.dismiss();
                                                } else {
                                                    // While the image loads, the dialog cannot be
                                                    // cancelled and the edit and delete options are
                                                    // disabled, so neither can start mid-share. Both
                                                    // Target callbacks restore them.
                                                    mMoreDialog.setCancelable(false);
                                                    mMoreDialog.setCanceledOnTouchOutside(false);
                                                    mMore_2.setEnabled(false);
                                                    mMore_3.setEnabled(false);
                                                    mMore_1_PB.setVisibility(View.VISIBLE);
                                                    final String username = (String) dataSnapshot.child("u").getValue();

                                                    // Only the Bitmap callback continues the share; a
                                                    // failed load gives the menu back as it was.
                                                    Picasso.with(mView.getContext())
                                                            .load(photo)
                                                            .resize(1440, 1440)
                                                            .into(mShareTarget = new Target() {
                                                                @Override
                                                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                    // Builds the share text, renders the share image
                                                                    // with the card's current author photo, and opens
                                                                    // the chooser. ShareIntent acts only while this
                                                                    // dialog is still showing.
                                                                    final String text = mView.getContext().getResources().getString(R.string.share_my_post_describe) + "\n" + mView.getContext().getResources().getString(R.string.share_follow);
                                                                    final Drawable user_photo = mPostUserPhoto.getDrawable();
                                                                    ShareIntent(text, Share_Photo(mView.getContext(), post_key, user_photo, username, place, location, bitmap, height));
                                                                    mMoreDialog.setCancelable(true);
                                                                    mMoreDialog.setCanceledOnTouchOutside(true);
                                                                    mMore_2.setEnabled(true);
                                                                    mMore_3.setEnabled(true);
                                                                    mMoreDialog.dismiss();
                                                                }

                                                                @Override
                                                                public void onBitmapFailed(Drawable drawable) {
                                                                    mMoreDialog.setCancelable(true);
                                                                    mMoreDialog.setCanceledOnTouchOutside(true);
                                                                    mMore_2.setEnabled(true);
                                                                    mMore_3.setEnabled(true);
                                                                    mMore_1_PB.setVisibility(View.GONE);
                                                                }

                                                                @Override
                                                                public void onPrepareLoad(Drawable drawable) {
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        // A failed author read closes the menu and shows a
                                        // no-connection toast.
                                        Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                        mMoreDialog.dismiss();
                                    }
                                });

                            }
                        });

                        // Edit passes the post fields to edit_post. edit_type is location when the
                        // post has no place; otherwise it is describe, with the place in l. ll and
                        // style are added only when set.
                        mMore_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMoreDialog.dismiss();
                                Intent intent = new Intent(mView.getContext(), edit_post.class);
                                if (location != null) {
                                    intent.putExtra("ll", location);
                                }
                                if (place == null) {
                                    intent.putExtra("edit_type", "location");
                                } else {
                                    intent.putExtra("edit_type", "describe");
                                    intent.putExtra("l", place);
                                }
                                if (style != null) {
                                    intent.putExtra("style", style);
                                }
                                intent.putExtra("key", post_key);
                                intent.putExtra("t", time);
                                intent.putExtra("p", photo);
                                intent.putExtra("h", height);
                                intent.putExtra("d", describe);
                                mView.getContext().startActivity(intent);
                            }
                        });

                        // Delete first closes the options, then asks for confirmation; only the
                        // yes handler removes anything.
                        mMore_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMoreDialog.dismiss();
                                mAlertDialog.show();

                                mAlert_No.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mAlertDialog.dismiss();
                                    }
                                });
                                mAlert_Yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Removes the post and its index entries: the place's post
                                        // list (the city, or Unknown), the country list from the
                                        // third %-part of place, the most_active counter, the
                                        // stored image, likes, comments and the viewer's own posts
                                        // record. Each removal is started without waiting for its
                                        // result.
                                        mDatabaseHeightPosts.child(post_key).removeValue();
                                        if (place == null) {
                                            mDatabasePlaces.child("Unknown").child("posts").child("heights").child(post_key).removeValue();
                                            mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("places").child("Unknown").child("posts").child(post_key).removeValue();
                                        } else {
                                            String[] place_parts = place.split("%");
                                            String[] city_part = place_parts[0].split(",");
                                            mDatabasePlaces.child(city_part[0]).child("posts").child("heights").child(post_key).removeValue();
                                            // place needs a third %-part here; with fewer parts
                                            // this index throws.
                                            mDatabaseCountries.child(place_parts[2]).child("posts").child("heights").child(post_key).removeValue();
                                            mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("places").child(city_part[0]).child("posts").child(post_key).removeValue();
                                        }
                                        mDatabaseMostActive.child(post_key).removeValue();
                                        mPostsStorage.child("heights").child(post_key).delete();

                                        mDatabaseLike.child(post_key).removeValue();
                                        mDatabaseComment.child(post_key).removeValue();
                                        mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("posts").child(post_key).removeValue();

                                        // One read of the viewer's heights record decides which of
                                        // the likes and comments entries exist, and only those are
                                        // removed.
                                        mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.child("likes").hasChild(post_key)) {
                                                    mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("likes").child(post_key).removeValue();
                                                }
                                                if (dataSnapshot.child("comments").hasChild(post_key)) {
                                                    mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("comments").child(post_key).removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }
                                        });

                                        // The viewer's saved entry for this post is removed if
                                        // present.
                                        mDatabaseSave.child(mCurrentUser.getUid()).child("heights").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.hasChild(post_key)) {
                                                    mDatabaseSave.child(mCurrentUser.getUid()).child("heights").child(post_key).removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }

                                        });
                                        // The toast and dismiss happen at once, before any removal
                                        // is confirmed.
                                        Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.post_deleted), Toast.LENGTH_LONG).show();
                                        mAlertDialog.dismiss();
                                    }
                                });
                            }
                        });
                    } else {
                        // For another user's post only share and copy are offered. The divider and
                        // third option are hidden, and the second option is relabelled copy below.
                        mMoreDialog.show();
                        mMore_2_Line.setVisibility(View.GONE);
                        mMore_3.setVisibility(View.GONE);
                        mMore_1.setText(mView.getContext().getResources().getString(R.string.share));

                        mMore_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                mDatabaseUsers.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                                        if (style != null) {
                                            mMoreDialog.dismiss();
                                            Toast.makeText(mView.getContext(), R.string.share_error, Toast.LENGTH_LONG).show();
                                        } else {
                                            if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(mGrantedReceiver, new IntentFilter("granted"));
                                                Check_Storage_Permission();
                                            } else {
                                                if (!isOnline()) {
                                                    Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                                    mMoreDialog.dismiss();
                                                } else {
                                                    mMoreDialog.setCancelable(false);
                                                    mMoreDialog.setCanceledOnTouchOutside(false);
                                                    mMore_2.setEnabled(false);
                                                    // mMore_3 is hidden in this menu, so only mMore_2
                                                    // needs disabling during the share.
                                                    mMore_1_PB.setVisibility(View.VISIBLE);
                                                    final String username = (String) dataSnapshot.child("u").getValue();

                                                    Picasso.with(mView.getContext())
                                                            .load(photo)
                                                            .resize(1440, 1440)
                                                            .into(mShareTarget = new Target() {
                                                                @Override
                                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                    // Same flow as the author's own share, with the text
                                                                    // string for another user's post.
                                                                    final String text = mView.getContext().getResources().getString(R.string.share_user_post_describe) + "\n" + mView.getContext().getResources().getString(R.string.share_follow);
                                                                    final Drawable user_photo = mPostUserPhoto.getDrawable();
                                                                    ShareIntent(text, Share_Photo(mView.getContext(), post_key, user_photo, username, place, location, bitmap, height));
                                                                    mMoreDialog.setCancelable(true);
                                                                    mMoreDialog.setCanceledOnTouchOutside(true);
                                                                    mMore_2.setEnabled(true);
                                                                    mMoreDialog.dismiss();
                                                                }

                                                                @Override
                                                                public void onBitmapFailed(Drawable drawable) {
                                                                    mMoreDialog.setCancelable(true);
                                                                    mMoreDialog.setCanceledOnTouchOutside(true);
                                                                    mMore_2.setEnabled(true);
                                                                    mMore_1_PB.setVisibility(View.GONE);
                                                                }

                                                                @Override
                                                                public void onPrepareLoad(Drawable drawable) {
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                        mMoreDialog.dismiss();
                                    }
                                });

                            }
                        });

                        mMore_2.setText(mView.getContext().getResources().getString(R.string.copy));
                        mMore_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager) mView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(describe);

                                Toast.makeText(mView.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                                mMoreDialog.dismiss();
                            }
                        });
                    }

                } else {
                    // Draft menu: the first option publishes through edit_post, and the second
                    // deletes the draft after confirmation.
                    mMoreDialog.show();
                    mMore_2_Line.setVisibility(View.GONE);
                    mMore_3.setVisibility(View.GONE);
                    mMore_1.setText(mView.getContext().getResources().getString(R.string.publish));

                    mMore_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMoreDialog.dismiss();
                            Intent intent = new Intent(mView.getContext(), edit_post.class);
                            // ll is passed even when location is null, unlike the edit path above,
                            // which adds it only when set.
                            intent.putExtra("edit_type", "draft");
                            intent.putExtra("key", post_key);
                            if (place != null) {
                                intent.putExtra("l", place);
                            }
                            if (style != null) {
                                intent.putExtra("style", style);
                            }
                            intent.putExtra("p", photo);
                            intent.putExtra("ll", location);
                            intent.putExtra("h", height);
                            intent.putExtra("d", describe);
                            mView.getContext().startActivity(intent);
                        }
                    });

                    mMore_2.setText(mView.getContext().getResources().getString(R.string.delete));
                    mMore_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMoreDialog.dismiss();
                            mAlertDialog.show();

                            mAlert_No.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mAlertDialog.dismiss();
                                }
                            });

                            mAlert_Yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A photo path containing "styles" is not treated as a file,
                                    // so only its record is removed. For any other path the record
                                    // is removed only after the file is deleted, and the media
                                    // scan updates the media store. If deletion fails, the record
                                    // stays.
                                    if (photo.contains("styles") == false) {
                                        File image = new File(photo);
                                        if (image.delete()) {
                                            mDatabaseDrafts.child(mCurrentUser.getUid()).child("posts").child("heights").child(post_key).removeValue();
                                            MediaScannerConnection.scanFile(mView.getContext(), new String[]{image.getPath()}, new String[]{"image/jpeg"}, null);
                                        }
                                    } else {
                                        mDatabaseDrafts.child(mCurrentUser.getUid()).child("posts").child("heights").child(post_key).removeValue();
                                    }
                                    mAlertDialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }
        });

        // The comments screen is started from a new thread. The count label below starts the same
        // screen directly from its click.
        mComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mView.getContext(), comments.class);
                        intent.putExtra("key", post_key);
                        intent.putExtra("uid", uid);
                        mView.getContext().startActivity(intent);
                    }
                }).start();
            }
        });

        mPostCommentNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mView.getContext(), comments.class);
                intent.putExtra("key", post_key);
                intent.putExtra("uid", uid);
                mView.getContext().startActivity(intent);
            }
        });

        mSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mProcessFavourites = true;
                // This reads the whole saved node once, not only the current user's entry.
                // mProcessFavourites keeps a second tap's read from toggling again, the same way
                // mProcessLike does for likes.
                mDatabaseSave.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (mProcessFavourites) {
                            if (dataSnapshot.child(mCurrentUser.getUid()).child("heights").hasChild(post_key)) {
                                mSave.setImageResource(R.drawable.save_off);
                                mDatabaseSave.child(mCurrentUser.getUid()).child("heights").child(post_key).removeValue();
                                mProcessFavourites = false;
                            } else {
                                mSave.setImageResource(R.drawable.save_on);
                                // A save stores t as negated seconds under
                                // saved/<uid>/heights/<post key>. The icon changes before the
                                // write, and the lasting save listener then sets it from the data.
                                mDatabaseSave.child(mCurrentUser.getUid()).child("heights").child(post_key).child("t").setValue(-1 * (System.currentTimeMillis() / 1000));
                                mProcessFavourites = false;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }

                });
            }
        });

            // Long-pressing save opens the saved posts screen; returning false leaves the press
            // unconsumed.
            mSave.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mView.getContext().startActivity(new Intent(mView.getContext() , saved.class));
                    return false;
                }
            });
        }
    }

    /**
     * Tints the card and swaps the divider drawables for positions 0, 1 and 2, and resets them for
     * every other position. The else branch matters because a recycled holder would otherwise keep
     * a highlighted look.
     */
    public void Card_View_Rank(int position) {
        Long sort_num = Long.valueOf(position);
        if (sort_num == 0) {
            mPostCard_View.setBackgroundColor(Color.parseColor("#fff8e2"));
            mDivider1.setImageResource(R.drawable.vertical_line_r1);
            mDivider2.setImageResource(R.drawable.vertical_line_r1);
            mDivider3.setImageResource(R.drawable.horizontal_line_r1);
            mDivider4.setImageResource(R.drawable.vertical_line_r1);
            mInterface4.setBackgroundColor(Color.parseColor("#faf3dd"));
        } else if (sort_num == 1) {
            mPostCard_View.setBackgroundColor(Color.parseColor("#eeeeee"));
            mDivider1.setImageResource(R.drawable.vertical_line_r2);
            mDivider2.setImageResource(R.drawable.vertical_line_r2);
            mDivider3.setImageResource(R.drawable.horizontal_line_r2);
            mDivider4.setImageResource(R.drawable.vertical_line_r2);
            mInterface4.setBackgroundColor(Color.parseColor("#e9e9e9"));
        } else if (sort_num == 2) {
            mPostCard_View.setBackgroundColor(Color.parseColor("#f9ebe1"));
            mDivider1.setImageResource(R.drawable.vertical_line_r3);
            mDivider2.setImageResource(R.drawable.vertical_line_r3);
            mDivider3.setImageResource(R.drawable.horizontal_line_r3);
            mDivider4.setImageResource(R.drawable.vertical_line_r3);
            mInterface4.setBackgroundColor(Color.parseColor("#f4e6dc"));
        } else {
            mPostCard_View.setBackgroundColor(Color.parseColor("#ffffff"));
            mDivider1.setImageResource(R.drawable.vertical_line);
            mDivider2.setImageResource(R.drawable.vertical_line);
            mDivider3.setImageResource(R.drawable.horizontal_line);
            mDivider4.setImageResource(R.drawable.vertical_line);
            mInterface4.setBackgroundColor(Color.parseColor("#fafafa"));
        }
    }

    /**
     * Hides the rank label and its divider and rewrites the height text. It uses the same negation
     * and 3.2808 feet factor as Card_View_Handler.
     */
    public void Card_View_Time(final Long height) {
        mPostSortNum.setVisibility(View.GONE);
        mDivider3.setVisibility(View.GONE);
        if (!useFeet) {
            mPostHeight.setText(String.valueOf(mView.getContext().getString(R.string.height) + ConvertLong(height*-1) + mView.getContext().getString(R.string.meter)));
        } else {
            Long feet = Math.round((height*-1)*3.2808);
            mPostHeight.setText(String.valueOf(mView.getContext().getString(R.string.height) + ConvertLong(feet) + mView.getContext().getString(R.string.feet)));
        }
    }

    //Receiver Intent
    private BroadcastReceiver mGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a local broadcast with action granted and a boolean extra named value. On
            // true it clicks the share option again. That re-reads the author and, now that
            // permission is held, continues the share.
            boolean isGranted = intent.getBooleanExtra("value", false);
            if (isGranted) {
                mMore_1.performClick();
            }
        }
    };

    //Permission Manager
    private boolean Check_Storage_Permission() {
        // Returns true only when permission is already granted. Otherwise it starts a request on
        // the activity with request code 0 and returns false at once; the answer arrives later.
        // Both rationale branches make the same request, on whichever activity holds the card.
        boolean iS_Granted;
        int Permission = ContextCompat.checkSelfPermission(mView.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Permission != PackageManager.PERMISSION_GRANTED) {
            iS_Granted = false;
            // Both calls cast the view's context to Activity, so the card must be inflated with an
            // Activity context or a ClassCastException follows.
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)mView.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions((Activity)mView.getContext(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                ActivityCompat.requestPermissions((Activity)mView.getContext(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        } else {
            iS_Granted = true;
        }
        return iS_Granted;
    }

    /**
     * Swaps each Western digit for its Arabic-Indic digit in an Arabic locale and returns the
     * plain number otherwise. Example: 328 becomes "٣٢٨"; a minus sign passes through unchanged.
     */
    private String ConvertLong (Long num) {
        String str_num = String.valueOf(num);
        if (Locale.getDefault().getLanguage().equals("ar")) {
            str_num = str_num.replaceAll("0", "٠");
            str_num = str_num.replaceAll("1", "١");
            str_num = str_num.replaceAll("2", "٢");
            str_num = str_num.replaceAll("3", "٣");
            str_num = str_num.replaceAll("4", "٤");
            str_num = str_num.replaceAll("5", "٥");
            str_num = str_num.replaceAll("6", "٦");
            str_num = str_num.replaceAll("7", "٧");
            str_num = str_num.replaceAll("8", "٨");
            str_num = str_num.replaceAll("9", "٩");
        }
        return str_num;
    }

    /**
     * The same digit swap for text, used on coordinates and place names. In an Arabic locale
     * str_ar must not be null.
     */
    private String ConvertString (String str_ar) {
        if (Locale.getDefault().getLanguage().equals("ar")) {
            str_ar = str_ar.replaceAll("0", "٠");
            str_ar = str_ar.replaceAll("1", "١");
            str_ar = str_ar.replaceAll("2", "٢");
            str_ar = str_ar.replaceAll("3", "٣");
            str_ar = str_ar.replaceAll("4", "٤");
            str_ar = str_ar.replaceAll("5", "٥");
            str_ar = str_ar.replaceAll("6", "٦");
            str_ar = str_ar.replaceAll("7", "٧");
            str_ar = str_ar.replaceAll("8", "٨");
            str_ar = str_ar.replaceAll("9", "٩");
        }
        return str_ar;
    }

    /**
     * Returns false when Maps is disabled or, through the caught exception, not installed. It is
     * called only after GoogleMapsInstalled has returned true.
     */
    private boolean GoogleMapsEnabled() {
        boolean app_enabled = false;
        try {
            ApplicationInfo ai = mView.getContext().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            app_enabled = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_enabled;
    }

    /**
     * Only a missing package gives false.
     */
    private boolean GoogleMapsInstalled(String packageName) {
        PackageManager pm = mView.getContext().getPackageManager();
        boolean app_installed;
        try {
            // Only whether the lookup throws matters; the returned package info is not used.
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Sends an image share with text through the chooser. If the dialog was dismissed before the
     * image was ready, nothing is shared.
     */
    private void ShareIntent(String shareBody, Uri uri) {
        if (mMoreDialog.isShowing()) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            mView.getContext().startActivity(Intent.createChooser(sharingIntent, mView.getContext().getString(R.string.share_by)));
            mMore_1_PB.setVisibility(View.GONE);
            mMoreDialog.dismiss();
        }
    }

    /**
     * Renders share_layout offscreen with the author photo, name, place, post image and height. It
     * writes the result as key.png under Pictures/Rankzone on external storage, asks the media
     * scanner to index it, and returns the file Uri, or null after a save_error toast. Sharing the
     * same post again overwrites the same file.
     */
    private Uri Share_Photo (Context context, String key, Drawable user_photo, String username, String place, String location, Bitmap post_photo, Long height){

        LayoutInflater inflater = LayoutInflater.from(context);
        View share_view = inflater.inflate(R.layout.share_layout, null);

        circle_view mShareUserPhoto = share_view.findViewById(R.id.ShareUserPhoto);
        TextView mShareUsername = share_view.findViewById(R.id.ShareUsername);
        TextView mSharePlaces = share_view.findViewById(R.id.SharePlaces);
        square_photo mSharePhoto = share_view.findViewById(R.id.SharePhoto);
        TextView mShare_Height = share_view.findViewById(R.id.Share_Height);

        mShareUserPhoto.setImageDrawable(user_photo);
        mSharePhoto.setImageBitmap(post_photo);

        mShareUsername.setText(username);

        if (place != null) {
            String place_parts[] = place.split("%");
            if (Locale.getDefault().getLanguage().equals("ar")) {
                // Arabic locales show the second %-part; others show the first, on which
                // ConvertString changes nothing.
                mSharePlaces.setText(ConvertString(place_parts[1]));
            } else {
                mSharePlaces.setText(ConvertString(place_parts[0]));
            }

        } else {
                // With no place, the raw "lat,lng" string is printed. The line is hidden when
                // location is null too.
                if(location == null) {
                    mSharePlaces.setVisibility(View.GONE);
                } else {
                    mSharePlaces.setVisibility(View.VISIBLE);
                    mSharePlaces.setText(ConvertString(location));
                }
            }

        if (!useFeet) {
            mShare_Height.setText(mView.getContext().getString(R.string.height) + ConvertLong(Long.valueOf(height * -1)) + mView.getContext().getString(R.string.meter));
        } else {
            Long feet = Math.round((height*-1)*3.2808);
            mShare_Height.setText(mView.getContext().getString(R.string.height) + ConvertLong(feet) + mView.getContext().getString(R.string.feet));
        }

        share_view.setDrawingCacheEnabled(true);
        // The view is never attached to a window, so it is measured with UNSPECIFIED specs to take
        // its natural size, then laid out at that size before anything is drawn.
        share_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        share_view.layout(0, 0, share_view.getMeasuredWidth(), share_view.getMeasuredHeight());
        share_view.buildDrawingCache(true);
        // The drawing cache is copied into a new bitmap, and the view is then drawn onto that copy
        // again.
        Bitmap shareBitmap = Bitmap.createBitmap(share_view.getDrawingCache());
        share_view.draw(new Canvas(shareBitmap));

        // Writing here needs WRITE_EXTERNAL_STORAGE, which both share handlers check before this
        // method can run.
        String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Rankzone/";
        File dir = new File(imagePath);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dir, key +".png");

        Uri result = null;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 90 has no effect.
            shareBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

            // The scan broadcast asks the system to add the new file to the media store.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

            result = Uri.fromFile(file);

        } catch (final Exception e) {
            Toast.makeText(context, R.string.save_error, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Reads a static flag on the drafts screen, so every card in the process switches mode
     * together. Card_View_Handler and the more handler each read it at the moment they run.
     */
    private boolean iSDrafts() {
        return drafts.fromDrafts;
    }

    /**
     * True when a network is connected or connecting; a null active network means offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

}
