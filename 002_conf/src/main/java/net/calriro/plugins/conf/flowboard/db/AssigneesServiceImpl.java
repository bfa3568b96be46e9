/*
 * Keeps the assignee rows of cards and announces assignment changes. setAssignees replaces a
 * card's assignees from the card's JSON in several steps. It snapshots the current user ids,
 * deletes every row, and recreates one row per user name that resolves to a user. It then diffs
 * the two id sets to send unassigned and assigned notifications. Users are found by name through
 * UsersService but stored by their unique id, so the diff compares unique ids.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.user.User;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssigneesServiceImpl implements AssigneesService
{
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ActiveObjects ao;
    private final UsersService usersService;
    private final EventNotificationService eventNotificationService;

    public AssigneesServiceImpl(
            ActiveObjects ao,
            UsersService usersService,
            EventNotificationService eventNotificationService)
    {
        this.ao = ao;
        this.usersService = usersService;
        this.eventNotificationService = eventNotificationService;
    }

    @Override
    public Assignee[] findAll(int cardId)
    {
        return ao.find(Assignee.class, "CARD_ID = ?", new Object[]{cardId});
    }

    @Override
    public Assignee create(Card card, String userId)
    {
        Assignee assignee = ao.create(Assignee.class, FlowBoardEntities.createdParams());
        assignee.setCard(card);
        assignee.setUserId(userId);
        assignee.save();
        return assignee;
    }

    @Override
    public boolean deleteAll(int cardId)
    {
        log.debug("delete assignees for card: " + cardId);
        // True only if some row was deleted.
        return ao.deleteWithSQL(Assignee.class, "CARD_ID = ?", cardId) > 0;
    }

    @Override
    public java.util.List<ArtemisUser> setAssignees(Card card, ObjectNode cardJson) throws Json.ValidationException
    {
        java.util.List<ArtemisUser> addedUsers = Lists.newArrayList();

        // Snapshot taken before the delete below; it is the baseline for the notification diff.
        Set<String> previousAssignees = Arrays.stream(findAll(card.getID())).map(Assignee::getUserId)
                .collect(Collectors.toSet());

        // Every existing row is dropped even when the JSON has no assignees array; in that case
        // the card ends with none, no notifications are sent and the list returned is empty.
        deleteAll(card.getID());

        JsonNode assigneesNode = cardJson.get("assignees");
        if (assigneesNode != null && assigneesNode.isArray())
        {
            Set<String> newAssignees = Sets.newHashSet();
            ArrayNode assignees = (ArrayNode) assigneesNode;
            for (JsonNode assigneeNode : assignees)
            {
                // Non-object entries, names that come back null and names with no matching user
                // are skipped without error.
                if (assigneeNode.isObject())
                {
                    ObjectNode assignee = (ObjectNode) assigneeNode;
                    String userName = Json.getString(assignee, "name", true);
                    if (userName != null)
                    {
                        User user = usersService.getUserByName(userName);
                        if (user != null)
                        {
                            String assigneeId = usersService.getUserUniqueId(user);
                            Assignee newAssignee = create(card, assigneeId);
                            // Collected in a set, so a name listed twice creates two rows but
                            // counts once in the diff.
                            newAssignees.add(newAssignee.getUserId());
                        }
                    }
                }
            }
            // Example: previous {a, b} and new {b, c} give removed {a} and added {c}; a gets an
            // unassigned notice, c an assigned notice, and only c's user is returned.
            Set<String> removed = Sets.difference(previousAssignees, newAssignees);
            Set<String> added = Sets.difference(newAssignees, previousAssignees);
            if (removed.size() > 0 || added.size() > 0)
            {
                removed.forEach(userId -> {
                    ArtemisUser user = usersService.getArtemisUser(userId);
                    eventNotificationService.userUnassignedFromCard(card, user);
                });
                added.forEach(userId -> {
                    ArtemisUser user = usersService.getArtemisUser(userId);
                    addedUsers.add(user);
                    eventNotificationService.userAssignedToCard(card, user);
                });
            }
        }
        return addedUsers;
    }
}
