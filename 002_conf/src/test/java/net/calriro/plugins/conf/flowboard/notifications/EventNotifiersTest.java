/*
 * Checks the notification chain that Licensed assembles. With aggregation on, card events reach
 * the webhook right away, while workbox, email and Slack get one aggregated notice only when the
 * queue is flushed. The due-soon and overdue jobs do nothing when the runner runs them unlicensed.
 * Licensed, they flag every due card across more than one page, and a second run sends nothing.
 * Each test's board title carries System.nanoTime(), so the workbox and mail filters pick up only
 * that test's output.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.RUNNER;
import static net.calriro.plugins.conf.TestHost.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.Licensed;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardTheme;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.db.ListsService;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.HostWorkbox;

class EventNotifiersTest {
    /**
     * Unique per test instance; JUnit makes a new instance for each test method by default.
     */
    private final String title = "Notified board " + System.nanoTime();

    /** A card made by admin on a board of its own; admin's key is its creator. */
    private Card card(String cardTitle) {
        // Creates a new board titled like the others in this instance; each test calls this once.
        TestHost.as("admin");
        Board board = bean(FLOW_BOARD, BoardsService.class).create(title, TestHost.page("FBN", title, "<p>b</p>"), title, false, false, BoardTheme.teal);
        return bean(FLOW_BOARD, CardsService.class).create(bean(FLOW_BOARD, ListsService.class).create(board, "L"), cardTitle, "ff80800000000001");
    }

    /**
     * Returns the descriptions of admin's workbox notices whose item title names this test's
     * board.
     */
    private List<String> workbox() {
        return Host.get().service(HostWorkbox.class).notifications("admin").stream()
                .filter(n -> n.getItemTitle().equals("Flow Board: " + title)).map(n -> n.getDescription()).collect(Collectors.toList());
    }

    private List<String> mails() throws Exception {
        List<String> mails = new ArrayList<>();
        // listFiles gives null when the outbox directory does not exist; that case is read as no
        // mail.
        File[] files = Host.get().outbox().toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            String mail = Files.readString(file.toPath());
            // The trailing newline keeps a subject for a longer title from matching.
            if (mail.contains("Subject: Flow Board: " + title + "\n")) {
                mails.add(mail);
            }
        }
        return mails;
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 seconds in all. On timeout it returns quietly
     * and the next assertion reports the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void cardEventsReachEachChannelAggregatedPerCardAndOnlyWhenEnabled() throws Exception {
        // Thread-safe lists, since the listeners may add to them from another thread while the
        // test reads.
        List<String> slack = new CopyOnWriteArrayList<>();
        List<String> webhook = new CopyOnWriteArrayList<>();
        // Only card updates are enabled, not archiving. option-notify-actor lets admin, who
        // performs the events, be notified.
        ConfigurationService configuration = Licensed.configuration("event-card-updated=true", "option-notify-actor=true",
                "option-notification-aggregation=true", "notify-workbox=true", "notify-email=true",
                "notify-slack-url=" + TestHost.listen(slack), "notify-webhook-url=" + TestHost.listen(webhook));
        QueueingEventNotifier queueing = Licensed.queueing(configuration);
        EventNotificationService events = Licensed.events(configuration, queueing);
        Card card = card("C");

        // archiving is not enabled: its event reaches no channel; the two updates wait for the flush
        events.userArchivedCard(card);
        // The updates carry empty change lists.
        events.userUpdatedCard(card, new ArrayList<>());
        events.userUpdatedCard(card, new ArrayList<>());
        // Both updates reach the webhook separately, since its notifier sits outside the queue.
        await(() -> webhook.size() == 2);
        assertTrue(webhook.size() == 2 && webhook.get(0).contains("\"cardId\":" + card.getID()), webhook.toString());
        assertEquals(List.of(), workbox());
        assertEquals(List.of(), slack);

        // The second flush finds the queue empty, so the counts below stay at 1: the two updates
        // came out as one notice per channel.
        new QueueingEventNotifierJob(queueing).runJob(null);
        new QueueingEventNotifierJob(queueing).runJob(null);
        assertEquals(1, workbox().size());
        assertTrue(workbox().get(0).contains("updated the card"), workbox().get(0));
        List<String> mails = mails();
        assertEquals(1, mails.size());
        // The mail goes to admin's address and carries the event's HTML markup.
        assertTrue(mails.get(0).startsWith("To: admin@example.com\n") && mails.get(0).contains("class=\"flowboard-event\""), mails.get(0));
        assertEquals(1, slack.size());
        assertTrue(slack.get(0).contains("updated the card") && !slack.get(0).contains("archived"), slack.get(0));
    }

    @Test
    void dueSoonAndOverdueJobsNotifyEachCardOnceBehindTheLicenceCheck() throws Exception {
        // more cards of each kind than a job reads per page
        Card soon = card("Soon");
        // 201 more cards are added, 202 in all.
        CardsService cards = bean(FLOW_BOARD, CardsService.class);
        List<Card> made = new ArrayList<>(List.of(soon));
        for (int i = 1; i < 202; i++) {
            made.add(cards.create(soon.getList(), "Card " + i, soon.getCreatorId()));
        }
        for (int i = 0; i < made.size(); i++) {
            // Even indexes are due in one hour and odd ones were due an hour ago, giving 101 due
            // soon and 101 overdue. Index 0 is soon and index 1 is overdue.
            made.get(i).setDueDate(System.currentTimeMillis() + (i % 2 == 0 ? 3_600_000 : -3_600_000));
            made.get(i).save();
        }

        // as the runner runs them, unlicensed: nothing is sent or flagged
        assertEquals("Flow Board card due soon notifications disabled when unlicensed", RUNNER.runJob("cardDueSoonEventNotificationJob").getMessage());
        assertEquals("Flow Board card overdue notifications disabled when unlicensed", RUNNER.runJob("cardOverdueEventNotificationJob").getMessage());
        assertEquals("Flushed aggregated notifications (if any)", RUNNER.runJob("queueingEventNotifierJob").getMessage());
        // Neither flag was set by the unlicensed runs.
        assertFalse(find(soon).isDueSoonNotified() || find(made.get(1)).isOverdueNotified());

        // no aggregation: each event goes out at once, here to the creator of a card without assignees
        ConfigurationService configuration = Licensed.configuration("event-card-due-soon=true", "event-card-overdue=true",
                "event-card-updated=true", "option-notify-actor=true", "option-notify-creator-when-no-assignees=true", "notify-workbox=true");
        // Aggregation is off in this configuration.
        EventNotificationService events = Licensed.events(configuration, Licensed.queueing(configuration));
        ActiveObjects ao = bean(FLOW_BOARD, ActiveObjects.class);
        // Built directly with Licensed.LICENSE, these jobs get past the licence check.
        new CardDueSoonEventNotificationJob(ao, events, cards, Licensed.LICENSE).runJob(null);
        new CardOverdueEventNotificationJob(ao, events, cards, Licensed.LICENSE).runJob(null);
        // Every card is flagged, across all pages: even ones as due soon, odd ones as overdue.
        for (int i = 0; i < made.size(); i++) {
            assertTrue(i % 2 == 0 ? find(made.get(i)).isDueSoonNotified() : find(made.get(i)).isOverdueNotified(), "card " + i);
        }
        // The flags keep each card from being picked again, so a second run sends 0.
        assertEquals("Sent 0 Flow Board card due soon notifications", new CardDueSoonEventNotificationJob(ao, events, cards, Licensed.LICENSE).runJob(null).getMessage());
        assertEquals("Sent 0 Flow Board card overdue notifications", new CardOverdueEventNotificationJob(ao, events, cards, Licensed.LICENSE).runJob(null).getMessage());
        // the events go out in order: once this last one is in, both runs' notices are in
        TestHost.as("admin");
        events.userUpdatedCard(soon, new ArrayList<>());
        // The expected 203 is 101 due-soon notices, 101 overdue notices and this update. All go to
        // admin, the creator of cards with no assignees.
        await(() -> workbox().size() >= 203);
        List<String> notices = workbox();
        assertEquals(203, notices.size());
        assertTrue(notices.toString().contains("is due soon") && notices.toString().contains("is overdue"), notices.toString());
    }

    private static Card find(Card card) {
        // Reads the row afresh through ActiveObjects, so flags written by the jobs are seen rather
        // than the test's own Card object.
        return bean(FLOW_BOARD, ActiveObjects.class).find(Card.class, "ID = ?", card.getID())[0];
    }
}
