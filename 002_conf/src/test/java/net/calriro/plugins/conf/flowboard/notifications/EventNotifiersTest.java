package net.calriro.plugins.conf.flowboard.notifications;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.mywork.model.Notification;
import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.Licensed;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardTheme;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.db.ListsService;
import net.calriro.plugins.conf.users.UsersService;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.HostWorkbox;

class EventNotifiersTest {

    /** A card on a board of its own, made by admin. */
    static Card card(String boardTitle) {
        TestHost.as("admin");
        long pageId = TestHost.page("FBN", boardTitle + " page", "<p>board</p>");
        Board board = bean(FLOW_BOARD, BoardsService.class).create(boardTitle, pageId, boardTitle, false, false, BoardTheme.teal);
        return bean(FLOW_BOARD, CardsService.class).create(bean(FLOW_BOARD, ListsService.class).create(board, "L"), "C",
                bean(FLOW_BOARD, UsersService.class).getArtemisUser().getUniqueUserId());
    }

    static List<Notification> workbox(String user, String boardTitle) {
        return Host.get().service(HostWorkbox.class).notifications(user).stream()
                .filter(n -> n.getItemTitle().equals("Flow Board: " + boardTitle)).collect(Collectors.toList());
    }

    static List<String> mails(String boardTitle) throws Exception {
        if (!Files.isDirectory(Host.get().outbox())) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(Host.get().outbox())) {
            return files.map(file -> {
                try {
                    return Files.readString(file);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).filter(mail -> mail.contains("Subject: Flow Board: " + boardTitle + "\n")).collect(Collectors.toList());
        }
    }

    @Test
    void cardEventsReachEachChannelAggregatedPerCardAndOnlyWhenEnabled() throws Exception {
        Licensed.Listener slack = new Licensed.Listener();
        Licensed.Listener webhook = new Licensed.Listener();
        ConfigurationService configuration = Licensed.configuration("event-card-updated=true", "option-notify-actor=true",
                "option-notification-aggregation=true", "notify-workbox=true", "notify-email=true",
                "notify-slack-url=" + slack.url, "notify-webhook-url=" + webhook.url);
        QueueingEventNotifier queueing = Licensed.queueing(configuration);
        EventNotificationService events = Licensed.events(configuration, queueing);
        String title = "Notified board " + System.nanoTime();
        Card card = card(title);

        // archiving is not enabled: its event reaches no channel; the two updates wait for the flush
        events.userArchivedCard(card);
        events.userUpdatedCard(card, Lists.newArrayList());
        events.userUpdatedCard(card, Lists.newArrayList());
        Licensed.await(() -> webhook.bodies.size() == 2);
        assertEquals(2, webhook.bodies.size());
        assertTrue(webhook.bodies.get(0).contains("\"cardId\":" + card.getID()), webhook.bodies.get(0));
        assertEquals(List.of(), workbox("admin", title));
        assertEquals(0, slack.bodies.size());

        assertTrue(new QueueingEventNotifierJob(queueing).runJob(null).getMessage().contains("Flushed"));
        List<Notification> notifications = workbox("admin", title);
        assertEquals(1, notifications.size());
        assertTrue(notifications.get(0).getDescription().contains("updated"), notifications.get(0).getDescription());
        List<String> mails = mails(title);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).startsWith("To: admin@example.com\n") && mails.get(0).contains("class=\"flowboard-event\""), mails.get(0));
        assertEquals(1, slack.bodies.size());
        assertTrue(slack.bodies.get(0).contains("updated") && !slack.bodies.get(0).contains("archived"), slack.bodies.get(0));

        // a second flush has nothing left to send
        new QueueingEventNotifierJob(queueing).runJob(null);
        assertEquals(1, workbox("admin", title).size());
    }

    @Test
    void withoutAggregationEachEventGoesOutAtOnceAndDisabledChannelsStayQuiet() throws Exception {
        ConfigurationService configuration = Licensed.configuration("event-card-updated=true", "option-notify-actor=true",
                "notify-workbox=true");
        EventNotificationService events = Licensed.events(configuration, Licensed.queueing(configuration));
        String title = "Direct board " + System.nanoTime();
        Card card = card(title);

        events.userUpdatedCard(card, Lists.newArrayList());
        events.userUpdatedCard(card, Lists.newArrayList());
        Licensed.await(() -> workbox("admin", title).size() == 2);
        assertEquals(2, workbox("admin", title).size());
        assertEquals(List.of(), mails(title));
    }
}
