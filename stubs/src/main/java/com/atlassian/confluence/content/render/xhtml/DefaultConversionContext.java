// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

/** A conversion context over a page context. */
public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;

    public DefaultConversionContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public ContentEntityObject getEntity() {
        return pageContext.getEntity();
    }

    @Override
    public String getOutputType() {
        return pageContext.getOutputType();
    }

    @Override
    public PageContext getRenderContext() {
        return pageContext;
    }

    @Override
    public PageContext getPageContext() {
        return pageContext;
    }

    @Override
    public String getSpaceKey() {
        return pageContext.getSpaceKey();
    }
}
