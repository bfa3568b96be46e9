// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.xhtml.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A macro of a storage-format body: its name, its parameters (as text and as values; setting one
 * kind sets the other) and its body. The body is kept as storage format (rich text) or as plain
 * text, as bodyType says: "rich", "plain" or null for none.
 */
public class MacroDefinition {
    private String name;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private Map<String, Object> typedParameters = new LinkedHashMap<>();
    private String body;
    private String bodyType;
    private String macroId;
    private String schemaVersion;

    public MacroDefinition(String name, Map<String, String> parameters, String body, String bodyType) {
        this.name = name;
        setParameters(parameters);
        this.body = body;
        this.bodyType = bodyType;
    }

    public String getName() {
        return name;
    }

    /** A copy of the parameters as text. */
    public Map<String, String> getParameters() {
        return new LinkedHashMap<>(parameters);
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = new LinkedHashMap<>(parameters);
        this.typedParameters = new LinkedHashMap<>(parameters);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
        typedParameters.put(name, value);
    }

    /** A copy of the parameters as values. */
    public Map<String, Object> getTypedParameters() {
        return new LinkedHashMap<>(typedParameters);
    }

    /** Sets the values; the text of each is its String.valueOf. */
    public void setTypedParameters(Map<String, Object> typedParameters) {
        this.typedParameters = new LinkedHashMap<>(typedParameters);
        this.parameters = new LinkedHashMap<>();
        typedParameters.forEach((key, value) -> parameters.put(key, String.valueOf(value)));
    }

    /** The value of the parameter if it is of that type, else null. */
    public <T> T getTypedParameter(String name, Class<T> type) {
        Object value = typedParameters.get(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public String getBodyText() {
        return body;
    }

    public String getBodyType() {
        return bodyType;
    }

    public String getMacroId() {
        return macroId;
    }

    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }
}
