/*
 * Builds a text-only post: the user types into describeField and picks one of six styles that
 * recolor the text and the preview background. A text watcher enables the publish button held by
 * share_post_tabs only while the trimmed text is non-empty. Publishing starts share_post with the
 * trimmed text and the style number, then finishes the host activity. The button is a static field
 * of share_post_tabs, so it must already be set when this view is created.
 */
package com.daldaza.rankzone.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.share_post;
import com.daldaza.rankzone.activities.share_post_tabs;
import com.daldaza.rankzone.others.square_photo;

import java.util.Locale;

public class SharePostTextFragment extends Fragment {

    /**
     * Static, so other classes can read the typed text; it is replaced each time the view is
     * created.
     */
    public static EditText describeField;
    /**
     * Style number sent with the post. 0 to 3 select the drawables style_0 to style_3, 4 is a
     * black background and 5 a white one; it starts at 0, matching a post sent without picking a
     * style.
     */
    private Long selectedStyle = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.share_post_text, container, false);
        LinearLayout linearLayout = view.findViewById(R.id.AddPost_Text_LL);
        if(Locale.getDefault().getLanguage().equals("ar"))
            linearLayout.setRotation(180);
        final square_photo styleView = view.findViewById(R.id.APT_Style);
        describeField = view.findViewById(R.id.APT_ET);

        final square_photo styleButton0 = view.findViewById(R.id.APT_Style_0);
        final square_photo styleButton1 = view.findViewById(R.id.APT_Style_1);
        final square_photo styleButton2 = view.findViewById(R.id.APT_Style_2);
        final square_photo styleButton3 = view.findViewById(R.id.APT_Style_3);
        final square_photo styleButton4 = view.findViewById(R.id.APT_Style_4);
        final square_photo styleButton5 = view.findViewById(R.id.APT_Style_5);

        describeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace alone does not count: "   " trims to length 0, so publishing stays
                // disabled.
                if (s.toString().trim().length() > 0) {
                    share_post_tabs.textButton.setImageResource(R.drawable.publish_on);
                    share_post_tabs.textButton.setEnabled(true);
                } else {
                    share_post_tabs.textButton.setImageResource(R.drawable.publish_off);
                    share_post_tabs.textButton.setEnabled(false);
                }
            }
        });

        // Styles 0 to 4 all use white text and a white hint with alpha c8 (200 of 255); only the
        // background and the stored number differ between them.
        styleButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                describeField.setTextColor(Color.parseColor("#ffffff"));
                describeField.setHintTextColor(Color.parseColor("#c8ffffff"));
                styleView.setBackgroundResource(R.drawable.style_0);
                selectedStyle = 0L;
            }
        });
        styleButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                describeField.setTextColor(Color.parseColor("#ffffff"));
                describeField.setHintTextColor(Color.parseColor("#c8ffffff"));
                styleView.setBackgroundResource(R.drawable.style_1);
                selectedStyle = 1L;
            }
        });
        styleButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                describeField.setTextColor(Color.parseColor("#ffffff"));
                describeField.setHintTextColor(Color.parseColor("#c8ffffff"));
                styleView.setBackgroundResource(R.drawable.style_2);
                selectedStyle = 2L;
            }
        });
        styleButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                describeField.setTextColor(Color.parseColor("#ffffff"));
                describeField.setHintTextColor(Color.parseColor("#c8ffffff"));
                styleView.setBackgroundResource(R.drawable.style_3);
                selectedStyle = 3L;
            }
        });
        // Style 4 sets a plain black color instead of a drawable.
        styleButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                describeField.setTextColor(Color.parseColor("#ffffff"));
                describeField.setHintTextColor(Color.parseColor("#c8ffffff"));
                styleView.setBackgroundColor(Color.parseColor("#000000"));
                selectedStyle = 4L;
            }
        });
        styleButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Style 5 is the only one with dark text: black, with a hint of alpha 96 (150 of
                // 255), to show on the white background.
                describeField.setTextColor(Color.parseColor("#000000"));
                describeField.setHintTextColor(Color.parseColor("#96000000"));
                styleView.setBackgroundColor(Color.parseColor("#ffffff"));
                selectedStyle = 5L;
            }
        });

        // Replaces any click handler the shared button already had, so publishing sends this
        // fragment's text and style as they are at the time of the click.
        share_post_tabs.textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time and trimmed the same way as in the watcher, so leading and
                // trailing spaces are not sent.
                final String describe = describeField.getText().toString().trim();
                Intent intent = new Intent(getActivity(), share_post.class);
                // selectedStyle is a Long, so a Long goes into the extras under the key "style".
                intent.putExtra("style",selectedStyle);
                intent.putExtra("describe",describe);
                startActivity(intent);
                // Finishing the host activity leaves share_post in its place.
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());
    }
}
