// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    /** The URL the site is reached at, without a trailing slash. */
    String getBaseUrl();
}
