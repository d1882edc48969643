/*
 * Extends Capacitor's BridgeWebViewClient to gate navigations by host, inject the capability
 * script, and report page phases and main-frame failures to a Listener. Any URL whose host
 * resembles the customer host is blocked, and eligible customer links are handed to the listener.
 * A lookalike order host is allowed through only when it is an exact https order-site URL. Every
 * other navigation falls through to Capacitor. Each page callback calls super before its own work,
 * so the bridge's handling runs first.
 */
package site.openpos.order;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capability-injecting client layered on Capacitor's own
 * BridgeWebViewClient; filters navigations and reports page phases and
 * main-frame errors to its listener.
 */
class ShellWebViewClient extends BridgeWebViewClient {
    private static final String TAG = "OpenPOSShell";
    /**
     * Only main-frame statuses of 500 or above raise the error overlay; a 404 page renders as
     * normal.
     */
    private static final int SERVER_ERROR_MIN = 500;

    /** Narrow notification surface for MainActivity (errors + page phases). */
    interface Listener {
        void onShellPageStarted(WebView webView);
        void onShellPageFinished(WebView webView);
        void onShellCustomerNavigation(WebView webView, Uri uri);
        void onShellLoadFailed(WebView webView, String reason);
    }

    private final ShellCaps caps;
    private final Listener listener;

    ShellWebViewClient(Bridge bridge, ShellCaps caps, Listener listener) {
        super(bridge);
        this.caps = caps;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Navigations to the ios: scheme are swallowed instead of loaded.
        if (url != null && "ios".equalsIgnoreCase(url.getScheme())) {
            Log.d(TAG, "swallowed bridge navigation: " + url);
            return true;
        }
        if (url != null) {
            String value = url.toString();
            if (ShellLinkPolicy.resemblesCustomerHost(url.getHost())) {
                if (listener != null
                    && request.isForMainFrame()
                    && "GET".equals(request.getMethod())
                    && ShellLinkPolicy.isCustomerSite(value)
                ) {
                    listener.onShellCustomerNavigation(view, url);
                }
                // The customer site never loads in this WebView; eligible
                // main-frame navigations are handed to the listener instead.
                return true;
            }
            if (ShellLinkPolicy.resemblesOrderHost(url.getHost())
                && !ShellLinkPolicy.isOrderSite(value)
            ) {
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // First attempt; the injected script itself retries until the web
        // app registers window.__shellCaps.
        view.evaluateJavascript(caps.injectionScript(), null);
        if (listener != null) {
            listener.onShellPageStarted(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Injection repeats on finish. A page whose hook was already registered receives the
        // payload again, so window.__shellCaps can run more than once per load.
        view.evaluateJavascript(caps.injectionScript(), null);
        if (listener != null) {
            listener.onShellPageFinished(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource failures are ignored, and only a failed main-frame load reports to the
        // listener and shows the overlay.
        if (request != null && request.isForMainFrame() && listener != null) {
            listener.onShellLoadFailed(view, "net error " + (error != null ? error.getErrorCode() : "?"));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        if (request != null && request.isForMainFrame() && response != null
            && listener != null && response.getStatusCode() >= SERVER_ERROR_MIN) {
            listener.onShellLoadFailed(view, "http " + response.getStatusCode());
        }
    }
}
