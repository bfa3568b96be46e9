// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** How a save is done. */
public interface SaveContext {
    boolean isSuppressNotifications();

    boolean isSuppressEvents();

    boolean isUpdateLastModifier();
}
