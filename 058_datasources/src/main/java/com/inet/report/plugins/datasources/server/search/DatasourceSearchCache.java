/*
 * Builds a list of datasource list entries that is loaded once, for use by the search framework.
 * The constructor walks the configuration types 4, 6, 7, 1 and 2 in that order. Through
 * loadEntries it turns each configuration into a DatasourceListEntry that carries a permissions
 * text. That text is a fixed label per type from getPermissionLabel, or, for type 7, a text per
 * configuration from describePermissions. getSearchFields and getCacheEntry hand the whole entry
 * to each of the four search fields, so the consuming engine's tokenizers pick out the searchable
 * text. The change-listener methods keep nothing, since nothing in this class alters the list
 * after construction.
 */
package com.inet.report.plugins.datasources.server.search;

import com.inet.http.servlet.ClientLocale;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Search data cache that holds the list entries of all datasource configurations of the listed configuration types.
 * The entries are loaded once on creation.
 */
public class DatasourceSearchCache implements SearchDataCache<DatasourceListEntry>
{
    /**
     * The datasource configuration types whose configurations are listed
     */
    private static final List<Integer> types = Arrays.asList( 4,
                                                             6,
                                                             7,
                                                             1,
                                                             2 );
    /**
     * Filled only in the constructor, type by type, so the entries of one type stay together in
     * the order of types.
     */
    private final ArrayList<DatasourceListEntry> dataEntries;

    public DatasourceSearchCache()
    {
        // One factory for the current thread's client locale is shared by the loading of every
        // type, so all entries of one cache are built with the same locale.
        DriverStyleSheetFactory dsFactory = DriverStyleSheetFactory.getInstance( ClientLocale.getThreadLocale() );

        dataEntries = new ArrayList<>();

        for( int entryType : types )
        {
            dataEntries.addAll( loadEntries( entryType, dsFactory ) );
        }
    }

    private ArrayList<DatasourceListEntry> loadEntries( int entryType, DriverStyleSheetFactory dsFactory )
    {
        ArrayList<DatasourceListEntry> entries = new ArrayList<>();
        // Each configuration returned for this type yields exactly one entry in the result.
        DataSourceConfiguration[] entryConfigs = DataSourceConfigurationManager.getDataSourceConfigurations( entryType );

        // For type 7 this is the empty default label and is replaced for each configuration below.
        // For the other types every entry shares this one label.
        String permissions = getPermissionLabel( entryType );
        UserGroupManager groupManager = UserGroupManager.getInstance();
        for( DataSourceConfiguration conf : entryConfigs )
        {
            // configurations of this type are restricted to user groups
            if( entryType == 7 )
            {
                // Reassigned on every iteration, so each type-7 configuration gets a text naming
                // its own groups.
                permissions = describePermissions( groupManager, conf );
            }
            entries.add( DatasourceListEntry.fromDatasource( entryType, conf, dsFactory, permissions ) );
        }

        return entries;
    }

    private String describePermissions( UserGroupManager groupManager, DataSourceConfiguration conf )
    {
        // Group ids that no longer resolve to a group and inactive groups are dropped. The names
        // are sorted so the text does not depend on the stored order of the groups.
        List<String> groupNames =
                conf.getAllowedUserGroups().stream().map( g -> groupManager.getGroup( g ) ).filter( Objects::nonNull ).filter( UserGroupInfo::isActive ).map( UserGroupInfo::getDisplayName )
                        .sorted().collect( Collectors.toList() );

        String permissions;
        // Chooses a message by the number of groups. For example, five visible groups use
        // PERMISSION_MORE with the first sorted name and "4" as the count of the others.
        if( groupNames.size() == 0 )
        {
            permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.PERMISSION_NONE" );
        }
        else if( groupNames.size() == 1 )
        {
            permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.PERMISSION_ONE", groupNames.get( 0 ) );
        }
        else if( groupNames.size() == 2 )
        {
            permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.PERMISSION_TWO", groupNames.get( 0 ), groupNames.get( 1 ) );
        }
        else if( groupNames.size() == 3 )
        {
            permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.PERMISSION_THREE", groupNames.get( 0 ), groupNames.get( 1 ), groupNames.get( 2 ) );
        }
        else
        {
            permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.PERMISSION_MORE", groupNames.get( 0 ), (groupNames.size() - 1) + "" );
        }
        return permissions;
    }

    /**
     * Maps types 4 and 6 to the read-only label, 2 to the user label and 1 to the system label.
     * Any other type, including 7, gets an empty string.
     */
    protected static String getPermissionLabel( int entryType )
    {
        String permissions;
        switch( entryType )
        {
            case 4:
            case 6:
                permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.READONLY" );
                break;
            case 2:
                permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.USER" );
                break;
            case 1:
                permissions = DatasourcesServerPlugin.MSG.getMsg( "datasources.permissions.SYSTEM" );
                break;
            default:
                permissions = "";
        }
        return permissions;
    }

    @Nullable
    public Map<String, Object> getSearchFields( DatasourceListEntry entry )
    {
        // All four keys match the tag names registered by the search engine and map to the same
        // entry object, so each tag's tokenizer extracts its own fields from it.
        Map<String, Object> cacheEntry = new HashMap<>();
        cacheEntry.put( "content", entry );
        cacheEntry.put( "DBName", entry );
        cacheEntry.put( "DBType", entry );
        cacheEntry.put( "visibleTo", entry );
        return cacheEntry;
    }

    @Override
    public Iterator<DatasourceListEntry> iterator()
    {
        // Returns the list's own iterator over the entries loaded at construction.
        return dataEntries.iterator(); // NOSONAR
    }

    @Override
    public void addChangeListener( SearchDataCacheChangeListener<DatasourceListEntry> listener )
    {
        // the entries do not change, so no listeners are kept
    }

    @Override
    public void removeChangeListener( SearchDataCacheChangeListener<DatasourceListEntry> listener )
    {
        // the entries do not change, so no listeners are kept
    }

    @Nullable
    @Override
    public Map getCacheEntry( Object entry )
    {
        // The cast assumes callers pass only entries of this cache; any other object fails with a
        // ClassCastException.
        return getSearchFields( (DatasourceListEntry)entry );
    }
}
