/*
 * Transactional service for a card's assignee rows: lookup and bulk delete by card id, creation,
 * and replacing the whole set from the card's JSON.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface AssigneesService
{
    Assignee[] findAll(int cardId);

    Assignee create(Card card, String userId);

    boolean deleteAll(int cardId);

    java.util.List<ArtemisUser> setAssignees(Card card, ObjectNode cardJson) throws Json.ValidationException;
}
