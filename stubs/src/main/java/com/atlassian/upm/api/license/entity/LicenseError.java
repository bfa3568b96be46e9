// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.upm.api.license.entity;

/** Why a plug-in's licence does not hold. */
public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, VERSION_MISMATCH
}
