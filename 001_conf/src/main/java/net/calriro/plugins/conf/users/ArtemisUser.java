package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.user.User;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A user together with the lookups the plug-ins need about them. Two instances are equal when
 * they have the same unique user id.
 */
public class ArtemisUser
{
    private final User user;
    private final UsersService usersService;

    public ArtemisUser(User user, UsersService usersService) {
        this.user = user;
        this.usersService = usersService;
    }

    public User getUser() {
        return user;
    }

    public String getUniqueUserId() {
        return usersService.getUserUniqueId(user);
    }

    public String getName() {
        return user.getName();
    }

    public String getFullName() {
        return user.getFullName();
    }

    public String getAvatarUrl() {
        return usersService.getUserAvatarUrl(user);
    }

    public String getProfileUrl() {
        return usersService.getUserProfileUrl(user);
    }

    public Locale getLocale() {
        return usersService.getUserLocale(user);
    }

    public TimeZone getTimeZone() {
        return usersService.getUserTimeZone(user);
    }

    /**
     * A link to the profile, with the escaped full name as its text.
     */
    public String getLinkHtml() {
        return "<a href='" + getProfileUrl() + "' target='_blank'>" + StringEscapeUtils.escapeHtml4(getFullName()) + "</a>";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArtemisUser
                && Objects.equals(getUniqueUserId(), ((ArtemisUser) other).getUniqueUserId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUniqueUserId());
    }
}
