/*
 * Creates, updates and deletes checklist items over REST. Creation reads the parent checklist id
 * and a title from the JSON body, checks write access to that checklist, loads it and asks
 * CardChecklistItemsService to create the item, which MarshallerService returns as JSON. Update
 * and delete take the item id from the path and check write access to that item before passing the
 * work to the service; a false result from the service is reported as 404.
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

import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItemsService;
import net.calriro.plugins.conf.flowboard.db.CardChecklistsService;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;
import net.calriro.plugins.conf.util.Responses.ResourceType;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service for card checklist items.
 */
@AnonymousAllowed
@Path("/cards/checklists/items")
public class CardChecklistItemsResource extends AbstractResource {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final CardChecklistItemsService cardChecklistItemsService;
    private final CardChecklistsService cardChecklistsService;
    private final MarshallerService marshallerService;
    private final PermissionsService permissionsService;

    public CardChecklistItemsResource(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager,
                                      CardChecklistItemsService cardChecklistItemsService,
                                      CardChecklistsService cardChecklistsService, MarshallerService marshallerService,
                                      PermissionsService permissionsService) {
        super(userAccessor, spacePermissionManager);
        this.cardChecklistItemsService = cardChecklistItemsService;
        this.cardChecklistsService = cardChecklistsService;
        this.marshallerService = marshallerService;
        this.permissionsService = permissionsService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCardChecklistItem(String data) throws IOException {
        createRequestContext();
        if (data == null) {
            return Responses.badRequest();
        }

        int cardChecklistId;
        String title;

        // Write permission on the parent checklist is checked between reading the two fields, so a
        // caller without access is denied before the title is validated. Parse failures and
        // missing or invalid fields become 400 with the exception's message.
        try {
            ObjectNode cardChecklistItemJson = Json.parseObject(data);

            cardChecklistId = Json.getInteger(cardChecklistItemJson, "checklistId", true);
            if (!permissionsService.userCanWriteCardChecklist(cardChecklistId)) {
                return Responses.createDenied(ResourceType.CARD_CHECKLIST_ITEM, ResourceType.CARD_CHECKLIST, cardChecklistId);
            }

            title = Json.getString(cardChecklistItemJson, "title", true);
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure creating card checklist item", e);
            return Responses.badRequest(e.getMessage());
        }

        // The checklist is loaded only after the permission check; if it does not exist the reply
        // is 404 and nothing is created.
        CardChecklist cardChecklist = cardChecklistsService.find(cardChecklistId);
        if (cardChecklist == null) {
            return Responses.notFound();
        }

        // The service receives the loaded checklist, the title and true, and the created item is
        // marshalled back so the client gets its JSON form with a 200.
        CardChecklistItem cardChecklistItem = cardChecklistItemsService.create(cardChecklist, title, true);

        return Responses.okJson(marshallerService.toCardChecklistItemJson(cardChecklistItem));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response updateCardChecklistItem(@PathParam("id") int cardChecklistItemId, String data) {
        createRequestContext();
        // Access is checked before the body is examined, so an unauthorized caller gets access
        // denied even when no body is sent.
        if (!permissionsService.userCanWriteCardChecklistItem(cardChecklistItemId)) {
            return Responses.accessDenied(ResourceType.CARD_CHECKLIST_ITEM, cardChecklistItemId);
        }

        if (data == null) {
            return Responses.badRequest();
        }

        try {
            ObjectNode cardChecklistItemJson = Json.parseObject(data);

            // Applying the parsed JSON to the item is left to the service; false means the item
            // was not found.
            if (!cardChecklistItemsService.update(cardChecklistItemId, cardChecklistItemJson)) {
                return Responses.notFound();
            }
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure updating card checklist item", e);
            return Responses.badRequest(e.getMessage());
        }

        return Responses.noContent();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response deleteCardChecklistItem(@PathParam("id") int cardChecklistItemId) {
        createRequestContext();
        if (!permissionsService.userCanWriteCardChecklistItem(cardChecklistItemId)) {
            return Responses.accessDenied(ResourceType.CARD_CHECKLIST_ITEM, cardChecklistItemId);
        }

        // A false result from delete means no such item and is reported as 404; success returns
        // 204 with no body.
        if (!cardChecklistItemsService.delete(cardChecklistItemId)) {
            return Responses.notFound();
        }

        return Responses.noContent();
    }
}
