/*
 * Serves REST endpoints under /cards/comments to read, add, edit and remove comments on board
 * cards. Each handler first calls createRequestContext and then asks PermissionsService about the
 * caller before it touches CardCommentsService. Request bodies are parsed as JSON with Json. Parse
 * and validation failures become 400 replies carrying the exception message, and results are
 * rendered to JSON by MarshallerService. Reading checks userCanReadCardComment, editing checks
 * userCanEditCardComment and deleting checks userCanWriteCardComment, so three separate rights
 * govern a comment.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.plugins.rest.resources.AbstractResource;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.io.IOException;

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

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.CardCommentsService;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anonymous callers can reach these handlers, so access is decided in each request by the
 * PermissionsService checks.
 */
@Path("/cards/comments")
@AnonymousAllowed
public class CardCommentsResource extends AbstractResource {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final CardCommentsService cardCommentsService;
    private final CardsService cardsService;
    private final UsersService usersService;
    private final MarshallerService marshallerService;
    private final PermissionsService permissionsService;

    public CardCommentsResource(
            UserAccessor userAccessor,
            SpacePermissionManager spacePermissionManager,
            CardCommentsService cardCommentsService,
            CardsService cardsService,
            UsersService usersService,
            MarshallerService marshallerService,
            PermissionsService permissionsService) {
        super(userAccessor, spacePermissionManager);
        this.cardCommentsService = cardCommentsService;
        this.cardsService = cardsService;
        this.usersService = usersService;
        this.marshallerService = marshallerService;
        this.permissionsService = permissionsService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{commentId}")
    public Response getCardComment(@PathParam("commentId") int commentId) throws IOException {
        // Sets up the request context from the base resource; every handler here does this first,
        // before any permission check.
        createRequestContext();
        // The permission check comes before the lookup. For a comment id that does not exist, a
        // caller without read access gets access-denied, and any other caller gets 404.
        if (!permissionsService.userCanReadCardComment(commentId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD_COMMENT, commentId);
        }
        final CardComment cardComment = cardCommentsService.find(commentId);
        if (cardComment == null) {
            return Responses.notFound();
        }
        return Responses.okJson(marshallerService.toCardCommentJson(cardComment));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCardComment(String data) throws IOException {
        createRequestContext();
        // A missing body is refused with 400 before any parsing is tried.
        if (data == null) {
            return Responses.badRequest();
        }
        final int cardId;
        final String content;
        try {
            final ObjectNode cardCommentJson = Json.parseObject(data);
            // cardId is required, and write access to that card is checked before content is read.
            // A caller without that right therefore gets create-denied even when content is
            // missing.
            cardId = Json.getInteger(cardCommentJson, "cardId", true);
            if (!permissionsService.userCanWriteCard(cardId)) {
                return Responses.createDenied(Responses.ResourceType.CARD_COMMENT, Responses.ResourceType.CARD, cardId);
            }
            content = Json.getString(cardCommentJson, "content", true);
        } catch (IOException | Json.ValidationException e) {
            // Malformed JSON or a missing required field is logged and answered with 400 carrying
            // the exception message.
            log.error("Failure creating card comment", e);
            return Responses.badRequest(e.getMessage());
        }
        // The author id stored with the new comment is taken from this user's unique user id.
        final ArtemisUser user = usersService.getArtemisUser();
        // The card is looked up only after the permission check and field validation pass; a card
        // the service cannot find gives 404.
        final Card card = cardsService.find(cardId, false);
        if (card == null) {
            return Responses.notFound();
        }
        final CardComment cardComment = cardCommentsService.create(card, content, false, user.getUniqueUserId(), true);
        return Responses.okJson(marshallerService.toCardCommentJson(cardComment));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response updateCardComment(@PathParam("id") int cardCommentId, String data) {
        createRequestContext();
        // Editing needs the edit right on the comment itself, and this is checked before the body
        // is inspected.
        if (!permissionsService.userCanEditCardComment(cardCommentId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD_COMMENT, cardCommentId);
        }
        if (data == null) {
            return Responses.badRequest();
        }
        try {
            final ObjectNode cardCommentJson = Json.parseObject(data);
            // The whole parsed object goes to the service, which applies it; false from update
            // means there is no comment with this id and is answered with 404.
            if (!cardCommentsService.update(cardCommentId, cardCommentJson)) {
                return Responses.notFound();
            }
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure updating card comment", e);
            return Responses.badRequest(e.getMessage());
        }
        // A successful update replies 204 with no body.
        return Responses.noContent();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response deleteCardComment(@PathParam("id") int cardCommentId) {
        createRequestContext();
        // Deleting checks userCanWriteCardComment, which is a different right from the edit check
        // that updates use.
        if (!permissionsService.userCanWriteCardComment(cardCommentId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD_COMMENT, cardCommentId);
        }
        // delete returns false when nothing was removed, and that is mapped to 404.
        if (!cardCommentsService.delete(cardCommentId)) {
            return Responses.notFound();
        }
        return Responses.noContent();
    }
}
