/*
 * Transactional service for flow boards. It counts and pages boards, and finds them by id or by
 * page and name. It also creates boards, updates them from values or JSON, and deletes or clears
 * them. Boards can copy or import their contents.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.IOException;

import javax.validation.constraints.NotNull;

import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface BoardsService
{
    int countAll();

    int countAll(String where, Object... whereParams);

    Board[] findAll();

    /**
     * An empty where or orderBy leaves that clause out; neither may be null.
     */
    Board[] findAll(int offset, int limit, @NotNull String where, @NotNull String orderBy, Object... whereParams);

    Board find(int boardId);

    Board find(long pageId, String boardName);

    /**
     * Creating a compact board also creates a list titled Items.
     */
    Board create(String boardName, long pageId, String boardTitle, boolean compact, boolean shouldDisplayCreator,
            BoardTheme boardTheme);

    boolean update(Board board, String name, String title, String description, long pageId, boolean compact,
            boolean shouldDisplayCreator, BoardTheme boardTheme);

    /**
     * Returns false when no board has that id.
     */
    boolean update(int boardId, ObjectNode boardJson) throws Json.ValidationException;

    boolean delete(int boardId);

    void clear(Board board);

    void copy(Board fromBoard, Board toBoard);

    void importJson(ObjectNode boardJson, Board toBoard)
            throws Json.ValidationException, IOException, UsersService.UserNotFoundByIdException,
            UsersService.UserNotFoundByNameException;
}
