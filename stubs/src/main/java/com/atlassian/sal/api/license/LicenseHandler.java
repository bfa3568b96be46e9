// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.license;

import java.util.Set;

/** The host's own licences, by product key. */
public interface LicenseHandler {
    Set<String> getProductKeys();

    /** The details of that product's licence, or null. */
    SingleProductLicenseDetailsView getProductLicenseDetails(String productKey);
}
