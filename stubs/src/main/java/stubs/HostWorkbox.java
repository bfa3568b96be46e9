// Stand-in for the host program: the users' workbox notifications, kept in a list and logged.
package stubs;

import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.LocalNotificationService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostWorkbox implements LocalNotificationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostWorkbox.class);

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    @Override
    public Future<Notification> createOrUpdate(String username, Notification notification) {
        // Every call appends, so a notification sent twice is kept twice; the real service updates
        // a matching notification instead.
        entries.add(new Entry(username, notification));
        LOGGER.info("Workbox notification for {}: {}", username, notification);
        return CompletableFuture.completedFuture(notification);
    }

    /** The notifications of that user, oldest first. */
    public List<Notification> notifications(String username) {
        return entries.stream().filter(entry -> entry.username.equals(username)).map(entry -> entry.notification).collect(Collectors.toList());
    }

    private static final class Entry {
        final String username;
        final Notification notification;

        Entry(String username, Notification notification) {
            this.username = username;
            this.notification = notification;
        }
    }
}
