/*
 * Persists card comments through Active Objects. Creation, when asked, and successful deletion are
 * reported to the event notification service, while update and deleteAll send no event. Update and
 * delete begin with find, so an unknown id yields false.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardCommentsServiceImpl implements CardCommentsService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ActiveObjects ao;
    private final EventNotificationService eventNotificationService;

    public CardCommentsServiceImpl(ActiveObjects ao, EventNotificationService eventNotificationService) {
        this.ao = ao;
        this.eventNotificationService = eventNotificationService;
    }

    /**
     * Returns the comment only when exactly one row matches the id, and otherwise returns null.
     */
    @Override public CardComment find(int cardCommentId) {
        CardComment[] cardComments = ao.find(CardComment.class, "ID = ?", cardCommentId);
        if (cardComments != null && cardComments.length == 1) {
            return cardComments[0];
        } else {
            return null;
        }
    }

    /**
     * The uniqueUserId argument is stored as the comment's author id.
     */
    @Override public CardComment create(Card card, String content, boolean isEdited, String uniqueUserId, boolean notify) {
        CardComment cardComment = ao.create(CardComment.class, FlowBoardEntities.createdParams());
        cardComment.setCard(card);
        cardComment.setContent(content);
        cardComment.setAuthorId(uniqueUserId);
        cardComment.setEdited(isEdited);
        cardComment.save();
        if (notify) {
            eventNotificationService.userCreatedCardComment(cardComment);
        }
        return cardComment;
    }

    /**
     * Any successful update marks the comment as edited, even if the new content equals the old. A
     * ValidationException from reading content propagates before anything is saved.
     */
    @Override public boolean update(int cardCommentId, ObjectNode cardCommentJson) throws Json.ValidationException {
        CardComment cardComment = find(cardCommentId);
        if (cardComment == null) {
            return false;
        }
        cardComment.setEdited(true);
        cardComment.setContent(Json.getString(cardCommentJson, "content", true));
        FlowBoardEntities.updated(cardComment);
        cardComment.save();
        return true;
    }

    /**
     * Returns false, deleting nothing, when the comment, its card or the card's board cannot be
     * resolved. These are kept for the deletion notification.
     */
    @Override public boolean delete(int cardCommentId) {
        CardComment cardComment = find(cardCommentId);
        if (cardComment == null) {
            return false;
        }
        Card card = cardComment.getCard();
        if (card == null) {
            return false;
        }
        Board board = card.getList().getBoard();
        if (board == null) {
            return false;
        }
        // True only when at least one row was removed, and only then is the deletion event sent.
        boolean result = ao.deleteWithSQL(CardComment.class, "ID = ?", cardCommentId) > 0;
        if (result) {
            eventNotificationService.userDeletedCardComment(board, card, cardComment);
        }
        return result;
    }

    /**
     * Deletes all of a card's comments in one statement with no events. The result is false when
     * the card had none.
     */
    @Override public boolean deleteAll(int cardId) {
        log.debug("delete comments for card: " + cardId);
        return ao.deleteWithSQL(CardComment.class, "CARD_ID = ?", cardId) > 0;
    }

    @Override public int count(int cardId) {
        return ao.count(CardComment.class, "CARD_ID = ?", cardId);
    }

}
