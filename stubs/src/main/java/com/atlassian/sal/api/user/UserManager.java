// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.user;

public interface UserManager {
    /** The profile of that key, or null. */
    UserProfile getUserProfile(UserKey userKey);

    /** The profile of that login name, or null. */
    UserProfile getUserProfile(String username);

    /** The profile of the user of this thread's request, or null for anonymous. */
    UserProfile getRemoteUser();

    boolean isAdmin(UserKey userKey);
}
