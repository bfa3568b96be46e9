// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.api.service.exceptions;

/** Thrown when a write is tried while the site is read-only. */
public class ReadOnlyException extends RuntimeException {
    public ReadOnlyException(String message) {
        super(message);
    }
}
