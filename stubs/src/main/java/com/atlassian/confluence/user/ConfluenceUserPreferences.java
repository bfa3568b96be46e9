// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;

/** A user's settings. */
public class ConfluenceUserPreferences {
    private final TimeZone timeZone;

    public ConfluenceUserPreferences(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
