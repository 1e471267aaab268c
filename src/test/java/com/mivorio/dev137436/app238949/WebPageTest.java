/*
 * Exercises the WebView page Custompage463151: where its links go, downloads, the refresh item and
 * the back key. openFromHome runs before each test and keeps the page, its WebView and the
 * WebViewClient that the page registered on it. Tests call the client's callbacks and the download
 * listener directly, then check the result through started(). started() takes the next intent the
 * app started, so a null result proves nothing more was started. checkActivities(true) makes
 * startActivity throw for intents no installed activity resolves, and the tests then expect the
 * app's toasts. install() adds a viewer so that such an intent can resolve.
 */
package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web page, opened from the home page: its content, its links, downloads, refresh and back.
 * The WebView is Robolectric's stand-in, so the test plays the device's part: it hands links to
 * the page's WebViewClient and reports page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    static final String ASSETS = "file:///android_asset/Custompage463151";

    private final AndroidHost host = new AndroidHost();
    private Custompage463151 page;
    private WebView web;
    private WebViewClient client;

    @Before
    public void openFromHome() {
        // The cast fails the setup if the home entry opens any other activity.
        page = (Custompage463151) host.open("Custompage463151").get();
        web = page.findViewById(R.id.webView1);
        // Calling this client's methods plays the WebView's part in navigation.
        client = shadowOf(web).getWebViewClient();
    }

    /** Installs an app that takes ACTION_VIEW links of the scheme. */
    static void install(String scheme) {
        // Each scheme gets its own component name, so viewers for different schemes don't share
        // filters.
        ComponentName viewer = new ComponentName("org.example." + scheme, "org.example.Viewer");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents given to startActivity resolve only to filters that list
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter has a scheme but no MIME type, so it matches an intent that carries only a
        // URL, not one that also carries a type.
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    private Intent started() {
        // Each call removes the oldest intent not yet taken, and gives null when none is left.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void homeEntryShowsTheShippedPage() throws IOException {
        assertEquals(page.getString(R.string.Custompage463151_webview_content), shadowOf(web).getLastLoadedUrl());
        assertEquals(ASSETS + "/index.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws IOException, failing the test, if index.html isn't shipped.
        page.getAssets().open("Custompage463151/index.html").close();
    }

    @Test
    public void internalLinksOpenThePagesTheyName() throws IOException {
        // True means the client handled the link itself instead of letting the WebView load it.
        // For mivorio links the host names the screen to open and the path names the asset page in
        // it.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Custompage463151/page2.html"));
        Activity second = host.follow().get();
        assertEquals(ASSETS + "/page2.html", shadowOf((WebView) second.findViewById(R.id.webView1)).getLastLoadedUrl());
        page.getAssets().open("Custompage463151/page2.html").close();

        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Radio87614"));
        assertEquals(Radio87614.class.getName(), started().getComponent().getClassName());

        // An unknown screen name starts nothing and shows a toast that includes the URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://NoSuchPage"));
        assertNull(started());
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksLeaveByTheirScheme() {
        // A tel link opens the dialer rather than calling. Spaces, dashes and dots are dropped, so
        // "+1-202 555.0199" becomes "+12025550199".
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+1-202 555.0199"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+12025550199", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(web, "HTTP://LocalHost:8765/Page?q=A"));
        Intent web2 = started();
        assertEquals(Intent.ACTION_VIEW, web2.getAction());
        assertEquals("http://localhost:8765/Page?q=A", web2.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.youtube://jNQXAC9IVRw"));
        assertEquals("vnd.youtube:jNQXAC9IVRw", started().getDataString());

        // The page's own asset pages stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, ASSETS + "/page2.html"));
        assertNull(started());

        // On a device without a mail app.
        shadowOf(host.app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:someone@example.com"));
        assertNull(started());
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsGoToAnAppThatTakesThem() {
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        String song = AndroidHost.BASE + "/song.wav";
        // The arguments are the URL, user agent, content disposition, MIME type and length. The
        // first attempt offers the URL together with its type.
        downloads.onDownloadStart(song, "", "attachment", "audio/wav", 100);
        Intent player = started();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(song, player.getDataString());
        assertEquals("audio/wav", player.getType());

        // No app takes it, then a browser that takes the link but not its type.
        shadowOf(host.app).checkActivities(true);
        downloads.onDownloadStart(song, "", "attachment", "audio/wav", 100);
        assertNull(started());
        assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        // The http viewer matches only an intent without a type, so the intent that finally starts
        // has the URL and a null type.
        install("http");
        downloads.onDownloadStart(song, "", "attachment", "audio/wav", 100);
        Intent browser = started();
        assertEquals(song, browser.getDataString());
        assertNull(browser.getType());
    }

    @Test
    public void refreshReloadsAndSpinsWhileAPageLoads() {
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        // While a page loads, the refresh item's action view is expanded and shown as a spinner.
        // It collapses when loading finishes.
        client.onPageStarted(web, ASSETS + "/index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView().isShown());
        client.onPageFinished(web, ASSETS + "/index.html");
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        // A click on refresh reloads the WebView exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageHistoryThenHome() {
        // The WebView shadow doesn't turn loads into history, so the test pushes the start page
        // and, after the client lets page2 load, the second page.
        shadowOf(web).pushEntryToHistory(ASSETS + "/index.html");
        assertFalse(client.shouldOverrideUrlLoading(web, ASSETS + "/page2.html"));
        shadowOf(web).pushEntryToHistory(ASSETS + "/page2.html");

        pressBack();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(ASSETS + "/index.html", web.getOriginalUrl());
        assertFalse(page.isFinishing());

        pressBack();
        // With one history entry left, back doesn't go back again. It finishes the page, and no
        // other activity is started.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isFinishing());
        assertNull(started());
    }

    private void pressBack() {
        // A full press, key down then key up, is sent to the page.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle();
    }
}
