// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.rest.resources;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

/** Base of REST resources: the user lookups and space permissions of the host. */
public abstract class AbstractResource {
    protected final UserAccessor userAccessor;
    protected final SpacePermissionManager spacePermissionManager;

    protected AbstractResource(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
    }

    /**
     * Readies this thread for the request: the user the host authenticated stays the thread's
     * user, looked up again by name so that the thread holds the host's current record.
     */
    protected void createRequestContext() {
        if (AuthenticatedUserThreadLocal.get() != null) {
            AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(AuthenticatedUserThreadLocal.get().getName()));
        }
    }
}
