/*
 * Wraps a resource's Supplier so that its failures become HTTP responses instead of propagating.
 * executeInTransaction also runs the supplier through SAL's TransactionTemplate, inside the same
 * error handling.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbMessage;

import java.util.function.Supplier;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs the work of a REST resource and turns its failures into responses: a {@link SecurityException} into
 * 403, a {@link WebApplicationException} into its own response, anything else into 500, each error with a
 * {@link JaxbMessage}.
 */
@Component
public class RestExecutionHelper {

    private static final Logger logger = LoggerFactory.getLogger(RestExecutionHelper.class);

    @Autowired
    private TransactionTemplate transactionTemplate;

    public Response execute(Supplier<Response> action) {
        try {
            return action.get();
        } catch (SecurityException e) {
            return createErrorResponse(Response.Status.FORBIDDEN, e.getMessage());
        } catch (WebApplicationException e) {
            return e.getResponse();
        } catch (RuntimeException e) {
            // Only unexpected failures are logged; denied access and WebApplicationExceptions are
            // not.
            logger.error("Could not process the REST request", e);
            return createErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    public Response executeInTransaction(Supplier<Response> action) {
        // The exception leaves the transaction template before it is turned into a response, so
        // the template sees a failure rather than a normal return.
        return execute(() -> transactionTemplate.execute(action::get));
    }

    private Response createErrorResponse(Response.Status status, String message) {
        // The reason phrase, for example Forbidden for 403, becomes the message title.
        return Response.status(status)
                .entity(new JaxbMessage(status.getReasonPhrase(), message))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
