// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The licence of the calling plug-in, or none when none is installed. */
    Option<PluginLicense> getLicense();
}
