package net.calriro.plugins.conf.easyform.db;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Plugin configuration.
 * 
 * Stored in a single database row.
 */
public class Configuration {
    /**
     * Quoting style for database identifiers.
     */
    public enum DbIdentifierDelimiter {
        /**
         * The setting is stored as the constant's name string in dbIdentifierDelimiter, not as the
         * enum. A string matching no constant can be saved and read back.
         */
        DOUBLE_QUOTE, BACK_QUOTE, SQUARE_BRACKETS, NONE
    }

    /**
     * Prohibit administrators from deleting submissions.
     */
    private boolean prohibitReportDeleteSubmissions = false;
    
    /**
     * These initial values are the defaults for a new configuration, and create() stores them as
     * the first row. On loading JSON, a property missing from the stored JSON keeps its initial
     * value here.
     */
    private boolean notifyWorkboxEditors = true;

    private boolean notifyWorkboxUsers = false;

    private String notifyWorkboxUsersList = "";
    
    private boolean notifyEmailIncludeData = false;

    private boolean notifyEmailRespondent = false;

    private boolean notifyEmailEditors = false;

    private boolean notifyEmailUsers = false;

    private String notifyEmailUsersList = "";
    
    private boolean allowFormNotificationConfiguration = false;

    private boolean notifySpecificEmails = false;

    private String notifySpecificEmailsList = "";

    private String notifyWebhookUrl = "";

    /**
     * Defaults to "DOUBLE_QUOTE". loadParameters replaces it with the escaped form value, or ""
     * when the form sends none.
     */
    private String dbIdentifierDelimiter = DbIdentifierDelimiter.DOUBLE_QUOTE.name();

    /**
     * Enable or disable the smart regex validation checks
     */

    private boolean isRegexValidationEnabled = true;

    
    /**
     * URL of the HipChat host, including protocol and port.
     */
    private String notifyHipChatServer = "";
    
    /**
     * The room token used for sending a notification to a single room.
     */
    private String notifyHipChatRoomToken = ""; 

    /**
     * Should admin users, be prohibited from deleting submission entries?
     * 
     * @return True if report delete for submissions entries is prohibited.
     */
    public boolean isProhibitReportDeleteSubmissions() {
        return prohibitReportDeleteSubmissions;
    }

    /**
     * Set the prohibit report delete submissions.
     * 
     * @param prohibitReportDeleteSubmissions True to prohibit report delete for submissions entries.
     */
    public void setProhibitReportDeleteSubmissions(boolean prohibitReportDeleteSubmissions) {
        this.prohibitReportDeleteSubmissions = prohibitReportDeleteSubmissions;
    }

    /**
     * Is smart regex validation of inputs & tests enabled.
     * 
     * @return True if smart regex validation is enabled
     */
    public boolean isRegexValidationEnabled() {
        return isRegexValidationEnabled;
    }
    /**
     * Enable or disable smart regex validation of inputs & tests
     * 
     * @param regexEnabled True to enable smart regex validation
     */
    public void setRegexValidationEnabled(boolean regexEnabled) {
        this.isRegexValidationEnabled = regexEnabled;
    }   
    
    public boolean getNotifyWorkboxEditors() {
        return notifyWorkboxEditors;
    }

    public void setNotifyWorkboxEditors(boolean notifyWorkboxEditors) {
        this.notifyWorkboxEditors = notifyWorkboxEditors;
    }

    public boolean getNotifyWorkboxUsers() {
        return notifyWorkboxUsers;
    }

    public void setNotifyWorkboxUsers(boolean notifyWorkboxUsers) {
        this.notifyWorkboxUsers = notifyWorkboxUsers;
    }

    public void setNotifyWorkboxUsersList(String notifyWorkboxUsersList) {
        this.notifyWorkboxUsersList = notifyWorkboxUsersList;
    }
    public String getNotifyWorkboxUsersList() {
        return notifyWorkboxUsersList;
    }

    public boolean getNotifyEmailIncludeData() {
        return notifyEmailIncludeData;
    }

    public void setNotifyEmailIncludeData(boolean notifyEmailIncludeData) {
        this.notifyEmailIncludeData = notifyEmailIncludeData;
    }

    public boolean isNotifyEmailRespondent() {
        return notifyEmailRespondent;
    }

    public void setNotifyEmailRespondent(boolean notifyEmailRespondent) {
        this.notifyEmailRespondent = notifyEmailRespondent;
    }

    public boolean getNotifyEmailEditors() {
        return notifyEmailEditors;
    }

    public void setNotifyEmailEditors(boolean notifyEmailEditors) {
        this.notifyEmailEditors = notifyEmailEditors;
    }

    public boolean getNotifyEmailUsers() {
        return notifyEmailUsers;
    }

    public void setNotifyEmailUsers(boolean notifyEmailUsers) {
        this.notifyEmailUsers = notifyEmailUsers;
    }

    public void setNotifyEmailUsersList(String notifyEmailUsersList) {
        this.notifyEmailUsersList = notifyEmailUsersList;
    }
    public String getNotifyEmailUsersList() {
        return notifyEmailUsersList;
    }
        
    public boolean isNotifySpecificEmails() {
        return notifySpecificEmails;
    }

    public void setNotifySpecificEmails(boolean notifySpecificEmails) {
        this.notifySpecificEmails = notifySpecificEmails;
    }

    public String getNotifySpecificEmailsList() {
        return notifySpecificEmailsList;
    }

    public void setNotifySpecificEmailsList(String notifySpecificEmailsList) {
        this.notifySpecificEmailsList = notifySpecificEmailsList;
    }

    public String getNotifyWebhookUrl() {
        return notifyWebhookUrl;
    }

    public void setNotifyWebhookUrl(String notifyWebhookUrl) {
        this.notifyWebhookUrl = notifyWebhookUrl;
    }

    public String getDbIdentifierDelimiter() {
        return dbIdentifierDelimiter;
    }

    public void setDbIdentifierDelimiter(String delimiter) {
        dbIdentifierDelimiter = delimiter;
    }
    
    public boolean isAllowFormNotificationConfiguration() {
        return allowFormNotificationConfiguration;
    }

    public void setAllowFormNotificationConfiguration(boolean allowFormNotificationConfiguration) {
        this.allowFormNotificationConfiguration = allowFormNotificationConfiguration;
    }
    
    /**
     * The HipChat values are not touched by loadParameters, so saving from the configuration page
     * leaves them as they were.
     */
    public String getNotifyHipChatServer() {
        return notifyHipChatServer;
    }
    public void setNotifyHipChatServer(String url) {
        this.notifyHipChatServer = url;
    }

    public String getNotifyHipChatRoomToken() {
        return notifyHipChatRoomToken;
    }
    public void setNotifyHipChatRoomToken(String token) {
        this.notifyHipChatRoomToken = token;
    }  

    /**
     * Update configuration with values from configuration page.
     * 
     * @param parameters Configuration parameters, from web page.
     */
    public void loadParameters(@SuppressWarnings("rawtypes") Map parameters) {
        // Any checkbox key absent from parameters becomes false. A partial parameter map therefore
        // clears the settings it omits, including notifyWorkboxEditors, whose default is true.
        setProhibitReportDeleteSubmissions(getBoolean(parameters, "prohibit-report-delete-submissions"));
        
        setNotifyWorkboxEditors(getBoolean(parameters, "notify-workbox-editors"));
        setNotifyWorkboxUsers(getBoolean(parameters, "notify-workbox-users"));
        // String values are HTML-escaped before they are stored. For example "a&b" is kept as
        // "a&amp;b", and getters return the escaped text.
        setNotifyWorkboxUsersList(getSafeString(parameters, "notify-workbox-users-list"));
        setNotifyEmailIncludeData(getBoolean(parameters, "notify-email-include-data"));
        setNotifyEmailRespondent(getBoolean(parameters, "notify-email-respondent"));
        setNotifyEmailEditors(getBoolean(parameters, "notify-email-editors"));
        setNotifyEmailUsers(getBoolean(parameters, "notify-email-users"));
        setNotifyEmailUsersList(getSafeString(parameters, "notify-email-users-list"));
        setAllowFormNotificationConfiguration(getBoolean(parameters, "allow-form-notification-configuration"));
        setNotifySpecificEmails(getBoolean(parameters, "notify-specific-emails"));
        setNotifySpecificEmailsList(getSafeString(parameters, "notify-specific-emails-list"));
        setNotifyWebhookUrl(getSafeString(parameters, "notify-webhook-url"));
        
        // A missing value stores "", which matches no DbIdentifierDelimiter name.
        setDbIdentifierDelimiter(getSafeString(parameters, "db-identifier-delimiter"));

        setRegexValidationEnabled(getBoolean(parameters, "enable-regex-validation"));        
    }

    /**
     * Convert this configuration to a JSON descriptor for storing in database.
     * 
     * @return JSON serialized configuration.
     */
    public String toDescriptor() {
        // Serialization goes through the bean getters, so every getter pair becomes a JSON
        // property, including the HipChat room token.
        StringWriter out = new StringWriter();
        ObjectMapper om = new ObjectMapper();
        try {
            om.writeValue(out, this);
        } catch (IOException e) {
            // Checked IOException is rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }
        return out.toString();
    }

    /**
     * Load configuration from JSON describing this configuration.
     * 
     * @param descriptor JSON descriptor for configuration.
     * 
     * @return De-serialized configuration.
     */
    public static Configuration fromDescriptor(String descriptor) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson rejects unknown properties by default. Renaming or removing a getter/setter
            // pair makes previously stored descriptors fail here with a RuntimeException.
            return mapper.readValue(descriptor, Configuration.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get raw parameter string.
     * 
     * Internal use helper - doesn't do default or error handling.
     * 
     * @param parameters Parameter map.
     * 
     * @param key        The key to lookup in the parameters.
     * 
     * @return String parameter value for key, or null.
     */
    private static String getParameter(@SuppressWarnings("rawtypes") Map parameters, String key) {
        String value = null;
        // The cast expects servlet-style String[] values, so a plain String value throws
        // ClassCastException. Only the first value is used, and a null or empty array gives null.
        String[] values = (String[]) parameters.get(key);
        if (values != null && values.length > 0) {
            value = values[0];
        }
        return value;
    }

    /**
     * Get a boolean parameter from an HTML form field.
     * 
     * Treats empty or missing value as false. So returned value is "checked" state of
     * checkbox.
     * 
     * @param parameters Configuration parameters.
     * 
     * @param key        The key to find in the parameter map.
     * 
     * @return Parsed value for parameter - or default.
     */
    private static boolean getBoolean(@SuppressWarnings("rawtypes") Map parameters, String key) {
        // Only a case-insensitive "true" gives true. Null, "" and "on" are all false, so
        // checkboxes must submit the value "true".
        return Boolean.parseBoolean(getParameter(parameters, key));
    }

    /**
     * Get a string parameter from an HTML form field.
     * 
     * Escapes any special characters to avoid cross-site scripting vulnerabilities.
     * 
     * @param parameters Configuration parameters.
     * 
     * @param key        The key to find in the parameter map.
     * 
     * @return Parsed string value for parameter - or default.
     */
    private static String getSafeString(@SuppressWarnings("rawtypes") Map parameters, String key) {
        String value = getParameter(parameters, key);
        // Null becomes "", so string settings are never null after loadParameters.
        return StringEscapeUtils.escapeHtml4(value != null ? value : "");
    }
}
