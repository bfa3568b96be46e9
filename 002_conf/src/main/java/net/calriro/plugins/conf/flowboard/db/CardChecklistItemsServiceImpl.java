/*
 * Persists checklist items through Active Objects and reports user-visible changes to the event
 * notification service. The update and delete methods both start from find, so an unknown id turns
 * into a false result instead of an exception. Delete walks from the item to its checklist, card
 * and board before removing the row, and it sends the notice only when a row was really removed.
 * deleteAll and count filter on the CARD_CHECKLIST_ID column and send no events.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardChecklistItemsServiceImpl implements CardChecklistItemsService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ActiveObjects ao;
    private final EventNotificationService eventNotificationService;

    public CardChecklistItemsServiceImpl(ActiveObjects ao, EventNotificationService eventNotificationService) {
        this.ao = ao;
        this.eventNotificationService = eventNotificationService;
    }

    /**
     * A match is returned only when the ID query yields exactly one row; zero rows, or a null
     * array, give null.
     */
    @Override public CardChecklistItem find(int cardChecklistItemId) {
        CardChecklistItem[] cardChecklistItems = ao.find(CardChecklistItem.class, "ID = ?", cardChecklistItemId);
        if (cardChecklistItems != null && cardChecklistItems.length == 1) {
            return cardChecklistItems[0];
        }
        return null;
    }

    @Override public CardChecklistItem create(CardChecklist cardChecklist, String title, boolean notify) {
        // The map from FlowBoardEntities.createdParams is handed to ao.create as initial column
        // values. Checklist and title are set afterwards and written by save.
        CardChecklistItem cardChecklistItem = ao.create(CardChecklistItem.class, FlowBoardEntities.createdParams());
        cardChecklistItem.setCardChecklist(cardChecklist);
        cardChecklistItem.setTitle(title);
        cardChecklistItem.save();
        if (notify) {
            eventNotificationService.userCreatedCardChecklistItem(cardChecklistItem);
        }
        return cardChecklistItem;
    }

    /**
     * Returns false for an unknown id. A ValidationException raised while reading the JSON
     * propagates to the caller.
     */
    @Override public boolean update(int cardChecklistItemId, ObjectNode cardChecklistItemJson) throws Json.ValidationException {
        CardChecklistItem cardChecklistItem = find(cardChecklistItemId);
        if (cardChecklistItem == null) {
            return false;
        }
        cardChecklistItem.setTitle(Json.getString(cardChecklistItemJson, "title", true));
        // The old flag is read before setCompleted so the transition can be seen. Going from false
        // to true sends a completion event, while every other case, such as true to true or
        // unchecking, sends a plain update event.
        boolean oldCompleted =  cardChecklistItem.getCompleted();
        boolean newCompleted =  Json.getBoolean(cardChecklistItemJson, "completed", true);
        cardChecklistItem.setCompleted(newCompleted);
        // FlowBoardEntities.updated runs before save, so whatever it changes on the entity is
        // persisted by the same save.
        FlowBoardEntities.updated(cardChecklistItem);
        cardChecklistItem.save();
        if (newCompleted && !oldCompleted) {
            eventNotificationService.userCompletedCardChecklistItem(cardChecklistItem);
        } else {
            eventNotificationService.userUpdatedCardChecklistItem(cardChecklistItem);
        }
        return true;
    }

    /**
     * Returns false, deleting nothing, when the item, its checklist, its card or the card's board
     * cannot be resolved. These are collected before the delete so they can be passed to the
     * notification.
     */
    @Override public boolean delete(int cardChecklistItemId) {
        CardChecklistItem cardChecklistItem = find(cardChecklistItemId);
        if (cardChecklistItem == null) {
            return false;
        }
        CardChecklist cardChecklist = cardChecklistItem.getCardChecklist();
        if (cardChecklist == null) {
            return false;
        }
        Card card = cardChecklist.getCard();
        if (card == null) {
            return false;
        }
        Board board = card.getList().getBoard();
        if (board == null) {
            return false;
        }
        // deleteWithSQL returns the count of removed rows. Any positive count means success, for
        // example 1 gives true and 0 gives false.
        boolean result = ao.deleteWithSQL(CardChecklistItem.class, "ID = ?", cardChecklistItemId) > 0;
        if (result) {
            eventNotificationService.userDeletedCardChecklistItem(board, card, cardChecklist, cardChecklistItem);
        }
        return result;
    }

    /**
     * Removes every item of one checklist in a single statement and sends no per-item events. It
     * returns true only if at least one row went, so an empty checklist yields false.
     */
    @Override public boolean deleteAll(int cardChecklistId) {
        log.debug("delete ChecklistItems for card checklist: " + cardChecklistId);
        return ao.deleteWithSQL(CardChecklistItem.class, "CARD_CHECKLIST_ID = ?", cardChecklistId) > 0;
    }

    /**
     * Counts the rows whose CARD_CHECKLIST_ID equals the given checklist id.
     */
    @Override public int count(int cardChecklistId) {
        return ao.count(CardChecklistItem.class, "CARD_CHECKLIST_ID = ?", cardChecklistId);
    }

}
