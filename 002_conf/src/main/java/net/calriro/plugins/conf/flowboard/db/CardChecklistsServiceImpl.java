/*
 * Persists card checklists and cascades their removal to items through the injected
 * CardChecklistItemsService. Each single-checklist change is reported to the event notification
 * service, while the bulk deleteAll sends nothing. Both delete paths clear the item rows first and
 * only then remove the checklist rows.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardChecklistsServiceImpl implements CardChecklistsService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ActiveObjects ao;
    private final EventNotificationService eventNotificationService;
    private final CardChecklistItemsService cardChecklistItemsService;

    public CardChecklistsServiceImpl(
            ActiveObjects ao,
            EventNotificationService eventNotificationService,
            CardChecklistItemsService cardChecklistItemsService) {
        this.ao = ao;
        this.eventNotificationService = eventNotificationService;
        this.cardChecklistItemsService = cardChecklistItemsService;
    }

    /**
     * A match is returned only when the ID query yields exactly one row, and otherwise the result
     * is null.
     */
    @Override public CardChecklist find(int cardChecklistId) {
        CardChecklist[] cardChecklists = ao.find(CardChecklist.class, "ID = ?", cardChecklistId);
        if (cardChecklists != null && cardChecklists.length == 1) {
            return cardChecklists[0];
        }
        return null;
    }

    /**
     * Returns every checklist of a card; deleteAll uses it to find which item sets to clear. This
     * method is public but is not part of the service interface.
     */
    public CardChecklist[] findByCardId(int cardId) {
        return ao.find(CardChecklist.class, "CARD_ID = ?", cardId);
    }

    /**
     * When notify is false the checklist is created silently.
     */
    @Override public CardChecklist create(Card card, String title, boolean notify) {
        CardChecklist cardChecklist = ao.create(CardChecklist.class, FlowBoardEntities.createdParams());
        cardChecklist.setCard(card);
        cardChecklist.setTitle(title);
        cardChecklist.save();
        if (notify) {
            eventNotificationService.userCreatedCardChecklist(cardChecklist);
        }
        return cardChecklist;
    }

    /**
     * Returns false for an unknown id. On success the title is replaced and an update event is
     * sent on every call, even if the title is unchanged.
     */
    @Override public boolean update(int cardChecklistId, ObjectNode cardChecklistJson) throws Json.ValidationException {
        CardChecklist cardChecklist = find(cardChecklistId);
        if (cardChecklist == null) {
            return false;
        }
        cardChecklist.setTitle(Json.getString(cardChecklistJson, "title", true));
        FlowBoardEntities.updated(cardChecklist);
        cardChecklist.save();
        eventNotificationService.userUpdatedCardChecklist(cardChecklist);
        return true;
    }

    /**
     * Returns false without deleting when the checklist, its card or the card's board cannot be
     * resolved. These values are kept for the notification sent after the row is removed.
     */
    @Override public boolean delete(int cardChecklistId) {
        CardChecklist cardChecklist = find(cardChecklistId);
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
        // Items are deleted before their checklist, so no item row is left referencing a removed
        // checklist. The boolean result is ignored because an empty checklist legitimately returns
        // false.
        cardChecklistItemsService.deleteAll(cardChecklistId);
        // The result reflects only the checklist row, so a checklist with no items still counts as
        // deleted.
        boolean result = ao.deleteWithSQL(CardChecklist.class, "ID = ?", cardChecklistId) > 0;
        if (result) {
            eventNotificationService.userDeletedCardChecklist(board, card, cardChecklist);
        }
        return result;
    }

    /**
     * Clears items checklist by checklist, then removes all of the card's checklists in one
     * statement. A card with no checklists returns false.
     */
    @Override public boolean deleteAll(int cardId) {
        log.debug("delete checklists for card: " + cardId);
        for (CardChecklist checklist : findByCardId(cardId)) {
            cardChecklistItemsService.deleteAll(checklist.getID());
        }
        return ao.deleteWithSQL(CardChecklist.class, "CARD_ID = ?", cardId) > 0;
    }

    @Override public int count(int cardId) {
        return ao.count(CardChecklist.class, "CARD_ID = ?", cardId);
    }

}
