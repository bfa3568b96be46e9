/*
 * Entity row pairing a card with one assigned user's id.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.Preload;

@Preload
public interface Assignee extends FlowBoardEntity
{
    Card getCard();

    void setCard(Card card);

    String getUserId();

    void setUserId(String userId);
}
