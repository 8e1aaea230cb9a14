/*
 * Base of the Robolectric tests. Before each test it starts a local HTTP server over stubs/sample
 * at version 1 and points UniversalConstant's data, status and net-check URLs at it. Subclasses
 * may call serve again before start() to change the folder or version. The helpers then drive the
 * main looper, wait on AsyncTask's pool, find fragments and RecyclerView rows, read adapter URLs
 * by reflection, and check the share intents and download requests the app leaves. settle() ends
 * each test only after background tasks are done.
 */
package com.melvalia.memes01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs MainActivity as the app joins it, its settings pointed at a stand-in server on this machine.
 * Servers are left running, so tasks of an earlier test never wait for a network that is gone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StandInTestBase {
    /**
     * This path resolves against the working directory, so the sample is found only when tests run
     * from the folder that holds stubs.
     */
    protected static final File SAMPLE = new File("stubs/sample");
    /**
     * Holds the latest server. serve() replaces this field without stopping the previous server,
     * and link() always uses the current one.
     */
    protected StandInServer server;

    @Before
    public void serveSample() throws IOException {
        serve(SAMPLE, "1");
    }

    /** Lets this test's background work end (UpdateDatabase starts 500 ms after the loader), so none reaches the next. */
    @After
    public void settle() throws InterruptedException {
        // The sleep comes first because a task that starts 500 ms after the loader is not yet
        // active at the end of the test and would pass a zero count. 600 ms covers that delay,
        // then the active count must drop to 0.
        Thread.sleep(600);
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    protected void serve(File folder, String version) throws IOException {
        // Every server binds a free port, so each one has its own base. Links from earlier servers
        // still answer because those servers keep running.
        server = new StandInServer(folder, version);
        // These are static fields. A test that points one elsewhere, such as LinkListTest's
        // STATUS_URL, does it after serve and before start().
        UniversalConstant.DATA_URL = server.base + "/data.json";
        UniversalConstant.STATUS_URL = server.base + "/status.txt";
        UniversalConstant.NET_CHECK_URL = server.base + "/net-check";
    }

    protected String link(String name) {
        // For example, link("red.png") gives base + "/files/red.png". The name is not URL-encoded
        // here, although the server encodes the names it lists, so the two match only for names
        // with no character that needs escaping.
        return server.base + "/files/" + name;
    }

    protected static File cacheFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
    }

    protected static void writeCache(String name, String... lines) throws IOException {
        // Creates or truncates the file and writes each argument as one line followed by a line
        // separator. For example, writeCache("url_list.txt", "1", x) gives the version line, then
        // x.
        Files.write(cacheFile(name).toPath(), Arrays.asList(lines));
    }

    protected static List<String> cacheLines(String name) throws IOException {
        // Throws NoSuchFileException when the file is absent. Tests that expect no file use
        // cacheFile(...).exists() or length() instead.
        return Files.readAllLines(cacheFile(name).toPath());
    }

    protected static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so the views exist
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the main looper and the background tasks run until condition holds, 20 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of real time, and running out fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping gives background threads real time to run. idleFor then moves the main
            // looper's clock on 20 ms and runs what falls due, so a post delayed 2 s runs after
            // about 100 rounds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // One more slice after the condition holds, so work posted along with whatever satisfied
        // the condition runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits, without running the main looper, until no background task runs: rows they published are not shown yet. */
    protected static void awaitBackgroundTasks() throws InterruptedException {
        do {
            // Sleeps before the first check, so a task submitted just before this call has time to
            // become active and is not missed.
            Thread.sleep(100);
        } while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0);
    }

    /** Waits until a load of the memes feed (or of the favourites) has logged its end n times. */
    protected static void waitForLoads(String endLog, int n) throws InterruptedException {
        // ShadowLog keeps every entry of the current test, so the count is cumulative: a second
        // load of the same kind needs n = 2.
        waitFor(() -> ShadowLog.getLogsForTag("#aa#").stream().filter(l -> l.msg.equals(endLog)).count() >= n);
    }

    protected static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Fails the test, rather than returning null, when the activity holds no fragment of that
        // class.
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static RecyclerView list(Fragment fragment) {
        // Both tabs' layouts use the id recyclerView_memes, so this also finds the favourites
        // list.
        return fragment.getView().findViewById(R.id.recyclerView_memes);
    }

    /** The row at position, scrolled into view and laid out. */
    protected static RecyclerView.ViewHolder row(Fragment fragment, int position) throws InterruptedException {
        RecyclerView list = list(fragment);
        // Scrolling only asks for a layout. The holder exists once the main looper has run the
        // layout pass, which waitFor drives.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The URLs of an adapter's image rows, in order. */
    protected static List<String> urls(RecyclerView.Adapter<?> adapter) {
        try {
            // Reads the private field "images" and each element's "url" by name. Renaming either
            // field makes every caller fail with an AssertionError.
            Field images = adapter.getClass().getDeclaredField("images");
            images.setAccessible(true);
            List<String> urls = new ArrayList<>();
            // Iterates a copy of the adapter's list instead of the live list.
            for (Object image : new ArrayList<>((List<?>) images.get(adapter))) {
                Field url = image.getClass().getDeclaredField("url");
                url.setAccessible(true);
                urls.add((String) url.get(image));
            }
            return urls;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps an action area of the row at position. */
    protected static void tap(Fragment fragment, int position, int area) throws InterruptedException {
        // performClick runs the row's listener on the test thread, and anything it posts waits
        // until the caller runs the looper.
        row(fragment, position).itemView.findViewById(area).performClick();
    }

    protected static void grantStorage(MainActivity activity) {
        // Grants both storage permissions on the application, so the app's permission checks pass
        // and no request dialog is started.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The share chooser the activity started carries ACTION_SEND image/* with a MediaStore image URI. */
    protected static void assertSharedImage(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so the chooser must be the next
        // activity started since the last such call.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    /** One DownloadManager request for link into Downloads/mems, titled and named after its last part. */
    protected static void assertDownloadRequested(MainActivity activity, String link, String name) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The count covers every request in this test, so exactly one download tap is expected.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(link, request.getUri().toString());
        assertEquals(name, request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Download/mems/" + name));
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
    }
}
