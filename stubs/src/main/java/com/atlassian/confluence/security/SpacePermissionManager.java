// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

/** The host's space permissions; the plug-ins only pass it on to their resources' base. */
public interface SpacePermissionManager {
}
