// Stand-in for the Confluence host program: its REST layer lets anonymous users reach only @AnonymousAllowed resources.
package stubs.web;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/** Answers 401 to an anonymous request for a resource method that is not @AnonymousAllowed (on the method or its class). */
public class AnonymousFilter implements ContainerRequestFilter {
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (requestContext.getSecurityContext().getUserPrincipal() != null || resourceInfo.getResourceMethod() == null)
            return;
        if (resourceInfo.getResourceMethod().isAnnotationPresent(AnonymousAllowed.class)
                || resourceInfo.getResourceClass().isAnnotationPresent(AnonymousAllowed.class))
            return;
        requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
    }
}
