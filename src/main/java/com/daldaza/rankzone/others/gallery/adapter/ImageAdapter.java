/*
 * Binds a list of Image items to grid cells, each cell loading its file as a thumbnail through
 * Picasso and reporting taps to an OnImageClickListener. The list given to the constructor is
 * kept, not copied, and setImages replaces its contents in place, so the caller's reference sees
 * what the grid holds. Each holder keeps the listener and reports its current adapter position
 * when tapped.
 */
package com.daldaza.rankzone.others.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.gallery.listener.OnImageClickListener;
import com.daldaza.rankzone.others.gallery.model.Image;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * The caller's list object; setImages writes into it rather than replacing the reference.
     */
    private List<Image> images;
    private OnImageClickListener listener;
    private Context context;

    public ImageAdapter(Context context, List<Image> images, OnImageClickListener listener) {

        this.context = context;
        this.images = images;
        this.listener = listener;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageViewHolder) holder, position);
    }

    public void bindImage(ImageViewHolder holder, int position) {

        Image image = images.get(position);
        // The path becomes a file URI; the placeholder shows while loading and on failure, and fit
        // waits for the cell's measured size so the image is scaled and cropped to fill it.
        Picasso.with(context).load("file://" + image.getPath()).placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).fit().centerCrop()
                .into(holder.thumbnail);

    }

    /**
     * Clears and refills the stored list in place and sends no change notice, so callers must make
     * the grid rebind, as showImages does with setAdapter.
     */
    public void setImages(List<Image> images) {
        this.images.clear();
        this.images.addAll(images);
    }

    public ImageViewHolder createImageHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(v, listener);
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private View itemView;
        private ImageView thumbnail;
        private final OnImageClickListener listener;

        private ImageViewHolder(View itemView, OnImageClickListener listener) {
            super(itemView);
            this.itemView = itemView;
            this.listener = listener;
            thumbnail = this.itemView.findViewById(R.id.image_view);
            // The click listener is set once when the holder is created, so rebinding a recycled
            // holder does not need to set it again.
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so a recycled holder reports the item it
            // currently shows, which the activity uses to index its images list.
            listener.onImageClick(view, getAdapterPosition());
        }
    }
}
