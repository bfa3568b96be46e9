// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.user;

public interface Group {
    String getName();
}
