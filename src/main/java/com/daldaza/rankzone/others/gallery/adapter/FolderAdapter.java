package com.daldaza.rankzone.others.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.gallery.activity.ImagePickerActivity;
import com.daldaza.rankzone.others.gallery.listener.OnFolderClickListener;
import com.daldaza.rankzone.others.gallery.model.Folder;

import java.util.List;

/**
 * The Class FolderAdapter.
 *
 */
public class FolderAdapter extends RecyclerView.Adapter {
	
	/**
	 * The inflater.
	 */
	private LayoutInflater inflater;
	
	/**
	 * The context.
	 */
	private Context context;
	
	/**
	 * The folders.
	 */
	private List<Folder> folders;

	/**
	 * The listener.
	 */
	private OnFolderClickListener listener;

	/**
	 * Instantiates a new folder adapter.
	 *
	 * @param context the context
	 * @param listener the listener
	 */
	public FolderAdapter(Context context, OnFolderClickListener listener) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.listener = listener;
	}
	
	
	/* (non-Javadoc)
	 * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
	 */
	@Override
	public int getItemCount() {
		return folders.size();
	}

	/* (non-Javadoc)
	 * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createFolderHolder(parent, viewType);
	}


	/* (non-Javadoc)
	 * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createFolderHolder only ever returns a FolderViewHolder.
		bindFolder((FolderViewHolder) holder, position);
	}

	
	/**
	 * Bind folder.
	 *
	 * @param holder the holder
	 * @param position the position
	 */
	public void bindFolder(FolderViewHolder holder, int position) {
		// Captured as final for the click listener; every bind installs a new listener, so a
		// recycled row never opens the folder it showed before.
		final Folder folder = folders.get(position);
		Picasso.with(context).load("file://" + folder.getImages().get(0).getPath()).placeholder(R.drawable.folder_placeholder).error(R.drawable.folder_placeholder).fit().centerCrop()
				.into(holder.thumbnail);
		holder.nameText.setText(folders.get(position).getFolderName());
		// The count covers only images the scan kept, so files missing on disk are not counted.
		holder.countText.setText(String.valueOf(folders.get(position).getImages().size()));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onFolderClick(folder);

				// Runs even when listener is null, and relies on ImagePickerActivity.toolbar
				// having been set in that activity's onCreate.
				ImagePickerActivity.toolbar.setTitle(folder.getFolderName());

			}
		});
	}

	/**
	 * Sets the folders.
	 *
	 * @param folders the new folders
	 */
	public void setFolders(List<Folder> folders) {
		// Kept by reference, not copied. getItemCount reads this list directly, so it has to be
		// set before the adapter is attached, as showFolders does.
		this.folders = folders;
		notifyDataSetChanged();
	}
	
	/**
	 * Creates the folder holder.
	 *
	 * @param parent the parent
	 * @param viewType the view type
	 * @return the folder view holder
	 */
	public FolderViewHolder createFolderHolder(ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.item_folder, parent, false);
		return new FolderViewHolder(v);
	}

	
	/**
	 * The Class FolderViewHolder.
	 */
	static class FolderViewHolder extends RecyclerView.ViewHolder {
		
		/** The thumbnail. */
		private ImageView thumbnail;
		
		/** The name and count texts. */
		private TextView nameText, countText;

		/**
		 * Instantiates a new folder view holder.
		 *
		 * @param itemView the item view
		 */
		private FolderViewHolder(View itemView) {
			super(itemView);
			thumbnail = itemView.findViewById(R.id.image);
			nameText = itemView.findViewById(R.id.tv_name);
			countText = itemView.findViewById(R.id.tv_number);
		}
	}
}
