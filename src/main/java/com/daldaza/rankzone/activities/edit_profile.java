/*
 * Loads users/{uid} once to fill the form and remember the current username, then on save checks
 * the input, moves the usernames index entry when the name changed, writes the text fields and, if
 * a picture was picked, uploads it before closing. The progress bar doubles as a busy flag: save
 * shows it and disables the button, fail hides it again, and back navigation is refused while it
 * shows. A picked picture waits in photoUri until save, so leaving without saving uploads nothing.
 */
package com.daldaza.rankzone.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.circle_view;
import com.daldaza.rankzone.others.gallery.activity.ImagePickerActivity;
import com.squareup.picasso.Picasso;

/**
 * Edits the signed-in user's username, name, bio and photo in users/{uid}. The photo comes cropped
 * from the gallery picker or the camera screen and is uploaded to Storage at users/{uid}.
 */
public class edit_profile extends AppCompatActivity {

    private DatabaseReference database;
    /**
     * oldUsername stays null until the user record has loaded, and save does nothing while it is
     * null.
     */
    private String uid, oldUsername;
    private circle_view photo;
    private EditText usernameField, nameField, bioField;
    private TextView saveButton;
    private ProgressBar progressBar;
    /**
     * Set by onActivityResult from either picker; null means the stored photo is left as it is.
     */
    private Uri photoUri;

    /**
     * A network that is still connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Undoes what save shows before its asynchronous steps, so the user can try again after a
     * failed lookup or upload.
     */
    private void fail(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    private void save() {
        final String username = usernameField.getText().toString().trim();
        // An empty username or name ends the call without a message; after the trim, "  " counts
        // as empty.
        if (username.isEmpty() || nameField.getText().toString().trim().isEmpty() || oldUsername == null) return;
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejects the characters Firebase forbids in keys plus '%', which sign_in uses to split
        // "uid%email" index values: "ann.b" fails, "ann_b" passes.
        if (!username.matches("[^.#$\\[\\]/%]+")) {
            Toast.makeText(this, R.string.sign_in_invalid_username, Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
        // An unchanged username skips the lookup, which would otherwise find the user's own entry
        // and report it as taken.
        if (username.equals(oldUsername)) {
            saveFields();
            return;
        }
        database.child("usernames").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(username)) {
                    fail(R.string.sign_in_username_taken);
                    return;
                }
                // The old entry's value is copied to the new key before the old key is removed, so
                // signing in with the new username reaches the same account.
                database.child("usernames").child(username).setValue(dataSnapshot.child(oldUsername).getValue());
                database.child("usernames").child(oldUsername).removeValue();
                saveFields();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                fail(R.string.error);
            }
        });
    }

    /**
     * The writes are not awaited: each setValue is sent and the method moves on, so done() may run
     * before the server confirms them.
     */
    private void saveFields() {
        DatabaseReference user = database.child("users").child(uid);
        String bio = bioField.getText().toString().trim();
        user.child("u").setValue(usernameField.getText().toString().trim());
        user.child("n").setValue(nameField.getText().toString().trim());
        // The bio is hidden only when absent, so an empty one is removed.
        user.child("b").setValue(bio.isEmpty() ? null : bio);
        if (photoUri == null) {
            done();
            return;
        }
        // The picture goes to one object per user, so each upload replaces the previous one.
        FirebaseStorage.getInstance().getReference().child("users").child(uid).putFile(photoUri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Only a successful upload points "p" at the new download URL; on failure
                        // "p" keeps the old picture and the screen stays open for another try.
                        database.child("users").child(uid).child("p").setValue(taskSnapshot.getDownloadUrl().toString());
                        done();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        fail(R.string.upload_failed);
                    }
                });
    }

    private void done() {
        Toast.makeText(this, R.string.updated_successfully, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * No request-code check: results for request 1 (gallery) and 2 (camera) both land here, and
     * any OK result carrying a Uri becomes the new picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            photoUri = data.getData();
            // The preview is shown straight from the local Uri; nothing is uploaded until save.
            Picasso.with(this).load(photoUri).fit().centerCrop().into(photo);
        }
    }

    @Override
    public void onBackPressed() {
        // While the progress bar shows, a save is in flight and back is ignored; the on-screen
        // back button goes through here too.
        if (progressBar.getVisibility() == View.GONE) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        android.support.multidex.MultiDex.install(this);

        database = FirebaseDatabase.getInstance().getReference();
        // getCurrentUser is used without a null check, so this screen needs a signed-in user.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        photo = findViewById(R.id.Edit_Profile_Photo);
        usernameField = findViewById(R.id.Edit_Profile_Username);
        nameField = findViewById(R.id.Edit_Profile_Name);
        bioField = findViewById(R.id.Edit_Profile_Bio);
        saveButton = findViewById(R.id.Edit_Profile_Save);
        progressBar = findViewById(R.id.Edit_Profile_PB);

        database.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                oldUsername = (String) dataSnapshot.child("u").getValue();
                usernameField.setText(oldUsername);
                nameField.setText((String) dataSnapshot.child("n").getValue());
                bioField.setText((String) dataSnapshot.child("b").getValue());
                String p = (String) dataSnapshot.child("p").getValue();
                // The photoUri check keeps a picture picked before this load returned from being
                // replaced by the stored one.
                if (p != null && photoUri == null) Picasso.with(edit_profile.this).load(p).placeholder(R.drawable.user).fit().centerCrop().into(photo);
            }

            // A cancelled load leaves the form empty and oldUsername null, so save stays inert.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        findViewById(R.id.Edit_Profile_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.Edit_Profile_Gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(edit_profile.this, ImagePickerActivity.class), 1);
            }
        });
        findViewById(R.id.Edit_Profile_Camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(edit_profile.this, camera.class), 2);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }
}
