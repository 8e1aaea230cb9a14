/*
 * Tests MainActivity's shell and ad wiring. The two tabs and the ViewPager must follow each other,
 * the banner and interstitial must log their calls, and a second back press exits only within 2 s.
 * The last test drives AManager's listener callbacks by hand against a banner that only counts its
 * load requests.
 */
package com.melvalia.memes01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends StandInTestBase {

    @Test
    public void startShowsAdsAndTwoTabsThatMoveWithThePager() throws Exception {
        MainActivity activity = start();
        // Runs what is queued on the main looper, such as the posted ad-loaded reports, before the
        // logs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(2, tabs.getTabCount());

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Only the fragment of the selected page should have its user-visible hint set.
        assertTrue(fragment(activity, FavouriteFragment.class).getUserVisibleHint());
        assertFalse(fragment(activity, MemsFragment.class).getUserVisibleHint());

        // Moving the pager by code must select the matching tab, the reverse of the click above.
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());

        assertTrue(ShadowLog.getLogsForTag("#aa#").stream().anyMatch(l -> l.msg.equals("Onload ads")));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.equals("show called")));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = start();
        // The first press only toasts. No looper time passes before the second press, so the
        // second falls inside the 2 s window and finishes the activity.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsStartsOver() {
        MainActivity activity = start();
        activity.onBackPressed();
        // Advances the main looper 2001 ms, just past the 2000 ms window. The second press then
        // counts as a first press again: a second toast, and no finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    /**
     * Overrides loadAd so that nothing is posted and no callback runs back into AManager. The
     * counter then equals exactly the number of requests AManager made.
     */
    private static class CountingAdView extends AdView {
        int requests;

        CountingAdView(Context context) {
            super(context, null);
        }

        @Override
        public void loadAd(AdRequest adRequest) {
            requests++;
        }
    }

    @Test
    public void bannerRequestsAgainAfterFailureOpenAndClose() {
        CountingAdView banner = new CountingAdView(RuntimeEnvironment.getApplication());
        // The banner is passed straight to AManager, so no activity is needed.
        AManager aManager = new AManager(banner);
        aManager.onAdLoaded();
        aManager.onAdLeftApplication();
        // Neither a load nor leaving the app may trigger a new request.
        assertEquals(0, banner.requests);
        aManager.onAdFailedToLoad(0);
        aManager.onAdOpened();
        aManager.onAdClosed();
        // A failure, an open and a close each request once, so the count is 3.
        assertEquals(3, banner.requests);
    }
}
