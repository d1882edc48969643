/*
 * Hosts the Capacitor bridge web view, which shows remotely served pages. It removes the Capacitor
 * JavaScript bridge object from that web view and installs ShellWebViewClient with capability
 * flags loaded from plugin config. Incoming VIEW intents and customer-site navigations reported by
 * the client are checked with ShellLinkPolicy. Each link is then handed to the page's
 * window.__onDeepLink hook, queued until the page finishes loading, or opened in an external
 * browser. The pageReady and pendingDeepLink fields are shared by the deep-link paths and the
 * page-phase callbacks. Only one link is queued, so a newer link replaces an undelivered older
 * one, and load failures show a full-screen retry overlay.
 */
package site.openpos.order;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * Thin native shell over the hosted web app. Loads the configured server URL
 * as its entire UI via ShellWebViewClient and exposes device capabilities to
 * that web app by evaluating window.__shellCaps(<JSON>) on it.
 */
public class MainActivity extends BridgeActivity implements ShellWebViewClient.Listener {

    private static final String TAG = "OpenPOSShell";
    private static final String CAPACITOR_BRIDGE_JS_OBJECT = "androidBridge";

    private ShellCaps caps;
    private View errorOverlay;

    private Uri pendingDeepLink;
    private boolean pageReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the bridge is still null after base setup, all shell wiring is skipped and caps stays
        // null, so captureDeepLink returns early.
        if (bridge == null) {
            return;
        }
        denyCapacitorPluginBridge();
        // Caps must exist before the client is built, because it injects them, and before
        // captureDeepLink, which returns while caps is null.
        caps = ShellCaps.load(bridge);
        bridge.setWebViewClient(new ShellWebViewClient(bridge, caps, this));
        installErrorOverlay();
        captureDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        captureDeepLink(intent);
    }

    private void denyCapacitorPluginBridge() {
        WebView webView = bridge.getWebView();
        if (webView == null) {
            return;
        }
        // The listener is removed only where the feature is supported, and a failure there is
        // merely logged. The JavaScript interface by the same name is removed either way.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            try {
                WebViewCompat.removeWebMessageListener(webView, CAPACITOR_BRIDGE_JS_OBJECT);
            } catch (RuntimeException error) {
                Log.d(TAG, "no web message listener named androidBridge: " + error.getMessage());
            }
        }
        webView.removeJavascriptInterface(CAPACITOR_BRIDGE_JS_OBJECT);
        Log.i(TAG, "Capacitor plugin bridge disabled for the remote page (#5020)");
    }

    private void captureDeepLink(Intent intent) {
        if (caps == null || !caps.isDeepLinkEnabled() || intent == null
                || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String link = uri.toString();
        // A customer-site link with no rewritable destination, such as one with a payment_intent
        // query, goes straight to the browser. An order-site link passes unchanged, and any other
        // link is dropped.
        if (ShellLinkPolicy.isCustomerSite(link)) {
            if (ShellLinkPolicy.customerDestination(link) == null) {
                openCustomerLinkInBrowser(uri);
                return;
            }
        } else if (!ShellLinkPolicy.isOrderSite(link)) {
            return;
        }
        // Before onShellPageFinished runs, the link is stored and overwrites any earlier pending
        // one.
        if (pageReady) {
            deliverDeepLink(uri);
        } else {
            pendingDeepLink = uri;
        }
    }

    private void deliverDeepLink(Uri uri) {
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            return;
        }
        String link = uri.toString();
        if (ShellLinkPolicy.isCustomerSite(link)) {
            // A customer link is rewritten onto the order site only when both the configured
            // server URL and the current page are on the production host; otherwise it opens in
            // the browser.
            if (!useProductionOrderPage(webView)) {
                openCustomerLinkInBrowser(uri);
                return;
            }
            link = ShellLinkPolicy.customerDestination(link);
        }
        // Link is null when customerDestination rejects it. Delivery also requires the web view to
        // currently show an order-site page.
        if (link == null || !ShellLinkPolicy.isOrderSite(webView.getUrl())) {
            return;
        }
        // JSONObject.quote turns the link into a JavaScript string literal. A missing hook or an
        // error thrown by it is swallowed inside the page.
        webView.evaluateJavascript(
            "try{ window.__onDeepLink && window.__onDeepLink(" + JSONObject.quote(link) + "); }catch(e){}",
            null
        );
    }

    private boolean useProductionOrderPage(WebView webView) {
        return ShellLinkPolicy.canUseCustomerDestination(bridge.getServerUrl(), webView.getUrl());
    }

    @Override
    public void onShellCustomerNavigation(WebView webView, Uri uri) {
        // Failing any one of these three checks sends the link to the browser instead of the web
        // view.
        if (!caps.isDeepLinkEnabled()
            || !useProductionOrderPage(webView)
            || ShellLinkPolicy.customerDestination(uri.toString()) == null
        ) {
            openCustomerLinkInBrowser(uri);
            return;
        }
        if (pageReady) {
            deliverDeepLink(uri);
        } else {
            pendingDeepLink = uri;
        }
    }

    private void openCustomerLinkInBrowser(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW, uri);
        // Force a browser so the incoming HTTPS App Link does not resolve back to this app.
        target.setSelector(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
        );
        try {
            startActivity(target);
        } catch (ActivityNotFoundException error) {
            Log.w(TAG, "No browser available for customer link");
        }
    }

    private void installErrorOverlay() {
        // The overlay is inflated without a parent, then layered over the whole content area
        // through addContentView.
        errorOverlay = getLayoutInflater().inflate(R.layout.shell_error, null);
        errorOverlay.findViewById(R.id.shell_error_retry).setOnClickListener(v -> {
            errorOverlay.setVisibility(View.GONE);
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView != null) {
                webView.reload();
            }
        });
        addContentView(errorOverlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public void onShellPageStarted(WebView view) {
        pageReady = false;
    }

    @Override
    public void onShellPageFinished(WebView view) {
        // The pending link is cleared before delivery, so each queued link is sent at most once.
        pageReady = true;
        if (errorOverlay != null) {
            errorOverlay.setVisibility(View.GONE);
        }
        if (pendingDeepLink != null) {
            Uri uri = pendingDeepLink;
            pendingDeepLink = null;
            deliverDeepLink(uri);
        }
    }

    @Override
    public void onShellLoadFailed(WebView view, String reason) {
        Log.w(TAG, "load failed: " + reason);
        // bringToFront keeps the overlay above the web view even if views were added after it.
        if (errorOverlay != null) {
            errorOverlay.setVisibility(View.VISIBLE);
            errorOverlay.bringToFront();
        }
    }
}
