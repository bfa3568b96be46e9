/*
 * Active Objects entity for a titled checklist that belongs to a card. Its items are reached
 * through the one-to-many relation that is keyed by each item's getCardChecklist back reference.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface CardChecklist extends FlowBoardEntity {

    public Card getCard();
    public void setCard(Card card);

    @OneToMany(reverse="getCardChecklist")
    public CardChecklistItem[] getChecklistItems();

    @StringLength(StringLength.UNLIMITED)
    public String getTitle();
    @StringLength(StringLength.UNLIMITED)
    public void setTitle(String title);

}
