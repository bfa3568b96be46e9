/*
 * Serves REST endpoints under /cards for creating, reading, updating, archiving and reordering
 * cards on board lists, and for listing the card templates on a page. Each handler starts with
 * createRequestContext and then checks PermissionsService. Creation and ordering check write
 * access on the target list, and every other change checks write access on each card involved.
 * JSON bodies are parsed with Json, changes go to CardsService and ListsService, and
 * MarshallerService renders cards and templates. Bad input replies 400, unknown ids reply 404 and
 * refused rights get access-denied.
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.List;
import net.calriro.plugins.conf.flowboard.db.ListsService;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/cards")
@AnonymousAllowed
public class CardsResource extends AbstractResource {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final CardsService cardsService;
    private final ListsService listsService;
    private final MarshallerService marshallerService;
    private final PermissionsService permissionsService;
    private final UsersService usersService;

    public CardsResource(
            UserAccessor userAccessor,
            SpacePermissionManager spacePermissionManager,
            CardsService cardsService,
            ListsService listsService,
            MarshallerService marshallerService,
            PermissionsService permissionsService,
            UsersService usersService) {
        super(userAccessor, spacePermissionManager);
        this.cardsService = cardsService;
        this.listsService = listsService;
        this.marshallerService = marshallerService;
        this.permissionsService = permissionsService;
        this.usersService = usersService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCard(String data) throws IOException {
        createRequestContext();
        if (data == null) {
            return Responses.badRequest();
        }
        final Card card;
        try {
            final ObjectNode cardJson = Json.parseObject(data);
            // The list is looked up before the permission check, so an unknown listId gives 404 to
            // any caller, and write access is checked only for a list that exists.
            final int listId = Json.getInteger(cardJson, "listId", true);
            final List list = listsService.find(listId, false);
            if (list == null) {
                return Responses.notFound();
            }
            if (!permissionsService.userCanWriteList(listId)) {
                return Responses.createDenied(Responses.ResourceType.CARD, Responses.ResourceType.LIST, listId);
            }
            final String title = Json.getString(cardJson, "title", true);
            // clone is an optional object; when it is present, its content is imported into the
            // new card after the card is created.
            final ObjectNode clone = Json.getObjectNode(cardJson, "clone", false);
            final ArtemisUser user = usersService.getArtemisUser();
            // When getArtemisUser returns null, the card is created with a null creator id instead
            // of failing.
            final String userId = user != null ? user.getUniqueUserId() : null;
            card = cardsService.create(list, title, userId);
            if (clone != null) {
                cardsService.importJson(clone, card, true);
            }
        } catch (IOException | Json.ValidationException | UsersService.UserNotFoundByIdException e) {
            // Besides parse and validation errors, a UserNotFoundByIdException is also treated as
            // bad input and ends in a logged 400.
            log.error("Failure creating card", e);
            return Responses.badRequest(e.getMessage());
        }
        // Builds the 200 reply directly with Response.ok instead of Responses.okJson, so the
        // content type comes from @Produces.
        return Response.ok(marshallerService.toCardJson(card, true)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{cardId}")
    public Response getCard(@PathParam("cardId") int cardId) throws IOException {
        createRequestContext();
        // Read access is checked before the lookup. For a card id that does not exist, a caller
        // without read access gets access-denied, and any other caller gets 404.
        if (!permissionsService.userCanReadCard(cardId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD, cardId);
        }
        final Card card = cardsService.find(cardId, false);
        if (card == null) {
            return Responses.notFound();
        }
        return Responses.okJson(marshallerService.toCardJson(card, true));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{cardId}")
    public Response updateCard(@PathParam("cardId") int cardId, String data) {
        createRequestContext();
        // Write access to the card is checked before the body is examined.
        if (!permissionsService.userCanWriteCard(cardId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD, cardId);
        }
        if (data == null) {
            return Responses.badRequest();
        }
        try {
            final ObjectNode cardJson = Json.parseObject(data);
            // The service applies the parsed object; false means there is no card with this id and
            // yields 404.
            if (!cardsService.update(cardId, cardJson)) {
                return Responses.notFound();
            }
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure updating card", e);
            return Responses.badRequest(e.getMessage());
        }
        return Responses.noContent();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{cardId}")
    public Response archiveCard(@PathParam("cardId") int cardId) {
        createRequestContext();
        if (!permissionsService.userCanWriteCard(cardId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD, cardId);
        }
        if (!cardsService.archive(cardId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Responses.noContent();
    }

    /**
     * Archives several cards whose ids arrive in the ids query parameter, parsed by
     * BoardsResource.idsCsvToIntegers.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response archiveCards(@QueryParam("ids") String cardIdsCsv) {
        createRequestContext();
        // All permissions are checked before any card is archived, so one denied id stops the
        // whole request with nothing archived.
        final Iterable<Integer> cardIds = BoardsResource.idsCsvToIntegers(cardIdsCsv);
        // Check permissions
        for (int cardId : cardIds) {
            if (!permissionsService.userCanWriteCard(cardId)) {
                return Responses.accessDenied(Responses.ResourceType.CARD, cardId);
            }
        }
        // Archive
        boolean success = false;
        // success ORs together the result for each card, so the reply is 204 if at least one card
        // was archived and 404 only if none was. For ids 3,7, where 3 is archived and 7 is
        // unknown, the reply is 204. An empty id list leaves success false and gives 404.
        for (int cardId : cardIds) {
            success |= cardsService.archive(cardId);
        }
        if (!success) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Responses.noContent();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/order")
    public Response orderCards(String data) {
        createRequestContext();
        if (data == null) {
            return Responses.badRequest();
        }
        try {
            ObjectNode orderJson = Json.parseObject(data);
            final int listId = Json.getInteger(orderJson, "listId", true);
            // As in createCard, an unknown list gives 404 before the write check on the list.
            final List list = listsService.find(listId, false);
            if (list == null) {
                return Responses.notFound();
            }
            if (!permissionsService.userCanWriteList(listId)) {
                return Responses.accessDenied(Responses.ResourceType.LIST, listId);
            }

            // cardOrder must be a JSON array; a missing field or any other type yields 400.
            final JsonNode idsJson = orderJson.get("cardOrder");
            if ((idsJson == null) || !idsJson.isArray()) {
                return Responses.badRequest();
            }
            final ArrayList<Integer> ids = Lists.newArrayList();
            // Every element must be an int, and the caller must be able to write each card. The
            // first element that fails ends the request before setOrder runs.
            for (JsonNode idNode : idsJson) {
                if ((idNode == null) || !idNode.isInt()) {
                    return Responses.badRequest();
                }
                final int cardId = idNode.getIntValue();
                if (!permissionsService.userCanWriteCard(cardId)) {
                    return Responses.accessDenied(Responses.ResourceType.CARD, cardId);
                }
                ids.add(cardId);
            }
            // setOrder receives the ids in the order of the array and may reject them with
            // CardOrderException, which becomes 400.
            cardsService.setOrder(list, ids);
        } catch (IOException | Json.ValidationException | CardsService.CardOrderException e) {
            // This catch replies 400 with the exception message as the body and, unlike the other
            // handlers, writes no log entry.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        return Responses.noContent();
    }

    /**
     * pageId comes from the page query parameter. As a primitive long it is 0 when the parameter
     * is absent, and 0 then goes through the read check like any other id.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/templates")
    public Response getCardTemplates(@QueryParam("page") long pageId) throws IOException {
        createRequestContext();
        if (!permissionsService.userCanReadPage(pageId)) {
            return Responses.accessDenied(Responses.ResourceType.PAGE, pageId);
        }
        // Only the templates on the given page are returned, and they are rendered into a single
        // JSON string.
        final java.util.List<Card> templates = cardsService.findTemplatesOnPage(pageId);
        final String cardTemplatesJson = marshallerService.toCardTemplatesJson(templates);
        return Responses.okJson(cardTemplatesJson);
    }
}
