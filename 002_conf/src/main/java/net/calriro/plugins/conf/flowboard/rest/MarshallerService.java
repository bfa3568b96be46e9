/*
 * Declares how flowboard objects (boards, lists, cards with their links, checklists and comments,
 * activity, users, macros, spaces) and error messages become Jackson JSON. Most types get two
 * methods: a node method that returns a tree a caller can embed in a larger reply, and a Json
 * method that returns the serialized string and declares IOException. Collection methods take
 * paging values (baseUrl, offset or start, limit or length, total) that describe the page the
 * items came from. ListsResource uses toListJson to answer its list requests.
 */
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

public interface MarshallerService
{
	
	/**
	 * expandCards gives each card its details; includeArchived adds the archived lists and cards
	 * to the output.
	 */
	String toBoardsJson(Iterable<Board> boards, boolean expandCards, boolean includeArchived)
			throws IOException;

	ObjectNode toBoardNode(Board board, boolean expandCards, boolean includeArchived);

	String toBoardJson(Board board, boolean expandCards, boolean includeArchived)
			throws IOException;

	/**
	 * The node form takes expandCards and includeArchived, while toListJson takes only the list,
	 * so a caller that needs those choices must build the node.
	 */
	ObjectNode toListNode(List list, boolean expandCards, boolean includeArchived);

	String toListJson(List list)
			throws IOException;
	
	/**
	 * baseUrl, offset, limit and total are passed in next to the items, not worked out from
	 * them.
	 */
	ObjectNode toListsNode(Iterable<List> lists, String baseUrl, int offset, int limit, int total);

	String toListsJson(Iterable<List> lists, String baseUrl, int offset, int limit, int total)
			throws IOException;

	ObjectNode toCardNode(Card card, boolean expanded);

	String toCardJson(Card card, boolean expanded)
			throws IOException;
	
	/**
	 * Combines the per-card expanded flag with the paging values used by the other collection
	 * methods.
	 */
	ObjectNode toCardsNode(Iterable<Card> cards, boolean expanded, String baseUrl, int offset, int limit, int total);

	String toCardsJson(Iterable<Card> cards, boolean expanded, String baseUrl, int offset, int limit, int total)
			throws IOException;
	
	/**
	 * Returns a bare array instead of an object and, unlike the other node methods, declares
	 * IOException.
	 */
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
	
	/**
	 * A bare array with no paging values, unlike the spaces and lists collections.
	 */
	ArrayNode toMacrosNode(Iterable<MacroDefinition> macros);

	String toMacrosJson(Iterable<MacroDefinition> macroDefs)
			throws IOException;

	ObjectNode toSpaceNode(Space space);
	
	String toSpaceJson(Space space)
			throws IOException;

	ObjectNode toSpacesNode(Iterable<Space> spaces, String baseUrl, int offset, int limit, int total);

	String toSpacesJson(Iterable<Space> spaces, String baseUrl, int offset, int limit, int total)
			throws IOException;
	
	/**
	 * Adds filtered and draw to the usual paging values.
	 */
	ObjectNode toBoardsDataTableNode(Iterable<Board> boards, String baseUrl, int start, int length, int total,
			int filtered, int draw);

	String toBoardsDataTableJson(Iterable<Board> boards, String baseUrl, int start, int length, int total, int filtered,
			int draw) throws IOException;

	/**
	 * Wraps a message so error replies share the JSON form used for other results.
	 */
	ObjectNode toErrorNode(String message);

	String toErrorJson(String message)
			throws IOException;
	
}
