/*
 * Shows one place from a user's history in two swipeable tabs, one list ordered by time and one by
 * height, each held by its own fragment. onCreate stores the place name and user id from the
 * intent in static fields, sets the toolbar title (the stored Arabic name under an Arabic locale,
 * the raw name otherwise), and links the TabLayout to the ViewPager in both directions.
 * Reselecting a tab expands the app bar and scrolls that tab's list back to the top.
 */
package com.daldaza.rankzone.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.fragments.UsersPlacesHeightsFragment;
import com.daldaza.rankzone.fragments.UsersPlacesHeightsTimeFragment;

import java.util.Locale;

public class users_places extends AppCompatActivity {

    /**
     * Static, set in onCreate from the "users_places" and "uid" extras, so each new launch
     * overwrites them.
     */
    public static String placeName,userId;

    /**
     * Position 0 gives the time-ordered fragment and 1 the height-ordered one; any other position
     * returns null, so the count passed in must not exceed two.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {
        private int tabCount;
        private TabsPagerAdapter(android.support.v4.app.FragmentManager fm, int numOfTabs) {
            super(fm);
            this.tabCount = numOfTabs;
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new UsersPlacesHeightsTimeFragment();
                    break;

                case 1:
                    fragment = new UsersPlacesHeightsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_places);
        android.support.multidex.MultiDex.install(this);

        placeName = getIntent().getStringExtra("users_places");
        userId = getIntent().getStringExtra("uid");

        assert placeName != null;
        assert userId != null;

        final AppBarLayout appBarLayout = findViewById(R.id.Users_Places_ABL);

        final ImageButton backButton = findViewById(R.id.Users_Places_Back);
        // On API levels below 20, any language other than English mirrors the back arrow, the
        // Arabic case included.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && !Locale.getDefault().getLanguage().equals("en")){
            backButton.setScaleX(-1);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final RelativeLayout loadingView = findViewById(R.id.Loading_View);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        },1000);

        final Toolbar toolbar = findViewById(R.id.Users_Places_TB);
        // Arabic locale shows the place's Arabic name stored under "ar"
        if (Locale.getDefault().getLanguage().equals("ar")){
            // Live listener on this place's node in the user's data; the title follows its "ar"
            // child and changes whenever that child changes.
            FirebaseDatabase.getInstance().getReference().child("users posts").child(userId).child("heights").child("places").child(placeName).addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final String name = (String) dataSnapshot.child("ar").getValue();
                    toolbar.setTitle(name);
                }
            });
        }else{
            toolbar.setTitle(placeName);
        }

        final TabLayout tabLayout = findViewById(R.id.Users_Places_TabLayout);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.places_posts_tab));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.places_height_tab));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = findViewById(R.id.Users_Places_VP);

        if (Locale.getDefault().getLanguage().equals("ar")){
            // The whole pager is turned 180 degrees under an Arabic locale.
            viewPager.setRotation(180);
        }

        // The count is read after both tabs are added, so the pager gets 2 pages, matching the two
        // cases in getItem.
        final FragmentStatePagerAdapter pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Swipes update the selected tab through this listener, and tab taps move the pager
        // through the listener set below, keeping both views in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A limit of 1 keeps the neighbouring page alive, and with only two pages both fragments
        // stay created.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab expands the app bar, then scrolls that tab's fragment list to
                // its first row through the fragment's static list field.
                appBarLayout.setExpanded(true,true);
                switch (tab.getPosition()){
                    case 0:
                        UsersPlacesHeightsTimeFragment.usersHeightsTimeList.scrollToPosition(0);
                        break;

                    case 1:
                        UsersPlacesHeightsFragment.usersHeightsList.scrollToPosition(0);
                        break;
                }
            }
        });
    }
}
