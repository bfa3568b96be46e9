// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.util;

public final class HtmlUtil {
    private HtmlUtil() {
    }

    /** The text with &amp;, &lt;, &gt;, quotes and apostrophes escaped for HTML; null gives "". */
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
