package net.calriro.plugins.conf.flowboard;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Macro name matching is done by the getMacrosOnPage and putMacroParams methods themselves. The
 * static selectors below only need to check parameters and can be passed as the selector argument.
 */
public  interface MacrosService {

    /**
     * Selects macros whose string parameter "param", trimmed, equals "value".
     *
     * @param param name of the macro parameter
     * @param value expected value of the parameter
     * @return predicate matching such macros
     */
    static Predicate<MacroDefinition> selectMacroByStringParam(@NotNull String param, @NotNull String value) {
        // The parameter is read as the board macro reads its name: trimmed, and "" when it is
        // missing. value must be non-null, or the predicate throws NullPointerException when tested.
        return macro -> value.equals(StringUtils.trimToEmpty(macro.getTypedParameter(param, String.class)));
    }

    /**
     * Selects macros whose "name" parameter equals the given name.
     *
     * @param name expected value of the "name" parameter
     * @return predicate matching such macros
     */
    static Predicate<MacroDefinition> selectMacroByNameParam(@NotNull String name) {
        // Matches on the macro parameter called "name", not on the macro's own name.
        return selectMacroByStringParam("name", name);
    }

    /**
     * Get list of macros with name "macroName" from specified page.
     *
     * @param macroName name of macro to search for in the page
     * @param page      the page to search in
     * @return list of MacroDefinitions which are identified as a specific macro
     * @throws XhtmlException
     */
    List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ContentEntityObject page) throws XhtmlException;

    /**
     * Get list of macros with name "macroName" from specified page.
     *
     * @param macroName name of macro to search for in the page
     * @param page      the page to search in
     * @param selector  Predicate for each macro, that it used to filter the retured macrodefinitions
     * @return list of MacroDefinitions which are identified as a specific macro
     * @throws XhtmlException
     */
    List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ContentEntityObject page, @NotNull Predicate<MacroDefinition> selector) throws XhtmlException;

    /**
     * Get list of macros with name "macroName" from specified page.
     *
     * @param macroName         name of macro to search for in the page
     * @param conversionContext context from current location
     * @return list of MacroDefinitions which are identified as a specific macro
     * @throws XhtmlException
     */
    List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ConversionContext conversionContext) throws XhtmlException;

    /**
     * Get list of macros with name "macroName" from specified page.<br> Page is specified in conversionContext.<br> If conversionContext
     * is no page then list is empty.
     *
     * @param macroName         name of macro to search for in the page
     * @param conversionContext context from current location
     * @param selector          Predicate for each macro, that it used to filter the retured macrodefinitions
     * @return list of MacroDefinitions which are identified as a specific macro
     * @throws XhtmlException
     */
    List<MacroDefinition> getMacrosOnPage( @NotNull String macroName, @NotNull ConversionContext conversionContext, @NotNull Predicate<MacroDefinition> selector) throws XhtmlException;

    /**
     * Update all found (specified with selector) with macroName from page - set macrodefinition parameters to params
     *
     * @param macroName name of macro to search for in the page
     * @param page      the page to search in
     * @param params    map of parameter which should be added to matching macrodefinitions
     * @param selector  Predicate for each macro, that it used to select which macros to update (e.g. select only first matching)
     * @throws XhtmlException
     */
    void putMacroParams(@NotNull String macroName, @NotNull ContentEntityObject page, @NotNull Map<String, Object> params, @NotNull Predicate<MacroDefinition> selector) throws XhtmlException;

    /**
     * Update all found (specified with selector) with macroName from page - set macrodefinition parameter with "key" to value specified
     *
     * @param macroName name of macro to search for in the page
     * @param page      the page to search in
     * @param key       key of parameter to add/replace to the macros definitions
     * @param value     value of parameter key
     * @param selector  Predicate for each macro, that it used to select which macros to update (e.g. select only first matching)
     * @throws XhtmlException
     */
    void putMacroParam(@NotNull String macroName, @NotNull ContentEntityObject page, @NotNull String key, @NotNull Object value, @NotNull Predicate<MacroDefinition> selector) throws XhtmlException;

    /**
     * Renders a error render based on title and description
     *
     * @param title        title of the error
     * @param description  description of the error
     * @param templatePath messages template path
     * @return String to be used as html block
     */
    String renderMacroError(String title, String description, String templatePath);

}
