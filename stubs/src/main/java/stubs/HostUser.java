// Stand-in for the host program: a user of the host, as the plug-ins see it and as its profile.
package stubs;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import java.net.URI;
import java.util.Locale;
import java.util.TimeZone;

public final class HostUser implements ConfluenceUser, UserProfile {
    private final String name;
    private final UserKey key;
    private final String fullName;
    private final String email;
    private final String password;
    private final TimeZone timeZone;
    private final Locale locale;

    HostUser(String name, String key, String fullName, String email, String password, TimeZone timeZone, Locale locale) {
        this.name = name;
        this.key = new UserKey(key);
        this.fullName = fullName;
        this.email = email;
        this.password = password;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public UserKey getUserKey() {
        return key;
    }

    @Override
    public String getUsername() {
        return name;
    }

    /** The host keeps no profile pictures. */
    @Override
    public URI getProfilePictureUri() {
        return null;
    }

    boolean hasPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    /** The user's time zone, or null to use the site's. */
    TimeZone getTimeZone() {
        return timeZone;
    }

    /** The user's locale, or null to use the site's. */
    Locale getLocale() {
        return locale;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostUser && ((HostUser) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
