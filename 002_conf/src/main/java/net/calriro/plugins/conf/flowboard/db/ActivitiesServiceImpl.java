/*
 * Stores board activity rows through ActiveObjects. create inserts a row tagged with the board id
 * plus the shared creation params and saves it. BoardsServiceImpl then fills that row with copy or
 * importJson, which set actor and description, carry over the creation params and save again.
 * deleteAll removes all of a board's rows with one SQL delete.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.ObjectArrays;

import net.calriro.plugins.conf.util.Json;
import net.java.ao.DBParam;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitiesServiceImpl implements ActivitiesService
{
    private final Logger log = LoggerFactory.getLogger(getClass());
    private ActiveObjects ao;

    public ActivitiesServiceImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public Activity find(int activityId)
    {
        // Yields null unless exactly one row has this ID.
        Activity[] activities = ao.find(Activity.class, "ID = ?", activityId);
        return activities.length == 1 ? activities[0] : null;
    }

    @Override
    public Activity create(int boardId)
    {
        Activity activity = ao.create(Activity.class,
                ObjectArrays.concat(FlowBoardEntities.createdParams(), new DBParam("BOARD_ID", boardId)));
        activity.save();
        return activity;
    }

    @Override
    public boolean deleteAll(int boardId)
    {
        log.debug("delete activities for board: " + boardId);
        // True only when at least one row was removed, so a board with no activities gives false.
        return ao.deleteWithSQL(Activity.class, "BOARD_ID = ?", boardId) > 0;
    }

    @Override
    public void copy(Activity fromActivity, Activity toActivity)
    {
        toActivity.setActorId(fromActivity.getActorId());
        toActivity.setDescription(fromActivity.getDescription());
        FlowBoardEntities.copyCreatedParams(fromActivity, toActivity);
        toActivity.save();
    }

    @Override
    public void importJson(ObjectNode activityJson, Activity toActivity) throws Json.ValidationException
    {
        // The actor id is taken from the nested actor object's id field, e.g.
        // {"actor":{"id":"u1"}} sets actor id u1.
        toActivity.setActorId(Json.getString(Json.getObjectNode(activityJson, "actor", true), "id", true));
        toActivity.setDescription(Json.getString(activityJson, "description", true));
        FlowBoardEntities.importCreatedParamsJson(activityJson, toActivity);
        toActivity.save();
    }
}
