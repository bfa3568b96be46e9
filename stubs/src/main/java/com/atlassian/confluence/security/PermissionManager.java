// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** Whether the user (null = anonymous) has the permission on the target (a content or space). */
    boolean hasPermission(User user, Permission permission, Object target);
}
