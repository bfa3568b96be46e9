/*
 * Entity row for a card in a list. It holds title, description, due date, completion, position,
 * archive and template flags, a creator id and a theme. Its links, checklists, comments and
 * assignees point back through their getCard. Two flags record whether the due-soon and overdue
 * notices were sent.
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
        // list_archived serves lookups by list and archive state, and the two notification indexes
        // cover due date, completion and the matching notified flag.
        @Index(name = "list_archived", methodNames = {"getList", "isArchived"}),
        @Index(name = "id_archived", methodNames = {"getID", "isArchived"}),
        @Index(name = "updated", methodNames = {"getUpdated"}),
        @Index(name = "due_soon_not_notified", methodNames = {"getDueDate", "getCompleted", "isDueSoonNotified"}),
        @Index(name = "overdue_not_notified", methodNames = {"getDueDate", "getCompleted", "isOverdueNotified"}),
})
@Preload
public interface Card extends FlowBoardEntity
{
    // A null card gives an empty fragment; card 42 gives "#/cards/42".
    static String getUrlFragment(Card card)
    {
        if (card == null)
        {
            return "";
        }
        return "#/cards/" + card.getID();
    }

    List getList();

    void setList(List list);

    @StringLength(StringLength.UNLIMITED) String getTitle();

    @StringLength(StringLength.UNLIMITED) void setTitle(String title);

    @StringLength(StringLength.UNLIMITED) String getDescription();

    @StringLength(StringLength.UNLIMITED) void setDescription(String description);

    @Indexed long getDueDate();

    void setDueDate(long dueDate);

    @Default("false")
    @Indexed boolean getCompleted();

    @Default("false") void setCompleted(boolean completed);

    @Indexed int getPosition();

    void setPosition(int position);

    @Default("false")
    @Indexed boolean isArchived();

    @Default("false") void setArchived(boolean archived);

    // Each OneToMany finds the child rows whose getCard points at this card.
    @OneToMany(reverse = "getCard") CardLink[] getCardLinks();

    @OneToMany(reverse = "getCard") CardChecklist[] getCardChecklists();

    @OneToMany(reverse = "getCard") CardComment[] getCardComments();

    @OneToMany(reverse = "getCard") Assignee[] getAssignees();

    String getCreatorId();

    void setCreatorId(String userId);

    // Both notified flags default to false on new rows.
    @Default("false") boolean isDueSoonNotified();

    void setDueSoonNotified(boolean notified);

    @Default("false") boolean isOverdueNotified();

    void setOverdueNotified(boolean notified);

    @Default("N20_L") String getTheme();

    @Default("N20_L") void setTheme(String theme);

    @Default("false") boolean isTemplate();

    @Default("false") void setTemplate(boolean isTemplate);

    @Deprecated void setDue(long due);
}
