/*
 * Serves REST endpoints under /cards/links to attach, change and remove links on board cards. Each
 * handler calls createRequestContext, checks the caller with PermissionsService and parses the
 * JSON body with Json before delegating to CardLinksService; MarshallerService renders a newly
 * created link. Both creation and update pass the uri field through isValidUri, which accepts only
 * http and https URLs. The static block changes DomainValidator's process-wide override lists,
 * which every validator built in isValidUri then shares.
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
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.db.CardLinksService;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Responses;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/cards/links")
@AnonymousAllowed
public class CardLinksResource extends AbstractResource {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final CardLinksService cardLinksService;
    private final CardsService cardsService;
    private final UsersService usersService;
    private final MarshallerService marshallerService;
    private final PermissionsService permissionsService;

    static {
        // Adds dom to the local-plus TLD overrides, so hosts ending in .dom count as valid local
        // domains. Commons Validator accepts overrides only before DomainValidator.getInstance is
        // first used, which is why this runs once at class load, ahead of any isValidUri call.
        DomainValidator.updateTLDOverride(DomainValidator.ArrayType.LOCAL_PLUS, new String[]{"dom"});
    }

    public CardLinksResource(
            UserAccessor userAccessor,
            SpacePermissionManager spacePermissionManager,
            CardLinksService cardLinksService,
            CardsService cardsService,
            UsersService usersService,
            MarshallerService marshallerService,
            PermissionsService permissionsService) {
        super(userAccessor, spacePermissionManager);
        this.cardLinksService = cardLinksService;
        this.cardsService = cardsService;
        this.usersService = usersService;
        this.marshallerService = marshallerService;
        this.permissionsService = permissionsService;
    }


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCardLink(String data) throws IOException {
        createRequestContext();
        if (data == null) {
            return Responses.badRequest();
        }
        final int cardId;
        final String type;
        final String uri;
        final String preview;
        final String title;

        try {
            final ObjectNode linkJson = Json.parseObject(data);
            // cardId is required, and write access to the card is checked before the other fields
            // are read, so a denied caller never reaches URI validation.
            cardId = Json.getInteger(linkJson, "cardId", true);
            if (!permissionsService.userCanWriteCard(cardId)) {
                return Responses.createDenied(Responses.ResourceType.CARD_LINK, Responses.ResourceType.CARD, cardId);
            }
            // type and uri are requested as required, while preview and title are requested as
            // optional.
            type = Json.getString(linkJson, "type", true);
            uri = Json.getString(linkJson, "uri", true);
            // A URI that fails validation is logged and rejected with the fixed message Illegal
            // URI, not with a validator message.
            if (!isValidUri(uri)) {
                log.error("Failure creating card link because of invalid URI: {}", uri);
                return Responses.badRequest("Illegal URI");
            }
            preview = Json.getString(linkJson, "preview", false);
            title = Json.getString(linkJson, "title", false);
        } catch (IOException | Json.ValidationException e) {
            // Parse errors and missing required fields are logged and answered with 400 carrying
            // the exception message.
            log.error("Failure creating card link", e);
            return Responses.badRequest(e.getMessage());
        }

        // The card's existence is checked only after validation. For example, a body with a bad
        // URI that names a missing card gets 400, not 404.
        final Card card = cardsService.find(cardId, false);
        if (card == null) {
            return Responses.notFound();
        }
        final CardLink cardLink = cardLinksService.create(card, type, uri, preview, title, true);
        return Responses.okJson(marshallerService.toCardLinkJson(cardLink));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response updateCardLink(@PathParam("id") int cardLinkId, String data) {
        createRequestContext();
        // Updates and deletes both require the write right on the link itself, and it is checked
        // before the body.
        if (!permissionsService.userCanWriteCardLink(cardLinkId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD_LINK, cardLinkId);
        }
        if (data == null) {
            return Responses.badRequest();
        }
        try {
            final ObjectNode cardLinkJson = Json.parseObject(data);
            // uri is requested as required even on update, and its value must pass isValidUri
            // before the service sees the body.
            final String uri = Json.getString(cardLinkJson, "uri", true);
            if (!isValidUri(uri)) {
                log.error("Failure updating card link because of invalid URI: " + uri);
                return Responses.badRequest("Illegal URI");
            }
            // The full parsed object goes to the service; false means there is no link with this
            // id and is answered with 404.
            if (!cardLinksService.update(cardLinkId, cardLinkJson)) {
                return Responses.notFound();
            }
        } catch (IOException | Json.ValidationException e) {
            log.error("Failure updating card link", e);
            return Responses.badRequest(e.getMessage());
        }
        return Responses.noContent();
    }

    /**
     * Builds a new validator on each call that accepts only the http and https schemes. It uses
     * ALLOW_LOCAL_URLS and a DomainValidator that allows local names, so an https URL on localhost
     * passes, while an ftp URL or a string with no scheme fails.
     */
    private boolean isValidUri(String uri) {
        final String[] schemes = {"http","https"};
        final DomainValidator domainValidator = DomainValidator.getInstance(true);
        final UrlValidator urlValidator = new UrlValidator(schemes, null, UrlValidator.ALLOW_LOCAL_URLS, domainValidator);
        return urlValidator.isValid(uri);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response deleteCardLink(@PathParam("id") int cardLinkId) {
        createRequestContext();
        if (!permissionsService.userCanWriteCardLink(cardLinkId)) {
            return Responses.accessDenied(Responses.ResourceType.CARD_LINK, cardLinkId);
        }
        // false from delete means nothing matched the id, and that is answered with 404.
        if (!cardLinksService.delete(cardLinkId)) {
            return Responses.notFound();
        }
        return Responses.noContent();
    }
}
