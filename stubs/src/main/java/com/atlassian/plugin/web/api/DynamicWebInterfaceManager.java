// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.plugin.web.api;

import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.List;

public interface DynamicWebInterfaceManager {
    /** The web sections at that location, in the order the plug-ins were loaded. */
    List<WebSectionModuleDescriptor> getSections(String location);
}
