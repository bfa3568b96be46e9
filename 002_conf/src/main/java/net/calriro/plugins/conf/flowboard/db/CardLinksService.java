/*
 * Transactional contract for storing card links. The NotNull and Nullable marks record which
 * arguments callers must supply, and Active Objects wraps each call in a transaction.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface CardLinksService {

    public CardLink find(int cardLinkId);
    /**
     * type, uri and card are required, while previewUrl and title may be null. notify controls
     * whether a creation event is sent.
     */
    public CardLink create(@NotNull Card card, @NotNull String type, @NotNull String uri, @Nullable String previewUrl, @Nullable String title, boolean notify);
    public boolean update(int cardLinkId, @NotNull ObjectNode cardLinkJson) throws Json.ValidationException;
    public boolean delete(int cardLinkId);
    public boolean deleteAll(int cardId);
    public int count(int cardId);

}
