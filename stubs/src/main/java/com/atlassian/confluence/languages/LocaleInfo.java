// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.languages;

import java.util.Locale;

/** The locale chosen for a user. */
public class LocaleInfo {
    private final Locale selectedLocale;

    public LocaleInfo(Locale selectedLocale) {
        this.selectedLocale = selectedLocale;
    }

    public Locale getSelectedLocale() {
        return selectedLocale;
    }
}
