package tj.agroinform.technokarta;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's host for a start by hand (see README): Robolectric builds and sets up the launcher
 * activity, and this prints what it shows. Not a test: Maven runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(activity.mwebView).getLastLoadedUrl();
        System.out.println("Page: " + url);
        try (InputStream page = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            System.out.println(html.replaceAll("(?s)<script.*?</script>|<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        }
        System.out.println("Ad banner visible: " + activity.findViewById(R.id.adView).isShown());
        activity.new WebAppInterface(activity).checkInternet();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Server " + activity.getString(R.string.app_host) + ": "
                + (alert == null ? "reachable" : "unreachable, the page shows its alert"));
    }
}
