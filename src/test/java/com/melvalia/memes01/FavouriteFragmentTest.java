/*
 * Tests the favourites tab. A fevourite.txt of two links is written into the app's cache before
 * MainActivity starts. The tests wait for the load to log "Favourite complete", then check the
 * rows, deleting, sharing and downloading.
 */
package com.melvalia.memes01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class FavouriteFragmentTest extends StandInTestBase {

    /**
     * Writes the file before start() so that the first favourites load reads both links. It then
     * waits for one "Favourite complete" log, so the adapter holds red then green when the caller
     * looks.
     */
    private MainActivity startWithFavourites() throws Exception {
        writeCache("fevourite.txt", link("red.png"), link("green.png"));
        MainActivity activity = start();
        waitForLoads("Favourite complete", 1);
        return activity;
    }

    @Test
    public void favouritesTabShowsARowPerFavouriteThenTheLoadingRow() throws Exception {
        FavouriteFragment favourites = fragment(startWithFavourites(), FavouriteFragment.class);
        assertEquals(Arrays.asList(link("red.png"), link("green.png")), urls(favourites.favouriteAdapter));
        // Two image rows plus one trailing loading row make 3, so position 2 is the loading row.
        assertEquals(3, list(favourites).getAdapter().getItemCount());
        assertNotNull(row(favourites, 2).itemView.findViewById(R.id.progressBar_loading));
    }

    @Test
    public void favouritesAddedDuringALoadShowEachRowOnce() throws Exception {
        writeCache("fevourite.txt", link("red.png"), link("green.png"));
        // This test does not wait for the first load. Both notifications arrive while that load
        // may still be running.
        MainActivity activity = start();
        activity.notifyAddedToFebourite();
        activity.notifyAddedToFebourite();
        // All loads finish before the main looper runs, so their rows are delivered together by
        // the idle below. Two rows, not four, means each favourite appears once however the loads
        // overlap.
        awaitBackgroundTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(link("red.png"), link("green.png")),
                urls(fragment(activity, FavouriteFragment.class).favouriteAdapter));
    }

    @Test
    public void deleteRewritesTheFileAndRemovesTheRow() throws Exception {
        FavouriteFragment favourites = fragment(startWithFavourites(), FavouriteFragment.class);
        // Deleting row 0 (red) must rewrite the file without it, drop the row and toast "Deleted".
        tap(favourites, 0, R.id.relativeLayout_delete);
        assertEquals(Collections.singletonList(link("green.png")), cacheLines("fevourite.txt"));
        assertEquals(Collections.singletonList(link("green.png")), urls(favourites.favouriteAdapter));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        // Green has moved up to row 0. Deleting it leaves an empty file and only the loading row
        // (count 1).
        tap(favourites, 0, R.id.relativeLayout_delete);
        assertEquals(0, cacheFile("fevourite.txt").length());
        assertEquals(1, list(favourites).getAdapter().getItemCount());
    }

    @Test
    public void shareSendsTheSavedImage() throws Exception {
        MainActivity activity = startWithFavourites();
        // Storage is granted first, so the tap goes straight to sharing instead of asking for
        // permission.
        grantStorage(activity);
        tap(fragment(activity, FavouriteFragment.class), 1, R.id.relativeLayout_share);
        assertSharedImage(activity);
    }

    @Test
    public void downloadEnqueuesTheImage() throws Exception {
        MainActivity activity = startWithFavourites();
        grantStorage(activity);
        tap(fragment(activity, FavouriteFragment.class), 1, R.id.relativeLayout_download);
        // Row 1 is green.png, so the request should be titled and named after it.
        assertDownloadRequested(activity, link("green.png"), "green.png");
    }
}
