/*
 * Tests the memes feed against a folder built per test. That folder holds two 160 px images, one
 * 100 px image and one text file under a .png name, served at version 1. The tests expect each
 * usable image to appear once, in reverse order, with favourites shown as a filled heart. They
 * also cover the MAX_IMAGES limit, pull-to-refresh, refreshes that overlap, the heart writing to
 * fevourite.txt, and sharing and downloading with and without storage permission. The last test
 * covers the settings dialog for an old SDK.
 */
package com.melvalia.memes01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class MemsFragmentTest extends StandInTestBase {
    /**
     * These are the pixels expected at the centre of the heart button's background: the empty
     * heart here, the filled one on the next line.
     */
    private static final int HEART = 0xFFBDBDBD;
    private static final int HEART_FILL = 0xFFE53935;

    /**
     * A fresh temporary folder for each test. The refresh test adds c.png to it while the server
     * is running, since the server lists the folder on every request.
     */
    private File folder;

    /**
     * Serves a.png and b.png (160 px wide), narrow.png (100 px wide) and notimage.png (text). With
     * no url_list.txt, the first feed is b.png, a.png.
     */
    @Before
    public void serveFeed() throws Exception {
        folder = Files.createTempDirectory("feed").toFile();
        // a.png and b.png are copies of the sample's red and green images.
        Files.copy(new File(SAMPLE, "red.png").toPath(), new File(folder, "a.png").toPath());
        Files.copy(new File(SAMPLE, "green.png").toPath(), new File(folder, "b.png").toPath());
        // This image is narrower than the others, and the feed is expected to leave it out.
        Bitmap narrow = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        narrow.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(new File(folder, "narrow.png"))) {
            narrow.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // These bytes decode as no image, so this file must get no row either.
        Files.write(new File(folder, "notimage.png").toPath(), "not an image".getBytes());
        // Replaces the sample server started by the base class. JUnit runs the superclass's
        // @Before first, so this one takes effect before any start().
        serve(folder, "1");
    }

    private MainActivity startFeed() throws Exception {
        MainActivity activity = start();
        waitForLoads("Image complete", 1);
        return activity;
    }

    /**
     * Reads the centre pixel of the heart's background bitmap. It throws ClassCastException if
     * that background is not a BitmapDrawable.
     */
    private static int heartColour(MemsFragment memes, int position) throws Exception {
        ImageButton heart = row(memes, position).itemView.findViewById(R.id.imageButton_heart);
        Bitmap bitmap = ((BitmapDrawable) heart.getBackground()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void feedShowsEachImageOnceReversedWithFavouritesMarked() throws Exception {
        // The cached list has a repeated a.png, plus narrow.png and notimage.png. The expected
        // feed is b then a: the repeat shows once, the order is reversed, and the narrow and
        // non-image files get no row.
        writeCache("url_list.txt", "1", link("a.png"), link("b.png"), link("a.png"), link("narrow.png"), link("notimage.png"));
        // With a.png a favourite, row 1 (a) must show the filled heart and row 0 (b) the empty
        // one.
        writeCache("fevourite.txt", link("a.png"));
        MemsFragment memes = fragment(startFeed(), MemsFragment.class);
        assertEquals(Arrays.asList(link("b.png"), link("a.png")), urls(memes.memesAdapter));
        assertEquals(HEART, heartColour(memes, 0));
        assertEquals(HEART_FILL, heartColour(memes, 1));
        // Two image rows plus the trailing loading row.
        assertEquals(3, list(memes).getAdapter().getItemCount());
        assertNotNull(row(memes, 2).itemView.findViewById(R.id.progressBar_loading));
    }

    @Test
    public void feedStopsAtMaxImagesWithoutTheLoadingRow() throws Exception {
        // With a limit of one image only b.png shows, and the count of 1 shows there is no loading
        // row.
        UniversalConstant.MAX_IMAGES = 1;
        try {
            MemsFragment memes = fragment(startFeed(), MemsFragment.class);
            assertEquals(Collections.singletonList(link("b.png")), urls(memes.memesAdapter));
            assertEquals(1, list(memes).getAdapter().getItemCount());
        } finally {
            // Set back in finally so that a failed assertion does not leave the limit at 1 for
            // later tests.
            UniversalConstant.MAX_IMAGES = 50;
        }
    }

    @Test
    public void pullToRefreshReplacesTheListAndHidesTheSpinnerAfterTwoSeconds() throws Exception {
        MemsFragment memes = fragment(startFeed(), MemsFragment.class);
        assertEquals(Arrays.asList(link("b.png"), link("a.png")), urls(memes.memesAdapter));
        // Adds a third image both to the served folder and to urlList, so the refresh has
        // something new to load.
        Files.copy(new File(SAMPLE, "blue.png").toPath(), new File(folder, "c.png").toPath());
        MainActivity.urlList.add(link("c.png"));
        SwipeRefreshLayout swipe = memes.getView().findViewById(R.id.swipRefresh_home);
        // Puts the spinner into the state a pull gesture leaves it in. The timer starts just
        // before onRefresh so that the 2000 ms minimum can be checked.
        swipe.setRefreshing(true);
        long start = System.currentTimeMillis();
        memes.onRefresh();
        // Log counts build up over the whole test, so the refresh's load is the second "Image
        // complete".
        waitForLoads("Image complete", 2);
        // Compared as sets because the test does not fix the order after a refresh.
        assertEquals(new HashSet<>(Arrays.asList(link("a.png"), link("b.png"), link("c.png"))),
                new HashSet<>(urls(memes.memesAdapter)));
        waitFor(() -> !swipe.isRefreshing());
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void refreshShowsNoRowOfTheLoadsItReplaces() throws Exception {
        // Nothing is waited for after start. Each awaitBackgroundTasks lets loads finish without
        // running the main looper, so the rows of the first load and the first refresh are still
        // queued when the next refresh begins.
        MemsFragment memes = fragment(start(), MemsFragment.class);
        awaitBackgroundTasks();
        memes.refresh();
        awaitBackgroundTasks();
        MainActivity.urlList.remove(link("b.png"));
        memes.refresh();
        awaitBackgroundTasks();
        // Delivers everything queued at once. Only a.png may show, so rows published by the
        // replaced loads must be dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(link("a.png")), urls(memes.memesAdapter));
    }

    @Test
    public void heartAddsTheImageToFavouritesOnce() throws Exception {
        MainActivity activity = startFeed();
        MemsFragment memes = fragment(activity, MemsFragment.class);
        FavouriteFragment favourites = fragment(activity, FavouriteFragment.class);
        // Row 0 is b.png. The tap must write it to fevourite.txt, toast, fill the heart and, after
        // the looper runs, reach the favourites tab.
        tap(memes, 0, R.id.relativeLayout_heart);
        assertEquals(Collections.singletonList(link("b.png")), cacheLines("fevourite.txt"));
        assertEquals("Item added", ShadowToast.getTextOfLatestToast());
        assertEquals(HEART_FILL, heartColour(memes, 0));
        waitFor(() -> urls(favourites.favouriteAdapter).equals(Collections.singletonList(link("b.png"))));

        // A second tap on the same image must only toast "Already exist" and leave the file at one
        // line.
        tap(memes, 0, R.id.relativeLayout_heart);
        assertEquals("Already exist", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cacheLines("fevourite.txt").size());
    }

    @Test
    public void afterRecreationTheHeartReloadsTheShownFavourites() throws Exception {
        // The activity is built through a controller so that it can be recreated. The new
        // activity's feed is the second "Image complete" of the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoads("Image complete", 1);
        MainActivity activity = controller.recreate().get();
        waitForLoads("Image complete", 2);
        // The heart is tapped in the recreated activity, and its own favourites fragment must show
        // b.png.
        tap(fragment(activity, MemsFragment.class), 0, R.id.relativeLayout_heart);
        FavouriteFragment favourites = fragment(activity, FavouriteFragment.class);
        waitFor(() -> urls(favourites.favouriteAdapter).equals(Collections.singletonList(link("b.png"))));
    }

    @Test
    public void shareAsksForPermissionFirstThenSharesTheSavedImage() throws Exception {
        MainActivity activity = startFeed();
        MemsFragment memes = fragment(activity, MemsFragment.class);
        tap(memes, 0, R.id.relativeLayout_share);
        // Without a grant, the tap must request the storage permission instead of sharing.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Robolectric records the permission request as a started activity. The next
        // getNextStartedActivity call is then null, so no share chooser was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once storage is granted, the same tap must go on to share.
        grantStorage(activity);
        tap(memes, 0, R.id.relativeLayout_share);
        assertSharedImage(activity);
    }

    @Test
    public void downloadEnqueuesTheImage() throws Exception {
        MainActivity activity = startFeed();
        grantStorage(activity);
        tap(fragment(activity, MemsFragment.class), 0, R.id.relativeLayout_download);
        assertDownloadRequested(activity, link("b.png"), "b.png");
    }

    @Test
    public void oldAndroidSendsToTheSettingsPageInstead() throws Exception {
        MainActivity activity = startFeed();
        // The SDK code is changed after start, so only the tap sees it. At 22, below API 23, where
        // runtime permissions begin, a non-cancelable dialog is expected instead of a permission
        // request.
        UniversalConstant.SDK_CODE = 22;
        tap(fragment(activity, MemsFragment.class), 0, R.id.relativeLayout_share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button's click queued. That work must open this package's app
        // details page in Settings.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "com.melvalia.memes01", null), settings.getData());
    }
}
