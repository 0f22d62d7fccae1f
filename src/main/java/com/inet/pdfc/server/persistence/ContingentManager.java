package com.inet.pdfc.server.persistence;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The quotas of the comparison server: how many comparisons a user may store, how much hard disk space (in MB) they
 * may take and how many pages per document are read. A quota is taken from the user if set there, else the largest
 * value set on one of the user's groups, else the server wide value of the configuration. A value of 0 or less means
 * no limit. The plugin registers one instance, callers get it with
 * {@code ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class )}.
 */
public class ContingentManager
{
    /**
     * The kinds of quota.
     */
    public enum QUOTA_TYPE
    {
        /** the hard disk space of the stored comparisons in MB */
        hdd,
        /** the number of stored comparisons */
        comparisons,
        /** the number of pages per document */
        pages
    }

    /** Server wide number of comparisons a user can store, 0 for no limit. */
    public static final ConfigValue<Integer> CONTIGENT_COMPARISIONPERUSER =
                    new ConfigValue<Integer>( new ConfigKey( "pdfc.contingent.comparisons", "0", Integer.class ) );

    /** Server wide hard disk space in MB a user's comparisons can take, 0 for no limit. */
    public static final ConfigValue<Long> CONTIGENT_HDD = new ConfigValue<Long>( new ConfigKey( "pdfc.contingent.hdd", "0", Long.class ) );

    /** Server wide number of pages read per document, 0 for no limit. */
    public static final ConfigValue<Integer> CONTIGENT_NUMOFPAGES =
                    new ConfigValue<Integer>( new ConfigKey( "pdfc.contingent.pages", "0", Integer.class ) );

    /** The number of comparisons set on a user. */
    public static final UserField<Integer> USER_QUOTA_COMPARISONS = new UserField<Integer>( "pdfc.quota.comparisons" )
    {
    };

    /** The hard disk space in MB set on a user. */
    public static final UserField<Integer> USER_QUOTA_HDD = new UserField<Integer>( "pdfc.quota.hdd" )
    {
    };

    /** The number of pages per document set on a user. */
    public static final UserField<Integer> USER_QUOTA_PAGES = new UserField<Integer>( "pdfc.quota.pages" )
    {
    };

    /** The number of comparisons set on a group. */
    public static final UserGroupField<Integer> GROUP_QUOTA_COMPARISONS = new UserGroupField<Integer>( "pdfc.quota.comparisons" )
    {
    };

    /** The hard disk space in MB set on a group. */
    public static final UserGroupField<Integer> GROUP_QUOTA_HDD = new UserGroupField<Integer>( "pdfc.quota.hdd" )
    {
    };

    /** The number of pages per document set on a group. */
    public static final UserGroupField<Integer> GROUP_QUOTA_PAGES = new UserGroupField<Integer>( "pdfc.quota.pages" )
    {
    };

    /**
     * Returns the quota of a user.
     *
     * @param type the kind of quota
     * @param userID the user, null for the server wide value
     * @return the quota, 0 or less for no limit; hard disk space in MB
     */
    public long getQuotaValue( @Nonnull QUOTA_TYPE type, @Nullable GUID userID )
    {
        if( userID != null )
        {
            UserAccount account = UserManager.getInstance().getUserAccount( userID );
            if( account != null )
            {
                Integer value = account.getValue( userField( type ) );
                if( value != null )
                {
                    return value.longValue();
                }
            }
            Long groupValue = null;
            for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( userID ) )
            {
                Integer value = group.getValue( groupField( type ) );
                if( value != null && (groupValue == null || groupValue.longValue() > 0 && (value.longValue() <= 0 || value.longValue() > groupValue.longValue())) )
                {
                    groupValue = Long.valueOf( value.longValue() );
                }
            }
            if( groupValue != null )
            {
                return groupValue.longValue();
            }
        }
        switch( type )
        {
            case hdd:
                return CONTIGENT_HDD.get().longValue();
            case comparisons:
                return CONTIGENT_COMPARISIONPERUSER.get().longValue();
            default:
                return CONTIGENT_NUMOFPAGES.get().longValue();
        }
    }

    /**
     * Returns the user field of a kind of quota.
     *
     * @param type the kind
     * @return the field
     */
    private static UserField<Integer> userField( QUOTA_TYPE type )
    {
        switch( type )
        {
            case hdd:
                return USER_QUOTA_HDD;
            case comparisons:
                return USER_QUOTA_COMPARISONS;
            default:
                return USER_QUOTA_PAGES;
        }
    }

    /**
     * Returns the group field of a kind of quota.
     *
     * @param type the kind
     * @return the field
     */
    private static UserGroupField<Integer> groupField( QUOTA_TYPE type )
    {
        switch( type )
        {
            case hdd:
                return GROUP_QUOTA_HDD;
            case comparisons:
                return GROUP_QUOTA_COMPARISONS;
            default:
                return GROUP_QUOTA_PAGES;
        }
    }
}
