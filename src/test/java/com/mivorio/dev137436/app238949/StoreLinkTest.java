/*
 * Taps the home page's Market41967 entry through AndroidHost and checks the VIEW link it starts
 * for different manufacturers. The tests expect a web link first, and the app link for a scheme
 * once WebPageTest.install has run for it. withSublink gives Market41967 a context whose resources
 * return another sublink, to cover a link that names no app.
 */
package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page's store entry (Market41967) opens the app's store page.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String APP = "com.mivorio.dev137436.app238949";

    private final AndroidHost host = new AndroidHost();

    /** Taps the store entry on a freshly started home page; returns the link the app opened. */
    private String tapStore() {
        host.tap("Market41967");
        // Taking the intent off the queue leaves each tapStore reading only the intent of its own
        // tap.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void storeEntryOpensTheStoreAppOrItsWebPage() {
        assertEquals("http://play.google.com/store/apps/details?id=" + APP, tapStore());
        WebPageTest.install("market");
        assertEquals("market://details?id=" + APP, tapStore());
    }

    @Test
    public void amazonAndAlternateStoreDevicesGetTheirStores() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + APP, tapStore());
        WebPageTest.install("amzn");
        assertEquals("amzn://apps/android?p=" + APP, tapStore());

        // A link that names no app has no Amazon id.
        new Market41967().runIntent(withSublink("search?q=radio"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(host.app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("appmarket://details?id=" + APP, tapStore());
    }

    /** The app with another store link in its resources. */
    private Context withSublink(final String sublink) {
        Resources real = host.app.getResources();
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the sublink id is answered here; every other id falls through to the real
                // resources.
                return id == R.string.Market41967_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(host.app) {
            @Override
            public Context getApplicationContext() {
                // Returns itself, so code asking for the application context still gets the
                // altered resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
