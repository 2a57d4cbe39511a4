/*
 * Shows a single post in a list, chosen by the post key passed in the intent. A query on
 * posts/heights keeps the children whose "k" equals that key, and a Firebase adapter binds each
 * one to a posts_handler row. The describe extra only picks the toolbar title, and the adapter is
 * released in onDestroy.
 */
package com.daldaza.rankzone.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.posts_handler;
import com.daldaza.rankzone.others.retrieve_data;

import java.util.Locale;

public class single_post extends AppCompatActivity {

    /**
     * Kept as a field so onDestroy can stop its listener.
     */
    private FirebaseRecyclerAdapter<retrieve_data, posts_handler> firebaseRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_post);
        android.support.multidex.MultiDex.install(this);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assert user != null;

        final String key = getIntent().getStringExtra("key");
        // describe.equals is called on it directly, so the intent must carry this extra.
        String describe = getIntent().getStringExtra("describe");

        Toolbar toolbar = findViewById(R.id.SP_TB);

        // Exactly "l" picks the like title; any other value picks the comment title.
        if (describe.equals("l")){
            toolbar.setTitle(getString(R.string.single_like));
        }else {
            toolbar.setTitle(getString(R.string.single_comment));
        }

        ImageButton backBtn = findViewById(R.id.SP_Back_Btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            if (Locale.getDefault().getLanguage().equals("ar")){
                backBtn.setScaleX(-1);
            }
        }

        // Every child of posts/heights whose "k" child equals the key; the list shows each such
        // child.
        final Query query = FirebaseDatabase.getInstance().getReference().child("posts").child("heights").orderByChild("k").equalTo(key);

        RecyclerView recyclerView = findViewById(R.id.SP_RV);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));



            firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<retrieve_data, posts_handler>(
                retrieve_data.class,
                R.layout.posts_handler_view,
                posts_handler.class,
                query
            ) {
                @Override
                protected void populateViewHolder(posts_handler holder, retrieve_data model, int position) {

                        // Time and content come from the model, while the post key is the intent's
                        // key, equal to the matched child's "k".
                        holder.Card_View_Time(model.getH());
                        holder.Card_View_Handler(model.getUid(),
                                key,
                                model.getL(),
                                model.getLL(),
                                model.getT(),
                                model.getD(),
                                model.getP(),
                                model.getH(),
                                position,
                                model.getTm()
                        );

                    }
                };
                recyclerView.setAdapter(firebaseRecyclerAdapter);
                firebaseRecyclerAdapter.notifyDataSetChanged();




    }

    @Override
    protected void onDestroy() {
        // The adapter stops listening before the activity is torn down.
        firebaseRecyclerAdapter.cleanup();
        super.onDestroy();
    }
}
