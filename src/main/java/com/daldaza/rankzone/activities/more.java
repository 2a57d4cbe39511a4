/*
 * Settings and account screen for the signed-in user. onCreate finds the user's record under
 * users/<uid> and keeps a listener on it that fills in the photo and name; onDestroy removes that
 * listener. One alert dialog is reused by sign-out and by the measure switch, and its text and
 * yes/no handlers are set again each time it opens. Two switches store flags in the "main"
 * SharedPreferences. Sharing writes a bundled image to external storage through saveImage and
 * sends it; if storage permission is missing it is requested, and onRequestPermissionsResult runs
 * the same share once it is granted.
 */
package com.daldaza.rankzone.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.circle_view;
import com.daldaza.rankzone.others.splash_screen;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Account screen: profile header, account actions, two stored switches, and links to share, rate,
 * contact and web pages.
 */
public class more extends AppCompatActivity {

    // The listener on the user's record, removed in onDestroy
    private DatabaseReference userRef;
    private ValueEventListener userListener;

    // function to convert bitmap to local uri *************************************************************************************************

    private Uri saveImage(Bitmap finalBitmap , String image_name) {
        // The bitmap is forced to 1024x1024 with no filtering, whatever its aspect ratio, so a
        // 512x256 source is stretched to a square.
        Bitmap resized = Bitmap.createScaledBitmap(finalBitmap,1024,1024,false);
        // The folder is Pictures/Rankzone under external storage, so writing here needs
        // WRITE_EXTERNAL_STORAGE; both share paths check or request it before calling this.
        String root = Environment.getExternalStorageDirectory().toString() + "/Pictures/Rankzone";
        File myDir = new File(root);
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        // The file name depends only on image_name, so each share overwrites the same file, e.g.
        // "share_en" always becomes share_en.png.
        String name = image_name + ".png";
        File file = new File(myDir, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 90 for this format.
            resized.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            // runOnUiThread runs the toast at once when already on the main thread, as it is from
            // the share click handler and the permission result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(more.this, R.string.save_error, Toast.LENGTH_LONG ).show();
                }
            });
        }
        // to show image in gallery *******************************************************************
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE ,Uri.fromFile(file)));
        return Uri.fromFile(file);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        android.support.multidex.MultiDex.install(this);

        // initialize database ************************************************************************
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        // Assumes a signed-in user; this same reference is listened to below and released in
        // onDestroy.
        userRef = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());

        // initialize variables ***********************************************************************
        final SharedPreferences preferences = getSharedPreferences("main", MODE_PRIVATE);
        final SharedPreferences.Editor editor  = preferences.edit();

        // One dialog view is shared by sign-out and the measure switch; each caller sets
        // alert_text and replaces the yes/no listeners before use, so the most recently set
        // handler is the one that runs.
        View dialogView = LayoutInflater.from(more.this).inflate(R.layout.alert_dialog,null);
        final AlertDialog dialog = new AlertDialog.Builder(more.this).create();
        dialog.setView(dialogView);

        // initialize view ****************************************************************************
        final TextView alert_text = dialogView.findViewById(R.id.alert_text);
        final TextView alert_yes = dialogView.findViewById(R.id.alert_yes);
        final TextView alert_no = dialogView.findViewById(R.id.alert_no);

        ImageButton back = findViewById(R.id.More_Back);
        // The back arrow is mirrored only below API 20 and only when the language is Arabic.
        // From API 20 on it is left as drawn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (Locale.getDefault().getLanguage().equals("ar")) {
                back.setScaleX(-1);
            }
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout edit_profile = findViewById(R.id.More_EditProfile);
        final circle_view user_photo = findViewById(R.id.More_UserPhoto);
        final TextView username = findViewById(R.id.More_Username);
        final TextView changePassword = findViewById(R.id.More_ChangePassword);
        final ImageView line_changePassword = findViewById(R.id.More_Line_ChangePassword);
        final TextView changeEmail = findViewById(R.id.More_ChangeEmail);
        final ImageView line_changeEmail = findViewById(R.id.More_Line_ChangeEmail);
        TextView signout = findViewById(R.id.More_Signout);

        // Password and email change are offered only when entry 1 of user.getProviderData() reports "password".
        // get(1) needs that list to hold at least two entries.
        if (user.getProviderData().get(1).getProviderId().equals("password")){
            changePassword.setVisibility(View.VISIBLE);
            changeEmail.setVisibility(View.VISIBLE);
            line_changePassword.setVisibility(View.VISIBLE);
            line_changeEmail.setVisibility(View.VISIBLE);
        } else {
            changePassword.setVisibility(View.GONE);
            changeEmail.setVisibility(View.GONE);
            line_changePassword.setVisibility(View.GONE);
            line_changeEmail.setVisibility(View.GONE);
        }

        TextView saved = findViewById(R.id.More_Saved);
        TextView drafts = findViewById(R.id.More_Drafts);
        Switch photos_switch = findViewById(R.id.More_SavedPhotos);
        Switch measure_switch = findViewById(R.id.More_MeasureChanged);
        TextView share = findViewById(R.id.More_ShareApp);
        TextView rate = findViewById(R.id.More_RateApp);
        TextView about = findViewById(R.id.More_AboutApp);
        TextView support = findViewById(R.id.More_ContactUs);
        TextView privacy = findViewById(R.id.More_Privacy);
        TextView terms = findViewById(R.id.More_Terms);

        // retrieve user data *****************************************************************************************

        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Child "p" is read as the photo URL and child "u" as the username; the listener
                // fires again on every change to the record, so the header stays current.
                final String connected_user_photo = (String) dataSnapshot.child("p").getValue();
                final String connected_username = (String) dataSnapshot.child("u").getValue();

                // The first load uses NetworkPolicy.OFFLINE with R.drawable.user as placeholder, so a cached
                // copy can show without network. Callback onError() retries without it.
                Picasso.with(more.this)
                .load(connected_user_photo)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(R.drawable.user)
                .fit()
                .centerCrop()
                .into(user_photo, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                    // load the photo again without the offline policy
                    Picasso.with(more.this)
                    .load(connected_user_photo)
                    .placeholder(R.drawable.user)
                    .fit()
                    .centerCrop()
                    .into(user_photo);
                    }
                });



                username.setText(connected_username);
            }
        });

        // handle the click action ************************************************************************************************

        edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(more.this,edit_profile.class));

            }
        });

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(more.this,change_pass.class));
            }
        });




        changeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(more.this,change_email.class));

            }
        });

        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is set and the dialog shown first; the yes/no listeners are assigned
                // right after, before the user can tap either button.
                alert_text.setText(getResources().getString(R.string.alert_text));
                dialog.show();

                alert_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide() rather than dismiss() keeps the dialog for the next time sign-out
                        // or the switch opens it.
                        dialog.hide();
                    }
                });

                alert_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The "signed" flag is cleared before the auth and LoginManager logOut() sign-out
                        // calls. After that the splash screen starts in a cleared task.
                        editor.putBoolean("signed",false);
                        editor.apply();
                        mAuth.signOut();
                        LoginManager.getInstance().logOut();
                        Intent intent = new Intent(more.this,splash_screen.class);
                        // Clearing the task means Back from the splash screen cannot return to
                        // this signed-out screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    }
                });

            }
        });

        saved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(more.this,saved.class));

            }
        });

        drafts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(more.this,drafts.class));

            }
        });
        // The stored value is applied before the listener is attached, so setting it here does not
        // trigger a write; the default is off.
        photos_switch.setChecked(preferences.getBoolean("photo_switch",false));
        photos_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Either branch simply stores isChecked under "photo_switch".
                if (isChecked) {
                    editor.putBoolean("photo_switch",true);
                    editor.apply();
                } else {
                    editor.putBoolean("photo_switch",false);
                    editor.apply();
                }
            }
        });

        // Set before the listener is attached, which keeps the restart dialog from opening when
        // the screen loads.
        measure_switch.setChecked(preferences.getBoolean("measure_switch",false));
        measure_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Every toggle asks for a restart; choosing no only closes the dialog, and the
                // switch keeps its new state.
                alert_text.setText(getResources().getString(R.string.restart_app));
                dialog.show();

                alert_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide();
                    }
                });

                alert_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Yes restarts the app at the splash screen in a cleared task, with the
                        // same flags as sign-out.
                        Intent intent = new Intent(more.this,splash_screen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    }
                });

                // The new value is saved straight away, whatever the user answers in the dialog.
                if (isChecked) {
                    editor.putBoolean("measure_switch",true);
                    editor.apply();
                } else {
                    editor.putBoolean("measure_switch",false);
                    editor.apply();
                }
            }

        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing writes a file to external storage, so without the permission the share
                // is deferred to onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(more.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(more.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // No explanation needed; request the permission

                        ActivityCompat.requestPermissions(more.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                    } else {

                        ActivityCompat.requestPermissions(more.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                    }
                } else {
                    // The share text is two string resources joined by a newline.
                    final String shareText = getResources().getString(R.string.share_text) + "\n" + getResources().getString(R.string.share_follow);

                    // An "ar" default language selects the Arabic image and file name; any other
                    // language uses the English ones.
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        Bitmap ar = BitmapFactory.decodeResource(getResources(), R.drawable.share_ar);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, saveImage(ar,"share_ar"));
                        startActivity(Intent.createChooser(shareIntent,getString(R.string.share_by)));
                    } else {
                        Bitmap en = BitmapFactory.decodeResource(getResources(), R.drawable.share_en);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, saveImage(en,"share_en"));
                        startActivity(Intent.createChooser(shareIntent,getString(R.string.share_by)));
                    }
                }
            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email,
                // with the subject prefilled.
                Intent supportIntent = new Intent(Intent.ACTION_SENDTO);
                supportIntent.putExtra(Intent.EXTRA_SUBJECT , "Support");
                supportIntent.setData(Uri.parse("mailto:support@company.example"));
                startActivity(Intent.createChooser(supportIntent,getString(R.string.send_by)));
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_VIEW on the store listing URL opens it in whichever app handles that
                // link.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.daldaza.rankzone"));
                startActivity(i);
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The about, privacy and terms entries each open a web page with ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://company.example/about-app/"));
                startActivity(i);
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://company.example/privacy-policy/"));
                startActivity(i);
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://company.example/terms-and-conditions/"));
                startActivity(i);
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the profile listener so it no longer updates views of the finished screen.
        userRef.removeEventListener(userListener);
    }

    /* premissions feed back  *******************************************************************************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers an empty grantResults when the request is interrupted; in that case
        // nothing happens.
        if (grantResults.length > 0) {
            // Only one permission is ever requested, so index 0 is its result.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Repeats the share path of the click handler, so the two must be changed
                // together.
                final String shareText = getResources().getString(R.string.share_text) + "\n" + getResources().getString(R.string.share_follow);

                if (Locale.getDefault().getLanguage().equals("ar")) {
                    Bitmap ar = BitmapFactory.decodeResource(getResources(), R.drawable.share_ar);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, saveImage(ar,"share_ar"));
                    startActivity(Intent.createChooser(shareIntent,getString(R.string.share_by)));
                } else {
                    Bitmap en = BitmapFactory.decodeResource(getResources(), R.drawable.share_en);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, saveImage(en,"share_en"));
                    startActivity(Intent.createChooser(shareIntent,getString(R.string.share_by)));
                }

            } else {

                // If the user refuses, a short toast is shown and nothing is shared.
                Toast.makeText(more.this, R.string.premission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
