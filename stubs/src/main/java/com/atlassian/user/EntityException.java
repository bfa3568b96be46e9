// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.user;

/** A failure to look up users or groups. */
public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
