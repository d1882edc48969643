/*
 * Tests ShellLinkPolicy's static URL checks as a plain JUnit test without Robolectric. One group
 * maps customer links onto the production order host. Another matches order and customer hosts
 * exactly or loosely. A third decides when a customer link may be mapped at all, which needs both
 * the server and the page to be production.
 */
package site.openpos.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static site.openpos.order.ShellLinkPolicy.canUseCustomerDestination;
import static site.openpos.order.ShellLinkPolicy.customerDestination;
import static site.openpos.order.ShellLinkPolicy.isOrderSite;
import static site.openpos.order.ShellLinkPolicy.resemblesCustomerHost;
import static site.openpos.order.ShellLinkPolicy.resemblesOrderHost;

import org.junit.Test;

public class ShellLinkPolicyTest {

    @Test
    public void customerPagesMapOntoProductionOrderPageKeepingRawQueryAndFragment() {
        // A bare customer host maps to the production root, with a trailing slash added.
        assertEquals("https://www.vendor.example/", customerDestination("https://customer.example"));
        // The explicit :443 is dropped while the path, the still-encoded %20 query and the
        // fragment are carried over unchanged.
        assertEquals("https://www.vendor.example/pizza-bar/menu/?table=4%20a#top",
            customerDestination("https://customer.example:443/pizza-bar/menu/?table=4%20a#top"));
    }

    @Test
    public void customerLinksOffTheSlugPagesStayUnmapped() {
        // Each of these is unmapped: an uppercase API path, an encoded slash, a second path
        // segment, an encoded checkout key, and a redirect_status key with no value.
        assertNull(customerDestination("https://customer.example/API/orders"));
        assertNull(customerDestination("https://customer.example/a%2Fb"));
        assertNull(customerDestination("https://customer.example/pizza/order"));
        assertNull(customerDestination("https://customer.example/pizza?cs%5Fid=1"));
        assertNull(customerDestination("https://customer.example/pizza?table=4&redirect_status"));
        // Checkout keys match whole and case-sensitively.
        assertNotNull(customerDestination("https://customer.example/pizza?CS_ID=1&cs_idx=2"));
    }

    @Test
    public void sitesMatchExactHttpsHostOnDefaultPortWhileLookalikesMatchHostAlone() {
        // isOrderSite accepts a deeper preview subdomain on :443 but rejects another port, http,
        // an extra label before www, and null.
        assertTrue(isOrderSite("https://preview.test.vendor.example:443/x"));
        assertFalse(isOrderSite("https://www.vendor.example:8443/"));
        assertFalse(isOrderSite("http://www.vendor.example/"));
        assertFalse(isOrderSite("https://shop.www.vendor.example/"));
        assertFalse(isOrderSite(null));
        // The loose host check ignores case and leading or trailing dots but still rejects an
        // extra label in front.
        assertTrue(resemblesOrderHost(".WWW.vendor.example."));
        assertFalse(resemblesOrderHost("shop.www.vendor.example"));
        assertTrue(resemblesCustomerHost("customer.example."));
        assertFalse(resemblesCustomerHost(null));
    }

    @Test
    public void customerDestinationNeedsProductionForBothServerAndPage() {
        // A preview host on either the server or the page side blocks mapping.
        assertTrue(canUseCustomerDestination("https://www.vendor.example", "https://www.vendor.example/pizza"));
        assertFalse(canUseCustomerDestination("https://preview.vendor.example", "https://www.vendor.example/"));
        assertFalse(canUseCustomerDestination("https://www.vendor.example", "https://preview.vendor.example/"));
    }
}
