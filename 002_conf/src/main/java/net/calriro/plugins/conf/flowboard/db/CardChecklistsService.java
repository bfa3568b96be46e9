/*
 * Transactional contract for storing card checklists. Active Objects wraps each call made through
 * this interface in a transaction, so a checklist and the items removed along with it change
 * together.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface CardChecklistsService {

    public CardChecklist find(int cardChecklistId);
    public CardChecklist create(Card card, String title, boolean notify);
    public boolean update(int cardChecklistId, ObjectNode cardChecklistJson) throws Json.ValidationException;
    public boolean delete(int cardChecklistId);
    /**
     * Takes a card id, not a checklist id, and acts on all checklists of that card.
     */
    public boolean deleteAll(int cardId);
    public int count(int cardId);

}
