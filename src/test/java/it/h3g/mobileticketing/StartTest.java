/*
 * Two Robolectric tests of the splash screen. On a first start the splash loads the privacy page,
 * ignores Accept until that page has loaded, then opens MainActivity showing the bundled home and
 * finishes itself. With privacy already checked and the backend unreachable, pressing back during
 * the splash starts no activity. pageLoaded plays the web engine's part by firing the
 * page-finished callback.
 */
package it.h3g.mobileticketing;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @After
    public void tearDown() {
        AppHost.restoreBackend(null);
    }

    /** The web engine's part: the page has loaded. */
    static void pageLoaded(WebView wv) {
        // Hands the client the URL last loaded, as an engine would when it finishes that page.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void firstStartShowsPrivacyThenHomeMenuFromBundledData() {
        SplashActivity splash = (SplashActivity) AppHost.start(0);
        WebView wv = splash.findViewById(R.id.wv);
        assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("privacy.html"));

        // Accept does nothing before the page has loaded.
        splash.findViewById(R.id.b_accept_privacy).performClick();
        // Gives any delayed start time to run, so the null that follows shows the click was
        // ignored and not merely pending.
        AppHost.idle(800);
        assertNull(shadowOf(splash).getNextStartedActivity());

        pageLoaded(wv);
        splash.findViewById(R.id.b_accept_privacy).performClick();
        // A lambda can only use an effectively final local, so this one-element array carries the
        // followed activity out of waitFor's condition.
        Activity[] main = {null};
        assertTrue(AppHost.waitFor(() -> (main[0] = AppHost.follow()) != null));
        assertTrue(main[0] instanceof MainActivity);
        // The result is not asserted; the counts below then check the header list.
        AppHost.waitFor(() -> main[0].findViewById(R.id.rv_header) != null);

        // The bundled home: one banner element of two cards, seven buttons.
        assertEquals(2, ((RecyclerView) main[0].findViewById(R.id.rv_header)).getAdapter().getItemCount());
        assertEquals(7, ((RecyclerView) main[0].findViewById(R.id.rv)).getAdapter().getItemCount());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backWithinTheSplashDelayStartsNothing() throws Exception {
        AppHost.backendUnreachable();
        // With privacy_checked set, the splash does not wait on the privacy page.
        RuntimeEnvironment.getApplication().getSharedPreferences("3Mobility", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_checked", true).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Idles well past the splash's wait, so a start queued before back would show up in
        // follow().
        AppHost.idle(1500);
        assertNull(AppHost.follow());
    }
}
