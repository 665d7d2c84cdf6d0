package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavPolicyTest {
    @Test
    public void keepsOnlyTheBundledOriginWithoutInterceptorMarkers() {
        assertTrue(NavPolicy.allows("https://localhost"));
        assertTrue(NavPolicy.allows("HTTPS://LOCALHOST/chat#top"));
        // An escape in the query is not refused on its own.
        assertTrue(NavPolicy.allows("https://localhost?q=%41"));
        assertFalse(NavPolicy.allows(null));
        assertFalse(NavPolicy.allows("http://localhost/"));
        assertFalse(NavPolicy.allows("https://localhost:8080/"));
        assertFalse(NavPolicy.allows("https://localhost.evil.example/"));
        assertFalse(NavPolicy.allows("https://localhost/a b"));
        assertFalse(NavPolicy.allows("https://localhost/a\\b"));
        assertFalse(NavPolicy.allows("https://localhost/x\n"));

        assertFalse(NavPolicy.allows("https://localhost/_capacitor_http_interceptor_?u=x"));
        assertFalse(NavPolicy.allows("https://localhost/_CAPACITOR_HTTPS_INTERCEPTOR_"));
        assertFalse(NavPolicy.allows("https://localhost/%5Fcapacitor%5Fhttp%5Finterceptor%5F"));
        // %255F takes two passes, %5F then _, so double encoding does not hide the marker.
        assertFalse(NavPolicy.allows("https://localhost/%255Fcapacitor_https_interceptor%255f"));

        assertEquals("_", NavPolicy.decode("%255F"));
        // %zz has no hex digits and %4 is cut short; both are kept as written.
        assertEquals("%zz%4", NavPolicy.decode("%zz%4"));
        // Each pass peels one %25: after five passes the text is %41, and the assert shows no
        // sixth pass turns it into A.
        assertEquals("%41", NavPolicy.decode("%252525252541"));
    }
}
