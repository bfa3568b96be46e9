/*
 * Manages flow boards stored through ActiveObjects and keeps each board's macro on its page in
 * step. Child rows are handled by other services: deleteChildren removes activities through
 * ActivitiesService and lists through ListsService. delete, clear, copy and importJson all begin
 * with deleteChildren. copy and importJson then set the target's title, description, compact flag,
 * theme and creator flag. They write the same values into the page's flow-board macro, save, and
 * rebuild lists and activities under the target. A compact board is given an Items list on create
 * and on clear, but not on delete.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import net.calriro.plugins.conf.flowboard.MacrosService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;
import net.java.ao.Query;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public final class BoardsServiceImpl implements BoardsService
{
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ActiveObjects ao;
    private final ActivitiesService activitiesService;
    private final ListsService listsService;
    private final ContentEntityManager contentEntityManager;
    private final MacrosService macrosService;

    public BoardsServiceImpl(ActiveObjects ao, ActivitiesService activitiesService, ListsService listsService,
            @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager, MacrosService macrosService)
    {
        // Only ActiveObjects is checked for null here; the other collaborators are used as given.
        this.ao = Preconditions.checkNotNull(ao);
        this.activitiesService = activitiesService;
        this.listsService = listsService;
        this.contentEntityManager = contentEntityManager;
        this.macrosService = macrosService;
    }

    @Override
    public int countAll()
    {
        return ao.count(Board.class);
    }

    @Override
    public int countAll(@NotNull String where, Object... whereParams)
    {
        Preconditions.checkNotNull(where);

        // An empty where counts every board instead of building a query with an empty clause.
        if ("".equals(where))
        {
            return countAll();
        }

        return ao.count(Board.class, Query.select().where(where, whereParams));
    }

    @Override
    public Board[] findAll()
    {
        return ao.find(Board.class);
    }

    @Override
    public Board[] findAll(int offset, int limit, @NotNull String where, @NotNull String orderBy, Object... whereParams)
    {
        Preconditions.checkNotNull(where);
        Preconditions.checkNotNull(orderBy);

        Query query = Query.select();

        if (!"".equals(where))
        {
            query = query.where(where, whereParams);
        }

        // Offset and limit always apply, but ordering only applies when orderBy is non-empty; e.g.
        // findAll(20, 10, "", "") returns at most ten boards after skipping twenty, in no set
        // order.
        query = query.offset(offset).limit(limit);

        if (!"".equals(orderBy))
        {
            query = query.order(orderBy);
        }

        return ao.find(Board.class, query);
    }

    @Override
    public Board find(int boardId)
    {
        Query query = Query.select().where("ID = ?", boardId);
        Board[] boards = ao.find(Board.class, query);
        // First match, or null if none.
        return boards.length == 0 ? null : boards[0];
    }

    @Override
    public Board find(long pageId, String boardName)
    {
        // Served by the pageid_name index on Board.
        Query query = Query.select().where("PAGE_ID = ? AND NAME = ?", pageId, boardName);
        try
        {
            Board[] boards = ao.find(Board.class, query);
            return boards.length == 0 ? null : boards[0];
        }
        catch (Exception e)
        {
            log.error("Exception querying for board by page Id and board name", e);
            // Any query failure is logged and rethrown unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Board create(String boardName, long pageId, String boardTitle, boolean compact,
            boolean shouldDisplayCreator, BoardTheme theme)
    {
        Board board = ao.create(Board.class, FlowBoardEntities.createdParams());
        board.setName(boardName);
        board.setPageId(pageId);
        board.setTitle(boardTitle);
        board.setCompact(compact);
        board.setDisplayCreator(shouldDisplayCreator);
        // toString stores the lower-case enum name, e.g. teal.
        board.setTheme(theme.toString());
        board.save();

        if (compact)
        {
            // A new compact board thus starts with one list, titled Items.
            listsService.create(board, "Items");
        }

        return board;
    }

    @Override
    public boolean update(Board board, String name, String title, String description, long pageId, boolean compact,
            boolean shouldDisplayCreator, BoardTheme theme)
    {
        // A null board is the only case that returns false; a call that changes nothing still
        // returns true.
        if (board == null)
        {
            return false;
        }

        boolean changed = false;
        // A null string or a page id of zero or less means keep the stored value; the two flags
        // and the theme are always compared and applied.
        if (name != null && !name.equals(board.getName()))
        {
            board.setName(name);
            changed = true;
        }
        if (title != null && !title.equals(board.getTitle()))
        {
            board.setTitle(title);
            changed = true;
        }
        if (description != null && !description.equals(board.getDescription()))
        {
            board.setDescription(description);
            changed = true;
        }
        if (pageId > 0 && pageId != board.getPageId())
        {
            board.setPageId(pageId);
            changed = true;
        }
        if (compact != board.isCompact())
        {
            board.setCompact(compact);
            changed = true;
        }
        if (shouldDisplayCreator != board.isDisplayCreator())
        {
            board.setDisplayCreator(shouldDisplayCreator);
            changed = true;
        }
        // The stored theme is resolved first, so a stored value that is not a known theme counts
        // as teal. With theme teal it is seen as unchanged and left as stored. theme must be
        // non-null, as it is dereferenced whenever it differs.
        if (!BoardTheme.resolve(board).equals(theme))
        {
            board.setTheme(theme.toString());
            changed = true;
        }

        // The updated stamp and the save happen only when some field really changed.
        if (changed)
        {
            FlowBoardEntities.updated(board);
            board.save();
        }

        return true;
    }

    @Override
    public boolean update(int boardId, ObjectNode boardJson) throws Json.ValidationException
    {
        Board board = find(boardId);
        if (board == null)
        {
            return false;
        }

        // These values flow into update above: any string or page id the helpers leave empty keeps
        // the stored value. compact and shouldDisplayCreator are always applied, and a missing or
        // unknown theme resolves to teal.
        String name = Json.getString(boardJson, "name", false);
        String title = Json.getString(boardJson, "title", false);
        String description = Json.getString(boardJson, "description", false);
        long pageId = Json.getLong(boardJson, "pageId", false);
        boolean compact = Json.getBoolean(boardJson, "compact", false);
        boolean shouldDisplayCreator = Json.getBoolean(boardJson, "shouldDisplayCreator", false);
        BoardTheme theme = BoardTheme.resolve(Json.getString(boardJson, "theme", false));

        return update(board, name, title, description, pageId, compact, shouldDisplayCreator, theme);
    }

    @Override
    public boolean delete(int boardId)
    {
        Board board = find(boardId);
        if (board == null)
        {
            return false;
        }

        // Children go first, with true so a compact board is not given a fresh Items list just
        // before its row is deleted.
        doClear(board, true);

        log.debug("delete flow board: " + board.getID());
        ao.delete(board);

        return true;
    }

    @Override
    public void clear(@NotNull Board board)
    {
        doClear(board, false);
    }

    private void doClear(@NotNull Board board, boolean isDeleteOperation)
    {
        log.debug("clear flow board: " + board.getID());
        deleteChildren(board);

        // Clearing a compact board leaves it with a single Items list, as after create.
        if (!isDeleteOperation && board.isCompact())
        {
            listsService.create(board, "Items");
        }
    }

    @Override
    public void copy(Board fromBoard, Board toBoard)
    {
        // The target's own lists and activities are removed before anything is copied. Its name
        // and page id are kept, since the macro update below finds the page and the macro through
        // them.
        deleteChildren(toBoard);

        String boardTitle = fromBoard.getTitle();
        toBoard.setTitle(boardTitle);
        toBoard.setDescription(fromBoard.getDescription());

        boolean isCompact = fromBoard.isCompact();
        toBoard.setCompact(isCompact);

        // Resolving turns an unknown stored theme into teal before it is written to the target.
        BoardTheme theme = BoardTheme.resolve(fromBoard);
        toBoard.setTheme(theme.toString());

        boolean shouldDisplayCreator = fromBoard.isDisplayCreator();
        toBoard.setDisplayCreator(shouldDisplayCreator);

        // The page macro is rewritten before the board row is saved; if it throws, the save and
        // the child copies below are not reached.
        updateBoardMacroParams(toBoard, boardTitle, isCompact, theme, shouldDisplayCreator);

        toBoard.save();

        // Archived lists are not copied; each other list is recreated under the target with its
        // title and then filled by listsService.copy.
        Arrays.stream(fromBoard.getLists()).filter(fromList -> !fromList.isArchived()).forEach(fromList ->
        {
            List toList = listsService.create(toBoard, fromList.getTitle());
            listsService.copy(fromList, toList);
        });

        // Every activity is copied, each into a new row for the target board.
        Arrays.stream(fromBoard.getActivities()).forEach(fromActivity ->
        {
            Activity toActivity = activitiesService.create(toBoard.getID());
            activitiesService.copy(fromActivity, toActivity);
        });
    }

    @Override
    public void importJson(ObjectNode boardJson, Board toBoard)
            throws Json.ValidationException, IOException, UsersService.UserNotFoundByIdException,
            UsersService.UserNotFoundByNameException
    {
        // Same order as copy: clear children, set fields, rewrite the macro, save, then rebuild
        // lists and activities from the JSON arrays.
        deleteChildren(toBoard);

        String boardTitle = Json.getString(boardJson, "title", false);
        toBoard.setTitle(boardTitle);
        toBoard.setDescription(Json.getString(boardJson, "description", false));

        boolean isCompact = Json.getBoolean(boardJson, "compact", false);
        toBoard.setCompact(isCompact);

        // A missing or unknown theme becomes teal.
        BoardTheme theme = BoardTheme.resolve(Json.getString(boardJson, "theme", false));
        toBoard.setTheme(theme.toString());

        boolean shouldDisplayCreator = Json.getBoolean(boardJson, "shouldDisplayCreator", false);
        toBoard.setDisplayCreator(shouldDisplayCreator);

        updateBoardMacroParams(toBoard, boardTitle, isCompact, theme, shouldDisplayCreator);

        toBoard.save();

        // A null lists or activities array imports nothing, and entries that are not objects are
        // skipped.
        ArrayList<JsonNode> lists = Json.getArray(boardJson, "lists", false);
        if (lists != null)
        {
            for (JsonNode listJson : lists)
            {
                if (listJson.isObject())
                {
                    ObjectNode listObject = (ObjectNode) listJson;
                    // The title is needed to create the list; the rest of its content is filled by
                    // listsService.importJson.
                    String listTitle = Json.getString(listObject, "title", true);
                    List toList = listsService.create(toBoard, listTitle);
                    listsService.importJson(listObject, toList);
                }
            }
        }

        ArrayList<JsonNode> activities = Json.getArray(boardJson, "activities", false);
        if (activities != null)
        {
            for (JsonNode activityJson : activities)
            {
                if (activityJson.isObject())
                {
                    ObjectNode activityObject = (ObjectNode) activityJson;
                    Activity toActivity = activitiesService.create(toBoard.getID());
                    activitiesService.importJson(activityObject, toActivity);
                }
            }
        }
    }

    /**
     * Activities go in one bulk delete by board id, while lists are deleted one at a time through
     * ListsService.
     */
    private void deleteChildren(Board board)
    {
        activitiesService.deleteAll(board.getID());

        for (List list : board.getLists())
        {
            listsService.delete(list);
        }
    }

    private void updateBoardMacroParams(Board toBoard, String title, boolean isCompact, BoardTheme theme,
            boolean shouldDisplayCreator)
    {
        // The page is looked up by the board's page id; the flow-board macro on it is picked by
        // the board's name.
        ContentEntityObject page = contentEntityManager.getById(toBoard.getPageId());

        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("compact", isCompact);
        // getName gives the capitalised form, e.g. Teal, unlike the lower-case value stored on the
        // board.
        params.put("theme", theme.getName());
        params.put("shouldDisplayCreator", shouldDisplayCreator);

        try
        {
            macrosService.putMacroParams("flow-board", page, params,
                    MacrosService.selectMacroByNameParam(toBoard.getName()));
        }
        catch (XhtmlException e)
        {
            // The checked XhtmlException is rethrown unchecked, so copy and importJson stop before
            // saving the board.
            throw new RuntimeException(e);
        }
    }
}
