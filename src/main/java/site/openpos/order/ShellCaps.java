package site.openpos.order;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginConfig;

import org.json.JSONObject;

/**
 * Capability handshake payload.
 *
 * Capability flags are read from the Capacitor plugin config, not detected
 * from live plugin instances.
 */
final class ShellCaps {
    private final String version;
    private final boolean push;
    private final boolean qrScanner;
    private final boolean deepLink;

    private ShellCaps(String version, boolean push, boolean qrScanner, boolean deepLink) {
        this.version = version;
        this.push = push;
        this.qrScanner = qrScanner;
        this.deepLink = deepLink;
    }

    static ShellCaps load(Bridge bridge) {
        if (bridge == null || bridge.getConfig() == null) {
            // With no bridge or config, every capability is off and the version is empty, so deep
            // links stay disabled.
            return new ShellCaps("", false, false, false);
        }
        PluginConfig config = bridge.getConfig().getPluginConfiguration("OpenPOSShell");
        return new ShellCaps(
            config.getString("shellVersion", ""),
            config.getBoolean("pushAndroid", false),
            config.getBoolean("qrScanner", false),
            config.getBoolean("deepLink", false)
        );
    }

    boolean isDeepLinkEnabled() {
        return deepLink;
    }

    /** JSON payload for window.__shellCaps(<this>). */
    private String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("platform", "android");
            object.put("version", version);
            object.put("push", push);
            object.put("qrScanner", qrScanner);
            object.put("deepLink", deepLink);
            return object.toString();
        } catch (Exception error) {
            // If building the object fails, the hook receives an empty object.
            return "{}";
        }
    }

    /**
     * JS to evaluate on page load: injects caps via window.__shellCaps(<payload>)
     * when the web app exposes that hook, then retries every 50 ms for about
     * 5 seconds until the hook has been registered.
     */
    String injectionScript() {
        // Backslashes are escaped before quotes so the JSON fits in a single-quoted JS literal.
        // Reversing the order would double the quote escapes. For example, it's becomes it\'s.
        String json = toJson().replace("\\", "\\\\").replace("'", "\\'");
        // Each evaluation starts its own timer: one immediate try, then up to 100 more at 50 ms
        // intervals, after which it gives up silently. The hook receives the JSON as a string.
        return "(function(){"
            + "var payload = '" + json + "';"
            + "function fire(){"
            + "  try { if (typeof window.__shellCaps === 'function') { window.__shellCaps(payload); return true; } } catch (e) {}"
            + "  return false;"
            + "}"
            + "if (fire()) { return; }"
            + "var tries = 0;"
            + "var timer = setInterval(function(){ if (fire() || ++tries > 100) { clearInterval(timer); } }, 50);"
            + "})();";
    }
}
