// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.plugin;

/** A loaded plug-in: key, name and version. */
public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;

    public Plugin(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.pluginInformation = new PluginInformation(version);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
