// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.plugin.web.api.descriptors;

/** A web-section module of a plug-in's descriptor. */
public interface WebSectionModuleDescriptor {
    String getPluginKey();

    String getKey();
}
