/*
 * Holds settings shared across the app: paths filled by init, the image cap, file names, remote
 * addresses and a connectivity probe. init must run with an activity before the cache directories
 * or DOWNLOAD_LOCATION are read, because they stay null until then. netIsAvailable blocks on
 * network I/O, so the image loader calls it from its worker thread.
 */
package com.melvalia.memes01;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UniversalConstant {
    public static File INTERNAL_CACHE;
    public static String DOWNLOAD_LOCATION;

    public static int SDK_CODE;
    public static File EXTERNAL_CACHE;

    /**
     * Caps the images one load accepts and the adapter's row count; it is not final, so it can be
     * changed at run time.
     */
    public static int MAX_IMAGES = 50;
    public static final String DATABASE_FILE_NAME = "url_list.txt";
    public static final String FEVOUTITE_DATA_FILE = "fevourite.txt";

    public static final String APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public static final String BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String INTERSTITIAL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public static String DATA_URL = "https://memes-data.example/data.json";
    public static String STATUS_URL = "https://app-status.example/status.txt";
    public static String NET_CHECK_URL = "http://www.google.com";

    public static void init(Activity activity) {
        INTERNAL_CACHE = activity.getCacheDir();
        EXTERNAL_CACHE = activity.getExternalCacheDir();
        // A folder under the public Downloads directory: Android 10 and later take only a standard
        // directory as the base of a download.
        DOWNLOAD_LOCATION = "mems";
    }

    /**
     * Returns true only if connecting to NET_CHECK_URL and opening its response both succeed; any
     * IOException gives false, while a malformed address is rethrown unchecked.
     */
    public static boolean netIsAvailable() {
        try {
            final URL url = new URL(NET_CHECK_URL);
            final URLConnection conn = url.openConnection();
            conn.connect();
            conn.getInputStream().close();
            return true;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            return false;
        }
    }
}
