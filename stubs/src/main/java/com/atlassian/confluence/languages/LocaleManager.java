// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public interface LocaleManager {
    /** The user's locale; the site default for null (anonymous) or a user without one. */
    Locale getLocale(User user);

    LocaleInfo getLocaleInfo(User user);

    Locale getSiteDefaultLocale();
}
