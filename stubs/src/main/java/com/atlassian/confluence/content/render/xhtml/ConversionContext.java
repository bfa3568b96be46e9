// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

/** What a body is converted for: the content, its page context and the output type. */
public interface ConversionContext {
    ContentEntityObject getEntity();

    String getOutputType();

    PageContext getRenderContext();

    PageContext getPageContext();

    String getSpaceKey();
}
