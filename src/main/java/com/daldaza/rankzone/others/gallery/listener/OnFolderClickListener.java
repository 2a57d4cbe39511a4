/*
 * Callback that hands the tapped gallery Folder to its handler.
 */
package com.daldaza.rankzone.others.gallery.listener;

import com.daldaza.rankzone.others.gallery.model.Folder;

public interface OnFolderClickListener {

    void onFolderClick(Folder folder);
}
