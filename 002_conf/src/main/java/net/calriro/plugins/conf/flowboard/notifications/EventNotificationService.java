/*
 * Declares the calls that notify about card, checklist, link, comment and list changes, plus send
 * for an event already tied to a page and board. The due-soon and overdue jobs call cardIsDueSoon
 * and cardIsOverdue once per card, before they flag and save it. The delete-style methods receive
 * the board and card, and in one case the affected users, as arguments alongside the deleted item.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.events.Event;
import net.calriro.plugins.conf.users.ArtemisUser;

public interface EventNotificationService {

    void send(ContentEntityObject contentEntityObject,
              Board board,
              Event event);

    void userAssignedToCard(Card card, ArtemisUser newUser);

    void userUnassignedFromCard(Card card, ArtemisUser oldUser);

    void userUpdatedCard(Card card, List<ArtemisUser> suppressNotifyUsers);

    void userArchivedCard(Card card);

    void userUnarchivedCard(Board board, Card card);

    void userDeletedArchivedCard(Board board, Card card, Iterable<ArtemisUser> users);

    void userCreatedCardChecklist(CardChecklist cardChecklist);

    void userUpdatedCardChecklist(CardChecklist cardChecklist);

    void userDeletedCardChecklist(Board board, Card card, CardChecklist cardChecklist);

    void userCreatedCardChecklistItem(CardChecklistItem cardChecklistItem);

    void userUpdatedCardChecklistItem(CardChecklistItem cardChecklistItem);

    void userCompletedCardChecklistItem(CardChecklistItem item);

    void userDeletedCardChecklistItem(Board board, Card card, CardChecklist checklist, CardChecklistItem checklistItem);

    void userCreatedCardLink(CardLink cardLink);

    void userUpdatedCardLink(CardLink cardLink);

    void userDeletedCardLink(Board board, Card card, CardLink cardLink);

    void userCreatedCardComment(CardComment cardComment);

    void userDeletedCardComment(Board board, Card card, CardComment cardComment);

    /**
     * The board-list entity type is written fully qualified because java.util.List is also
     * imported here.
     */
    void userTransitionedCard(Card card,
                              net.calriro.plugins.conf.flowboard.db.List fromList,
                              net.calriro.plugins.conf.flowboard.db.List toList);

    void cardIsDueSoon(Card card);

    void cardIsOverdue(Card card);

    Iterable<ArtemisUser> getNotifiableUsersForUserAction(Card card);

}
