// Stand-in for the host program: users and groups, seeded from a settings file (stubs-users.properties).
package stubs;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class HostUsers implements UserAccessor, UserManager, GroupManager {
    public static final String ADMIN_GROUP = "confluence-administrators";

    private final Map<String, HostUser> usersByName = new LinkedHashMap<>();
    private final Map<String, List<String>> groupMembers = new LinkedHashMap<>();
    private final ThreadLocal<HostUser> remoteUser = new ThreadLocal<>();
    private final HostSettings settings;

    HostUsers(HostSettings settings) {
        this.settings = settings;
        load(settings.usersFile());
    }

    private void load(String usersFile) {
        Properties properties = new Properties();
        try (InputStream in = usersFile != null ? Files.newInputStream(Paths.get(usersFile))
                : HostUsers.class.getResourceAsStream("/stubs-users.properties");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot read the users settings " + (usersFile != null ? usersFile : "stubs-users.properties"), e);
        }
        for (String name : properties.getProperty("users", "").split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            String prefix = "user." + name + ".";
            String zone = properties.getProperty(prefix + "timeZone");
            String locale = properties.getProperty(prefix + "locale");
            usersByName.put(name, new HostUser(name,
                    properties.getProperty(prefix + "key", name),
                    properties.getProperty(prefix + "fullName", name),
                    properties.getProperty(prefix + "email", ""),
                    properties.getProperty(prefix + "password"),
                    zone == null ? null : java.util.TimeZone.getTimeZone(zone),
                    locale == null ? null : Locale.forLanguageTag(locale.replace('_', '-'))));
            for (String group : properties.getProperty(prefix + "groups", "").split(",")) {
                if (!group.trim().isEmpty()) {
                    groupMembers.computeIfAbsent(group.trim(), g -> new ArrayList<>()).add(name);
                }
            }
        }
    }

    boolean checkPassword(String name, String password) {
        HostUser user = name == null ? null : usersByName.get(name);
        return user != null && user.hasPassword(password);
    }

    void setRemoteUser(HostUser user) {
        if (user == null) {
            remoteUser.remove();
        } else {
            remoteUser.set(user);
        }
    }

    boolean isAdmin(User user) {
        return user != null && groupMembers.getOrDefault(ADMIN_GROUP, List.of()).contains(user.getName());
    }

    /** The user's own time zone, or the site's. */
    java.util.TimeZone timeZoneOf(User user) {
        HostUser hostUser = user == null ? null : usersByName.get(user.getName());
        return hostUser != null && hostUser.getTimeZone() != null ? hostUser.getTimeZone() : settings.timeZone();
    }

    /** The user's own locale, or the site's. */
    Locale localeOf(User user) {
        HostUser hostUser = user == null ? null : usersByName.get(user.getName());
        return hostUser != null && hostUser.getLocale() != null ? hostUser.getLocale() : settings.locale();
    }

    // UserAccessor

    @Override
    public HostUser getUserByName(String name) {
        return name == null ? null : usersByName.get(name);
    }

    @Override
    public HostUser getUserByKey(UserKey key) {
        return usersByName.values().stream().filter(user -> user.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(TimeZone.getInstance(timeZoneOf(user)));
    }

    @Override
    public Group getGroup(String name) {
        return name != null && groupMembers.containsKey(name) ? new HostGroup(name) : null;
    }

    @Override
    public boolean hasMembership(Group group, User user) {
        return group != null && user != null && groupMembers.getOrDefault(group.getName(), List.of()).contains(user.getName());
    }

    // UserManager

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : getUserByKey(userKey);
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return getUserByName(username);
    }

    @Override
    public UserProfile getRemoteUser() {
        return remoteUser.get();
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return isAdmin(getUserByKey(userKey));
    }

    // GroupManager

    @Override
    public Pager<String> getMemberNames(Group group) throws EntityException {
        List<String> members = group == null ? null : groupMembers.get(group.getName());
        if (members == null) {
            throw new EntityException("No such group: " + (group == null ? null : group.getName()));
        }
        List<String> names = new ArrayList<>(members);
        return names::iterator;
    }

    private static final class HostGroup implements Group {
        private final String name;

        HostGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof HostGroup && ((HostGroup) other).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
