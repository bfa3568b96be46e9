// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

public interface ContentEntityManager {
    /** The content of that id (a current or an older version), or null. */
    ContentEntityObject getById(long id);
}
