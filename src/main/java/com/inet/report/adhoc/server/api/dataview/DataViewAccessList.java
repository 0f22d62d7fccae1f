package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access list to figure out who can access an object.
 */
@JsonData
@PublicApi
public class DataViewAccessList
{

    /** The id of users who can access the object */
    @Nonnull
    private Set<@Nonnull GUID> userIDs = new HashSet<>();

    /** The id of groups which members who can access the object (if they have an account) */
    @Nonnull
    private Set<@Nonnull GUID> groupIDs = new HashSet<>();

    /**
     * Use DataViewAccessList(Set<GUID> userIDs, Set<GUID> groupIDs)
     */
    @SuppressWarnings("unused")
    private DataViewAccessList()
    {

    }

    /**
     * @param userIDs for all users who can access this object.
     * @param groupIDs for the groups which give access to this object.
     */
    public DataViewAccessList( @Nonnull Set<@Nonnull GUID> userIDs, @Nonnull Set<@Nonnull GUID> groupIDs )
    {
        // Defensive copies, so later changes to the caller's sets do not change this access list.
        this.userIDs = new HashSet<>(userIDs);
        this.groupIDs = new HashSet<>(groupIDs);
    }

    /**
     * @return the user ids which has access.
     */
    public @Nonnull Set<@Nonnull GUID> getUserIDs()
    {
        // Read-only views over the copies; callers cannot grant or revoke access through them.
        return Collections.unmodifiableSet(userIDs);
    }

    /**
     * @return the group id's to give access.
     */
    public @Nonnull Set<@Nonnull GUID> getGroupIDs()
    {
        return Collections.unmodifiableSet(groupIDs);
    }

    /**
     * @return true if the access list is empty and no one can access it.
     */
    public boolean isEmpty()
    {
        // An empty list means no user and no group is granted access.
        return userIDs.isEmpty() && groupIDs.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(groupIDs, userIDs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DataViewAccessList other = (DataViewAccessList)obj;
        // Compares both sets by content, so two lists with the same ids are equal regardless of
        // set order; hashCode uses the same two fields to stay consistent.
        return Objects.equals(groupIDs, other.groupIDs) && Objects.equals(userIDs, other.userIDs);
    }

}
