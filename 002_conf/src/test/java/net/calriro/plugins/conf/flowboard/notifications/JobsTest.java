package net.calriro.plugins.conf.flowboard.notifications;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.RUNNER;
import static net.calriro.plugins.conf.TestHost.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.mywork.model.Notification;
import com.atlassian.scheduler.JobRunnerResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.Licensed;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;

import org.junit.jupiter.api.Test;

class JobsTest {

    @Test
    void dueSoonAndOverdueJobsNotifyEachCardOnceBehindTheLicenceCheck() throws Exception {
        String title = "Due board " + System.nanoTime();
        Card soon = EventNotifiersTest.card(title);
        soon.setDueDate(System.currentTimeMillis() + 3_600_000);
        soon.save();
        Card overdue = bean(FLOW_BOARD, CardsService.class).create(soon.getList(), "Late", soon.getCreatorId());
        overdue.setDueDate(System.currentTimeMillis() - 3_600_000);
        overdue.save();

        // as the runner runs them, unlicensed: nothing is sent or flagged
        assertEquals("Flow Board card due soon notifications disabled when unlicensed",
                RUNNER.runJob("cardDueSoonEventNotificationJob").getMessage());
        assertEquals("Flow Board card overdue notifications disabled when unlicensed",
                RUNNER.runJob("cardOverdueEventNotificationJob").getMessage());
        assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, RUNNER.runJob("queueingEventNotifierJob").getRunOutcome());
        assertFalse(find(soon).isDueSoonNotified() || find(overdue).isOverdueNotified());

        ConfigurationService configuration = Licensed.configuration("event-card-due-soon=true", "event-card-overdue=true",
                "option-notify-creator-when-no-assignees=true", "notify-workbox=true",
                "event-card-updated=true", "option-notify-actor=true");
        EventNotificationService events = Licensed.events(configuration, Licensed.queueing(configuration));
        ActiveObjects ao = bean(FLOW_BOARD, ActiveObjects.class);
        CardsService cards = bean(FLOW_BOARD, CardsService.class);
        CardDueSoonEventNotificationJob dueSoon = new CardDueSoonEventNotificationJob(ao, events, cards, Licensed.LICENSE);
        CardOverdueEventNotificationJob overdueJob = new CardOverdueEventNotificationJob(ao, events, cards, Licensed.LICENSE);
        for (int run = 0; run < 2; run++) {
            assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, dueSoon.runJob(null).getRunOutcome());
            assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, overdueJob.runJob(null).getRunOutcome());
        }
        // the events go out in order: once this last one is in, both runs' notices are in
        TestHost.as("admin");
        events.userUpdatedCard(soon, new ArrayList<>());
        Licensed.await(() -> EventNotifiersTest.workbox("admin", title).size() >= 3);
        // the creator (no assignees) got one notice a card; the cards are flagged
        List<String> notices = EventNotifiersTest.workbox("admin", title).stream()
                .map(Notification::getDescription).collect(Collectors.toList());
        assertEquals(3, notices.size());
        assertTrue(notices.stream().anyMatch(n -> n.contains("is due soon")) && notices.stream().anyMatch(n -> n.contains("is overdue")),
                notices.toString());
        assertTrue(find(soon).isDueSoonNotified() && find(overdue).isOverdueNotified());
    }

    private static Card find(Card card) {
        return bean(FLOW_BOARD, ActiveObjects.class).find(Card.class, "ID = ?", card.getID())[0];
    }
}
