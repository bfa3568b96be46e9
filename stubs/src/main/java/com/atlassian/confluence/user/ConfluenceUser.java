// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

/** A user of the host, with a key. */
public interface ConfluenceUser extends User {
    UserKey getKey();
}
