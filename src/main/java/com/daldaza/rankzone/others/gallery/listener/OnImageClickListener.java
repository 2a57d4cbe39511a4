/*
 * Callback given the clicked view and its position in the list.
 */
package com.daldaza.rankzone.others.gallery.listener;

import android.view.View;

public interface OnImageClickListener {

    void onImageClick(View view, int position);
}
