/*
 * Active Objects entity for a comment on a card, holding the author's id as a string,
 * unlimited-length content and an edited flag. The index named updated covers getUpdated, which
 * comes from the supertype, and it serves queries that filter or sort comments by update time.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "updated", methodNames = { "getUpdated" })
})
@Preload
public interface CardComment extends FlowBoardEntity {
    public Card getCard();
    public void setCard(Card card);

    public String getAuthorId();
    public void setAuthorId(String authorId);

    @StringLength(StringLength.UNLIMITED)
    public String getContent();
    @StringLength(StringLength.UNLIMITED)
    public void setContent(String content);

    // False by default; CardCommentsServiceImpl.update sets it to true on every edit.
    @Default("false")
    public boolean isEdited();
    @Default("false")
    public void setEdited(boolean edited);
}
