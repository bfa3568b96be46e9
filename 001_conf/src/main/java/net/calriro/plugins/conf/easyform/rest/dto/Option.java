package net.calriro.plugins.conf.easyform.rest.dto;

/**
 * A label and value pair for a select list, written as JSON.
 */
public class Option {
    private final String label;
    private final String value;

    public Option(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
