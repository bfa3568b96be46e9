/*
 * Transactional operations on lists: lookup, counting and paging of a board's archived lists,
 * creation, JSON update, archiving, deletion, reordering, copying, and import from JSON. Errors
 * specific to reordering use the nested unchecked ListOrderException.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.IOException;
import java.util.ArrayList;

import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface ListsService {
	/**
	 * Unchecked, so callers of setOrder are not forced to catch it.
	 */
	static class ListOrderException extends RuntimeException {
		ListOrderException(String message) {
			super(message);
		}
	}

	List find(int listId, boolean includeArchived);

	/**
	 * Pairs with findAllArchived for paging: 25 archived lists with a limit of 10 give three
	 * pages, at offsets 0, 10 and 20.
	 */
	int countAllArchived(int boardId);
	/**
	 * offset and limit page through the results, for example 20 and 10 for the third page of
	 * ten.
	 */
	java.util.List<List> findAllArchived(int boardId, int offset, int limit);
	/** orderBy is the query's order clause, for example "UPDATED DESC". */
	java.util.List<List> findAllArchived(int boardId, int offset, int limit, String orderBy);

	List create(Board board, String title);

	boolean update(int id, ObjectNode json) throws Json.ValidationException;

	boolean archive(int listId);
	boolean unarchive(int listId);

	boolean delete(int listId);
	/**
	 * Same operation as the id overload, for a caller that already holds the entity.
	 */
	boolean delete(List list);

	void setOrder(Board board, ArrayList<Integer> listIds) throws ListOrderException;

	void copy(List fromList, List toList);

	void importJson(ObjectNode json, List toList) throws Json.ValidationException,
			IOException, UsersService.UserNotFoundByIdException, UsersService.UserNotFoundByNameException;
}
