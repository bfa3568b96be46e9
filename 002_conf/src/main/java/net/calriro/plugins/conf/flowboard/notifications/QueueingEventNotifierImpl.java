/*
 * Collects aggregatable card events per card until flush, then sends each card's events as one
 * batch to the workbox, email and Slack notifiers. Other events go to them at once as a batch of
 * one, and so do all events when aggregation is off in configuration. The queue is shared between
 * send, called from pool threads, and whoever calls flush, so it is a synchronized multimap.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.List;

import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.events.AggregatableCardEvent;
import net.calriro.plugins.conf.flowboard.events.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueingEventNotifierImpl implements QueueingEventNotifier {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final List<MultiEventNotifier> notifiers;
    /**
     * Maps a card id to its queued contexts, kept in arrival order for each card.
     */
    private final ListMultimap<Integer, EventContext> cardEventQueues;
    private final ConfigurationService configurationService;

    public QueueingEventNotifierImpl(ConfigurationService configurationService, WorkboxEventNotifier workboxEventNotifier, EmailEventNotifier emailEventNotifier, SlackEventNotifier slackEventNotifier) {
        this.configurationService = configurationService;
        // Order in which each batch is offered; a disabled notifier is skipped in the private
        // send.
        this.notifiers = ImmutableList.of(workboxEventNotifier, emailEventNotifier, slackEventNotifier);
        this.cardEventQueues = Multimaps.synchronizedListMultimap(LinkedListMultimap.create());
    }

    @Override
    public String getName() {
        return "aggregating";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void send(EventContext eventContext) {
        Event event = eventContext.getEvent();
        boolean canAggregate = configurationService.get().getOptionNotificationAggregation();
        // The aggregation setting is read for each event. Turning it off stops new events from
        // queueing, but events already queued stay until the next flush.
        if (canAggregate && (event instanceof AggregatableCardEvent)) {
            int id = ((AggregatableCardEvent) event).getCardId();
            cardEventQueues.put(id, eventContext);
            log.debug("Queued aggregating event (card: {}, size: {})", id, cardEventQueues.get(id).size());
        } else {
            // A batch of one, so multi-event notifiers handle immediate and aggregated events
            // through the same send(List).
            List<EventContext> queue = ImmutableList.of(eventContext);
            notifiers.forEach(notifier -> send(notifier, queue));
            log.debug("Sent non-aggregating event");
        }
    }

    @Override
    public void flush() {
        // Snapshot of the card ids present now; ids first queued after the snapshot wait for the
        // next flush.
        ImmutableSet.copyOf(cardEventQueues.keySet()).forEach(id -> {
            // removeAll returns the card's contexts and clears them in one synchronized call, so
            // each queued event goes out in a single flush.
            List<EventContext> queue = new ArrayList<>(cardEventQueues.removeAll(id));
            log.debug("Flushing card event queue (card: {}, size {})", id, queue.size());
            notifiers.forEach(notifier -> send(notifier, queue));
        });
    }

    private void send(MultiEventNotifier notifier, List<EventContext> queue) {
        // Disabled notifiers are skipped; a failing one is logged without stopping the rest.
        if (!notifier.isEnabled()) {
            return;
        }

        try {
            notifier.send(queue);
        } catch (Exception e) {
            log.warn("Failed to send notifications using the {} notifier", notifier.getName(), e);
        }
    }

}
