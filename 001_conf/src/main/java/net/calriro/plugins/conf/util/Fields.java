/*
 * Static string helpers: one cuts a name at its first hyphen, the other HTML-unescapes a value
 * only when it has no recorded plugin version.
 */
package net.calriro.plugins.conf.util;

import org.apache.commons.text.StringEscapeUtils;

public final class Fields
{
    private Fields() { }

    public static String getUidFromName(String name) {
        // E.g. "abc-def" gives "abc"; a name without a hyphen is returned whole.
        int index = name.indexOf('-');
        return index >= 0 ? name.substring(0, index) : name;
    }

    // Only values without a recorded plugin version are unescaped.
    public static String unescape(String value, String pluginVersion){
        if (pluginVersion == null) {
            value = StringEscapeUtils.unescapeHtml4(value);
        }
        return value;
    }
}
