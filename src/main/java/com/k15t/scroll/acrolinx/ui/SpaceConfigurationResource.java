/*
 * Serves REST endpoints under /config/space that read and write a space's connector configuration
 * as JSON. Both endpoints run inside restExecutionHelper's transaction and first require that the
 * space exists and that the current user holds ADMINISTER permission on it. Reads wrap the loaded
 * SpaceConfig in a JaxbSpaceConfig, and writes convert the request body back with toSpaceConfig
 * before handing it to the configuration manager.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbSpaceConfig;

import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Resources to read or write space configuration.
 */
@Component
@Path("/config/space")
public class SpaceConfigurationResource {

    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final ConfigurationManager configurationManager;
    private final RestExecutionHelper restExecutionHelper;

    public SpaceConfigurationResource(SpaceManager spaceManager,
                                      PermissionManager permissionManager,
                                      ConfigurationManager configurationManager,
                                      RestExecutionHelper restExecutionHelper) {
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.configurationManager = configurationManager;
        this.restExecutionHelper = restExecutionHelper;
    }

    /**
     * Loads the configuration for the specified space.
     * - Requires space admin permissions.
     *
     * @param spaceKey
     *         The key of the space whose configuration to load.
     * @return Response containing a {@link JaxbSpaceConfig}.
     */
    @GET
    @Path("/{spaceKey}")
    @Produces({APPLICATION_JSON})
    public Response getSpaceConfig(@PathParam("spaceKey") String spaceKey) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdminInExistingSpace(spaceKey);
            SpaceConfig config = configurationManager.loadSpaceConfiguration(spaceKey);
            // An Expires date at the epoch makes clients reload the configuration instead of using
            // a cached copy.
            return Response.ok(new JaxbSpaceConfig(config)).expires(new Date(0)).build();
        });
    }

    /**
     * Persists the configuration for the specified space.
     * <p>
     * Requires space admin permissions.
     */
    @PUT
    @Path("/{spaceKey}")
    @Consumes({APPLICATION_JSON})
    @Produces({APPLICATION_JSON})
    public Response saveSpaceConfig(@PathParam("spaceKey") String spaceKey, JaxbSpaceConfig jaxbSpaceConfig) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdminInExistingSpace(spaceKey);
            // jaxbSpaceConfig is the JSON request body. A successful save answers 200 with no
            // entity.
            configurationManager.saveSpaceConfiguration(spaceKey, jaxbSpaceConfig.toSpaceConfig());
            return Response.ok().build();
        });
    }

    /**
     * Only forwards to assertPermissionInExistingSpace, which performs the ADMINISTER check.
     */
    private void assertAdminInExistingSpace(String spaceKey) throws SecurityException, WebApplicationException {
        assertPermissionInExistingSpace(spaceKey);
    }

    /**
     * A missing space gives 404, while a user without admin rights gets a SecurityException, so
     * here the two failures can be told apart. The user comes from
     * AuthenticatedUserThreadLocal.getUser().
     */
    private void assertPermissionInExistingSpace(String spaceKey) throws SecurityException, WebApplicationException {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER, space)) {
            throw new SecurityException("Only space administrators can read or write the configuration.");
        }
    }
}
