package net.calriro.plugins.conf.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public final class Codecs
{
    private Codecs() { }

    /**
     * Standard Base64 of the UTF-8 bytes, on one line. Null gives null.
     */
    public static String encodeBase64(String text) {
        return Base64.encodeBase64String(StringUtils.getBytesUtf8(text));
    }
}
