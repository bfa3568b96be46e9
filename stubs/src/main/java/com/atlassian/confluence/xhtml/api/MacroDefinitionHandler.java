// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.xhtml.api;

/** Called with each macro of a body, in document order. */
@FunctionalInterface
public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}
