/*
 * Serves admin REST endpoints under /admin for managing boards: a full JSON export, an update from
 * posted JSON, a delete, and a paged, sortable, searchable listing in the request and response
 * shape of a DataTables grid. Each handler first checks that the current user is an administrator
 * and answers with the admin-required response otherwise. Boards are read and changed through
 * BoardsService, and the JSON returned is built by MarshallerService. The column definition fixed
 * in the constructor turns the grid's requested column index and direction into the sort order of
 * the listing.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.util.GeneralUtil;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/admin")
public class AdminResource {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final BoardsService boardsService;
    private final MarshallerService marshallerService;
    private final UsersService usersService;
    /**
     * The listing asks this definition for its ORDER BY text from the requested column index and
     * direction.
     */
    private final DataTableDefinition boardsTable;

    public AdminResource(final BoardsService boardsService,
                         final MarshallerService marshallerService,
                         final UsersService usersService) {
        this.boardsService = boardsService;
        this.marshallerService = marshallerService;
        this.usersService = usersService;

        this.boardsTable = DataTableDefinition.of(
                DataTableDefinition.Column.ID,
                DataTableDefinition.Column.of("TITLE", true, true),
                DataTableDefinition.Column.of("NAME", true, true),
                DataTableDefinition.Column.of("CREATED", true, false),
                DataTableDefinition.Column.of("PAGE_ID", true, true),
                DataTableDefinition.Column.of("PAGE_NAME", false, false),
                DataTableDefinition.Column.of("PAGE_STATUS", false, false),
                DataTableDefinition.Column.of("EXPORT", false, false),
                DataTableDefinition.Column.of("ACTIONS", false, false)
        );
    }

    /**
     * Exports all boards stored in this system.
     *
     * @param useAttachment Whether the file should be exported as an attachment.
     * @param outputFormat  The output format.
     * @return The result of the export.
     * @throws IOException
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/boards")
    public Response exportBoards(@DefaultValue("true") @QueryParam("download") boolean useAttachment,
                                 @DefaultValue("json") @QueryParam("format") String outputFormat) throws IOException {
        if (!usersService.isCurrentUserAdmin()) {
            return Responses.requiresAdmin();
        }

        ArrayList<Board> boards = Lists.newArrayList();
        try {
            // findAll returns an array, which is copied into a list for the marshaller; a load
            // failure is answered as a server error, never as an empty export.
            Collections.addAll(boards, boardsService.findAll());
        } catch (Exception e) {
            // A load failure is answered as a server error, not as an empty export.
            log.error("Failed to load all boards", e);
            return Responses.serverErrorJson(e);
        }

        final Response.ResponseBuilder response = Response.ok(
                marshallerService.toBoardsJson(boards, true, true)
        );

        // A null format passes as JSON, and "json" is accepted in any letter case; any other value
        // ends the request with an UnsupportedOperationException instead of a Responses error.
        if (outputFormat != null) {
            if (!outputFormat.equalsIgnoreCase("json")) {
                throw new UnsupportedOperationException("Unsupported extension " + outputFormat);
            }
        }

        // Download is on by default; the Content-Disposition header makes browsers save the body
        // as a file named from the current UTC time to the minute, e.g. an export at 14:05 UTC
        // gets a name ending in T14:05Z.json.
        if (useAttachment) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // A new formatter is made for each request because SimpleDateFormat is not
            // thread-safe.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String nowAsISO = df.format(new Date());

            final String fileName = "FlowBoards-" + nowAsISO + ".json";
            response.header("Content-Disposition", "attachment; filename=" + fileName + ";");
        }

        return response.build();
    }

    /**
     * Updates an existing Board with basic information.
     *
     * @param boardId The ID of the board.
     * @param data    The JSON with the information.
     * @return The response.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/boards/{id}")
    public Response updateBoard(@PathParam("id") int boardId, String data) {
        if (!usersService.isCurrentUserAdmin()) {
            return Responses.requiresAdmin();
        }

        // A missing body is rejected before any parsing.
        if (data == null) {
            return Responses.badRequest();
        }

        try {
            final ObjectNode boardJson = Json.parseObject(data);

            // A false result from update is answered as not found; parse and validation errors
            // become a bad request carrying the exception message.
            if (!boardsService.update(boardId, boardJson)) {
                return Responses.notFound();
            }
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure updating board with ID " + boardId, e);
            return Responses.badRequest(e.getMessage());
        }

        // Success is answered with 204 and no body.
        return Response.noContent().build();
    }

    /**
     * Deletes an existing board.
     *
     * @param boardId The ID of the board.
     * @return The response.
     */
    @DELETE
    @Path("/boards/{id}")
    public Response deleteBoard(@PathParam("id") int boardId) {
        if (!usersService.isCurrentUserAdmin()) {
            return Responses.requiresAdmin();
        }

        // As with update, a false result from delete is answered as not found and success as 204.
        if (!boardsService.delete(boardId)) {
            return Responses.notFound();
        }

        return Response.noContent().build();
    }

    /**
     * Returns a table of all boards.
     *
     * @param uriInfo     Details about the current context.
     * @param draw        DataTables draw counter
     * @param start       DataTables first row index
     * @param length      DataTables page length
     * @param orderColumn DataTables order column index
     * @param orderDir    DataTables order direction
     * @param search      DataTables search text
     * @return The response.
     * @throws IOException JSON related things!
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/boards/datatable")
    public Response getBoardsForDataTable(
            @Context UriInfo uriInfo,
            @QueryParam("draw") @DefaultValue("1") int draw,
            @QueryParam("start") @DefaultValue("0") int start,
            @QueryParam("length") @DefaultValue("10") int length,
            @QueryParam("orderColumn") @DefaultValue("0") int orderColumn,
            @QueryParam("orderDir") @DefaultValue("") String orderDir,
            @QueryParam("search") @DefaultValue("") String search) throws IOException {

        if (!usersService.isCurrentUserAdmin()) {
            return Responses.requiresAdmin();
        }

        ArrayList<Board> boards = Lists.newArrayList();

        int total;
        int filtered;

        try {
            // total counts every board regardless of the search, while filtered applies the same
            // clause and parameters as the page query; the grid needs both counts to show its
            // paging.
            total = boardsService.countAll();

            // With an empty search, the empty clause and empty parameter array are passed to both
            // the count and the page query.
            String clause = "";
            Object[] params = {};
            if (!"".equals(search)) {
                // The trailing % makes this a prefix match on title or name, e.g. search "Rel"
                // becomes "Rel%" and matches a board titled "Release plan"; the same bound value
                // fills both placeholders.
                search = search + "%";
                clause = "TITLE LIKE ? OR NAME LIKE ?";
                params = new Object[]{search, search};
            }

            filtered = boardsService.countAll(clause, params);
            // start and length go straight through as the offset and page size, with no range
            // check here.
            final Board[] page = boardsService.findAll(start, length, clause,
                    boardsTable.getOrderBy(orderColumn, orderDir), params);
            Collections.addAll(boards, page);
        } catch (Exception e) {
            // Unlike the export, a load failure here is logged as a warning, but both answer with
            // the server error JSON.
            log.warn("Failed to load Flow Boards for admin datatable", e);
            return Responses.serverErrorJson(e);
        }

        // The base URL is passed to the marshaller with the paging values and the draw counter,
        // which DataTables uses to match each response to its request.
        String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        return Response.ok(
                marshallerService.toBoardsDataTableJson(boards, baseUrl, start, length,
                        total, filtered, draw)
        ).build();
    }
}
