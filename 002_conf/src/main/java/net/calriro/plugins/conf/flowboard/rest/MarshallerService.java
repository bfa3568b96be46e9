package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.io.IOException;

import net.calriro.plugins.conf.flowboard.db.Activity;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.db.List;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Turns plugin entities into Jackson nodes or serialized JSON text. Most types have a Node form,
 * for embedding in a larger document, and a Json form returning the text. Only the text forms and
 * toCardTemplatesNode declare IOException.
 */
public interface MarshallerService
{
	
	/**
	 * includeLists and includeCards choose whether each board's lists, and their cards, are nested
	 * in the output.
	 */
	String toBoardsJson(Iterable<Board> boards, boolean includeLists, boolean includeCards)
			throws IOException;

	ObjectNode toBoardNode(Board board, boolean includeLists, boolean includeCards);

	String toBoardJson(Board board, boolean includeLists, boolean includeCards)
			throws IOException;

	ObjectNode toListNode(List list, boolean includeCards, boolean includeDetails);

	/**
	 * Unlike toListNode this takes no flags; ListsResource uses it for every single-list response.
	 */
	String toListJson(List list)
			throws IOException;
	
	/**
	 * order, resultCount, limit and start are passed in next to the items, not worked out from
	 * them.
	 */
	ObjectNode toListsNode(Iterable<List> lists, String order, int resultCount, int limit, int start);

	String toListsJson(Iterable<List> lists, String order, int resultCount, int limit, int start)
			throws IOException;

	ObjectNode toCardNode(Card card, boolean includeDetails);

	String toCardJson(Card card, boolean includeDetails)
			throws IOException;
	
	ObjectNode toCardsNode(Iterable<Card> cards, boolean includeDetails, String order, int resultCount, int limit, int start);

	String toCardsJson(Iterable<Card> cards, boolean includeDetails, String order, int resultCount, int limit, int start)
			throws IOException;
	
	ArrayNode toCardTemplatesNode(Iterable<Card> cards)
			throws IOException;

	String toCardTemplatesJson(Iterable<Card> cards)
			throws IOException;

	ObjectNode toCardLinkNode(CardLink link);

	String toCardLinkJson(CardLink link)
			throws IOException;

	ObjectNode toCardChecklistNode(CardChecklist checklist);

	String toCardChecklistJson(CardChecklist checklist)
			throws IOException;

	ObjectNode toCardChecklistItemNode(CardChecklistItem checklistItem);

	String toCardChecklistItemJson(CardChecklistItem checklistItem)
			throws IOException;

	ObjectNode toCardCommentNode(CardComment comment);

	String toCardCommentJson(CardComment comment)
			throws IOException;

	ObjectNode toActivityNode(Activity activity);

	String toActivityJson(Activity activity)
			throws IOException;
	
	ObjectNode toArtemisUserNode(ArtemisUser user);
	
	String toArtemisUserJson(ArtemisUser user)
			throws IOException;

	ObjectNode toMacroNode(MacroDefinition macroDef);

	String toMacroJson(MacroDefinition macroDef)
			throws IOException;
	
	ArrayNode toMacrosNode(Iterable<MacroDefinition> macros);

	String toMacrosJson(Iterable<MacroDefinition> macroDefs)
			throws IOException;

	ObjectNode toSpaceNode(Space space);
	
	String toSpaceJson(Space space)
			throws IOException;

	ObjectNode toSpacesNode(Iterable<Space> spaces, String order, int resultCount, int limit, int start);

	String toSpacesJson(Iterable<Space> spaces, String order, int resultCount, int limit, int start)
			throws IOException;
	
	/**
	 * Adds echo and totalCount to the usual paging values.
	 */
	ObjectNode toBoardsDataTableNode(Iterable<Board> boards, String order, int resultCount, int limit, int start,
			int echo, int totalCount);

	String toBoardsDataTableJson(Iterable<Board> boards, String order, int resultCount, int limit, int start, int echo,
			int totalCount) throws IOException;

	/**
	 * Wraps a message as an error body.
	 */
	ObjectNode toErrorNode(String message);

	String toErrorJson(String message)
			throws IOException;
	
}
