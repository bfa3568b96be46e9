// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

public interface UserAccessor {
    /** The user of that login name, or null. */
    ConfluenceUser getUserByName(String name);

    /** The user of that key, or null. */
    ConfluenceUser getUserByKey(UserKey key);

    /** The settings of the user; for null (anonymous) the site's. */
    ConfluenceUserPreferences getConfluenceUserPreferences(User user);

    /** The group of that name, or null. */
    Group getGroup(String name);

    boolean hasMembership(Group group, User user);
}
