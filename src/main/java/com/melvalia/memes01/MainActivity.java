/*
 * Shows a two-page tab view, with memes on the first page and favourites on the second, while
 * filling the shared static urlList with image links and running banner ads, an interstitial ad
 * and a remote status check. On create, JsonloaderTask runs on the serial executor. If the cached
 * database file has lines, it copies the links from it; otherwise it downloads the JSON, rewrites
 * the cache and adds the downloaded links. When the cache file already existed, a helper thread
 * waits for isFinished and then starts UpdateDatabase, which refreshes the cache when the version
 * differs and appends the downloaded links. The fragments report events back through the two
 * implemented interfaces.
 */
package com.melvalia.memes01;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the two page fragments so that the pager adapter and the interface callbacks reach the
 * same instances.
 */
public class MainActivity extends AppCompatActivity implements MemsFragmentToMainActivity, FavouriteFragmentToMainActivity
{

    private MemsFragment memsFragment;
    private FavouriteFragment favouriteFragment;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    /**
     * volatile covers only the reference. Background tasks add to the list and reorder it only
     * while holding MainActivity.class, so no two change it at once.
     */
    public static volatile ArrayList<String> urlList;
    private AdView banner;
    private AdRequest adRequest;
    /**
     * Set to true only by JsonloaderTask when it ends, and polled by the helper thread started in
     * onCreate; volatile lets that thread see the write.
     */
    private volatile boolean isFinished;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        /////////////////////////////// INITA UNIVERSAL ////////////////////////////////
        UniversalConstant.init(this);
        // Stored right after init, in the shared constants, for other code to read.
        UniversalConstant.SDK_CODE=getAndroidVersion();

        ////////////////////////////////////// BANNER //////////////////////////////////////////
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        banner=findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        banner.loadAd(adRequest);

        // The banner's ad events go to this listener, which receives the banner view itself.
        AManager aManager=new AManager(banner);

        banner.setAdListener(aManager);


        //////////////////////////////// INTERSTATIAL AD /////////////////////////////////////////
        final InterstitialAd interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                // The interstitial is shown as soon as its load completes, with no further user
                // action.
                interstitialAd.show();
            }
        });

        ///////////////////////////////// END /////////////////////////////////////////////////


        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // getItem returns memsFragment and favouriteFragment, so both fields must be set before
        // the pager first asks for its pages.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        memsFragment=new MemsFragment();


        favouriteFragment=new FavouriteFragment();


        TabLayout tabLayout = findViewById(R.id.tabs);

        // Links both ways: swiping moves the selected tab, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));


        // A new list is made on every creation before the loader starts, so both background tasks
        // add to this instance.
        urlList=new ArrayList<>();
        isFinished=false;
        JsonloaderTask asyncTask=new JsonloaderTask();
        // The serial executor runs this loader after any task already queued there.
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        FileManager fm = new FileManager();
        // Only when the cache file exists at this point is an update check scheduled; without a
        // cache the loader itself downloads and saves the data.
        if (fm.isExist(UniversalConstant.DATABASE_FILE_NAME))
        {
            // Wait for the first loader to finish before checking for an updated list
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Polls every 500 ms until the loader sets isFinished, so the updater's links
                    // land after the loader's.
                    while (!isFinished)
                    {
                        try
                        {
                            Thread.sleep(500);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    UpdateDatabase updateDatabase = new UpdateDatabase();
                    // The thread pool executor keeps the updater from waiting behind the serial
                    // queue.
                    updateDatabase.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }).start();
        }

        PiracyChecker piracyChecker=new PiracyChecker();
        piracyChecker.start();
    }

    /**
     * True for the 2 seconds after a first back press.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed()
    {
        // A second press inside the 2-second window falls through to the normal back behaviour and
        // leaves the activity.
        if (doubleBackToExitPressedOnce)
        {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        L.toast(MainActivity.this, "Press again to exit");

        // The Handler posts to the main thread, so the flag is cleared there after 2000 ms and the
        // next press counts as a first press again.
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);

        // Only the first press of a pair reaches this line, because the exiting press returns
        // above.
        memsFragment.refresh();
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {

        public SectionsPagerAdapter(FragmentManager supportFragmentManager)
        {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position)
        {

            switch (position)
            {
                case 0:
                    return memsFragment;
                case 1:
                    return favouriteFragment;
                default:
                    // Unreachable while getCount returns 2, since only positions 0 and 1 are
                    // requested.
                    return new Fragment();

            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // After a recreation the pager shows the fragments it restored, not those from getItem,
            // so the fields follow the fragments it actually shows.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
            {
                memsFragment = (MemsFragment) fragment;
            } else if (position == 1)
            {
                favouriteFragment = (FavouriteFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            // The count of 2 matches cases 0 and 1 in getItem and instantiateItem.
            return 2;
        }
    }


    /**
     * Intentionally empty: a deletion reported by the meme list triggers nothing here.
     */
    @Override
    public void updateDeleted()
    {

    }

    @Override
    public void notifyAddedToFebourite()
    {
        // Forwards the event from the meme page to the favourites page, so that page learns of an
        // item added elsewhere.
        favouriteFragment.notify_favouriteAdded();
    }


    /**
     * Waits 8 seconds, then reads the first line at STATUS_URL. A trimmed value of "0" in any
     * letter case finishes the activity. A network error, or a null line that makes trim throw, is
     * printed and ignored, so the app keeps running.
     */
    private class PiracyChecker extends Thread
    {
        @Override
        public void run()
        {


            try
            {
                Thread.sleep(8000);
                URL myurl = new URL(UniversalConstant.STATUS_URL);
                URLConnection connection = myurl.openConnection();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                String status = br.readLine().trim();

                try
                {
                    br.close();
                }
                catch (Exception ex)
                {


                }

                if (status.equalsIgnoreCase("0"))
                {
                    quitApplication();
                }

            }
            catch (Exception ex)
            {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Called from the checker thread, it finishes the activity.
     */
    private synchronized void quitApplication()
    {
        finish();
    }



    /**
     * Runs only when a cache file existed at startup. It waits for the network, downloads the
     * JSON, and rewrites the cache if the stored version line differs from the first entry of
     * "ver".
     */
    private class UpdateDatabase extends AsyncTask<Void, Void, Void>
    {

        private JSONObject jsonData;

        @Override
        protected Void doInBackground(Void... params)
        {
            L.d("Start thread 2");
            // Blocks this background thread, rechecking once per second, until the network reports
            // as available.
            while (!UniversalConstant.netIsAvailable())
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            FileManager fm =  new FileManager();
            String[] list = fm.readFromFile(UniversalConstant.DATABASE_FILE_NAME);
            String ver_from_file = list[0].trim();

            // Connect to the URL using java's native library


            BufferedReader reader = null;
            String response = "";

            try
            {
                URL url = new URL(UniversalConstant.DATA_URL);
                reader = new BufferedReader(new InputStreamReader(url.openStream()));
                // Lines are joined without separators, which is enough for JSON, where line breaks
                // are only whitespace.
                for (String line; (line = reader.readLine()) != null; ) {
                    response = response + line;
                }
                L.d("Loading complete");
            } catch (Exception e)
            {
                // On failure the response stays empty, so both blocks below are skipped and the
                // cache and list are left as they were.
                L.d("Error in loading json2");
            } finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    } catch (IOException ignored)
                    {
                    }
                }
            }

            String json = response;
            if (!json.isEmpty())
            {
                try
                {
                    jsonData = new JSONObject(json);
                    JSONArray version = jsonData.getJSONArray("ver");
                    String ver_from_json = version.get(0).toString().trim();

                    // Any textual difference triggers a rewrite: for example, "3" in the file
                    // against "4" in the JSON rewrites it, and "3" against "3" keeps it.
                    if(ver_from_file.compareTo(ver_from_json)!=0)
                    {
                        String link = "";
                        // Removed first because saveExternalCache appends here, so the file is
                        // rebuilt as the version line followed by one link per line.
                        fm.removeFile(UniversalConstant.DATABASE_FILE_NAME);
                        fm.saveExternalCache(UniversalConstant.DATABASE_FILE_NAME, version.get(0).toString() + "\n", true);
                        JSONArray links = jsonData.getJSONArray("links");
                        for (int i = 0; i < links.length(); ++i)
                        {
                            link += (links.get(i).toString() + "\n");
                        }
                        fm.saveExternalCache(UniversalConstant.DATABASE_FILE_NAME, link, true);

                    }
                } catch (Exception e)
                {
                    L.d(e.toString());
                    L.d("database save exception 2");
                }
            }


            // Runs whether or not the versions matched, so every successful download appends its
            // links to urlList.
            if (!json.isEmpty())
            {
                try
                {
                    jsonData = new JSONObject(json);
                    JSONArray links = jsonData.getJSONArray("links");


                    // Same lock as JsonloaderTask, so the two tasks never add to the list at the
                    // same time.
                    synchronized (MainActivity.class)
                    {
                        for (int i = 0; i < links.length(); ++i)
                        {
                            urlList.add(links.get(i).toString());
                        }
                    }
                } catch (Exception e)
                {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);
        }


    }

    /**
     * Fills urlList at startup, from the cache when it has lines and from the network otherwise,
     * and always sets isFinished before returning.
     */
    public class JsonloaderTask extends AsyncTask<Void, Void, Void>
    {

        private JSONObject jsonData;

        @Override
        protected Void doInBackground(Void... params)
        {
            L.d("Start thread");
            while (!UniversalConstant.netIsAvailable())
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            FileManager fm =  new FileManager();
            String[] list = fm.readFromFile(UniversalConstant.DATABASE_FILE_NAME);
            // json serves only as a flag here: "a" means the cache has lines, and that value is
            // never parsed because the branch below returns.
            String json = (list.length !=0? "a" :"");

            if (!json.isEmpty())
            {
                // The first line of the cached file is the version, the rest are links
                synchronized (MainActivity.class)
                {
                    // Starts at 1 to skip the version line. For example, a file of "5", "u1", "u2"
                    // adds u1 and u2.
                    for(int i=1;i<list.length;++i)
                    {
                        urlList.add(list[i].trim());
                    }
                }
                // Set before the early return; otherwise the waiting thread in onCreate would poll
                // forever.
                isFinished = true;
                return null;
            }

            // Always true at this point, since a non-empty cache returned above.
            if (json.isEmpty())
            {
                // Connect to the URL using java's native library


                BufferedReader reader = null;
                String response = "";

                try
                {
                    URL url = new URL(UniversalConstant.DATA_URL);
                    reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    for (String line; (line = reader.readLine()) != null; )
                    {
                        response += line;
                    }
                    L.d("Loading complete");
                } catch (Exception e)
                {
                    L.d("Error in loading json");
                } finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        } catch (IOException ignored)
                        {
                        }
                    }
                }

                json = response;
                if (!json.isEmpty())
                {
                    try
                    {
                        jsonData = new JSONObject(json);
                        fm.removeFile(UniversalConstant.DATABASE_FILE_NAME);
                        // The version is trimmed before saving, so the updater compares it with
                        // the trimmed JSON value.
                        fm.saveExternalCache(UniversalConstant.DATABASE_FILE_NAME, jsonData.getJSONArray("ver").get(0).toString().trim() + "\n", true);
                        String link = "";
                        JSONArray links = jsonData.getJSONArray("links");
                        for (int i = 0; i < links.length(); ++i)
                        {
                            link += (links.get(i).toString().trim() + "\n");
                        }
                        fm.saveExternalCache(UniversalConstant.DATABASE_FILE_NAME, link, true);
                    } catch (Exception e)
                    {
                        L.d(e.toString());
                        L.d("database save exception 1");
                    }
                }
            }

            // If the download failed, response is empty, json stays empty, and urlList receives nothing
            // from this task.
            if (!json.isEmpty())
            {
                try
                {
                    // Parses the same response again, to add the links in memory after they were
                    // saved to the cache above.
                    jsonData = new JSONObject(json);
                    JSONArray links = jsonData.getJSONArray("links");


                    synchronized (MainActivity.class)
                    {
                        for (int i = 0; i < links.length(); ++i)
                        {
                            urlList.add(links.get(i).toString());
                        }
                    }
                } catch (Exception e)
                {
                }
            }

            L.d("End Thread");

            // Reached after both a successful and a failed download, which releases the helper
            // thread in onCreate either way.
            isFinished = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
        }
    }

    public int getAndroidVersion()
    {
        // Reports the API level of the running device, not the level the app was built against.
        return Build.VERSION.SDK_INT;

    }


}
