// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.compat.api.service.accessmode;

public interface AccessModeCompatService {
    boolean isReadOnlyAccessModeEnabled();
}
