// Stand-in for the host program: who may do what. Everyone, anonymous too, may view; every named
// user may edit; only admins (group confluence-administrators) may administer. A page restricted to
// some users may be viewed and edited by those users only.
package stubs;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HostPermissions implements PermissionManager, SpacePermissionManager {
    private final HostUsers users;
    private final Map<Long, Set<String>> restrictions = new ConcurrentHashMap<>();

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
                return allowedOn(user, target);
            case EDIT:
                return user != null && allowedOn(user, target);
            default:
                return users.isAdmin(user);
        }
    }

    /** From now on only the named users may view and edit the page of that id; no names lifts the restriction. */
    public void restrict(long pageId, Set<String> userNames) {
        if (userNames.isEmpty()) {
            restrictions.remove(pageId);
        } else {
            restrictions.put(pageId, userNames);
        }
    }

    private boolean allowedOn(User user, Object target) {
        Set<String> allowed = target instanceof ContentEntityObject ? restrictions.get(((ContentEntityObject) target).getId()) : null;
        return allowed == null || user != null && allowed.contains(user.getName());
    }
}
