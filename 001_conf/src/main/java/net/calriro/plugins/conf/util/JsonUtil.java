/*
 * Serializes objects to JSON text with one shared Jackson ObjectMapper; the private constructor
 * throws, so the class is never instantiated.
 */
package net.calriro.plugins.conf.util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public final class JsonUtil
{
    private static final ObjectMapper JSON = new ObjectMapper();

    private JsonUtil() { throw new UnsupportedOperationException(); };

    public static String stringify(Object object) throws IOException {
        return JSON.writeValueAsString(object);
    }
}
