/*
 * Runs the Flow Board data services, taken as beans from the plug-in context, through their main
 * operations. These are list and card ordering, moves and archiving; a card's comments,
 * checklists, links and assignees, and the cascades on delete; and copy and import checked against
 * MarshallerService JSON. The due-soon and overdue queries are covered too. Each test starts as
 * admin and creates its own board on a fresh page in space FBD, so tests share no board.
 */
package net.calriro.plugins.conf.flowboard.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.rest.FlowBoardRest;
import net.calriro.plugins.conf.flowboard.rest.MarshallerService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Host;

/**
 * The Flow Board data services as the plug-in's Spring context wires them, over the host stand-in.
 */
class FlowBoardServicesTest {
    /**
     * The user keys the tests expect for admin, alice and bob. They are compared against stored
     * creator, author and assignee ids.
     */
    private static final String ADMIN_ID = "ff80800000000001";
    private static final String ALICE_ID = "ff80800000000002";
    private static final String BOB_ID = "ff80800000000003";

    private final BoardsService boards = bean(BoardsService.class);
    private final ListsService lists = bean(ListsService.class);
    private final CardsService cards = bean(CardsService.class);

    /**
     * Shortcut for beans of the Flow Board plug-in context.
     */
    private static <T> T bean(Class<T> type) {
        return TestHost.bean(TestHost.FLOW_BOARD, type);
    }

    /**
     * Runs before every test; the import test later switches to bob.
     */
    @BeforeEach
    void asAdmin() {
        TestHost.as("admin");
    }

    /** A board on a page of its own, created as the macro creates it on the page's first view. */
    private Board board(String name) {
        // The page's macro carries only a name, so the board starts empty and copies nothing.
        long pageId = TestHost.page("FBD", name, FlowBoardRest.macro("name", name));
        // The board is named like the page, titled "<name> title", and given the theme BoardTheme
        // resolves from a null name.
        return boards.create(name, pageId, name + " title", false, true, BoardTheme.resolve((String) null));
    }

    /**
     * The true flag also finds archived cards: after archiving, find(id, false) returns null but
     * this still returns the card.
     */
    private Card card(int id) {
        return cards.find(id, true);
    }

    /**
     * Each argument must be a FlowBoardEntity, or the cast throws. The result is a mutable
     * ArrayList, the type setOrder takes.
     */
    private static ArrayList<Integer> ids(Object... entities) {
        return Arrays.stream(entities).map(e -> ((FlowBoardEntity) e).getID()).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Single quotes become double quotes so JSON can be written in Java strings without escapes;
     * an apostrophe inside a value would be changed as well.
     */
    private static ObjectNode json(String text) throws Exception {
        return Json.parseObject(text.replace('\'', '"'));
    }

    @Test
    void listsAndCardsAreOrderedMovedArchivedAndUnarchived() {
        Board board = board("order");
        List todo = lists.create(board, "To do");
        List done = lists.create(board, "Done");
        Card a = cards.create(todo, "a", ADMIN_ID);
        Card b = cards.create(todo, "b", ADMIN_ID);
        Card c = cards.create(todo, "c", ADMIN_ID);
        // Positions start at 0 and follow creation order within a list.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(a.getPosition(), b.getPosition(), c.getPosition()));

        // The order c, a, b gives c=0, a=1, b=2.
        cards.setOrder(todo, ids(c, a, b));
        assertEquals(0, card(c.getID()).getPosition());
        assertEquals(2, card(b.getID()).getPosition());
        // moving b to the other list
        cards.setOrder(done, ids(b));
        assertEquals(done.getID(), card(b.getID()).getList().getID());
        // An id that is not a card raises CardOrderException.
        assertThrows(CardsService.CardOrderException.class, () -> cards.setOrder(done, new ArrayList<>(Arrays.asList(-7))));

        assertTrue(cards.archive(c.getID()));
        assertNull(cards.find(c.getID(), false));
        assertEquals(-1, card(c.getID()).getPosition());
        assertEquals(0, card(a.getID()).getPosition());
        assertEquals(1, cards.countArchivedInBoard(board.getID()));
        assertEquals(ids(c), ids(cards.findArchivedInBoard(board.getID(), 0, 10).toArray()));
        // Unarchiving into done puts c after b, so c is at 1.
        assertTrue(cards.unarchive(c.getID(), done));
        assertEquals(done.getID(), card(c.getID()).getList().getID());
        assertEquals(1, card(c.getID()).getPosition());
        assertEquals(0, cards.countArchivedInBoard(board.getID()));

        assertTrue(lists.archive(todo.getID()));
        assertEquals(0, lists.find(done.getID(), false).getPosition());
        assertEquals(ids(todo), ids(lists.findAllArchived(board.getID(), 0, 10).toArray()));
        assertTrue(lists.unarchive(todo.getID()));
        assertEquals(1, lists.find(todo.getID(), false).getPosition());
        lists.setOrder(board, ids(todo, done));
        assertEquals(0, lists.find(todo.getID(), false).getPosition());
        assertEquals(0, lists.countAllArchived(board.getID()));

        // a live list deleted: the lists after it close the gap, and a new list goes last
        assertTrue(lists.delete(todo.getID()));
        assertEquals(0, lists.find(done.getID(), false).getPosition());
        assertEquals(1, lists.create(board, "Later").getPosition());
    }

    @Test
    void cardGetsCommentsChecklistsLinksAndAssignees() throws Exception {
        Card card = cards.create(lists.create(board("children"), "List"), "card", ADMIN_ID);
        CardCommentsService comments = bean(CardCommentsService.class);
        // The comment is created by admin; updating its content sets its edited flag.
        CardComment comment = comments.create(card, "first", false, ADMIN_ID, true);
        assertTrue(comments.update(comment.getID(), json("{'content':'edited'}")));
        assertTrue(comments.find(comment.getID()).isEdited());

        CardChecklistsService checklists = bean(CardChecklistsService.class);
        CardChecklistItemsService items = bean(CardChecklistItemsService.class);
        CardChecklist checklist = checklists.create(card, "steps", true);
        CardChecklistItem item = items.create(checklist, "step 1", true);
        items.create(checklist, "step 2", true);
        // The update marks the item completed; the count then includes both items.
        assertTrue(items.update(item.getID(), json("{'title':'step 1','completed':true}")));
        assertTrue(items.find(item.getID()).getCompleted());
        assertEquals(2, items.count(checklist.getID()));

        CardLinksService links = bean(CardLinksService.class);
        String base = Host.get().baseUrl();
        // An absolute URL under the host's base URL is stored as a relative path.
        CardLink link = links.create(card, "page", base + "/display/FBD/children", null, "the page", true);
        assertEquals("/display/FBD/children", link.getUri());
        // The link type "video" is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> links.create(card, "video", "/x", null, null, false));

        // Assignees are given by name. alice resolves to her key, and the unknown "nobody" is
        // dropped without failing the update.
        assertTrue(cards.update(card.getID(), json("{'title':'card','assignees':[{'name':'alice'},{'name':'nobody'}]}")));
        assertEquals(Arrays.asList(ALICE_ID), Arrays.stream(card(card.getID()).getAssignees()).map(Assignee::getUserId).collect(Collectors.toList()));
        assertEquals(1, comments.count(card.getID()));
        assertEquals(1, checklists.count(card.getID()));
        assertEquals(1, links.count(card.getID()));

        // Deleting the checklist also deletes its items.
        assertTrue(checklists.delete(checklist.getID()));
        assertNull(items.find(item.getID()));
        // Deleting the card also deletes its comments and links.
        assertTrue(cards.delete(card(card.getID())));
        assertNull(comments.find(comment.getID()));
        assertEquals(0, links.count(card.getID()));
    }

    @Test
    void boardIsCopiedAndImportedFromItsExport() throws Exception {
        // The source holds a card with every kind of child, plus an archived card, an archived
        // list and one activity. The export therefore covers each kind of entity.
        Board from = board("source");
        List list = lists.create(from, "List");
        Card card = cards.create(list, "card", ALICE_ID);
        cards.update(card.getID(), json("{'title':'card','description':'d','due':1700000000000,'assignees':[{'name':'bob'}]}"));
        bean(CardCommentsService.class).create(card, "hello", false, ALICE_ID, true);
        CardChecklist checklist = bean(CardChecklistsService.class).create(card, "steps", true);
        CardChecklistItem item = bean(CardChecklistItemsService.class).create(checklist, "step", true);
        bean(CardChecklistItemsService.class).update(item.getID(), json("{'title':'step','completed':true}"));
        bean(CardLinksService.class).create(card, "space", "/display/FBD", null, "space", true);
        cards.archive(cards.create(list, "archived", ALICE_ID).getID());
        lists.archive(lists.create(from, "Old").getID());
        ActivitiesService activities = bean(ActivitiesService.class);
        // The activity is created for the board and filled from JSON whose actor is alice.
        activities.importJson(json("{'actor':{'id':'" + ALICE_ID + "'},'description':'made'}"), activities.create(from.getID()));

        MarshallerService marshaller = bean(MarshallerService.class);
        // as the admin's download link asks for it: cards expanded, archived included
        ObjectNode export = Json.parseObject(marshaller.toBoardJson(boards.find(from.getID()), true, true));
        // This form also expands cards but leaves archived items out, so the archived card and
        // list are not part of the comparisons below.
        String expected = comparable(marshaller.toBoardNode(boards.find(from.getID()), true, false));

        Board copy = board("copy");
        boards.copy(boards.find(from.getID()), copy);
        // The copy matches the source in everything comparable leaves in.
        assertEquals(expected, comparable(marshaller.toBoardNode(boards.find(copy.getID()), true, false)));
        // the board's macro on its page takes the copied settings
        assertTrue(Host.get().service(PageManager.class).getPage("FBD", "copy").getBodyAsString().contains("source title"));

        Board imported = board("import");
        // The import reads the export, which includes archived items, and it is checked against
        // the same form as the copy.
        boards.importJson(export, imported);
        assertEquals(expected, comparable(marshaller.toBoardNode(boards.find(imported.getID()), true, false)));

        // a user who is not an admin becomes the creator and author of what is imported
        TestHost.as("bob");
        // The same export is imported again, this time as bob.
        Board bobs = board("import-bob");
        boards.importJson(export, bobs);
        // The first card of the first list is the imported card; the export keeps that order.
        Card bobsCard = boards.find(bobs.getID()).getLists()[0].getCards()[0];
        assertEquals(BOB_ID, bobsCard.getCreatorId());
        assertEquals(BOB_ID, bobsCard.getCardComments()[0].getAuthorId());
    }

    /** The board as JSON without what a copy or import gives anew: ids, the board's name, page and times. */
    private static String comparable(ObjectNode board) throws Exception {
        // Only these top-level keys are removed; nested objects keep their own fields apart from
        // "id".
        for (String key : new String[] {"name", "pageId", "created", "updated"}) {
            board.remove(key);
        }
        dropIds(board);
        return Json.stringify(board);
    }

    /**
     * Removes "id" from every object at any depth. getElements walks array items and object field
     * values alike, and leaf values have none.
     */
    private static void dropIds(JsonNode node) {
        if (node.isObject()) {
            ((ObjectNode) node).remove("id");
        }
        for (Iterator<JsonNode> children = node.getElements(); children.hasNext(); ) {
            dropIds(children.next());
        }
    }

    @Test
    void dueSoonAndOverdueQueriesFindTheRightCards() throws Exception {
        List list = lists.create(board("due"), "List");
        // Read once, so every due date below is an offset from the same instant.
        long now = System.currentTimeMillis();
        // With respect to the queries: 2 hours ahead counts as due soon and 2 days ahead does not.
        // A completed card is left out. 2 hours past counts as overdue and 6 days past does not.
        int soon = dueCard(list, now + Duration.ofHours(2).toMillis(), false);
        int later = dueCard(list, now + Duration.ofDays(2).toMillis(), false);
        int soonButDone = dueCard(list, now + Duration.ofHours(2).toMillis(), true);
        int overdue = dueCard(list, now - Duration.ofHours(2).toMillis(), false);
        int longOverdue = dueCard(list, now - Duration.ofDays(6).toMillis(), false);

        // Cards from other tests may also match, so the checks use contains and the counts only
        // need to be at least 1.
        java.util.List<Integer> dueSoon = ids(cards.findDueSoonNotNotified(0, 1000).toArray());
        assertTrue(dueSoon.contains(soon));
        assertFalse(dueSoon.contains(later) || dueSoon.contains(soonButDone) || dueSoon.contains(overdue));
        java.util.List<Integer> overdueCards = ids(cards.findOverdueNotNotified(0, 1000).toArray());
        assertTrue(overdueCards.contains(overdue));
        assertFalse(overdueCards.contains(longOverdue) || overdueCards.contains(soon));
        assertTrue(cards.countAllDueSoonNotNotified() >= 1);
        assertTrue(cards.countAllOverdueNotNotified() >= 1);
    }

    private int dueCard(List list, long due, boolean completed) throws Exception {
        Card card = cards.create(list, "due", ADMIN_ID);
        // The due date and completed flag are set through the same JSON update path the card
        // editor uses.
        cards.update(card.getID(), json("{'title':'due','due':" + due + ",'completed':" + completed + "}"));
        return card.getID();
    }
}
