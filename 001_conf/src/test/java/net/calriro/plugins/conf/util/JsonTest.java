/*
 * Tests the Json helper's typed getters over Jackson 1 object nodes, its parsing and its paged
 * result sets. For an optional key, a missing key or a JSON null gives null, false or 0; for a
 * required key it throws ValidationException. A value of the wrong type throws whichever way the
 * flag is set. Parsing rejects text of the wrong shape, and newPagedResultSet builds next and prev
 * links from offset, limit and total.
 */
package net.calriro.plugins.conf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.jupiter.api.Test;

class JsonTest {

    private static ObjectNode parse(String text) throws Exception {
        return Json.parseObject(text);
    }

    @Test
    void presentValuesAreRead() throws Exception {
        // l exceeds the int range and needs getLong; i fits an int, and getLong also accepts it.
        ObjectNode node = parse("{\"s\":\"a\",\"b\":true,\"i\":7,\"l\":12345678901,\"o\":{},\"a\":[1,2]}");
        assertEquals("a", Json.getString(node, "s", true));
        assertTrue(Json.getBoolean(node, "b", true));
        assertEquals(7, Json.getInteger(node, "i", true));
        assertEquals(12345678901L, Json.getLong(node, "l", true));
        assertEquals(7L, Json.getLong(node, "i", true));
        assertTrue(Json.getObjectNode(node, "o", true).isObject());
        assertEquals(2, Json.getArray(node, "a", true).size());
        assertTrue(Json.hasInteger(node, "i"));
        // hasInteger checks the value's type, so a string answers false.
        assertFalse(Json.hasInteger(node, "s"));
    }

    @Test
    void optionalAbsentOrNullGivesEmptyValues() throws Exception {
        ObjectNode node = parse("{\"n\":null}");
        // A missing key and an explicit null are treated alike.
        for (String key : new String[] {"missing", "n"}) {
            assertNull(Json.getString(node, key, false));
            assertFalse(Json.getBoolean(node, key, false));
            assertEquals(0, Json.getInteger(node, key, false));
            assertEquals(0L, Json.getLong(node, key, false));
            assertNull(Json.getObjectNode(node, key, false));
            assertNull(Json.getArray(node, key, false));
            assertNull(Json.getArrayNode(node, key, false));
        }
    }

    @Test
    void requiredAbsentOrWrongTypeThrows() throws Exception {
        ObjectNode node = parse("{\"s\":\"a\",\"i\":7,\"d\":1.5,\"n\":null}");
        assertThrows(Json.ValidationException.class, () -> Json.getString(node, "missing", true));
        assertThrows(Json.ValidationException.class, () -> Json.getInteger(node, "n", true));
        // The wrong type throws even when the key is optional.
        assertThrows(Json.ValidationException.class, () -> Json.getString(node, "i", false));
        assertThrows(Json.ValidationException.class, () -> Json.getInteger(node, "s", false));
        // A decimal is refused as an integer rather than truncated to 1.
        assertThrows(Json.ValidationException.class, () -> Json.getInteger(node, "d", true));
        assertThrows(Json.ValidationException.class, () -> Json.getBoolean(node, "i", true));
        assertThrows(Json.ValidationException.class, () -> Json.getObjectNode(node, "s", true));
        assertThrows(Json.ValidationException.class, () -> Json.getArray(node, "i", false));
    }

    @Test
    void parsingChecksTheShape() {
        // Well-formed JSON of the wrong top-level kind gives ValidationException, while malformed
        // text gives the parser's IOException.
        assertThrows(Json.ValidationException.class, () -> Json.parseObject("[1]"));
        assertThrows(Json.ValidationException.class, () -> Json.parseArray("{}"));
        assertThrows(IOException.class, () -> Json.parseObject("{not json"));
    }

    @Test
    void pagedResultSetLinksNeighbouringPages() throws Exception {
        // The arguments are base URL, offset, limit and total. With offset 10, limit 10 and total
        // 25, next is offset 20, which is still below 25, and prev is offset 0. The results array
        // starts empty for the caller to fill, and the expected string also fixes the key order.
        ObjectNode page = Json.newPagedResultSet("http://x/items", 10, 10, 25);
        Json.getArrayNode(page, "results", true).add(1);
        assertEquals("{\"offset\":10,\"limit\":10,\"total\":25,"
                + "\"next\":\"http://x/items?offset=20&limit=10\",\"prev\":\"http://x/items?offset=0&limit=10\","
                + "\"results\":[1]}", Json.stringify(page));
    }
}
