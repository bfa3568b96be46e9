// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    /** The login page's URI that comes back to returnUri after logging in. */
    URI getLoginUri(URI returnUri);
}
