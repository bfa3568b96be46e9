// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.plugin;

public interface PluginAccessor {
    /** The loaded plug-in of that key, or null. */
    Plugin getPlugin(String key);
}
