/*
 * Shows one place, chosen by the "place" intent extra, as a two-tab pager. onCreate stores the
 * extra in the static field place and sets the toolbar title from it, or under an Arabic locale
 * from the live value of places/<place>/ar. It connects a TabLayout and ViewPager so that tapping
 * a tab moves the pager and swiping moves the tab selection. The private TabsPagerAdapter creates
 * one fragment per position, and reselecting a tab expands the app bar and scrolls that fragment's
 * static list back to the top.
 */
package com.daldaza.rankzone.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.fragments.PlacesHeightsFragment;
import com.daldaza.rankzone.fragments.PlacesHeightsTimeFragment;

import java.util.Locale;

public class places extends AppCompatActivity
{
    /**
     * Public and static, so it can be read without a reference to this activity; each onCreate
     * overwrites it with the latest extra.
     */
    public static String place;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places);
        android.support.multidex.MultiDex.install(this);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Java assertions are off unless enabled at runtime, so these lines normally don't stop a
        // null user or a missing extra.
        assert user != null;
        place = getIntent().getStringExtra("place");
        assert place != null;
        final AppBarLayout appBarLayout = findViewById(R.id.Places_ABL);
        final ImageButton back = findViewById(R.id.Places_Back);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
        {
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals("ar"))
            {
                back.setScaleX(-1);
            }
        }
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        final RelativeLayout loadingView = findViewById(R.id.Loading_View);
        // The loading overlay is hidden after one second regardless of whether any data has
        // arrived.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // Actions to do after 1 second
                (loadingView).setVisibility(View.GONE);
            }
        }, 1000);
        final Toolbar toolbar = findViewById(R.id.Places_TB);
        if (Locale.getDefault().getLanguage().equals("ar"))
        {
            // Under an Arabic locale the title comes from the ar child of this place's node, and
            // the listener updates the title whenever that node changes.
            DatabaseReference placeRef = FirebaseDatabase.getInstance().getReference().child("places").child(place);
            placeRef.addValueEventListener(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // The cast requires the ar value to be a string or absent; any other stored
                    // type throws here.
                    String name = (String) dataSnapshot.child("ar").getValue();
                    toolbar.setTitle(name);
                }
                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                }
            });
        }
        else
        {
            // For other languages the raw extra is shown as the title.
            toolbar.setTitle(place);
        }
        TabLayout tabLayout = findViewById(R.id.Places_TabLayout);
        // Exactly two tabs are added, so getTabCount() below is 2 and the adapter serves positions
        // 0 and 1.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.places_posts_tab));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.places_height_tab));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = findViewById(R.id.Places_VP);
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ar"))
        {
            // Under an Arabic locale the whole pager view is rotated 180 degrees.
            viewPager.setRotation(180);
        }
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // This listener moves the tab selection when the user swipes; onTabSelected below handles
        // the opposite direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Keeps one page on each side alive, so with two pages both fragments stay created once
        // shown.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                // Reselecting a tab first expands the app bar with animation, then scrolls that
                // tab's list to the top.
                appBarLayout.setExpanded(true, true);
                // Each case calls scrollToPosition(0) on the static list of the fragment for that tab. That field
                // must already be set, so the fragment has to exist first.
                switch (tab.getPosition())
                {
                    case 0:
                        PlacesHeightsTimeFragment.heightsTimeList.scrollToPosition(0);
                        break;
                    case 1:
                        PlacesHeightsFragment.placesHeightsList.scrollToPosition(0);
                        break;
                }
            }
        });
    }

    // Tabs >>>>>
    private class TabsPagerAdapter extends FragmentStatePagerAdapter
    {
        private int tabCount;

        private TabsPagerAdapter(android.support.v4.app.FragmentManager fm, int numOfTabs)
        {
            super(fm);
            // tabCount is what getCount reports, so it must match the positions getItem can build.
            this.tabCount = numOfTabs;
        }
        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            // Stays null for any position other than 0 and 1, which getCount keeps out of range
            // while tabCount is 2.
            android.support.v4.app.Fragment fragment = null;
            switch (position)
            {
                case 0:
                    fragment = new PlacesHeightsTimeFragment();
                    break;
                case 1:
                    fragment = new PlacesHeightsFragment();
                    break;
            }
            return fragment;
        }
        @Override
        public int getCount()
        {
            return tabCount;
        }
    }
}
