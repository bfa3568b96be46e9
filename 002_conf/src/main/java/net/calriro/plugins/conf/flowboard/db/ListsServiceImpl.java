/*
 * Manages the board lists stored through Active Objects: lookup, creation, editing, ordering,
 * archiving, deletion, copying and JSON import. Each live list on a board has a position. create,
 * archive, unarchive and setOrder maintain these so the live lists of a board read 0, 1, 2 and so
 * on, while an archived list is set to -1 when it is archived. Card work goes to CardsService and
 * user checks go to UsersService. The license check limits which fields update may change. Changes
 * made through the entity setters are followed by save() so they persist.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.flowboard.LicenseService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;
import net.java.ao.Query;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListsServiceImpl implements ListsService {
  private final Logger log = LoggerFactory.getLogger(getClass());

  private final UsersService usersService;

  private final ActiveObjects ao;

  private final LicenseService licenseService;

  private CardsService cardsService;

  public ListsServiceImpl(
      CardsService cardsService,
      UsersService usersService,
      ActiveObjects ao,
      LicenseService licenseService) {
    this.cardsService = cardsService;
    this.usersService = usersService;
    this.ao = ao;
    this.licenseService = licenseService;
  }

  @Override
  public List find(int listId, boolean includeArchived) {
    List[] lists;

    if (includeArchived) {
      lists = ao.find(List.class, "ID = ?", listId);
    } else {
      lists = ao.find(List.class, "ID = ? AND ARCHIVED = ?", listId, false);
    }

    if (lists != null && lists.length == 1) return lists[0];

    return null;
  }

  @Override
  public int countAllArchived(int boardId) {
    // Counts only the board's archived lists, using the same query as findAllArchived so the count
    // matches the pages that method returns.
    return ao.count(List.class, archived(boardId));
  }

  @Override
  public java.util.List<List> findAllArchived(int boardId, int offset, int limit) {
    // Defaults to showing the most recently updated archived lists first.
    return findAllArchived(boardId, offset, limit, "UPDATED DESC");
  }

  @Override
  public java.util.List<List> findAllArchived(
      int boardId, int offset, int limit, String orderBy) {
    // orderBy goes into the query as its ORDER BY clause. Offset and limit page through the
    // archived lists; for example, offset 20 with limit 10 gives the third page of ten.
    Query query = archived(boardId).offset(offset).limit(limit).order(orderBy);
    List[] archivedLists = ao.find(List.class, query);

    return Lists.newArrayList(archivedLists);
  }

  @Override
  public List create(Board board, String title) {
    // The number of live lists becomes the new list's position, which places it after them. With
    // live lists at 0, 1 and 2, the count is 3 and the new list takes position 3.
    int count = ao.count(List.class, "BOARD_ID = ? AND ARCHIVED = ?", board.getID(), false);

    List list = ao.create(List.class, FlowBoardEntities.createdParams());
    list.setBoard(board);
    list.setTitle(title);
    list.setPosition(count);

    list.save();

    return list;
  }

  @Override
  public boolean update(int listId, ObjectNode listJson) throws Json.ValidationException {
    // Archived lists cannot be edited: find excludes them, so the method returns false.
    List list = find(listId, false);

    if (list == null) return false;

    // The title is required, so a missing title raises a validation error before the license
    // check.
    list.setTitle(Json.getString(listJson, "title", true));

    // Without a license, the automation fields keep their stored values and only the title and the
    // update bookkeeping change.
    if (licenseService.isLicensed()) {
      boolean autoDueDateClear = Json.getBoolean(listJson, "autoDueDateClear", false);
      list.setAutoDueDateClear(autoDueDateClear);

      int autoDueDateOffset = Json.getInteger(listJson, "autoDueDateOffset", false);
      // A negative offset is rejected and zero is accepted.
      if (autoDueDateOffset < 0)
        throw new Json.ValidationException("autoDueDateOffset must be >= 0");
      list.setAutoDueDateOffset(autoDueDateOffset);

      String autoDueDateOffsetUnits =
          Json.getString(listJson, "autoDueDateOffsetUnits", false);
      // A null unit is allowed and stored as null. Any other value must be exactly "days" or
      // "hours", compared case-sensitively.
      if (autoDueDateOffsetUnits != null
          && !autoDueDateOffsetUnits.equals("days")
          && !autoDueDateOffsetUnits.equals("hours"))
        throw new Json.ValidationException(
            "autoDueDateOffsetUnits must be either 'days' or 'hours'");
      list.setAutoDueDateOffsetUnits(autoDueDateOffsetUnits);

      String autoDueDateCompletion =
          Json.getString(listJson, "autoDueDateCompletion", false);
      // A null value passes here too. Otherwise only "none", "complete" or "incomplete" are
      // accepted.
      if (autoDueDateCompletion != null
          && !autoDueDateCompletion.equals("none")
          && !autoDueDateCompletion.equals("complete")
          && !autoDueDateCompletion.equals("incomplete"))
        throw new Json.ValidationException(
            "autoDueDateCompletion must be one of 'none', 'complete', or 'incomplete'");
      list.setAutoDueDateCompletion(autoDueDateCompletion);

      // Both assignment fields are stored as given, without the user-name checks that importJson
      // applies.
      list.setAutoUnassign(Json.getString(listJson, "autoUnassign", false));
      list.setAutoAssign(Json.getString(listJson, "autoAssign", false));
    }

    // Called before save() so that whatever it sets on the entity is persisted with the other
    // changes.
    FlowBoardEntities.updated(list);

    list.save();

    return true;
  }

  @Override
  public boolean archive(int listId) {
    List list = find(listId, false);

    if (list == null) return false;

    // Position -1 takes the list out of the live ordering. The query below also skips it, because
    // it is now archived.
    list.setArchived(true);
    list.setPosition(-1);
    FlowBoardEntities.updated(list);
    list.save();

    // Renumber the remaining live lists so positions stay contiguous
    Query query =
        Query.select()
            .where("BOARD_ID = ? AND ARCHIVED = ?", list.getBoard().getID(), false)
            .order("POSITION ASC");
    List[] liveLists = ao.find(List.class, query);

    // Positions are rewritten in sort order to close the gap. For example, live lists at 0, 1, 2
    // and 3, with the one at 1 archived, become 0, 1 and 2.
    for (int i = 0; i < liveLists.length; i++) {
      liveLists[i].setPosition(i);
      liveLists[i].save();
    }

    return true;
  }

  @Override
  public boolean unarchive(int listId) {
    // The lookup includes archived lists, since an archived list is the case this method exists
    // for.
    List list = find(listId, true);
    if (list != null) {
      // The live-list count is the next free position, so the restored list goes to the end of the
      // board. After two live lists, it gets position 2.
      int last = getLastPosition(list.getBoard());
      list.setPosition(last);
      list.setArchived(false);

      FlowBoardEntities.updated(list);
      list.save();

      return true;
    }

    return false;
  }

  @Override
  public boolean delete(int listId) {
    // Archived lists are included so they can be deleted too. An unknown id gives null, which the
    // other overload turns into false.
    return delete(find(listId, true));
  }

  @Override
  public boolean delete(List list) {
    if (list == null) return false;

    // A live list first leaves the ordering through archive, so the lists after it close the gap.
    if (!list.isArchived()) archive(list.getID());

    // Each card is removed through CardsService before the list row itself is deleted.
    for (Card card : list.getCards()) {
      cardsService.delete(card);
    }

    log.debug("delete list: " + list.getID());
    ao.delete(list);

    return true;
  }

  @Override
  public void setOrder(Board board, ArrayList<Integer> newListIds)
      throws ListOrderException {
    // Indexes the board's current lists by id so ids already on this board resolve without a
    // query. Ids from other boards fall back to find, which skips archived lists.
    java.util.List<List> oldLists = Lists.newArrayList(board.getLists());
    Map<Integer, List> oldListIndex = Maps.uniqueIndex(oldLists, List::getID);

    java.util.List<List> newLists =
        newListIds.stream()
            .map(
                id -> {
                  List existing = oldListIndex.get(id);

                  if (existing == null) {
                    existing = find(id, false);
                    // The exception thrown inside the lambda leaves the stream and ends setOrder
                    // before any list is moved or renumbered.
                    if (existing == null)
                      throw new ListOrderException("List with id " + id + " not found");
                  }

                  return existing;
                })
            .collect(Collectors.toList());

    // Set new board list if needed
    for (List list : newLists) {
      Board oldParent = list.getBoard();

      // A list coming from another board, or from no board, is moved onto this one. Lists already
      // on this board are not saved again in this loop.
      if (oldParent == null || oldParent.getID() != board.getID()) {
        list.setBoard(board);
        list.save();
      }
    }

    // Update position
    for (int i = 0; i < newListIds.size(); i++) {
      int listId = newListIds.get(i);
      List list = find(listId, false);
      list.setPosition(i);
      list.save();
    }
  }

  @Override
  public void copy(List fromList, List toList) {
    // Copy list
    toList.setTitle(fromList.getTitle());
    // Position and archived state are copied as they are, so the copy takes the same slot on its
    // board that the source had on its own.
    toList.setPosition(fromList.getPosition());
    toList.setArchived(fromList.isArchived());
    toList.setAutoDueDateClear(fromList.getAutoDueDateClear());
    toList.setAutoDueDateOffset(fromList.getAutoDueDateOffset());
    toList.setAutoDueDateOffsetUnits(fromList.getAutoDueDateOffsetUnits());
    toList.setAutoDueDateCompletion(fromList.getAutoDueDateCompletion());
    toList.setAutoUnassign(fromList.getAutoUnassign());
    toList.setAutoAssign(fromList.getAutoAssign());
    FlowBoardEntities.copyCreatedParams(fromList, toList);
    toList.save();

    // Copy cards
    Arrays.stream(fromList.getCards())
        .filter(fromCard -> !fromCard.isArchived())
        .forEach(
            fromCard -> {
              Card toCard =
                  cardsService.create(toList, fromCard.getTitle(), fromCard.getCreatorId());
              cardsService.copy(fromCard, toCard);
            });
  }

  @Override
  public void importJson(ObjectNode listJson, List toList)
      throws Json.ValidationException, IOException, UsersService.UserNotFoundByIdException,
          UsersService.UserNotFoundByNameException {
    toList.setTitle(Json.getString(listJson, "title", true));
    // Position is set only when the JSON holds an integer for it; otherwise the list keeps its
    // current position.
    if (Json.hasInteger(listJson, "position"))
      toList.setPosition(Json.getInteger(listJson, "position", true));
    toList.setArchived(Json.getBoolean(listJson, "isArchived", false));
    toList.setAutoDueDateClear(Json.getBoolean(listJson, "autoDueDateClear", false));
    toList.setAutoDueDateOffset(Json.getInteger(listJson, "autoDueDateOffset", false));
    toList.setAutoDueDateOffsetUnits(
        Json.getString(listJson, "autoDueDateOffsetUnits", false));
    toList.setAutoDueDateCompletion(
        Json.getString(listJson, "autoDueDateCompletion", false));

    // The assignment settings are JSON arrays held as strings. They pass through
    // validateUsersJson, which drops entries without a name and throws for an unknown user name.
    String autoUnassign = Json.getString(listJson, "autoUnassign", false);
    toList.setAutoUnassign(validateUsersJson(autoUnassign));

    String autoAssign = Json.getString(listJson, "autoAssign", false);
    toList.setAutoAssign(validateUsersJson(autoAssign));

    FlowBoardEntities.importCreatedParamsJson(listJson, toList);

    toList.save();

    // Add cards
    ArrayList<JsonNode> cards = Json.getArray(listJson, "cards", false);
    if (cards != null) {
      for (JsonNode cardJson : cards) {
        // Entries in the cards array that are not JSON objects are skipped without an error.
        if (cardJson.isObject()) {
          ObjectNode cardObject = (ObjectNode) cardJson;
          String title = Json.getString(cardObject, "title", true);

          String creatorId;
          // Only an admin's import may keep the creator recorded in the JSON, and only after its
          // id is validated; a missing creator leaves the id null. For any other user, the current
          // user becomes the creator of each imported card.
          if (usersService.isCurrentUserAdmin()) {
            ObjectNode creator = Json.getObjectNode(cardObject, "creator", false);
            creatorId = creator != null ? Json.getString(creator, "id", true) : null;
            if (creatorId != null) usersService.validateUserId(creatorId);
          } else {
            creatorId = usersService.getArtemisUser().getUniqueUserId();
          }

          // The card is created first so that importJson can fill in the remaining card fields on
          // an entity that already exists.
          Card toCard = cardsService.create(toList, title, creatorId);
          cardsService.importJson(cardObject, toCard);
        }
      }
    }
  }

  /**
   * Validates that the 'name' property of users JSON is valid
   *
   * @param usersJson Array of JSONs containing the 'name' property of confluence user
   * @throws IOException if parsing fails
   * @throws Json.ValidationException if validating a user fails
   * @throws UsersService.UserNotFoundByNameException if user is not found
   */
  private String validateUsersJson(String usersJson)
      throws IOException, Json.ValidationException, UsersService.UserNotFoundByNameException {
    if (usersJson == null) return null;

    ArrayNode userNodes = Json.parseArray(usersJson);
    ArrayNode validatedUserNodes = Json.newArray();

    Iterator<JsonNode> elements = userNodes.getElements();
    while (elements.hasNext()) {
      ObjectNode userJson = Json.asObjectNode(elements.next());
      String userName = Json.getString(userJson, "name", false);

      // Entries without a name are dropped, and every named entry must pass validation or the
      // whole call throws. For example, [{"name":"x"},{"id":1}] becomes [{"name":"x"}].
      if (userName != null) {
        usersService.validateUserName(userName);

        validatedUserNodes.add(userJson);
      }
    }

    return Json.stringify(validatedUserNodes);
  }

  private Query archived(int boardId) {
    // Shared by countAllArchived and findAllArchived so both select the same archived lists of a
    // board.
    return Query.select().where("BOARD_ID = ? AND ARCHIVED = ?", boardId, true);
  }

  private int getLastPosition(Board board) {
    // Live positions run from 0 to count minus 1, so the count of live lists is the position just
    // past the last one.
    return ao.count(List.class, "BOARD_ID = ? AND ARCHIVED = ?", board.getID(), false);
  }
}
