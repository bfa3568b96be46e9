// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.setup.settings;

/** Site settings. */
public class Settings {
    private final String baseUrl;

    public Settings(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
