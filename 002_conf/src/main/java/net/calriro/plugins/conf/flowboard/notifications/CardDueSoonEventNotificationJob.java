/*
 * Scheduled job that, when licensed, sends a due-soon notification for each card the cards service
 * reports as due soon and not yet notified. It flags each card so it is not sent again. All reads,
 * notifications and saves happen in one ActiveObjects transaction on the base class's
 * single-thread executor.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.calriro.plugins.conf.flowboard.LicenseService;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardsService;

public class CardDueSoonEventNotificationJob extends AbstractLongRunningJob.SingleThreadLongRunningJob {

    private final ActiveObjects ao;
    private final EventNotificationService eventNotificationService;
    private final CardsService cardsService;
    private final LicenseService licenseService;

    public CardDueSoonEventNotificationJob(
            ActiveObjects ao,
            EventNotificationService eventNotificationService,
            CardsService cardsService,
            LicenseService licenseService) {
        this.ao = ao;
        this.eventNotificationService = eventNotificationService;
        this.cardsService = cardsService;
        this.licenseService = licenseService;
    }

    @Override
    public String doWork() {
        // Returns normally, so the scheduler records a success carrying this text rather than a
        // failure.
        if (!licenseService.isLicensed()) {
            return getLogDescription() + " disabled when unlicensed";
        }
        // The string the transaction returns is the job's success message.
        return ao.executeInTransaction(() -> {

            // The total is counted once, before paging. Flagged cards leave the query, so each page
            // is read from the start: with 250 cards there are three pages, and all are visited.
            final int total = cardsService.countAllDueSoonNotNotified();
            final int limit = 100;
            for (int offset = 0; offset < total; offset += limit) {
                Iterable<Card> cards = cardsService.findDueSoonNotNotified(0, limit);
                for (Card card : cards) {
                    eventNotificationService.cardIsDueSoon(card);
                    // Setting and saving the flag is what takes the card out of the next page's
                    // query, which the fixed offset of 0 relies on.
                    card.setDueSoonNotified(true);
                    card.save();
                }
            }
            // The count reported is the total read before paging, not a tally of cards actually
            // handled.
            return "Sent " + total + " " + getLogDescription();

        });
    }

    @Override
    public String getLogDescription() {
        return "Flow Board card due soon notifications";
    }

}
