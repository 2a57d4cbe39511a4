/*
 * Binds one comment row in a RecyclerView: the author's name and photo from the "users" node, the
 * comment text, a relative age and an optional two-second highlight flash. Each holder inflates
 * its three dialogs once in the constructor. Comments_Handler sets their button listeners again on
 * each long press, so they act on the comment bound at that time. The author lookup is a lasting
 * listener, tracked so the next bind can replace it. A long press gives the author copy, edit and
 * delete actions against the "comments", "users posts" and "most_active/heights" nodes, and anyone
 * else a copy only.
 */
package com.daldaza.rankzone.others;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.daldaza.rankzone.activities.user_profile;

import java.util.Locale;

@Keep
public class comments_handler extends RecyclerView.ViewHolder {

    private View mView;
    /**
     * Starts true and is set false by the first two-second timer of any bind. After that, this
     * holder never flashes again, even when it is later bound at the highlighted position.
     */
    private boolean mAnim = true;

    private FirebaseUser mCurrentUser;
    /**
     * The "users" reference serves the author's name and photo; the other three serve only edit
     * and delete.
     */
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mDatabaseMostActive;
    private DatabaseReference mDatabaseUserPosts;
    private DatabaseReference mDatabaseComments;
    // The author's lasting listener of the comment now bound, removed when the holder is bound again
    private DatabaseReference mUserRef;
    private ValueEventListener mUserListener;

    private LinearLayout mComment_Background_RL;
    private RelativeLayout mComment_Background;
    private circle_view mComment_UserPhoto;
    private TextView mComment_Username;
    private TextView mComment_Describe;
    private TextView mComment_Time;

    /**
     * Yes/no confirmation shown before a delete.
     */
    private AlertDialog mAlertDialog;
    private TextView mAlert_Yes;
    private TextView mAlert_No;

    /**
     * Three-item menu whose labels and actions are set on each long press.
     */
    private AlertDialog mMoreDialog;
    private TextView mMore_1;
    private TextView mMore_2;
    private TextView mMore_3;

    private AlertDialog mEditText_Dialog;
    private EditText mEditText_Text;
    private TextView mAlert_Save;
    private TextView mAlert_Cancel;

    /**
     * Builds the confirm, options and edit dialogs, the database references and the row view
     * lookups once per holder; the dialog buttons get their listeners later, in Comments_Handler.
     */
    public comments_handler(View itemView) {
        super(itemView);
        mView = itemView;

        LayoutInflater mLayoutInflater = LayoutInflater.from(mView.getContext());

        View alertLayout = mLayoutInflater.inflate(R.layout.alert_dialog, null);
        mAlertDialog = new AlertDialog.Builder(mView.getContext()).create();
        mAlertDialog.setView(alertLayout);
        final TextView mAlert_Text = alertLayout.findViewById(R.id.alert_text);
        mAlert_Text.setText(mView.getContext().getResources().getString(R.string.alert_text));
        mAlert_Yes = alertLayout.findViewById(R.id.alert_yes);
        mAlert_No = alertLayout.findViewById(R.id.alert_no);

        View moreLayout = mLayoutInflater.inflate(R.layout.more_dialog, null);
        mMoreDialog = new AlertDialog.Builder(mView.getContext()).create();
        mMoreDialog.setView(moreLayout);
        mMore_1 = moreLayout.findViewById(R.id.more_1);
        mMore_2 = moreLayout.findViewById(R.id.more_2);
        mMore_3 = moreLayout.findViewById(R.id.more_3);

        View editTextLayout = mLayoutInflater.inflate(R.layout.edit_text_dialog, null);
        mEditText_Dialog = new AlertDialog.Builder(mView.getContext()).create();
        mEditText_Dialog.setView(editTextLayout);
        mEditText_Text = editTextLayout.findViewById(R.id.EditText_Text);
        mAlert_Save = editTextLayout.findViewById(R.id.EditText_Save);
        mAlert_Cancel = editTextLayout.findViewById(R.id.EditText_Cancel);

        // Taken once when the holder is created, so it holds whoever was signed in at that moment.
        mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("users");
        mDatabaseMostActive = FirebaseDatabase.getInstance().getReference().child("most_active").child("heights");
        mDatabaseUserPosts = FirebaseDatabase.getInstance().getReference().child("users posts");
        mDatabaseComments = FirebaseDatabase.getInstance().getReference().child("comments");

        mComment_Background_RL = mView.findViewById(R.id.Comment_Background_RL);
        mComment_Background = mView.findViewById(R.id.Comment_Background);
        mComment_UserPhoto = mView.findViewById(R.id.Comment_UserPhoto);
        mComment_Username = mView.findViewById(R.id.Comment_Username);
        mComment_Describe = mView.findViewById(R.id.Comment_Describe);
        mComment_Time = mView.findViewById(R.id.Comment_Time);
    }

    /**
     * Returns the number as decimal text; when the device language is "ar", each ASCII digit is
     * swapped for its Arabic-Indic form, e.g. 15 gives "١٥". Any other language gets plain digits.
     */
    private String ConvertLong(Long num) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("ar")) {
            return String.valueOf(num).replaceAll("0", "٠").replaceAll("1", "١").replaceAll("2", "٢").replaceAll("3", "٣").replaceAll("4", "٤").replaceAll("5", "٥").replaceAll("6", "٦").replaceAll("7", "٧").replaceAll("8", "٨").replaceAll("9", "٩");
        } else {
            return String.valueOf(num);
        }
    }

    /**
     * Same digit swap as ConvertLong, applied to every digit of an existing string; other
     * characters pass through unchanged.
     */
    private String ConvertString(String str) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("ar")) {
            return str.replaceAll("0", "٠").replaceAll("1", "١").replaceAll("2", "٢").replaceAll("3", "٣").replaceAll("4", "٤").replaceAll("5", "٥").replaceAll("6", "٦").replaceAll("7", "٧").replaceAll("8", "٨").replaceAll("9", "٩");
        } else {
            return str;
        }
    }

    /**
     * Binds one comment. Only the row whose adapter position equals highlightPosition flashes,
     * and a negative value disables the flash. If uid, text or times is null, nothing is bound and
     * the recycled view keeps its earlier content.
     */
    @SuppressLint("SetTextI18n")
    public void Comments_Handler(final String uid, final String text, final Long times, final String mCommentId, final String mCommentKey, final int highlightPosition) {
        if (!(uid == null | text == null | times == null)) {

            final String highlightColor = "#f0f0f0";
            final String whiteColor = "#ffffff";
            // Fades the row from light grey to white; built on every bind but started only for the
            // highlighted row.
            final ObjectAnimator mAnimator = ObjectAnimator.ofObject(mComment_Background_RL, "backgroundColor", new ArgbEvaluator(), Color.parseColor(highlightColor), Color.parseColor(whiteColor));

            // Runs two seconds after every bind, whatever the position. It stops any flash, forces
            // a white background so a recycled row loses leftover grey, and clears mAnim.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAnimator.cancel();
                    mComment_Background_RL.setBackgroundColor(Color.parseColor(whiteColor));
                    mAnim = false;
                }
            }, 2000);

            if (highlightPosition >= 0) {
                // Both must hold: this holder's adapter position matches, and no earlier timer of
                // this holder has cleared mAnim.
                if ((getAdapterPosition() == highlightPosition) && mAnim) {
                    // Same two seconds as the timer, which then cancels the animator and sets
                    // plain white.
                    mAnimator.setDuration(2000);
                    mAnimator.start();
                }
            }

            // A lasting listener until the holder is bound again, so the name ("u") and photo ("p")
            // are set again whenever this user's node changes.
            if (mUserListener != null) {
                // Detaches the previous comment's author listener, so a late update cannot write
                // another user's name or photo into this recycled row.
                mUserRef.removeEventListener(mUserListener);
            }
            mUserRef = mDatabaseUsers.child(uid);
            mUserListener = mUserRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing "u" child gives null, and setText(null) shows an empty name.
                    String username = (String) dataSnapshot.child("u").getValue();
                    final String userPhoto = (String) dataSnapshot.child("p").getValue();
                    mComment_Username.setText(username);

                    Picasso mImageLoader = Picasso.with(mView.getContext());
                    // First tries only the local cache (NetworkPolicy.OFFLINE), so a cached photo
                    // appears without a download; onError repeats the load with the network
                    // allowed.
                    mImageLoader.load(userPhoto).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.user).fit().centerCrop().into(mComment_UserPhoto, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            Picasso mImageLoader = Picasso.with(mView.getContext());
                            mImageLoader.load(userPhoto).placeholder(R.drawable.user).fit().centerCrop().into(mComment_UserPhoto);
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            mComment_Describe.setText(text);

            Long currentTime;
            Long timeDelta;

            // Age in whole seconds, so times is read as a Unix time in seconds. The six range
            // checks below are disjoint and cover every value, so exactly one of them sets the
            // label.
            currentTime = System.currentTimeMillis() / 1000;
            timeDelta = currentTime - times;

            // A negative delta, when times lies ahead of the device clock, also lands here.
            if (timeDelta <= 60) {
                mComment_Time.setText(mView.getContext().getResources().getString(R.string.second));
            }
            if (timeDelta > 60 && timeDelta < 3600) {
                // Integer division floors, e.g. 3599 s gives 59 minutes and 61 s gives 1.
                mComment_Time.setText(ConvertLong(timeDelta / 60) + mView.getContext().getResources().getString(R.string.minutes));
            }
            if (timeDelta >= 3600 && timeDelta < 86400) {
                // e.g. 7200 s gives 2 hours, while 86399 s still gives 23.
                mComment_Time.setText(ConvertLong(timeDelta / 3600) + mView.getContext().getResources().getString(R.string.hours));
            }
            if (timeDelta >= 86400 && timeDelta < 604800) {
                // e.g. 200000 s gives 2 days.
                mComment_Time.setText(ConvertLong(timeDelta / 86400) + mView.getContext().getResources().getString(R.string.days));
            }
            // From one week (604800 s) up to a year of 365 days (31536000 s), shown in whole weeks,
            // e.g. 1209600 s gives 2 weeks.
            if (timeDelta >= 604800 && timeDelta < 31536000) {
                mComment_Time.setText(ConvertLong(timeDelta / 604800) + mView.getContext().getResources().getString(R.string.weeks));
            }
            // Counted in years of 31536000 seconds.
            if (timeDelta >= 31536000) {
                mComment_Time.setText(ConvertLong(timeDelta / 31536000) + mView.getContext().getResources().getString(R.string.years));
            }

            // Name and photo both open user_profile with this comment's uid as the "uid" extra;
            // both listeners are replaced on each bind, so they carry the current uid.
            mComment_Username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(mView.getContext(), user_profile.class);
                    mIntent.putExtra("uid", uid);
                    mView.getContext().startActivity(mIntent);
                }
            });

            mComment_UserPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(mView.getContext(), user_profile.class);
                    mIntent.putExtra("uid", uid);
                    mView.getContext().startActivity(mIntent);
                }
            });

            // The menu and dialog button listeners inside are set anew on each long press, so the
            // shared dialogs act on the comment bound when the press happened.
            mComment_Background.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only the comment's own author gets the copy, edit and delete menu.
                    if (uid.equals(mCurrentUser.getUid())) {
                        mMoreDialog.show();
                        mMore_1.setText(mView.getContext().getResources().getString(R.string.copy));
                        mMore_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Copies the text captured at bind time, not whatever the row's
                                // TextView shows now.
                                ClipboardManager manager = (ClipboardManager) mView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                manager.setText(text);
                                Toast.makeText(mView.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                                mMoreDialog.dismiss();
                            }
                        });
                        mMore_2.setText(mView.getContext().getResources().getString(R.string.edit));
                        mMore_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMoreDialog.dismiss();
                                mEditText_Dialog.show();
                                // Prefills the current text and puts the cursor at its end, e.g. a
                                // 12-character comment gets selection 12.
                                mEditText_Text.setText(text);
                                mEditText_Text.setSelection(text.length());

                                mEditText_Text.requestFocus();
                                mEditText_Text.requestFocusFromTouch();

                                mAlert_Cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mEditText_Dialog.dismiss();
                                    }
                                });

                                mAlert_Save.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Trimmed before the check, so input made only of
                                        // whitespace counts as empty: nothing is written and the
                                        // dialog stays open.
                                        String newText = mEditText_Text.getText().toString().trim();
                                        if (newText.length() != 0) {
                                            // Writes only the "d" child of
                                            // comments/<commentId>/c/<commentKey> and leaves the
                                            // comment's other fields alone. The toast shows at
                                            // once, not after the write completes.
                                            mDatabaseComments.child(mCommentId).child("c").child(mCommentKey).child("d").setValue(newText);
                                            Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
                                            mEditText_Dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        });
                        mMore_3.setText(mView.getContext().getResources().getString(R.string.delete));
                        mMore_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMoreDialog.dismiss();
                                mAlertDialog.show();

                                mAlert_No.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlertDialog.dismiss();
                                    }
                                });
                                mAlert_Yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A confirmed delete first removes the comment node
                                        // itself, then the current user's entry for this post
                                        // under "users posts".
                                        mDatabaseComments.child(mCommentId).child("c").child(mCommentKey).removeValue();

                                        // Keyed by the current user's uid, which the branch above
                                        // already matched to the comment's uid.
                                        mDatabaseUserPosts.child(mCurrentUser.getUid()).child("heights").child("comments").child(mCommentId).removeValue();

                                        // Drops the user's entry in "uc" once none of their comments remain
                                        mDatabaseComments.child(mCommentId).child("c").orderByChild("uid").equalTo(mCurrentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Counts the comments still matched by the uid
                                                // query; 0 leads to removing the "uc" entry, e.g.
                                                // one remaining comment gives 1 and keeps it.
                                                Long mCount = dataSnapshot.getChildrenCount();
                                                if (mCount < 1) {
                                                    mDatabaseComments.child(mCommentId).child("uc").child(mCurrentUser.getUid()).removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });

                                        // Reads the post's counter under most_active/heights once
                                        // and writes it back plus one, e.g. 4 becomes 5. A missing
                                        // node reads as null and is left missing.
                                        mDatabaseMostActive.child(mCommentId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Long ranks = (Long) dataSnapshot.getValue();
                                                if (ranks != null) {
                                                    ranks = ranks + 1;
                                                    dataSnapshot.getRef().setValue(ranks);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // Only this read shows a message when cancelled; the
                                                // other listeners here ignore cancellation.
                                                Toast.makeText(mView.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // Dismissed at once; the removals and reads above complete
                                        // asynchronously.
                                        mAlertDialog.dismiss();
                                    }
                                });
                            }
                        });
                    } else {
                        // Non-authors get the text copied straight away, with no menu.
                        ClipboardManager manager = (ClipboardManager) mView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        manager.setText(text);
                        Toast.makeText(mView.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                    }
                    // Returns false, so the long press is reported as not consumed.
                    return false;
                }
            });
        }
    }
}
