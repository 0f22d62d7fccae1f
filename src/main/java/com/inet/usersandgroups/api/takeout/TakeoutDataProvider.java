package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A TakeoutDataProvider provides custom data in the Takeout overview page.
 *
 */
@InternalApi
public interface TakeoutDataProvider
{
    /**
     * Get all {@link TakeoutData} for the special user.
     *
     * @param userGuid the guid of the user, can be null
     * @return all data for the specific user
     */
    @Nullable
    List<TakeoutData> getTakeoutData( @Nullable GUID userGuid );

    /**
     * Get the priority, with what priority the entries should be presented in the takeout overview.
     *
     * @return the priority
     */
    int getPriority();
}
