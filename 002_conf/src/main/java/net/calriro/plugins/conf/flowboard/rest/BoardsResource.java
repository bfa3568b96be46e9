/*
 * Serves the REST endpoints under /boards: reading one board or a comma-separated set, paging
 * through a board's archived lists and cards, restoring or deleting single archived items,
 * importing or copying content into a board, and clearing a board. Each handler follows the same
 * sequence: an optional license check, a permission check through PermissionsService, a lookup
 * through the db services, then a call into BoardsService, ListsService or CardsService. Results
 * are turned into JSON by MarshallerService and wrapped by the Responses helpers, which also build
 * the denied, not-found and error replies. Apart from the logger, every field is a service set
 * once by the constructor, so the resource keeps no per-request state in its fields.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.plugins.rest.resources.AbstractResource;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import net.calriro.plugins.conf.flowboard.LicenseService;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.ListsService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.users.UsersService.UserNotFoundByIdException;
import net.calriro.plugins.conf.users.UsersService.UserNotFoundByNameException;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;
import net.calriro.plugins.conf.util.Responses.ResourceType;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service for boards.
 */
@AnonymousAllowed
@Path("/boards")
public class BoardsResource extends AbstractResource {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final BoardsService boardsService;
    private final ListsService listsService;
    private final CardsService cardsService;
    private final MarshallerService marshallerService;
    private final PermissionsService permissionsService;
    private final LicenseService licenseService;
    private final UsersService usersService;
    private final I18nResolver i18nResolver;

    /**
     * The first two services go to AbstractResource, whose createRequestContext is called at the
     * start of the read, unarchive and trash handlers; the rest are kept for the handlers below.
     */
    public BoardsResource(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager,
                          BoardsService boardsService, ListsService listsService,
                          CardsService cardsService, MarshallerService marshallerService,
                          PermissionsService permissionsService, LicenseService licenseService,
                          UsersService usersService, I18nResolver i18nResolver) {
        super(userAccessor, spacePermissionManager);
        this.boardsService = boardsService;
        this.listsService = listsService;
        this.cardsService = cardsService;
        this.marshallerService = marshallerService;
        this.permissionsService = permissionsService;
        this.licenseService = licenseService;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response getBoard(@PathParam("id") int id, @QueryParam("expand") List<String> expand,
                             @DefaultValue("false") @QueryParam("archived") boolean includeArchived,
                             @DefaultValue("false") @QueryParam("download") boolean download,
                             @DefaultValue("json") @QueryParam("format") String format) throws IOException {
        createRequestContext();
        // Permission is checked before the board is loaded, so only a caller who passes the check
        // can learn whether the id exists.
        if (!permissionsService.userCanReadBoard(id)) {
            return Responses.accessDenied(ResourceType.BOARD, id);
        }

        Board board = boardsService.find(id);
        if (board == null) {
            return Responses.notFound();
        }

        // Cards are expanded only when one of the expand values is exactly "card": ?expand=card
        // works, ?expand=cards does not. A null or empty list means no expansion.
        boolean expandCards = (expand != null && expand.contains("card"));

        ResponseBuilder response = Response.ok(marshallerService.toBoardJson(board, expandCards, includeArchived));
        // With download=true the same JSON body is served as an attachment. Only the json format,
        // compared ignoring case, is accepted; any other format throws before the header is set,
        // so no attachment is produced.
        if (download) {
            if (format != null && !format.equalsIgnoreCase("json")) {
                throw new UnsupportedOperationException("Unsupported extension " + format);
            }

            // For page 123 and board 4 the file is named FlowBoard-123-4.json.
            String fileName = "FlowBoard-" + board.getPageId() + "-" + board.getID() + ".json";
            response.header("Content-Disposition", "attachment; filename=" + fileName + ";");
        }

        return response.build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBoards(@QueryParam("in") String idsCsv, @QueryParam("expand") List<String> expand,
                              @QueryParam("archived") boolean includeArchived) throws IOException {
        createRequestContext();
        ArrayList<Board> boards = Lists.newArrayList();

        // A null or whitespace-only in parameter becomes the empty string, which idsCsvToIntegers
        // turns into an empty list, so the reply is an empty board collection rather than an
        // error.
        if (idsCsv == null || idsCsv.trim().length() == 0) {
            idsCsv = "";
        }

        Iterable<Integer> ids;
        // Any id that does not parse as an integer rejects the whole request with 400 before any
        // board is read.
        try {
            ids = idsCsvToIntegers(idsCsv);
        } catch (Exception e) {
            return Response.status(Status.BAD_REQUEST).entity("Malformed 'in' parameter").build();
        }

        // Ids are handled in the order given. A single unreadable id ends the loop and denies the
        // whole request, even if earlier boards were already collected. A repeated id is looked up
        // and added again.
        for (int id : ids) {
            try {
                if (permissionsService.userCanReadBoard(id)) {
                    // A board that does not exist (an admin may read any id) is skipped.
                    Board board = boardsService.find(id);
                    if (board != null) {
                        boards.add(board);
                    }
                } else {
                    return Responses.accessDenied(ResourceType.BOARD, id);
                }
            } catch (Exception e) {
                log.error("Failed to load board with id '" + id + "'", e);
            }
        }

        boolean expandCards = (expand != null && expand.contains("card"));

        // includeArchived has no DefaultValue here; JAX-RS gives a primitive boolean false when
        // the parameter is absent.
        return Responses.okJson(marshallerService.toBoardsJson(boards, expandCards, includeArchived));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{boardId}/archived-lists")
    public Response getArchivedLists(@PathParam("boardId") int boardId,
                                     @QueryParam("offset") @DefaultValue("0") int offset,
                                     @QueryParam("limit") @DefaultValue("10") int limit) throws IOException {

        createRequestContext();

        if (!permissionsService.userCanReadBoard(boardId)) {
            return Responses.accessDenied(ResourceType.BOARD, boardId);
        }

        // The total is counted separately from the page, so the marshaller gets both the slice and
        // the full size: with the defaults offset 0 and limit 10, a board with 25 archived lists
        // yields 10 lists and a total of 25.
        int total = listsService.countAllArchived(boardId);
        List<net.calriro.plugins.conf.flowboard.db.List> archivedLists = listsService.findAllArchived(boardId, offset, limit);
        // For board 5 this is the base URL followed by
        // /rest/flowboard/1.0/boards/5/archived-lists; it is passed with offset, limit and total
        // to the marshaller.
        String baseUrl = getBaseUrl() + boardId + "/archived-lists";

        return Responses.okJson(marshallerService.toListsJson(archivedLists, baseUrl, offset, limit, total));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{boardId}/archived-lists/{listId}")
    public Response unarchiveList(@PathParam("boardId") int boardId, @PathParam("listId") int listId,
                                  String data) {
        createRequestContext();
        // Permission is judged on the archived list before the body is examined, so an
        // unauthorized caller gets access denied even when no body is sent.
        if (!permissionsService.userCanWriteArchivedList(listId)) {
            return Responses.accessDenied(ResourceType.LIST, listId);
        }

        if (data == null) {
            return Responses.badRequest();
        }

        try {
            // The body must set isArchived to false; true is refused with 400, so this endpoint
            // only restores and never archives. A false result from unarchive is reported as 404.
            ObjectNode unarchiveJson = Json.parseObject(data);
            boolean isArchived = Json.getBoolean(unarchiveJson, "isArchived", true);
            if (isArchived) {
                return Responses.badRequest("isArchived must be set to false");
            }

            if (!listsService.unarchive(listId)) {
                return Responses.notFound();
            }
        } catch (Json.ValidationException e) {
            log.error("Failure unarchiving list", e);
            return Responses.badRequest(e.getMessage());
        } catch (Exception e) {
            log.error("Unexpected error unarchiving list", e);
            return Responses.serverError(e);
        }

        return Responses.noContent();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{boardId}/archived-lists/{listId}")
    public Response trashArchivedList(@PathParam("boardId") int boardId, @PathParam("listId") int listId) {
        createRequestContext();
        if (!permissionsService.userCanWriteArchivedList(listId)) {
            return Responses.accessDenied(ResourceType.LIST, listId);
        }

        // A false result from delete is reported as 404; success gives 204.
        if (listsService.delete(listId)) {
            return Responses.noContent();
        } else {
            return Responses.notFound();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{boardId}/archived-cards")
    public Response getArchivedCards(@PathParam("boardId") int boardId,
                                     @QueryParam("offset") @DefaultValue("0") int offset,
                                     @QueryParam("limit") @DefaultValue("10") int limit) throws IOException {

        createRequestContext();

        if (!permissionsService.userCanReadBoard(boardId)) {
            return Responses.accessDenied(ResourceType.BOARD, boardId);
        }

        // Same paging scheme as the archived lists above: a separate total, the requested slice,
        // and a base URL ending in /archived-cards.
        int total = cardsService.countArchivedInBoard(boardId);
        List<Card> archivedCards = cardsService.findArchivedInBoard(boardId, offset, limit);
        String baseUrl = getBaseUrl() + boardId + "/archived-cards";

        return Responses.okJson(marshallerService.toCardsJson(archivedCards, false, baseUrl, offset, limit, total));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{boardId}/archived-cards/{cardId}")
    public Response unarchiveCard(@PathParam("boardId") int boardId, @PathParam("cardId") int cardId, String data) {
        createRequestContext();
        // Two write permissions are needed: one on the archived card, checked here, and one on the
        // destination list named in the body, checked below.
        if (!permissionsService.userCanWriteArchivedCard(cardId)) {
            return Responses.accessDenied(ResourceType.CARD, cardId);
        }

        if (data == null) {
            return Responses.badRequest();
        }

        try {
            ObjectNode unarchiveJson = Json.parseObject(data);
            boolean isArchived = Json.getBoolean(unarchiveJson, "isArchived", true);
            if (isArchived) {
                return Responses.badRequest("isArchived must be set to false");
            }

            // listId names the list the card is restored into. That list is loaded and passed to
            // unarchive; a missing list and a false result both give 404.
            int listId = Json.getInteger(unarchiveJson, "listId", true);
            if (!permissionsService.userCanWriteList(listId)) {
                return Responses.accessDenied(ResourceType.LIST, listId);
            }

            net.calriro.plugins.conf.flowboard.db.List list = listsService.find(listId, false);
            if (list == null || !cardsService.unarchive(cardId, list)) {
                return Responses.notFound();
            }
        } catch (Json.ValidationException e) {
            log.error("Failure unarchiving card", e);
            return Responses.badRequest(e.getMessage());
        } catch (Exception e) {
            log.error("Unexpected error unarchiving card", e);
            return Responses.serverError(e);
        }

        return Responses.noContent();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{boardId}/archived-cards/{cardId}")
    public Response trashArchivedCard(@PathParam("boardId") int boardId, @PathParam("cardId") int cardId) {
        createRequestContext();
        if (!permissionsService.userCanWriteArchivedCard(cardId)) {
            return Responses.accessDenied(ResourceType.CARD, cardId);
        }

        // The board from the path is loaded and handed to delete along with the card id; a missing
        // board and a card that delete reports as absent both give 404.
        Board board = boardsService.find(boardId);
        if (board == null) {
            return Responses.notFound();
        }

        if (cardsService.delete(board, cardId)) {
            return Responses.noContent();
        } else {
            return Responses.notFound();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/import")
    public Response importJson(@PathParam("id") int toBoardId, String data) {
        // The license check comes first, so an unlicensed instance refuses imports whatever the
        // caller's permissions. The target board must be writable and must exist before the body
        // is parsed.
        if (!licenseService.isLicensed()) {
            return Responses.unlicensed();
        }

        if (!permissionsService.userCanWriteBoard(toBoardId)) {
            return Responses.accessDenied(ResourceType.BOARD, toBoardId);
        }

        Board toBoard = boardsService.find(toBoardId);
        if (toBoard == null) {
            return Responses.notFound();
        }

        try {
            ObjectNode json = Json.parseObject(data);
            // The parsed JSON is written into the existing target board by BoardsService.
            boardsService.importJson(json, toBoard);
        } catch (UserNotFoundByIdException | UserNotFoundByNameException e) {
            return Responses.badRequest(e.getMessage());
        } catch (Json.ValidationException e) {
            log.warn("Failed to import invalid Flow Board JSON", e);
            Locale locale = usersService.getUserLocale();
            String translatedMsg = i18nResolver.getText(locale, "fb.boards.import.error.invalid-import-data");
            return Responses.badRequest(translatedMsg);
        } catch (Exception e) {
            // Unexpected failures log the cause and return a server error whose text is localized
            // through I18nResolver.
            log.error("Unexpected error importing Flow Board JSON", e);
            Locale locale = usersService.getUserLocale();
            String translatedMsg = i18nResolver.getText(locale, "fb.boards.import.error.unexpected");
            return Responses.serverError(translatedMsg, e);
        }

        return Responses.noContent();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/copy")
    public Response copyFrom(@PathParam("id") int toBoardId, String data) {
        if (!licenseService.isLicensed()) {
            return Responses.unlicensed();
        }

        if (!permissionsService.userCanWriteBoard(toBoardId)) {
            return Responses.accessDenied(ResourceType.BOARD, toBoardId);
        }

        Board toBoard = boardsService.find(toBoardId);
        if (toBoard == null) {
            return Responses.notFound();
        }

        try {
            ObjectNode json = Json.parseObject(data);
            // The source board is named by its page id and board name, both read from the body,
            // rather than by board id. Read access to it is checked only after it is found, so a
            // missing source gives 404 before any permission answer.
            long fromPageId = Json.getLong(json, "sourcePageId", true);
            String fromBoardName = Json.getString(json, "sourceBoardName", true);
            Board fromBoard = boardsService.find(fromPageId, fromBoardName);
            if (fromBoard == null) {
                return Responses.notFound();
            }

            if (!permissionsService.userCanReadBoard(fromBoard.getID())) {
                return Responses.accessDenied(ResourceType.BOARD, fromBoard.getID());
            }

            // The copy runs only after both checks pass: write access on the target and read
            // access on the source.
            boardsService.copy(fromBoard, toBoard);
        } catch (Json.ValidationException e) {
            // Copy failures reuse the import message keys, so users see the same localized texts
            // as for an import.
            log.error("Failed to copy invalid Flow Board JSON", e);
            Locale locale = usersService.getUserLocale();
            String translatedMsg = i18nResolver.getText(locale, "fb.boards.import.error.invalid-import-data");
            return Responses.badRequest(translatedMsg);
        } catch (Exception e) {
            log.error("Unexpected error copying board", e);
            Locale locale = usersService.getUserLocale();
            String translatedMsg = i18nResolver.getText(locale, "fb.boards.import.error.unexpected");
            return Responses.serverError(translatedMsg, e);
        }

        return Responses.noContent();
    }

    /**
     * Clears the board.
     */
    @DELETE
    @Path("/{boardId}")
    public Response archiveAll(@PathParam("boardId") int boardId) {
        // Clearing requires a license, write access and an existing board; on success the reply is
        // 204 with no body.
        if (!licenseService.isLicensed()) {
            return Responses.unlicensed();
        }
        if (!permissionsService.userCanWriteBoard(boardId)) {
            return Responses.accessDenied(ResourceType.BOARD, boardId);
        }

        Board board = boardsService.find(boardId);
        if (board == null) {
            return Responses.notFound();
        }

        boardsService.clear(board);

        return Response.noContent().build();
    }

    /**
     * Converts a CSV list of IDs to a list of Integers.
     * @param idsCsv The CSV list of IDs.
     * @return The CSV list of IDs converted to a list of Integers.
     */
    public static Iterable<Integer> idsCsvToIntegers(String idsCsv) {
        // Empty input yields an empty list. Otherwise the string is split on commas, String.split
        // drops trailing empty pieces and the filter drops empty inner ones, then each piece is
        // trimmed and parsed. "3, 7,,9," gives [3, 7, 9]; a piece that is not an integer after
        // trimming, such as "x", makes Integer.valueOf throw NumberFormatException.
        if (StringUtils.isEmpty(idsCsv)) {
            return new ArrayList<>();
        }

        Iterable<String> idsList = Lists.newArrayList(idsCsv.split(","));

        return StreamSupport.stream(idsList.spliterator(), false).filter(id -> !StringUtils.isEmpty(id)).
                map(String::trim).map(Integer::valueOf).collect(Collectors.toList());
    }

    private String getBaseUrl() {
        // The Confluence base URL from global settings plus the plugin's REST path, ending in a
        // slash so a board id can be appended directly.
        String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        return baseUrl + "/rest/flowboard/1.0/boards/";
    }
}
