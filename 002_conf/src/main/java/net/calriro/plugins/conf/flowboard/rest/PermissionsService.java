/*
 * Declares yes-or-no permission checks keyed by entity ID: pages by long ID and board, list, card
 * and related entities by int ID. Reading, writing, comment editing and writing archived lists or
 * cards are checked separately, and one flag reports read-only access mode.
 */
package net.calriro.plugins.conf.flowboard.rest;

public interface PermissionsService {

    boolean userCanReadPage(long id);

    boolean userCanWritePage(long id);

    boolean userCanReadBoard(int id);

    boolean userCanReadList(int id);

    boolean userCanReadActivity(int id);

    boolean userCanReadCard(int id);

    boolean userCanReadCardLink(int id);

    boolean userCanReadCardChecklist(int id);

    boolean userCanReadCardChecklistItem(int id);

    boolean userCanReadCardComment(int id);

    boolean userCanWriteBoard(int id);

    boolean userCanWriteList(int id);

    boolean userCanWriteArchivedList(int id);

    boolean userCanWriteActivity(int id);

    boolean userCanWriteCard(int id);

    boolean userCanWriteArchivedCard(int id);

    boolean userCanWriteCardLink(int id);

    boolean userCanWriteCardChecklist(int id);

    boolean userCanWriteCardChecklistItem(int id);

    boolean userCanWriteCardComment(int id);

    boolean userCanEditCardComment(int id);

    boolean isReadOnlyAccessModeEnabled();
}
