// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.plugins.osgi.javaconfig;

import stubs.Host;

public final class OsgiServices {
    private OsgiServices() {
    }

    /** The host's service of that type. */
    public static <T> T importOsgiService(Class<T> type) {
        return Host.get().service(type);
    }
}
