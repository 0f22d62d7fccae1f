package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A generator that create messages for the usernotification system.
 */
@JsonData
@InternalApi
public abstract class NotificationGenerator implements NotificationGeneratorPeriod
{

    /**
     * Returns the unique id of this generator.
     *
     * @return the id
     */
    @Nonnull
    public abstract GUID getId();

	/**
	 * Get the key for the notifications created by this generator.
	 *
	 * @return the grouping key
     */
	public abstract String getGroupingKey();

    /**
     * With a grouping key it is possible to have a different notification for every user. If this
     * flag is <code>true</code> the evaluation and dispatch is done for every user.
     *
     * @return true if the generated notification is build the for current user, false if the
     *         notification is for all users
     */
	public abstract boolean isForCurrentUser();

    /**
     * This method must return a notification that can be send or null if no notification should
     * be send.
     *
     * @return the notification
     */
    @Nonnull
	public abstract Notification createNotification();

    /**
     *  Get a set of userids which shall be evaluated by this generator.
     *
     * @return A set that will have at least all user with subscribe for the {@link #getGroupingKey()}.
     */
	@Nonnull
	Set<GUID> filterUserIdsByGroupingKey()
	{
       // A null key is searched as "system", the same default that Notification uses.
       String groupingKey = getGroupingKey();
       if (groupingKey == null) {
           groupingKey = "system";
       }
       SearchCommand cmd = new SearchCommand(
               UsersAndGroups.FIELD_NOTIFICATIONSETTINGS.getKey(), SearchCondition.SearchTermOperator.Equals, groupingKey);
        // Waits for plugin initialisation before searching the user index, with 60 as the wait
        // limit.
        ServerPluginManager.getInstance().waitOnInitState( 60 );
        // Finds the users whose notification settings match the grouping key.
        Set<GUID> users = UserManager.getInstance().getSearchEngine().simpleSearch( cmd );
        // also all users connected via web socket
        users.addAll(WebSocketEventHandler.getInstance().getAllConnectedUserIDs());
        return users;
	}


	/**
	 * Get a subset of userIds which shall be evaluated by this generator.
	 *
	 * @param allUserIds A full list of user IDs to send and evaluate this generator for.
	 *
	 * @return the user list to evaluated or null if no user has to be evaluated
	 */
	@Nullable
	public abstract Set<GUID> getTargetUserIds(@Nonnull Set<GUID> allUserIds);
}
