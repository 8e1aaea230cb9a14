/*
 * Tests how MainActivity builds MainActivity.urlList. It downloads data.json, caches the links in
 * url_list.txt with the version on the first line, and rewrites that file only when the served
 * version differs. The last two tests cover the status URL: a "0" answer finishes the activity, a
 * failed request leaves it running.
 */
package com.melvalia.memes01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class LinkListTest extends StandInTestBase {

    /**
     * These are the links of the sample folder in name order, which is how the server lists them.
     */
    private List<String> served() {
        return Arrays.asList(link("blue.png"), link("green.png"), link("red.png"), link("yellow.png"));
    }

    @Test
    public void firstLaunchDownloadsAndCachesTheLinks() throws Exception {
        assertFalse(cacheFile("url_list.txt").exists());
        start();
        waitFor(() -> MainActivity.urlList.size() == 4);
        assertTrue(MainActivity.urlList.containsAll(served()));
        assertEquals("1", cacheLines("url_list.txt").get(0));
        assertEquals(served(), cacheLines("url_list.txt").subList(1, 5));
    }

    @Test
    public void laterLaunchReadsTheCacheThenUpdatesItWhenTheVersionDiffers() throws Exception {
        // A server at version "2" against a cache at "1": the cached old link must still reach
        // urlList, and the file must be rewritten with version 2.
        serve(SAMPLE, "2");
        writeCache("url_list.txt", "1", link("old.png"));
        start();
        waitFor(() -> MainActivity.urlList.containsAll(served()));
        assertTrue(MainActivity.urlList.contains(link("old.png")));
        assertEquals("2", cacheLines("url_list.txt").get(0));
        assertEquals(served(), cacheLines("url_list.txt").subList(1, 5));
    }

    @Test
    public void laterLaunchLeavesTheCacheWhenTheVersionIsTheSame() throws Exception {
        // With the version equal, the file stays exactly as written, although urlList also gains
        // the served links.
        writeCache("url_list.txt", "1", link("red.png"));
        start();
        waitFor(() -> MainActivity.urlList.containsAll(served()));
        assertEquals(Arrays.asList("1", link("red.png")), cacheLines("url_list.txt"));
    }

    @Test
    public void statusZeroFinishesTheActivityAfterEightSeconds() throws Exception {
        MainActivity activity = start();
        // After 6 s of real time the activity must not be finishing yet. waitFor then allows up to
        // 20 s more for it to finish.
        Thread.sleep(6000);
        assertFalse(activity.isFinishing());
        waitFor(activity::isFinishing);
    }

    @Test
    public void statusNetworkErrorLeavesTheActivityRunning() throws Exception {
        // No server context matches /missing.txt, so the status request gets a 404 instead of "0".
        UniversalConstant.STATUS_URL = server.base + "/missing.txt";
        MainActivity activity = start();
        // 9 s is past the 8 s after which a "0" answer would have finished the activity.
        Thread.sleep(9000);
        assertFalse(activity.isFinishing());
    }
}
