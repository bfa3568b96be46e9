// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** The site's date and time patterns (SimpleDateFormat). */
public interface FormatSettingsManager {
    String getDateFormat();

    String getDateTimeFormat();
}
