// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();

    String getFullName();

    /** The picture of the user, or null when there is none. */
    URI getProfilePictureUri();
}
