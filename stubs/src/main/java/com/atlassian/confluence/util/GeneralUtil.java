// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.Settings;

import stubs.Host;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    /** The version of the host program. */
    public static String getVersionNumber() {
        return Host.VERSION;
    }

    public static Settings getGlobalSettings() {
        return new Settings(Host.get().baseUrl());
    }
}
