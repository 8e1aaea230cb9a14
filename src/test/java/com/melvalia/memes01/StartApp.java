/*
 * Runs as a JUnit test so that Robolectric supplies the Android runtime. It replaces the base
 * class's server with one over the folder and version given as system properties, then prints each
 * tab's adapter URLs and draws the window into a PNG.
 */
package com.melvalia.memes01;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: plays the host's part for `mvn test -Dtest=StartApp`. It serves
 * -Dmemes.folder (stubs/sample by default) at version -Dmemes.version (1), opens MainActivity, waits
 * for the memes feed, prints the rows of each tab and writes target/screenshot.png.
 */
public class StartApp extends StandInTestBase {

    @Test
    public void run() throws Exception {
        // The server started by serveSample is stopped here, since this run replaces it and
        // nothing else uses it.
        server.stop();
        serve(new File(System.getProperty("memes.folder", SAMPLE.getPath())), System.getProperty("memes.version", "1"));
        MainActivity activity = start();
        waitForLoads("Image complete", 1);
        // Both loads must have logged once, so that both tabs have their rows before printing.
        waitForLoads("Favourite complete", 1);
        System.out.println("Memes tab:");
        for (String url : urls(fragment(activity, MemsFragment.class).memesAdapter)) {
            System.out.println("  " + url);
        }
        System.out.println("Favourites tab:");
        for (String url : urls(fragment(activity, FavouriteFragment.class).favouriteAdapter)) {
            System.out.println("  " + url);
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view was laid out by setup(), so its size is the window's. NATIVE graphics
        // mode on the base class lets draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory and needs an existing target folder.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
