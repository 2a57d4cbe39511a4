package com.daldaza.rankzone.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.a.i;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.fragments.CountriesFragment;
import com.daldaza.rankzone.fragments.FollowingFragment;
import com.daldaza.rankzone.fragments.GlobalFragment;
import com.daldaza.rankzone.fragments.HomeFragment;
import com.daldaza.rankzone.fragments.MostActiveFragment;
import com.daldaza.rankzone.fragments.MyProfileFragment;
import com.daldaza.rankzone.fragments.NotificationsFragment;
import com.daldaza.rankzone.fragments.PostsFragment;
import com.daldaza.rankzone.others.main_view_pager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class main extends AppCompatActivity {

    private DatabaseReference usersRef;
    private DatabaseReference followingPostsRef;
    private DatabaseReference followersRef;
    private DatabaseReference followingRef;
    private DatabaseReference notificationsRef;
    private DatabaseReference userPostsRef;
    private DatabaseReference commentsRef;
    private DatabaseReference likesRef;
    public static TabLayout mainTabLayout;

    @Override
    public void onBackPressed() {
        if (mainTabLayout.getSelectedTabPosition() != 0) {
            mainTabLayout.a(0).e();
        } else if (PostsFragment.tabLayout.getSelectedTabPosition() != 1) {
            PostsFragment.tabLayout.a(1).e();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        android.support.e.a_2.a(this);

        final String noti = getIntent().getStringExtra("noti");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#bdbdbd"));
        }

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser = firebaseAuth.a();
        assert currentUser != null;
        final String currentUserId = currentUser.a();
        usersRef = FirebaseDatabase.a().b().a("users");
        final DatabaseReference postsHeightsRef = FirebaseDatabase.a().b().a("posts").a("heights");
        postsHeightsRef.a(true);
        DatabaseReference othersRef = FirebaseDatabase.a().b().a("others");
        userPostsRef = FirebaseDatabase.a().b().a("users posts");
        userPostsRef.a(true);
        followingPostsRef = FirebaseDatabase.a().b().a("following_posts").a(currentUserId).a("posts").a("heights");
        notificationsRef = FirebaseDatabase.a().b().a("notifications");
        followersRef = FirebaseDatabase.a().b().a("followers");
        followingRef = FirebaseDatabase.a().b().a("following");
        commentsRef = FirebaseDatabase.a().b().a("comments");
        likesRef = FirebaseDatabase.a().b().a("likes");
        final LinearLayout others_LL = (LinearLayout) findViewById(R.id.Main_Others_LL);
        others_LL.setEnabled(false);
        final ImageView others_image = (ImageView) findViewById(R.id.Main_Others_Image);
        final TextView others_tv = (TextView) findViewById(R.id.Main_Others_TV);
        final TextView others_btn = (TextView) findViewById(R.id.Main_Others_Btn);
        final Animation rotation_Animation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        final RelativeLayout splashScreen = (RelativeLayout) findViewById(R.id.Main_SS);
        splashScreen.setEnabled(false);
        final LinearLayout noti_indicator = (LinearLayout) findViewById(R.id.Noti_Indicator);
        mainTabLayout = (TabLayout) findViewById(R.id.MainTabLayout);
        mainTabLayout.a(mainTabLayout.a().c(R.drawable.posts_tab));
        mainTabLayout.a(mainTabLayout.a().c(R.drawable.search_tab));
        mainTabLayout.a(mainTabLayout.a().c(R.drawable.global_tab));
        mainTabLayout.a(mainTabLayout.a().c(R.drawable.noti_tab));
        mainTabLayout.a(mainTabLayout.a().c(R.drawable.user_tab));
        mainTabLayout.setTabGravity(0);

        final main_view_pager viewPager = (main_view_pager) findViewById(R.id.MN_ViewPager);
        viewPager.setPagingEnabled(false);
        final android.support.v4.a.s mainPagerAdapter = new MainPagerAdapter(
                f(), mainTabLayout.getTabCount());
        viewPager.setAdapter(mainPagerAdapter);
        viewPager.a(new TabLayout.TabLayoutOnPageChangeListener(mainTabLayout));
        viewPager.setOffscreenPageLimit(4);

        mainTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void a(TabLayout.Tab tab) {
                viewPager.a(tab.c(), false);
                if (tab.c() == 3) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    noti_indicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void b(TabLayout.Tab tab) {
            }

            // Reselecting a tab scrolls its content back to the top
            @Override
            public void c(TabLayout.Tab tab) {
                switch (tab.c()) {
                    case 0:
                        switch (PostsFragment.tabLayout.getSelectedTabPosition()) {
                            case 0:
                                GlobalFragment.globalRecycler.a(0);
                                break;
                            case 1:
                                HomeFragment.scrollView.scrollTo(0, 0);
                                break;
                            case 2:
                                FollowingFragment.followingRecycler.a(0);
                                break;
                        }
                        break;
                    case 1:
                        MostActiveFragment.mostActiveRecycler.a(0);
                        break;
                    case 3:
                        NotificationsFragment.notificationsList.a(0);
                        break;
                    case 4:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MyProfileFragment.scrollView.scrollTo(0, 0);
                                MyProfileFragment.profileLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                                MyProfileFragment.profileLayout.setFocusableInTouchMode(true);
                                MyProfileFragment.profileLayout.setFocusable(true);
                            }
                        });
                        break;
                }
            }
        });

        othersRef.a("update").b(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {

                final String en = (String) dataSnapshot.a("en").b();
                final String ar = (String) dataSnapshot.a("ar").b();
                final Boolean value = (Boolean) dataSnapshot.a("value").b();
                final Long version = (Long) dataSnapshot.a("version").b();

                if (value != null && version != null) {
                    if (value) {
                        if (9 != version) {
                            others_btn.setVisibility(View.VISIBLE);
                            others_image.startAnimation(rotation_Animation);
                            others_LL.setVisibility(View.VISIBLE);
                            others_image.setImageResource(R.drawable.update);
                            if (Locale.getDefault().getLanguage().equals("ar")) {
                                others_tv.setText(ar);
                            } else {
                                others_tv.setText(en);
                            }
                        } else {
                            others_LL.setVisibility(View.GONE);
                            rotation_Animation.cancel();
                        }
                    } else {
                        others_LL.setVisibility(View.GONE);
                        rotation_Animation.cancel();
                    }
                } else {
                    others_LL.setVisibility(View.GONE);
                    rotation_Animation.cancel();
                }
            }
        });

        othersRef.a("repair").b(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {

                final String en = (String) dataSnapshot.a("en").b();
                final String ar = (String) dataSnapshot.a("ar").b();
                final Boolean value = (Boolean) dataSnapshot.a("value").b();
                final Long version = (Long) dataSnapshot.a("version").b();

                if (value != null && version != null) {
                    if (value) {
                        if (9 != version) {
                            others_btn.setVisibility(View.GONE);
                            others_image.startAnimation(rotation_Animation);
                            others_LL.setVisibility(View.VISIBLE);
                            others_image.setImageResource(R.drawable.repair);
                            if (Locale.getDefault().getLanguage().equals("ar")) {
                                others_tv.setText(ar);
                            } else {
                                others_tv.setText(en);
                            }
                        } else {
                            others_LL.setVisibility(View.GONE);
                            rotation_Animation.cancel();
                        }
                    } else {
                        others_LL.setVisibility(View.GONE);
                        rotation_Animation.cancel();
                    }
                } else {
                    others_LL.setVisibility(View.GONE);
                    rotation_Animation.cancel();
                }
            }
        });

        others_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
                startActivity(mIntent);
            }
        });

        usersRef.a(currentUserId).b(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.b("id")) {

                    final String token_id = FirebaseInstanceId.a().c();

                    usersRef.a(currentUserId).a("id").a((Object) token_id);
                }
            }
        });

        // Cleans up references to a post once it has been deleted
        postsHeightsRef.a(new ChildEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void a(DataSnapshot dataSnapshot) {
                final String deletePostKey = dataSnapshot.e();
                followingPostsRef.a(deletePostKey).b();
                userPostsRef.a(new ValueEventListener() {
                    @Override
                    public void a(DatabaseError databaseError) {
                    }

                    @Override
                    public void b(DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.f()) {
                            String user_id = ds.e();
                            if (ds.a("heights").a("comments").b(deletePostKey)) {
                                userPostsRef.a(user_id).a("heights").a("comments").a(deletePostKey).b();
                            }
                            if (ds.a("heights").a("likes").b(deletePostKey)) {
                                userPostsRef.a(user_id).a("heights").a("likes").a(deletePostKey).b();
                            }
                        }
                    }
                });
                notificationsRef.a(currentUserId).a(new ValueEventListener() {
                    @Override
                    public void a(DatabaseError databaseError) {
                    }

                    @Override
                    public void b(DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.f()) {
                            String key = ds.e();
                            String k_data = (String) ds.a("k").b();
                            if (k_data != null) {
                                if (k_data.equals(deletePostKey)) {
                                    notificationsRef.a(currentUserId).a(key).b();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void b(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void c(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void a(DatabaseError databaseError) {

            }
        });

        // Keeps the following feed in sync with followed and unfollowed users
        postsHeightsRef.a(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {

            }

            @Override
            public void b(DataSnapshot heightsDataSnapshot) {
                for (DataSnapshot hDs : heightsDataSnapshot.f()) {
                    final String key = hDs.e();
                    final Long time = (Long) hDs.a("t").b();
                    final Long height = (Long) hDs.a("h").b();
                    final String uid = (String) hDs.a("uid").b();
                    followingRef.a(currentUserId).a(new ChildEventListener() {
                        @Override
                        public void a(DataSnapshot dataSnapshot, String s) {
                            String followingUid = dataSnapshot.e();
                            if (uid != null) {
                                if (uid.equals(followingUid)) {
                                    Map dataMap = new HashMap();
                                    dataMap.put("h", height);
                                    dataMap.put("t", time);
                                    followingPostsRef.a(key).a(dataMap);
                                }
                            }
                        }

                        @Override
                        public void b(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void a(DataSnapshot dataSnapshot) {
                            final String unfollowing = dataSnapshot.e();
                            if (uid != null) {
                                if (uid.equals(unfollowing)) {
                                    followingPostsRef.a(key).b();
                                }
                            }
                        }

                        @Override
                        public void c(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void a(DatabaseError databaseError) {

                        }
                    });
                }
            }
        });

        // Copies the current user names into the followers, following, likes and comments entries
        followersRef.a(currentUserId).a(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {

                for (DataSnapshot ds : dataSnapshot.f()) {
                    final String key = ds.e();

                    usersRef.a(key).a(new ValueEventListener() {
                        @Override
                        public void a(DatabaseError databaseError) {
                        }

                        @Override
                        public void b(DataSnapshot dataSnapshot) {

                            String u_name = (String) dataSnapshot.a("u").b();

                            followersRef.a(currentUserId).a(key).a("u").a((Object) u_name);
                        }
                    });
                }
            }
        });

        followingRef.a(currentUserId).a(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {

                for (DataSnapshot ds : dataSnapshot.f()) {
                    final String key = ds.e();

                    usersRef.a(key).a(new ValueEventListener() {
                        @Override
                        public void a(DatabaseError databaseError) {
                        }

                        @Override
                        public void b(DataSnapshot dataSnapshot) {
                            String u_name = (String) dataSnapshot.a("u").b();
                            followingRef.a(currentUserId).a(key).a("u").a((Object) u_name);
                        }
                    });
                }
            }
        });

        likesRef.a(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {

                for (DataSnapshot ds : dataSnapshot.f()) {
                    final String key = ds.e();
                    final String user_id = ds.a("ul").e();

                    usersRef.a(user_id).a(new ValueEventListener() {
                        @Override
                        public void a(DatabaseError databaseError) {
                        }

                        @Override
                        public void b(DataSnapshot dataSnapshot) {
                            String u_name = (String) dataSnapshot.a("u").b();
                            likesRef.a(key).a("ul").a(user_id).a("u").a((Object) u_name);
                        }
                    });
                }
            }
        });

        commentsRef.a(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {

                for (DataSnapshot ds : dataSnapshot.f()) {
                    final String key = ds.e();
                    final String user_id = ds.a("uc").e();

                    usersRef.a(user_id).a(new ValueEventListener() {
                        @Override
                        public void a(DatabaseError databaseError) {
                        }

                        @Override
                        public void b(DataSnapshot dataSnapshot) {
                            String u_name = (String) dataSnapshot.a("u").b();
                            commentsRef.a(key).a("uc").a(user_id).a("u").a((Object) u_name);
                        }
                    });
                }
            }
        });

        // Removes places that no longer hold any posts
        userPostsRef.a(currentUserId).a("heights").a("places").a(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.f()) {
                    String places_posts_id = ds.e();
                    if (!ds.a("posts").a()) {
                        userPostsRef.a(currentUserId).a("heights").a("places").a(places_posts_id).b();
                    }
                }
            }
        });

        if (noti != null) {
            mainTabLayout.a(3).e();
            NotificationsFragment.notificationsList.a(0);
        }

        notificationsRef.a(currentUserId).a(new ChildEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot, String s) {
                noti_indicator.setVisibility(View.VISIBLE);
                NotificationsFragment.notificationsList.a(0);
            }

            @Override
            public void b(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void a(DataSnapshot dataSnapshot) {

            }

            @Override
            public void c(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void a(DatabaseError databaseError) {

            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (others_LL.getVisibility() == View.GONE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getWindow().setStatusBarColor(Color.parseColor("#fafafa"));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(Color.parseColor("#bdbdbd"));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(Color.parseColor("#bdbdbd"));
                    }
                }

                splashScreen.setVisibility(View.GONE);
                noti_indicator.setVisibility(View.GONE);
            }
        }, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.premission_denied, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent("granted");
                intent.putExtra("value", true);
                android.support.v4.b.d_2.a(this).a(intent);
            }
        }
    }

    private class MainPagerAdapter extends android.support.v4.a.s {
        private int tabCount;

        private MainPagerAdapter(android.support.v4.a.n fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public i a(int position) {
            i fragment = null;
            switch (position) {
                case 0:
                    fragment = new PostsFragment();
                    break;
                case 1:
                    fragment = new MostActiveFragment();
                    break;
                case 2:
                    fragment = new CountriesFragment();
                    break;
                case 3:
                    fragment = new NotificationsFragment();
                    break;
                case 4:
                    fragment = new MyProfileFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int b() {
            return tabCount;
        }
    }
}
