// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;

/** Texts of the plug-ins' i18n bundles; an unknown key gives the key back. */
public interface I18nResolver {
    /** The text in the current user's locale, as written (no argument formatting). */
    String getText(String key);

    /** The text in the current user's locale with the arguments put in (MessageFormat). */
    String getText(String key, Serializable... arguments);

    /** The text in that locale with the arguments put in (MessageFormat). */
    String getText(Locale locale, String key, Serializable... arguments);
}
