/*
 * Checks that ClonedHttpServletRequest, copied from an anonymous request, reports no principal yet
 * still parses date headers the way the servlet API does.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClonedHttpServletRequestTest {

    @Test
    void cloneOfAnAnonymousRequestKeepsNoPrincipalAndReadsHttpDates() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("If-Modified-Since", "Sun, 06 Nov 1994 08:49:37 GMT");
        ClonedHttpServletRequest clone = new ClonedHttpServletRequest(request);
        assertNull(clone.getUserPrincipal());
        assertEquals(784111777000L, clone.getDateHeader("If-Modified-Since"));
        // A header the request lacks gives -1, as getDateHeader does in the servlet API.
        assertEquals(-1, clone.getDateHeader("Date"));
    }
}
