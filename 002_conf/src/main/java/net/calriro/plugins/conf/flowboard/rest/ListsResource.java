/*
 * Serves board lists over REST at /lists as JSON: it reads one list, creates a list on a board,
 * updates or archives a list, and reorders a board's lists. Each handler first calls
 * createRequestContext(), then asks PermissionsService whether the current user may read or write
 * the list or board. Storage work goes to ListsService and BoardsService, and MarshallerService
 * turns the stored list back into JSON. The shared Responses helper builds the status replies, and
 * malformed or invalid JSON bodies become 400 replies.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.plugins.rest.resources.AbstractResource;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.db.List;
import net.calriro.plugins.conf.flowboard.db.ListsService;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests get in without a login, so access is decided inside each method by the
 * permissionsService checks.
 */
@AnonymousAllowed
@Path("/lists")
public class ListsResource extends AbstractResource
{
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final ListsService listsService;
	private final BoardsService boardsService;
	private final MarshallerService marshallerService;
	private final PermissionsService permissionsService;
	
	public ListsResource(
			UserAccessor userAccessor,
			SpacePermissionManager spacePermissionManager,
			ListsService listsService,
			BoardsService boardsService,
			MarshallerService marshallerService,
			PermissionsService permissionsService)
	{
		super(userAccessor, spacePermissionManager);
		
		this.listsService = listsService;
		this.boardsService = boardsService;
		this.marshallerService = marshallerService;
		this.permissionsService = permissionsService;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{listId}")
	public Response getList(
			@PathParam("listId") int listId)
		throws IOException
	{
		createRequestContext();
		
		// The permission check comes before the lookup, so a user without read access is denied
		// whether or not the list exists.
		if (!permissionsService.userCanReadList(listId))
			return Responses.accessDenied(Responses.ResourceType.LIST, listId);
		
		List list = listsService.find(listId, false);
		
		if (list == null)
		{
			return Responses.notFound();
		}
		
		return Responses.okJson(marshallerService.toListJson(list));
	}
	
	/**
	 * The body must hold an integer boardId and a string title. A missing board gives 404 before
	 * any permission check, and title is read only after the write check, so a denied caller is
	 * refused rather than told the title is missing.
	 */
	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response createList(
			String data)
		throws IOException
	{
		createRequestContext();
		
		if (data == null)
		{
			return Responses.badRequest();
		}
		
		ObjectNode listJson;
		int boardId;
		Board board;
		String title;
		
		try
		{
			listJson = Json.parseObject(data);
			
			boardId = Json.getInteger(listJson, "boardId", true);
			board = boardsService.find(boardId);
			
			if (board == null)
			{
				return Responses.notFound();
			}
			
			if (!permissionsService.userCanWriteBoard(boardId))
				return Responses.createDenied(Responses.ResourceType.LIST, Responses.ResourceType.BOARD, boardId);
			
			title = Json.getString(listJson, "title", true);
		}
		catch (IOException | Json.ValidationException e)
		{
			log.error("Failure creating list", e);
			return Responses.badRequest(e.getMessage());
		}
		
		// This call sits outside the try, so an exception thrown while creating is not turned into
		// a 400.
		List list = listsService.create(board, title);
		
		return Responses.okJson(marshallerService.toListJson(list));
	}
	
	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/{listId}")
	public Response updateList(
			@PathParam("listId") int listId,
			String data)
	{
		createRequestContext();
		
		// Write access is checked before the body is examined, so a denied caller gets the denial
		// even when sending no body.
		if (!permissionsService.userCanWriteList(listId))
			return Responses.accessDenied(Responses.ResourceType.LIST, listId);
		
		if (data == null)
		{
			return Responses.badRequest();
		}
		
		try
		{
			ObjectNode listJson = Json.parseObject(data);
			
			// The whole parsed object goes to the service, and a false result is read as an
			// unknown list. Success answers 204 with no body.
			if (!listsService.update(listId, listJson))
			{
				return Responses.notFound();
			}
		}
		catch (IOException | Json.ValidationException e)
		{
			log.error("Failure updating list", e);
			return Responses.badRequest(e.getMessage());
		}
		
		return Responses.noContent();
	}
	
	@DELETE
	@Path("/{listId}")
	public Response archiveList(
			@PathParam("listId") int listId)
	{
		createRequestContext();
		
		if (!permissionsService.userCanWriteList(listId))
			return Responses.accessDenied(Responses.ResourceType.LIST, listId);
		
		// The DELETE verb archives the list through the service, and a false result becomes 404.
		if (!listsService.archive(listId))
		{
			return Responses.notFound();
		}
		
		return Responses.noContent();
	}
	
	/**
	 * Expects a body such as {"boardId": 3, "listOrder": [7, 5, 9]}. Every id is checked in turn,
	 * and the first bad or unwritable one returns at once, so setOrder is only reached when the
	 * whole array passes.
	 */
	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/order")
	public Response orderLists(
			String data)
	{
		createRequestContext();
		
		if (data == null)
		{
			return Responses.badRequest();
		}
		
		try
		{
			ObjectNode orderJson = Json.parseObject(data);
			
			int boardId = Json.getInteger(orderJson, "boardId", true);
			Board board = boardsService.find(boardId);
			
			if (board == null)
			{
				return Responses.notFound();
			}
			if (!permissionsService.userCanWriteBoard(boardId))
				return Responses.accessDenied(Responses.ResourceType.BOARD, boardId);
			
			JsonNode idsJson = orderJson.get("listOrder");
			if (idsJson == null || !idsJson.isArray())
			{
				return Responses.badRequest();
			}
			
			ArrayList<Integer> ids = Lists.newArrayList();
			for (JsonNode idNode : idsJson)
			{
				// isInt() rejects a string like "7" or a float like 7.0, and a whole number beyond
				// int range is not an int node either.
				if (idNode == null || !idNode.isInt())
				{
					return Responses.badRequest();
				}
				
				int listId = idNode.getIntValue();
				if (!permissionsService.userCanWriteList(listId))
					return Responses.accessDenied(Responses.ResourceType.LIST, listId);
				
				ids.add(listId);
			}
			
			listsService.setOrder(board, ids);
		}
		catch (IOException | Json.ValidationException | ListsService.ListOrderException e)
		{
			// Unlike the other handlers, this builds the 400 directly and does not log. An order
			// rejected by setOrder also lands here.
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
		return Responses.noContent();
	}

}
