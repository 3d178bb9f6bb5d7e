/*
 * Checks that WebViewActivity opens the bundled guide page of the saved language, hides the ad
 * view and sends a script call when a page finishes. The JavaScript bridge is driven directly: it
 * starts login, switches language by restarting the activity, shows toasts and passes page names
 * to the analytics tracker. The connectivity check alerts only when nothing answers on the
 * app_host port, and the WebViewClient sends outside links to other apps, loads bundled asset
 * pages in place and swallows everything else.
 */
package tj.agroinform.technokarta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.Tracker;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The language is committed before the activity is built so its creation reads it; null keeps
     * whatever is stored, such as the value changeLanguage saved earlier in the same test.
     */
    private WebViewActivity start(String lang) {
        if (lang != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", lang).commit();
        }
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String loaded(WebViewActivity activity) {
        return shadowOf(activity.mwebView).getLastLoadedUrl();
    }

    @Test
    public void opensGuidePageOfSavedLanguage() {
        // With no saved language the Russian page is opened.
        WebViewActivity activity = start(null);
        assertEquals("file:///android_asset/pchelovodstvo/ru/index.html", loaded(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // Finishing the page makes the activity load a javascript: call passing '0.0.87' to the
        // page.
        shadowOf(activity.mwebView).getWebViewClient().onPageFinished(activity.mwebView, loaded(activity));
        assertEquals("javascript:callFromActivity('0.0.87')", loaded(activity));

        Tracker tracker = ((AnalyticsApplication) activity.getApplication()).getDefaultTracker();
        activity.new WebAppInterface(activity).sendPageNameGoogleAnalytics("ru/index");
        // The page name passed to the bridge must appear as the "&cd" field of the tracker's
        // latest hit.
        assertEquals("ru/index", tracker.hits.get(tracker.hits.size() - 1).get("&cd"));

        assertEquals("file:///android_asset/pchelovodstvo/en/index.html", loaded(start("en")));
        // the app saves Kyrgyz as "ky"
        assertEquals("file:///android_asset/pchelovodstvo/kg/index.html", loaded(start("ky")));
    }

    @Test
    public void bridgeOpensLoginChangesLanguageAndShowsToast() {
        WebViewActivity activity = start(null);
        WebViewActivity.WebAppInterface bridge = activity.new WebAppInterface(activity);
        // Opening the main app starts LoginActivity and finishes the guide screen.
        bridge.showTexkarta();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = start(null);
        // Saves the language and restarts WebViewActivity, so the next start(null) opens the Tajik
        // page.
        activity.new WebAppInterface(activity).changeLanguage("tj");
        assertEquals("tj", PreferenceManager.getDefaultSharedPreferences(activity).getString("lang", ""));
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("file:///android_asset/pchelovodstvo/tj/index.html", loaded(start(null)));

        // The bridge of the first, already finished activity can still show a toast.
        bridge.showToast("Привет");
        assertEquals("Привет", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The check does not report at once: the sleep lets it finish and idle() then runs the result
     * it posted to the main thread.
     */
    private AlertDialog checkInternet(WebViewActivity activity) throws InterruptedException {
        activity.new WebAppInterface(activity).checkInternet();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkInternetAlertsOnlyWithoutServer() throws Exception {
        WebViewActivity activity = start(null);
        MockWebServer server = new MockWebServer();
        // Any HTTP answer, even a 404, counts as reachable, so no alert is shown.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start(Uri.parse(activity.getString(R.string.app_host)).getPort());
        try {
            assertNull(checkInternet(activity));
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
        // After shutdown nothing listens on the port, so the same check must show an alert.
        AlertDialog alert = checkInternet(activity);
        assertNotNull(alert);
        assertTrue(alert.isShowing());
    }

    @Test
    public void linksGoOutLoadInPlaceOrAreRefusedAndBackWalksHistory() {
        WebViewActivity activity = start(null);
        WebViewClient client = shadowOf(activity.mwebView).getWebViewClient();
        // External web, tel and mailto links are consumed and handed to another app as ACTION_VIEW
        // of the same URL.
        for (String url : new String[] {"https://example.org/", "tel:+992900000000", "mailto:a@b.tj"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.mwebView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // Now a start with no app to handle it fails, and the client answers with a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.mwebView, "tel:+992900000000"));
        assertNotNull(ShadowToast.getLatestToast());
        String page = "file:///android_asset/pchelovodstvo/en/index.html";
        assertTrue(client.shouldOverrideUrlLoading(activity.mwebView, page));
        assertEquals(page, loaded(activity));
        // Outside files, an asset path that climbs out with "..", and other schemes are consumed
        // without loading anything or starting an activity.
        for (String url : new String[] {"file:///data/data/secret.html", "file:///android_asset/../x.html", "ftp://example.org/"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.mwebView, url));
            assertEquals(page, loaded(activity));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        // With history, Back steps the page back once and keeps the activity open.
        shadowOf(activity.mwebView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.mwebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
