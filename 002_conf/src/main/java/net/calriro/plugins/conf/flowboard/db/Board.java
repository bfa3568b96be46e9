/*
 * Entity row for a flow board placed on a page: found by page id and name, with title,
 * description, display flags and a theme string. Its lists and activities link back to it through
 * their getBoard.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
        // Composite index backing lookup of a board by page id and name.
        @Index(name = "pageid_name", methodNames = {"getPageId", "getName"}),
        @Index(name = "updated", methodNames = {"getUpdated"})
})
@Preload
public interface Board extends FlowBoardEntity
{
    int MAX_THEME_LENGTH = 32;

    @Indexed String getName();

    void setName(String name);

    @Indexed long getPageId();

    void setPageId(long pageId);

    String getTitle();

    void setTitle(String title);

    @StringLength(StringLength.UNLIMITED) String getDescription();

    @StringLength(StringLength.UNLIMITED) void setDescription(String description);

    // List here is this package's entity type, not java.util.List, since java.util.List is not
    // imported.
    @OneToMany(reverse = "getBoard") List[] getLists();

    @OneToMany(reverse = "getBoard") Activity[] getActivities();

    @Default("false")
    @Indexed boolean isDisplayCreator();

    @Default("false") void setDisplayCreator(boolean displayCreator);

    @Default("false") boolean isCompact();

    @Default("false") void setCompact(boolean compact);

    // Theme values are at most 32 characters; every BoardTheme name fits well within that.
    @StringLength(MAX_THEME_LENGTH) String getTheme();

    @StringLength(MAX_THEME_LENGTH) void setTheme(String theme);
}
