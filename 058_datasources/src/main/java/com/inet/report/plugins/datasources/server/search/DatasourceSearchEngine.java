/*
 * Wraps an IndexSearchEngine over the datasource list so that a free-text query returns the
 * matching entries. The constructor builds the engine once. It creates a DatasourceSearchCache,
 * registers four tags named after the keys that the cache's getSearchFields produces, and then
 * hands the cache to the engine with setData. Every tag's tokenizer receives the whole
 * DatasourceListEntry and pulls out its own fields, while plain-text values are tokenized as
 * strings. search turns the query string into a command through a TextSearchCommandBuilder bound
 * to this engine and runs that command on the same engine.
 */
package com.inet.report.plugins.datasources.server.search;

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
 * Search engine to search in the list of server database.
 */
public class DatasourceSearchEngine
{

    /**
     * The search engine
     */
    private IndexSearchEngine<DatasourceListEntry> engine;

    /**
     * The datasource search cache instance
     */
    private DatasourceSearchCache searchCache;

    /**
     * create a new engine
     */
    public DatasourceSearchEngine()
    {
        this.engine = createEngine();
    }

    /**
     * Search the index for the given searchString.
     *
     * @param searchString the search string
     * @return the matching entries
     */
    public SearchResult<DatasourceListEntry> search( String searchString )
    {
        // The builder gets this engine together with the raw query, and the command it builds is
        // run by the same engine.
        SearchCommand commandToProcess = new TextSearchCommandBuilder( engine, searchString ).build();
        return engine.search( commandToProcess );
    }

    private IndexSearchEngine<DatasourceListEntry> createEngine()
    {
        IndexSearchEngine<DatasourceListEntry> engine = new IndexSearchEngine<>();
        try
        {
            // The cache is also kept in a field so that getEntries iterates the very entries that
            // the engine is given.
            searchCache = new DatasourceSearchCache();
            // The content tag covers the general text of an entry: title, type, alias, permissions
            // and the display names of all additional information items.
            engine.addTag( new SearchTag( "content", new TextSearchTokenizer()
            {

                @Nonnull
                @Override
                public Set<String> tokens( @Nullable Object value, int searchMode )
                {
                    Set<String> values = new HashSet<>();
                    // In mode 1 the value is tokenized as plain text, with null becoming an empty
                    // string. In any other mode only a DatasourceListEntry yields tokens, and any
                    // other value gives an empty set. The other three tags follow the same
                    // pattern.
                    if( searchMode == 1 )
                    {
                        String text = value == null ? "" : value.toString();
                        super.addTo( values, text, searchMode );
                    }
                    else
                    {
                        if( value instanceof DatasourceListEntry )
                        {
                            DatasourceListEntry reportEntry = (DatasourceListEntry)value;

                            super.addTo( values, reportEntry.getTitle(), searchMode );
                            super.addTo( values, reportEntry.getType(), searchMode );
                            super.addTo( values, reportEntry.getAlias(), searchMode );
                            super.addTo( values, reportEntry.getPermissions(), searchMode );
                            // Each additional information item contributes its display name, not
                            // its key.
                            reportEntry.getAdditionalInformation().forEach( kv -> super.addTo( values, kv.getDisplayName(), searchMode ) );
                        }
                    }
                    return values;
                }
            }, 50, true ) );

            // dbname
            engine.addTag( new SearchTag( "DBName", new TextSearchTokenizer()
            {
                @Nonnull
                @Override
                public Set<String> tokens( @Nullable Object value, int searchMode )
                {
                    Set<String> values = new HashSet<>();
                    if( searchMode == 1 )
                    {
                        String text = value == null ? "" : value.toString();
                        super.addTo( values, text, searchMode );
                    }
                    else
                    {
                        if( value instanceof DatasourceListEntry )
                        {
                            DatasourceListEntry reportEntry = (DatasourceListEntry)value;
                            super.addTo( values, reportEntry.getAlias(), searchMode );

                            // If no item has the key Database, the result is an empty string and
                            // nothing is added for it by the check below.
                            String db = reportEntry.getAdditionalInformation().stream()
                                    .filter( kv -> "Database".equals( kv.getKey() ) ).findFirst().map( f -> f.getDisplayName() ).orElse( "" );
                            if( db.trim().length() > 0 )
                            {
                                super.addTo( values, db, searchMode );
                                // Besides the tokens from addTo, the full database text is added
                                // as one value. For example, a database shown as Sales DB yields
                                // whatever tokens addTo produces plus the string Sales DB itself.
                                values.add( db );
                            }
                        }
                    }
                    return values;
                }
            }, 50, "DBName", true )
            {
                @Nonnull
                @Override
                public String getDisplayName()
                {
                    // The label is looked up in the locale of the thread that asks for it, not in
                    // the locale used when the engine was built.
                    return getMessage( "datasources.search.dbname" );
                }
            } );

            // dbtype
            engine.addTag( new SearchTag( "DBType", new TextSearchTokenizer()
            {
                @Nonnull
                @Override
                public Set<String> tokens( @Nullable Object value, int searchMode )
                {
                    Set<String> values = new HashSet<>();
                    if( searchMode == 1 )
                    {
                        String text = value == null ? "" : value.toString();
                        super.addTo( values, text, searchMode );
                    }
                    else
                    {
                        if( value instanceof DatasourceListEntry )
                        {
                            DatasourceListEntry reportEntry = (DatasourceListEntry)value;
                            super.addTo( values, reportEntry.getType(), searchMode );
                            // Adding the whole type string lets a multi-word type be stored as one
                            // value as well as in pieces.
                            values.add( reportEntry.getType() );
                        }
                    }
                    return values;
                }
            }, 50, "DBType", true )
            {
                @Nonnull
                @Override
                public String getDisplayName()
                {
                    return getMessage( "datasources.search.dbtype" );
                }
            } );

            // The visibleTo tag matches on who may see the entry: the permissions text plus the
            // names of the active allowed user groups.
            engine.addTag( new SearchTag( "visibleTo", new TextSearchTokenizer()
            {
                @Nonnull
                @Override
                public Set<String> tokens( @Nullable Object value, int searchMode )
                {
                    Set<String> values = new HashSet<>();
                    if( searchMode == 1 )
                    {
                        String text = value == null ? "" : value.toString();
                        super.addTo( values, text, searchMode );
                    }
                    else
                    {

                        if( value instanceof DatasourceListEntry )
                        {
                            DatasourceListEntry reportEntry = (DatasourceListEntry)value;
                            super.addTo( values, reportEntry.getPermissions(), searchMode );
                            values.add( reportEntry.getPermissions() );
                            // The configuration is looked up again by uuid each time tokens are
                            // built, so the group names come from the current configuration rather
                            // than from the stored permissions text. If no configuration is found,
                            // only the permissions text is used.
                            DataSourceConfiguration conf = DataSourceConfigurationManager.getDataSource( reportEntry.getUuid() );
                            UserGroupManager groupManager = UserGroupManager.getInstance();
                            if( conf != null )
                            {
                                // Unlike describePermissions, this adds the name of every active
                                // group, not only the first name when there are more than three.
                                // For example, a datasource open to five groups is found by any of
                                // the five names.
                                Set<String> groups = conf.getAllowedUserGroups().stream()
                                        .map( g -> groupManager.getGroup( g ) ).filter( Objects::nonNull ).filter( UserGroupInfo::isActive )
                                        .map( UserGroupInfo::getDisplayName ).collect( Collectors.toSet() );
                                if( !groups.isEmpty() )
                                {
                                    groups.forEach( g -> {
                                        super.addTo( values, g, searchMode );
                                        values.add( g );
                                    } );
                                }
                            }
                        }
                    }
                    return values;
                }
            }, 50, "visibleTo", true )
            {
                @Nonnull
                @Override
                public String getDisplayName()
                {
                    return getMessage( "datasources.search.visibleto" );
                }
            } );

            // Hands the cache to the engine only after all four tags have been registered, so
            // every key of getSearchFields already has a matching tag.
            engine.setData( searchCache );
        }
        catch( IOException e )
        {
        }
        return engine;
    }

    private String getMessage( String key )
    {
        // Resolves the key with the thread's client locale at the time of the call.
        return DatasourcesServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), key );
    }

    public Iterator<DatasourceListEntry> getEntries()
    {
        // Iterates the cache built in createEngine, that is, the same entries that were given to
        // the engine.
        return searchCache.iterator();
    }

    public IndexSearchEngine<DatasourceListEntry> getEngine()
    {
        return engine;
    }
}
