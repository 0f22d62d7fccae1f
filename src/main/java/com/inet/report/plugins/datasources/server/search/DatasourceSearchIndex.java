package com.inet.report.plugins.datasources.server.search;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the index once in the constructor; changes to data sources afterwards are not seen until
 * a new index is created.
 */
public class DatasourceSearchIndex {

    private IndexSearchEngine<DatasourceListEntry> searchEngine;

    private DatasourceEntryCache entryCache;


	/**
	 * Creates a new Search Index for all available data sources.<br>
	 * The index is created with four paramters: global search ("content"), the name of the database ("DBName"), the type of the database ("DBType") and the permitted groups ("visibleTo")
	 * <p>
	 * If you change one, also change {@link DatasourceEntryCache#getSearchFields(DatasourceListEntry)}}
	 *
	 */
    public DatasourceSearchIndex() {
        // The entry cache is created inside createSearchEngine, so entryCache is set before
        // getEntries can be used.
        searchEngine = createSearchEngine();
    }

    /**
     * Searches for the text through all data sources.<br>
     * This search searches for a plain text string through the content of the datasources.
     *
     * @param text the search string to search
     * @return the search result with the data source entries which match the text
     */
    public SearchResult<DatasourceListEntry> search(String text) {
        SearchCommand command = new TextSearchCommandBuilder(searchEngine, text).build();
        return searchEngine.search(command);
    }

    /**
     * Creates the search engines and fills it with all values.<br>
     * If you change one, also change {@link DatasourceEntryCache#getSearchFields(DatasourceListEntry)}}
     *
     * @return the new search engine with all available content in it
     */
    private IndexSearchEngine<DatasourceListEntry> createSearchEngine() {
        IndexSearchEngine<DatasourceListEntry> searchEngine = new IndexSearchEngine<>();

        try {
            // Created before the tags so setData at the end can hand it to the engine; the entry
            // list depends on the thread locale and session at this point.
            entryCache = new DatasourceEntryCache();
            searchEngine.addTag(new SearchTag("content", new TextSearchTokenizer() {
                @Override
                public @Nonnull Set<String> tokens(@Nullable Object keyValue, int searchLevel) {
                    HashSet<String> data = new HashSet<>();
                    // Search level 1 tokenizes the raw value as a string, with null treated as
                    // empty; any other level expects a DatasourceListEntry and indexes its fields,
                    // ignoring other objects.
                    if (searchLevel == 1) {
                        super.addTo(data, keyValue == null ? "" : keyValue.toString(), searchLevel);
                    } else {
                        if (keyValue instanceof DatasourceListEntry) {
                            DatasourceListEntry entry = (DatasourceListEntry)keyValue;
                            super.addTo(data, entry.getTitle(), searchLevel);
                            super.addTo(data, entry.getType(), searchLevel);
                            super.addTo(data, entry.getAlias(), searchLevel);
                            super.addTo(data, entry.getPermissions(), searchLevel);
                            // Only the display names of the additional information are indexed,
                            // not their keys.
                            entry.getAdditionalInformation().forEach(key -> super.addTo(data, key.getDisplayName(), searchLevel));
                        }
                    }
                    return data;
                }
            }, 50, "content", true));
            searchEngine.addTag(new SearchTag("DBName", new TextSearchTokenizer() {
                @Override
                public @Nonnull Set<String> tokens(@Nullable Object keyValue, int searchLevel) {
                    HashSet<String> data = new HashSet<>();
                    if (searchLevel == 1) {
                        super.addTo(data, keyValue == null ? "" : keyValue.toString(), searchLevel);
                    } else {
                        if (keyValue instanceof DatasourceListEntry) {
                            DatasourceListEntry entry = (DatasourceListEntry) keyValue;
                            super.addTo(data, entry.getAlias(), searchLevel);

                            // Only the first additional information with key "Database" is used;
                            // without one, or when it is blank, no database name token is added.
                            String dbname = entry.getAdditionalInformation().stream().filter(info -> "Database".equals(info.getKey())).findFirst()
                                    .map(LocalizedKey::getDisplayName).orElse("");
                            if (dbname.trim().length() > 0) {
                                super.addTo(data, dbname, searchLevel);
                                // The whole name is also added unsplit, so an exact match on the
                                // full database name is possible besides the tokenized parts.
                                data.add(dbname);
                            }
                        }
                    }
                    return data;
                }
            }, 50, getMessage("datasources.search.dbname"), true));

            searchEngine.addTag(new SearchTag("DBType", new TextSearchTokenizer() {
                @Override
                public @Nonnull Set<String> tokens(@Nullable Object keyValue, int searchLevel) {
                    HashSet<String> data = new HashSet<>();
                    if (searchLevel == 1) {
                        super.addTo(data, keyValue == null ? "" : keyValue.toString(), searchLevel);
                    } else {
                        if (keyValue instanceof DatasourceListEntry) {
                            DatasourceListEntry entry = (DatasourceListEntry) keyValue;
                            super.addTo(data, entry.getType(), searchLevel);
                            // The full type string is added as one token too, next to its
                            // tokenized parts.
                            data.add(entry.getType());
                        }
                    }
                    return data;
                }
            }, 50, getMessage("datasources.search.dbtype"), true));

            searchEngine.addTag(new SearchTag("visibleTo", new TextSearchTokenizer() {
                @Override
                public @Nonnull Set<String> tokens(@Nullable Object keyValue, int searchLevel) {
                    HashSet<String> data = new HashSet<>();
                    if (searchLevel == 1) {
                        super.addTo(data, keyValue == null ? "" : keyValue.toString(), searchLevel);
                    } else {
                        if (keyValue instanceof DatasourceListEntry) {
                            DatasourceListEntry entry = (DatasourceListEntry) keyValue;
                            super.addTo(data, entry.getPermissions(), searchLevel);
                            data.add(entry.getPermissions());

                            // The configuration is looked up again by UUID while indexing, so a
                            // data source removed in the meantime contributes only its permission
                            // text.
                            DataSourceConfiguration configuration = DataSourceConfigurationManager.getDataSource(entry.getUuid());
                            UserGroupManager groupManager = UserGroupManager.getInstance();
                            if (configuration != null) {
                                // Same filtering as the permission text in DatasourceEntryCache:
                                // unknown and inactive groups are skipped, but here every group
                                // name is indexed, not just the first one.
                                Set<String> groups = configuration.getAllowedUserGroups().stream().map(groupManager::getGroup).filter(Objects::nonNull)
                                        .filter(UserGroupInfo::isActive).map(UserGroupInfo::getDisplayName).collect(Collectors.toSet());
                                if (!groups.isEmpty()) {
                                    groups.forEach(group -> {
                                        super.addTo(data, group, searchLevel);
                                        data.add(group);
                                    });
                                }
                            }
                        }
                    }
                    return data;
                }
            }, 50, getMessage("datasources.search.visibleto"), true));
            // Data is set after all tags exist so every entry is indexed for all four fields.
            searchEngine.setData(entryCache);
        } catch (IOException e) {
            // ignored, the engine is returned as far as it was filled
        }
        return searchEngine;
    }

    /**
     * Gets the message for the given key in the user locale from the thread.
     *
     * @param key the key to get the message
     * @return the message
     */
    private String getMessage(String key) {
        // Resolved on each call, so the tag labels follow the locale of the thread asking for
        // them.
        return DatasourcesServerPlugin.MSG.getMsg(ClientLocale.getThreadLocale(), key);
    }

    /**
     * Gets an iterator over all currently known entries in the search engine.
     *
     * @return an iterator
     */
    public Iterator<DatasourceListEntry> getEntries() {
        return entryCache.iterator();
    }

    /**
     * Gets the underlying search engine.
     *
     * @return the used search engine
     */
    public IndexSearchEngine<DatasourceListEntry> getSearchEngine() {
        return searchEngine;
    }
}
