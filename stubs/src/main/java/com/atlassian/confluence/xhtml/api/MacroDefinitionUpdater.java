// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.xhtml.api;

/** Called with each macro of a body; the macro it returns takes the place of the one given. */
@FunctionalInterface
public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}
