/*
 * Turns the plugin's board entities and a few Confluence objects (spaces, macro definitions,
 * pages) into Jackson JSON trees for the REST layer. Each kind has a node builder plus a matching
 * method that only passes that node to Json.stringify. The builders nest: a board node holds list
 * nodes, a list node holds card nodes, and a card node holds link, checklist, comment and user
 * nodes. Paged responses start from Json.newPagedResultSet and are filled through addResults.
 * Every field is final and set only in the constructor, so calls share nothing but the injected
 * services, which are queried for users, assignees, formats, time zones and pages.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.calriro.plugins.conf.flowboard.db.Activity;
import net.calriro.plugins.conf.flowboard.db.Assignee;
import net.calriro.plugins.conf.flowboard.db.AssigneesService;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardTheme;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.db.FlowBoardEntity;
import net.calriro.plugins.conf.flowboard.db.List;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Dates;
import net.calriro.plugins.conf.util.Json;

import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.springframework.beans.factory.annotation.Qualifier;

public class MarshallerServiceImpl implements MarshallerService {

    private final UsersService usersService;
    private final AssigneesService assigneesService;
    private final FormatSettingsManager formatSettingsManager;
    private final ContentEntityManager contentEntityManager;
    private final LocaleManager localeManager;
    private final TimeZoneManager timeZoneManager;
    private final I18nResolver i18nResolver;

    public MarshallerServiceImpl(UsersService usersService,
                                 AssigneesService assigneesService,
                                 FormatSettingsManager formatSettingsManager,
                                 @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
                                 LocaleManager localeManager,
                                 TimeZoneManager timeZoneManager,
                                 I18nResolver i18nResolver) {
        this.usersService = usersService;
        this.assigneesService = assigneesService;
        this.formatSettingsManager = formatSettingsManager;
        this.contentEntityManager = contentEntityManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String toBoardsJson(Iterable<Board> boards, boolean expandCards, boolean includeArchived) throws IOException {
        // Boards are written in the iterable's order, and every board gets the same expandCards
        // and includeArchived flags; an empty iterable leaves the array with no elements.
        ArrayNode node = Json.newArray();
        for (Board board : boards) {
            node.add(toBoardNode(board, expandCards, includeArchived));
        }
        return Json.stringify(node);
    }

    @Override
    public ObjectNode toBoardNode(Board board, boolean expandCards, boolean includeArchived) {
        ObjectNode node = Json.newObject();
        node.put("id", board.getID());
        node.put("name", board.getName());
        node.put("title", board.getTitle());
        node.put("description", board.getDescription());
        node.put("pageId", board.getPageId());
        node.put("created", board.getCreated());
        node.put("updated", board.getUpdated());
        node.put("compact", board.isCompact());
        node.put("shouldDisplayCreator", board.isDisplayCreator());
        node.put("theme", BoardTheme.resolve(board).toString());
        // Lists
        ArrayList<List> listList = Lists.newArrayList(board.getLists());
        // List here is the plugin's own db entity, not java.util.List. The copy is sorted by
        // position before being split, so both the active and the archived output keep position
        // order.
        listList.sort(Comparator.comparingInt(List::getPosition));
        // Archived lists never appear under "lists", whatever includeArchived says. Example:
        // positions 2 (archived), 0 and 1 give lists [0, 1] and, only when the flag is set,
        // archivedLists [2].
        Iterable<List> listIterable = listList.stream().filter(list -> !list.isArchived()).collect(Collectors.toList());
        ArrayNode lists = Json.newArray();
        for (List list : listIterable) {
            lists.add(toListNode(list, expandCards, includeArchived));
        }
        node.put("lists", lists);
        if (includeArchived) {
            Iterable<List> archivedListIterable = listList.stream().filter(List::isArchived).collect(Collectors.toList());
            ArrayNode archivedLists = Json.newArray();
            for (List list : archivedListIterable) {
                // includeArchived is already true inside this branch, so archived lists also carry
                // their archived cards.
                archivedLists.add(toListNode(list, expandCards, true));
            }
            node.put("archivedLists", archivedLists);
        }
        // Activities
        ArrayList<Activity> activityList = Lists.newArrayList(board.getActivities());
        // Activities are not filtered by anything, and they are ordered oldest first by their
        // created timestamp.
        activityList.sort(Comparator.comparingLong(Activity::getCreated));
        ArrayNode activities = Json.newArray();
        for (Activity activity : activityList) {
            activities.add(toActivityNode(activity));
        }
        node.put("activities", activities);
        return node;
    }

    @Override
    public String toBoardJson(Board board, boolean expandCards, boolean includeArchived) throws IOException {
        return Json.stringify(toBoardNode(board, expandCards, includeArchived));
    }

    @Override
    public ObjectNode toListNode(List list, boolean expandCards, boolean includeArchived) {
        ObjectNode node = Json.newObject();
        node.put("id", list.getID());
        node.put("title", list.getTitle());
        node.put("position", list.getPosition());
        node.put("created", list.getCreated());
        node.put("updated", list.getUpdated());
        node.put("isArchived", list.isArchived());
        node.put("autoDueDateClear", list.getAutoDueDateClear());
        node.put("autoDueDateOffset", list.getAutoDueDateOffset());
        node.put("autoDueDateOffsetUnits", list.getAutoDueDateOffsetUnits());
        node.put("autoDueDateCompletion", list.getAutoDueDateCompletion());
        node.put("autoUnassign", list.getAutoUnassign());
        node.put("autoAssign", list.getAutoAssign());
        // Cards
        ArrayList<Card> cardList = Lists.newArrayList(list.getCards());
        cardList.sort(Comparator.comparingInt(Card::getPosition));
        // Archived cards are left out of "cards" in every case; they appear only under
        // "archivedCards", and only when includeArchived is set.
        Iterable<Card> cardIterable = cardList.stream().filter(card -> !card.isArchived()).collect(Collectors.toList());
        ArrayNode cards = Json.newArray();
        for (Card card : cardIterable) {
            cards.add(toCardNode(card, expandCards));
        }
        node.put("cards", cards);
        if (includeArchived) {
            Iterable<Card> archivedCardIterable = cardList.stream().filter(Card::isArchived).collect(Collectors.toList());
            ArrayNode archivedCards = Json.newArray();
            for (Card card : archivedCardIterable) {
                archivedCards.add(toCardNode(card, expandCards));
            }
            node.put("archivedCards", archivedCards);
        }
        return node;
    }

    @Override
    public String toListJson(List list) throws IOException {
        // A list rendered alone always has collapsed cards and leaves out its archived cards.
        return Json.stringify(toListNode(list, false, false));
    }

    @Override
    public ObjectNode toListsNode(Iterable<List> lists, String baseUrl, int offset, int limit, int total) {
        // The envelope holds the paging values, and addResults appends one collapsed list node per
        // list to its "results" array.
        ObjectNode node = Json.newPagedResultSet(baseUrl, offset, limit, total);
        addResults(node, lists, list -> toListNode(list, false, false));
        return node;
    }

    @Override
    public String toListsJson(Iterable<List> lists, String baseUrl, int offset, int limit, int total) throws IOException {
        return Json.stringify(toListsNode(lists, baseUrl, offset, limit, total));
    }

    @Override
    public ObjectNode toCardNode(Card card, boolean expanded) {
        ObjectNode node = Json.newObject();
        node.put("id", card.getID());
        node.put("title", card.getTitle());
        if (expanded) {
            node.put("description", card.getDescription());
        } else {
            // In collapsed mode only a flag is sent: it is false for a null or zero-length
            // description and true otherwise, including for a description of spaces only.
            node.put("hasDescription", card.getDescription() != null && card.getDescription().length() > 0);
        }
        node.put("position", card.getPosition());
        node.put("due", card.getDueDate());
        node.put("completed", card.getCompleted());
        node.put("created", card.getCreated());
        // Gives a display string alongside the raw created value, formatted with the configured
        // date-time format in the time zone from TimeZoneManager.getUserTimeZone.
        node.put("createdDate", Dates.toCardCreatedDate(card.getCreated(),
                formatSettingsManager.getDateTimeFormat(),
                timeZoneManager.getUserTimeZone()));
        node.put("updated", card.getUpdated());
        node.put("isArchived", card.isArchived());
        node.put("theme", card.getTheme());
        node.put("isTemplate", card.isTemplate());
        // Creator
        putUser(node, "creator", card.getCreatorId());
        // Assignees
        Iterable<Assignee> assignees = Lists.newArrayList(assigneesService.findAll(card.getID()));
        // Assignees are fetched by card ID through AssigneesService, and each one is resolved to a
        // user. Records whose user lookup returns null are dropped, so two assignee rows with one
        // unknown user give an array of one.
        Iterable<ArtemisUser> usersList = StreamSupport.stream(assignees.spliterator(), false).map(assignee -> {
            String userId = assignee.getUserId();
            return usersService.getArtemisUser(userId);
        }).filter(Objects::nonNull).collect(Collectors.toList());
        ArrayNode assigneesArray = Json.newArray();
        for (ArtemisUser user : usersList) {
            assigneesArray.add(toArtemisUserNode(user));
        }
        node.put("assignees", assigneesArray);

        // Links
        Iterable<CardLink> cardLinksList = Ordering.natural().onResultOf(FlowBoardEntity::getCreated).sortedCopy(Lists.newArrayList(card.getCardLinks()));
        // Links are built oldest first by created time. They are built in both modes because
        // linksCount needs their number.
        ArrayNode cardLinks = Json.newArray();
        for (CardLink cardLink : cardLinksList) {
            cardLinks.add(toCardLinkNode(cardLink));
        }

        // Collapsed cards leave out the "links" key but still report the count. Example: three
        // links and expanded false give no "links" and a linksCount of 3.
        if (expanded) {
            node.put("links", cardLinks);
        }
        node.put("linksCount", cardLinks.size());

        // Checklists
        Iterable<CardChecklist> cardChecklistsList = Ordering.natural().onResultOf(FlowBoardEntity::getCreated).sortedCopy(Lists.newArrayList(card.getCardChecklists()));
        ArrayNode cardChecklists = Json.newArray();
        for (CardChecklist cardChecklist : cardChecklistsList) {
            cardChecklists.add(toCardChecklistNode(cardChecklist));
        }
        // Checklists, with their items, are included even for collapsed cards, ordered oldest
        // first.
        node.put("checklists", cardChecklists);

        // Comments
        Iterable<CardComment> cardCommentsList = Ordering.natural().reverse().onResultOf(CardComment::getCreated).sortedCopy(Lists.newArrayList(card.getCardComments()));
        // Comments use the reversed natural order, so the newest comment comes first, unlike links
        // and checklists.
        ArrayNode cardComments = Json.newArray();
        for (CardComment cardComment : cardCommentsList) {
            cardComments.add(toCardCommentNode(cardComment));
        }
        // As with links, collapsed cards leave out the comment bodies but commentsCount is always
        // written.
        if (expanded) {
            node.put("comments", cardComments);
        }
        node.put("commentsCount", cardComments.size());

        return node;
    }

    @Override
    public String toCardJson(Card card, boolean expanded) throws IOException {
        return Json.stringify(toCardNode(card, expanded));
    }

    @Override
    public ObjectNode toCardsNode(Iterable<Card> cards, boolean expanded, String baseUrl, int offset, int limit, int total) {
        // Every card in the page gets the same expanded flag.
        ObjectNode node = Json.newPagedResultSet(baseUrl, offset, limit, total);
        addResults(node, cards, card -> toCardNode(card, expanded));
        return node;
    }

    @Override
    public String toCardsJson(Iterable<Card> cards, boolean expanded, String baseUrl, int offset, int limit, int total)
            throws IOException {
        return Json.stringify(toCardsNode(cards, expanded, baseUrl, offset, limit, total));
    }

    @Override
    public ArrayNode toCardTemplatesNode(Iterable<Card> cards) {
        ArrayNode results = Json.newArray();

        // Both maps are keyed by board ID and are HashMaps, so the order of sections is not fixed.
        // Items inside a section keep the input order.
        Map<Integer, String> boardTitles = Maps.newHashMap();
        Map<Integer, ArrayNode> boardItems = Maps.newHashMap();

        for (Card card : cards) {
            Board board = card.getList().getBoard();

            ObjectNode link = Json.newObject();
            link.put("type", "link");
            link.put("href", "#card-" + card.getID());
            link.put("content", card.getTitle());

            // computeIfAbsent keeps the first title seen for a board, and all cards of that board
            // land in one shared array.
            boardTitles.computeIfAbsent(board.getID(), (k) -> board.getTitle());
            boardItems.computeIfAbsent(board.getID(), (k) -> Json.newArray()).add(link);
        }

        for (Map.Entry<Integer, ArrayNode> entry : boardItems.entrySet()) {
            ObjectNode section = Json.newObject();
            section.put("type", "section");

            String boardTitle = boardTitles.get(entry.getKey());

            // The section label is HTML-escaped, so a board title of R&D is sent as R&amp;D.
            String escapedBoardTitle = StringEscapeUtils.escapeHtml4(boardTitle);
            section.put("label", escapedBoardTitle);
            section.put("items", entry.getValue());

            results.add(section);
        }

        // With no cards, a single section with a localized label and empty items is returned
        // instead, so the array always has at least one element.
        if (results.size() == 0) {
            ObjectNode section = Json.newObject();
            section.put("type", "section");
            section.put("label", i18nResolver.getText("fb.card-templates.no-card-templates"));
            section.put("items", Json.newArray());

            results.add(section);
        }

        return results;
    }

    @Override
    public String toCardTemplatesJson(Iterable<Card> cards) throws IOException {
        return Json.stringify(toCardTemplatesNode(cards));
    }

    @Override
    public ObjectNode toCardLinkNode(CardLink cardLink) {
        ObjectNode node = Json.newObject();
        node.put("id", cardLink.getID());
        node.put("type", cardLink.getType());
        node.put("uri", cardLink.getUri());
        node.put("preview", cardLink.getPreviewUrl());
        node.put("title", cardLink.getTitle());
        node.put("created", cardLink.getCreated());
        node.put("updated", cardLink.getUpdated());
        return node;
    }

    @Override
    public String toCardLinkJson(CardLink cardLink) throws IOException {
        return Json.stringify(toCardLinkNode(cardLink));
    }

    @Override
    public ObjectNode toCardChecklistNode(CardChecklist cardChecklist) {
        ObjectNode node = Json.newObject();
        node.put("id", cardChecklist.getID());
        node.put("title", cardChecklist.getTitle());
        node.put("created", cardChecklist.getCreated());
        node.put("updated", cardChecklist.getUpdated());
        // Items
        Iterable<CardChecklistItem> cardChecklistItemsList = Ordering.natural().onResultOf(FlowBoardEntity::getCreated).sortedCopy(Lists.newArrayList(cardChecklist.getChecklistItems()));
        // Checklist items are ordered oldest first by created time.
        ArrayNode cardChecklistItems = Json.newArray();
        for (CardChecklistItem cardChecklistItem : cardChecklistItemsList) {
            cardChecklistItems.add(toCardChecklistItemNode(cardChecklistItem));
        }
        node.put("items", cardChecklistItems);
        return node;
    }

    @Override
    public String toCardChecklistJson(CardChecklist cardChecklist) throws IOException {
        return Json.stringify(toCardChecklistNode(cardChecklist));
    }

    @Override
    public ObjectNode toCardChecklistItemNode(CardChecklistItem cardChecklistItem) {
        ObjectNode node = Json.newObject();
        node.put("id", cardChecklistItem.getID());
        node.put("title", cardChecklistItem.getTitle());
        node.put("completed", cardChecklistItem.getCompleted());
        node.put("created", cardChecklistItem.getCreated());
        node.put("updated", cardChecklistItem.getUpdated());
        return node;
    }

    @Override
    public String toCardChecklistItemJson(CardChecklistItem cardChecklistItem) throws IOException {
        return Json.stringify(toCardChecklistItemNode(cardChecklistItem));
    }

    @Override
    public ObjectNode toCardCommentNode(CardComment cardComment) {
        ObjectNode node = Json.newObject();
        node.put("id", cardComment.getID());
        node.put("content", cardComment.getContent());
        node.put("created", cardComment.getCreated());
        node.put("updated", cardComment.getUpdated());
        node.put("isEdited", cardComment.isEdited());
        // Author
        putUser(node, "author", cardComment.getAuthorId());
        return node;
    }

    @Override
    public String toCardCommentJson(CardComment cardComment) throws IOException {
        return Json.stringify(toCardCommentNode(cardComment));
    }

    @Override
    public ObjectNode toActivityNode(Activity activity) {
        ObjectNode node = Json.newObject();
        node.put("id", activity.getID());
        node.put("description", activity.getDescription());
        node.put("created", activity.getCreated());
        node.put("updated", activity.getUpdated());
        // Actor
        putUser(node, "actor", activity.getActorId());
        return node;
    }

    @Override
    public String toActivityJson(Activity activity) throws IOException {
        return Json.stringify(toActivityNode(activity));
    }

    @Override
    public ObjectNode toArtemisUserNode(ArtemisUser user) {
        ObjectNode node = Json.newObject();
        // The "id" field is the unique user ID, not the name.
        node.put("id", user.getUniqueUserId());
        node.put("name", user.getName());
        node.put("fullName", user.getFullName());
        node.put("avatarUrl", user.getAvatarUrl());
        return node;
    }

    @Override
    public String toArtemisUserJson(ArtemisUser user) throws IOException {
        return Json.stringify(toArtemisUserNode(user));
    }

    @Override
    public ObjectNode toMacroNode(MacroDefinition macro) {
        ObjectNode node = Json.newObject();
        node.put("macro", macro.getName());
        ObjectNode params = Json.newObject();
        // The params node is attached before it is filled. This works because Jackson keeps the
        // child node by reference, so later puts still appear in the output.
        node.put("params", params);
        for (Map.Entry<String, String> param : macro.getParameters().entrySet()) {
            params.put(param.getKey(), param.getValue());
        }
        return node;
    }

    @Override
    public String toMacroJson(MacroDefinition macro) throws IOException {
        return Json.stringify(toMacroNode(macro));
    }

    @Override
    public ArrayNode toMacrosNode(Iterable<MacroDefinition> macros) {
        ArrayNode results = Json.newArray();
        for (MacroDefinition macro : macros) {
            results.add(toMacroNode(macro));
        }
        return results;
    }

    @Override
    public String toMacrosJson(Iterable<MacroDefinition> macros) throws IOException {
        return Json.stringify(toMacrosNode(macros));
    }

    @Override
    public ObjectNode toSpaceNode(Space space) {
        ObjectNode node = Json.newObject();
        node.put("key", space.getKey());
        node.put("title", space.getDisplayTitle());
        return node;
    }

    @Override
    public String toSpaceJson(Space space) throws IOException {
        return Json.stringify(toSpaceNode(space));
    }

    @Override
    public ObjectNode toSpacesNode(Iterable<Space> spaces, String baseUrl, int offset, int limit, int total) {
        // Spaces fill the "results" array of the paged envelope in iteration order.
        ObjectNode node = Json.newPagedResultSet(baseUrl, offset, limit, total);
        addResults(node, spaces, this::toSpaceNode);
        return node;
    }

    @Override
    public String toSpacesJson(Iterable<Space> spaces, String baseUrl, int offset, int limit, int total)
            throws IOException {
        return Json.stringify(toSpacesNode(spaces, baseUrl, offset, limit, total));
    }

    @Override
    public ObjectNode toBoardsDataTableNode(Iterable<Board> boards, String baseUrl,
                                            int start, int length, int total,
                                            int filtered, int draw) {
        ObjectNode node = Json.newObject();
        node.put("draw", draw);
        node.put("recordsTotal", total);
        node.put("recordsFiltered", filtered);
        ArrayNode data = Json.newArray();
        // As with the macro params, the data array is attached first and filled afterwards by
        // reference.
        node.put("data", data);
        for (Board board : boards) {
            data.add(toBoardDataTableRow(board, baseUrl));
        }
        return node;
    }

    @Override
    public String toBoardsDataTableJson(Iterable<Board> boards, String baseUrl,
                                        int start, int length, int total,
                                        int filtered, int draw) throws IOException {
        return Json.stringify(toBoardsDataTableNode(boards, baseUrl, start, length, total, filtered, draw));
    }

    private ArrayNode toBoardDataTableRow(Board board, String baseUrl) {
        // A row is an array of nine objects, in a fixed order from index 0 to 8. Each object
        // carries a "key" naming its column so the client can read it by name, and changing the
        // order shifts the columns.
        ArrayNode node = Json.newArray();

        // 0 - ID
        ObjectNode idNode = Json.newObject();
        idNode.put("key", "id");
        idNode.put("id", board.getID());
        node.add(idNode);

        // 1 - Title
        ObjectNode titleNode = Json.newObject();
        titleNode.put("key", "title");
        String title = board.getTitle();
        // A board with a null title is shown as "Unknown" in the table.
        if(title == null) {
            title = "Unknown";
        }
        titleNode.put("title", title);
        node.add(titleNode);

        // 2 - slug
        ObjectNode nameNode = Json.newObject();
        nameNode.put("key", "name");
        nameNode.put("name", board.getName());
        node.add(nameNode);

        // 3 - Created
        ObjectNode createdNode = Json.newObject();
        createdNode.put("key", "created");
        long created = board.getCreated();
        createdNode.put("millis", created);
        // Dates use the time zone of the user returned by the no-argument getArtemisUser, and a
        // new DateFormatter is built for each row.
        ArtemisUser user = usersService.getArtemisUser();
        DateFormatter dateFormatter =
                new DateFormatter(user.getTimeZone(), formatSettingsManager, localeManager);
        createdNode.put("formatted", new Dates(dateFormatter).format(created));
        node.add(createdNode);

        // 4 - Page ID
        long pageId = board.getPageId();
        // The page is looked up once and reused for columns 4 to 6. When it is missing, each of
        // those columns gets the status "unknown", and the title column gets no title or url.
        ContentEntityObject page = contentEntityManager.getById(pageId);

        ObjectNode pageIdNode = Json.newObject();
        pageIdNode.put("key", "pageId");
        pageIdNode.put("id", pageId);
        if (page != null) {
            pageIdNode.put("status", page.getContentStatus());
        } else {
            pageIdNode.put("status", "unknown");
        }
        node.add(pageIdNode);

        // 5 - Page title
        ObjectNode pageTitleNode = Json.newObject();
        pageTitleNode.put("key", "pageTitle");
        if (page != null) {
            pageTitleNode.put("status", page.getContentStatus());
            pageTitleNode.put("title", page.getTitle());
            // baseUrl and the page's URL path are joined with no separator, so baseUrl is expected
            // to have no trailing slash.
            pageTitleNode.put("url", baseUrl + page.getUrlPath());
        } else {
            pageTitleNode.put("status", "unknown");
        }
        node.add(pageTitleNode);

        // 6 - Page status
        ObjectNode pageStatusNode = Json.newObject();
        pageStatusNode.put("key", "pageStatus");
        if (page != null) {
            pageStatusNode.put("status", page.getContentStatus());
        } else {
            pageStatusNode.put("status", "unknown");
        }
        node.add(pageStatusNode);

        // 7 - Export
        ObjectNode exportNode = Json.newObject();
        exportNode.put("key", "export");
        String exportExt = "json";
        // The key is the extension itself. Example: board 7 gives baseUrl +
        // "/rest/flowboard/1.0/boards/7?expand=card&archived=true&download=true&format=json",
        // which asks for expanded cards and archived items.
        String exportJsonUrl = baseUrl + "/rest/flowboard/1.0/boards/" + board.getID() +
                "?expand=card&archived=true&download=true&format=" + exportExt;
        exportNode.put(exportExt, exportJsonUrl);
        node.add(exportNode);

        // 8 - Actions
        ObjectNode actionsNode = Json.newObject();
        actionsNode.put("key", "actions");
        // The delete action points at the admin boards endpoint for this board ID; the URL is only
        // built here, never called.
        String deleteUrl = baseUrl + "/rest/flowboard/1.0/admin/boards/" + board.getID();
        actionsNode.put("delete", deleteUrl);
        node.add(actionsNode);

        return node;
    }

    @Override
    public ObjectNode toErrorNode(String message) {
        ObjectNode node = Json.newObject();
        node.put("error", message);
        return node;
    }

    @Override
    public String toErrorJson(String message) throws IOException {
        return Json.stringify(toErrorNode(message));
    }

    /**
     * Used for creator, author and actor. The key is left out entirely, rather than set to null,
     * when the ID is null or the lookup returns no user.
     */
    private void putUser(ObjectNode node, String key, String userId) {
        if (userId == null) {
            return;
        }
        ArtemisUser user = usersService.getArtemisUser(userId);
        if (user == null) {
            return;
        }
        node.put(key, toArtemisUserNode(user));
    }

    /**
     * Fills the "results" array of an envelope made by Json.newPagedResultSet, turning each item
     * with transform and keeping iteration order.
     */
    private <T, R extends JsonNode> void addResults(ObjectNode pagedResultSet,
                                                    Iterable<T> items,
                                                    Function<T, R> transform) {
        ArrayNode results;
        try {
            results = Json.getArrayNode(pagedResultSet, "results", true);
        } catch (Json.ValidationException e) {
            // The checked ValidationException is wrapped as unchecked, so the paged node builders
            // that call this need no throws clause.
            throw new RuntimeException(e);
        }
        // Fails fast if no results array was returned, rather than failing on the first add.
        Objects.requireNonNull(results);
        for (T result : items) {
            results.add(transform.apply(result));
        }
    }

}
