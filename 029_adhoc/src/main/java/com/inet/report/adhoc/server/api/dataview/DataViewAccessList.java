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
 * Contains all users and groups that are allowed to use a dataview.
 *
 */
@JsonData
@PublicApi
public class DataViewAccessList {

    @Nonnull
    private Set<@Nonnull GUID> userIDs = new HashSet<>();

    @Nonnull
    private Set<@Nonnull GUID> groupIDs = new HashSet<>();

    /**
     * Necessary default constructor for the serialization of this object.
     */
    @SuppressWarnings("unused")
    private DataViewAccessList() {
        //
    }

    public DataViewAccessList(@Nonnull Set<@Nonnull GUID> userIDs, @Nonnull Set<@Nonnull GUID> groupIDs) {
        // Both sets are copied so that changing the caller's sets later has no effect on this
        // access list.
        this.userIDs = new HashSet<>(userIDs);
        this.groupIDs = new HashSet<>(groupIDs);
    }

    /**
     * @return  an unmodifiable {@link Set} of user identifiers that are allowed to use the dataview
     */
    @Nonnull
    public Set<@Nonnull GUID> getUserIDs() {
        // Callers get a read-only view, so the list can only be changed by creating a new
        // instance.
        return Collections.unmodifiableSet( userIDs );
    }

    /**
     * @return  an unmodifiable {@link Set} of user group identifiers that are allowed to use the dataview
     */
    @Nonnull
    public Set<@Nonnull GUID> getGroupIDs() {
        return Collections.unmodifiableSet( groupIDs );
    }

    /**
     * Checks whether neither users nor groups are listed.
     *
     * @return true if the access list is empty.
     */
    public boolean isEmpty() {
        // An access list with no users and no groups also counts as empty; getAccessList in
        // PersistenceTemplateDataViewDefaults returns such a list when none is stored.
        return userIDs.isEmpty() && groupIDs.isEmpty();
    }

    @Override
    public int hashCode() {
        // This covers the same two sets that equals compares, so equal lists give equal hash
        // codes.
        return Objects.hash( groupIDs, userIDs );
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        DataViewAccessList other = (DataViewAccessList)obj;
        return Objects.equals( groupIDs, other.groupIDs ) && Objects.equals( userIDs, other.userIDs );
    }

}
