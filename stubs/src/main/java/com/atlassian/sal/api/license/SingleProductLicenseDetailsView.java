// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.license;

/** The licence details of one product of the host. */
public interface SingleProductLicenseDetailsView {
    /** A property of the licence, or null. */
    String getProperty(String name);
}
