/*
 * Stores and changes board cards through ActiveObjects: lookups, creation, field updates,
 * archiving, deletion, reordering within and across lists, deep copies, JSON import and due-date
 * reminder queries. The unqualified List here is the board-list entity, so Java collections are
 * always written as java.util.List. Methods that change cards keep the live (non-archived) cards
 * of a list numbered by POSITION from zero, and archived cards are parked at -1. Child rows
 * (assignees, links, checklists and their items, comments) are handled through the injected
 * per-type services. Most user-visible changes end with a call to EventNotificationService.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Comparator.comparing;
import static net.calriro.plugins.conf.flowboard.db.FlowBoardEntities.copyCreatedParams;
import static net.calriro.plugins.conf.flowboard.db.FlowBoardEntities.importCreatedParamsJson;
import static net.calriro.plugins.conf.util.Json.getArray;
import static net.calriro.plugins.conf.util.Json.getBoolean;
import static net.calriro.plugins.conf.util.Json.getInteger;
import static net.calriro.plugins.conf.util.Json.getLong;
import static net.calriro.plugins.conf.util.Json.getObjectNode;
import static net.calriro.plugins.conf.util.Json.getString;
import static net.calriro.plugins.conf.util.Json.hasInteger;

public class CardsServiceImpl implements CardsService {

    /**
     * Compared with a destination list's auto due-date completion setting in unarchive; when they
     * match, a restored card is marked completed.
     */
    private static final String COMPLETE_STATUS = "complete";

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final ActiveObjects ao;
    private final AssigneesService assigneesService;
    private final CardLinksService cardLinksService;
    private final CardChecklistsService cardChecklistsService;
    private final CardChecklistItemsService cardChecklistItemsService;
    private final CardCommentsService cardCommentsService;
    private final EventNotificationService eventNotificationService;
    private final UsersService usersService;

    public CardsServiceImpl(
            ActiveObjects ao,
            AssigneesService assigneesService,
            CardLinksService cardLinksService,
            CardChecklistsService cardChecklistsService,
            CardChecklistItemsService cardChecklistItemsService,
            CardCommentsService cardCommentsService,
            EventNotificationService eventNotificationService,
            UsersService usersService) {
        this.ao = ao;
        this.assigneesService = assigneesService;
        this.cardLinksService = cardLinksService;
        this.cardChecklistsService = cardChecklistsService;
        this.cardChecklistItemsService = cardChecklistItemsService;
        this.cardCommentsService = cardCommentsService;
        this.eventNotificationService = eventNotificationService;
        this.usersService = usersService;
    }

    @Override
    public Card find(int cardId, boolean includeArchived) {
        Card[] cards;
        if (includeArchived) {
            cards = ao.find(Card.class, "ID = ?", cardId);
        } else {
            cards = ao.find(Card.class, "ID = ? AND ARCHIVED = ?", cardId, false);
        }
        if (cards != null && cards.length == 1) {
            return cards[0];
        }
        return null;
    }

    @Override
    public int countArchivedInBoard(int boardId) {
        return ao.count(Card.class, archived(boardId));
    }

    @Override
    public java.util.List<Card> findArchivedInBoard(int boardId, int offset, int limit) {
        // Default paging order puts the most recently updated archived cards first.
        return findArchivedInBoard(boardId, offset, limit, "UPDATED DESC");
    }

    @Override
    public java.util.List<Card> findArchivedInBoard(int boardId, int offset, int limit, String orderBy) {
        final Query query = archived(boardId).offset(offset).limit(limit).order(orderBy);
        final Card[] archivedCards = ao.find(Card.class, query);
        return Lists.newArrayList(archivedCards);
    }
    @Override
    public java.util.List<Card> findTemplatesOnPage(long pageId) {
        final Query query = templatesOnPage(pageId);
        final Card[] templates = ao.find(Card.class, query);
        Arrays.sort(templates, comparing(Card::getTitle));
        return Lists.newArrayList(templates);
    }

    @Override
    public Card create(List list, String title, String creatorId) {
        // new cards are added at the end
        final int count = ao.count(Card.class, "LIST_ID = ? AND ARCHIVED = ?", list.getID(), false);
        final Card card = ao.create(Card.class, FlowBoardEntities.createdParams());
        card.setList(list);
        card.setTitle(title);
        card.setPosition(count);
        card.setCreatorId(creatorId);
        card.save();
        return card;
    }

    @Override
    public boolean update(int cardId, ObjectNode cardJson) throws Json.ValidationException {
        boolean notify = true;
        Card card = find(cardId, false);
        if (card == null) {
            return false;
        }
        card.setTitle(getString(cardJson, "title", true));
        card.setDescription(getString(cardJson, "description", false));
        final long origDueDate = card.getDueDate();
        final long newDueDate = getLong(cardJson, "due", false);
        // A changed due date clears both reminder flags, so the due-soon and overdue queries pick
        // the card up again for the new date.
        if (newDueDate != origDueDate) {
            card.setDueDate(newDueDate);
            card.setDueSoonNotified(false);
            card.setOverdueNotified(false);
        }
        final boolean origCompleted = card.getCompleted();
        final boolean newCompleted = getBoolean(cardJson, "completed", false);
        // Toggling completion also clears the reminder flags, so reopening a card lets reminders
        // fire again.
        if (newCompleted != origCompleted) {
            card.setCompleted(newCompleted);
            card.setDueSoonNotified(false);
            card.setOverdueNotified(false);
        }
        final String theme = getString(cardJson, "theme", false);
        // The raw theme string is normalized through CardTheme.resolve before it is stored.
        card.setTheme(CardTheme.resolve(theme).toString());

        final boolean oldIsTemplate = card.isTemplate();
        final boolean newIsTemplate = getBoolean(cardJson, "isTemplate", false);
        card.setTemplate(newIsTemplate);
        // No update notification is sent when the template flag changes in this request; only
        // edits that leave it as it was notify.
        notify = (newIsTemplate == oldIsTemplate);


        // The returned users are the ones newly assigned by this request, and they are handed to
        // the notification below.
        final java.util.List<ArtemisUser> addedUsers = assigneesService.setAssignees(card, cardJson);

        FlowBoardEntities.updated(card);
        card.save();

        if (notify) {
            eventNotificationService.userUpdatedCard(card, addedUsers);
        }

        return true;
    }

    @Override
    public boolean archive(int cardId) {
        Card card = find(cardId, false);
        if (card != null) {
            card.setArchived(true);
            // Position -1 takes the card out of the list's 0-based numbering before the remaining
            // cards are renumbered.
            card.setPosition(-1);
            FlowBoardEntities.updated(card);
            card.save();
            // now, rebuild order of the remaining cards in parent
            final Query query = Query.select().where("LIST_ID = ? AND ARCHIVED = ?", card.getList().getID(), false).order("POSITION ASC");
            final Card[] liveCards = ao.find(Card.class, query);
            for (int i = 0; i < liveCards.length; i++) {
                liveCards[i].setPosition(i);
                liveCards[i].save();
            }
            eventNotificationService.userArchivedCard(card);
            return true;
        }
        return false;
    }

    @Override
    public boolean unarchive(int cardId, List destList) {
        Card card = find(cardId, true);
        if (card != null) {
            // Taken while the card is still archived, so it is not counted: a destination with
            // three live cards gives position 3, the end of the list.
            final int last = getLastPosition(destList);
            card.setList(destList);
            card.setPosition(last);
            card.setArchived(false);
            if (COMPLETE_STATUS.equals(destList.getAutoDueDateCompletion())) {
                card.setCompleted(true);
            }
            FlowBoardEntities.updated(card);
            card.save();
            eventNotificationService.userUnarchivedCard(destList.getBoard(), card);
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Board board, int cardId) {
        final Card card = find(cardId, true);

        // Gathered before the delete removes the card's assignees and other children, and passed
        // to the notification afterwards.
        final Iterable<ArtemisUser> notifiableUsers = eventNotificationService.getNotifiableUsersForUserAction(card);

        final boolean deleted = delete(card);
        if (deleted) {
            eventNotificationService.userDeletedArchivedCard(board, card, notifiableUsers);
        }
        return deleted;
    }

    @Override
    public boolean delete(Card card) {
        if (card == null) {
            return false;
        }

        final int cardId = card.getID();

        // delete all assignees
        assigneesService.deleteAll(cardId);

        // delete all checklists
        cardChecklistsService.deleteAll(cardId);

        // delete all card links
        cardLinksService.deleteAll(cardId);

        // delete all comments
        cardCommentsService.deleteAll(cardId);

        // finally, delete the card

        log.debug("delete card: " + cardId);
        ao.delete(card);
        return true;
    }

    @Override
    public void setOrder(List list, ArrayList<Integer> newCardIds) throws CardOrderException {
        final java.util.List<Card> oldCards = Lists.newArrayList(list.getCards());
        // Indexes the list's current cards by ID, so cards already in this list are found without
        // another query.
        final Map<Integer, Card> oldCardIndex = Maps.uniqueIndex(oldCards, Entity::getID);

        final java.util.List<Card> newCards = newCardIds.stream().map(id -> {
            Card card = oldCardIndex.get(id);
            if (card == null) {
                // card is not within old list, check if card exists at all
                card = find(id, false);
                if (card == null) {
                    // card id is not even valid
                    throw new CardOrderException("Card with id " + id + " not found");
                }
            }

            return card;
        }).collect(Collectors.toList());

        // first, handle moved cards
        for (Card card : newCards) {
            final List oldParent = card.getList();
            // A card whose parent is missing or differs from the target list is moved to it, and a
            // transition notification gets both the old and the new list.
            if (oldParent == null || oldParent.getID() != list.getID()) {
                card.setList(list);
                card.save();
                eventNotificationService.userTransitionedCard(card, oldParent, list);
            }
        }

        // then, set order position
        for (int i = 0; i < newCardIds.size(); i++) {
            final int cardId = newCardIds.get(i);
            final Card card = find(cardId, false);
            card.setPosition(i);
            card.save();
        }

    }

    @Override
    public void copy(Card fromCard, Card toCard) {
        toCard.setTitle(fromCard.getTitle());
        toCard.setPosition(fromCard.getPosition());
        toCard.setCompleted(fromCard.getCompleted());
        toCard.setArchived(fromCard.isArchived());
        toCard.setDescription(fromCard.getDescription());
        toCard.setDueDate(fromCard.getDueDate());
        toCard.setTheme(fromCard.getTheme());
        toCard.setTemplate((fromCard.isTemplate()));
        copyCreatedParams(fromCard, toCard);
        toCard.save();

        // Each copied assignee sends an assignment notification for the target card, as a new
        // assignment would.
        for (Assignee fromAssignee : fromCard.getAssignees()) {
            final Assignee toAssignee = assigneesService.create(toCard, fromAssignee.getUserId());
            copyCreatedParams(fromAssignee, toAssignee);
            toAssignee.save();
            final ArtemisUser user = usersService.getArtemisUser(fromAssignee.getUserId());
            eventNotificationService.userAssignedToCard(toCard, user);
        }

        for (CardLink fromCardLink : fromCard.getCardLinks()) {
            final CardLink toCardLink = cardLinksService.create(
                    toCard,
                    fromCardLink.getType(),
                    fromCardLink.getUri(),
                    fromCardLink.getPreviewUrl(),
                    fromCardLink.getTitle(),
                    false);
            copyCreatedParams(fromCardLink, toCardLink);
            toCardLink.save();
        }

        for (CardChecklist fromCardChecklist : fromCard.getCardChecklists()) {
            final CardChecklist toCardChecklist = cardChecklistsService.create(toCard, fromCardChecklist.getTitle(), false);
            copyCreatedParams(fromCardChecklist, toCardChecklist);
            toCardChecklist.save();
            for (CardChecklistItem fromCardChecklistItem : fromCardChecklist.getChecklistItems()) {
                final CardChecklistItem toCardChecklistItem = cardChecklistItemsService.create(toCardChecklist, fromCardChecklistItem.getTitle(), false);
                // Checklist items keep their completed state in a copy.
                toCardChecklistItem.setCompleted(fromCardChecklistItem.getCompleted());
                copyCreatedParams(fromCardChecklistItem, toCardChecklistItem);
                toCardChecklistItem.save();
            }
        }

        for (CardComment fromCardComment : fromCard.getCardComments()) {
            final CardComment toCardComment = cardCommentsService.create(
                    toCard,
                    fromCardComment.getContent(),
                    fromCardComment.isEdited(),
                    fromCardComment.getAuthorId(),
                    false);
            copyCreatedParams(fromCardComment, toCardComment);
            toCardComment.save();
        }
    }

    @Override
    public void importJson(ObjectNode cardJson, Card toCard) throws Json.ValidationException, UsersService.UserNotFoundByIdException {
        importJson(cardJson, toCard, false);
    }

    @Override
    public void importJson(ObjectNode cardJson, Card toCard, boolean isClone) throws Json.ValidationException, UsersService.UserNotFoundByIdException {
        if (!isClone) {
            toCard.setTitle(getString(cardJson, "title", true));
            // Position is written only when the JSON has an integer for it; otherwise toCard keeps
            // whatever position it already has.
            if (hasInteger(cardJson, "position")) {
                toCard.setPosition(getInteger(cardJson, "position", true));
            }
            toCard.setTemplate(getBoolean(cardJson, "isTemplate", false));
            toCard.setCompleted(getBoolean(cardJson, "completed", false));
        }
        toCard.setArchived(getBoolean(cardJson, "isArchived", false));
        toCard.setDescription(getString(cardJson, "description", false));
        toCard.setDueDate(getLong(cardJson, "due", false));
        toCard.setTheme(CardTheme.resolve(getString(cardJson, "theme", false)).toString());
        importCreatedParamsJson(cardJson, toCard);
        // The card is saved before its children are created, so they are attached to a stored
        // card.
        toCard.save();

        final ArrayList<JsonNode> cardAssignees = getArray(cardJson, "assignees", false);
        if (cardAssignees != null) {
            for (JsonNode cardAssigneeJson : cardAssignees) {
                if (cardAssigneeJson.isObject()) {
                    final ObjectNode cardAssigneeObject = (ObjectNode) cardAssigneeJson;
                    ArtemisUser user;
                    String assigneeId;
                    if (isClone) {
                        // A clone carries user names rather than IDs; a name that resolves to no
                        // user fails the whole import with ValidationException.
                        final String username = getString(cardAssigneeObject, "name", true);
                        user = usersService.getArtemisUser(usersService.getUserByName(username));
                        if (user == null) {
                            throw new Json.ValidationException("Assignee user name is required");
                        }
                        assigneeId = user.getUniqueUserId();
                    } else {
                        assigneeId = getString(cardAssigneeObject, "id", true);
                        // validateUserId can throw UserNotFoundByIdException, which also ends the
                        // import part way through.
                        user = usersService.validateUserId(assigneeId);
                    }

                    final Assignee toAssignee = assigneesService.create(toCard, assigneeId);

                    importCreatedParamsJson(cardAssigneeObject, toAssignee);
                    toAssignee.save();
                    // Each imported assignee sends an assignment notification for the target card.
                    eventNotificationService.userAssignedToCard(toCard, user);
                }
            }
        }

        final ArrayList<JsonNode> cardLinks = getArray(cardJson, "links", false);
        if (cardLinks != null) {
            for (JsonNode cardLinkJson : cardLinks) {
                if (cardLinkJson.isObject()) {
                    final ObjectNode cardLinkObject = (ObjectNode) cardLinkJson;
                    final String type = getString(cardLinkObject, "type", true);
                    final String uri = getString(cardLinkObject, "uri", true);
                    // Preview URL and title are optional and may be null; type and URI are
                    // required.
                    final String previewUrl = getString(cardLinkObject, "preview", false);
                    final String title = getString(cardLinkObject, "title", false);

                    final CardLink toCardLink = cardLinksService.create(toCard, type, uri, previewUrl, title, false);

                    importCreatedParamsJson(cardLinkObject, toCardLink);
                    toCardLink.save();
                }
            }
        }

        final ArrayList<JsonNode> cardChecklists = getArray(cardJson, "checklists", false);
        if (cardChecklists != null) {
            for (JsonNode cardChecklistJson : cardChecklists) {
                if (cardChecklistJson.isObject()) {
                    final ObjectNode cardChecklistObject = (ObjectNode) cardChecklistJson;
                    // A checklist title is optional here, unlike the card title.
                    final String title = getString(cardChecklistObject, "title", false);

                    final CardChecklist toCardChecklist = cardChecklistsService.create(toCard, title, false);
                    importCreatedParamsJson(cardChecklistObject, toCardChecklist);
                    toCardChecklist.save();

                    final ArrayList<JsonNode> cardChecklistItems = getArray(cardChecklistObject, "items", false);
                    if (cardChecklistItems != null) {
                        for (JsonNode cardChecklistItemJson : cardChecklistItems) {
                            if (cardChecklistItemJson.isObject()) {
                                final ObjectNode cardChecklistItemObject = (ObjectNode) cardChecklistItemJson;
                                final String itemTitle = getString(cardChecklistItemObject, "title", false);

                                final CardChecklistItem toCardChecklistItem = cardChecklistItemsService.create(toCardChecklist, itemTitle, false);
                                // Clones always start with unchecked items; only a full import
                                // restores the completed flags.
                                if (!isClone) {
                                    toCardChecklistItem.setCompleted(getBoolean(cardChecklistItemObject, "completed", false));
                                }

                                importCreatedParamsJson(cardChecklistItemObject, toCardChecklistItem);
                                toCardChecklistItem.save();
                            }
                        }
                    }
                }
            }
        }

        final ArrayList<JsonNode> cardComments = getArray(cardJson, "comments", false);
        if (cardComments != null) {
            for (JsonNode cardCommentJson : cardComments) {
                if (cardCommentJson.isObject()) {
                    final ObjectNode cardCommentObject = (ObjectNode) cardCommentJson;
                    final ObjectNode authorObject = getObjectNode(cardCommentObject, "author", true);
                    final String content = getString(cardCommentObject, "content", true);

                    String authorId;
                    // Only an admin can keep the author ID from the JSON, and that ID is checked
                    // to exist. Any other user becomes the author of every imported comment.
                    if (usersService.isCurrentUserAdmin()) {
                        authorId = getString(authorObject, "id", true);
                        usersService.validateUserId(authorId);
                    } else {
                        authorId = usersService.getArtemisUser().getUniqueUserId();
                    }

                    // An absent flag is read as false and stored as not edited.
                    boolean isEdited = getBoolean(cardCommentObject, "isEdited", false);

                    final CardComment toCardComment = cardCommentsService.create(toCard, content, isEdited, authorId, false);
                    importCreatedParamsJson(cardCommentObject, toCardComment);
                    toCardComment.save();
                }
            }
        }

    }


    @Override
    public int countAllDueSoonNotNotified() {
        return ao.count(Card.class, dueSoonNotNotified());
    }

    @Override
    public java.util.List<Card> findDueSoonNotNotified(int offset, int limit) {
        final Query query = dueSoonNotNotified().offset(offset).limit(limit);
        final Card[] cards = ao.find(Card.class, query);
        return Lists.newArrayList(cards);
    }

    @Override
    public int countAllOverdueNotNotified() {
        return ao.count(Card.class, overdueNotNotified());
    }

    @Override
    public java.util.List<Card> findOverdueNotNotified(int offset, int limit) {
        final Query query = overdueNotNotified().offset(offset).limit(limit);
        final Card[] cards = ao.find(Card.class, query);
        return Lists.newArrayList(cards);
    }

    private int getLastPosition(List list) {
        // new cards are always at the end
        return ao.count(Card.class, "LIST_ID = ? AND ARCHIVED = ?", list.getID(), false);
    }

    private Query archived(int boardId) {
        // Aliases make it possible to join card to list to board and filter on the board ID.
        return Query.select()
                .alias(Board.class, "board")
                .alias(List.class, "list")
                .alias(Card.class, "card")
                .join(List.class, "list.ID = card.LIST_ID")
                .join(Board.class, "board.ID = list.BOARD_ID")
                .where("board.ID = ? AND card.ARCHIVED = ?", boardId, true);
    }


    private Query dueSoonNotNotified() {
        // Due dates are compared as epoch milliseconds. With now at 1,000,000 ms the window is
        // 1,000,000 (inclusive) to 87,400,000 (exclusive), since one day is 86,400,000 ms.
        final Instant now = Instant.now();
        final Instant nowPlus24Hr = now.plus(1, ChronoUnit.DAYS);
        return Query.select()
                .where("DUE_DATE >= ? AND DUE_DATE < ? AND (COMPLETED IS NULL OR COMPLETED != ?) AND DUE_SOON_NOTIFIED = ?",
                        now.toEpochMilli(), nowPlus24Hr.toEpochMilli(), true, false);
    }

    private Query overdueNotNotified() {
        // Overdue cards are matched only for five days after their due date; a card due earlier
        // than that is not returned.
        final long fiveDaysAgo = Instant.now().minus(Duration.ofDays(5)).toEpochMilli();
        return Query.select()
                .where("DUE_DATE <= ? AND DUE_DATE >= ? AND (COMPLETED IS NULL OR COMPLETED != ?) AND OVERDUE_NOTIFIED = ?",
                        Instant.now().toEpochMilli(), fiveDaysAgo, true, false);
    }

    private Query templatesOnPage(long pageId) {
        // Matches live template cards on any board of the given page, joining card to list to
        // board to reach PAGE_ID.
        return Query.select()
                .alias(Board.class, "board")
                .alias(List.class, "list")
                .alias(Card.class, "card")
                .join(List.class, "list.ID = card.LIST_ID")
                .join(Board.class, "board.ID = list.BOARD_ID")
                .where("board.PAGE_ID = ? AND card.TEMPLATE = ? AND card.ARCHIVED = ?", pageId, true, false);
    }

}
