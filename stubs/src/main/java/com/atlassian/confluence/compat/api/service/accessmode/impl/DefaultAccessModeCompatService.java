// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.compat.api.service.accessmode.impl;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;

/** The host runs read-write, so read-only access mode is never on. */
public class DefaultAccessModeCompatService implements AccessModeCompatService {
    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }
}
