/*
 * Holds one immutable set of board notification and permission settings. An instance comes from
 * one of three places: a request parameter map (fromParameters), a stored JSON descriptor
 * (fromDescriptor), or built-in defaults (createDescriptor for a new row, unlicensed when no
 * license is held). toDescriptor turns an instance back into the JSON text kept in the database.
 * Callers read the settings through the getters.
 */
package net.calriro.plugins.conf.flowboard.db;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON keys with no matching property are skipped instead of failing the parse, so a stored
 * descriptor carrying extra keys still loads.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Configuration {
	private final boolean eventCardAssigned;
	private final boolean eventCardUnassigned;
	private final boolean eventCardUpdated;
	private final boolean eventCardArchived;
	private final boolean eventCardUnarchived;
	private final boolean eventCardDeleted;
	private final boolean eventCardCommentCreated;
	private final boolean eventCardCommentDeleted;

	private final boolean eventCardDueSoon;
	private final boolean eventCardOverdue;

	private final boolean optionNotifyActor;
	private final boolean optionNotifyCreatorWhenNoAssignees;
	private final boolean optionNotificationAggregation;
	private final boolean notifyWorkbox;
	private final boolean notifyEmail;
	private final String notifySlackUrl;
	private final String notifyWebhookUrl;
	private final boolean requireReadPermission;
	private final boolean requireWritePermission;

	private Configuration() {
		this(true);
	}

	/**
	 * Every event and option flag follows licensed, with three exceptions: card-deleted and
	 * comment-deleted always start off, and both permission checks always start on. Both URLs
	 * start empty. So unlicensed() turns everything off except the two permission checks.
	 */
	private Configuration(boolean licensed) {
		eventCardAssigned = licensed;
		eventCardUnassigned = licensed;
		eventCardUpdated = licensed;
		eventCardArchived = licensed;
		eventCardUnarchived = licensed;
		eventCardDeleted = false;
		eventCardCommentCreated = licensed;
		eventCardCommentDeleted = false;
		eventCardDueSoon = licensed;
		eventCardOverdue = licensed;
		optionNotifyActor = licensed;
		optionNotifyCreatorWhenNoAssignees = licensed;
		optionNotificationAggregation = licensed;
		notifyWorkbox = licensed;
		notifyEmail = licensed;
		notifySlackUrl = "";
		notifyWebhookUrl = "";
		requireReadPermission = true;
		requireWritePermission = true;
	}

	/**
	 * Each setting is read by its hyphenated request key. A key that is absent, or whose value is
	 * not "true" (case ignored), yields false, so a setting left out of the request is switched
	 * off.
	 */
	private Configuration(Map<String, ?> parameters) {
		eventCardAssigned = getBoolean(parameters, "event-card-assigned");
		eventCardUnassigned = getBoolean(parameters, "event-card-unassigned");
		eventCardUpdated = getBoolean(parameters, "event-card-updated");
		eventCardArchived = getBoolean(parameters, "event-card-archived");
		eventCardUnarchived = getBoolean(parameters, "event-card-unarchived");
		eventCardDeleted = getBoolean(parameters, "event-card-deleted");
		eventCardCommentCreated = getBoolean(parameters, "event-card-comment-created");
		eventCardCommentDeleted = getBoolean(parameters, "event-card-comment-deleted");
		eventCardDueSoon = getBoolean(parameters, "event-card-due-soon");
		eventCardOverdue = getBoolean(parameters, "event-card-overdue");
		optionNotifyActor = getBoolean(parameters, "option-notify-actor");
		optionNotifyCreatorWhenNoAssignees = getBoolean(parameters, "option-notify-creator-when-no-assignees");
		optionNotificationAggregation = getBoolean(parameters, "option-notification-aggregation");
		notifyWorkbox = getBoolean(parameters, "notify-workbox");
		notifyEmail = getBoolean(parameters, "notify-email");
		notifySlackUrl = getSafeString(parameters, "notify-slack-url");
		notifyWebhookUrl = getSafeString(parameters, "notify-webhook-url");
		requireReadPermission = getBoolean(parameters, "require-read-permission");
		requireWritePermission = getBoolean(parameters, "require-write-permission");
	}

	static Configuration unlicensed() {
		return new Configuration(false);
	}

	public static Configuration fromParameters(Map<String, ?> parameters) {
		return new Configuration(parameters);
	}

	/**
	 * Jackson builds the instance from JSON of the form toDescriptor writes. A malformed
	 * descriptor surfaces as an unchecked RuntimeException wrapping the IOException.
	 */
	static Configuration fromDescriptor(String descriptor) {
		ObjectMapper mapper = new ObjectMapper();

		try {
			return mapper.readValue(descriptor, Configuration.class);

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is the descriptor stored in a newly created row: the licensed defaults from the boolean
	 * constructor.
	 */
	static String createDescriptor() {
		return new Configuration().toDescriptor();
	}

	private static String getParameter(Map<String, ?> parameters, String key) {
		String value = null;
		// Values must be String arrays, as in a servlet parameter map; any other value type throws
		// ClassCastException. Only the first element counts, so ["true", "false"] reads as true,
		// and an empty array reads as null.
		String[] values = (String[])parameters.get(key);
		if (values != null && values.length > 0) {
			value = values[0];
		}
		return value;
	}

	private static boolean getBoolean(Map<String, ?> parameters, String key) {
		return Boolean.parseBoolean(getParameter(parameters, key));
	}

	private static String getSafeString(Map<String, ?> parameters, String key) {
		String value = getParameter(parameters, key);
		// URLs are HTML-escaped on the way in, so "a?x=1&y=2" is stored as "a?x=1&amp;y=2".
		return StringEscapeUtils.escapeHtml4(value != null ? value : "");
	}

	public boolean getEventCardAssigned() {
		return eventCardAssigned;
	}

	public boolean getEventCardUnassigned() {
		return eventCardUnassigned;
	}

	public boolean getEventCardUpdated() {
		return eventCardUpdated;
	}

	public boolean getEventCardArchived() {
		return eventCardArchived;
	}

	public boolean getEventCardUnarchived() {
		return eventCardUnarchived;
	}

	public boolean getEventCardDeleted() {
		return eventCardDeleted;
	}

	public boolean getEventCardCommentCreated() {
		return eventCardCommentCreated;
	}

	public boolean getEventCardCommentDeleted() {
		return eventCardCommentDeleted;
	}

	public boolean getEventCardDueSoon() {
		return eventCardDueSoon;
	}

	public boolean getEventCardOverdue() {
		return eventCardOverdue;
	}

	public boolean getOptionNotifyActor() {
		return optionNotifyActor;
	}

	public boolean getOptionNotifyCreatorWhenNoAssignees() {
		return optionNotifyCreatorWhenNoAssignees;
	}

	public boolean getOptionNotificationAggregation() {
		return optionNotificationAggregation;
	}

	public boolean getNotifyWorkbox() {
		return notifyWorkbox;
	}

	public boolean getNotifyEmail() {
		return notifyEmail;
	}

	public String getNotifySlackUrl() {
		return notifySlackUrl;
	}

	public String getNotifyWebhookUrl() {
		return notifyWebhookUrl;
	}

	public boolean getRequireReadPermission() {
		return requireReadPermission;
	}

	public boolean getRequireWritePermission() {
		return requireWritePermission;
	}

	/**
	 * Jackson names the JSON properties after the getters, so getNotifyEmail becomes
	 * "notifyEmail", not the hyphenated parameter key. A write failure is rethrown unchecked.
	 */
	String toDescriptor() {
		StringWriter out = new StringWriter();
		ObjectMapper om = new ObjectMapper();

		try {
			om.writeValue(out, this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return out.toString();
	}
}
