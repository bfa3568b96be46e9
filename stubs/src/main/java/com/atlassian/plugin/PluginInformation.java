// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
