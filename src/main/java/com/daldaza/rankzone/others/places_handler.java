/*
 * Fills one row of a place list: the post photo, the poster's name and avatar, and a place label
 * with a post count, each loaded asynchronously. Places_View is the entry point for each bind. It
 * starts two single database reads, one for the user record and one for the per-place record, plus
 * a Picasso load for the post photo, and then attaches click listeners that open the profile,
 * place and user-places screens. The long-press handler on the location label is attached only
 * after the place record arrives, because it needs the Arabic place name. That handler opens the
 * maps app, or sends the user to the app's store page or settings when the app is missing or
 * disabled. Every callback writes into the views found once in the constructor.
 */
package com.daldaza.rankzone.others;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.places;
import com.daldaza.rankzone.activities.user_profile;
import com.daldaza.rankzone.activities.users_places;

import java.util.Locale;

@Keep
public class places_handler extends RecyclerView.ViewHolder {
    /**
     * Row root view, and the source of every Context used here for intents, resources, toasts and
     * Picasso.
     */
    private View mView;

    /**
     * Each holder builds its own references to these two database nodes when it is constructed,
     * and reads them on every bind.
     */
    private DatabaseReference mDatabase_UsersPosts = FirebaseDatabase.getInstance().getReference().child("users posts");
    private DatabaseReference mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("users");

    private circle_view mPlaces_UserPhoto;
    private TextView mPlaces_Username;
    private TextView mPlaces_Location;
    private TextView mPlaces_Discover;
    private square_photo mPlaces_Photo;
    private TextView mPlaces_ErrorPhoto;
    private ProgressBar mPlaces_PB;

    public places_handler(View itemView) {
        super(itemView);

        mView = itemView;

        // The views are looked up once and reused on every bind. Generic inference casts each one
        // to its field type, so an id that refers to a view of another type fails here with
        // ClassCastException.
        mPlaces_UserPhoto = mView.findViewById(R.id.Places_UserPhoto);
        mPlaces_Username = mView.findViewById(R.id.Places_Username);
        mPlaces_Location = mView.findViewById(R.id.Places_Location);
        mPlaces_Discover = mView.findViewById(R.id.Places_Discover);
        mPlaces_Photo = mView.findViewById(R.id.Places_Photo);
        mPlaces_ErrorPhoto = mView.findViewById(R.id.Places_ErrorPhoto);
        mPlaces_PB = mView.findViewById(R.id.Places_PB);
    }

    // Uses Arabic-Indic digits when the device language is Arabic.
    private String ConvertLong(Long num){
        // Only the language code is checked, so every Arabic region matches. Each digit is
        // replaced on its own, and the order of replacements does not matter because no
        // replacement produces an ASCII digit; for example, 105 becomes U+0661 U+0660 U+0665.
        if (Locale.getDefault().getLanguage().equals("ar")){
            return String.valueOf(num)
                    .replaceAll("0", "\u0660")
                    .replaceAll("1", "\u0661")
                    .replaceAll("2", "\u0662")
                    .replaceAll("3", "\u0663")
                    .replaceAll("4", "\u0664")
                    .replaceAll("5", "\u0665")
                    .replaceAll("6", "\u0666")
                    .replaceAll("7", "\u0667")
                    .replaceAll("8", "\u0668")
                    .replaceAll("9", "\u0669");
        } else {
            // For other languages, 105 stays "105".
            return String.valueOf(num);
        }
    }

    /**
     * Reads the enabled flag from the maps app's ApplicationInfo, which is false when the user has
     * disabled the app. An absent package also gives false, after the stack trace is printed. The
     * long press calls this only after GoogleMapsInstalled has returned true.
     */
    private boolean GoogleMapsEnabled()
    {
        boolean applicationEnabled = false;
        try
        {
            android.content.pm.ApplicationInfo info = mView.getContext().getPackageManager().
                    getApplicationInfo("com.google.android.apps.maps", 0);
            applicationEnabled = info.enabled;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return applicationEnabled;
    }

    /**
     * The fetched PackageInfo is discarded, so the result depends only on whether
     * NameNotFoundException is thrown; GET_ACTIVITIES only widens what is fetched.
     */
    private boolean GoogleMapsInstalled(String packageName) {
        PackageManager pm = mView.getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @SuppressLint("SetTextI18n")
    public void Places_View(String latLng, String photo, String location, String uid) {
        // Binds only when photo and location are both non-null. If either is null, the method does
        // nothing and the row keeps whatever it showed before.
        if (!(photo == null | location == null)){

            // Reads the poster's record once per bind, so a recycled row gets no later update for
            // an earlier row. "u" is shown as the name and "p" is the profile image. Errors are
            // ignored, so the previous name stays.
            mDatabaseUsers.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // A missing child yields null. Passing null to setText leaves the name text
                    // empty.
                    String user_username = (String) dataSnapshot.child("u").getValue();
                    final String user_photo = (String) dataSnapshot.child("p").getValue();

                    mPlaces_Username.setText(user_username);

                    // The first attempt uses only Picasso's caches (OFFLINE), so a cached avatar
                    // appears without a network trip. fit() delays the load until the view has
                    // been measured.
                    Picasso.with(mView.getContext())
                            .load(user_photo)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.drawable.user)
                            .fit()
                            .centerCrop()
                            .into(mPlaces_UserPhoto, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    // The failure callback repeats the same chain without the
                                    // NetworkPolicy.OFFLINE step. A second failure is not handled.
                                    Picasso.with(mView.getContext())
                                            .load(user_photo)
                                            .placeholder(R.drawable.user)
                                            .fit()
                                            .centerCrop()
                                            .into(mPlaces_UserPhoto);
                                }
                            });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Per-place record under users posts/<uid>/heights/places/<location>, read once per bind:
            // the list's adapter binds the row again when the record changes. The children of
            // "posts" are counted and "ar" is the Arabic place name.
            mDatabase_UsersPosts.child(uid).child("heights").child("places").child(location).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Counts only the direct children of posts; a missing posts node counts 0. The
                    // primitive long is boxed to Long for ConvertLong.
                    final Long postCount = dataSnapshot.child("posts").getChildrenCount();
                    final String arabicLocation = (String) dataSnapshot.child("ar").getValue();

                    // Counts of 0 and 1 both use the singular places_post string, and 2 or more
                    // use places_posts. For example, 3 posts in English give location + " • 3 " +
                    // places_posts.
                    if (postCount <= 1) {
                        // Arabic devices show the "ar" name with Arabic-Indic digits. Other
                        // devices show the location key as it was passed in.
                        if (Locale.getDefault().getLanguage().equals("ar")) {
                            mPlaces_Location.setText(arabicLocation+ " • " + ConvertLong(postCount)+" "+mView.getContext().getResources().getString(R.string.places_post));
                        } else {
                            mPlaces_Location.setText(location+ " • " + ConvertLong(postCount)+" "+mView.getContext().getResources().getString(R.string.places_post));
                        }
                    } else {
                        if (Locale.getDefault().getLanguage().equals("ar")) {
                            mPlaces_Location.setText(arabicLocation+ " • " + ConvertLong(postCount)+" "+mView.getContext().getResources().getString(R.string.places_posts));
                        } else {
                            mPlaces_Location.setText(location+ " • " + ConvertLong(postCount)+" "+mView.getContext().getResources().getString(R.string.places_posts));
                        }
                    }

                    // Set inside the read callback so the handler can capture arabicLocation.
                    // Until the read returns, a recycled row keeps the long-press handler from its
                    // previous bind.
                    mPlaces_Location.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Checks run in order: installed, then enabled, then launch. Each
                            // failing step opens the place where the user can act (the store page
                            // or the app settings) and shows a toast.
                            if (GoogleMapsInstalled("com.google.android.apps.maps")){
                                if (GoogleMapsEnabled()) {
                                    if (latLng == null) {
                                        // With no coordinates, the map opens at 0,0 with zoom 0,
                                        // which shows the whole world.
                                        Uri gmmIntentUri = Uri.parse("geo:0.0,0.0?z=0");
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        // setPackage sends the intent straight to the maps app
                                        // instead of showing a chooser.
                                        mapIntent.setPackage("com.google.android.apps.maps");
                                        mView.getContext().startActivity(mapIntent);
                                    } else {
                                        // Expects "lat,lng" with two numeric parts. For example,
                                        // "24.7,46.6" gives the URI geo:24.7,46.6?q=24.7,46.6
                                        // (label), where the label in parentheses names the pin. A
                                        // string without a comma throws
                                        // ArrayIndexOutOfBoundsException, and a part that is not a
                                        // number makes Double.valueOf throw NumberFormatException.
                                        String[] latLngParts = latLng.split(",");
                                        Double lat = Double.valueOf(latLngParts[0]);
                                        Double lng = Double.valueOf(latLngParts[1]);

                                        if (Locale.getDefault().getLanguage().equals("ar")) {
                                            Uri gmmIntentUri = Uri.parse("geo:"+lat.toString()+","+lng.toString()+"?q="+lat.toString()+","+lng.toString() + " (" + arabicLocation + ")");
                                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                            mapIntent.setPackage("com.google.android.apps.maps");
                                            mView.getContext().startActivity(mapIntent);
                                        } else {
                                            Uri gmmIntentUri = Uri.parse("geo:"+lat.toString()+","+lng.toString()+"?q="+lat.toString()+","+lng.toString() + " (" + location + ")");
                                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                            mapIntent.setPackage("com.google.android.apps.maps");
                                            mView.getContext().startActivity(mapIntent);
                                        }
                                    }
                                } else {
                                    // Opens the system details page for the maps app, where the
                                    // user can enable it. The toast tells the user why that page
                                    // appeared.
                                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.google.android.apps.maps"));
                                    mView.getContext().startActivity(settingsIntent);

                                    Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.enable_gg_maps), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Whatever app handles this store link receives the view intent.
                                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                                mView.getContext().startActivity(storeIntent);

                                Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.install_gg_maps), Toast.LENGTH_LONG).show();
                            }
                            // The long press is consumed, so the short-click listener on the same
                            // view does not also fire when the finger lifts.
                            return true;
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Post photo. Success on either attempt hides the spinner and the error text. The
            // error text shows only when the retry without NetworkPolicy.OFFLINE also fails.
            Picasso.with(mView.getContext())
                    .load(photo)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.photo_handler)
                    .fit()
                    .centerCrop()
                    .into(mPlaces_Photo, new Callback() {
                        @Override
                        public void onSuccess() {
                            mPlaces_PB.setVisibility(View.GONE);
                            mPlaces_ErrorPhoto.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            Picasso.with(mView.getContext())
                                    .load(photo)
                                    .placeholder(R.drawable.photo_handler)
                                    .fit()
                                    .centerCrop()
                                    .into(mPlaces_Photo, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            mPlaces_PB.setVisibility(View.GONE);
                                            mPlaces_ErrorPhoto.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            // The spinner is hidden in every outcome, so it never
                                            // stays visible once both loads have finished.
                                            mPlaces_PB.setVisibility(View.GONE);
                                            mPlaces_ErrorPhoto.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    });

            // Each bind replaces the click listeners, which capture that bind's uid and location,
            // so a recycled row opens the right profile or place.
            mPlaces_UserPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent user = new Intent(mView.getContext(), user_profile.class);
                    // The poster's id is passed under the "uid" extra, and the name click below
                    // does the same.
                    user.putExtra("uid", uid);
                    mView.getContext().startActivity(user);
                }
            });

            mPlaces_Username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent user = new Intent(mView.getContext(), user_profile.class);
                    user.putExtra("uid", uid);
                    mView.getContext().startActivity(user);
                }
            });

            // A short tap opens the place screen with the location key, even on Arabic devices
            // where the label shows the "ar" name.
            mPlaces_Location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent placeIntent = new Intent(mView.getContext(), places.class);
                    placeIntent.putExtra("place", location);
                    mView.getContext().startActivity(placeIntent);
                }
            });

            mPlaces_Discover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes both the poster's id and the location key, so the screen is scoped to
                    // one user's posts at one place.
                    Intent user = new Intent(mView.getContext(), users_places.class);
                    user.putExtra("uid", uid);
                    user.putExtra("users_places", location);
                    mView.getContext().startActivity(user);
                }
            });
        }
    }
}
