/*
 * Shows the device's images in a grid grouped by folder and, once one is tapped, opens an oval 1:1
 * crop screen and returns the cropped image's URI as its result. A background MediaScanner queries
 * the media store and hands folders and images to the main thread through resultHandler messages;
 * a ContentObserver set up in onStart reruns the scan after media changes. One RecyclerView
 * switches between the folder adapter and the image adapter, and which adapter is set decides the
 * column count, what back does and whether a scan shows the spinner. The images list is shared
 * with the image adapter, so it holds whatever images were last put into it. The storage
 * permission gates each scan and the setup in onStart, and onResume asks for it whenever it is
 * missing.
 */
package com.daldaza.rankzone.others.gallery.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.crop.CropImageView;
import com.daldaza.rankzone.others.crop.CropImage;
import com.daldaza.rankzone.others.gallery.adapter.FolderAdapter;
import com.daldaza.rankzone.others.gallery.adapter.ImageAdapter;
import com.daldaza.rankzone.others.gallery.listener.OnFolderClickListener;
import com.daldaza.rankzone.others.gallery.listener.OnImageClickListener;
import com.daldaza.rankzone.others.gallery.model.Folder;
import com.daldaza.rankzone.others.gallery.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick an image from the device's media store, grouped by
 * folder, and crops the chosen image before returning it.
 */
public class ImagePickerActivity extends AppCompatActivity implements OnImageClickListener {

    /**
     * The layout state.
     */
    public Parcelable layoutState;
    
    /**
     * The recycler view.
     */
    private RecyclerView recyclerView;
    
    /**
     * The empty view.
     */
    private TextView emptyView;
    
    /**
     * The toolbar.
     */
    public  static Toolbar toolbar;
    
    /**
     * The progress bar.
     */
    private ProgressBar progressBar;

    /**
     * The folder adapter.
     */
    private FolderAdapter folderAdapter;
    
    /**
     * The image adapter.
     */
    private ImageAdapter imageAdapter;
    
    /**
     * The folders.
     */
    private List<Folder> folders;
    
    /**
     * The images.
     */
    private ArrayList<Image> images;
    
    /**
     * The image and folder columns.
     */
    private int imageColumns, folderColumns;

    /**
     * The media observer.
     */
    private ContentObserver mediaObserver = null;
    
    /**
     * The result handler.
     */
    private Handler resultHandler;
    
    /**
     * The handler.
     */
    private Handler handler;
    
    /**
     * The scan thread.
     */
    private Thread scanThread;
    
    /**
     * The layout manager.
     */
    private GridLayoutManager layoutManager;

    /**
     * The Constant projection.
     */
    private final String[] projection = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    };

    
    /**
     * Start crop.
     *
     * @param uri the uri
     */
    private void startCrop(Uri uri) {
        // The crop screen is oval, fixed to a 1:1 ratio, with auto zoom off and multi-touch on;
        // onActivityResult reads its outcome under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setAutoZoomEnabled(false)
                .setMultiTouchEnabled(true)
                .setAspectRatio(1, 1)
                .start(ImagePickerActivity.this);
    }


    /**
     * Show images.
     *
     * @param images the images
     */
    private void showImages(ArrayList<Image> images) {

        // Copies the folder's images into the list the adapter shares with the images field, so
        // onImageClick indexes the same list the grid shows; setImages sends no change notice, so
        // the setAdapter call below is what makes the grid bind again.
        imageAdapter.setImages(images);
        // Switching adapters leaves the span count as it was, so the image column count is set
        // here before the image adapter goes in.
        layoutManager.setSpanCount(imageColumns);
        recyclerView.setAdapter(imageAdapter);
    }

    
    /**
     * Configure grid.
     *
     * @param orientation the orientation
     */
    private void configureGrid(int orientation) {
        // Portrait uses 3 image columns and 2 folder columns; any other value uses 5 and 4.
        imageColumns = orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5;

        // Both counts are kept in fields so showImages and showFolders can change the span later
        // without calling this again.
        folderColumns = orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 4;

        // With no adapter set yet, which is the case when onCreate calls this, isShowingFolders is
        // true and the grid starts at the folder column count.
        int columns = isShowingFolders() ? folderColumns : imageColumns;

        layoutManager = new GridLayoutManager(this, columns);

        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not alter its own size, so it need not
        // re-measure itself on each change.
        recyclerView.setHasFixedSize(true);
    }

    
    /**
     * Show folders.
     */
    private void showFolders() {

        folderAdapter.setFolders(folders);
        recyclerView.setAdapter(folderAdapter);

        // layoutState is set only when a folder is opened, so on the first display this is skipped
        // and the folder span from configureGrid stays; after a folder was opened, it restores the
        // folder span and the scroll position saved at that click, and later rescans restore that
        // same position.
        if (layoutState != null) {
            layoutManager.setSpanCount(folderColumns);
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        }
    }

    
    /**
     * Schedule media scan.
     */
    private void scheduleMediaScan() {

        // Waits 1500 ms, then stops and joins any running scan before starting a new thread, so
        // only one scan thread at a time runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                stopMediaScan();

                scanThread = new Thread(new MediaScanner());

                scanThread.start();
            }
        }, 1500);
    }

    
    /**
     * Stop media scan.
     */
    private void stopMediaScan() {

        // Only with the permission held is the thread stopped; interrupt just sets a flag that
        // MediaScanner checks between steps, so join blocks the caller until the scanner reaches a
        // check or ends, which can mean waiting out a running query.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            if (scanThread != null && scanThread.isAlive()) {
                scanThread.interrupt();
                try {
                    scanThread.join();
                } catch (InterruptedException e) {
                    // If the waiting thread is itself interrupted, the wait ends early and the old
                    // scan may still be running.
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * Checks if is showing folders.
     *
     * @return true, if is showing folders
     */
    private boolean isShowingFolders() {

        // A null adapter counts as the folder grid, which covers the time before the first scan
        // result arrives.
        return (recyclerView.getAdapter() == null) || (recyclerView.getAdapter() instanceof FolderAdapter);
    }

    
    /**
     * Show loading.
     */
    private void showLoading() {
        // Each of the three show methods leaves exactly one of the progress bar, the grid and the
        // empty text visible.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    
    /**
     * Show content.
     */
    private void showContent() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    
    /**
     * Show empty.
     */
    private void showEmpty() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    
    /**
     * The Class MediaScanner.
     */
    private class MediaScanner implements Runnable {

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            // Checks the permission again on the worker thread, since the scan starts 1500 ms
            // after it was scheduled.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(ImagePickerActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // Lowers this worker thread's priority so the scan competes less with the UI
                // thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Only a scan that runs before any grid is shown switches to the spinner; rescans
                // caused by media changes leave the current grid visible until results arrive.
                if (recyclerView.getAdapter() == null) {
                    // scanning started
                    Message m = resultHandler.obtainMessage();
                    m.what = 2001;
                    m.sendToTarget();
                }

                // Thread.interrupted clears the flag as it reads it; returning here sends no
                // message, so the screen keeps its current state.
                if (Thread.interrupted()) return;

                // Rows come sorted by DATE_ADDED ascending and the loop walks them from last to
                // first, so images are newest first: rows added at times 10, 20 and 30 give images
                // in the order 30, 20, 10.
                Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Images.Media.DATE_ADDED);

                if (c == null) {
                    // no cursor available
                    Message m = resultHandler.obtainMessage();
                    // Code 2003 has no case of its own in resultHandler and goes to its default
                    // branch.
                    m.what = 2003;
                    m.sendToTarget();
                } else {
                    // Sized for every row, though rows whose file is missing are skipped below.
                    ArrayList<Image> temp_images = new ArrayList<Image>(c.getCount());
                    List<Folder> temp_folders = new ArrayList<Folder>();

                    if (c.moveToLast()) {
                        do {

                            if (Thread.interrupted()) return;

                            long id = c.getLong(c.getColumnIndex(projection[0]));
                            String name = c.getString(c.getColumnIndex(projection[1]));
                            String path = c.getString(c.getColumnIndex(projection[2]));
                            String bucket = c.getString(c.getColumnIndex(projection[3]));

                            // A row whose DATA path no longer exists on disk goes into neither the
                            // image list nor any folder.
                            if (!(new File(path).exists()))
                                continue;

                            Image image = new Image(id, name, path, false);

                            temp_images.add(image);

                            // Folders are created in the order their newest image is met, so the
                            // folder holding the most recent image comes first; each image is
                            // added both to the flat list and to its folder's list.
                            Folder folder = findFolder(temp_folders, bucket);

                            if (folder == null) {

                                folder = new Folder(bucket);

                                temp_folders.add(folder);
                            }

                            folder.getImages().add(image);

                        } while (c.moveToPrevious());
                    }

                    c.close();

                    // onDestroy sets resultHandler to null, so a scan that finishes afterwards
                    // posts no completion message. The lists go with the message, so the grids'
                    // lists change only on the main thread.
                    if (resultHandler != null) {
                        // scanning complete
                        Message m = resultHandler.obtainMessage();
                        m.what = 2002;
                        // Index 0 holds the folders and index 1 the flat image list; handleMessage
                        // reads them in that order.
                        m.obj = new Object[]{temp_folders, temp_images};
                        m.sendToTarget();
                    }

                    if (Thread.interrupted()) return;
                }
            }
        }
    }

    
    /**
     * Find folder.
     *
     * @param folders the folders found so far
     * @param name the name
     * @return the folder
     */
    public Folder findFolder(List<Folder> folders, String name) {

        // Linear search by exact name, so each image costs one pass over the folders found so far;
        // returns the first match, or null when there is none.
        for (Folder f : folders) {
            if (f.getFolderName().equals(name))
                return f;
        }

        return null;
    }

    
    /* (non-Javadoc)
     * @see com.daldaza.rankzone.others.gallery.listener.OnImageClickListener#onImageClick(android.view.View, int)
     */
    @Override
    public void onImageClick(View v, int position) {
        // position indexes the images list that showImages filled with the opened folder's images;
        // Uri.fromFile turns the path into a file URI for the cropper.
        startCrop(Uri.fromFile(new File(images.get(position).getPath())));
    }

    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // handle result of the crop screen
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.CropResult cropResult = CropImage.getActivityResult(result);
            // On success with a crop result, the cropped image's URI becomes this activity's
            // result data and the picker closes; a success without a result does nothing. The
            // error code shows a toast and closes the picker; any other code leaves the picker
            // open on its grid.
            if (resultCode == RESULT_OK) {
                if (null != cropResult) {
                    Intent i = new Intent();
                    i.setData(cropResult.getUri());
                    setResult(RESULT_OK, i);
                    finish();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // In a folder's image grid, back returns to the folder grid and restores the title; at the
        // folder grid it cancels the result, drops any scan still waiting on handler and closes.
        if (!isShowingFolders()) {
            showFolders();
            toolbar.setTitle(getResources().getString(R.string.gallery));

        } else {
            setResult(RESULT_CANCELED);
            handler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_picker);
        android.support.multidex.MultiDex.install(this);

        if (getIntent() == null)
            finish();

        // Created on the main thread, so the delayed scan start from scheduleMediaScan runs there.
        handler = new Handler();

        progressBar = findViewById(R.id.Gallery_Progress);
        emptyView = findViewById(R.id.Gallery_Empty);
        recyclerView = findViewById(R.id.Gallery_RV);

        ImageButton iv_back = findViewById(R.id.Gallery_Back);
        toolbar = findViewById(R.id.Gallery_TB);

        // For the Arabic locale below API level KITKAT_WATCH, the back arrow is mirrored
        // horizontally by an X scale of -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && Locale.getDefault().getLanguage().equals("ar"))
           iv_back.setScaleX(-1);


        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the toolbar scrolls whichever grid is shown back to its first item.
                recyclerView.scrollToPosition(0);
            }
        });

        // This list object is handed to ImageAdapter, which keeps it, so the field and the adapter
        // refer to the same list from here on.
        images = new ArrayList<>();

        imageAdapter = new ImageAdapter(this, images, this);

        folderAdapter = new FolderAdapter(this, new OnFolderClickListener() {
            @Override
            public void onFolderClick(Folder folder) {

                // Saves the folder grid's scroll state before the adapter swap so showFolders can
                // restore it on the way back.
                layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                showImages(folder.getImages());
            }
        });

        // Must run after recyclerView is found, since it sets the layout manager on it.
        configureGrid(getResources().getConfiguration().orientation);

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Without the permission no scan is scheduled here; onResume requests it and
            // onRequestPermissionsResult schedules the scan once it is granted.
            scheduleMediaScan();
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still waiting its 1500 ms must not start after the result handler is gone.
        handler.removeCallbacksAndMessages(null);

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Joins a running scan and removes the observer; clearing resultHandler makes a
            // scanner that is still finishing skip its completion message.
            stopMediaScan();
            getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;

            if (resultHandler != null) {
                resultHandler.removeCallbacksAndMessages(null);
                resultHandler = null;
            }
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults[0] is the single permission asked for in onResume. Calling onStart builds
        // resultHandler and the media observer, which onStart skipped while the permission was
        // missing, before the scan is scheduled; a denial or an empty result closes the picker.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onStart();
            scheduleMediaScan();
        } else {
            Toast.makeText(this, R.string.premission_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Each resume without the permission asks for it again; both branches make the same
        // request with code 0, and onRequestPermissionsResult does not check the code.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Created with no Looper argument while on the main thread, so scan messages and
            // observer callbacks are handled on the main thread.
            resultHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // scanning started
                        case 2001:
                            showLoading();
                            break;
                        // scanning complete
                        case 2002:
                            // obj is the two-element array from MediaScanner. The images list is
                            // refilled in place because ImageAdapter holds the same object.
                            folders = (List<Folder>) ((Object[]) msg.obj)[0];
                            if (images == null)
                                images = new ArrayList<Image>();

                            images.clear();
                            images.addAll((List<Image>) ((Object[]) msg.obj)[1]);
                            // Switches back to the folder grid even if a folder's images were
                            // open; the empty text shows when no folder was found, that is, when
                            // no image file exists.
                            showFolders();
                            if (folders.size() != 0)
                                showContent();
                            else
                                showEmpty();

                            break;
                        default:
                            // Any other code, including 2003, goes to the base Handler.
                            super.handleMessage(msg);
                            break;
                    }
                }
            };
            // Change callbacks are delivered through resultHandler, and each one schedules a new
            // scan 1500 ms later. onStart runs again after each stop, so the earlier observer goes
            // first.
            if (mediaObserver != null)
                getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = new ContentObserver(resultHandler){
                @Override
                public void onChange(boolean selfChange) {
                    scheduleMediaScan();
                }
            };

            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        }
    }

}
