// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

public interface GroupManager {
    /** The group of that name, or null. */
    Group getGroup(String groupName) throws EntityException;

    /** The login names of the group's members. */
    Pager<String> getMemberNames(Group group) throws EntityException;
}
