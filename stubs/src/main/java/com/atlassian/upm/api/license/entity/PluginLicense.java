// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** A plug-in's licence. */
public interface PluginLicense {
    /** The error of the licence; none when it holds. */
    Option<LicenseError> getError();
}
