/*
 * Persists links from cards to site content, checking the link type against a fixed set and
 * checking each URL for URI syntax before it is stored. Create also stores links into this site
 * relative to the base URL, while update stores URLs as validated. Validation failures surface as
 * Json.ValidationException, except in create, which rethrows them unchecked. Successful creates,
 * updates and deletes are reported to the event notification service.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.util.GeneralUtil;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardLinksServiceImpl implements CardLinksService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ActiveObjects ao;
    private final EventNotificationService eventNotificationService;

    public CardLinksServiceImpl(ActiveObjects ao, EventNotificationService eventNotificationService) {
        this.ao = ao;
        this.eventNotificationService = eventNotificationService;
    }

    @Override public CardLink find(int cardLinkId) {
        CardLink[] cardLinks = ao.find(CardLink.class, "ID = ?", cardLinkId);
        if (cardLinks != null && cardLinks.length == 1) {
            return cardLinks[0];
        } else {
            return null;
        }
    }

    /**
     * Any ValidationException is wrapped in a RuntimeException, so the interface's create declares
     * no checked exception. The wrapping happens after ao.create has already run.
     */
    @Override public CardLink create(Card card, @NotNull String type, @NotNull String uri, @Nullable String previewUrl, @Nullable String title, boolean notify) {
        try {
            CardLink cardLink = ao.create(CardLink.class, FlowBoardEntities.createdParams());
            cardLink.setCard(card);
            cardLink.setType(validateType(type));
            // The full URL is checked for syntax first and stripped of the base URL afterwards, so
            // the stored value may be relative.
            cardLink.setUri(simplifyUrl(validateUri(uri)));
            // A null preview leaves the column unset.
            if (previewUrl != null) {
                cardLink.setPreviewUrl(simplifyUrl(validateUri(previewUrl)));
            }
            // The title is stored as given and may be null.
            cardLink.setTitle(title);
            cardLink.save();
            if (notify) {
                eventNotificationService.userCreatedCardLink(cardLink);
            }
            return cardLink;
        } catch (Json.ValidationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Strips the site base URL so that links to this site are stored relative. With base B, the
     * url B/display/X becomes /display/X. Matching is a plain prefix test of B followed by '/', so
     * any difference in case or scheme, or another host such as B2, keeps the full url.
     */
    private String simplifyUrl(String url) {
        if (url == null) {
            return null;
        }
        String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        if (!url.startsWith(baseUrl + "/")) {
            return url;
        }
        return url.substring(baseUrl.length());
    }

    /**
     * Returns false for an unknown id. Unlike create, uri and preview are stored without
     * simplifyUrl, so a full site URL stays absolute. Type, uri and title are read with the true
     * flag and preview with false.
     */
    @Override public boolean update(int cardLinkId, @NotNull ObjectNode cardLinkJson) throws Json.ValidationException {
        CardLink cardLink = find(cardLinkId);
        if (cardLink == null) {
            return false;
        }
        cardLink.setType(validateType(Json.getString(cardLinkJson, "type", true)));
        cardLink.setUri(validateUri(Json.getString(cardLinkJson, "uri", true)));
        String previewUrl = Json.getString(cardLinkJson, "preview", false);
        // When preview reads as null, the stored preview is left as it was rather than cleared.
        if (previewUrl != null) {
            cardLink.setPreviewUrl(validateUri(previewUrl));
        }
        cardLink.setTitle(Json.getString(cardLinkJson, "title", true));
        FlowBoardEntities.updated(cardLink);
        cardLink.save();
        eventNotificationService.userUpdatedCardLink(cardLink);
        return true;
    }

    /**
     * Accepts exactly space, page, blogpost or attachment, compared case-sensitively. Page passes,
     * while Page and null both throw, and the message carries the rejected value.
     */
    private String validateType(String type) throws Json.ValidationException {
        if (!"space".equals(type) && !"page".equals(type) && !"blogpost".equals(type) && !"attachment".equals(type)) {
            throw new Json.ValidationException("Unsupported link type: " + type);
        }
        return type;
    }

    /**
     * Only parses with java.net.URI; the parsed object is discarded and the original string is
     * returned. Relative strings such as /display/X pass. A syntax error becomes a
     * ValidationException with the URISyntaxException as cause, while a null url makes the URI
     * constructor throw NullPointerException.
     */
    private String validateUri(String url) throws Json.ValidationException {
        try {
            new URI(url);
            return url;
        } catch (URISyntaxException e) {
            throw new Json.ValidationException(e);
        }
    }

    /**
     * Returns false, deleting nothing, when the link, its card or the card's board cannot be
     * resolved. These are kept for the deletion event sent once a row is removed.
     */
    @Override public boolean delete(int cardLinkId) {
        CardLink cardLink = find(cardLinkId);
        if (cardLink == null) {
            return false;
        }
        Card card = cardLink.getCard();
        if (card == null) {
            return false;
        }
        Board board = card.getList().getBoard();
        if (board == null) {
            return false;
        }
        boolean result = ao.deleteWithSQL(CardLink.class, "ID = ?", cardLinkId) > 0;
        if (result) {
            eventNotificationService.userDeletedCardLink(board, card, cardLink);
        }
        return result;
    }

    /**
     * Deletes all of a card's links in one statement without events, returning false if there were
     * none.
     */
    @Override public boolean deleteAll(int cardId) {
        log.debug("delete link for card: " + cardId);
        return ao.deleteWithSQL(CardLink.class, "CARD_ID = ?", cardId) > 0;
    }

    @Override public int count(int cardId) {
        return ao.count(CardLink.class, "CARD_ID = ?", cardId);
    }

}
