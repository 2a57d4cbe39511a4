package com.daldaza.rankzone.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.a.s;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldaza.rankzone.R;

import java.util.Locale;

public class PostsFragment extends android.support.v4.a.i {

    public static TabLayout tabLayout;


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.main_posts, container, false);

        tabLayout = rootView.findViewById(R.id.Posts_TabLayout);

        // Tab order must match the page order in PostsPagerAdapter and the reselect switch:
        // global, home, following.
        tabLayout.a(tabLayout.a().c(R.drawable.global_tab));
        tabLayout.a(tabLayout.a().c(R.drawable.home_tab));
        tabLayout.a(tabLayout.a().c(R.drawable.friend_tab));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = rootView.findViewById(R.id.Posts_ViewPager);

        String lang = Locale .getDefault().getLanguage();
        if(lang.equals("ar")){
            viewPager.setRotation(180);
        }

        // The page count comes from the tabs, 3 here, so the adapter is only asked for positions 0
        // to 2.
        PostsPagerAdapter pagerAdapter = new PostsPagerAdapter
                (m().f(),tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);

        final TabLayout.f tlO = new TabLayout.f(tabLayout);

        viewPager.a(tlO);
        // With a limit of 2 and three pages, no page is dropped once created, which keeps the
        // static views used on reselect set.
        viewPager.setOffscreenPageLimit(2);
        viewPager.a(1, false);

        tabLayout.setOnTabSelectedListener(new TabLayout.b_2() {
            @Override
            public void a(TabLayout.e_2 tab) {

                viewPager.a(tab.c(),true);
            }

            @Override
            public void b(TabLayout.e_2 tab) {

            }

            @Override
            public void c(TabLayout.e_2 tab){

                // Reselecting a tab brings its list back to the top
                switch (tab.c()){
                    // Each case reads a static view set by that page, so the case numbers must
                    // follow the adapter's positions.
                    case 0:
                        GlobalFragment.globalRecycler.a(0);
                        break;
                    case 1:
                        HomeFragment.scrollView.scrollTo(0,0);
                        break;
                    case 2:
                        FollowingFragment.followingRecycler.a(0);
                }

            }
        });

        return rootView;
    }


    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        android.support.e.a_2.a(m());
    }

    private class PostsPagerAdapter extends s {


        private int pagesCount;

        private PostsPagerAdapter(android.support.v4.a.n fm, int pagesCount) {
            super(fm);
            this.pagesCount = pagesCount;

        }

        @Override
        public android.support.v4.a.i a(int position) {

            // Positions outside 0 to 2 return null.
            android.support.v4.a.i f = null;

            switch (position){
                case 0:
                    f = new GlobalFragment();
                    break;
                case 1:
                    f = new HomeFragment();
                    break;
                case 2:
                    f = new FollowingFragment();
                    break;
            }

            return f;
        }

        @Override
        public int b() {
            return pagesCount;
        }
    }
}
