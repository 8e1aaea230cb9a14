/*
 * Shows a vertically scrolling list of meme images downloaded from the shared link list in
 * MainActivity, with swipe-to-refresh and buttons to favourite, share or download each image. The
 * fragment owns one MemesAdapter for its lifetime. onActivityCreated, refresh and a swipe all go
 * through loadImage, which cancels any previous LoadMemes task and starts a new one. LoadMemes
 * deduplicates and reorders the shared list under the MainActivity class lock, then downloads
 * images on a worker thread. It hands each image to the main thread through publishProgress, where
 * the image joins the adapter's list. Sharing and downloading first need storage permission, which
 * is tracked in storagePermission.
 */
package com.melvalia.memes01;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class MemsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set by checkPermission_storage when both storage permissions are held, and by
     * onRequestPermissionsResult; the share and download clicks read this flag rather than the
     * check's return value.
     */
    private boolean storagePermission = false;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Cleared by the first load that reaches the reorder step in doInBackground.
     */
    private boolean isFirstLoad = true;
    /**
     * Counts loads that passed the guard at the start of doInBackground; a task that finds it at 1
     * returns at once, and MemesAdapter.loadImage resets it to 0 before each replacement task.
     */
    private int count = 0;
    public volatile MemesAdapter memesAdapter;
    private MemsFragmentToMainActivity memsFragmentToMainActivity;
    /**
     * The adapter is built once per fragment instance, so when onCreateView runs again the new
     * RecyclerView gets the same adapter and the images already loaded.
     */
    public MemsFragment() {
        memesAdapter = new MemesAdapter();
    }

    /**
     * Stores the section number in the fragment arguments, which the system keeps when it
     * recreates the fragment through the no-argument constructor.
     */
    public static MemsFragment newInstance(int sectionNumber) {
        MemsFragment fragment = new MemsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The hosting activity must implement MemsFragmentToMainActivity or this cast throws
        // ClassCastException; the reference is called when an image is favourited.
        memsFragmentToMainActivity = (MemsFragmentToMainActivity)getActivity();
        swipeRefreshLayout = rootView.findViewById(R.id.swipRefresh_home);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.recyclerView_memes);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(memesAdapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.d("Activity created called");
        // Starts the first load; since no task exists yet, the adapter runs it on the serial
        // executor.
        loadImage();
    }

    public void refresh() {
        loadImage();
    }

    public void loadImage() {
        memesAdapter.loadImage();
    }

    /**
     * Saves the bitmap into the shared MediaStore images and returns the URI string it reports,
     * for the share intents of both tabs, or null when the store refuses the image.
     */
    static Uri getImageUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Each call inserts a new gallery entry, so sharing the same image twice stores it twice.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    private boolean checkPermission_storage() {
        // Returns true only when both write and read are granted; otherwise it starts the request
        // or the settings dialog and returns false, leaving storagePermission as it was, so the
        // click that called it ends and the action happens on a later click.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            storagePermission = true;
            return true;
        } else {
            // From Build.VERSION_CODES.M the runtime request is used with request code 0, which
            // onRequestPermissionsResult matches; lower levels get a dialog pointing to the app
            // settings.
            if (UniversalConstant.SDK_CODE >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                permissionForLowerSDK();
            }
        }
        return false;
    }

    private void permissionForLowerSDK() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable, so the only way out is OK, which opens this app's details page in the
        // system settings.
        builder.setMessage("You need to provide storage permission").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Only the first result, the write permission as ordered in the request, sets the
                // flag; an empty array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermission = true;
                } else {
                    storagePermission = false;
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        L.d("onRefresh called");
        // Reloads only when the user started the refresh by swiping; the spinner is then hidden
        // after a fixed two seconds, whether or not images have arrived.
        if (swipeRefreshLayout.isRefreshing()) {
            loadImage();
            new StopRefreshingProgressbar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Waits two seconds on a pool thread, then in onPostExecute on the main thread turns the
     * refresh spinner off.
     */
    private class StopRefreshingProgressbar extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Lists downloaded images plus, while fewer than MAX_IMAGES are present, one trailing loading
     * row; its LoadMemes task fills images, and each holder reads entries by adapter position.
     */
    private class MemesAdapter extends RecyclerView.Adapter<MemesAdapter.ViewHolder> {
        /**
         * Changed and bound on the main thread. The loader only reads it on its own thread.
         */
        private volatile ArrayList<mImageClass> images = new ArrayList<>();
        private volatile int currentPosition = 0;
        LoadMemes loadMemes;
        public MemesAdapter() {
        }

        /**
         * The first call runs the task on the serial executor. Later calls stop the old task both
         * ways, with cancel(true) interrupting its thread and running = false ending its loop. The
         * new task then starts on the thread pool, so it does not queue behind the old one on the
         * serial executor.
         */
        public void loadImage() {
            if (loadMemes == null) {
                loadMemes = new LoadMemes();
                loadMemes.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                count = 0;
                loadMemes.cancel(true);
                loadMemes.running = false;
                loadMemes = new LoadMemes();
                loadMemes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        public class LoadMemes extends AsyncTask<Void, mImageClass, Void> {
            /**
             * Cleared by loadImage when a newer load replaces this one; the download loop checks
             * it before each link.
             */
            public boolean running = false;

            @Override
            protected void onPreExecute() {
                running = true;
                // Cleared and published on the main thread, like every change to images, so only
                // the loading row shows while downloads start.
                images.clear();
                notifyDataSetChanged();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (count == 1) {
                    return null;
                }
                ++count;
                ArrayList<String> urlList = MainActivity.urlList;
                // With no link list there is nothing to download; onPostExecute still refreshes,
                // leaving only the loading row.
                if (urlList == null) {
                    return null;
                }
                // Under the lock the shared list is changed in place. Duplicates are removed,
                // keeping the first occurrence, then the list is reversed and, after the first
                // load, shuffled. Example: [a,b,a,a] loses index 2, j steps back to recheck the a
                // shifted into it, and that one goes too, leaving [a,b], which is reversed to
                // [b,a].
                int size;
                // Held while the list is reordered, as MainActivity's tasks hold it to add links.
                synchronized (MainActivity.class) {
                    //removing duplicate values
                    for (int i = 0; i < urlList.size(); i++) {
                        String tmp = urlList.get(i);
                        for (int j = i + 1; j < urlList.size(); j++) {
                            if (tmp.compareTo(urlList.get(j)) == 0) {
                                urlList.remove(j);
                                // remove shifts the next element into index j, so j is decremented
                                // to examine it.
                                j--;
                            }
                        }
                    }
                    Collections.reverse(urlList);
                    // The first load keeps the reversed order, so the last links added come first;
                    // every later load shows them in random order.
                    if (!isFirstLoad) {
                        Collections.shuffle(urlList);
                    } else {
                        isFirstLoad = false;
                    }
                    L.d("Image: " + urlList.size());
                    size = urlList.size();
                }
                FileManager fileManager = new FileManager();
                // Favourite links are read once per load and compared with each downloaded link to
                // choose the filled or empty heart.
                String[] fevourite_list = fileManager.readFromFile(UniversalConstant.FEVOUTITE_DATA_FILE);
                ArrayList<String> fevList = new ArrayList<>();
                for (String favourite : fevourite_list) {
                    fevList.add(favourite);
                }
                int downloaded_image = 0;
                // Stops after MAX_IMAGES accepted images, when running is cleared, or at the end
                // of the list as deduplicated, even if links are added to it meanwhile. Failed or
                // narrow images do not count.
                for (int i = 0; downloaded_image < UniversalConstant.MAX_IMAGES && running && i < size; i++) {
                    boolean isNull = false;
                    try {
                        // If images already holds a bitmap at index i, that link is not downloaded
                        // again; an index past the end throws, and the catch marks the link as
                        // needing a download.
                        if (images.get(i).image == null) {
                            isNull = true;
                        }
                    } catch (Exception ex) {
                        isNull = true;
                    }
                    // wait until the network is reachable, unless this load is cancelled
                    while (!isCancelled() && !UniversalConstant.netIsAvailable()) {
                        try {
                            // cancel(true) interrupts this sleep, and isCancelled then ends the
                            // wait.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isNull) {
                        try {
                            URL url = new URL(urlList.get(i));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes at half width and height, a quarter of the pixels: a
                            // 1000x800 image becomes 500x400.
                            options.inSampleSize = 2;
                            InputStream inputStream = url.openConnection().getInputStream();
                            // decodeStream returns null for data it cannot decode, and getWidth
                            // then throws into the catch, so that link is skipped.
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(), options);
                            inputStream.close();
                            // Images 50 pixels wide or less after sampling, such as a 100-pixel
                            // original, are dropped without counting.
                            if (bitmap.getWidth() > 50) {
                                boolean is_exist = false;
                                for (String favourite : fevList) {
                                    if (favourite.compareTo(urlList.get(i)) == 0) {
                                        is_exist = true;
                                        break;
                                    }
                                }
                                // The bitmap goes to the main thread with its link and favourite
                                // flag, and downloaded_image counts it toward the MAX_IMAGES cap.
                                publishProgress(new mImageClass(bitmap, urlList.get(i), is_exist));
                                ++downloaded_image;
                            }
                            // An empty update still reaches onProgressUpdate, which calls
                            // notifyDataSetChanged even when the image was dropped.
                            publishProgress();
                        } catch (Exception ex) {
                            //someing went wrong
                        }
                    }
                }
                L.d("Image complete");
                return null;
            }

            @Override
            protected void onProgressUpdate(mImageClass... values) {
                super.onProgressUpdate(values);
                // Runs on the main thread, so rows may be added and the adapter notified here. Rows
                // still queued from a load that a newer one replaced are dropped.
                if (!isCancelled()) {
                    Collections.addAll(images, values);
                }
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                notifyDataSetChanged();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType != 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_row_meme, viewGroup, false);
                return new ViewHolderImages(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_view_layout, viewGroup, false);
                return new ViewHolderLoading(view);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (this.images.size() > position) {
                return 0;
            } else if (this.images.size() == position) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            currentPosition = i;
            // A null entry leaves the holder showing what it was last bound to; the loading row at
            // index images.size() needs nothing bound.
            if (i < images.size()) {
                if (images.get(i) == null) {
                    return;
                }
                ViewHolderImages viewHolderImages = (ViewHolderImages) viewHolder;
                viewHolderImages.imageView.setAdjustViewBounds(true);
                viewHolderImages.imageView.setImageBitmap(images.get(i).image);
                viewHolderImages.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The icon is set both ways from is_exist, so a recycled holder does not keep a
                // filled heart from another image.
                if (images.get(i).is_exist) {
                    viewHolderImages.heart.setBackground(getResources().getDrawable(R.drawable.heart_fill));
                } else {
                    viewHolderImages.heart.setBackground(getResources().getDrawable(R.drawable.heart));
                }
            } else if (i == images.size()) {
                L.d("Full");
            }
        }

        @Override
        public int getItemCount() {
            return (this.images.size() < UniversalConstant.MAX_IMAGES) ?
                    this.images.size() + 1 : this.images.size();
        }

        /**
         * Image row whose three button areas share one click handler keyed by view id; each action
         * uses the entry at the holder's current adapter position.
         */
        public class ViewHolderImages extends ViewHolder implements View.OnClickListener {
            private ImageView imageView;
            public ImageButton heart, share;
            private RelativeLayout heart_relative, share_relative, download_relative;

            public ViewHolderImages(View v) {
                super(v);
                imageView = v.findViewById(R.id.imageView_memes_main);
                heart = v.findViewById(R.id.imageButton_heart);
                share = v.findViewById(R.id.imageButton_share);
                heart_relative = v.findViewById(R.id.relativeLayout_heart);
                share_relative = v.findViewById(R.id.relativeLayout_share);
                download_relative = v.findViewById(R.id.relativeLayout_download);
                heart_relative.setOnClickListener(this);
                share_relative.setOnClickListener(this);
                download_relative.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.relativeLayout_heart:
                        L.d("Heart clicked");
                        // Saves the link through FevoutiteManager and tells the activity, then
                        // fills the heart and sets is_exist so that rebinding this row keeps the
                        // filled icon.
                        FevoutiteManager fevoutiteManager = new FevoutiteManager();
                        String url = images.get(getPosition()).url;
                        fevoutiteManager.add(getActivity(), url);
                        memsFragmentToMainActivity.notifyAddedToFebourite();
                        heart.setBackground(getResources().getDrawable(R.drawable.heart_fill));
                        images.get(getPosition()).is_exist = true;
                        break;
                    case R.id.relativeLayout_share:
                        L.d("Share clicked");
                        checkPermission_storage();
                        if (!storagePermission) {
                            return;
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        // The sampled bitmap is written to MediaStore by getImageUri, and the
                        // resulting URI is sent as the shared stream.
                        final Bitmap selectedImage = images.get(getPosition()).image;
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share by");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(getContext(), selectedImage));
                        startActivity(Intent.createChooser(shareIntent, "Share via"));
                        break;
                    case R.id.relativeLayout_download:
                        L.d("Download clicked");
                        checkPermission_storage();
                        if (!storagePermission) {
                            return;
                        }
                        DownloadImage();
                        break;
                }
            }

            /**
             * Downloads the image again from its link through the system DownloadManager, not from
             * the sampled bitmap, into the public Downloads directory under DOWNLOAD_LOCATION.
             */
            private long DownloadImage() {
                String link = images.get(getPosition()).url;
                // The name is the text after the last slash, so a link ending /a/cat.jpg gives
                // cat.jpg, saved as Downloads/mems/cat.jpg after init; a link without a slash
                // keeps its whole text.
                String name = link.substring(link.lastIndexOf('/') + 1, link.length());
                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(link);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(name);
                request.setDescription("Downloading.....");
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UniversalConstant.DOWNLOAD_LOCATION + "/" + name);
                long id = downloadManager.enqueue(request);
                L.toast(getContext(), "Downloading");
                return id;
            }
        }

        public class ViewHolderLoading extends ViewHolder {
            private ProgressBar loadingProgressbar;

            public ViewHolderLoading(View v) {
                super(v);
                loadingProgressbar = v.findViewById(R.id.progressBar_loading);
            }
        }

        /**
         * Common base, so the adapter's type parameter covers both the image row and the loading
         * row.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View v) {
                super(v);
            }
        }

        /**
         * One loaded image: the sampled bitmap, the link it came from, and whether that link is a
         * favourite.
         */
        private class mImageClass {
            public Bitmap image;
            public String url;
            public boolean is_exist = false;

            public mImageClass(Bitmap image, String url, boolean isExist) {
                this.image = image;
                this.url = url;
                this.is_exist = isExist;
            }
        }

    }
}
