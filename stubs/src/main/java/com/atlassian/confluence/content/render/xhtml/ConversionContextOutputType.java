// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

/** The kinds of output a storage-format body is converted to. */
public enum ConversionContextOutputType {
    DISPLAY("display"), PREVIEW("preview"), PDF("pdf");

    private final String value;

    ConversionContextOutputType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
