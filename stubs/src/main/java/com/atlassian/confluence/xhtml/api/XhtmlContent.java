// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

/** Operations over storage-format bodies. */
public interface XhtmlContent {
    /** Calls the handler with each macro of the body. */
    void handleMacroDefinitions(String storageFormat, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException;

    /** The body with each macro replaced by the one the updater returns for it. */
    String updateMacroDefinitions(String storageFormat, ConversionContext context, MacroDefinitionUpdater updater) throws XhtmlException;
}
