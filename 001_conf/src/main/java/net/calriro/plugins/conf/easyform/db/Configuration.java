/*
 * Holds the plugin-wide settings for notifications, report submission deletion, regex validation,
 * group search size and database identifier quoting. loadParameters fills the settings from a map
 * of String arrays keyed by hyphenated names. toDescriptor and fromDescriptor turn the bean into a
 * JSON string and back through Jackson's getter/setter bean properties. New instances and JSON
 * that lacks a property both keep the field initialisers below as defaults.
 */
package net.calriro.plugins.conf.easyform.db;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Lets fromDescriptor read JSON with properties that have no matching setter instead of throwing,
 * so stored text with extra keys still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    /**
     * The delimiter field stores one of these constant names as a plain string, and nothing in
     * this class checks a stored value against them.
     */
    public enum DbIdentifierDelimiter {
        DOUBLE_QUOTE, BACK_QUOTE, SQUARE_BRACKETS, NONE
    }

    /**
     * These initialisers are what new Configuration().toDescriptor() writes and what
     * fromDescriptor keeps for any property missing from the JSON.
     */
    private boolean prohibitReportDeleteSubmissions = false;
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
     * Kept as text rather than the enum, so any string is accepted; through loadParameters an
     * absent key gives "" and not the DOUBLE_QUOTE default.
     */
    private String dbIdentifierDelimiter = DbIdentifierDelimiter.DOUBLE_QUOTE.name();
    /**
     * The is/set accessor pair exposes this to Jackson as the property "regexValidationEnabled",
     * not under the field's own name.
     */
    private boolean isRegexValidationEnabled = true;
    /**
     * loadParameters replaces this default of 200 with 0 when its key is absent.
     */
    private int maxGroupsInGroupSearchResults = 200;
    /**
     * loadParameters never sets the two HipChat fields, so they keep whatever value they already
     * had or got from the descriptor.
     */
    private String notifyHipChatServer = "";
    private String notifyHipChatRoomToken = "";

    public boolean isProhibitReportDeleteSubmissions() {
        return prohibitReportDeleteSubmissions;
    }

    public void setProhibitReportDeleteSubmissions(boolean prohibitReportDeleteSubmissions) {
        this.prohibitReportDeleteSubmissions = prohibitReportDeleteSubmissions;
    }

    public boolean isRegexValidationEnabled() {
        return isRegexValidationEnabled;
    }

    public void setRegexValidationEnabled(boolean regexValidationEnabled) {
        isRegexValidationEnabled = regexValidationEnabled;
    }

    public int getMaxGroupsInGroupSearchResults() {
        return maxGroupsInGroupSearchResults;
    }

    public void setMaxGroupsInGroupSearchResults(int maxGroupsInGroupSearchResults) {
        this.maxGroupsInGroupSearchResults = maxGroupsInGroupSearchResults;
    }

    /**
     * Jackson also treats a "get" prefix on a boolean as a getter, so this is serialized as
     * "notifyWorkboxEditors".
     */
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
        return this.notifyWorkboxUsersList;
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
        return this.notifyEmailUsersList;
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
        this.dbIdentifierDelimiter = delimiter;
    }

    public boolean isAllowFormNotificationConfiguration() {
        return allowFormNotificationConfiguration;
    }

    public void setAllowFormNotificationConfiguration(boolean allowFormNotificationConfiguration) {
        this.allowFormNotificationConfiguration = allowFormNotificationConfiguration;
    }

    public String getNotifyHipChatServer() {
        return notifyHipChatServer;
    }

    public void setNotifyHipChatServer(String notifyHipChatServer) {
        this.notifyHipChatServer = notifyHipChatServer;
    }

    public String getNotifyHipChatRoomToken() {
        return notifyHipChatRoomToken;
    }

    public void setNotifyHipChatRoomToken(String notifyHipChatRoomToken) {
        this.notifyHipChatRoomToken = notifyHipChatRoomToken;
    }

    /**
     * Overwrites each property it lists, so a key missing from the map resets the value: booleans
     * to false, strings to "", the group limit to 0. For example, a map without
     * "notify-workbox-editors" turns its default true into false. Each map value must be a String
     * array, because getParameter casts it.
     */
    @SuppressWarnings("rawtypes")
    public void loadParameters(Map parameters) {
        setProhibitReportDeleteSubmissions(getBoolean(parameters, "prohibit-report-delete-submissions"));
        setNotifyWorkboxEditors(getBoolean(parameters, "notify-workbox-editors"));
        setNotifyWorkboxUsers(getBoolean(parameters, "notify-workbox-users"));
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
        setDbIdentifierDelimiter(getSafeString(parameters, "db-identifier-delimiter"));
        setRegexValidationEnabled(getBoolean(parameters, "enable-regex-validation"));
        // A non-numeric value such as "abc" makes Integer.parseInt throw, after all the setters
        // above have already been applied.
        setMaxGroupsInGroupSearchResults(getSafeInteger(parameters, "max-groups-in-group-search-results"));
    }

    /**
     * Serializes through the public getters. The checked IOException is rethrown unchecked, so
     * callers see a RuntimeException.
     */
    public String toDescriptor() {
        StringWriter out = new StringWriter();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            objectMapper.writeValue(out, this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toString();
    }

    /**
     * Malformed JSON raises an IOException subclass, which is wrapped in a RuntimeException.
     * Properties the JSON leaves out keep their field defaults.
     */
    public static Configuration fromDescriptor(String descriptor) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(descriptor, Configuration.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("rawtypes")
    private static String getParameter(Map parameters, String key) {
        String value = null;
        String[] values = (String[]) parameters.get(key);
        if ((values != null) && (values.length > 0)) {
            value = values[0];
        }
        return value;
    }

    @SuppressWarnings("rawtypes")
    private static boolean getBoolean(Map parameters, String key) {
        // Only a case-insensitive "true" gives true. A null value and form values such as "on" or
        // "yes" all give false.
        return Boolean.parseBoolean(getParameter(parameters, key));
    }

    @SuppressWarnings("rawtypes")
    private static int getSafeInteger(Map parameters, String key) {
        String value = getParameter(parameters, key);
        return (value != null ? Integer.parseInt(value) : 0);
    }

    /**
     * An absent key gives "". Values are stored HTML-escaped, so "a&b" is kept as "a&amp;b", and
     * readers get the escaped form.
     */
    @SuppressWarnings("rawtypes")
    private static String getSafeString(Map parameters, String key) {
        String value = getParameter(parameters, key);
        return StringEscapeUtils.escapeHtml4((value != null ? value : ""));
    }

}
