/*
 * Transactional contract for cards. It covers lookup with or without archived cards, offset and
 * limit paging of a board's archived cards, templates on a page, the card lifecycle within board
 * lists, ordering, copying and JSON import. It also provides count and page pairs for cards whose
 * due-soon or overdue notice is still pending. Here List means the board list entity in this
 * package, so Java collections are written as java.util.List.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.ArrayList;

import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface CardsService {

    /**
     * includeArchived decides whether an archived card can be returned.
     */
    public Card find(int id, boolean includeArchived);
    public int countArchivedInBoard(int boardId);
    public java.util.List<Card> findArchivedInBoard(int boardId, int offset, int limit);
    /**
     * A variant of the paging query that also takes an orderBy argument.
     */
    public java.util.List<Card> findArchivedInBoard(int boardId, int offset, int limit, String orderBy);
    public java.util.List<Card> findTemplatesOnPage(long pageId);
    /**
     * The List parameter is the board list that receives the new card.
     */
    public Card create(List list, String title, String creatorId);
    public boolean update(int id, ObjectNode cardJson) throws Json.ValidationException;
    public boolean archive(int id);
    /**
     * The card is restored into the given board list.
     */
    public boolean unarchive(int id, List list);
    public boolean delete(Board board, int id);
    public boolean delete(Card card);
    /**
     * cardIds gives the intended order of cards within the list, and an order that is rejected
     * raises CardOrderException.
     */
    public void setOrder(List list, ArrayList<Integer> cardIds) throws CardOrderException;
    public void copy(Card source, Card target);
    public void importJson(ObjectNode json, Card targetCard) throws Json.ValidationException, UsersService.UserNotFoundByIdException;
    /**
     * The overload with isClone lets the caller say whether the import is a clone. Both overloads
     * can fail on invalid JSON or on a user id that cannot be found.
     */
    public void importJson(ObjectNode json, Card targetCard, boolean isClone) throws Json.ValidationException, UsersService.UserNotFoundByIdException;

    /**
     * Each count method pairs with the matching find method so callers can page through all
     * pending cards with offset and limit.
     */
    public int countAllDueSoonNotNotified();
    public java.util.List<Card> findDueSoonNotNotified(int offset, int limit);
    public int countAllOverdueNotNotified();
    public java.util.List<Card> findOverdueNotNotified(int offset, int limit);

    /**
     * Unchecked, so setOrder callers need not catch it. Its package-private constructor means only
     * code in this package can create it.
     */
    public static class CardOrderException extends RuntimeException {
        CardOrderException(String message) {
            super(message);
        }
    }
}
