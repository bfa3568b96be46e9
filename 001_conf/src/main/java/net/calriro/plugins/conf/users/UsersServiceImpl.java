/*
 * Implements the user service on Confluence's thread-local current user, UserAccessor, SAL
 * UserManager and LocaleManager. Unique ids are wrapped in a UserKey before lookup. Calls chain:
 * getArtemisUser() goes to getArtemisUser(User), and getUserProfile(User) goes through
 * getUserUniqueId to getUserProfile(String). A failed lookup becomes null, "Unknown", an empty key
 * or a default avatar path, depending on the method, while the validate methods turn it into a
 * localized exception. The four collaborators are set only in the constructor.
 */
package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleInfo;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;

import java.net.URI;
import java.util.Locale;

public class UsersServiceImpl implements UsersService
{
    /**
     * Returned by getUserFullNameByUniqueId when no user matches the key.
     */
    private static final String UNKNOWN_USER_NAME = "Unknown";
    private UserManager userManager;
    private UserAccessor userAccessor;
    private LocaleManager localeManager;
    private I18nResolver i18nResolver;

    public UsersServiceImpl(UserManager userManager, UserAccessor userAccessor,
                            LocaleManager localeManager, I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.localeManager = localeManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public User getUser() {
        // Null when nobody is authenticated on this thread; isCurrentUserAnonymous and
        // getArtemisUser() depend on that.
        return AuthenticatedUserThreadLocal.get();
    }

    @Override
    public User getUserByName(String userName) {
        return userAccessor.getUserByName(userName);
    }

    @Override
    public User getUserByUniqueId(String uniqueUserId) {
        return userAccessor.getUserByKey(new UserKey(uniqueUserId));
    }


    @Override
    public String getUserFullNameByUniqueId(String uniqueUserId) {
        User user = getUserByUniqueId(uniqueUserId);
        if (user != null) {
            return user.getFullName();
        }

        // Falls back to UNKNOWN_USER_NAME instead of null when the key matches no user.
        return UNKNOWN_USER_NAME;
    }

    @Override
    public TimeZone getUserTimeZone(User user) {
        return userAccessor.getConfluenceUserPreferences(user).getTimeZone();
    }

    @Override
    public Locale getUserLocale() {
        // Uses the current thread's user, so with nobody signed in the locale manager is passed
        // null.
        final User appUser = getUser();

        LocaleInfo localeInfo = localeManager.getLocaleInfo(appUser);
        return localeInfo.getSelectedLocale();
    }

    @Override
    public Locale getUserLocale(User user) {
        return localeManager.getLocale(user);
    }

    @Override
    public String getUserProfileUrl(User user) {
        // Base URL plus "/display/~" plus the login name, e.g. name "jo" gives
        // "<base>/display/~jo".
        final String profilePage =  GeneralUtil.getGlobalSettings().getBaseUrl() + "/display/~" + user.getName();
        return profilePage;
    }

    @Override
    public String  getUserAvatarUrl(User user) {
        // Goes through the user's key to the SAL profile. A missing picture URI yields the bundled
        // default SVG path, which, unlike the profile URL, carries no base URL.
        URI uri = getUserProfile(user).getProfilePictureUri();
        return uri == null ? "/images/icons/profilepics/default.svg" : uri.toString();
    }

    @Override
    public String getUserUniqueId(User user) {
        // The cast requires a ConfluenceUser; any other User implementation fails with
        // ClassCastException.
        ConfluenceUser confluenceUser = (ConfluenceUser) user;
        return confluenceUser.getKey().getStringValue();
    }

    @Override
    public ArtemisUser getArtemisUser() {
        return getArtemisUser(getUser());
    }

    @Override
    public ArtemisUser getArtemisUser(User user) {
        // Null in, null out, so getArtemisUser() gives null for anonymous requests and
        // getArtemisUser(String) gives null for unknown keys.
        if (user == null) {
            return null;
        } else {
            return new ArtemisUser(user, this);
        }
    }

    @Override
    public ArtemisUser getArtemisUser(String uniqueUserId) {
        return getArtemisUser(getUserByUniqueId(uniqueUserId));
    }

    @Override
    public UserProfile getUserProfile(User user) {
        return getUserProfile(getUserUniqueId(user));
    }

    @Override
    public UserProfile getUserProfile(String userUniqueId) {
        // A null id short-circuits to null instead of being wrapped in a UserKey.
        if (userUniqueId == null) {
            return null;
        }

        return userManager.getUserProfile(new UserKey(userUniqueId));
    }

    @Override
    public boolean isCurrentUserAnonymous() {
        return getUser() == null;
    }

    @Override
    public boolean isCurrentUserAdmin() {
        // An anonymous request is never admin; otherwise the signed-in user's key is checked
        // through SAL.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        boolean isAdmin = false;
        if (currentUser != null) {
            isAdmin = userManager.isAdmin(currentUser.getKey());
        }
        return isAdmin;
    }

    @Override
    public ArtemisUser validateUserId(String userId) throws UserNotFoundByIdException {
        User user;
        // The assignment inside the condition runs only for a non-null id, so a null id goes
        // straight to the exception.
        if (userId != null && (user = getUserByUniqueId(userId)) != null) {
            return new ArtemisUser(user, this);
        }

        // The message language follows the current user, not the user being looked up.
        final Locale locale = getUserLocale();
        throw new UserNotFoundByIdException(i18nResolver, locale, userId);
    }

    @Override
    public ArtemisUser validateUserName(String userName) throws UserNotFoundByNameException {
        User user;
        if (userName != null && (user = getUserByName(userName)) != null) {
            return new ArtemisUser(user, this);
        }

        final Locale locale = getUserLocale();
        throw new UserNotFoundByNameException(i18nResolver, locale, userName);
    }

    @Override
    public String getUserKey(String userName) {
        // Looks up by user name through SAL; an unknown name gives an empty string rather than
        // null.
        UserProfile userProfile = userManager.getUserProfile(userName);
        return userProfile != null ? userProfile.getUserKey().getStringValue(): "";

    }

    @Override
    public User getUserByNameOrKey(String nameOrKey) {
        // The name is tried first, and only if no user has it is the same string treated as a key.
        // A string that is one user's name and another user's key therefore resolves to the user
        // with that name.
        User user = getUserByName(nameOrKey);
        if (user == null) {
            user = userAccessor.getUserByKey(new UserKey(nameOrKey));
        }
        return user;
    }
}
