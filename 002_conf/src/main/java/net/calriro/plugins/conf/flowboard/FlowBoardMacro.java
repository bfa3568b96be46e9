/*
 * Renders the flow-board macro: each run looks up the board stored for the page's latest version
 * id and the macro's name, then creates or updates that record from the macro parameters. It then
 * fills a Velocity context for the board UI. Compact layout, theme, creator display and copying
 * from another page all depend on the license. The latest version first rejects duplicate board
 * names, and older versions are rendered read-only. resolveBoard writes the latest page id back
 * into the macro as "originPage", so a later render under a different page id, still carrying the
 * old value, can copy that board's content into its new board.
 */
package net.calriro.plugins.conf.flowboard;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.List;
import java.util.Map;

import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardTheme;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Lang;

/**
 * Implementation of the 'flow-board' macro that is rendered as a board and card UI on confluence
 * pages.
 */
public class FlowBoardMacro extends FlowBoardBaseMacro {
  /**
   * Used both to find sibling macros with the same name and to pick the macro whose "originPage"
   * parameter is rewritten.
   */
  public static final String MACRO_NAME = "flow-board";
  private final PermissionsService permissionsService;
  private final MacrosService macrosService;
  private final LicenseService licenseService;

  private final TimeZoneManager timeZoneManager;


  /**
   * The flow-board macro rendered for JS-enabled clients that communicate asynchronously with the
   * REST API.
   * @param boardsService Business logic layer for AO board entities
   * @param formatSettingsManager API that provides access to Confluence date and time settings
   * @param permissionsService API that provides access to Confluence permissions
   * @param usersService API that provides access to Confluence user data and tasks related to users
   * @param macrosService HTML extraction of flow-board macro instances from an HTML string.
   * @param licenseService API for checking the plugin license
   * @param timeZoneManager To manage the timezones on confluence
   */
  public FlowBoardMacro(BoardsService boardsService,
                        FormatSettingsManager formatSettingsManager,
                        PermissionsService permissionsService,
                        UsersService usersService,
                        MacrosService macrosService,
                        LicenseService licenseService,
                        TimeZoneManager timeZoneManager) {

    super(boardsService, formatSettingsManager, usersService);

    this.permissionsService = permissionsService;
    this.macrosService = macrosService;
    this.licenseService = licenseService;
    this.timeZoneManager = timeZoneManager;
  }

  @Override
  public String execute(Map<String, String> parameters,
                        String macroBody,
                        ConversionContext conversionContext)
    throws MacroExecutionException {
    boolean isLicensed = licenseService.isLicensed();
    // A missing name becomes the empty string and surrounding spaces are dropped, so " sprint "
    // and "sprint" refer to the same board.
    String boardName = parameters.get("name") != null ? parameters.get("name").trim() : "";
    Map<String, Object> context = createRenderContext(conversionContext);
    ContentEntityObject entity = conversionContext.getEntity();
    // Both page ids below come from the entity, so rendering cannot go on without it.
    if (entity == null) {
      throw new MacroExecutionException("ConversionContext entity missing");
    }
    long thisVersionPageId = entity.getId();
    long currentVersionPageId = entity.getLatestVersionId();
    boolean isPageCurrentVersion;
    // Only the latest page version checks for duplicate names; an older version skips that check
    // and is later forced read-only.
    if (thisVersionPageId == currentVersionPageId) {
      isPageCurrentVersion = true;
      // Check for multiple board macros with the same name on this page version.
      String multipleBoardsError = detectMultipleBoardsWithSameName(boardName, conversionContext);
      if (multipleBoardsError != null) {
        return multipleBoardsError;
      }
    } else {
      isPageCurrentVersion = false;
    }

    String boardTitle = parameters.get("title");
    boardTitle = boardTitle != null ? boardTitle : "";

    // The lookup uses the latest version id, not this version's id, so an older version of the
    // page shows the same board as the latest one.
    Board board = boardsService.find(currentVersionPageId, boardName);
    // Boolean.parseBoolean returns true only for "true" in any case, so a missing or misspelled
    // parameter turns the option off.
    boolean isCompact = isLicensed && Boolean.parseBoolean(parameters.get("compact"));
    context.put("compact", isCompact);

    // Without a license the theme parameter is ignored and the board is always teal.
    BoardTheme boardTheme = isLicensed ? BoardTheme.resolve(parameters.get("theme")) : BoardTheme.teal;
    context.put("boardTheme", boardTheme);

    boolean shouldDisplayCreator = isLicensed && Boolean.parseBoolean(parameters.get("shouldDisplayCreator"));
    context.put("shouldDisplayCreator", shouldDisplayCreator);

    try {
      board = resolveBoard(entity, board, boardName, boardTitle, parameters, currentVersionPageId, isCompact, shouldDisplayCreator, boardTheme);
    } catch (XhtmlException e) {
      throw new MacroExecutionException(e);
    }

    int id = board.getID();
    // The element id gets a prefix before the numeric id, for example board 42 becomes
    // "flowboard-42".
    context.put("boardId", "flowboard-" + id);

    context.put("boardTitle", boardTitle);
    context.put("isLicensed", isLicensed);
    context.put("licenseMessageWithHtml", licenseService.renderLicenseInfo());
    context.put("isReadOnly", isReadOnly(id, isPageCurrentVersion));
    context.put("userTimeZone", timeZoneManager.getUserTimeZone().getID());
    return render("macro", context);
  }

  private Board resolveBoard(ContentEntityObject entity, Board board, String boardName, String boardTitle, Map<String, String> macroParams, long currentVersionPageId, boolean isCompact, boolean shouldDisplayCreator, BoardTheme boardTheme) throws XhtmlException {
    final String boardPropertyKey = "originPage";

    String originPageParam = macroParams.get(boardPropertyKey);
    // A null result means no origin page, which blocks copying and forces the rewrite of the
    // parameter below.
    Long originPageId = Lang.parseLong(originPageParam);

    if (board == null) {
      board = boardsService.create(boardName, currentVersionPageId, boardTitle, isCompact, shouldDisplayCreator, boardTheme);
      // Content is copied only when licensed, when a board with the same name exists on the origin
      // page, and when the current user can read it; otherwise the new board stays as created.
      if (originPageId != null && licenseService.isLicensed()) {
        Board originBoard = boardsService.find(originPageId, boardName);
        if (originBoard != null && permissionsService.userCanReadBoard(originBoard.getID())) {
          boardsService.copy(originBoard, board);
        }
      }
    } else {
      boardsService.update(board, boardName, boardTitle, null, currentVersionPageId, isCompact, shouldDisplayCreator, boardTheme);
    }

    // The null check must come first, because the comparison unboxes the Long. For example "100"
    // on page 200 is rewritten to "200", while "200" on page 200 is left alone.
    if (originPageId == null || originPageId != currentVersionPageId) {
      macrosService.putMacroParam(
          FlowBoardMacro.MACRO_NAME,
          entity,
          boardPropertyKey,
          String.valueOf(currentVersionPageId),
          MacrosService.selectMacroByNameParam(boardName));
    }

    return board;
  }

  /**
   * The board is read-only when this is an older page version, when the user lacks write
   * permission, or when the site is in read-only access mode.
   */
  private boolean isReadOnly(int boardId, boolean isPageCurrentVersion) {
    boolean isReadOnly = false;
    if (!isPageCurrentVersion) {
      isReadOnly = true;
    } else if (!permissionsService.userCanWriteBoard(boardId) || permissionsService.isReadOnlyAccessModeEnabled()) {
      isReadOnly = true;
    }
    return isReadOnly;
  }

  @Override
  public BodyType getBodyType() {
    return Macro.BodyType.NONE;
  }

  @Override
  public OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  private String detectMultipleBoardsWithSameName(String boardName, ConversionContext conversionContext) throws MacroExecutionException {
    try {
      List<MacroDefinition> macros = macrosService.getMacrosOnPage(FlowBoardMacro.MACRO_NAME, conversionContext,
          MacrosService.selectMacroByNameParam(boardName));
      // Zero or one matching macro means no error, and execute goes on with rendering.
      if (macros.size() <= 1) {
        return null;
      }
      String title = "Multiple flow-board macros with the same name";
      // The board name comes from user input and goes into markup, so it is HTML-encoded first.
      String description = "There can be only one flow-board macro per page with the name: <strong>" + HtmlUtil.htmlEncode(boardName) + "</strong>";
      return macrosService.renderMacroError(title, description, "views/flowboard-macro-error.vm");
    } catch (XhtmlException e) {
      // Parsing errors are wrapped so that the macro framework reports them as a failed macro
      // execution.
      throw new MacroExecutionException(e);
    }
  }

}
