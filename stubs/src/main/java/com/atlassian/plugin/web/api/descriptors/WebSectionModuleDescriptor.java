// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.plugin.web.api.descriptors;

/** A web-section module of a plug-in's descriptor. */
public class WebSectionModuleDescriptor {
    private final String pluginKey;
    private final String key;
    private final String location;

    public WebSectionModuleDescriptor(String pluginKey, String key, String location) {
        this.pluginKey = pluginKey;
        this.key = key;
        this.location = location;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getKey() {
        return key;
    }

    public String getLocation() {
        return location;
    }
}
