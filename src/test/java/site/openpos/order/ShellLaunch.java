package site.openpos.order;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app with Robolectric playing Android; not a test, and outside the default test run:
 * mvn -q test -Dtest=ShellLaunch [-Dlink=https://customer.example/pizza]
 * It installs a System WebView, launches MainActivity (with the link as an App Link's ACTION_VIEW
 * intent), plays one page load of the URL the app loaded and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLaunch {

    @Test
    public void launch() {
        installWebView();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = webView.getWebViewClient();
        System.out.println("loaded: " + webView.getUrl());
        client.onPageStarted(webView, webView.getUrl(), null);
        System.out.println("page started, evaluated: " + shadowOf(webView).getLastEvaluatedJavascript());
        client.onPageFinished(webView, webView.getUrl());
        System.out.println("page finished, evaluated: " + shadowOf(webView).getLastEvaluatedJavascript());
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + started.toUri(0));
        }
    }

    /** The host's part: Capacitor refuses to start without an installed System WebView. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
