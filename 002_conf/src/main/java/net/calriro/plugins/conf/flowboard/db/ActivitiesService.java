/*
 * Transactional service for a board's activity rows: find one by id, create one for a board,
 * delete all of a board's rows, and copy or import them.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;

@Transactional
public interface ActivitiesService
{
    Activity find(int activityId);

    Activity create(int boardId);

    boolean deleteAll(int boardId);

    void copy(Activity fromActivity, Activity toActivity);

    void importJson(ObjectNode activityJson, Activity toActivity) throws Json.ValidationException;
}
