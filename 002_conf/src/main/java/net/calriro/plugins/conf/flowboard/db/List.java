/*
 * ActiveObjects entity for one list on a board. It holds a title, a position, an archived flag,
 * the cards that point back to it, and settings for automatic due dates and assignment. The two
 * composite indexes serve lookups of a board's lists filtered by archived state, and ordering or
 * filtering by update time.
 */
package net.calriro.plugins.conf.flowboard.db;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({@Index(name = "board_archived", methodNames = {"getBoard", "isArchived"}),
@Index(name = "updated", methodNames = "getUpdated")})
@Preload
public interface List extends FlowBoardEntity {
	Board getBoard();
	void setBoard(Board board);

	String getTitle();
	void setTitle(String value);

	@Indexed
	int getPosition();
	void setPosition(int value);

	// Existing rows and rows created without a value read as not archived.
	@Default("false")
	@Indexed
	boolean isArchived();

	@Default("false")
	void setArchived(boolean isArchived);

	// The cards are those whose getList refers to this list; nothing is stored on the list row
	// itself.
	@OneToMany(reverse = "getList")
	Card[] getCards();

	@Default("false")
	boolean getAutoDueDateClear();

	@Default("false")
	void setAutoDueDateClear(boolean value);

	int getAutoDueDateOffset();
	void setAutoDueDateOffset(int value);

	String getAutoDueDateOffsetUnits();
	void setAutoDueDateOffsetUnits(String value);

	// Rows with no value read as "none".
	@Default("none")
	String getAutoDueDateCompletion();

	void setAutoDueDateCompletion(String value);


	// Unlimited length, so the stored text has no column size cap.
	@StringLength(StringLength.UNLIMITED)
	String getAutoAssign();

	@StringLength(StringLength.UNLIMITED)
	void setAutoAssign(String value);

	@StringLength(StringLength.UNLIMITED)
	String getAutoUnassign();

	@StringLength(StringLength.UNLIMITED)
	void setAutoUnassign(String value);
}
