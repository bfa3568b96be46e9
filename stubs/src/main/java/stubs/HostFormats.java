// Stand-in for the host program: the site's date patterns and the time zones of the site and its users.
package stubs;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.TimeZone;

public final class HostFormats implements FormatSettingsManager, TimeZoneManager {
    private final HostUsers users;
    private final HostSettings settings;

    HostFormats(HostUsers users, HostSettings settings) {
        this.users = users;
        this.settings = settings;
    }

    @Override
    public String getDateFormat() {
        return "MMM dd, yyyy";
    }

    @Override
    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }

    @Override
    public TimeZone getUserTimeZone() {
        return users.timeZoneOf(AuthenticatedUserThreadLocal.get());
    }

    @Override
    public TimeZone getDefaultTimeZone() {
        return settings.timeZone();
    }
}
