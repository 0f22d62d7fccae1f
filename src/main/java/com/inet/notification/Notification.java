package com.inet.notification;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

/**
 * This class represents data of a Notification.
 */
@JsonData
public class Notification {

	/**
	 * Limits include the "..." suffix. A 500 character title becomes its first 297 characters plus
	 * "...", which is 300 in total.
	 */
	private static final int MAX_LENGTH_TITLE = 300;
	private static final int MAX_LENGTH_MESSAGE = 2000;

	private String title;
	private String message;
	private GUID id;
	private long created;
	/**
	 * "system" is the default grouping key. NotificationGenerator uses the same default for a null
	 * key.
	 */
	private String groupingKey = "system";
	private String targetUrl;
	private boolean permanent;
	private boolean critical;
	/**
	 * New notifications start unread, so they count in the badge until marked otherwise.
	 */
	private boolean unread = true;
	private boolean fromGenerator = false;

	/**
	 * No-argument constructor. It leaves id, created, title and message unset, because it skips
	 * the length check.
	 */
	private Notification() {
	}

	/**
	 * Constructor for a new notification.
	 *
	 * @param title message title
	 * @param message message code
	 */
	public Notification(String title, String message) {
		this.title = title;
		this.message = message;
		// Every new notification gets a fresh id and the current time. setId and setCreated can
		// overwrite both.
		this.id = GUID.generateNew();
		this.created = System.currentTimeMillis();
		ensureMessageAndTitleLength();
	}

	/**
	 * A null or empty title or message becomes "", so the getters return non-null values once this
	 * has run. Each setter re-runs the check on both fields.
	 */
	private void ensureMessageAndTitleLength() {
		if (StringFunctions.isEmpty(title)) {
			title = "";
		} else if (title.length() > MAX_LENGTH_TITLE) {
			title = title.substring(0, MAX_LENGTH_TITLE - 3) + "...";
		}
		if (StringFunctions.isEmpty(message)) {
			message = "";
		} else if (message.length() > MAX_LENGTH_MESSAGE) {
			message = message.substring(0, MAX_LENGTH_MESSAGE - 3) + "...";
		}
	}

	/**
	 * Sets the title.
	 *
	 * @param title the title.
	 */
	public void setTitle(String title) {
		this.title = title;
		ensureMessageAndTitleLength();
	}

	/**
	 * Sets the message.
	 *
	 * @param message the message.
	 */
	public void setMessage(String message) {
		this.message = message;
		ensureMessageAndTitleLength();
	}

	/**
	 * Sets the GUID.
	 *
	 * @param id the GUID.
	 */
	public void setId(GUID id) {
		this.id = id;
	}

	/**
	 * @return the id of the message.
	 */
	public GUID getId() {
		return id;
	}

	/**
	 * Sets the message creation date.
	 *
	 * @param created the timestamp.
	 */
	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * Returns the message creation date.
	 *
	 * @return the timestamp.
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * Returns the title message.
	 *
	 * @return the title message.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the content that is send as the notification.
	 *
	 * @return the content.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Return the key that shall be used to display this message on a single line close to other
	 * message with same key.
	 *
	 * @return the key
	 */
	public String getGroupingKey() {
		return groupingKey;
	}

	/**
	 * Set a key that shall be used to display this message on a single line close to other
	 * message with same key.
	 *
	 * @param groupingKey the key to set
	 */
	public void setGroupingKey(String groupingKey) {
		// A null or empty key falls back to "system" instead of being stored.
		if (StringFunctions.isEmpty(groupingKey)) {
			groupingKey = "system";
		}

		this.groupingKey = groupingKey;
	}

	/**
	 * @return permanent
	 */
	public boolean isPermanent() {
		return permanent;
	}

	/**
	 * Set the notification to be permanent. This flag only has an effect on messages that are send
	 * to the user. A permanent message will not be removed by retention cleanup time.
	 *
	 * @param permanent The flag for permanent messages.
	 */
	public void setPermanent(boolean permanent) {
		this.permanent = permanent;
	}

	/**
	 * <code>true</code> if the notification shall be send with a special critical status.
	 *
	 * @return <code>true</code> critical, <code>false</code> otherwise
	 */
	public boolean isCritical() {
		return critical;
	}

	/**
	 * Set a notification as critical. Critical messages differ from normal messages. It change the
	 * visibility of that notification. It can replace the last shown notification or create a popup on the
	 * clients that requests for notification, if the client tab is in a background mode.
	 *
	 * @param critical true make this notification seen.
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * Enables or disables the unread flag for this notification.
	 *
	 * @param unread <code>true</code> should mark this notification unread and count in the badge
	 */
	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	/**
	 * @return <code>true</code> if this notification is unread and should counted in the badge
	 */
	public boolean isUnread() {
		return unread;
	}

	/**
	 * @param fromGenerator new value of {@link #fromGenerator}.
	 */
	public void setFromGenerator(boolean fromGenerator) {
		this.fromGenerator = fromGenerator;
	}

	/**
	 * @return fromGenerator
	 */
	public boolean isFromGenerator() {
		return fromGenerator;
	}

	/**
	 * Sets a target URL for this notification that could be opened by the client.
	 *
	 * @param targetUrl the url or <code>null</code>
	 */
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * Gets a URL associated with this notification or <code>null</code> if there is no specified
	 * target.
	 *
	 * @return an URL as string
	 */
	public String getTargetUrl() {
		return targetUrl;
	}

}
