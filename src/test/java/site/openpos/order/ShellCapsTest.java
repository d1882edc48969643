/*
 * Checks that ShellCaps builds its injection script from the bridge's OpenPOSShell plugin config,
 * including escaping, and falls back to defaults without a bridge.
 */
package site.openpos.order;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellCapsTest {

    @Test
    public void quotesAndBackslashesInVersionSurviveTheJsLiteral() throws Exception {
        ShellLaunch.installWebView();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // The version is changed in the live config JSON before load, so load must read the config
        // at call time.
        bridge.getConfig().getPluginConfiguration("OpenPOSShell").getConfigJSON().put("shellVersion", "it's 2\\b");
        // JSON gives it's 2\\b; the JS literal needs it\'s 2\\\\b to hand that JSON on unchanged.
        assertTrue(ShellCaps.load(bridge).injectionScript().contains("\"version\":\"it\\'s 2\\\\\\\\b\""));
    }

    @Test
    public void noBridgeTurnsEveryCapabilityOff() {
        // With a null bridge the version is empty and every capability is false.
        ShellCaps caps = ShellCaps.load(null);
        assertFalse(caps.isDeepLinkEnabled());
        assertTrue(caps.injectionScript().contains(
            "'{\"platform\":\"android\",\"version\":\"\",\"push\":false,\"qrScanner\":false,\"deepLink\":false}'"));
    }
}
