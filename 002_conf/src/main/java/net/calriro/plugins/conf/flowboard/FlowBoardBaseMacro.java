package net.calriro.plugins.conf.flowboard;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Locale;
import java.util.Map;

import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.users.UsersService;

/**
 * Base class for the flow-board macro and no-js-version of the flow-board macro.
 */
public abstract class FlowBoardBaseMacro implements Macro
{
	/**
	 * These fields are package-private so subclasses in this package can use the board and user
	 * services directly.
	 */
	final BoardsService boardsService;
	final UsersService usersService;
	private final FormatSettingsManager formatSettingsManager;

	/**
	 * Constructor for flow-board macro and no-js-version of flow-board macro classes to use for
	 * invoking the parent's constructor.
	 * @param boardsService Business logic layer for AO board entities
	 * @param formatSettingsManager API that provides access to Confluence date and time settings
	 * @param usersService API that provides access to Confluence user data and tasks related to users
	 */
	FlowBoardBaseMacro(BoardsService boardsService, FormatSettingsManager formatSettingsManager, UsersService usersService) {
		this.boardsService = boardsService;
		this.formatSettingsManager = formatSettingsManager;
		this.usersService = usersService;
	}

	/**
	 * Gets the time zone of the current user.
	 * @return the time zone of the current user
	 */
	private TimeZone getUserTimeZone() {
		// This is the time zone of the same user that createRenderContext puts into the context.
		return usersService.getUserTimeZone(usersService.getUser());
	}

	/**
	 * Gets the locale of the current user.
	 * @return the locale of the current user
	 */
	private Locale getUserLocale() {
		return usersService.getUserLocale();
	}

	/**
	 * Gets the global date time format from the confluence site.
	 * @return the global date time format from the confluence site
	 */
	private String getDateTimeFormat() {
		return formatSettingsManager.getDateTimeFormat();
	}

	/**
	 * Detects if a conversion context is previewing. Preview mode is active when the content is not
	 * previously persisted. For example: a user editing a page could have unsaved changes.
	 * @param conversionContext The storage-format-to-html conversion context
	 * @return true if the conversion context is previewing. False if the content is persisted.
	 */
	private boolean isPreview(ConversionContext conversionContext) {
		// The constant comes first, so a null output type counts as not previewing.
		return "preview".equals(conversionContext.getOutputType());
	}

	/**
	 * Creates a context for a board macro velocity template.
	 * @param conversionContext The storage-format-to-html conversion context
	 * @return a context for a board macro velocity template
	 */
	Map<String, Object> createRenderContext(ConversionContext conversionContext) {
		// The context starts from Confluence's default Velocity context, then adds the user, time
		// zone, locale, site date-time format and preview flag.
		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("user", usersService.getUser());
		context.put("userTimeZone", getUserTimeZone());
		context.put("userLocale", getUserLocale());
		context.put("dateTimeFormat", getDateTimeFormat());
		context.put("isPreview", isPreview(conversionContext));
		return context;
	}

	/**
	 * Return the rendered html for a board velocity template.
	 * @param template Template file name without extension
	 * @param context The context for the velocity template
	 * @return a rendered velocity template as an html string
	 */
	protected String render(String template, Map<String, Object> context) {
		// The name is wrapped into the views path, e.g. "macro" renders views/flowboard-macro.vm.
		return VelocityUtils.getRenderedTemplate("views/flowboard-" + template + ".vm", context);
	}
}
