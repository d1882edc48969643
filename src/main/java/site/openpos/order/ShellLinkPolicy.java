/*
 * Classifies URL strings by exact https host matching and rewrites customer-site links onto the
 * production order host. Strings are parsed with java.net.URI. A null or unparsable string, a
 * non-https scheme, or an authority other than the bare host or host:443 matches nothing.
 * customerDestination accepts only a root, slug or slug/menu path, with no encoded slash,
 * infrastructure prefix or checkout query key. It keeps the raw path, query and fragment.
 */
package site.openpos.order;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

final class ShellLinkPolicy {
    private static final String PRODUCTION_HOST = "www.vendor.example";
    private static final String CUSTOMER_HOST = "customer.example";
    private static final String[] ORDER_HOSTS = {
        "www.vendor.example",
        "preview.vendor.example",
        "test.vendor.example",
        "preview.test.vendor.example"
    };
    /**
     * Matches "/", "/shop", "/shop/", "/shop/menu" and "/shop/menu/". The slug begins with a
     * letter or digit, so "/-x" and "/shop/cart" fail.
     */
    private static final Pattern CUSTOMER_PATH =
        Pattern.compile("/(?:[A-Za-z0-9][A-Za-z0-9-]*(?:/menu)?/?)?");
    /**
     * Rejects slug-shaped paths such as "/api", "/Assets" or "/media/menu" that CUSTOMER_PATH
     * would otherwise accept.
     */
    private static final Pattern INFRASTRUCTURE_PATH =
        Pattern.compile("/(?:api|assets|media|uploads)(?:/.*)?", Pattern.CASE_INSENSITIVE);
    /**
     * Checked on the raw path, because "/a%2Fmenu" decodes to "/a/menu" and passes CUSTOMER_PATH
     * while the raw path that gets forwarded differs.
     */
    private static final Pattern ENCODED_SLASH = Pattern.compile("%2f", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHECKOUT_KEY = Pattern.compile(
        "cs_id|payment_intent|payment_intent_client_secret|redirect_status"
    );

    private ShellLinkPolicy() {}

    private static URI parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new URI(value);
        } catch (URISyntaxException error) {
            return null;
        }
    }

    private static boolean isHttpsHost(URI uri, String host) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String authority = uri.getRawAuthority();
        return host.equalsIgnoreCase(authority) || (host + ":443").equalsIgnoreCase(authority);
    }

    static boolean canUseCustomerDestination(String configuredUrl, String currentUrl) {
        return isHttpsHost(parse(configuredUrl), PRODUCTION_HOST)
            && isHttpsHost(parse(currentUrl), PRODUCTION_HOST);
    }

    static boolean isOrderSite(String value) {
        URI uri = parse(value);
        for (String host : ORDER_HOSTS) {
            if (isHttpsHost(uri, host)) {
                return true;
            }
        }
        return false;
    }

    private static String withoutEdgeDots(String host) {
        if (host == null) {
            return "";
        }
        // Strips leading and trailing dots, so "customer.example." still resembles the customer
        // host. A null host matches no host.
        return host.replaceAll("^\\.+|\\.+$", "");
    }

    /**
     * Compares the host name alone, ignoring scheme and port, so callers can catch lookalike URLs
     * that isOrderSite rejects.
     */
    static boolean resemblesOrderHost(String host) {
        String normalized = withoutEdgeDots(host);
        for (String orderHost : ORDER_HOSTS) {
            if (orderHost.equalsIgnoreCase(normalized)) {
                return true;
            }
        }
        return false;
    }

    static boolean resemblesCustomerHost(String host) {
        return CUSTOMER_HOST.equalsIgnoreCase(withoutEdgeDots(host));
    }

    static boolean isCustomerSite(String value) {
        return isHttpsHost(parse(value), CUSTOMER_HOST);
    }

    static String customerDestination(String value) {
        URI uri = parse(value);
        if (!isHttpsHost(uri, CUSTOMER_HOST)) {
            return null;
        }
        String rawPath = uri.getRawPath();
        if (rawPath.isEmpty()) {
            rawPath = "/";
        }
        String path = uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (ENCODED_SLASH.matcher(rawPath).find()
            || !CUSTOMER_PATH.matcher(path).matches()
            || INFRASTRUCTURE_PATH.matcher(path).matches()
        ) {
            return null;
        }
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null && hasCheckoutQuery(rawQuery)) {
            return null;
        }
        String rawFragment = uri.getRawFragment();
        return "https://" + PRODUCTION_HOST + rawPath
            + (rawQuery == null ? "" : "?" + rawQuery)
            + (rawFragment == null ? "" : "#" + rawFragment);
    }

    private static boolean hasCheckoutQuery(String rawQuery) {
        // Each key before the first '=' is URL-decoded, so in "a=1&payment%5Fintent=x" the second
        // key matches.
        for (String parameter : rawQuery.split("&")) {
            int separator = parameter.indexOf('=');
            String rawKey = separator < 0 ? parameter : parameter.substring(0, separator);
            try {
                String key = URLDecoder.decode(rawKey, "UTF-8");
                if (CHECKOUT_KEY.matcher(key).matches()) {
                    return true;
                }
            } catch (UnsupportedEncodingException error) {
                // UTF-8 is always supported.
                throw new AssertionError(error);
            }
        }
        return false;
    }
}
