// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

/** A kind of access to content. */
public enum Permission {
    VIEW, EDIT, ADMINISTER
}
