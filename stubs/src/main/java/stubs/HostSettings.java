// Stand-in for the host program: its settings, read from system properties.
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.TimeZone;

/**
 * stubs.port (8090), stubs.baseUrl (http://localhost:&lt;port&gt;), stubs.outbox (target/outbox),
 * stubs.users (a users file; default the stubs-users.properties resource), stubs.timezone (UTC),
 * stubs.locale (en).
 */
final class HostSettings {
    int port() {
        return Integer.parseInt(System.getProperty("stubs.port", "8090"));
    }

    String baseUrl() {
        String baseUrl = System.getProperty("stubs.baseUrl", "http://localhost:" + port());
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    Path outbox() {
        return Paths.get(System.getProperty("stubs.outbox", "target/outbox"));
    }

    String usersFile() {
        return System.getProperty("stubs.users");
    }

    TimeZone timeZone() {
        return TimeZone.getTimeZone(System.getProperty("stubs.timezone", "UTC"));
    }

    Locale locale() {
        return Locale.forLanguageTag(System.getProperty("stubs.locale", "en").replace('_', '-'));
    }
}
