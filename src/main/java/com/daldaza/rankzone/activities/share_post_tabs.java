/*
 * Hosts post creation as two tabs, photo and text, each backed by a fragment in a pager whose
 * pages are changed from tab selections. The text tab's publish button is kept in a static field.
 * It starts disabled and is visible only while the text tab is showing. Going back asks for
 * confirmation when the text fragment's description field holds text. A permission result with its
 * first two entries granted starts the camera fragment's view; any other result closes the screen.
 */
package com.daldaza.rankzone.activities;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.fragments.CameraFragment;
import com.daldaza.rankzone.fragments.SharePostTextFragment;
import com.daldaza.rankzone.others.main_view_pager;

import java.util.Locale;

public class share_post_tabs extends AppCompatActivity{

    /**
     * This field is static, so it always points to the button of the latest instance. The button
     * starts disabled and showing publish_off. onDestroy lets go of its own button.
     */
    public static ImageButton textButton;

    /**
     * Built once in onCreate from the alert_dialog layout; onBackPressed shows it and wires its
     * yes and no views.
     */
    private AlertDialog alertDialog;
    private TextView alertYesView;
    private TextView alertNoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_post_tabs);
        android.support.multidex.MultiDex.install(this);

        LayoutInflater inflater = LayoutInflater.from(this);

        alertDialog = new AlertDialog.Builder(this).create();
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        alertDialog.setView(dialogView);

        TextView alertText = dialogView.findViewById(R.id.alert_text);
        alertText.setText(getResources().getString(R.string.alert_text));
        alertYesView = dialogView.findViewById(R.id.alert_yes);
        alertNoView = dialogView.findViewById(R.id.alert_no);

        // Only presence counts: any non-null value opens the text tab.
        String text_mode = getIntent().getStringExtra("text_mode");

        final Toolbar toolbar = findViewById(R.id.SP_Tabs_TB);
        final ImageButton backBtn = findViewById(R.id.SP_Tabs_Back);
        textButton = findViewById(R.id.SP_Tabs_Text_Btn);
        textButton.setEnabled(false);
        final TabLayout tabLayout = findViewById(R.id.SP_Tabs_TL);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            if (Locale.getDefault().getLanguage().equals("ar")){
                backBtn.setScaleX(-1);
            }
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tabLayout.addTab(tabLayout.newTab().setText(getResources().getText(R.string.photo)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getText(R.string.text)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final main_view_pager viewPager = findViewById(R.id.SP_Tabs_VP);

        // For Arabic the whole pager is turned 180 degrees at any API level, unlike the back
        // arrow.
        if (Locale.getDefault().getLanguage().equals("ar"))
            viewPager.setRotation(180);

        // The page count equals the tab count, two, so page index and tab position match: 0 is
        // photo, 1 is text.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),tabLayout.getTabCount());
        // Pages are then changed through onTabSelected below, which calls setCurrentItem.
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(adapter);
        // Keeps the tab strip in step when the pager changes page, including the jump made for
        // text mode.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With two pages, a limit of one keeps both fragments alive whichever tab is shown.
        viewPager.setOffscreenPageLimit(1);

        // Opened in text mode: start on the text tab
        if (text_mode!= null){
            // The tab listener is not registered yet, so the title and publish button for the text
            // tab are set here by hand.
            viewPager.setCurrentItem(1,false);
            toolbar.setTitle(getResources().getText(R.string.add_text));
            textButton.setVisibility(View.VISIBLE);
        }

        // Applied in both modes, together with the disabled state set above.
        textButton.setImageResource(R.drawable.publish_off);

        if (Locale.getDefault().getLanguage().equals("ar")){
            // The publish icon is mirrored for Arabic at any API level.
            textButton.setScaleX(-1);
        }

                    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // The pager follows the tapped tab without animation, and the title
                            // and publish button follow its position.
                            viewPager.setCurrentItem(tab.getPosition(),false);
                            switch (tab.getPosition()){
                                case 0:
                                    toolbar.setTitle(getResources().getText(R.string.add_photo));
                                    textButton.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    toolbar.setTitle(getResources().getText(R.string.add_text));
                                    textButton.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }

                    });

    }

    @Override
    public void onBackPressed() {
        // Reads the text fragment's static description field. Any text at all asks for
        // confirmation; no text closes at once.
        if (SharePostTextFragment.describeField.getText().length()>0){
            alertDialog.show();

            // The yes and no listeners are set again on each press, each replacing the one set
            // before.
            alertNoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertYesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Yes closes the screen and discards the text.
                    finish();
                }
            });

        }else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (textButton == findViewById(R.id.SP_Tabs_Text_Btn)) textButton = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both of the first two results must be granted. {GRANTED, GRANTED} starts the camera
        // view, while {GRANTED, DENIED} or an empty array shows the toast and closes.
        if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            CameraFragment.cameraView.start();
        } else {
            Toast.makeText(this, R.string.premission_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        private int tabCount;
        private TabPagerAdapter(FragmentManager fm,int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 give null. getCount is two, so they are not asked for.
            Fragment fragment = null;

            switch (position){
                case 0:
                    fragment = new CameraFragment();
                    break;
                case 1:
                    fragment = new SharePostTextFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

}
