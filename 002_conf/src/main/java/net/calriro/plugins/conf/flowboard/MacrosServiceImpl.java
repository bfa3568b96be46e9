/*
 * Finds and edits macros stored in Confluence page bodies through XhtmlContent. The lookup
 * overloads walk the page's storage-format body and collect macros whose name matches exactly and
 * that pass the caller's selector. The ConversionContext variants first reload the page by space
 * key and title taken from the context. putMacroParams rewrites the parameters of matching macros
 * in the body and then saves the page. Overloads without a selector delegate with a
 * match-everything predicate.
 */
package net.calriro.plugins.conf.flowboard;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

public class MacrosServiceImpl implements MacrosService {

    private final PageManager pageManager;
    private final XhtmlContent xhtmlContent;

    public MacrosServiceImpl(PageManager pageManager, XhtmlContent xhtmlContent) {
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ContentEntityObject page  )
            throws XhtmlException {
        // The always-true selector returns every macro with this name.
        return getMacrosOnPage(macroName, page, macro -> true);
    }

    @Override
    public List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ContentEntityObject page, @NotNull Predicate<MacroDefinition> selector )
            throws XhtmlException {
        // A fresh PageContext backs the conversion because the body is read from a stored entity
        // rather than from a render already in progress.
        PageContext renderContext = new PageContext();
        ConversionContext conversionContext = new DefaultConversionContext(renderContext);

        List<MacroDefinition> macros = new ArrayList<MacroDefinition>();
        xhtmlContent.handleMacroDefinitions(page.getBodyAsString(),
                conversionContext,
                macroDefinition -> {
                    // The name is checked first, so the selector, such as selectMacroByNameParam,
                    // only ever sees macros of the requested name.
                    if (macroName.equals(macroDefinition.getName()) && selector.test(macroDefinition)) {
                        macros.add(macroDefinition);
                    }
                });
        // Callers get an immutable copy, in the order the handler met the macros in the body.
        return ImmutableList.copyOf(macros);
    }

    @Override
    public List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ConversionContext conversionContext )
            throws XhtmlException {
        return getMacrosOnPage(macroName, conversionContext, macro -> true);
    }

    @Override
    public List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ConversionContext conversionContext,
            @NotNull Predicate<MacroDefinition> selector ) throws XhtmlException {
        List<MacroDefinition> macros = new ArrayList<MacroDefinition>();
        // The page is reloaded by space key and title, so the stored current version is searched.
        // If no page is found, the result is an empty list and no body is parsed.
        Page page = getCurrentVersionOfPage(conversionContext);
        if (page == null) {
            return macros;
        }
        xhtmlContent.handleMacroDefinitions(page.getBodyAsString(),
                conversionContext,
                macroDefinition -> {
                    if (macroName.equals(macroDefinition.getName()) && selector.test(macroDefinition)) {
                        macros.add(macroDefinition);
                    }
                });
        return ImmutableList.copyOf(macros);
    }

    @Override
    public void putMacroParams( @NotNull String macroName, @NotNull ContentEntityObject page, @NotNull Map<String, Object> params,
            @NotNull Predicate<MacroDefinition> selector ) throws XhtmlException {

        PageContext renderContext = new PageContext();
        ConversionContext conversionContext = new DefaultConversionContext(renderContext);

        // updateMacroDefinitions rebuilds the body from each definition the callback returns, so
        // non-matching macros go back unchanged. Parameters merge: new keys are added, existing
        // keys are overwritten and the rest are kept. For example, {name: a, cols: 3} merged with
        // {cols: 5} becomes {name: a, cols: 5}.
        String contentBody = xhtmlContent.updateMacroDefinitions(page.getBodyAsString(), conversionContext, macroDefinition -> {
            if (macroName.equals(macroDefinition.getName()) && selector.test(macroDefinition)) {
                Map<String, Object> macroDefinitionParameters = macroDefinition.getTypedParameters();
                macroDefinitionParameters.putAll(params);
                macroDefinition.setTypedParameters(macroDefinitionParameters);
            }
            return macroDefinition;
        });

        // The rewritten body is set on the caller's own entity before saving, so that object
        // reflects the change as well.
        page.setBodyAsString(contentBody);

        // Notifications and events are suppressed and the last modifier is left as it was, so the
        // parameter update is saved without being recorded as a user edit.
        DefaultSaveContext saveContext = DefaultSaveContext.builder()
                                                           .suppressNotifications(true)
                                                           .suppressEvents(true)
                                                           .updateLastModifier(false)
                                                           .build();
        pageManager.saveContentEntity(page, saveContext);
    }

    @Override
    public void putMacroParam( String macroName, ContentEntityObject page, String key, Object value,
            Predicate<MacroDefinition> selector ) throws XhtmlException {
        // Guava's ImmutableMap.of throws NullPointerException for a null key or value, so the
        // single parameter must be non-null.
        putMacroParams(macroName, page, ImmutableMap.of(key, value), selector);
    }

    @Override
    public String renderMacroError( String title, String description, String templatePath ) {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        // Keys ending in WithHtml are left unescaped by Confluence's Velocity rendering, so title
        // and description are inserted as markup.
        context.put("titleWithHtml", title);
        context.put("descriptionWithHtml", description);
        return VelocityUtils.getRenderedTemplate(templatePath, context);
    }

    private String getPageTitle(ConversionContext conversionContext) {
        return conversionContext.getPageContext().getPageTitle();
    }

    /**
     * PageManager.getPage returns null when the space has no page with that title, and callers
     * treat that as having no macros.
     */
    private Page getCurrentVersionOfPage(ConversionContext conversionContext) {
        String pageTitle = getPageTitle(conversionContext);
        return pageManager.getPage(conversionContext.getSpaceKey(), pageTitle);
    }
}
