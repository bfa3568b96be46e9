// Stand-in for the host program: spaces and their pages and blog posts, in memory.
package stubs;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class HostPages implements PageManager, ContentEntityManager, SpaceManager, NotificationManager {
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();
    private final Map<Long, Set<ConfluenceUser>> watchers = new ConcurrentHashMap<>();
    private final Map<Long, ContentEntityObject> contents = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final HostPermissions permissions;

    HostPages(HostPermissions permissions) {
        this.permissions = permissions;
    }

    /**
     * Creates the page, or gives the current page of that title a new version: the old state is
     * kept under a new id that points at the page, which keeps its id. The user who saves it
     * watches it from then on.
     */
    synchronized Page savePage(String spaceKey, String title, String body) {
        Space space = spaces.computeIfAbsent(spaceKey, key -> new Space(key, key));
        Page page = getPage(spaceKey, title);
        if (page == null) {
            page = new Page();
            page.setId(ids.incrementAndGet());
            page.setTitle(title);
            page.setSpace(space);
        } else {
            Page older = page.copyAsVersion();
            older.setId(ids.incrementAndGet());
            contents.put(older.getId(), older);
            page.setVersion(page.getVersion() + 1);
        }
        page.setBodyAsString(body);
        contents.put(page.getId(), page);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            watchers.computeIfAbsent(page.getId(), id -> ConcurrentHashMap.newKeySet()).add(user);
        }
        return page;
    }

    /** The watches of a content: the users who saved it. */
    @Override
    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return watchers.getOrDefault(content.getId(), Set.of()).stream().map(Notification::new).collect(Collectors.toList());
    }

    private List<ContentEntityObject> current(Class<?> type, String spaceKey, String title) {
        List<ContentEntityObject> found = new ArrayList<>();
        for (ContentEntityObject content : contents.values()) {
            if (type.isInstance(content) && content.isLatestVersion()
                    && content.getSpaceKey() != null && content.getSpaceKey().equals(spaceKey)
                    && content.getTitle() != null && content.getTitle().equals(title)) {
                found.add(content);
            }
        }
        return found;
    }

    @Override
    public Page getPage(long id) {
        ContentEntityObject content = contents.get(id);
        return content instanceof Page ? (Page) content : null;
    }

    @Override
    public Page getPage(String spaceKey, String title) {
        List<ContentEntityObject> found = current(Page.class, spaceKey, title);
        return found.isEmpty() ? null : (Page) found.get(0);
    }

    @Override
    public BlogPost getBlogPost(long id) {
        ContentEntityObject content = contents.get(id);
        return content instanceof BlogPost ? (BlogPost) content : null;
    }

    @Override
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        for (ContentEntityObject content : current(BlogPost.class, spaceKey, title)) {
            Calendar posted = Calendar.getInstance(day.getTimeZone());
            posted.setTime(content.getCreationDate());
            if (posted.get(Calendar.YEAR) == day.get(Calendar.YEAR) && posted.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return (BlogPost) content;
            }
        }
        return null;
    }

    /** Stores the content as it is now (giving it an id if it has none); no new version is made. */
    @Override
    public void saveContentEntity(ContentEntityObject entity, SaveContext saveContext) {
        // The save context is ignored in this stub, so every save behaves the same; in Confluence
        // the save context decides things such as whether notifications and events are suppressed
        // and whether the last modifier is updated.
        if (entity.getId() == 0) {
            entity.setId(ids.incrementAndGet());
        }
        if (entity.getSpace() != null) {
            spaces.putIfAbsent(entity.getSpaceKey(), entity.getSpace());
        }
        contents.put(entity.getId(), entity);
    }

    @Override
    public ContentEntityObject getById(long id) {
        return contents.get(id);
    }

    /** The spaces the query's user may view, by name when the query sorts by name, else by key. */
    @Override
    public ListBuilder<Space> getSpaces(SpacesQuery query) {
        // Only the query's user and sort key are used here; any other filter the SpacesQuery
        // carries, such as space type or a required permission, is ignored in this stub, whereas
        // Confluence applies them.
        List<Space> visible = new ArrayList<>();
        for (Space space : spaces.values()) {
            if (permissions.hasPermission(query.getUser(), Permission.VIEW, space)) {
                visible.add(space);
            }
        }
        visible.sort("name".equals(query.getSortBy())
                ? Comparator.comparing(Space::getName, String.CASE_INSENSITIVE_ORDER).thenComparing(Space::getKey)
                : Comparator.comparing(Space::getKey));
        return new ListBuilder<>(visible);
    }
}
