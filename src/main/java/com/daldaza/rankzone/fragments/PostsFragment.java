/*
 * Hosts three post feeds in a swipeable ViewPager kept in step with a three-tab TabLayout: global,
 * home and following, in that order. Page changes select tabs through
 * TabLayoutOnPageChangeListener, and tab taps move the pager. Reselecting a tab scrolls that feed
 * to the top through the static view fields that GlobalFragment, HomeFragment and
 * FollowingFragment set, so those fields must be set before any reselect.
 */
package com.daldaza.rankzone.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldaza.rankzone.R;

import java.util.Locale;

public class PostsFragment extends android.support.v4.app.Fragment {

    /**
     * Public static and replaced on each onCreateView.
     */
    public static TabLayout tabLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.main_posts, container, false);

        tabLayout = rootView.findViewById(R.id.Posts_TabLayout);

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.global_tab));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.home_tab));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.friend_tab));
        // The tab order must match getItem: index 0 is global, 1 is home and 2 is following.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = rootView.findViewById(R.id.Posts_ViewPager);

        String lang = Locale .getDefault().getLanguage();
        if(lang.equals("ar")){
            viewPager.setRotation(180);
        }

        PostsPagerAdapter pagerAdapter = new PostsPagerAdapter
                (getActivity().getSupportFragmentManager(),tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);

        // Added before setCurrentItem so that the jump to page 1 also selects tab 1.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With a limit of 2 and 3 pages, every page stays within reach of the current one: from
        // page 1, pages 0 and 2 are both kept. All three feeds are therefore created at start, and
        // their static fields get set.
        viewPager.setOffscreenPageLimit(2);
        // Opens on the home feed without a swipe animation.
        viewPager.setCurrentItem(1, false);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Smooth scroll when the change comes from a tab tap.
                viewPager.setCurrentItem(tab.getPosition(),true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab){

                // Reselecting a tab brings its list back to the top
                switch (tab.getPosition()){
                    case 0:
                        GlobalFragment.globalRecycler.scrollToPosition(0);
                        break;
                    case 1:
                        HomeFragment.scrollView.scrollTo(0,0);
                        break;
                    case 2:
                        FollowingFragment.followingRecycler.scrollToPosition(0);
                }

            }
        });

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());
    }

    private class PostsPagerAdapter extends FragmentStatePagerAdapter {


        private int pagesCount;

        private PostsPagerAdapter(android.support.v4.app.FragmentManager fm, int pagesCount) {
            super(fm);
            this.pagesCount = pagesCount;

        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {

            // Stays null for any position outside 0 to 2; getCount keeps requests inside that
            // range.
            android.support.v4.app.Fragment fragment = null;

            switch (position){
                case 0:
                    fragment = new GlobalFragment();
                    break;
                case 1:
                    fragment = new HomeFragment();
                    break;
                case 2:
                    fragment = new FollowingFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return pagesCount;
        }
    }
}
