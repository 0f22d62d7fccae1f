package com.inet.report.plugins.datasources.server.search;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.ServerPluginManager;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cache class for all data source entries which themself are the cache entries.
 *
 */
public class DatasourceEntryCache implements SearchDataCache<DatasourceListEntry> {

    /**
     * All datasource types which should have their entries fetched and indexed.
     */
    private static final List<Integer> SOURCE_TYPES = Arrays.asList(new Integer[]{4, 6, 7, 1, 2});

    /**
     * Filled once in the constructor and never changed afterwards, so a cache instance is a
     * snapshot taken at creation time.
     */
    private final ArrayList<DatasourceListEntry> entries;

    /**
     * Creates a new cache. Reads all datasource information from the {@link DataSourceConfigurationManager}.
     */
    public DatasourceEntryCache() {
        // Labels come from the locale of the calling thread, so the cache holds texts in the
        // language of whoever built it.
        DriverStyleSheetFactory styleSheets = DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale());
        entries = new ArrayList<>();
        for (int type : SOURCE_TYPES) {
            // Type 6 is only loaded when running under the servlet API with an existing HTTP
            // session; getHttpSession(false) does not create one, so without a session those
            // entries are left out entirely.
            if (type == 6 && (!ServerPluginManager.IS_SERVLET_API || SessionStore.getHttpSession(false) == null)) { // type 6 is skipped without a servlet session
                continue;
            }
            // Entries are appended in the order of SOURCE_TYPES, so iteration yields types 4, 6,
            // 7, 1, 2 in that sequence.
            List<DatasourceListEntry> datasources = loadEntries(type, styleSheets);
            entries.addAll(datasources);
        }
    }

    /**
     * Gets all the entries for one data source type.
     *
     * @param type the type of data sources to fetch
     * @param styleSheets the style sheets factory for the connection information
     * @return a list of all available datasources with the given type
     */
    private ArrayList<DatasourceListEntry> loadEntries(int type, DriverStyleSheetFactory styleSheets) {
        ArrayList<DatasourceListEntry> data = new ArrayList<>();
        final DataSourceConfiguration[] datasources = DataSourceConfigurationManager.getDataSourceConfigurations(type);
        // This type label is the permission text for every type except 7, where it is replaced per
        // configuration below.
        String permissions = getTypeLabel(type);
        UserGroupManager groupManager = UserGroupManager.getInstance();
        for (DataSourceConfiguration configuration : datasources) {
            // entries of type 7 describe their allowed user groups
            if (type == 7) {
                // For type 7 the type label (empty, from the default case) is overwritten for each
                // configuration by its own group text.
                permissions = getPermissionText(groupManager, configuration);
            }
            data.add(DatasourceListEntry.fromDatasource(type, configuration, styleSheets, permissions));
        }
        return data;
    }

    /**
     * Create the permission text for one data source.
     *
     * @param groupManager to resolve UUIDs to names
     * @param configuration the configuration to check for allowed user groups
     * @return the text which describes the allowed groups on the data sources tab in the administration
     */
    private String getPermissionText(UserGroupManager groupManager, DataSourceConfiguration configuration) {
        String permissions;
        // Unknown group ids and inactive groups are dropped, and names are sorted so the first
        // name shown is stable across calls.
        List<String> groups = configuration.getAllowedUserGroups().stream().map(g -> groupManager.getGroup(g)).filter(Objects::nonNull)
                .filter(UserGroupInfo::isActive).map(UserGroupInfo::getDisplayName).sorted().collect(Collectors.toList());

        if (groups.size() == 0) {
            permissions = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_NONE");
        } else if (groups.size() == 1) {
            permissions = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_ONE", groups.get(0));
        } else if (groups.size() == 2) {
            permissions = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_TWO", groups.get(0), groups.get(1));
        } else if (groups.size() == 3) {
            permissions = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_THREE", groups.get(0), groups.get(1), groups.get(2));
        } else {
            // With four or more groups only the first name is shown plus the count of the rest,
            // e.g. five groups give the first name and "4".
            permissions = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_MORE", groups.get(0), "" + (groups.size() - 1));
        }
        return permissions;
    }

    /**
     * Gets the text which describes the type of a data source.
     *
     * @param type the type to get the text for
     * @return the text
     */
    protected static String getTypeLabel(int type) {
        String typeText;
        switch (type) {
            case 1: {
                typeText = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.SYSTEM");
                break;
            }
            case 2: {
                typeText = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.USER");
                break;
            }
            case 4:
            case 6: {
                typeText = DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.READONLY");
                break;
            }
            default: {
                // Types without a label, such as 7, get an empty string rather than null.
                typeText = "";

            }
        }
        return typeText;
    }

    /**
     * Gets the tags to search for these types of data sources.<br>
     * If you change one, also change {@link DatasourceSearchIndex#createSearchEngine}.
     * <p>
     * The important fields are:<ul>
     * <li>content - the global search field</li>
     * <li>DBName - the name of the underlying database</li>
     * <li>DBType - the type of the underlying database</li>
     * <li>visibleTo - the names of the groups which can see this datasource</li>
     * </ul>
     */
    public @Nullable Map<String, Object> getSearchFields(@Nonnull DatasourceListEntry entry) {
        // Every field maps to the whole entry; the tokenizers of the matching tags in
        // DatasourceSearchIndex pick out what each field indexes.
        Map<String, Object> fields = new HashMap<>();
        fields.put("content", entry);
        fields.put("DBName", entry);
        fields.put("DBType", entry);
        fields.put("visibleTo", entry);
        return fields;
    }

    /**
     * Gets an iterator over all available data sources.
     */
    @Override
    public Iterator<DatasourceListEntry> iterator() {
        return entries.iterator();
    }

    /**
     * Not used for this type of cache.
     */
    @Override
    public void addChangeListener(SearchDataCacheChangeListener<DatasourceListEntry> changeListener) {
        // not supported
    }

    /**
     * Not used for this type of cache.
     */
    @Override
    public void removeChangeListener(SearchDataCacheChangeListener<DatasourceListEntry> changeListener) {
        // not supported
    }

    /**
     * The cache entries are the entries themself.
     */
    @Override
    public @Nullable Map<String, Object> getCacheEntry(@Nonnull DatasourceListEntry lastCacheKey) {
        // The cache key is the entry itself, so a key that is not a DatasourceListEntry fails with
        // a ClassCastException.
        return getSearchFields((DatasourceListEntry)lastCacheKey);
    }

}
