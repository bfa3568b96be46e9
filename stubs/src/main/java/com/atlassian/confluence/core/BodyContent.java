// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** The storage-format body of a content. */
public class BodyContent {
    private final String body;

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
