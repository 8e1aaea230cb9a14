/*
 * Shows the user's favourite memes as a list. Each load reads the favourites file through
 * FileManager, one URL per line, downloads each URL's bitmap on a background thread, and adds the
 * rows one at a time on the UI thread. Each row offers delete, download and share. Delete rewrites
 * the file through FevoutiteManager and then tells the host activity, which must implement
 * FavouriteFragmentToMainActivity. Download and share first check storage permission, whose
 * outcome is kept in storagePermission. While fewer than UniversalConstant.MAX_IMAGES images are
 * shown, a loading row is added below them.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class FavouriteFragment extends Fragment {
    /**
     * Created with the fragment rather than in onCreateView, so loadImage can reach it even before
     * the view exists.
     */
    public FavouriteAdapter favouriteAdapter =new FavouriteAdapter();

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;


    private volatile int count=0;
    /**
     * Set to true once a permission check passes, and to false when the user denies the request.
     */
    private boolean storagePermission=false;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set from the host activity in onCreateView; the delete action uses it to report removals.
     */
    private FavouriteFragmentToMainActivity favouriteFragmentToMainActivity;


    /**
     * Reloads the whole list from the favourites file instead of inserting a single row.
     */
    public void notify_favouriteAdded()
    {
        loadImage();
    }

    public FavouriteFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        swipeRefreshLayout=rootView.findViewById(R.id.swipRefresh_home);
        // Pull-to-refresh is turned off, so the list changes only through loadImage and the row
        // actions.
        swipeRefreshLayout.setEnabled(false);
        recyclerView = rootView.findViewById(R.id.recyclerView_memes);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(favouriteAdapter);

        // Throws ClassCastException if the host activity does not implement
        // FavouriteFragmentToMainActivity.
        favouriteFragmentToMainActivity=(FavouriteFragmentToMainActivity)getActivity();
        return rootView;


    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load once the host activity has been created.
        loadImage();
    }
    /**
     * Returns true and sets storagePermission only when both the write and the read permission are
     * already granted. Otherwise it asks for them and returns false: on API 23 and above through a
     * runtime request with code 0, and below that through a settings dialog. The answer arrives
     * later, so callers read storagePermission instead of the return value.
     */
    private boolean checkPermission_storage()
    {
        if((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)||(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED))
        {
            // API 23 (M) is the level from which permissions are requested at runtime.
            if(UniversalConstant.SDK_CODE>=Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
            else
            {
                permissionForLowerSDK();
            }

        }
        else {
            storagePermission=true;
            return true;
        }
        return false;
    }
    /**
     * The dialog cannot be cancelled. Its only button opens this app's details screen in system
     * settings, where the user can grant storage access by hand.
     */
    private void permissionForLowerSDK() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("You need to provide storage permission").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent=new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package",getActivity().getPackageName(),null));
                startActivity(intent);
            }
        });AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * Handles request code 0, the code used in checkPermission_storage. Only grantResults[0], the
     * write permission's result, decides the flag, and an empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 0:
            {
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    storagePermission=true;
                }
                else {
                    storagePermission=false;
                }
                break;
            }
        }
    }

    public void loadImage(){
        favouriteAdapter.loadImage();
    }

    /**
     * Keeps the loaded bitmaps in images and shows one extra loading row after them while the list
     * is shorter than MAX_IMAGES.
     */
    private class FavouriteAdapter  extends RecyclerView.Adapter<FavouriteAdapter.ViewHolder>{
        private volatile ArrayList<mImageClass>images=new ArrayList<>();
        private volatile int height;
        LoadFavourites loadFavourites;
        public FavouriteAdapter()
        {
        }
        public void loadImage(){
            // A load still running is cancelled, so only the newest one fills the list.
            if(loadFavourites!=null)
                loadFavourites.cancel(true);
            // A new task is needed each time because an AsyncTask can be executed only once. The
            // thread pool executor keeps it from waiting behind other AsyncTasks on the default
            // serial executor.
            loadFavourites=new LoadFavourites();
            loadFavourites.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        /**
         * Takes no input and publishes one mImageClass per downloaded image; it returns no result.
         */
        public class LoadFavourites extends AsyncTask<Void,mImageClass,Void>{
            @Override
            protected void onPreExecute() {
                // images changes only on the main thread, where the adapter reads it.
                images.clear();
                // The list is emptied before the first row arrives, so a reload never shows old
                // and new rows together.
                notifyDataSetChanged();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<String>list=new ArrayList<>();
                FileManager fileManager=new FileManager();
                // A missing file yields an empty array, so the loop below does nothing and the
                // list stays empty.
                String []lines=fileManager.readFromFile(UniversalConstant.FEVOUTITE_DATA_FILE);
                for(String line:lines)
                    list.add(line);
                // Logs the number of stored URLs next to the number of rows currently shown.
                L.d("Favourites: "+list.size()+"::"+images.size());


                // URLs are fetched one after another in file order, so the rows appear in the same
                // order as the lines in the file.
                for(String url:list){
                    // wait until a network connection is available, unless this load is cancelled
                    while (!isCancelled() && !UniversalConstant.netIsAvailable()) {
                        // cancel(true) interrupts this thread. The sleep then ends early, the
                        // exception is only printed, and the loop condition sees isCancelled.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Any failure while fetching or decoding one URL is swallowed, so that URL
                    // gets no row and the loop continues with the next one.
                    try{
                        Bitmap bitmap;
                        URL imageUrl = new URL(url);
                        URLConnection connection = imageUrl.openConnection();
                        InputStream inputStream = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // Hands the row to onProgressUpdate on the UI thread, so images is never
                        // touched from this background thread.
                        publishProgress(new mImageClass(bitmap,url));

                    }

                    catch (Exception e){
                    }
                }
                L.d("Favourite complete");



                return null;
            }

            @Override
            protected void onProgressUpdate(mImageClass... values) {
                super.onProgressUpdate(values);
                // Runs on the UI thread, so the row can be added and the adapter refreshed here.
                // Rows still queued from a cancelled load are dropped.
                if(!isCancelled())
                    Collections.addAll(images, values);
                notifyDataSetChanged();


            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // One final refresh once every URL has been tried.
                notifyDataSetChanged();
            }
        }
        /**
         * View type 1 is the loading row, as chosen by getItemViewType; every other type inflates
         * an image row.
         */
        @Override
        public FavouriteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType!=1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_favourite, parent, false);
                return new ViewHolderImages(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view_layout, parent, false);
                return new ViewHolderLoading(view);

            }

        }

        @Override
        public void onBindViewHolder(FavouriteAdapter.ViewHolder holder, int position) {
            // Only positions below images.size() are image rows. The loading row at position
            // images.size() has nothing to bind, and the cast holds only for image rows.
            if(position<images.size()) {
                ((ViewHolderImages)holder).imageView.setAdjustViewBounds(true);
                ((ViewHolderImages)holder).imageView.setImageBitmap(images.get(position).image);
                ((ViewHolderImages)holder).imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            }
        }


        /**
         * With 3 images, positions 0 to 2 give type 0 and position 3, the loading row, gives type
         * 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (position<images.size())
                return 0;
            else if(position==images.size())
                return 1;

            return 0;
        }

        @Override
        public int getItemCount() {
            // With 3 images and a MAX_IMAGES above 3, the count is 4, including the loading row.
            // Once images.size() reaches MAX_IMAGES, the count equals images.size() and no loading
            // row is shown.
            return ((images.size()<UniversalConstant.MAX_IMAGES))?images.size()+1:images.size();
        }

        /**
         * Common base, so onCreateViewHolder can return either kind of row.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder{

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
        public class ViewHolderLoading extends ViewHolder{
            private ProgressBar loadingProgressbar;
            public ViewHolderLoading(View itemView) {
                super(itemView);
                loadingProgressbar=itemView.findViewById(R.id.progressBar_loading);
            }

        }
        /**
         * One image row whose delete, share and download areas all share this holder's click
         * listener.
         */
        public class ViewHolderImages extends ViewHolder  implements View.OnClickListener{
            private ImageView imageView;
            private RelativeLayout share_relative,download_relative,delete_relative;

            public ViewHolderImages(View itemView) {
                super(itemView);
                imageView=itemView.findViewById(R.id.imageView_memes_main);
                delete_relative=itemView.findViewById(R.id.relativeLayout_delete);
                share_relative=itemView.findViewById(R.id.relativeLayout_share);
                download_relative=itemView.findViewById(R.id.relativeLayout_download);

                delete_relative.setOnClickListener(this);
                share_relative.setOnClickListener(this);
                download_relative.setOnClickListener(this);
            }
            @Override
            public void onClick(View view) {
                // Picks the action from the id of the tapped area.
                switch (view.getId())
                {
                    case R.id.relativeLayout_delete:
                        L.d("Delete clicked");
                        FevoutiteManager fevoutiteManager=new FevoutiteManager();
                        // remove rewrites the favourites file without this URL and also drops the
                        // matching entry from this same images list, so the refresh below shows
                        // the deletion at once.
                        fevoutiteManager.remove(images,getActivity(),images.get(getPosition()).url);
                        notifyDataSetChanged();
                        // Lets the host activity react to the deletion.
                        favouriteFragmentToMainActivity.updateDeleted();
                        break;
                    case R.id.relativeLayout_download:
                        L.d("Download clicked favourite");
                        // If permission is not yet granted, this starts the request and the tap
                        // ends at the check below. The user has to tap again after granting.
                        checkPermission_storage();
                        if(!storagePermission)
                            return;
                        DownloadImage();
                        break;
                    case R.id.relativeLayout_share:
                        L.d("Share clicked");
                        checkPermission_storage();
                        if(!storagePermission)
                            return;

                        // Shares the bitmap already held in memory, passed as the stream URI that
                        // MemsFragment.getImageUri returns, through a chooser.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/*");
                        Bitmap bitmap=images.get(getPosition()).image;
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Subject Here");
                        sendIntent.putExtra(Intent.EXTRA_STREAM,MemsFragment.getImageUri(getContext(),bitmap));
                        startActivity(Intent.createChooser(sendIntent,"Share via"));
                        break;
                }
            }
            /**
             * Downloads the image again from its URL through the system DownloadManager rather
             * than saving the bitmap in memory. The file name is the text after the last '/', so a
             * URL ending in "/pics/cat.jpg" gives "cat.jpg". Returns the id of the queued
             * download.
             */
            private long DownloadImage() {
                long downloadReferance;
                String url=images.get(getPosition()).url;
                String fileName=url.substring(url.lastIndexOf('/')+1,url.length());
                DownloadManager downloadManager=(DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
                request.setTitle(fileName);
                request.setDescription("Downloading.....");
                // Saves under UniversalConstant.DOWNLOAD_LOCATION in the public Downloads directory.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UniversalConstant.DOWNLOAD_LOCATION + "/" + fileName);
                downloadReferance=downloadManager.enqueue(request);
                L.toast(getContext(),"Downloading");
                return downloadReferance;
            }
        }
    }
    /**
     * Pairs a downloaded bitmap with the URL it came from. The URL is what delete, download and
     * FevoutiteManager.remove use to find the entry.
     */
    public class mImageClass{
        public Bitmap image;
        public String url;
        public mImageClass(Bitmap image, String url) {
            this.image = image;
            this.url = url;
        }
    }
}
