/*
 * Transactional contract for storing checklist items. Active Objects wraps each call made through
 * this interface in a transaction, so the several reads and writes of one implementation call
 * commit together.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface CardChecklistItemsService {

    public CardChecklistItem find(int cardChecklistItemId);
    /**
     * When notify is false the item is stored without any event.
     */
    public CardChecklistItem create(CardChecklist cardChecklist, String title, boolean notify);
    public boolean update(int id, ObjectNode cardChecklistItemJson) throws Json.ValidationException;
    public boolean delete(int id);
    public boolean deleteAll(int cardChecklistId);
    public int count(int cardChecklistId);

}
