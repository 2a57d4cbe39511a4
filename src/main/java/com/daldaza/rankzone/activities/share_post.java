/*
 * Prepares a photo post or a styled text post for publishing. It fetches a GPS fix, turns it into
 * English and Arabic place names, then either uploads the post and writes it to the realtime
 * database or saves it as a draft. Publishing is gated by two flags, describeValid and placeValid,
 * which only updatePublishState combines. The description flag comes from the intent and a text
 * watcher; the place flag comes from the speed check at the end of fetchLocation. The location
 * fields are shared state: fetchLocation's worker thread fills them, and savePost and saveDraft
 * later read them, so the publish button refuses to publish while latitude or longitude is still
 * null.
 */
package com.daldaza.rankzone.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnFailureListener;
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
import com.daldaza.rankzone.others.GpsLocator;
import com.daldaza.rankzone.others.circle_view;
import com.daldaza.rankzone.others.splash_screen;
import com.daldaza.rankzone.others.square_photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity that expects either a "bitmap" extra (the name of a file in the app's private files)
 * for a photo post, or "describe" and "style" extras for a text post. A non-null bitmap field is
 * what later tells publish, onBackPressed and the draft path which kind of post this is.
 */
public class share_post extends AppCompatActivity {

    /**
     * A single dialog is reused for both the "delete while publishing" and the "discard or draft"
     * prompts; onBackPressed replaces its yes/no click listeners each time it shows it.
     */
    private AlertDialog alertDialog;
    private ImageButton publishButton;
    private ProgressBar publishProgress, uploadProgress;
    private TextView alertNoText, alertYesText, indicatorText, describeLengthText, locationText, alertText;
    /**
     * Database references, all resolved once in onCreate; savePost writes to every one of them
     * except draftsRef, which only saveDraft uses.
     */
    private DatabaseReference postsHeightsRef, likesRef, userPostsRef, placesRef, countriesRef, draftsRef, mostActiveRef;
    private EditText describeInput, photoDescribeInput;
    private FirebaseUser currentUser;
    private StorageReference storagePostsRef ;
    private UploadTask uploadTask;
    /**
     * Non-null only for photo posts; onCreate scales it to 1440x1440 before it is shown,
     * compressed for upload, or written to the gallery or cache.
     */
    private Bitmap bitmap;
    /**
     * Both stay null until the first GPS fix; the publish button and onResume test them to tell
     * whether a fix exists yet.
     */
    private Double longitude, latitude;
    /**
     * style is set only for text posts and defaults to -1 when the extra is missing; speed is in
     * km/h and altitude in whole meters, both filled by fetchLocation.
     */
    private Long style,speed,altitude ;
    private Switch locationSwitch ;
    /**
     * saveToGallery and useFeet come from the "main" preferences in onCreate; describeValid and
     * placeValid start false and are changed only through updatePublishState.
     */
    private boolean saveToGallery,useFeet,describeValid, placeValid;
    /**
     * Filled by the geocoding thread in fetchLocation; any one of them still being null makes
     * savePost file the post under "Unknown" and makes saveDraft skip the "l" field.
     */
    private String countryName, countryName_ar, locality, locality_ar,feature_ar,feature_name,countryLatLng,city_LatLng,countryCode ;

    /**
     * Mirrors the location switch; while false, no coordinates or place names are written with a
     * post or draft.
     */
    private boolean sharingLocation = false ;
    /**
     * Kept so onDestroy can detach the same listener from the user's node.
     */
    private ValueEventListener userListener;
    // One locator and one retry handler for the screen, so both can be stopped when it closes.
    private GpsLocator gps;
    private final Handler retryHandler = new Handler();

    /**
     * In an Arabic locale each ASCII digit is swapped for its Arabic-Indic form, so 120 becomes
     * ١٢٠; a minus sign passes through unchanged. Other locales get the plain decimal string.
     */
    private String localizeNumber(Long number){
        String s ;
        if (Locale.getDefault().getLanguage().equals("ar")){
            s = String.valueOf(number).replaceAll("0","٠").replaceAll("1","١").replaceAll("2","٢").replaceAll("3","٣").replaceAll("4","٤").replaceAll("5","٥")
                    .replaceAll("6","٦").replaceAll("7","٧").replaceAll("8","٨").replaceAll("9","٩");
        }else {
            s = String.valueOf(number);
        }

        return s ;
    }

    /**
     * Issues one setValue per field, so the post and its index entries are separate writes.
     * newPost must already hold a pushed key, and currentUser, altitude and the refs from onCreate
     * must be set. dText and style are optional and are omitted when null.
     */
    private void savePost(DatabaseReference newPost , String dText , String pLink , Long style){

        // Seconds since the epoch, negated: a post at 1000 s stores -1000 and a later one at 2000
        // s stores -2000, so an ascending sort on "t" lists the newest first.
        Long timeStamp = -1*(System.currentTimeMillis()/1000);
        // Plain "lat,lng" text, for example "24.7,46.6"; it is only written when sharingLocation
        // is true.
        String gpsLocation = latitude+","+longitude ;

        newPost.child("uid").setValue(currentUser.getUid()) ;
        // Height is negated like the time, so 120 m is stored as -120 and an ascending sort on "h"
        // puts the highest post first.
        newPost.child("h").setValue(altitude*-1) ;
        // The post stores its own push key so a reader of the node alone can find the matching
        // likes, storage and index entries.
        newPost.child("k").setValue(newPost.getKey()) ;
        newPost.child("p").setValue(pLink) ;
        newPost.child("t").setValue(timeStamp) ;

        // Callers pass null for an empty photo description, so an empty caption leaves no "d"
        // child instead of an empty string.
        if (dText != null){
            newPost.child("d").setValue(dText) ;
        }

        // Only text posts pass a style, so "tm" appears only on them.
        if (style != null){
            newPost.child("tm").setValue(style) ;
        }

        // Coordinates are stored only when the user left the location switch on.
        if (sharingLocation){
            newPost.child("ll").setValue(gpsLocation) ;
        }


        //he has location
        if (sharingLocation){
            //but location fetching failed
            if (countryName ==  null || countryName_ar == null || countryLatLng == null || countryCode == null || locality == null || locality_ar == null || city_LatLng == null ||
                    feature_name == null || feature_ar == null ){

                // Any missing name means the lookup failed or was partial, so the post goes under
                // the "Unknown" place in the user's places and in the global places, with a fixed
                // Arabic label and a zoomed-out world map image.
                DatabaseReference unknownPosts = userPostsRef.child(currentUser.getUid()).child("heights").child("places").child("Unknown") ;
                unknownPosts.child("posts").child(newPost.getKey()).child("t").setValue(timeStamp) ;
                unknownPosts.child("posts").child(newPost.getKey()).child("h").setValue(altitude*-1);
                unknownPosts.child("ar").setValue("مجهول") ;
                unknownPosts.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2") ;
                unknownPosts.child("t").setValue(timeStamp) ;

                DatabaseReference postUnknownPlaces = placesRef.child("Unknown") ;
                postUnknownPlaces.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(timeStamp) ;
                postUnknownPlaces.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(altitude*-1);
                postUnknownPlaces.child("ar").setValue("مجهول") ;
                postUnknownPlaces.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2") ;
                postUnknownPlaces.child("t").setValue(timeStamp) ;

            }else {

                // Display strings pair the city with the nearest feature, for example "Riyadh,
                // Main St"; the Arabic form uses the Arabic comma.
                String loc = locality + ", " + feature_name;
                String loc_ar = locality_ar + "، " + feature_ar;
                // Packs three parts with "%" between them, for example "Riyadh, Main St%<Arabic
                // form>%Saudi Arabia"; readers must split on "%" to get English place, Arabic
                // place and country.
                String allInfoInOneLine = loc + "%" + loc_ar + "%" + countryName;

                newPost.child("l").setValue(allInfoInOneLine) ;

                // The static map is centred on "country,city" with every space removed, so "Saudi
                // Arabia" and "Riyadh" give center=SaudiArabia,Riyadh at zoom 12.
                String mapUrl = ("https://maps.googleapis.com/maps/api/staticmap?center=" + countryName + "," + locality + "&zoom=12&size=1280x1280&scale=2").replaceAll(" ", "");
                // The flag image address is built from the lowercased two-letter country code
                // taken from the forward geocode.
                String countryFlag = "http://flagpedia.net/data/flags/normal/" + countryCode + ".png" ;

                // The user's per-city index is keyed by the English city name, which fetchLocation
                // has already stripped of characters the database rejects in keys.
                DatabaseReference userPlaces = userPostsRef.child(currentUser.getUid()).child("heights").child("places").child(locality);
                userPlaces.child("posts").child(newPost.getKey()).child("t").setValue(timeStamp) ;
                userPlaces.child("posts").child(newPost.getKey()).child("h").setValue(altitude*-1);
                userPlaces.child("p").setValue(mapUrl);
                userPlaces.child("ar").setValue(locality_ar);
                userPlaces.child("ll").setValue(city_LatLng);
                userPlaces.child("t").setValue(timeStamp) ;

                // The country entry gathers the post id, the city's Arabic name under "cities",
                // the flag image and the country's coordinates; every post from that country
                // overwrites the shared fields with the same or newer values.
                DatabaseReference countries = countriesRef.child(countryName);
                countries.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(timeStamp) ;
                countries.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(altitude*-1);
                countries.child("cities").child(locality).child("ar").setValue(locality_ar);
                countries.child("ar").setValue(countryName_ar);
                countries.child("p").setValue(countryFlag);
                countries.child("ll").setValue(countryLatLng);
                countries.child("t").setValue(timeStamp) ;

                // The global city index mirrors the user's per-city entry, but keys the post list
                // under posts/heights.
                DatabaseReference postCities = placesRef.child(locality);
                postCities.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(timeStamp) ;
                postCities.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(altitude*-1);
                postCities.child("ar").setValue(locality_ar);
                postCities.child("p").setValue(mapUrl);
                postCities.child("ll").setValue(city_LatLng);
                postCities.child("t").setValue(timeStamp) ;

            }

            //he turn off his location
        } else {
            // With the switch off, the post is indexed exactly as in a failed lookup, under
            // "Unknown".
            DatabaseReference unknownPosts = userPostsRef.child(currentUser.getUid()).child("heights").child("places").child("Unknown") ;
            unknownPosts.child("posts").child(newPost.getKey()).child("t").setValue(timeStamp) ;
            unknownPosts.child("posts").child(newPost.getKey()).child("h").setValue(altitude*-1);
            unknownPosts.child("ar").setValue("مجهول") ;
            unknownPosts.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2") ;
            unknownPosts.child("t").setValue(timeStamp) ;

            DatabaseReference postUnknownPlaces = placesRef.child("Unknown") ;
            postUnknownPlaces.child("posts").child("heights").child(newPost.getKey()).child("t").setValue(timeStamp) ;
            postUnknownPlaces.child("posts").child("heights").child(newPost.getKey()).child("h").setValue(altitude*-1);
            postUnknownPlaces.child("ar").setValue("مجهول") ;
            postUnknownPlaces.child("p").setValue("https://maps.googleapis.com/maps/api/staticmap?center=0,0&zoom=2&size=1280x1280&scale=2") ;
            postUnknownPlaces.child("t").setValue(timeStamp) ;
        }

        // Each new post enters the most_active list with an activity count of 0.
        mostActiveRef.child(newPost.getKey()).setValue(0);
        // The likes node for the post starts with only its owner's uid.
        likesRef.child(newPost.getKey()).child("uid").setValue(currentUser.getUid());

        // Flat list of the user's posts with the same negated time and height, independent of any
        // place.
        DatabaseReference postsUser = userPostsRef.child(currentUser.getUid()).child("heights").child("posts").child(newPost.getKey()) ;
        postsUser.child("t").setValue(timeStamp) ;
        postsUser.child("h").setValue(altitude*-1);

    }

    /**
     * Passing null for the location argument leaves placeValid as it is.
     */
    private void setDescribeValid(Boolean isValid) {
        updatePublishState(isValid, null);
    }

    /**
     * A null argument keeps the current flag, so each caller can change one flag without knowing
     * the other. The button is enabled and shows its "on" image only while both flags are true.
     */
    private void updatePublishState(Boolean isDescValid, Boolean isLocationValid) {

        if (isDescValid != null) {
            describeValid = isDescValid;
        }

        if (isLocationValid != null) {
            placeValid = isLocationValid;
        }

        if (describeValid && placeValid) {
            publishButton.setEnabled(true);
            publishButton.setImageResource(R.drawable.publish_on);
        } else {
            publishButton.setEnabled(false);
            publishButton.setImageResource(R.drawable.publish_off);
        }

    }

    /**
     * Shows the "your height" prefix followed by the height, with a span that draws the height
     * part bold, in mainBlack and without an underline; the span's click does nothing.
     */
    private void showHeight(final String height) {

        String text = getResources().getString(R.string.your_height);
        SpannableString spannableString = new SpannableString(text + height);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //blank to disable click in height text
            }

            @Override
            public void updateDrawState(TextPaint ds) {//override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
                ds.setFakeBoldText(true);
                ds.setColor(android.support.v4.content.ContextCompat.getColor(share_post.this, R.color.mainBlack));
            }
        };

        // The span runs from one character before the end of the prefix to the end of the whole
        // string; with a 12-character prefix and "120m" it covers indices 11 to 16.
        spannableString.setSpan(clickableSpan, text.length() - 1, text.length() + height.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        indicatorText.setText(spannableString);
    }

    /**
     * Saves the post as a draft instead of publishing it. "p" holds either the style image address
     * (text posts) or a local cache file path (photo posts). It then overwrites the user's draft
     * notification, shows a toast and closes the screen.
     */
    private void saveDraft(String pLink, String dText, Long style) {

        Long timeStamp = -1*(System.currentTimeMillis()/1000);
        String gpsLocation = latitude+","+longitude ;

        DatabaseReference notifications = FirebaseDatabase.getInstance().getReference().child("notifications");
        // push() creates a new unique key, so each call adds a draft rather than replacing one.
        DatabaseReference newDraft = draftsRef.child(currentUser.getUid()).child("posts").child("heights").push();

        newDraft.child("p").setValue(pLink);

        if (style != null) {
            newDraft.child("tm").setValue(style);
        }

        if (sharingLocation){
            newDraft.child("ll").setValue(gpsLocation) ;

            if (countryName != null && countryName_ar != null && countryLatLng != null && countryCode != null && locality != null && locality_ar != null && city_LatLng != null && feature_name != null && feature_ar != null){
                String loc = locality + ", " + feature_name;
                String loc_ar = locality_ar + "، " + feature_ar;
                // Unlike a post's "l", a draft packs seven "%"-separated parts: English place,
                // Arabic place, country, Arabic country, country coordinates, country code and
                // city coordinates. The coordinate parts use commas, not "%", so a split on "%"
                // still yields seven parts.
                String allInfo = loc+"%"+loc_ar+"%"+countryName+"%"+countryName_ar+"%"+countryLatLng+"%"+countryCode+"%"+city_LatLng;
                newDraft.child("l").setValue(allInfo) ;
            }
        }

        if (dText != null) {
            newDraft.child("d").setValue(dText);
        }

        newDraft.child("t").setValue(timeStamp);
        newDraft.child("h").setValue(altitude*-1) ;

        // The draft notification lives at notifications/<uid>/drafts and is written with setValue,
        // so a newer draft replaces the previous notification rather than adding one.
        DatabaseReference thisUser = notifications.child(currentUser.getUid());

        Map<String, Object> data = new HashMap<>();
        data.put("d", "d");
        data.put("t", timeStamp);
        data.put("uid", "rankzone");

        thisUser.child("drafts").setValue(data);

        Toast.makeText(share_post.this, R.string.successfully_drafted, Toast.LENGTH_LONG).show();

        // Called straight after the writes are issued, without waiting for them to complete.
        finish();
    }



    /**
     * Same digit mapping as localizeNumber, but on any text; dots, commas and minus signs pass
     * through, so "24.5" becomes ٢٤.٥ in an Arabic locale.
     */
    private String localizeDigits(final String text) {

        String s ;

        if (Locale.getDefault().getLanguage().equals("ar")){
            s = text.replaceAll("0","٠").replaceAll("1","١").replaceAll("2","٢").replaceAll("3","٣").replaceAll("4","٤").replaceAll("5","٥")
                    .replaceAll("6","٦").replaceAll("7","٧").replaceAll("8","٨").replaceAll("9","٩");
        }else {
            s =  text;
        }

        return s ;
    }

    /**
     * Passing null for the description argument leaves describeValid as it is.
     */
    private void setPlaceValid(Boolean isValid) {
        updatePublishState(null, isValid);
    }

    /**
     * Asks the locator for updates on every attempt and proceeds only when it has a last known
     * location; until then it reschedules itself every two seconds. With a fix, it copies
     * coordinates, altitude and speed, then geocodes on a worker thread and finally sets
     * placeValid on the UI thread. noGpsCheck is true only on the retries after a too-high speed,
     * which keeps the "got GPS" indicator text from replacing the speed error.
     */
    private void fetchLocation(final boolean noGpsCheck) {
/* this fetchLocation() function get latitude , longitude , altitude , speed , country long name , city name , country code */

        if (gps == null) gps = new GpsLocator(this);
        // requestUpdates is repeated on each retry, and onDestroy calls removeUpdates on the same
        // locator.
        gps.requestUpdates();

        if(gps.getLastLocation() != null){
            if(!noGpsCheck) {
                indicatorText.setText(getResources().getString(R.string.gps_get));
            }

            latitude = gps.getLastLocation().getLatitude();
            longitude = gps.getLastLocation().getLongitude();
            altitude = Math.round(gps.getLastLocation().getAltitude());
            // The speed arrives in m/s; it is multiplied by 3600, cast to long, then
            // integer-divided by 1000. For 13.9 m/s: 13.9*3600 = 50040, and 50040/1000 = 50 km/h.
            speed = (long) (gps.getLastLocation().getSpeed() * 3600) / 1000;

            //fetch locations
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Two geocoders are used so the same point yields names in US English and in
                    // Arabic. Both are called off the UI thread because lookups block on the
                    // network. Database keys may not hold . # $ [ ], so they are dropped from the
                    // English country and city names, which become keys.
                    Geocoder geoEn = new Geocoder(share_post.this, Locale.US);
                    Geocoder geoAr = new Geocoder(share_post.this, new Locale("ar"));

                    //check if connected to show location in text view
                    if (isNetworkAvailable()) {

                        //country long name
                        try {
                            // Only the first result is used. An empty list or a missing country,
                            // city or feature name throws inside the try and is swallowed, and any
                            // field set before the throw keeps its value, so the country can end
                            // up set while the city stays null.
                            List<Address> addresses = geoEn.getFromLocation(latitude, longitude, 1);
                            countryName = addresses.get(0).getCountryName().trim().replaceAll("[.#$\\[\\]]", "");

                            //city name
                            locality = addresses.get(0).getLocality().trim().replaceAll("[.#$\\[\\]]", "");

                            //feature
                            feature_name = addresses.get(0).getFeatureName().trim();

                        } catch (IOException | RuntimeException ignored) {
                        }

                        //country long name Ar
                        try {
                            // Same lookup in Arabic; a failure leaves the Arabic fields null,
                            // which later sends the post to "Unknown" even if the English names
                            // were found.
                            List<Address> addresses = geoAr.getFromLocation(latitude, longitude, 1);
                            countryName_ar = addresses.get(0).getCountryName().trim();

                            //city name Ar
                            locality_ar = addresses.get(0).getLocality().trim();

                            //feature Ar
                            feature_ar = addresses.get(0).getFeatureName().trim();

                        } catch (IOException | RuntimeException ignored) {
                        }

                        //country Location , country code , city Location
                        if (countryName != null && locality != null){
                            // Forward-geocodes the country and city names to get their centre
                            // coordinates and the country code; nothing is assigned until both
                            // lookups have returned.
                            try {
                                // If the city search returns nothing, countryLatLng and
                                // countryCode are already set but city_LatLng stays null, which
                                // still counts as a failed lookup elsewhere.
                                List<Address> countryLatLngList = geoEn.getFromLocationName(countryName,1);
                                List<Address> cityLatLngList = geoEn.getFromLocationName(locality,1) ;
                                countryLatLng = countryLatLngList.get(0).getLatitude() + "," + countryLatLngList.get(0).getLongitude();

                                countryCode = countryLatLngList.get(0).getCountryCode().trim().toLowerCase() ; // get country code

                                city_LatLng = cityLatLngList.get(0).getLatitude() + "," + cityLatLngList.get(0).getLongitude() ;

                            }catch (IOException | RuntimeException ignored){
                            }
                        }

                        //if get location display it
                        share_post.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Uses the same nine-field null check as savePost, so the label
                                // shows coordinates exactly when the post would be filed under
                                // "Unknown".
                                if (countryName == null || countryName_ar == null || countryLatLng == null || countryCode == null || locality == null || locality_ar == null || city_LatLng == null ||
                                        feature_name == null || feature_ar == null  ){
                                    //display gps location in form of (latitude,longitude)


                                    if (Locale.getDefault().getLanguage().equals("ar")) {

                                        // In Arabic the coordinates get Arabic-Indic digits and
                                        // the Arabic comma, for example ٢٤.٧، ٤٦.٦.
                                        locationText.setText(localizeDigits(String.valueOf(latitude)) + "، " + localizeDigits(String.valueOf(longitude)));

                                    }else {

                                        locationText.setText(String.valueOf(latitude) + ", " + String.valueOf(longitude));
                                    }
                                }else {
                                    //display place name

                                    if (Locale.getDefault().getLanguage().equals("en")){ //English
                                        // Only an English locale shows the English names; every
                                        // other language, not just Arabic, gets the Arabic names.
                                        locationText.setText(locality + ", " + feature_name) ;
                                    } else {
                                        locationText.setText(locality_ar + "، " + feature_ar) ;
                                    }
                                }
                            }
                        });

                        //not connected
                    } else {
                        // Offline, no lookup is tried and the place names stay null, so only the
                        // raw coordinates are shown.
                        share_post.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (Locale.getDefault().getLanguage().equals("ar")) {

                                    locationText.setText(localizeDigits(String.valueOf(latitude)) + "، " + localizeDigits(String.valueOf(longitude)));

                                }else {

                                    locationText.setText(String.valueOf(latitude) + ", " + String.valueOf(longitude));
                                }
                            }
                        });
                    }

                    //fetch speed
                    share_post.this.runOnUiThread(new Runnable() {
                        // Runs after all lookups on this thread have returned, so placeValid
                        // changes only once geocoding has finished or failed.
                        @Override
                        public void run() {

                            //max speed to get to post is 50 km/h
                            if (speed <= 50) {
                                //max height to get on the planet is 8848 meter above sea level
                                if (altitude < 8848) {
                                    // The height is shown in meters unless the "measure_switch"
                                    // preference selects feet.
                                    if (!useFeet) {
                                        showHeight(String.valueOf(localizeNumber(altitude)) + getString(R.string.meter));
                                    } else {
                                        // Meters to feet: 100 m * 3.2808 = 328.08, rounded to 328.
                                        Long feet = Math.round(Double.valueOf(altitude * 3.2808));
                                        showHeight(String.valueOf(localizeNumber(feet) + getString(R.string.feet)));
                                    }

                                } else {
                                    // At or above 8848 m only the displayed value is capped, at
                                    // 8848 m or 29029 ft; the altitude field and the stored "h"
                                    // keep the measured value.
                                    Toast.makeText(share_post.this, R.string.heighest, Toast.LENGTH_LONG).show();
                                    if (!useFeet) {
                                        showHeight(String.valueOf(localizeNumber(Long.valueOf(8848))) + getString(R.string.meter));
                                    } else {
                                        showHeight(String.valueOf(localizeNumber(Long.valueOf(29029))) + " " + getString(R.string.feet)); //29029 feet = 8848 meter
                                    }
                                }

                                // Any speed of 50 km/h or less makes the place valid, whatever the
                                // altitude.
                                setPlaceValid(true);
                            } else { //if the speed is too high
                                // Above 50 km/h the place is marked invalid, which disables the
                                // publish button until a later fix passes.
                                indicatorText.setText(getResources().getString(R.string.error_speed));

                                setPlaceValid(false);

                                // The handler was created on the UI thread, so the retry runs
                                // there; it calls fetchLocation(true) after six seconds so the
                                // speed error text is not replaced by the "got GPS" text.
                                retryHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(share_post.this, getResources().getString(R.string.error_speed), Toast.LENGTH_SHORT).show();
                                        fetchLocation(true);
                                    }
                                }, 6000);
                            }
                        }
                    });
                }
            }).start();
        } else {
            //retry to get location every two seconds
            retryHandler.postDelayed(new Runnable() {
                // onDestroy clears these pending retries through removeCallbacksAndMessages, which
                // stops the loop once the screen closes.
                @Override
                public void run() {
                    fetchLocation(false);
                }
            }, 2000);
        }
    }

    /**
     * null keeps the current value and only refreshes the view; the location label is shown or
     * hidden and a toast states the new choice.
     */
    private void setLocationSharing(Boolean isSharing){

        if (isSharing != null) {
            sharingLocation = isSharing;
        }

        if (sharingLocation){
            locationText.setVisibility(View.VISIBLE);

            Toast.makeText(this, R.string.location_share,Toast.LENGTH_SHORT).show();
        }else {
            locationText.setVisibility(View.GONE);

            Toast.makeText(this, R.string.location_not_share,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Does nothing unless both flags hold. Offline, it hands over to the back-press flow, which
     * offers the draft dialog. Online, it locks the inputs, reserves a post key and either uploads
     * the photo before writing the post or writes a text post at once.
     */
    private void publish() {

        // The non-short-circuit "|" gives the same result as "||" here, since both operands are
        // plain fields.
        if (!describeValid | !placeValid) {

            //describeValid or placeValid is not valid 
            return;
        }

        if (!isNetworkAvailable()) { //if there is no connection show dialog to tell him i will post this post to draft

            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(describeInput.getWindowToken(), 0);
            // Inputs are not locked yet, so the progress bar is still hidden and onBackPressed
            // takes its "discard or save draft" branch.
            onBackPressed();
        } else { //if there is connection check on this post if this post photo or text

            lockInputs();

            // The push key is made on the device, so the same key names both the storage object
            // and the database post before any upload finishes.
            final DatabaseReference newPost = postsHeightsRef.push();

            if (bitmap != null) { //if this post is photo

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 90 has no effect on the bytes produced.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);

                // The photo is stored at posts/heights/<post key>, which savePost later pairs with
                // the "p" link.
                uploadTask = storagePostsRef.child(newPost.getKey()).putBytes(baos.toByteArray());

                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        assert taskSnapshot.getDownloadUrl() != null;

                        // The download link comes from the finished upload and becomes the post's
                        // "p" field.
                        String pLink = taskSnapshot.getDownloadUrl().toString();

                        String dText = describeInput.getText().toString().trim();

                        // A blank caption is passed as null so no "d" child is written.
                        if (dText.equals("")) {
                            savePost(newPost, null, pLink, null);
                        } else {
                            savePost(newPost, dText, pLink, null);
                        }

                        // With gallery saving on, the success screen is opened by
                        // SaveToGalleryTask after the file is written, not here.
                        if (saveToGallery) {
                            new SaveToGalleryTask().execute();
                        } else {
                            onPostSuccess();
                        }
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // Percentage of bytes sent; 250000 of 1000000 bytes gives 25.0, cast to 25
                        // for the bar.
                        double progress = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                        uploadProgress.setProgress((int) progress);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // When uploadTask.isCanceled() holds, the screen simply closes. Otherwise the user
                        // sees the error and inputs are re-enabled for another try.
                        if(uploadTask.isCanceled()){
                            finish();
                        }else{
                            Toast.makeText(share_post.this, getResources().getString(R.string.upload_failed), Toast.LENGTH_LONG).show();

                            unlockInputs();
                        }
                    }
                });
            } else { //if this post is text
                // For text posts the style index is passed as "style", so "tm" holds the style
                // number. Photo posts never write "tm".
                savePost(newPost, photoDescribeInput.getText().toString().trim(), getStyleUrl(), style);
                // The screen moves on as soon as the writes are issued; completion of the database
                // writes is not awaited.
                onPostSuccess();
            }
        }
    }

    /**
     * Writes the bitmap as a PNG into Pictures/Rankzone on external storage, then registers it
     * with the media scanner and opens the success screen. The file is returned and scanned even
     * when writing it failed.
     */
    private class SaveToGalleryTask extends AsyncTask<Void, Void, File> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(Void... voids) {

            // The folder is created on first use; mkdirs also creates any missing parent folders.
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Rankzone/";

            File folder = new File(folderPath);

            if (!folder.exists()) {
                //make folder if not exist
                folder.mkdirs();
            }

            // The yyyyMMddHHmmss pattern yields a 14-digit name, so two saves within the same
            // second would use the same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            File imageFile = new File(folder, timeStamp + ".png");

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (Exception e) {
                // doInBackground runs off the UI thread, so the error toast is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(share_post.this, R.string.save_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return imageFile;
        }

        @Override
        protected void onPostExecute(File file) {

            // Asks the system media scanner to index the new file so gallery apps can list it.
            MediaScannerConnection.scanFile(share_post.this,
                    new String[]{file.getPath()},
                    new String[]{"image/jpeg"},
                    null);

            onPostSuccess();
        }
    }

    /**
     * Same file write as SaveToGalleryTask, but into the app's cache folder; the resulting path
     * becomes the draft's "p" field instead of a download link.
     */
    private class SaveToCacheTask extends AsyncTask<Void, Void, File> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(Void... voids) {

            String folderPath = getCacheDir().getPath();

            File folder;
            folder = new File(folderPath);

            if (!folder.exists()) {
                folder.mkdirs();
            }

            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            File imageFile = new File(folder, timeStamp + ".png");


            try {
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(share_post.this, R.string.save_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return imageFile;
        }

        @Override
        protected void onPostExecute(File file) {

            // The file URI's path is the absolute cache path; it is what saveDraft stores for a
            // photo draft.
            String filePath = Uri.fromFile(file).getPath();

            // A blank caption is passed as null, so the draft gets no "d" child.
            String text = describeInput.getText().toString().trim();
            if (text.equals("")) {
                saveDraft(filePath, null, null);
            } else {
                saveDraft(filePath, text, null);
            }
        }
    }

    /**
     * Maps style 0 to 5 to the fixed storage address of that style's background image; any other
     * value, including the default -1, yields null. It unboxes style, so it is only called on the
     * text-post path where onCreate has set it.
     */
    private String getStyleUrl() {

        if (style == 0) {
            return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/posts%2Fstyles%2F0.png?alt=media&token=YOUR_STYLE_0_TOKEN";
        } else if (style == 1) {
            return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/posts%2Fstyles%2F1.png?alt=media&token=YOUR_STYLE_1_TOKEN";
        } else if (style == 2) {
            return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/posts%2Fstyles%2F2.png?alt=media&token=YOUR_STYLE_2_TOKEN";
        } else if (style == 3) {
            return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/posts%2Fstyles%2F3.png?alt=media&token=YOUR_STYLE_3_TOKEN";
        } else if (style == 4) {
            return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/posts%2Fstyles%2F4.png?alt=media&token=YOUR_STYLE_4_TOKEN";
        } else if (style == 5) {
            return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/posts%2Fstyles%2F5.png?alt=media&token=YOUR_STYLE_5_TOKEN";
        }
        return null;
    }

    /**
     * Besides disabling every input, it makes the progress bar visible, and onBackPressed reads
     * that visibility to tell that a publish or draft save is under way.
     */
    private void lockInputs() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(describeInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(photoDescribeInput.getWindowToken(), 0);

        publishProgress.setVisibility(View.VISIBLE);

        photoDescribeInput.setEnabled(false);
        locationSwitch.setEnabled(false);
        publishProgress.setEnabled(false);
        describeInput.setEnabled(false);
        publishButton.setEnabled(false);
    }
    
    /**
     * Used after a failed upload; it re-enables the publish button directly, without checking
     * describeValid and placeValid.
     */
    private void unlockInputs() {
        publishProgress.setVisibility(View.GONE);

        photoDescribeInput.setEnabled(true);
        locationSwitch.setEnabled(true);
        publishProgress.setEnabled(true);
        describeInput.setEnabled(true);
        publishButton.setEnabled(true);
    }

    /**
     * Clears the task and opens the splash screen as a new root; NO_HISTORY keeps the splash out
     * of the back stack once it is left.
     */
    private void onPostSuccess() {

        Toast.makeText(share_post.this, R.string.successfully_posted, Toast.LENGTH_LONG).show();

        Intent splash = new Intent(share_post.this, splash_screen.class);
        splash.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(splash);
        finish();
    }

    /**
     * True when there is an active network that is connected or still connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * Chooses among three outcomes. While publishing, it asks whether to stop and close. With at
     * least one valid flag, it asks whether to keep the post as a draft. Otherwise it simply
     * closes.
     */
    @Override
    public void onBackPressed() {
        // The progress bar is visible only between lockInputs and unlockInputs, meaning a publish
        // or draft save is running.
        if (publishProgress.getVisibility() == View.VISIBLE) {

            alertText.setText(getResources().getString(R.string.alert_delete));

            alertDialog.show();

            // In this dialog "No" only hides it, and the publish keeps going.
            alertNoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.hide() ;
                }
            });

            alertYesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancels the running upload before closing. A photo draft being written to
                    // the cache has no upload, so there is nothing to cancel then.
                    if (uploadTask != null) uploadTask.cancel();
                    finish() ;
                }
            });

        } else if (describeValid | placeValid && publishProgress.getVisibility() == View.GONE) { 

            // Java binds "|" tighter than "&&", so this branch runs when either flag is true and
            // nothing is being published.
            alertText.setText(getResources().getString(R.string.alert_discard));

            alertDialog.show() ;

            // In this dialog "No" discards the post and closes, while "Yes" tries to save a draft.
            alertNoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish() ;
                }
            });

            alertYesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A draft needs both flags; if either is missing, the dialog closes and a
                    // toast names the missing part, leaving the screen open.
                    if (!describeValid) {
                        alertDialog.hide() ;

                        Toast.makeText(share_post.this, R.string.no_describe, Toast.LENGTH_SHORT).show();
                        //if no place fetched show toast
                    } else if(!placeValid) {
                        alertDialog.hide() ;

                        Toast.makeText(share_post.this, R.string.no_places, Toast.LENGTH_SHORT).show();
                    } else {
                        alertDialog.hide() ;
                        // Locking first makes the progress bar visible, so another back press
                        // during the save gets the "delete" dialog.
                        lockInputs();

                        if (bitmap != null) { //if this is photo

                            // A photo draft first writes the bitmap to the cache off the UI
                            // thread; the task then calls saveDraft with the file path.
                            new SaveToCacheTask().execute();
                        } else {
                            String dText = photoDescribeInput.getText().toString().trim();
                            // A text draft stores the style image address as "p" and the style
                            // number as "tm".
                            saveDraft(getStyleUrl(), dText, style);
                        }
                    }
                }
            });
        } else {
            // Neither flag holds, so there is nothing worth keeping and the screen closes at once.
            finish();
        }
    }


    /**
     * Resolves the database and storage references, loads the post from the intent, reads the
     * preferences, starts listening for the user's name and photo, and wires the switch, text
     * watchers and buttons. Location fetching begins later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_post);

        android.support.multidex.MultiDex.install(this);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("users");

        postsHeightsRef =  FirebaseDatabase.getInstance().getReference().child("posts").child("heights");
        likesRef = FirebaseDatabase.getInstance().getReference().child("likes");
        storagePostsRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child("posts").child("heights");
        // The node name contains a space; savePost's user place and post indexes live under it.
        userPostsRef = FirebaseDatabase.getInstance().getReference().child("users posts");
        draftsRef = FirebaseDatabase.getInstance().getReference().child("drafts");
        mostActiveRef = FirebaseDatabase.getInstance().getReference().child("most_active").child("heights");


        countriesRef = FirebaseDatabase.getInstance().getReference().child("countries");
        placesRef = FirebaseDatabase.getInstance().getReference().child("places");

        // The dialog layout is inflated once here, and its three views are reused by every prompt
        // in onBackPressed.
        View alertLayout = LayoutInflater.from(this).inflate(R.layout.alert_dialog,null) ;
        alertDialog = new AlertDialog.Builder(this).create() ;
        alertDialog.setView(alertLayout);

        alertYesText = alertLayout.findViewById(R.id.alert_yes) ;
        alertNoText = alertLayout.findViewById(R.id.alert_no) ;
        alertText = alertLayout.findViewById(R.id.alert_text);

        final ImageButton backButton = findViewById(R.id.SP_Back_Btn);
        publishButton = findViewById(R.id.SP_Btn);
        // The button stays disabled until both validity flags are true.
        publishButton.setEnabled(false);

        publishProgress = findViewById(R.id.SP_Btn_Progress);
        uploadProgress = findViewById(R.id.SP_UploadProgress);

        final circle_view userPhoto = findViewById(R.id.SP_UserPhoto);
        final TextView usernameTextView = findViewById(R.id.SP_Username);
        locationText = findViewById(R.id.SP_Location);
        // Hidden until the location switch turns sharing on.
        locationText.setVisibility(View.GONE);

        describeInput = findViewById(R.id.SP_Describe);
        photoDescribeInput = findViewById(R.id.SP_Photo_Describe);
        final square_photo photoView = findViewById(R.id.SP_Photo);

        indicatorText = findViewById(R.id.SP_Indicator_Text);

        describeLengthText = findViewById(R.id.SP_Describe_Length);

        locationSwitch = findViewById(R.id.SP_Location_Switch) ;

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    setLocationSharing(true) ;
                } else {
                    setLocationSharing(false) ;
                }
            }
        });

        // In Arabic the back arrow is mirrored by hand, but only on versions below KITKAT_WATCH.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (Locale.getDefault().getLanguage().equals("ar")) {
                backButton.setScaleX(-1);
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        SharedPreferences sp = getSharedPreferences("main",MODE_PRIVATE);
        saveToGallery = sp.getBoolean("photo_switch",false) ;
        useFeet = sp.getBoolean("measure_switch",false) ;

        publishButton.setImageResource(R.drawable.publish_off);

        if (Locale.getDefault().getLanguage().equals("ar")) {
            // The publish icon is mirrored in Arabic on every version.
            publishButton.setScaleX(-1);
        }

        String bitmapName = getIntent().getStringExtra("bitmap");

        if (bitmapName != null) { //for this post type is photo

            photoDescribeInput.setVisibility(View.GONE);

            try {
                // The name refers to a file in this app's private files folder, read with
                // openFileInput.
                FileInputStream fileInputStream = openFileInput(bitmapName);
                bitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                // Scaled to exactly 1440x1440 without filtering, so a non-square image is
                // stretched to a square.
                bitmap = Bitmap.createScaledBitmap(bitmap, 1440, 1440, false);

                photoView.setImageBitmap(bitmap);

                // A photo post counts as described even with an empty caption, and the caption
                // watcher never changes this flag.
                setDescribeValid(true);

            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(share_post.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                // A missing or unreadable image file closes the screen after the error toast.
                finish();
            }
        } else { //for this post type is text

            String dText = getIntent().getStringExtra("describe");

            // A missing "style" extra gives -1, which matches no branch below, leaves the default
            // background, and makes getStyleUrl return null.
            style = getIntent().getLongExtra("style", -1);

            describeInput.setVisibility(View.GONE);
            photoDescribeInput.setVisibility(View.VISIBLE);

            // Styles 0 to 3 use drawable backgrounds with white text, 4 uses black with white
            // text, and 5 uses white with black text and a darker hint.
            if (style == 0) {
                photoView.setBackgroundResource(R.drawable.style_0);
                photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
                photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
            } else if (style == 1) {
                photoView.setBackgroundResource(R.drawable.style_1);
                photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
                photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
            } else if (style == 2) {
                photoView.setBackgroundResource(R.drawable.style_2);
                photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
                photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
            } else if (style == 3) {
                photoView.setBackgroundResource(R.drawable.style_3);
                photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
                photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
            } else if (style == 4) {
                photoView.setBackgroundColor(Color.parseColor("#000000"));
                photoDescribeInput.setTextColor(Color.parseColor("#ffffff"));
                photoDescribeInput.setHintTextColor(Color.parseColor("#c8ffffff"));
            } else if (style == 5) {
                photoView.setBackgroundColor(Color.parseColor("#ffffff"));
                photoDescribeInput.setTextColor(Color.parseColor("#000000"));
                photoDescribeInput.setHintTextColor(Color.parseColor("#96000000"));
            }

            photoDescribeInput.setText(dText);

            // The counter starts from the text passed in, for example 140 - 20 = 120 left for a
            // 20-character text.
            describeLengthText.setText(localizeDigits(String.valueOf(140 - dText.length())));

            setDescribeValid(true);
        }

        // Fires once with the current data and again on every change, filling the user's name and
        // photo until onDestroy removes it.
        userListener = usersRef.child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String username = (String) dataSnapshot.child("u").getValue();
                String uPhoto = (String) dataSnapshot.child("p").getValue();

                usernameTextView.setText(username);

                // Picasso shows the placeholder image while loading, then fits and centre-crops
                // the photo into the circle view.
                Picasso
                        .with(share_post.this)
                        .load(uPhoto)
                        .placeholder(R.drawable.user)
                        .fit()
                        .centerCrop()
                        .into(userPhoto);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        describeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This counter does not change describeValid, so a long photo caption still allows
                // publishing.
                String remaining = String.valueOf(180 - s.toString().trim().length()); //to get remaining characters from 180 to limit it if user try to write more than 180 character it will return nagative number
                describeLengthText.setText(localizeDigits(remaining));
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        photoDescribeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The text is trimmed first, so whitespace alone counts as empty and disables
                // publishing.
                String dText = s.toString().trim();
                String remaining = String.valueOf(140 - dText.length()); //to get remaining characters from 140 to limit it if user try to write more than 140 character it will return nagative number
                describeLengthText.setText(localizeDigits(remaining));

                if(dText.length() > 0) {
                    setDescribeValid(true) ;
                } else {
                    setDescribeValid(false) ;
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without coordinates there is nothing to write for a post, so publishing is
                // refused until fetchLocation has a fix.
                if (latitude == null || longitude == null) { //user presses on publish button and the location is still not fetched
                    indicatorText.setText(getResources().getString(R.string.gps_wait));
                    Toast.makeText(share_post.this, getResources().getString(R.string.gps_wait), Toast.LENGTH_SHORT).show();
                }else { //if location fetched
                    publish(); //call publish method and send post or save it in draft
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The user's name and photo are no longer needed once the screen closes.
        FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).removeEventListener(userListener);
        // The location retries and the GPS updates end with the screen.
        retryHandler.removeCallbacksAndMessages(null);
        // gps may still be null if the permission was never granted, hence the check.
        if (gps != null) gps.removeUpdates();
        super.onDestroy();
    }

    /**
     * Only the first result is checked, since the single request made in onResume asks for fine
     * location alone with request code 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //for fine location permission
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (gps == null) gps = new GpsLocator(share_post.this); //check that gps provider is off or on

            if (gps.isLocationEnabled(share_post.this)) { //if gps provider is on
                // Starts the two-second retry loop that ends once the locator reports a location.
                fetchLocation(false); //fetch location

            } else { //if gps provider is off
                gps.promptLocationSettings(share_post.this); //prompt user to activate gps
            }
        } else { //toast when the permission denied
            Toast.makeText(share_post.this,R.string.premission_denied,Toast.LENGTH_LONG).show();
            // Without the permission the screen cannot get a height, so it closes.
            finish(); //to do nothing and close the share_post obj
        }
    }

    /**
     * Runs each time the screen comes back, including after the permission dialog or the location
     * settings, so it both asks for the permission and starts or skips the location fetch.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (android.support.v4.content.ContextCompat.checkSelfPermission(share_post.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(share_post.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Both branches make the same request, whether or not a rationale would be shown.
                android.support.v4.app.ActivityCompat.requestPermissions(share_post.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0) ;
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(share_post.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0) ;
            }

        }else { //if permission granted
            if (gps == null) gps = new GpsLocator(share_post.this); //new gps obj

            // A fetch starts only while no coordinates are held; the non-short-circuit "|" is the
            // same as "||" on these null checks.
            if (gps.isLocationEnabled(share_post.this) && (latitude == null | longitude == null)) { //if gps provider is on and  latitude or longitude is null

                indicatorText.setText(getResources().getString(R.string.gps_wait));

                fetchLocation(false);

            } else { //if gps provider is off or location already fetched
                gps.promptLocationSettings(share_post.this); //prompt user to turn on GPS
            }
        }
    }
}
