/*
 * Active Objects entity for one checklist entry, holding a back reference to its checklist, an
 * unlimited-length title and a completed flag.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.StringLength;

@Preload
public interface CardChecklistItem extends FlowBoardEntity {

    public CardChecklist getCardChecklist();
    public void setCardChecklist(CardChecklist checklist);

    @StringLength(StringLength.UNLIMITED)
    public String getTitle();
    @StringLength(StringLength.UNLIMITED)
    public void setTitle(String title);

    /**
     * The schema default of false means a freshly created row starts unchecked until update sets
     * the flag.
     */
    @Default("false")
    public boolean getCompleted();
    @Default("false")
    public void setCompleted(boolean completed);

}
