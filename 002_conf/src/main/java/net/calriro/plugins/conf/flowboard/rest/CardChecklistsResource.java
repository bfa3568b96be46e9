/*
 * Creates, updates and deletes card checklists over REST. Creation reads a card id and a title
 * from the JSON body, checks write access to that card, loads the card and asks
 * CardChecklistsService to create the checklist, which MarshallerService returns as JSON. Update
 * and delete take the checklist id from the path and check write access to that checklist before
 * handing the work to the service; a false result from the service is reported as 404.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.plugins.rest.resources.AbstractResource;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistsService;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;
import net.calriro.plugins.conf.util.Responses.ResourceType;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service for card checklists.
 */
@AnonymousAllowed
@Path("/cards/checklists")
public class CardChecklistsResource extends AbstractResource {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final CardChecklistsService cardChecklistsService;
    private final CardsService cardsService;
    private final MarshallerService marshallerService;
    private final PermissionsService permissionsService;

    public CardChecklistsResource(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager,
                                  CardChecklistsService cardChecklistsService, CardsService cardsService,
                                  MarshallerService marshallerService, PermissionsService permissionsService) {
        super(userAccessor, spacePermissionManager);
        this.cardChecklistsService = cardChecklistsService;
        this.cardsService = cardsService;
        this.marshallerService = marshallerService;
        this.permissionsService = permissionsService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCardChecklist(String data) throws IOException {
        createRequestContext();
        if (data == null) {
            return Responses.badRequest();
        }

        int cardId;
        String title;

        // Write permission on the card is checked between reading cardId and title, so a caller
        // without access is denied before the title is validated. Parse failures and missing or
        // invalid fields become 400 with the exception's message.
        try {
            ObjectNode cardChecklistJson = Json.parseObject(data);

            cardId = Json.getInteger(cardChecklistJson, "cardId", true);
            if (!permissionsService.userCanWriteCard(cardId)) {
                return Responses.createDenied(ResourceType.CARD_CHECKLIST, ResourceType.CARD, cardId);
            }

            title = Json.getString(cardChecklistJson, "title", true);
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure creating card checklist", e);
            return Responses.badRequest(e.getMessage());
        }

        // The card is loaded only after the permission check, with false as the second argument; a
        // missing card gives 404 and nothing is created.
        Card card = cardsService.find(cardId, false);
        if (card == null) {
            return Responses.notFound();
        }

        // The service receives the loaded card, the title and true, and the new checklist is
        // marshalled back to the client with a 200.
        CardChecklist cardChecklist = cardChecklistsService.create(card, title, true);

        return Responses.okJson(marshallerService.toCardChecklistJson(cardChecklist));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response updateCardChecklist(@PathParam("id") int cardChecklistId, String data) {
        createRequestContext();
        // Access is checked before the body is examined, so an unauthorized caller gets access
        // denied even when no body is sent.
        if (!permissionsService.userCanWriteCardChecklist(cardChecklistId)) {
            return Responses.accessDenied(ResourceType.CARD_CHECKLIST, cardChecklistId);
        }

        if (data == null) {
            return Responses.badRequest();
        }

        try {
            ObjectNode cardChecklistJson = Json.parseObject(data);

            // Applying the parsed JSON to the checklist is left to the service; false means the
            // checklist was not found.
            if (!cardChecklistsService.update(cardChecklistId, cardChecklistJson)) {
                return Responses.notFound();
            }
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure updating card checklist", e);
            return Responses.badRequest(e.getMessage());
        }

        return Responses.noContent();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response deleteCardChecklist(@PathParam("id") int cardChecklistId) {
        createRequestContext();
        if (!permissionsService.userCanWriteCardChecklist(cardChecklistId)) {
            return Responses.accessDenied(ResourceType.CARD_CHECKLIST, cardChecklistId);
        }

        // A false result from delete means no such checklist and is reported as 404; success
        // returns 204 with no body.
        if (!cardChecklistsService.delete(cardChecklistId)) {
            return Responses.notFound();
        }

        return Responses.noContent();
    }
}
