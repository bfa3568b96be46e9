// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
    /** The current user's time zone; the default one for anonymous users. */
    TimeZone getUserTimeZone();

    /** The site's time zone. */
    TimeZone getDefaultTimeZone();
}
