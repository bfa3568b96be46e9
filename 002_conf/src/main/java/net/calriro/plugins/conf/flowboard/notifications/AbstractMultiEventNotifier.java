/*
 * Joins the per-locale message contents of several events into one string. An entry whose content
 * equals the next one's is dropped, so only the last of each run of identical messages survives.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class AbstractMultiEventNotifier implements MultiEventNotifier {

    protected String toMessage(Locale locale, List<EventContext> eventsContexts) {
        return IntStream.range(0, eventsContexts.size())
                .filter(i -> {
                    // With contents A, A, B, index 0 is dropped because it equals the next, while
                    // 1 and 2 are kept, giving AB. An empty list yields an empty string.
                    if (i == (eventsContexts.size() - 1)) {
                        return true; // Last item
                    }
                    String curr = eventsContexts.get(i).getMessage(locale).getContent();
                    String next = eventsContexts.get(i + 1).getMessage(locale).getContent();
                    return !curr.equals(next);
                })
                .mapToObj(eventsContexts::get)
                .map(eventContext -> eventContext.getMessage(locale).getContent())
                .collect(Collectors.joining());
    }

}
