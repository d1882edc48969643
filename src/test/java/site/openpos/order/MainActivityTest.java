/*
 * Drives MainActivity through Robolectric as Android would start it, then calls the WebView
 * client's callbacks directly and reads the results back from the shadows. The results are the
 * last script the WebView evaluated, the URL it loaded, the activities it started and whether the
 * error overlay shows. Each test calls launch first, because the helpers read the controller,
 * activity, WebView and client fields that launch fills. The tests cover the server load, the
 * capability handshake, the navigation filter, customer-link mapping, deep links and the failure
 * overlay.
 */
package site.openpos.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test a job of the shell, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected call for a customer /pizza link, which the policy maps onto the production host,
     * with every slash escaped as \/ inside the JS string.
     */
    private static final String DEEP_LINK_PIZZA = "__onDeepLink(\"https:\\/\\/www.vendor.example\\/pizza\")";

    /**
     * Set only by launch; they stay null, so every helper fails, until a test has launched.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void installWebView() {
        // Runs before each test so the launch finds a System WebView package.
        ShellLaunch.installWebView();
    }

    private void launch(Intent intent) {
        // setup() runs the activity through create, start and resume; the controller is kept so
        // later tests can deliver new intents to the same activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The client is read back from the WebView, so the tests exercise whatever client the
        // bridge actually installed.
        webView = activity.getBridge().getWebView();
        client = webView.getWebViewClient();
    }

    /**
     * Plays one page load of the current URL, start then finish, which is where the shell
     * evaluates its handshake and any pending deep link.
     */
    private void loadPage() {
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
    }

    /**
     * The shadow keeps only the most recent script, so tests compare it with an earlier snapshot
     * to prove nothing new was evaluated.
     */
    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Each call takes one started intent off the shadow's queue; null means none was started since
     * the last call.
     */
    private Intent startedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private View overlay() {
        return activity.findViewById(R.id.shell_error_root);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Hand-built request with a gesture and no redirect; only URL, main-frame flag and method
     * vary, since those drive the filter.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean navigate(String url, boolean mainFrame, String method) {
        return client.shouldOverrideUrlLoading(webView, request(url, mainFrame, method));
    }

    /**
     * Reports an HTTP error with the given status and an empty body for a main-frame GET of the
     * page now loaded.
     */
    private void respond(int status) {
        client.onReceivedHttpError(webView, request(webView.getUrl(), true, "GET"), new WebResourceResponse(
            "text/html", "UTF-8", status, "status", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
    }

    /**
     * A link handed to a browser must be a VIEW of that exact URL whose selector asks for a
     * browser app.
     */
    private static void assertBrowser(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertTrue(intent.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    }

    @Test
    public void launchLoadsServerUrlWithoutPluginBridge() {
        launch(new Intent(Intent.ACTION_MAIN));
        // The server URL comes from config, no androidBridge interface is exposed and the overlay
        // starts hidden.
        assertEquals("https://www.vendor.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client instanceof ShellWebViewClient);
        assertSame(client, activity.getBridge().getWebViewClient());
        assertNull(shadowOf(webView).getJavascriptInterface("androidBridge"));
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void handshakeEvaluatesShellCapsFromConfigAtPageStartAndFinish() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Version 1.0.0, push and QR scanner off and deep links on come from the plugin config,
        // and the same payload is evaluated at page start and finish.
        String payload = "var payload = '{\"platform\":\"android\",\"version\":\"1.0.0\",\"push\":false,"
            + "\"qrScanner\":false,\"deepLink\":true}';";
        client.onPageStarted(webView, webView.getUrl(), null);
        assertTrue(lastScript().contains(payload));
        assertTrue(lastScript().contains("window.__shellCaps(payload)"));
        // Clears the record, so that the next check sees only what page finish evaluates.
        webView.evaluateJavascript("", null);
        client.onPageFinished(webView, webView.getUrl());
        assertTrue(lastScript().contains(payload));
    }

    @Test
    public void navigationFilterSwallowsIosAndOrderLookalikesAndPassesTheRestToCapacitor() {
        launch(new Intent(Intent.ACTION_MAIN));
        // An ios: scheme and a plain-http lookalike of the order host are consumed and start
        // nothing.
        assertTrue(navigate("ios:close", true, "GET"));
        assertTrue(navigate("http://www.vendor.example/pizza", true, "GET"));
        // Capacitor would have opened these outside the app.
        assertNull(startedActivity());
        // The https order site returns false so the WebView loads it itself; a foreign host is
        // passed on and ends as a started activity.
        assertFalse(navigate("https://www.vendor.example/pizza", true, "GET"));
        assertTrue(navigate("https://elsewhere.example/", true, "GET"));
        assertEquals(Uri.parse("https://elsewhere.example/"), startedActivity().getData());
    }

    @Test
    public void customerLinkInPageIsMappedOnProductionElseOpenedInBrowser() {
        launch(new Intent(Intent.ACTION_MAIN));
        loadPage();
        String caps = lastScript();
        // Sub-frame, POST and plain-http customer links are consumed but neither evaluate a script
        // nor start an activity.
        assertTrue(navigate("https://customer.example/pizza", false, "GET"));
        assertTrue(navigate("https://customer.example/pizza", true, "POST"));
        assertTrue(navigate("http://customer.example/pizza", true, "GET"));
        assertEquals(caps, lastScript());
        assertNull(startedActivity());

        // A main-frame GET of a slug page becomes a deep-link call while the page is production;
        // /api has no mapping and goes to the browser.
        assertTrue(navigate("https://customer.example/pizza", true, "GET"));
        assertTrue(lastScript().contains(DEEP_LINK_PIZZA));
        assertTrue(navigate("https://customer.example/api", true, "GET"));
        assertBrowser("https://customer.example/api", startedActivity());
        // Once the page is a preview host, even a mappable link goes to the browser.
        webView.loadUrl("https://preview.vendor.example/");
        assertTrue(navigate("https://customer.example/pizza", true, "GET"));
        assertBrowser("https://customer.example/pizza", startedActivity());
    }

    @Test
    public void deepLinkWaitsForPageFinishThenReachesPage() {
        launch(link("https://customer.example/pizza"));
        client.onPageStarted(webView, webView.getUrl(), null);
        // A link from the launch intent is held back at page start and evaluated only at page
        // finish.
        assertFalse(lastScript().contains("__onDeepLink"));
        client.onPageFinished(webView, webView.getUrl());
        assertTrue(lastScript().contains(DEEP_LINK_PIZZA));

        // With a page already finished, an order-site link from a new intent is evaluated at once
        // and passed on as given.
        controller.newIntent(link("https://preview.vendor.example/order/7"));
        assertTrue(lastScript().contains("__onDeepLink(\"https:\\/\\/preview.vendor.example\\/order\\/7\")"));
        loadPage();
        String caps = lastScript();
        // A foreign link in a new intent is dropped: no script and no activity.
        controller.newIntent(link("https://elsewhere.example/pizza"));
        assertEquals(caps, lastScript());
        assertNull(startedActivity());
        controller.newIntent(link("https://customer.example/api"));
        assertBrowser("https://customer.example/api", startedActivity());
    }

    @Test
    public void mainFrameFailureShowsOverlayUntilRetryOrFinishedPage() {
        launch(new Intent(Intent.ACTION_MAIN));
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "host lookup"; }
        };
        // A 404 and a sub-frame lookup failure both leave the overlay hidden; a 503 on the main
        // frame shows it.
        respond(404);
        client.onReceivedError(webView, request("https://www.vendor.example/logo.png", false, "GET"), error);
        assertEquals(View.GONE, overlay().getVisibility());

        respond(503);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // Retry hides the overlay and reloads exactly once.
        int reloads = shadowOf(webView).getReloadInvocations();
        activity.findViewById(R.id.shell_error_retry).performClick();
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

        // A main-frame network error shows the overlay again, and the next finished page hides it.
        client.onReceivedError(webView, request(webView.getUrl(), true, "GET"), error);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        loadPage();
        assertEquals(View.GONE, overlay().getVisibility());
    }
}
