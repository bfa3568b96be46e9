/*
 * Active Objects entity for a link attached to a card, holding a short type, a target URI, an
 * optional preview URL and a title. The type column is capped at 15 characters, which is enough
 * for the four types the link service accepts, and the title is capped at 255.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface CardLink extends FlowBoardEntity {

    public Card getCard();
    public void setCard(Card card);

    /**
     * Holds one of space, page, blogpost or attachment, as enforced by
     * CardLinksServiceImpl.validateType.
     */
    @StringLength(15)
    public String getType();
    @StringLength(15)
    public void setType(String type);

    @StringLength(StringLength.UNLIMITED)
    public String getUri();
    @StringLength(StringLength.UNLIMITED)
    public void setUri(String uri);

    @StringLength(StringLength.UNLIMITED)
    public String getPreviewUrl();
    @StringLength(StringLength.UNLIMITED)
    public void setPreviewUrl(String previewUrl);

    @StringLength(255)
    public String getTitle();
    @StringLength(255)
    public void setTitle(String title);
}
