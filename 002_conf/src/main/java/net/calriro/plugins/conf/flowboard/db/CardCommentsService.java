/*
 * Transactional contract for storing card comments. Active Objects wraps each call made through
 * this interface in a transaction.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface CardCommentsService {

    public CardComment find(int cardCommentId);
    /**
     * isEdited is stored as given, which lets a caller create a comment that is already marked
     * edited, while notify controls the creation event.
     */
    public CardComment create(Card card, String content, boolean isEdited, String authorId, boolean notify);
    public boolean update(int cardCommentId, ObjectNode cardCommentJson) throws Json.ValidationException;
    public boolean delete(int cardCommentId);
    public boolean deleteAll(int cardId);
    public int count(int cardId);

}
