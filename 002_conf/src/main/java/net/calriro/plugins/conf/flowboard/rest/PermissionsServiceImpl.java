/*
 * Answers whether the current user may read or write Confluence pages and the board, list,
 * activity, card, link, checklist, checklist item and comment records tied to them. Each entity
 * check loads the record and walks up its parents (checklist item, checklist, card, list, board)
 * to the board's page id, then asks Confluence's PermissionManager for VIEW or EDIT on that page;
 * a missing record or parent at any step yields false. A "super power" shortcut grants access with
 * no lookup when the configuration does not require the permission or the current user is an
 * admin. Entity write checks first refuse everything while read-only access mode is on.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;

import net.calriro.plugins.conf.flowboard.db.ActivitiesService;
import net.calriro.plugins.conf.flowboard.db.Activity;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItemsService;
import net.calriro.plugins.conf.flowboard.db.CardChecklistsService;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.CardCommentsService;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.db.CardLinksService;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.db.List;
import net.calriro.plugins.conf.flowboard.db.ListsService;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class PermissionsServiceImpl implements PermissionsService
{
    private final Logger log = LoggerFactory.getLogger( getClass() );

    private final UsersService usersService;
    private final BoardsService boardsService;
    private final ListsService listsService;
    private final ActivitiesService activitiesService;
    private final CardsService cardsService;
    private final CardLinksService cardLinksService;
    private final CardChecklistsService cardChecklistsService;
    private final CardChecklistItemsService cardChecklistItemsService;
    private final CardCommentsService cardCommentsService;
    private final PermissionManager permissionManager;
    private final ContentEntityManager contentEntityManager;
    private final ConfigurationService configurationService;
    private final AccessModeCompatService accessModeCompatService;

    public PermissionsServiceImpl(
        UsersService usersService,
        BoardsService boardsService, ListsService listsService, ActivitiesService activitiesService,
        CardsService cardsService, CardLinksService cardLinksService,
        CardChecklistsService cardChecklistsService, CardChecklistItemsService cardChecklistItemsService,
        CardCommentsService cardCommentsService, PermissionManager permissionManager,
        @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
        AccessModeCompatService accessModeCompatService,
        ConfigurationService configurationService
    )
    {
        this.usersService = usersService;
        this.boardsService = boardsService;
        this.listsService = listsService;
        this.activitiesService = activitiesService;
        this.cardsService = cardsService;
        this.cardLinksService = cardLinksService;
        this.cardChecklistsService = cardChecklistsService;
        this.cardChecklistItemsService = cardChecklistItemsService;
        this.cardCommentsService = cardCommentsService;

        this.permissionManager = permissionManager;
        this.contentEntityManager = contentEntityManager;
        this.accessModeCompatService = accessModeCompatService;

        this.configurationService = configurationService;
    }

    /**
     * Evaluates the read shortcut once and passes it in, so canRead only loads the page when the
     * shortcut is false.
     */
    @Override
    public boolean userCanReadPage( long pageId ) {
        return canRead( pageId, hasReadSuperPower() );
    }

    @Override
    public boolean userCanWritePage( long pageId ) {
        // Same pattern as userCanReadPage, using the write shortcut and the EDIT permission.
        return canWrite( pageId, hasWriteSuperPower() );
    }

    @Override
    public boolean userCanReadBoard( int boardId ) {
        // The shortcut runs before any lookup, so when it holds, access is granted even for a
        // board id that does not exist.
        if( hasReadSuperPower() )
        {
            return true;
        }

        Board board = boardsService.find( boardId );
        // The shortcut is already known to be false here, so false is passed and canRead goes
        // straight to the page permission.
        return board != null && canRead( board.getPageId(), false );
    }

    @Override
    public boolean userCanReadList( int listId ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        // The second argument is the includeArchived flag that doUserCanWriteList forwards; read
        // checks always pass false.
        List list = listsService.find( listId, false );
        if( list == null )
        {
            return false;
        }
        Board board = list.getBoard();
        return board != null && canRead( board.getPageId(), false );
    }

    @Override
    public boolean userCanReadActivity( int activityId ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        Activity activity = activitiesService.find( activityId );
        if( activity == null )
        {
            return false;
        }
        Board board = activity.getBoard();
        return board != null && canRead( board.getPageId(), false );
    }

    @Override
    public boolean userCanReadCard( int cardId ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        // Like lists, cards are looked up with includeArchived false for reads, and the chain
        // card, list, board must be complete or the result is false.
        Card card = cardsService.find( cardId, false );
        if( card == null )
        {
            return false;
        }
        List list = card.getList();
        if( list == null )
        {
            return false;
        }
        Board board = list.getBoard();
        return board != null && canRead( board.getPageId(), false );
    }

    @Override
    public boolean userCanReadCardLink( int cardLinkId ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        // Links, checklists and comments resolve their owning card and leave the rest of the chain
        // to doUserCanReadCard.
        CardLink cardLink = cardLinksService.find( cardLinkId );
        if( cardLink == null )
        {
            return false;
        }
        Card card = cardLink.getCard();
        return doUserCanReadCard( card );
    }

    @Override
    public boolean userCanReadCardChecklist( int cardChecklistId ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        CardChecklist cardChecklist = cardChecklistsService.find( cardChecklistId );
        if( cardChecklist == null )
        {
            return false;
        }
        Card card = cardChecklist.getCard();
        return doUserCanReadCard( card );
    }

    @Override
    public boolean userCanReadCardChecklistItem( int cardChecklistItemId ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        CardChecklistItem cardChecklistItem = cardChecklistItemsService.find( cardChecklistItemId );
        if( cardChecklistItem == null )
        {
            return false;
        }
        // A checklist item is one level further from the card, so its checklist must exist before
        // the card can be resolved.
        CardChecklist cardChecklist = cardChecklistItem.getCardChecklist();
        if( cardChecklist == null )
        {
            return false;
        }
        Card card = cardChecklist.getCard();
        return doUserCanReadCard( card );
    }

    @Override
    public boolean userCanReadCardComment( int cardCommentId ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        CardComment cardComment = cardCommentsService.find( cardCommentId );
        if( cardComment == null )
        {
            return false;
        }
        Card card = cardComment.getCard();
        return doUserCanReadCard( card );
    }

    /**
     * Works on a card that is already loaded, which can be null when the child record has no card;
     * null gives false.
     */
    private boolean doUserCanReadCard( Card card ) {
        if( hasReadSuperPower() )
        {
            return true;
        }

        if( card == null )
        {
            return false;
        }
        List list = card.getList();
        if( list == null )
        {
            return false;
        }
        Board board = list.getBoard();
        return board != null && canRead( board.getPageId(), false );
    }

    @Override
    public boolean userCanWriteBoard( int boardId ) {
        // Read-only access mode is checked before the write shortcut, so admins are refused too
        // while it is on.
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        Board board = boardsService.find( boardId );
        return board != null && canWrite( board.getPageId(), false );
    }

    @Override
    public boolean userCanWriteList( int listId ) {
        return doUserCanWriteList( listId, false );
    }

    @Override
    public boolean userCanWriteArchivedList( int listId ) {
        // Differs from userCanWriteList only in asking the list lookup to include archived lists.
        return doUserCanWriteList( listId, true );
    }

    /**
     * Shared body of both list write checks; includeArchived goes straight to the lookup, so an
     * archived list is found only on the archived path.
     */
    private boolean doUserCanWriteList( int listId, boolean includeArchived ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        List list = listsService.find( listId, includeArchived );
        if( list == null )
        {
            return false;
        }
        Board board = list.getBoard();
        return board != null && canWrite( board.getPageId(), false );
    }

    @Override
    public boolean userCanWriteActivity( int activityId ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        Activity activity = activitiesService.find( activityId );
        if( activity == null )
        {
            return false;
        }
        Board board = activity.getBoard();
        return board != null && canWrite( board.getPageId(), false );
    }

    @Override
    public boolean userCanWriteCard( int cardId ) {
        return doUserCanWriteCard( cardId, false );
    }

    @Override
    public boolean userCanWriteArchivedCard( int cardId ) {
        return doUserCanWriteCard( cardId, true );
    }

    /**
     * Card counterpart of doUserCanWriteList: read-only mode, then the shortcut, then card, list,
     * board and EDIT on the page.
     */
    private boolean doUserCanWriteCard( int cardId, boolean includeArchived ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        Card card = cardsService.find( cardId, includeArchived );
        if( card == null )
        {
            return false;
        }
        List list = card.getList();
        if( list == null )
        {
            return false;
        }
        Board board = list.getBoard();
        return board != null && canWrite( board.getPageId(), false );
    }

    /**
     * Overload for child records that already hold a Card; it repeats the read-only and shortcut
     * checks so callers can rely on it alone.
     */
    private boolean doUserCanWriteCard( Card card ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        if( card == null )
        {
            return false;
        }
        List list = card.getList();
        if( list == null )
        {
            return false;
        }
        Board board = list.getBoard();
        return board != null && canWrite( board.getPageId(), false );
    }

    @Override
    public boolean userCanWriteCardLink( int cardLinkId ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        CardLink cardLink = cardLinksService.find( cardLinkId );
        if( cardLink == null )
        {
            return false;
        }
        Card card = cardLink.getCard();
        return doUserCanWriteCard( card );
    }

    @Override
    public boolean userCanWriteCardChecklist( int cardChecklistId ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        CardChecklist cardChecklist = cardChecklistsService.find( cardChecklistId );
        if( cardChecklist == null )
        {
            return false;
        }
        Card card = cardChecklist.getCard();
        return doUserCanWriteCard( card );
    }

    @Override
    public boolean userCanWriteCardChecklistItem( int cardChecklistItemId ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        CardChecklistItem cardChecklistItem = cardChecklistItemsService.find( cardChecklistItemId );
        if( cardChecklistItem == null )
        {
            return false;
        }
        CardChecklist cardChecklist = cardChecklistItem.getCardChecklist();
        if( cardChecklist == null )
        {
            return false;
        }
        Card card = cardChecklist.getCard();
        return doUserCanWriteCard( card );
    }

    /**
     * With the write shortcut any comment may be written; otherwise the current user must be the
     * comment's author and may also write its card.
     */
    @Override
    public boolean userCanWriteCardComment( int cardCommentId ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        if( hasWriteSuperPower() )
        {
            return true;
        }

        CardComment cardComment = cardCommentsService.find( cardCommentId );
        if( cardComment == null )
        {
            return false;
        }
        // A comment with no author id, or a request with no current user, is refused before the
        // ids are compared.
        String authorId = cardComment.getAuthorId();
        if( authorId == null )
        {
            return false;
        }
        ArtemisUser user = usersService.getArtemisUser();
        if( user == null )
        {
            return false;
        }
        String userId = user.getUniqueUserId();
        if( !authorId.equals( userId ) )
        {
            return false;
        }

        Card card = cardComment.getCard();
        return doUserCanWriteCard( card );
    }
    
    /**
     * Unlike userCanWriteCardComment, authorship is checked before any shortcut, so even an admin
     * passes only for their own comments; doUserCanWriteCard can then still grant through the
     * shortcut.
     */
    @Override
    public boolean userCanEditCardComment( int cardCommentId ) {
        if( isReadOnlyAccessModeEnabled() )
        {
            return false;
        }

        CardComment cardComment = cardCommentsService.find( cardCommentId );
        if( cardComment == null )
        {
            return false;
        }
        String authorId = cardComment.getAuthorId();
        if( authorId == null )
        {
            return false;
        }
        ArtemisUser user = usersService.getArtemisUser();
        if( user == null )
        {
            return false;
        }
        String userId = user.getUniqueUserId();
        if( !authorId.equals( userId ) )
        {
            return false;
        }

        Card card = cardComment.getCard();
        return doUserCanWriteCard( card );
    }

    /**
     * With the flag false, access needs the page to exist and VIEW on it; e.g. a board whose page
     * id no longer resolves yields false.
     */
    private boolean canRead( long pageId, boolean hasReadSuperPower ) {
        if( hasReadSuperPower )
        {
            return true;
        }

        ContentEntityObject page = contentEntityManager.getById( pageId );
        return page != null && permissionManager.hasPermission( usersService.getUser(), Permission.VIEW, page );
    }

    /**
     * Configuration is read on every call, so a change to the read requirement applies to the next
     * check.
     */
    private boolean hasReadSuperPower() {
        if( !configurationService.get().getRequireReadPermission() )
        {
            return true;
        }

        if( usersService.isCurrentUserAdmin() )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Mirror of canRead that asks for Permission.EDIT instead of VIEW.
     */
    private boolean canWrite( long pageId, boolean hasWriteSuperPower ) {
        if( hasWriteSuperPower )
        {
            return true;
        }

        ContentEntityObject page = contentEntityManager.getById( pageId );
        return page != null && permissionManager.hasPermission( usersService.getUser(), Permission.EDIT, page );
    }

    /**
     * True when write permission is not required by configuration or the current user is an admin.
     */
    private boolean hasWriteSuperPower() {
        if( !configurationService.get().getRequireWritePermission() )
        {
            return true;
        }

        if( usersService.isCurrentUserAdmin() )
        {
            return true;
        }
        return false;
    }

    /**
     * Public so callers can test read-only mode on its own; every entity write check consults it
     * first.
     */
    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }
}
