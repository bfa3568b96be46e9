/*
 * Declares lookups of the signed-in user or of a user by name, key or unique id, together with
 * that user's locale, time zone, profile and avatar URLs, and anonymous or admin checks. It also
 * declares two checked exceptions whose messages come from a localized text key, with the missing
 * id or name as the argument.
 */
package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;

import java.io.Serializable;
import java.util.Locale;

public interface UsersService
{
    User getUser();
    User getUserByName(String userName);
    String getUserKey(String userName);
    User getUserByNameOrKey(String userNameOrKey);
    String getUserFullNameByUniqueId(String uniqueUserId);
    User getUserByUniqueId(String uniqueUserId);
    String getUserUniqueId(User user);
    TimeZone getUserTimeZone(User user);
    Locale getUserLocale();
    Locale getUserLocale(User user);
    String getUserProfileUrl(User user);
    String getUserAvatarUrl(User user);
    ArtemisUser getArtemisUser();
    ArtemisUser getArtemisUser(User user);
    ArtemisUser getArtemisUser(String uniqueUserId);
    UserProfile getUserProfile(User user);
    UserProfile getUserProfile(String userUniqueId);
    boolean isCurrentUserAnonymous();
    boolean isCurrentUserAdmin();

    /**
     * In UsersServiceImpl both validate methods either return a wrapper for an existing user or
     * throw the matching exception below, including when the argument is null.
     */
    ArtemisUser validateUserId(String userId) throws UserNotFoundByIdException;
    ArtemisUser validateUserName(String userName) throws UserNotFoundByNameException;


    class UserNotFoundByIdException extends Exception {
        /**
         * The message is resolved once, at construction, in the locale given; the id is the single
         * format argument.
         */
        public UserNotFoundByIdException(I18nResolver i18nResolver, Locale locale, String userId) {
            super(i18nResolver.getText(locale, "fb.users.error.user-not-found-id", new Serializable[]{userId}));
        }
    }

    class UserNotFoundByNameException extends Exception {
        public UserNotFoundByNameException(I18nResolver i18nResolver, Locale locale, String userName) {
            super(i18nResolver.getText(locale, "fb.users.error.user-not-found-name", new Serializable[]{userName}));
        }
    }
}
