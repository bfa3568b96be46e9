// Stand-in for the host program: who may do what. Everyone, anonymous too, may view; every named
// user may edit; only admins (group confluence-administrators) may administer.
package stubs;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.user.User;

public final class HostPermissions implements PermissionManager, SpacePermissionManager {
    private final HostUsers users;

    HostPermissions(HostUsers users) {
        this.users = users;
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (target == null) {
            return false;
        }
        switch (permission) {
            case VIEW:
                return true;
            case EDIT:
                return user != null;
            default:
                return users.isAdmin(user);
        }
    }
}
