package net.calriro.plugins.conf.util;

public final class Lang
{
    private Lang() { }

    /**
     * Null for null or text that is not a whole number, for example "12a".
     */
    public static Long parseLong(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
