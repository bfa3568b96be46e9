// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.pluginsettings;

/** The host's settings store; the plug-ins only take it into their contexts. */
public interface PluginSettingsFactory {
}
