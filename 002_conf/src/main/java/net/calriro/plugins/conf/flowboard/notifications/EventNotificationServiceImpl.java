/*
 * Turns card, checklist, link, comment and due-date activity into Event objects, picks who should
 * hear about each one, and hands them to the notifiers on a background thread pool. Each public
 * event method looks up the board's Confluence page, works out the recipient list, builds the
 * event and calls send. send reads the acting user and the Confluence user on the calling thread,
 * then submits one task to a bounded pool. That task installs the Confluence user on the pool
 * thread and passes one shared EventContext to each enabled notifier in turn: the queueing
 * notifier first, then the webhook notifier. For user actions, recipients are the card's assignees
 * plus the actor, filtered by configuration; for due-date checks they are the assignees or,
 * optionally, the card's creator.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.calriro.plugins.conf.flowboard.db.Assignee;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.events.CardArchivedEvent;
import net.calriro.plugins.conf.flowboard.events.CardChecklistCreatedEvent;
import net.calriro.plugins.conf.flowboard.events.CardChecklistDeletedEvent;
import net.calriro.plugins.conf.flowboard.events.CardChecklistItemCompletedEvent;
import net.calriro.plugins.conf.flowboard.events.CardChecklistItemCreatedEvent;
import net.calriro.plugins.conf.flowboard.events.CardChecklistItemDeletedEvent;
import net.calriro.plugins.conf.flowboard.events.CardChecklistItemUpdatedEvent;
import net.calriro.plugins.conf.flowboard.events.CardChecklistUpdatedEvent;
import net.calriro.plugins.conf.flowboard.events.CardCommentCreatedEvent;
import net.calriro.plugins.conf.flowboard.events.CardCommentDeletedEvent;
import net.calriro.plugins.conf.flowboard.events.CardDeletedEvent;
import net.calriro.plugins.conf.flowboard.events.CardDueSoonEvent;
import net.calriro.plugins.conf.flowboard.events.CardLinkCreatedEvent;
import net.calriro.plugins.conf.flowboard.events.CardLinkDeletedEvent;
import net.calriro.plugins.conf.flowboard.events.CardLinkUpdatedEvent;
import net.calriro.plugins.conf.flowboard.events.CardOverdueEvent;
import net.calriro.plugins.conf.flowboard.events.CardTransitionedEvent;
import net.calriro.plugins.conf.flowboard.events.CardUnarchivedEvent;
import net.calriro.plugins.conf.flowboard.events.CardUpdatedEvent;
import net.calriro.plugins.conf.flowboard.events.Event;
import net.calriro.plugins.conf.flowboard.events.UserAssignedToCardEvent;
import net.calriro.plugins.conf.flowboard.events.UserUnassignedFromCardEvent;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class EventNotificationServiceImpl implements EventNotificationService {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final I18nResolver i18nResolver;
    private final ContentEntityManager contentEntityManager;
    private final UsersService usersService;
    private final ConfigurationService configurationService;

    /**
     * Pool that runs notifier work off the request thread; it is configured in the constructor
     * from the constants below.
     */
    private final ExecutorService executor;
    /**
     * Capacity of the pool's work queue. Once 1000 tasks are waiting and all 5 threads are busy,
     * AbortPolicy rejects further submissions.
     */
    private static final int MAX_QUEUED_EXECUTOR_TASKS = 1000;
    /**
     * With zero core threads, the JDK pool still starts one worker when none is running. Tasks
     * therefore run on a single thread until the queue is full, and only then are extra threads
     * created, up to the maximum.
     */
    private static final int EXECUTOR_CORE_THREAD_POOL_SIZE = 0; 
    private static final int EXECUTOR_MAX_THREAD_POOL_SIZE = 5; 
    /**
     * Seconds an idle thread waits for new work before it ends. With no core threads kept, this
     * applies to every thread, so the pool shrinks to zero when it is quiet.
     */
    private static final int EXECUTOR_QUEUED_TASK_KEEP_ALIVE_TIME = 60; 

    /**
     * Notifiers tried for every event, in list order; each one is checked with isEnabled when the
     * task runs.
     */
    private final List<SingleEventNotifier> notifiers;

    public EventNotificationServiceImpl(I18nResolver i18nResolver, @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
            UsersService usersService, ConfigurationService configurationService, QueueingEventNotifier queueingEventNotifier,
            WebhookEventNotifier webhookNotifier) {
        this.i18nResolver = i18nResolver;
        this.contentEntityManager = contentEntityManager;
        this.usersService = usersService;
        this.configurationService = configurationService;
        // Fixed order: the queueing notifier always receives an event before the webhook notifier
        // does.
        this.notifiers = ImmutableList.of(queueingEventNotifier, webhookNotifier);

        ArrayBlockingQueue<Runnable> boundedQueue = new ArrayBlockingQueue<>(MAX_QUEUED_EXECUTOR_TASKS);
        // AbortPolicy makes submit throw RejectedExecutionException when the pool is saturated;
        // send catches this and logs it.
        executor = new ThreadPoolExecutor(EXECUTOR_CORE_THREAD_POOL_SIZE, EXECUTOR_MAX_THREAD_POOL_SIZE, EXECUTOR_QUEUED_TASK_KEEP_ALIVE_TIME, TimeUnit.SECONDS, boundedQueue, new ThreadPoolExecutor.AbortPolicy());
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    @Override
    public void send(ContentEntityObject contentEntityObject, Board board, Event event) {
        ArtemisUser actor = usersService.getArtemisUser();
        // AuthenticatedUserThreadLocal is bound to the current thread, so the user must be read
        // here on the calling thread and set again inside the task. Without that, notifiers would
        // run with whatever user the pool thread last held.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Built once on the calling thread and shared by every notifier the task runs.
        EventContext context = new EventContext(i18nResolver, actor, contentEntityObject, board, event);
        try {
            executor.submit(() -> {
                AuthenticatedUserThreadLocal.set(user);
                // Each notifier goes through the private send, so one that throws does not stop
                // the ones after it.
                notifiers.stream().filter(EventNotifier::isEnabled).forEach(n -> send(n, context));
            });
        } catch (Exception e) {
            // Reached when the pool rejects the task. The event is then dropped and logged, and
            // the caller sees no exception.
            log.error("Failure sending Flow Board notifications", e);
        }
    }

    @Override
    public void userAssignedToCard(Card card, ArtemisUser assignee) {
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        // Only the assignee is a candidate here, not the card's other assignees or the actor. If
        // the actor assigns themselves while the notify-actor option is off, the filter removes
        // them and the event has no recipients.
        Iterable<ArtemisUser> notifiableUsers = getNotifiableUsersForUserAction(Lists.newArrayList(assignee));
        Event event = new UserAssignedToCardEvent(i18nResolver, contentEntityObject, card, notifiableUsers, assignee);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userUnassignedFromCard(Card card, ArtemisUser assignee) {
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Iterable<ArtemisUser> notifiableUsers  = getNotifiableUsersForUserAction(Lists.newArrayList(assignee));
        Event event = new UserUnassignedFromCardEvent(i18nResolver, contentEntityObject, card, notifiableUsers, assignee);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userUpdatedCard(Card card, List<ArtemisUser> suppressNotifyUsers) {
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        // Users in suppressNotifyUsers are removed from the usual set of assignees plus actor,
        // together with the actor when notify-actor is off.
        Event event = new CardUpdatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card, suppressNotifyUsers));
        send(contentEntityObject, board, event);
    }

    @Override
    public void userArchivedCard(Card card) {
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardArchivedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card));
        send(contentEntityObject, board, event);
    }

    @Override
    public void userUnarchivedCard(Board board, Card card) {
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardUnarchivedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card));
        send(contentEntityObject, board, event);
    }

    @Override
    public void userDeletedArchivedCard(Board board, Card card, Iterable<ArtemisUser> notifiableUsers) {
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        // Recipients are used exactly as the caller supplies them; neither the actor rule nor the
        // configuration filter is applied here.
        Event event = new CardDeletedEvent(i18nResolver, contentEntityObject, card, notifiableUsers);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userCreatedCardChecklist(CardChecklist cardChecklist) {
        Card card = cardChecklist.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardChecklistCreatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), cardChecklist);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userUpdatedCardChecklist(CardChecklist cardChecklist) {
        Card card = cardChecklist.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardChecklistUpdatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), cardChecklist);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userDeletedCardChecklist(Board board, Card card, CardChecklist cardChecklist) {
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardChecklistDeletedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), cardChecklist);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userCreatedCardChecklistItem(CardChecklistItem cardChecklistItem) {
        CardChecklist cardChecklist = cardChecklistItem.getCardChecklist();
        Card card = cardChecklist.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardChecklistItemCreatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), cardChecklist, cardChecklistItem);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userUpdatedCardChecklistItem(CardChecklistItem cardChecklistItem) {
        CardChecklist cardChecklist = cardChecklistItem.getCardChecklist();
        Card card = cardChecklist.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardChecklistItemUpdatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), cardChecklist, cardChecklistItem);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userCompletedCardChecklistItem(CardChecklistItem cardChecklistItem) {
        CardChecklist cardChecklist = cardChecklistItem.getCardChecklist();
        Card card = cardChecklist.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardChecklistItemCompletedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), cardChecklist, cardChecklistItem);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userDeletedCardChecklistItem(Board board, Card card, CardChecklist cardChecklist, CardChecklistItem cardChecklistItem) {
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardChecklistItemDeletedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), cardChecklist, cardChecklistItem);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userCreatedCardLink(CardLink link) {
        Card card = link.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardLinkCreatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), link);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userUpdatedCardLink(CardLink link) {
        Card card = link.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardLinkUpdatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), link);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userDeletedCardLink(Board board, Card card, CardLink link) {
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardLinkDeletedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), link);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userCreatedCardComment(CardComment comment) {
        Card card = comment.getCard();
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardCommentCreatedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), comment);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userDeletedCardComment(Board board, Card card, CardComment comment) {
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Event event = new CardCommentDeletedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), comment);
        send(contentEntityObject, board, event);
    }

    @Override
    public void userTransitionedCard(Card card, net.calriro.plugins.conf.flowboard.db.List fromList, net.calriro.plugins.conf.flowboard.db.List toList) {
        // Both page and board come from the destination list. A move between boards is therefore
        // reported on the target board's page.
        Board toBoard = toList.getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(toBoard);
        Event event = new CardTransitionedEvent(i18nResolver, contentEntityObject, card, getNotifiableUsersForUserAction(card), fromList, toList);
        send(contentEntityObject, toBoard, event);
    }

    @Override
    public void cardIsDueSoon(Card card) {
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        // Background path: the actor is not added and the notify-actor option is not applied; see
        // getNotifiableUsersForBackgroundJob.
        Iterable<ArtemisUser> watchers = getNotifiableUsersForBackgroundJob(card);
        Event event = new CardDueSoonEvent(i18nResolver, contentEntityObject, card, watchers);
        send(contentEntityObject, board, event);
    }

    @Override
    public void cardIsOverdue(Card card) {
        Board board = card.getList().getBoard();
        ContentEntityObject contentEntityObject = getContentEntityObject(board);
        Iterable<ArtemisUser> watchers = getNotifiableUsersForBackgroundJob(card);
        Event event = new CardOverdueEvent(i18nResolver, contentEntityObject, card, watchers);
        send(contentEntityObject, board, event);
    }

    /**
     * Every event method calls this before send. A missing page therefore throws back to the
     * caller synchronously, and no task is submitted.
     */
    private ContentEntityObject getContentEntityObject(Board board) {
        long pageId = board.getPageId();

        ContentEntityObject contentEntityObject = contentEntityManager.getById(pageId);
        // Thrown when getById finds nothing for the board's page id.
        if (contentEntityObject == null) {
            throw new RuntimeException("Content entity object with id " + pageId + " not found");
        } else {
            return contentEntityObject;
        }
    }

    /**
     * Public form with nothing suppressed: assignees plus actor, minus the actor when notify-actor
     * is off.
     */
    @Override
    public Iterable<ArtemisUser> getNotifiableUsersForUserAction(Card card) {
        return getNotifiableUsersForUserAction(card, Lists.newArrayList());
    }

    private Iterable<ArtemisUser> getNotifiableUsersForUserAction(Card card, List<ArtemisUser> omitNotifyUsers) {
        // Each assignee's user id is resolved to an ArtemisUser through usersService, one lookup
        // per assignee.
        Stream<ArtemisUser> assigneeStream = Arrays.stream(card.getAssignees()).map(Assignee::getUserId).map(usersService::getArtemisUser);
        // The actor is appended, then distinct() drops repeats by equals. Example: assignees A and
        // B with actor A gives [A, B]; with notify-actor off and B suppressed, both are then
        // removed and the result is empty.
        return getNotifiableUsersForUserAction(Stream.concat(assigneeStream, Stream.of(usersService.getArtemisUser())).distinct().collect(Collectors.toList()), omitNotifyUsers);
    }

    private Iterable<ArtemisUser> getNotifiableUsersForUserAction(List<ArtemisUser> allUsers) {
        return getNotifiableUsersForUserAction(allUsers, Lists.newArrayList());
    }

    /**
     * Filters by unique user id rather than by object identity. The returned list keeps the order
     * of allUsers.
     */
    private Iterable<ArtemisUser> getNotifiableUsersForUserAction(List<ArtemisUser> allUsers, List<ArtemisUser> omitUsers) {
        Configuration configuration = configurationService.get();
        // The omit set holds the actor's id only when the notify-actor option is false, plus the
        // id of every user passed to be omitted. Duplicates fold away in the set.
        Set<String> omitUserIds = Stream.concat(
                !configuration.getOptionNotifyActor() ? Stream.of(usersService.getArtemisUser().getUniqueUserId()) : Stream.empty(),
                omitUsers.stream().map(ArtemisUser::getUniqueUserId)
        ).collect(Collectors.toSet());
        return allUsers.stream().filter(user -> !omitUserIds.contains(user.getUniqueUserId())).collect(Collectors.toList());
    }

    /**
     * Recipients for scheduled due-soon and overdue checks, where there is no meaningful actor to
     * add or exclude.
     */
    private Iterable<ArtemisUser> getNotifiableUsersForBackgroundJob(Card card) {
        Configuration configuration = configurationService.get();
        String creatorId = card.getCreatorId();

        Assignee[] assignees = card.getAssignees();
        // Falls back to the creator only when all three hold: the card has no assignees, the
        // option is on, and a creator id is recorded.
        if (assignees.length == 0 && configuration.getOptionNotifyCreatorWhenNoAssignees() && creatorId != null) {
            return ImmutableList.of(usersService.getArtemisUser(creatorId));
        }

        // When there are no assignees and the fallback does not apply, this is an empty list, so
        // the event has no recipients.
        return Arrays.stream(assignees).map(Assignee::getUserId).map(usersService::getArtemisUser).collect(Collectors.toList());
    }

    /**
     * Catches Throwable, Errors included, so a failure in one notifier is logged and never ends
     * the pool task early.
     */
    private void send(SingleEventNotifier notifier, EventContext context) {
        try {
            notifier.send(context);
        } catch (Throwable t) {
            log.warn("Failed to send notification using the {} notifier", notifier.getName(), t);
        }
    }

}
