/*
 * Feeds RestExecutionHelper callbacks that throw and checks how each failure turns into an HTTP
 * response: its status and, for ordinary exceptions, a JaxbMessage carrying the exception's text.
 */
package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.StandInHost;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbMessage;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RestExecutionHelperTest {

    @Test
    void failuresBecomeResponsesWithTheirStatus() throws Exception {
        RestExecutionHelper helper = StandInHost.get().confluence.getBean(RestExecutionHelper.class);
        Response forbidden = helper.executeInTransaction(() -> {
            throw new SecurityException("not yours");
        });
        assertEquals(403, forbidden.getStatus());
        assertEquals("not yours", ((JaxbMessage) forbidden.getEntity()).message);

        // A WebApplicationException keeps the status of the response it carries.
        Response notFound = helper.execute(() -> {
            throw new WebApplicationException(Response.status(404).build());
        });
        assertEquals(404, notFound.getStatus());

        // Any other exception becomes 500, while a callback that returns normally passes its own
        // response through.
        Response failed = helper.execute(() -> {
            throw new IllegalStateException("broken");
        });
        assertEquals(500, failed.getStatus());
        assertEquals("broken", ((JaxbMessage) failed.getEntity()).message);
        assertEquals(200, helper.executeInTransaction(() -> Response.ok().build()).getStatus());
    }
}
