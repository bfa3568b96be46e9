/*
 * Builds, parses and reads codehaus Jackson trees for the REST code. The parse methods turn text
 * into a tree and check that the top level is an object or an array. The typed getters all go
 * through the private get(), which treats a missing key and a JSON null the same way, and then
 * check the node's type. newPagedResultSet builds the object a paged reply uses, with its next and
 * prev links worked out from offset, limit and total. All members are static, and one shared
 * ObjectMapper does the parsing.
 */
package net.calriro.plugins.conf.util;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Static helpers for codehaus Jackson trees. The getters read one key of an object: an optional key
 * that is absent or null gives null, false or 0; a required key that is absent or null, and a value
 * of the wrong type, throw ValidationException.
 */
public final class Json
{
    /**
     * Shared by every parse call; the class only reads trees with it and never changes its
     * settings.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private Json() { }

    public static ObjectNode newObject() {
        return JsonNodeFactory.instance.objectNode();
    }

    public static ArrayNode newArray() {
        return JsonNodeFactory.instance.arrayNode();
    }

    /**
     * One page of results: "results" starts empty and is filled by the caller. "next" and "prev"
     * link to the neighbouring pages, for example baseUrl?offset=10&limit=10.
     */
    public static ObjectNode newPagedResultSet(String baseUrl, int offset, int limit, int total) {
        ObjectNode node = newObject();
        node.put("offset", offset);
        node.put("limit", limit);
        node.put("total", total);
        // With offset 10, limit 10 and total 25, the next link is offset=20&limit=10, but with
        // offset 20 there is no next link because 30 is not below 25; a limit of 0 or less gives
        // neither link.
        if (limit > 0 && offset + limit < total) {
            node.put("next", baseUrl + "?offset=" + (offset + limit) + "&limit=" + limit);
        }
        if (limit > 0 && offset > 0) {
            // Math.max keeps the prev offset at zero or above, so offset 5 with limit 10 links to
            // offset=0&limit=10.
            node.put("prev", baseUrl + "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit);
        }
        // The empty results array goes in last, so it is the final field after the paging data.
        node.put("results", newArray());
        return node;
    }

    public static ObjectNode parseObject(String text) throws IOException, ValidationException {
        return asObjectNode(JSON.readTree(text));
    }

    public static ArrayNode parseArray(String text) throws IOException, ValidationException {
        JsonNode node = JSON.readTree(text);
        // readTree may return null, for example on empty input, and that case is refused here
        // together with non-array tops.
        if (node == null || !node.isArray()) {
            throw new ValidationException("A JSON array is required");
        }
        return (ArrayNode) node;
    }

    public static ObjectNode asObjectNode(JsonNode node) throws ValidationException {
        if (node == null || !node.isObject()) {
            throw new ValidationException("A JSON object is required");
        }
        return (ObjectNode) node;
    }

    public static String stringify(Object object) throws IOException {
        return JsonUtil.stringify(object);
    }

    public static String getString(ObjectNode node, String key, boolean required) throws ValidationException {
        JsonNode value = get(node, key, required);
        if (value == null) {
            return null;
        }
        if (!value.isTextual()) {
            throw wrongType(key, "a string");
        }
        return value.getTextValue();
    }

    public static boolean getBoolean(ObjectNode node, String key, boolean required) throws ValidationException {
        JsonNode value = get(node, key, required);
        if (value == null) {
            return false;
        }
        if (!value.isBoolean()) {
            throw wrongType(key, "a boolean");
        }
        return value.getBooleanValue();
    }

    public static int getInteger(ObjectNode node, String key, boolean required) throws ValidationException {
        JsonNode value = get(node, key, required);
        if (value == null) {
            return 0;
        }
        // Only a value that fits in an int passes; a number that needs a long, and any fraction,
        // is reported as the wrong type.
        if (!value.isInt()) {
            throw wrongType(key, "an integer");
        }
        return value.getIntValue();
    }

    public static long getLong(ObjectNode node, String key, boolean required) throws ValidationException {
        JsonNode value = get(node, key, required);
        if (value == null) {
            return 0;
        }
        // Accepts int- and long-sized whole numbers, so a small value such as 5 is read as 5L.
        if (!value.isInt() && !value.isLong()) {
            throw wrongType(key, "an integer");
        }
        return value.getLongValue();
    }

    /**
     * Never throws; it gives false for a missing key, a JSON null and any non-int value, so it can
     * test a key before getInteger reads it.
     */
    public static boolean hasInteger(ObjectNode node, String key) {
        JsonNode value = node.get(key);
        return value != null && value.isInt();
    }

    public static ObjectNode getObjectNode(ObjectNode node, String key, boolean required) throws ValidationException {
        JsonNode value = get(node, key, required);
        if (value == null) {
            return null;
        }
        if (!value.isObject()) {
            throw wrongType(key, "an object");
        }
        return (ObjectNode) value;
    }

    public static ArrayNode getArrayNode(ObjectNode node, String key, boolean required) throws ValidationException {
        JsonNode value = get(node, key, required);
        if (value == null) {
            return null;
        }
        if (!value.isArray()) {
            throw wrongType(key, "an array");
        }
        return (ArrayNode) value;
    }

    public static ArrayList<JsonNode> getArray(ObjectNode node, String key, boolean required) throws ValidationException {
        ArrayNode array = getArrayNode(node, key, required);
        if (array == null) {
            return null;
        }
        ArrayList<JsonNode> elements = new ArrayList<>();
        // Copies the elements into a new list in array order, so the caller can change the list
        // without touching the tree.
        array.forEach(elements::add);
        return elements;
    }

    // A JSON null counts as absent.
    private static JsonNode get(ObjectNode node, String key, boolean required) throws ValidationException {
        JsonNode value = node.get(key);
        // Both cases give the same result, so {"k":null} and {} read alike, and a required key
        // fails with "k is required".
        if (value == null || value.isNull()) {
            if (required) {
                throw new ValidationException(key + " is required");
            }
            return null;
        }
        return value;
    }

    /**
     * Gives messages of the form "limit must be an integer", naming the key the caller asked for.
     */
    private static ValidationException wrongType(String key, String type) {
        return new ValidationException(key + " must be " + type);
    }

    /**
     * Thrown for JSON that does not have the expected shape. It is not an IOException, so callers
     * can catch both apart.
     */
    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }

        public ValidationException(Throwable cause) {
            super(cause);
        }
    }
}
