// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.user;

/** A user: login name, full name and email. */
public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
