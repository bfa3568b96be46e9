// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;

/** The content being rendered (may be none), with its space key, title and output type. */
public class PageContext {
    private final ContentEntityObject entity;
    private final String outputType;

    public PageContext() {
        this(null, ConversionContextOutputType.DISPLAY.value());
    }

    public PageContext(ContentEntityObject entity, String outputType) {
        this.entity = entity;
        this.outputType = outputType;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getOutputType() {
        return outputType;
    }

    public String getSpaceKey() {
        return entity == null ? null : entity.getSpaceKey();
    }

    public String getPageTitle() {
        return entity == null ? null : entity.getTitle();
    }
}
