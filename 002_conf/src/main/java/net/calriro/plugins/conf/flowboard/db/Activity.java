/*
 * Entity row for one activity entry on a board, holding an actor's user id and an unlimited-length
 * description, indexed on its updated time.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
        @Index(name = "updated", methodNames = {"getUpdated"})
})
@Preload
public interface Activity extends FlowBoardEntity
{
    Board getBoard();

    void setBoard(Board board);

    String getActorId();

    void setActorId(String userId);

    @StringLength(StringLength.UNLIMITED) String getDescription();

    @StringLength(StringLength.UNLIMITED) void setDescription(String description);
}
