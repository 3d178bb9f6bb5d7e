/*
 * Shows bundled HTML pages from the app assets in a WebView. The asset language folder is chosen
 * from the language saved in the default preferences. Pages reach the app through the object
 * registered as "Android": they can log screen views, show toasts, open the login screen, switch
 * language, which restarts this screen, and ask for a connection check. Link handling sends web,
 * phone and mail links to other apps, loads asset pages in place and ignores everything else. An
 * ad banner shows only once an ad has loaded, and the back key walks the WebView history before
 * leaving.
 */
package tj.agroinform.technokarta;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Asset folder for the current language, set once in onCreate. Every start page is BASE_URL +
     * "/index.html".
     */
    String BASE_URL = "";
    SharedPreferences sPref;
    public String TAG_LANG = "lang";
    WebView mwebView;
    String verName;

    private AdView mAdView;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        sPref = getPreferences(MODE_PRIVATE);

        // Set Language
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getBaseContext().getResources().getConfiguration();
        // A missing or empty saved value falls to the default case, so the Russian pages are used.
        // "kg" and "ky" both map to the kg folder.
        String lang = prefs.getString(TAG_LANG, "");
        switch (lang) {
            case "kg":
            case "ky": {
                BASE_URL = "file:///android_asset/pchelovodstvo/kg";
                break;
            }
            case "ru": {
                BASE_URL = "file:///android_asset/pchelovodstvo/ru";
                break;
            }
            case "en": {
                BASE_URL = "file:///android_asset/pchelovodstvo/en";
                break;
            }
            case "tj": {
                BASE_URL = "file:///android_asset/pchelovodstvo/tj";
                break;
            }
            default: {
                BASE_URL = "file:///android_asset/pchelovodstvo/ru";
                break;
            }
        }

        // Set Views
        setContentView(R.layout.activity_webview);

        // Add Ad Banner
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Get the shared global Tracker instance.
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        // dispatch analytics hits every 24hr
        GoogleAnalytics mGA = GoogleAnalytics.getInstance(this);
        mGA.setLocalDispatchPeriod(86400);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner is shown or hidden by its load result, so a failed ad leaves no empty space.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mAdView.setVisibility(View.GONE);
            }
        });

        mwebView = findViewById(R.id.webview);

        // webview
        mwebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mwebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mwebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Pages call these methods as, for example, Android.showToast("text").
        mwebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        mwebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After every finished page load the app calls the page's callFromActivity
                // function with this string, so each page that wants the value has to define that
                // function.
                verName = "0.0.87";
                mwebView.loadUrl("javascript:callFromActivity('" + verName + "')");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web, phone and mail links are handed to other apps via ACTION_VIEW. Returning
                // true keeps the WebView from loading them itself. With no app for the link, a
                // toast tells so.
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebViewActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // The WebView reloads its current page after the link has been handed off.
                    view.reload();
                    return true;
                } else if (isAssetUrl(url)) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return true;
                }
            }
        });
        // A recreated screen gets back its pages and history, as saved in onSaveInstanceState.
        if (savedInstanceState == null || mwebView.restoreState(savedInstanceState) == null) {
            mwebView.loadUrl(BASE_URL + "/index.html");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pages and history that onCreate restores through restoreState.
        mwebView.saveState(outState);
    }


    private boolean isAssetUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "file".equalsIgnoreCase(uri.getScheme()) && path != null
                && path.startsWith("/android_asset/") && !path.contains("..");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mwebView.canGoBack()) {
            mwebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The dialog cannot be dismissed by touching outside or by back; only its button closes it. It
     * is shown when checkInternet finds no connection.
     */
    public void showAlertIsInternetConnected () {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
        builder.setTitle("Уведомление")
                .setMessage("Доступ к данным инструментам возможен ТОЛЬКО при подключении к Интернету!")
                .setNegativeButton("ОК", (dialog, which) -> {dialog.cancel();})
                .setCancelable(false);

        builder.create().show();
    }

    public class WebAppInterface {
        Context mContext;
        SharedPreferences sPref;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void sendPageNameGoogleAnalytics(String pageName) {
            // pageName is the currently visible page, passed from js
            mTracker.setScreenName(pageName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /** Set Activity to Start Texkarta */
        @JavascriptInterface
        public void showTexkarta() {
            WebViewActivity.this.finish();
            Intent intent = new Intent(WebViewActivity.this.getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }

        /**
         * Saves the new language and restarts this screen, so onCreate reads the saved value again
         * and loads pages from the matching asset folder.
         */
        @JavascriptInterface
        public void changeLanguage(String language) {
            setLanguage(language);

            Toast toast = Toast.makeText(mContext, "Язык приложения был изменен.", Toast.LENGTH_LONG);
            toast.show();

            WebViewActivity.this.finish();
            Intent intent = new Intent(WebViewActivity.this.getApplicationContext(), WebViewActivity.class);
            startActivity(intent);
        }

        /**
         * Not callable from JavaScript. It updates the resource locale and the default locale, and
         * writes the language under the same key in the same default preferences that onCreate
         * reads.
         */
        public void setLanguage(String language) {
            Configuration config = getBaseContext().getResources().getConfiguration();

            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putString(TAG_LANG, language).apply();
        }

        @JavascriptInterface
        public void checkInternet() {
            // Creating the check is enough to run it, because the constructor starts the thread.
            // The alert is shown only for a false result.
            InternetCheck internet = new InternetCheck(aBoolean -> {
                if (!aBoolean) {
                    showAlertIsInternetConnected();
                }
                return true;
            });

        }
    }

    /**
     * Callback for InternetCheck, called on the UI thread with the connection result.
     */
    public interface Consumer {
        boolean accept(Boolean internet);
    }

    /**
     * Tries the app's own server in the background and hands the result to the consumer on the UI
     * thread. Any HTTP answer counts as a connection.
     */
    class InternetCheck extends Thread {
        private final Consumer mConsumer;

        /**
         * The thread starts right away, so a caller never calls start itself.
         */
        InternetCheck(Consumer consumer) {
            mConsumer = consumer;
            start();
        }

        @Override
        public void run() {
            boolean connected;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.app_host)).openConnection();
                // With 1.5 s for connecting and 1.5 s for reading, an unreachable or stalled
                // server reports false after a few seconds instead of blocking for a long time.
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                connection.getResponseCode();
                connection.disconnect();
                connected = true;
            } catch (IOException e) {
                connected = false;
            }
            final boolean result = connected;
            // The result is posted to the UI thread, so the consumer can show a dialog.
            runOnUiThread(() -> mConsumer.accept(result));
        }
    }
}
