// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.spring.container;

import stubs.Host;

public final class ContainerManager {
    private ContainerManager() {
    }

    /** The host component of that bean name (e.g. "pageManager", "webInterfaceManager"), or null. */
    public static Object getComponent(String name) {
        return Host.get().component(name);
    }
}
