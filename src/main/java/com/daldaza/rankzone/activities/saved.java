/*
 * Lists the posts the signed-in user saved under saved/<uid>/heights, loading each card from
 * posts/heights under the same key. onCreate builds an index adapter for the list and a separate
 * value listener on the saved node that shows an empty-state message, with an icon placed inside
 * its text, when nothing is saved. Tapping the toolbar scrolls the list back to the top.
 */
package com.daldaza.rankzone.activities;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseIndexRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class saved extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved);
        android.support.multidex.MultiDex.install(this);
        // The user is read without a null check and its uid is used for both database paths below.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final Toolbar toolbar = findViewById(R.id.Saved_TB);
        final ImageButton back = findViewById(R.id.Saved_Back_Btn);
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
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // Actions to do after 1 second
                (loadingView).setVisibility(View.GONE);
            }
        }, 1000);
        final RecyclerView savedList = findViewById(R.id.Saved_RV);
        final TextView empty = findViewById(R.id.Saved_TV);
        savedList.setItemAnimator(null);
        savedList.setHasFixedSize(true);
        savedList.setLayoutManager(new LinearLayoutManager(this));
        // An ImageSpan draws its drawable at the drawable's bounds, so the icon is given a 75 by
        // 75 pixel size here.
        Drawable image = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.save_off);
        image.setBounds(0, 0, 75, 75);
        String press = getResources().getString(R.string.press);
        // Two spaces are placed after the press text; the span below replaces only the first of
        // them with the icon.
        String emptySaved = press + "  " + getResources().getString(R.string.empty_saved);
        SpannableString emptyMessage = new SpannableString(emptySaved);
        // With a press string of length 5, the span covers index 5 up to 6, the first space, which
        // is drawn as the icon; the second space stays as a gap before the empty_saved text.
        emptyMessage.setSpan(
                new ImageSpan(image, ImageSpan.ALIGN_BOTTOM),
                press.length(),
                press.length() + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        empty.setText(emptyMessage);
        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the toolbar jumps the list back to its first row.
                savedList.scrollToPosition(0);
            }
        });
        // Keys are read through orderByChild("t") on the saved node, while the rows come from the posts node
        // under the same key.
        final FirebaseIndexRecyclerAdapter<retrieve_data,
                        posts_handler>
                adapter =
                new FirebaseIndexRecyclerAdapter<retrieve_data,
                        posts_handler>
                        (retrieve_data.class,
                         R.layout.posts_handler_view,
                         posts_handler.class,
                         FirebaseDatabase
                                 .getInstance()
                                 .getReference()
                                 .child("saved")
                                 .child(user.getUid())
                                 .child("heights")
                                 .orderByChild("t"),
                         FirebaseDatabase
                                 .getInstance()
                                 .getReference()
                                 .child("posts")
                                 .child("heights"))
                {
                    @Override
                    protected void populateViewHolder(posts_handler viewHolder,
                                     retrieve_data model,
                                     int position)
                    {
                        // The saved entry's key is also the posts/heights key from which model was
                        // read, and it is passed on with the model's fields.
                        String key = getRef(position).getKey();
                        viewHolder.Card_View_Time(model.getH());
                        viewHolder
                                .Card_View_Handler(
                                        model.getUid(),
                                        key,
                                        model.getL(),
                                        model.getLL(),
                                        model.getT(),
                                        model.getD(),
                                        model.getP(),
                                        model.getH(),
                                        position,
                                        model.getTm());
                    }
                };
        savedList.setAdapter(adapter);
        // The listener below reads the same saved node without ordering, solely to drive the empty
        // message; the adapter keeps its own listeners.
        adapter.notifyDataSetChanged();
        DatabaseReference savedHeights =
                FirebaseDatabase
                        .getInstance()
                        .getReference()
                        .child("saved")
                        .child(user.getUid())
                        .child("heights");
        savedHeights.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // When exists() is false, the empty message shows. Otherwise it is hidden.
                if (!dataSnapshot.exists())
                {
                    empty.setVisibility(View.VISIBLE);
                }
                else
                {
                    empty.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
    }
}
