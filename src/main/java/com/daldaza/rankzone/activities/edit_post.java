/*
 * An Android screen that edits an existing height post's description or place, or publishes a
 * saved draft as a new post. onCreate reads the intent extras, fills the views and sets three
 * flags (descriptionChanged, locationEdited, locationShared); every flag change goes through
 * applyEditState, which shows or hides the place text and enables the publish button according to
 * editType. For "location" and "draft" posts that have coordinates but no stored place text,
 * geocodeLocation fills English and Arabic place fields on a worker thread and hands the result
 * back on the UI thread. Publishing a draft runs publishPost, which writes a styled caption post
 * at once or first uploads the photo to Firebase Storage, and then savePost writes the post and
 * its user, place, country, likes and activity entries. Edits write straight to the existing post
 * and its place entries, using the post's original timestamp.
 */
package com.daldaza.rankzone.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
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
import com.daldaza.rankzone.others.square_photo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class edit_post extends AppCompatActivity {

    /**
     * The place fields are written by geocodeLocation on a worker thread or parsed from a draft's
     * "l" extra in onCreate, and read by savePost and updateLocationRecords. A post is filed under
     * a named place only when all nine of them are non-null.
     */
    private String newPostKey, postKey, editType, originalDescription, photoPath, countryName, enLocality, enFeatureName, arCountryName, arLocality, arFeatureName, countryLatLng, countryCode, cityLatLng, locationString, locationExtra;
    /**
     * height arrives as the "h" extra (0 when absent) and is shown negated, so a stored -180
     * displays as 180. style is -1 for a photo post; 0 to 5 select a caption background.
     */
    private Long height , style;
    private TextView photoErrorView, locationView, heightText, describeLengthView, alertYesView, alertNoView, alertText;
    private EditText describeInput, photoDescribeInput;
    private ProgressBar uploadProgress, buttonProgress, photoProgress;
    private square_photo photoView;
    private ImageButton publishButton;
    private ImageView locationSwitchLine;
    private Switch locationSwitch;
    /**
     * descriptionChanged and locationEdited decide when the publish button is enabled;
     * locationShared decides whether coordinates and a place are written. savePhoto and
     * measureInFeet come from the "main" preferences.
     */
    private boolean descriptionChanged, locationEdited, locationShared = false, savePhoto, measureInFeet;
    private UploadTask uploadTask;
    private FirebaseUser currentUser;
    private DatabaseReference postsRef, usersPostsRef, likesRef, mostActiveRef, countriesRef, placesRef, draftsRef;
    private StorageReference storageRef;
    /**
     * Set only when the "ll" extra is present; otherwise both stay null.
     */
    private Double latitude, longitude;
    private Uri photoUri;
    private AlertDialog alertDialog;
    /**
     * Kept so onDestroy can detach the listener from the same user node.
     */
    private ValueEventListener userListener;

    /**
     * Converts a number to text, replacing each ASCII digit with its Arabic-Indic form when the
     * device language is Arabic, so 175 becomes ١٧٥. Any other character, such as a minus sign, is
     * left unchanged. In other languages the plain String.valueOf result is returned.
     */
    private String toArabicDigits(Long input) {
        String data;
        if (Locale.getDefault().getLanguage().equals("ar")){
            data = String.valueOf(input)
                    .replaceAll("0","٠")
                    .replaceAll("1","١")
                    .replaceAll("2","٢")
                    .replaceAll("3","٣")
                    .replaceAll("4","٤")
                    .replaceAll("5","٥")
                    .replaceAll("6","٦")
                    .replaceAll("7","٧")
                    .replaceAll("8","٨")
                    .replaceAll("9","٩");
        }else{
            data = String.valueOf(input);
        }
        return data;
    }

    /**
     * Writes a newly published post and files it under every index it belongs to. All entries are
     * keyed by newPost.getKey() and stamped with the same negated time in seconds, so an ascending
     * sort on t puts the newest first. For example, 1,700,000,000,123 ms becomes 1,700,000,000 s
     * and is stored as -1700000000.
     */
    private void savePost(DatabaseReference newPost, String dText, String pLink , Long style){
        Long time = (System.currentTimeMillis() / 1000) * -1; String ll = latitude + "," + longitude;
        // The draft is stored under its own postKey, while the published post gets a new push key,
        // so the draft entry is removed explicitly.
        draftsRef.child(currentUser.getUid()).child("posts").child("heights").child(postKey).removeValue();
        newPost.child("uid").setValue(currentUser.getUid());
        newPost.child("h").setValue(height);
        // The post stores its newPost.getKey() value under "k". It is the same value used as the child
        // name in every index written below.
        newPost.child("k").setValue(newPost.getKey());
        newPost.child("p").setValue(pLink);
        newPost.child("t").setValue(time);
        // A null description leaves no "d" child. publishPost passes null for an empty photo
        // description.
        if (dText != null) {
            newPost.child("d").setValue(dText);
        }
        // Only styled caption posts carry "tm". Photo posts pass a null style.
        if (style != null){
            newPost.child("tm").setValue(style);
        }
        // Raw coordinates are kept only while sharing is on. They are stored as "lat,lng", for
        // example "24.7,46.6".
        if (locationShared){
            newPost.child("ll").setValue(ll);
        }

        if (locationShared){
            // If any geocoded field is missing, the post is filed under "Unknown" instead of a
            // named place. The non-short-circuit | evaluates every test but gives the same result
            // as ||.
            if ((countryName == null) | (arCountryName == null)| (countryLatLng == null)| (countryCode == null)| (enLocality == null)| (arLocality == null)| (cityLatLng == null)| (enFeatureName == null)| (arFeatureName == null)){
                // The user's "Unknown" place holds a per-post entry with t and h, plus an Arabic
                // label, a world map image URL and the latest t. The global "Unknown" place below
                // has the same shape.
                DatabaseReference userUnknownRef = usersPostsRef.child(currentUser.getUid()).child("heights").child("places").child("Unknown");
                userUnknownRef.child("posts").child(newPost.getKey()).child("t").setValue(time);
                userUnknownRef.child("posts").child(newPost.getKey()).child("h").setValue(height);
                userUnknownRef.child("ar").setValue("مجهول");
                userUnknownRef.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2");
                userUnknownRef.child("t").setValue(time);
                DatabaseReference placesUnknownRef = placesRef.child("Unknown");
                placesUnknownRef.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(time);
                placesUnknownRef.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(height);
                placesUnknownRef.child("ar").setValue("مجهول");
                placesUnknownRef.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2");
                placesUnknownRef.child("t").setValue(time);
            }else {
                // Stored as "<english>%<arabic>%<country>"
                String loc = enLocality+", "+ enFeatureName, ar = arLocality+"، "+arFeatureName, country = countryName;
                newPost.child("l").setValue(loc+"%"+ar+"%"+country);
                // Every space is removed from the whole URL, so country "Saudi Arabia" and city
                // "Riyadh" give center=SaudiArabia,Riyadh.
                String mapUrl = ("https://maps.googleapis.com/maps/api/staticmap?center="+ countryName+","+ enLocality+"&zoom=12&size=1280x1280&scale=2").replaceAll(" ","");
                // The flag image name is countryCode, which geocodeLocation lowercases and drafts
                // carry in their "l" extra.
                String flag = "http://flagpedia.net/data/flags/normal/"+countryCode+".png";
                // User place entries are keyed by the English locality, which geocodeLocation
                // strips of characters that database keys cannot hold.
                DatabaseReference userPlaceRef = usersPostsRef.child(currentUser.getUid()).child("heights").child("places").child(enLocality);
                userPlaceRef.child("posts").child(newPost.getKey()).child("t").setValue(time);
                userPlaceRef.child("posts").child(newPost.getKey()).child("h").setValue(height);
                userPlaceRef.child("p").setValue(mapUrl);
                userPlaceRef.child("ar").setValue(arLocality);
                userPlaceRef.child("ll").setValue(cityLatLng);
                userPlaceRef.child("t").setValue(time);
                // Country nodes are keyed by the English country name. They also record each
                // city's Arabic name under "cities" and are overwritten with the latest flag,
                // centre and time.
                DatabaseReference countryRef = countriesRef.child(country);
                countryRef.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(time);
                countryRef.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(height);
                countryRef.child("cities").child(enLocality).child("ar").setValue(arLocality);
                countryRef.child("ar").setValue(arCountryName);
                countryRef.child("p").setValue(flag);
                countryRef.child("ll").setValue(countryLatLng);
                countryRef.child("t").setValue(time);
                // Global place entries have the same shape as the user's place entry but keep
                // posts under posts/heights.
                DatabaseReference cityPlaceRef = placesRef.child(enLocality);
                cityPlaceRef.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(time);
                cityPlaceRef.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(height);
                cityPlaceRef.child("ar").setValue(arLocality);
                cityPlaceRef.child("p").setValue(mapUrl);
                cityPlaceRef.child("ll").setValue(cityLatLng);
                cityPlaceRef.child("t").setValue(time);
            }
        }else {
            DatabaseReference userUnknownRef = usersPostsRef.child(currentUser.getUid()).child("heights").child("places").child("Unknown");
            userUnknownRef.child("posts").child(newPost.getKey()).child("t").setValue(time);
            userUnknownRef.child("posts").child(newPost.getKey()).child("h").setValue(height);
            userUnknownRef.child("ar").setValue("مجهول");
            userUnknownRef.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2");
            userUnknownRef.child("t").setValue(time);
            DatabaseReference placesUnknownRef = placesRef.child("Unknown");
            placesUnknownRef.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(time);
            placesUnknownRef.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(height);
            placesUnknownRef.child("ar").setValue("مجهول");
            placesUnknownRef.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2");
            placesUnknownRef.child("t").setValue(time);
        }
        // Each new post starts with an activity count of 0.
        mostActiveRef.child(newPost.getKey()).setValue(Integer.valueOf(0));
        // The likes node for the post records its owner's uid.
        likesRef.child(newPost.getKey()).child("uid").setValue(currentUser.getUid());
        // The user's own list of posts, holding t and h like the place indexes.
        DatabaseReference userPostRef =  usersPostsRef.child(currentUser.getUid()).child("heights").child("posts").child(newPost.getKey());
        userPostRef.child("t").setValue(time);
        userPostRef.child("h").setValue(height);

    }

    /**
     * Changes only descriptionChanged; applyEditState leaves a flag as it is when given null.
     */
    private void setDescriptionChanged(Boolean input){
        applyEditState(input, null, null);
    }

    /**
     * Single place where the flags change. Each non-null argument overwrites its flag, then the
     * place text follows locationShared and the publish button is set by editType. In "describe"
     * and "location", turning sharing off on a post that has coordinates allows publishing at
     * once, except that a styled post still needs a non-empty caption. Otherwise publishing needs
     * a description change or a location edit. A "draft" needs both flags. Any other editType
     * leaves the button as it is.
     */
    private void applyEditState(Boolean isDescChange, Boolean isLocEdited, Boolean isLocShared){
        if (isDescChange != null){
            descriptionChanged = isDescChange;
        }
        if (isLocEdited != null){
            locationEdited = isLocEdited;
        }
        if (isLocShared != null){
            locationShared = isLocShared;
        }
            if (locationShared){
                locationView.setVisibility(View.VISIBLE);
            }else {
                locationView.setVisibility(View.GONE);
            }
        switch (editType) {
            case "describe":
                // Withdrawing coordinates the post had is itself an edit, so it does not need
                // descriptionChanged or locationEdited.
                if (!locationShared && locationExtra != null){
                    if (style != null && style != -1){
                        if (photoDescribeInput.getText().length() > 0    ){
                            publishButton.setEnabled(true);
                            publishButton.setImageResource(R.drawable.publish_on);
                        } else {
                            publishButton.setEnabled(false);
                            publishButton.setImageResource(R.drawable.publish_off);
                        }
                    } else {
                        publishButton.setEnabled(true);
                        publishButton.setImageResource(R.drawable.publish_on);
                    }
                }else {
                    // Example: the text is back to its original and no geocoding has finished, so
                    // both flags are false and the button turns off.
                    if (descriptionChanged | locationEdited) {
                        publishButton.setEnabled(true);
                        publishButton.setImageResource(R.drawable.publish_on);
                    } else {
                        publishButton.setEnabled(false);
                        publishButton.setImageResource(R.drawable.publish_off);
                    }
                }
                break;
            case "location":
                // Same rule as "describe", so both edit modes react the same way to the sharing
                // switch.
                if (!locationShared && locationExtra != null){
                    if (style != null && style != -1){
                        if (photoDescribeInput.getText().length() > 0    ){
                            publishButton.setEnabled(true);
                            publishButton.setImageResource(R.drawable.publish_on);
                        } else {
                            publishButton.setEnabled(false);
                            publishButton.setImageResource(R.drawable.publish_off);
                        }
                    } else {
                        publishButton.setEnabled(true);
                        publishButton.setImageResource(R.drawable.publish_on);
                    }
                }else {
                    if (descriptionChanged | locationEdited) {
                        publishButton.setEnabled(true);
                        publishButton.setImageResource(R.drawable.publish_on);
                    } else {
                        publishButton.setEnabled(false);
                        publishButton.setImageResource(R.drawable.publish_off);
                    }
                }
                break;
            case "draft":
                // onCreate sets both flags for drafts. The caption watcher clears
                // descriptionChanged when a styled draft's caption is emptied, which turns the
                // button off.
                if (descriptionChanged && locationEdited){
                    publishButton.setEnabled(true);
                    publishButton.setImageResource(R.drawable.publish_on);
                } else {
                    publishButton.setEnabled(false);
                    publishButton.setImageResource(R.drawable.publish_off);
                }
                break;
        }
    }

    /**
     * Switches the editor to a styled caption post: it hides the photo spinner, error view and
     * plain description input, and shows the caption input over the background for style 0 to 5.
     * Styles 0 to 3 use drawables, 4 is black and 5 is white with dark text. Any other value
     * leaves the background as it is. this.style is unboxed, so callers pass only non-null styles.
     */
    private void showStyledCaption(String value){
        photoProgress.setVisibility(View.GONE);
        photoErrorView.setVisibility(View.GONE);
        describeInput.setVisibility(View.GONE);
        photoDescribeInput.setVisibility(View.VISIBLE);
        if (this.style == 0){
            photoView.setBackgroundResource(R.drawable.style_0);
            photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
            photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
        }else if (this.style == 1){
            photoView.setBackgroundResource(R.drawable.style_1);
            photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
            photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
        }else if (this.style == 2){
            photoView.setBackgroundResource(R.drawable.style_2);
            photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
            photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
        }else if (this.style == 3){
            photoView.setBackgroundResource(R.drawable.style_3);
            photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
            photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
        }else if (this.style == 4){
            photoView.setBackgroundColor(Color.parseColor("#000000"));
            photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
            photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
        }else if (this.style == 5){
            photoView.setBackgroundColor(Color.parseColor("#ffffff"));
            photoDescribeInput.setTextColor(Color.parseColor("#000000"));
            photoDescribeInput.setHintTextColor(Color.parseColor("#96000000"));
        }
        // The caption watcher is attached later in onCreate, so this setText does not run it.
        // onCreate afterwards overwrites the descriptionChanged set here for non-draft posts.
        photoDescribeInput.setText(value);
        setDescriptionChanged(true);
    }

    /**
     * String form of the digit conversion, used for the character countdown and coordinate text.
     * For example, "24.7، 46.6" becomes "٢٤.٧، ٤٦.٦" in Arabic and is returned unchanged
     * otherwise.
     */
    private String toArabicDigits(String input) {
        String data;
        if (Locale.getDefault().getLanguage().equals("ar")) {
            data = input.replaceAll("0", "٠")
                    .replaceAll("1", "١")
                    .replaceAll("2", "٢")
                    .replaceAll("3", "٣")
                    .replaceAll("4", "٤")
                    .replaceAll("5", "٥")
                    .replaceAll("6", "٦")
                    .replaceAll("7", "٧")
                    .replaceAll("8", "٨")
                    .replaceAll("9", "٩");
        } else {
            data = input;
        }
        return data;
    }

    /**
     * Changes only locationEdited and re-evaluates the publish button.
     */
    private void setLocationEdited(Boolean input){
        applyEditState(null, input, null);
    }

    /**
     * Called from onCreate and the sharing switch; through applyEditState it also shows or hides
     * locationView.
     */
    private void setLocationShared(Boolean input){
        applyEditState(null, null, input);
    }

    /**
     * True only when an active network exists and is connected or connecting. It is called both
     * from the geocoding worker thread and from the UI thread.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Reverse-geocodes the shared coordinates off the UI thread, because Geocoder lookups block.
     * The English pass uses Locale.US and the Arabic pass Locale("ar"). Each reads only the first
     * result, and a failed lookup, an empty result or a missing name leaves the rest of that
     * language's fields null. Database keys may not hold . # $ [ ], so they are dropped from the
     * English country and city names, which become keys.
     */
    private void geocodeLocation(){
        // onCreate calls this only after parsing the "ll" extra, which sets both coordinates.
        assert longitude != null;
        assert latitude != null;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a network nothing is looked up, so the place fields stay null and the
                // publish state stays unchanged.
                if (isNetworkAvailable()){
                    Geocoder gcd = new Geocoder(edit_post.this, Locale.US);
                    Geocoder gcd_ar = new Geocoder(edit_post.this, new Locale("ar"));
                    List<Address> address;
                    List<Address> cityLatLngList;
                    List<Address> countryLatLngList;
                    try {
                        address = gcd.getFromLocation( latitude, longitude, 1);
                        // For example, "St. Louis" becomes "St Louis", because the name is later
                        // used as a database key.
                        countryName = address.get(0).getCountryName().trim().replaceAll("[.#$\\[\\]]", "");
                        enLocality = address.get(0).getLocality().trim().replaceAll("[.#$\\[\\]]", "");
                        enFeatureName = address.get(0).getFeatureName().trim();
                    } catch (IOException | RuntimeException ignored) {}
                    try {
                        address = gcd_ar.getFromLocation( latitude, longitude, 1);
                        arCountryName = address.get(0).getCountryName().trim();
                        arLocality = address.get(0).getLocality().trim();
                        arFeatureName = address.get(0).getFeatureName().trim();
                    } catch (IOException | RuntimeException ignored) {}
                    // The English names are geocoded forward to get centre coordinates for the
                    // country and city, and the country's ISO code, for example "SA" lowercased to
                    // "sa".
                    if (countryName != null && enLocality != null){
                        try {
                            countryLatLngList = gcd.getFromLocationName(countryName, 1);
                            cityLatLngList = gcd.getFromLocationName(enLocality, 1);
                            // Each centre is stored as "lat,lng", the same format as the post's
                            // own ll.
                            countryLatLng = countryLatLngList.get(0).getLatitude() + "," + countryLatLngList.get(0).getLongitude();
                            countryCode = countryLatLngList.get(0).getCountryCode().trim().toLowerCase();
                            cityLatLng = cityLatLngList.get(0).getLatitude() + "," + cityLatLngList.get(0).getLongitude();
                        }
                        catch (IOException | RuntimeException ignored) {}
                    }
                    // Views may be touched only on the UI thread. All nine fields must be non-null
                    // to show the text and mark the location edited, which enables publishing,
                    // matching the "Unknown" rule in savePost.
                    edit_post.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((countryName != null)  & (arCountryName != null) & (countryLatLng != null) & (countryCode != null) & (enLocality != null)& (arLocality != null)& (cityLatLng != null) & (enFeatureName != null) & (arFeatureName != null)){
                                // Only English shows the English form; every other language gets
                                // the Arabic locality and feature name.
                                if (Locale.getDefault().getLanguage().equals("en")){
                                    locationView.setText(enLocality+", "+ enFeatureName);
                                }else {
                                    locationView.setText(arLocality+"، "+arFeatureName);
                                }
                                setLocationEdited(true);
                            }
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Files an edited post under its newly geocoded place. It writes the same "l" value and place,
     * country and city entries as savePost, but with the post's original timestamp from the "t"
     * extra (0 if absent), so its position in time-sorted lists does not change. Callers must
     * first check that all nine place fields are set.
     */
    private void updateLocationRecords(){
        Long timestamp = getIntent().getExtras().getLong("t");
        String loc = enLocality + ", " +enFeatureName, ar = arLocality+"، "+arFeatureName, country = countryName;
        postsRef.child(postKey).child("l").setValue(loc+"%"+ar+"%"+country);
        String mapUrl = ("https://maps.googleapis.com/maps/api/staticmap?center="+countryName+","+enLocality+"&zoom=12&size=1280x1280&scale=2").replaceAll(" ","");
        String flag = "http://flagpedia.net/data/flags/normal/"+countryCode+".png";
        DatabaseReference userPlaceRef =  usersPostsRef.child(currentUser.getUid()).child("heights").child("places").child(enLocality);
        userPlaceRef.child("posts").child(postKey).child("t").setValue(timestamp);
        userPlaceRef.child("posts").child(postKey).child("h").setValue(height);
        userPlaceRef.child("p").setValue(mapUrl);
        userPlaceRef.child("ar").setValue(arLocality);
        userPlaceRef.child("ll").setValue(cityLatLng);
        userPlaceRef.child("t").setValue(timestamp);
        DatabaseReference countryRef = countriesRef.child(country);
        countryRef.child("posts").child("heights").child(postKey).child("t").setValue(timestamp);
        countryRef.child("posts").child("heights").child(postKey).child("h").setValue(height);
        countryRef.child("cities").child(enLocality).child("ar").setValue(arLocality);
        countryRef.child("ar").setValue(arCountryName);
        countryRef.child("p").setValue(flag);
        countryRef.child("ll").setValue(countryLatLng);
        countryRef.child("t").setValue(timestamp);
        DatabaseReference cityPlaceRef = placesRef.child(enLocality);
        cityPlaceRef.child("posts").child("heights").child(postKey).child("t").setValue(timestamp);
        cityPlaceRef.child("posts").child("heights").child(postKey).child("h").setValue(height);
        cityPlaceRef.child("ar").setValue(arLocality);
        cityPlaceRef.child("p").setValue(mapUrl);
        cityPlaceRef.child("ll").setValue(cityLatLng);
        cityPlaceRef.child("t").setValue(timestamp);
        // The post leaves both "Unknown" indexes because it now has a named place.
        usersPostsRef.child(currentUser.getUid()).child("heights").child("places").child("Unknown").child("posts").child(postKey).removeValue();
        placesRef.child("Unknown").child("posts").child("heights").child(postKey).removeValue();
    }

    /**
     * Withdraws a post's place. It expects locationString in the "<english>%<arabic>%<country>"
     * form and takes the locality before the first comma: "Riyadh, Olaya%…%Saudi Arabia" gives
     * "Riyadh" and "Saudi Arabia". The post is removed from that city, country and user place,
     * loses l and ll, and is filed under "Unknown" with its original "t" timestamp.
     */
    private void removeLocationRecords(){
        String[] locationFields = locationString.split("%");String[] parts = locationFields[0].split(",");String unknown = "Unknown";
        Long timestamp = getIntent().getExtras().getLong("t");
        placesRef.child(parts[0]).child("posts").child("heights").child(postKey).removeValue();
        countriesRef.child(locationFields[2]).child("posts").child("heights").child(postKey).removeValue();
        usersPostsRef.child(currentUser.getUid()).child("heights").child("places").child(parts[0]).child("posts").child(postKey).removeValue();
        postsRef.child(postKey).child("l").removeValue();
        postsRef.child(postKey).child("ll").removeValue();
        DatabaseReference userUnknownRef = usersPostsRef.child(currentUser.getUid()).child("heights").child("places").child(unknown);
        userUnknownRef.child("posts").child(postKey).child("t").setValue(timestamp);
        userUnknownRef.child("posts").child(postKey).child("h").setValue(height);
        userUnknownRef.child("ar").setValue("مجهول");
        userUnknownRef.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2");
        userUnknownRef.child("t").setValue(timestamp);
        DatabaseReference placesUnknownRef = placesRef.child(unknown);
        placesUnknownRef .child("posts").child("heights").child(postKey).child("t").setValue(timestamp);
        placesUnknownRef.child("posts").child("heights").child(postKey).child("h").setValue(height);
        placesUnknownRef.child("ar").setValue("مجهول");
        placesUnknownRef.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2");
        placesUnknownRef.child("t").setValue(timestamp);
    }

    /**
     * Publishes a draft as a new post. It returns at once unless this is a draft with both flags
     * set. When offline it goes through onBackPressed, which may ask about unsaved changes. Inputs
     * are locked before any write, and the key comes from push(), so the database entry and the
     * stored photo share it.
     */
    private void publishPost(){
        // The non-short-circuit | evaluates all three tests. Any one of them being true stops
        // publishing.
        if (!descriptionChanged | !locationEdited | !editType.equals("draft")){
            return;
        }
        if (!isNetworkAvailable()){
            onBackPressed();
            return;
        }
        lockInputs();
        final DatabaseReference newPost = postsRef.push();
        // Kept so the cancel prompt in onBackPressed can refer to the upload's storage path.
        newPostKey = newPost.getKey();
        // Styled posts need no upload: the caption and its background image URL are written at
        // once.
        if (style != null && style != -1){
            savePost(newPost, photoDescribeInput.getText().toString().trim(), getStyleUrl(), style);
            onPostSuccess();
        }else {
            // The photo goes to Firebase Storage at posts/heights/<new key>, and the post is
            // written only after the upload succeeds.
            uploadTask = storageRef.child(newPost.getKey()).putFile(photoUri);
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    assert taskSnapshot.getDownloadUrl() != null;
                    String pLink = taskSnapshot.getDownloadUrl().toString();
                    String dText = describeInput.getText().toString().trim();
                    // An empty trimmed description becomes null, so savePost writes no "d" child.
                    if (dText.equals("")){
                        savePost(newPost, null, pLink, null);
                    }else {
                        savePost(newPost, dText, pLink, null);
                    }
                    onPostSuccess();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Converts bytes sent into a whole percentage: 512 KB of 2048 KB gives 25.0,
                    // which becomes 25.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    uploadProgress.setProgress((int) progress);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // When uploadTask.isCanceled() holds, the activity just closes. Otherwise the user is
                    // told and the inputs are re-enabled so publishing can be tried again.
                    if (uploadTask.isCanceled()){
                        finish();
                    }else {
                        Toast.makeText(edit_post.this, getResources().getString(R.string.upload_failed), Toast.LENGTH_LONG).show();
                        unlockInputs();
                    }
                }
            });
        }
    }

    /**
     * Maps style 0 to 5 to the fixed stored image URL for that background and returns null for any
     * other value. style is unboxed, so it must be non-null; publishPost calls this only for
     * styled posts.
     */
    private String getStyleUrl(){
        String styleUrl;
        if (style == 0){
            styleUrl = "https://firebasestorage.googleapis.com/v0/b/storage-bucket.example/o/posts%2Fstyles%2F0.png?alt=media&token=DOWNLOAD_TOKEN_0";
        }else if (style == 1){
            styleUrl = "https://firebasestorage.googleapis.com/v0/b/storage-bucket.example/o/posts%2Fstyles%2F1.png?alt=media&token=DOWNLOAD_TOKEN_1";
        }else if (style == 2){
            styleUrl = "https://firebasestorage.googleapis.com/v0/b/storage-bucket.example/o/posts%2Fstyles%2F2.png?alt=media&token=DOWNLOAD_TOKEN_2";
        }else if (style == 3){
            styleUrl = "https://firebasestorage.googleapis.com/v0/b/storage-bucket.example/o/posts%2Fstyles%2F3.png?alt=media&token=DOWNLOAD_TOKEN_3";
        }else if (style == 4){
            styleUrl = "https://firebasestorage.googleapis.com/v0/b/storage-bucket.example/o/posts%2Fstyles%2F4.png?alt=media&token=DOWNLOAD_TOKEN_4";
        }else if (style == 5){
            styleUrl = "https://firebasestorage.googleapis.com/v0/b/storage-bucket.example/o/posts%2Fstyles%2F5.png?alt=media&token=DOWNLOAD_TOKEN_5";
        }else {
            styleUrl = null;
        }
        return styleUrl;
    }

    /**
     * Ends a successful publish. For a photo post with the keep-photo setting off, the local file
     * is deleted, and after a successful delete a media scan broadcast is sent for its path so
     * media listings drop it. The app then restarts at splash_screen.
     */
    private void onPostSuccess(){
        if (!savePhoto && (style == null || style == -1)){
            File file = new File(photoUri.getPath());
            boolean deleted = file.delete();
            if (deleted){
                sendBroadcast(new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(photoUri.getPath()))));
            }
        }
        Toast.makeText(edit_post.this, R.string.successfully_posted, Toast.LENGTH_LONG).show();
        Intent i = new Intent(edit_post.this, splash_screen.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so Back cannot return to this editor.
        // NO_HISTORY keeps splash_screen itself off the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Hides the keyboard for both inputs and disables editing during publishing. The visible
     * buttonProgress is what onBackPressed checks to detect a publish in progress.
     */
    private void lockInputs(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(describeInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(photoDescribeInput.getWindowToken(), 0);
        buttonProgress.setVisibility(View.VISIBLE);
        photoDescribeInput.setEnabled(false);
        locationSwitch.setEnabled(false);
        buttonProgress.setEnabled(false);
        describeInput.setEnabled(false);
        publishButton.setEnabled(false);
    }

    /**
     * Undoes lockInputs after a failed upload. With buttonProgress hidden again, Back no longer
     * offers to cancel.
     */
    private void unlockInputs(){
        buttonProgress.setVisibility(View.GONE);
        photoDescribeInput.setEnabled(true);
        locationSwitch.setEnabled(true);
        buttonProgress.setEnabled(true);
        describeInput.setEnabled(true);
        publishButton.setEnabled(true);
    }

    /**
     * Handles Back in three cases. If there are unsaved changes and no publish is running, it asks
     * to discard. While publishing, it asks whether to cancel. Otherwise it closes. One dialog
     * serves both prompts, so its text and both click listeners are set again each time it is
     * shown.
     */
    @Override
    public void onBackPressed() {
        String currentDescription = describeInput.getText().toString().trim();
        String currentPhotoDescription = photoDescribeInput.getText().toString().trim();
        // originalDescription is compared with both inputs because only one is used per post kind.
        // For example, if the original is "hi" and the user types "hello", the hidden input's
        // empty text also differs, and the prompt shows.
        if ((descriptionChanged | locationEdited) && !currentDescription.equals(originalDescription) && !currentPhotoDescription.equals(originalDescription)  && buttonProgress.getVisibility() == View.GONE){
            alertText.setText(getResources().getString(R.string.alert_text));
            alertDialog.show();
            alertNoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertYesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (buttonProgress.getVisibility() == View.VISIBLE){
            alertText.setText(getResources().getString(R.string.alert_delete));
            alertDialog.show();
            alertNoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertYesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageRef.child(newPostKey).getFile(photoUri).cancel();
                    // Cancelling makes the upload's failure listener see isCanceled(), which also
                    // finishes.
                    uploadTask.cancel();
                    finish();
                }
            });
        }else {
            finish();
        }
    }

    /**
     * Builds the editor from the intent extras: "edit_type", "key", "d", "p", "h", "ll", "style"
     * and "l", plus "t" later for edits. editType must be read before the first setLocationShared
     * call, because applyEditState switches on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_post);
        android.support.multidex.MultiDex.install(this);
        // A signed-in user is assumed; every read and write below uses its uid.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        postsRef = FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        likesRef = FirebaseDatabase.getInstance().getReference().child("likes");
        storageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child("posts").child("heights");
        usersPostsRef = FirebaseDatabase.getInstance().getReference().child("users posts");
        draftsRef = FirebaseDatabase.getInstance().getReference().child("drafts");
        mostActiveRef = FirebaseDatabase.getInstance().getReference().child("most_active").child("heights");
        countriesRef = FirebaseDatabase.getInstance().getReference().child("countries");
        placesRef = FirebaseDatabase.getInstance().getReference().child("places");
        // A single inflated dialog view is reused for both Back prompts.
        View alertDialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        alertDialog = new AlertDialog.Builder(this).create();alertDialog.setView(alertDialogView);
        alertYesView = alertDialogView.findViewById(R.id.alert_yes);
        alertNoView = alertDialogView.findViewById(R.id.alert_no);
        alertText = alertDialogView.findViewById(R.id.alert_text);
        Toolbar toolbar = findViewById(R.id.EP_Toolbar);
        uploadProgress = findViewById(R.id.EP_UploadProgress);
        ImageButton backBtn = findViewById(R.id.EP_Back_Btn);
        // The button stays off until applyEditState evaluates the flags.
        publishButton = findViewById(R.id.EP_Btn); publishButton.setEnabled(false);
        buttonProgress = findViewById(R.id.EP_Btn_PB);
        final circle_view user_photo_view = findViewById(R.id.EP_UserPhoto);
        final TextView username_text_view = findViewById(R.id.EP_Username_Post);
        locationView = findViewById(R.id.EP_Location);
        describeInput = findViewById(R.id.EP_Describe);
        photoDescribeInput = findViewById(R.id.EP_Photo_Describe);
        photoView = findViewById(R.id.EP_Photo);
        photoErrorView = findViewById(R.id.EP_ErrorPhoto);
        photoProgress = findViewById(R.id.EP_Photo_PB);
        heightText = findViewById(R.id.EP_Indicator_Text);
        locationSwitchLine = findViewById(R.id.EP_Location_Switch_Line);
        locationSwitch = findViewById(R.id.EP_Location_Switch);
        describeLengthView = findViewById(R.id.EP_Describe_Length);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            if (Locale.getDefault().getLanguage().equals("ar")) {
                backBtn.setScaleX(-1);
            }
        }
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // "photo_switch" keeps the local photo after publishing; "measure_switch" shows the height
        // in feet.
        SharedPreferences settingDetails = getSharedPreferences("main", Context.MODE_PRIVATE);
        savePhoto = settingDetails.getBoolean("photo_switch", false);
        measureInFeet = settingDetails.getBoolean("measure_switch", false);
        publishButton.setImageResource(R.drawable.publish_off);
        if (Locale.getDefault().getLanguage().equals("ar")) {
            publishButton.setScaleX(-1);
        }
        editType = getIntent().getStringExtra("edit_type");
        postKey = getIntent().getStringExtra("key");
        originalDescription = getIntent().getStringExtra("d");
        photoPath = getIntent().getStringExtra("p");
        height = getIntent().getLongExtra("h",0);
        locationExtra = getIntent().getStringExtra("ll");
        // A missing style extra gives -1, which marks a photo post.
        style = getIntent().getLongExtra("style",-1);
        locationString = getIntent().getStringExtra("l");
        // The "ll" extra is "lat,lng", for example "24.71,46.67". The sharing switch is shown only
        // when coordinates exist. Its listener is attached later, so setChecked here shows no
        // toast.
        if (locationExtra != null) {
            String[] ll = locationExtra.split(",");
            latitude = Double.valueOf(ll[0]);
            longitude = Double.valueOf(ll[1]);
            locationView.setVisibility(View.VISIBLE);
            locationSwitchLine.setVisibility(View.VISIBLE);
            locationSwitch.setVisibility(View.VISIBLE);
            setLocationShared(true);
            locationSwitch.setChecked(true);
        }else {
            locationView.setVisibility(View.GONE);
            locationSwitchLine.setVisibility(View.GONE);
            locationSwitch.setVisibility(View.GONE);
            setLocationShared(false);
            locationSwitch.setChecked(false);
        }
        // "describe" and "location" show the stored place text (field 0 in English, field 1 in
        // Arabic) or the raw coordinates, and open the remote photo by URL. Only "location"
        // geocodes, and only when there are coordinates but no stored place text.
        switch (editType) {
            case "describe":
                toolbar.setTitle(getResources().getString(R.string.edit_post));
                photoUri = Uri.parse(photoPath);
                if (locationString != null) {
                    String[] locationFields = locationString.split("%");
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        locationView.setText(toArabicDigits(locationFields[1]));
                    } else {
                        locationView.setText(locationFields[0]);
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        locationView.setText(toArabicDigits(latitude + "، " + longitude));
                    } else {
                        locationView.setText(latitude + ", " + longitude);
                    }
                }
                break;
            case "location":
                toolbar.setTitle(getResources().getString(R.string.edit_post));
                photoUri = Uri.parse(photoPath);
                if (locationString != null) {
                    String[] locationFields = locationString.split("%");
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        locationView.setText(toArabicDigits(locationFields[1]));
                    } else {
                        locationView.setText(locationFields[0]);
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        locationView.setText(toArabicDigits(latitude + "، " + longitude));
                    } else {
                        locationView.setText(latitude + ", " + longitude);
                    }

                }
                if (isNetworkAvailable() && locationExtra != null && locationString == null) {
                    geocodeLocation();
                }
                break;
            case "draft":
                toolbar.setTitle(getResources().getString(R.string.share_post));
                // A draft's photo is a local file path, which onPostSuccess may delete later.
                photoUri = Uri.fromFile(new File(photoPath));
                if (locationString != null) {
                    // A draft's "l" has seven %-separated fields: English place, Arabic place,
                    // country, Arabic country, country centre, country code and city centre. The
                    // places split at the first comma, so "Riyadh, Olaya" gives locality "Riyadh"
                    // and feature "Olaya". This fills all nine fields, so savePost can use the
                    // named place without geocoding.
                    String[] locationFields = locationString.split("%");
                    String[] enParts = locationFields[0].split(",");
                    enLocality = enParts[0].trim();
                    enFeatureName = enParts[1].trim();
                    String[] arParts = locationFields[1].split("،");
                    arLocality = arParts[0].trim();
                    arFeatureName = arParts[1].trim();
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        locationView.setText(toArabicDigits(arLocality + "، " + arFeatureName));
                    } else {
                        locationView.setText(toArabicDigits(enLocality + ", " + enFeatureName));
                    }
                    countryName = locationFields[2];arCountryName = locationFields[3];countryLatLng = locationFields[4];countryCode = locationFields[5];cityLatLng = locationFields[6];
                } else {
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        locationView.setText(toArabicDigits(latitude + "، " + longitude));
                    } else{
                        locationView.setText(latitude + ", " + longitude);
                    }
                }
                if (isNetworkAvailable() && locationExtra != null && locationString == null) {
                    geocodeLocation();
                }
                break;
        }

        // Photo posts use the plain input with a 180-character countdown; styled posts use the
        // caption input with 140. A 30-character original shows 150 or 110. The styled branch
        // calls originalDescription.length(), so styled posts are expected to come with a "d"
        // extra.
        if (style == null || style == -1){
            describeInput.setVisibility(View.VISIBLE);
            describeInput.setText(originalDescription);
            describeInput.clearFocus();
            if (originalDescription != null){
                describeLengthView.setText(toArabicDigits(Long.valueOf(180L - originalDescription.length())));
            }
            // Picasso loads the photo, local or remote, into photoView. Its callbacks hide the
            // spinner, and the error view is shown only on failure.
            Picasso.with(edit_post.this).load(photoUri).placeholder(R.drawable.photo_handler).fit().centerCrop().into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    photoProgress.setVisibility(View.GONE);
                    photoErrorView.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    photoProgress.setVisibility(View.GONE);
                    photoErrorView.setVisibility(View.VISIBLE);
                }
            });
        }else {
            showStyledCaption(originalDescription);
            describeLengthView.setText(toArabicDigits(Long.valueOf(140L - originalDescription.length())));
            photoDescribeInput.clearFocus();
        }

        // Meters are the negated height; feet are rounded after multiplying by 3.2808. A height of
        // -180 shows 180 m or round(590.544) = 591 ft.
        if (!measureInFeet){
            heightText.setText(getString(R.string.height) + toArabicDigits((Long)(height * -1))+ getString(R.string.meter));
        }else {
            Long feet = Math.round(height * -1 * 3.2808);
            heightText.setText(getString(R.string.height)+toArabicDigits(feet)+getString(R.string.feet));
        }
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Toggling has an effect only when the post has coordinates; each toggle
                // re-evaluates the publish button through setLocationShared.
                if (locationExtra != null){
                    if (isChecked) {
                        setLocationShared(true);
                        Toast.makeText(edit_post.this, R.string.location_share, Toast.LENGTH_SHORT).show();
                    } else {
                        setLocationShared(false);
                        Toast.makeText(edit_post.this, R.string.location_not_share, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The listener keeps the user's name ("u") and photo ("p") current while the editor is
        // open. onDestroy detaches it.
        userListener = usersRef.child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String username = (String) dataSnapshot.child("u").getValue();
                String uPhoto = (String) dataSnapshot.child("p").getValue();
                username_text_view.setText(username);
                Picasso.with(edit_post.this).load(uPhoto).placeholder(R.drawable.user).fit().centerCrop().into(user_photo_view);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        describeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Counts down from 180 using the trimmed length, so trailing spaces are not
                // counted.
                String remaining = String.valueOf(180 - charSequence.toString().trim().length());
                describeLengthView.setText(toArabicDigits(remaining));
                // In a draft any keystroke counts as a change. In an edit the flag follows whether
                // the trimmed text differs from the original, so changing "hi" to "hi " and back
                // leaves it false. Objects.equals treats a null original as different from any
                // text.
                if (editType.equals("draft")){
                    setDescriptionChanged(true);
                }else {
                    if (!Objects.equals(originalDescription, charSequence.toString().trim())) {
                        setDescriptionChanged(true);
                    } else {
                        setDescriptionChanged(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        photoDescribeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The caption counter counts down from 140 on the trimmed length.
                String remaining = String.valueOf(140 - charSequence.toString().trim().length());
                describeLengthView.setText(toArabicDigits(remaining));
                // An empty caption never counts as a change, so a styled post cannot be published
                // without one.
                if (editType.equals("draft")){
                    if (charSequence.length() > 0) {
                        setDescriptionChanged(true);
                    }else {
                        setDescriptionChanged(false);
                    }
                }else {
                    if (!Objects.equals(originalDescription, charSequence.toString().trim()) && charSequence.length() > 0) {
                        setDescriptionChanged(true);
                    } else {
                        setDescriptionChanged(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Drafts start with both flags set and can be published at once; edits start unchanged.
        // This runs after showStyledCaption, so it overrides the flag that showStyledCaption set.
        if (editType.equals("draft")){
            setDescriptionChanged(true);setLocationEdited(true);
        }else {
            setDescriptionChanged(false);setLocationEdited(false);
        }

        // Applies the edit for the current mode. The writes are started without waiting for them,
        // and the activity shows its toast and closes straight away. Only drafts go through
        // publishPost.
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editType){
                    case "describe":
                        // For photo posts an emptied description deletes "d". A styled caption is
                        // written as it is, since its watcher only flags non-empty captions.
                        if (descriptionChanged) {
                            if (style == null || style == -1){
                                String dText = describeInput.getText().toString().trim();
                                if (dText.equals("")) {
                                    postsRef.child(postKey).child("d").removeValue();
                                } else {
                                    postsRef.child(postKey).child("d").setValue(dText);
                                }
                            }else {
                                postsRef.child(postKey).child("d").setValue(photoDescribeInput.getText().toString().trim());
                            }
                        }
                        // Turning sharing off on a described post moves it to "Unknown" through
                        // removeLocationRecords.
                        if (!locationShared) {
                            removeLocationRecords();
                        }
                        Toast.makeText(edit_post.this, R.string.updated_successfully,Toast.LENGTH_SHORT).show(); finish();
                        break;
                    case "location":
                        if (descriptionChanged) {
                            if (style == null || style == -1){
                                String dText = describeInput.getText().toString().trim();
                                if (dText.equals("")) {
                                    postsRef.child(postKey).child("d").removeValue();
                                } else {
                                    postsRef.child(postKey).child("d").setValue(dText);
                                }
                            }else {
                                postsRef.child(postKey).child("d").setValue(photoDescribeInput.getText().toString().trim());
                            }
                        }
                        if (locationShared) {
                            // All nine geocoded fields trigger updateLocationRecords. With any
                            // missing, the stored place is left as it is.
                            if ((countryName != null) & (arCountryName != null) & (countryLatLng != null) & (countryCode != null) & (enLocality != null) & (arLocality != null) & (cityLatLng != null) & (enFeatureName != null) & (arFeatureName != null)) {
                                updateLocationRecords();
                            }
                        }else {
                            // Withdrawal applies only to posts that had coordinates. A post
                            // without a place is already filed under Unknown, so only ll goes.
                            if (locationExtra != null){
                                postsRef.child(postKey).child("ll").removeValue();
                            }
                        }
                        Toast.makeText(edit_post.this, R.string.updated_successfully, Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                        case "draft":
                            if (isNetworkAvailable()) {
                                publishPost();
                            } else {
                                Toast.makeText(edit_post.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                            }
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The user's name and photo are no longer needed once the editor closes.
        FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).removeEventListener(userListener);
        super.onDestroy();
    }
}
