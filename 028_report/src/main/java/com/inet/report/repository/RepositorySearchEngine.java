package com.inet.report.repository;

import static com.inet.report.repository.RepositoryServerPlugin.LOGGER;
import static com.inet.report.repository.RepositoryServerPlugin.REPOSITORY_MSG;

import com.inet.annotations.InternalApi;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.SummaryInfo;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.i18n.RepositoryErrorCode;
import com.inet.report.repository.persistence.PersistenceStore;
import com.inet.report.repository.virtual.VirtualResource;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Caches the properties of all reports in the repository for search operations.
 *
 */
public class RepositorySearchEngine extends AbstractSearchDataCache<String>
{

    /**
     * All properties of a report that are passed to the search index.
     */
    public enum DocumentProperty
    {

        /**
         * @see com.inet.search.SearchTag
         */
        NAME,

        /**
         * @see SearchTag
         */
        TITLE,

        /**
         * @see com.inet.search.SearchTag
         */
        AUTHOR,

        /**
         * @see com.inet.search.SearchTag
         */
        SUBJECT,

        /**
         * @see com.inet.search.SearchTag
         */
        TEXT,

        /**
         * @see com.inet.search.SearchTag
         */
        COMMENTS,

        /**
         * @see com.inet.search.SearchTag
         */
        PATH,

        /**
         * @see com.inet.search.SearchTag
         */
        KEYWORDS,

        /**
         * @see com.inet.search.SearchTag
         */
        LASTSAVED,

        /**
         * @see com.inet.search.SearchTag
         */
        CREATED,

        /**
         * @see com.inet.search.SearchTag
         */
        ELEMENTS,

        /**
         * @see com.inet.search.SearchTag
         */
        TAGS,

        /**
         * @see com.inet.search.SearchTag
         */
        LASTMODIFIED;

        /**
         * Returns a copy of {@link #values()}.
         *
         * @return a copy of {@link #values()}
         */
        public static DocumentProperty[] copyValues()
        {
            // values() already returns a fresh array, so this clone is an additional copy.
            return values().clone();
        }

    }

    /**
     * Static holder set from outside; getInstance returns null until setInstance has been called.
     */
    private static RepositorySearchEngine instance = null;

    /**
     * Get the {@link RepositorySearchEngine} instance.
     *
     * @return instance of {@link RepositorySearchEngine} or null
     */
    public static RepositorySearchEngine getInstance()
    {
        return instance;
    }

    /**
     * Set the {@link RepositorySearchEngine} instance.
     *
     * @param instance the instance of {@link RepositorySearchEngine}
     */
    public static void setInstance( RepositorySearchEngine instance )
    {
        RepositorySearchEngine.instance = instance;
    }

    private Repository repository;

    private IndexSearchEngine<String> indexEngine;

    private boolean initialized = false;

    private IndexerControl indexer = new RepositoryIndexerImpl();

    private boolean useOriginalInRecoveryMode = true;

    private boolean running = false;

    private boolean stopped = false;

    /**
     * Constructor.
     *
     * @param repository the configured {@link Repository}
     * @param useOriginalInRecoveryMode true to use the original index in recovery mode
     */
    public RepositorySearchEngine( Repository repository, boolean useOriginalInRecoveryMode )
    {
        this.repository = repository;
        this.useOriginalInRecoveryMode = useOriginalInRecoveryMode;
    }

    /**
     * Create the {@link IndexSearchEngine} for the {@link RepositorySearchEngine}
     *
     * @return instance of the {@link IndexSearchEngine}
     * @throws java.io.IOException if io error occurs
     */
    private IndexSearchEngine<String> createIndexEngine() throws IOException
    {
        String indexDir = String.valueOf( repository.getLocation().toString() );

        IndexSearchEngine<String> result = new IndexSearchEngine<>( "repositorysearch", indexDir, useOriginalInRecoveryMode, String.class );

        TextSearchTokenizer tokenizer = TextSearchTokenizer.DEFAULT;

        // Tags marked false are added with an extra false flag, unlike NAME to COMMENTS. PATH uses
        // no tokenizer, so it is matched as one whole value.
        result.addTag( new SearchTag( DocumentProperty.NAME.name(), tokenizer, 0 ) );
        result.addTag( new SearchTag( DocumentProperty.TITLE.name(), tokenizer, 0 ) );
        result.addTag( new SearchTag( DocumentProperty.AUTHOR.name(), tokenizer, 0 ) );
        result.addTag( new SearchTag( DocumentProperty.SUBJECT.name(), tokenizer, 0 ) );
        result.addTag( new SearchTag( DocumentProperty.TEXT.name(), tokenizer, 0 ) );
        result.addTag( new SearchTag( DocumentProperty.COMMENTS.name(), tokenizer, 0 ) );
        result.addTag( new SearchTag( DocumentProperty.PATH.name(), new NoTokenTokenizer(), 0, false ) );
        result.addTag( new SearchTag( DocumentProperty.KEYWORDS.name(), tokenizer, 0, false ) );
        result.addTag( new SearchTag( DocumentProperty.LASTSAVED.name(), SearchDataType.Long, 0, "LastSaved", false ) );
        result.addTag( new SearchTag( DocumentProperty.CREATED.name(), SearchDataType.Long, 0, "Created", false ) );
        result.addTag( new SearchTag( DocumentProperty.ELEMENTS.name(), tokenizer, 0, false ) );
        result.addTag( new SearchTag( DocumentProperty.LASTMODIFIED.name(), SearchDataType.Long, 0, "LastModified", false ) );
        result.addTag( new SearchTag( DocumentProperty.TAGS.name(), tokenizer, 0, false ) );

        return result;
    }

    /**
     * Initialize the Repository Index
     *
     * @throws java.io.IOException if io error occurs
     */
    public void initIndex() throws IOException
    {
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( "Initialise Index" );
        }
        // Sets the flag before handing this cache to the index engine, so a second call returns
        // early even if setData throws.
        if( initialized )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "alreadyInitialized :" + initialized );
            }

            return;
        }

        initialized = true;
        this.getIndexEngine().setData( this );
    }

    /**
     * Get the configured {@link IndexSearchEngine} or create a new one
     *
     * @return instance of the {@link IndexSearchEngine}
     * @throws java.io.IOException if io error occurs
     */
    public IndexSearchEngine<String> getIndexEngine() throws IOException
    {
        // Double-checked lazy creation under the instance monitor. The field is not volatile, so
        // its publication depends on that synchronized block.
        IndexSearchEngine<String> result = indexEngine;

        if( result == null )
        {
            synchronized( this )
            {
                result = indexEngine;
                if( result == null )
                {
                    indexEngine = result = createIndexEngine();
                }

            }
        }
        return result;
    }

    /**
     * Load the search properties of the resource with the given cache ID.
     *
     * @param cacheId the cache ID
     * @return the properties or null if the resource was not found
     */
    public Map<String, Object> loadEntry( String cacheId )
    {
        Map<String, Object> result = new HashMap<>();

        if( LOGGER.isDebug() )
        {
            LOGGER.debug( "CacheID : " + cacheId );
        }

        CCResource rsc = repository.getResource( cacheId );
        if( rsc == null )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "CacheID not found : " + cacheId );
            }

            return null;
        }

        // A resource named ".directoryName" yields an empty map rather than null, so it counts as
        // loadable but carries no properties.
        if( !".directoryName".equals( rsc.getName() ) )
        {
            try
            {
                // Strips the repository root from the resource location to look the resource up
                // again by its relative location. If this fails or finds nothing, the resource
                // found by the cache ID is kept.
                String location = rsc.getLocation().toString().replace( repository.getLocation().toString(), "" );
                CCResource realrsc = repository.getResource( location );
                if( realrsc != null )
                {
                    rsc = realrsc;
                }
            }
            catch( Throwable ignored )
            {
                // ignore and keep the resource found by the cache ID
            }

            // Virtual resources are always resolved to their original, so index paths and
            // properties belong to the underlying report.
            if( rsc instanceof VirtualResource )
            {
                rsc = ((VirtualResource)rsc).getOriginalResource();
            }

            result = extractProperties( rsc );
        }

        return result;
    }

    /**
     * Extract the properties of a {@link CCResource}
     *
     * @param rsc a report resource
     * @return all search pertinent properties of the resource
     */
    public HashMap<String, Object> extractProperties( CCResource rsc )
    {
        // Returns null while the indexer is not running or the resource is null. fireEntryAdded
        // then skips the entry, so nothing is indexed while the indexer is stopped.
        if( !running || rsc == null )
        {
            return null;
        }

        HashMap<String, Object> result = new HashMap<>();
        if( rsc instanceof VirtualResource )
        {
            rsc = ((VirtualResource)rsc).getOriginalResource();
        }

        String path = toIndexPath( rsc.getLocation() );

        // Only .rpt files are read. Names starting with ".~" are skipped, and for them and any
        // non-report the empty map is returned rather than null.
        if( path.endsWith( ".rpt" ) && !rsc.getName().startsWith( ".~" ) )
        {
            try
            {
                if( LOGGER.isDebug() )
                {
                    LOGGER.debug( REPOSITORY_MSG.getMsg( "error.cclog.indexer.report", path ) );
                }
                result = readReportProperties( rsc );
                // TAGS
                if( result != null )
                {
                    List<String> tags = rsc.getTags();
                    StringBuffer sb = new StringBuffer();
                    if( tags != null )
                    {
                        for( String string : tags )
                        {
                            if( sb.length() > 0 )
                            {
                                sb.append( "," );
                            }
                            sb.append( string );
                        }
                    }
                    // Tags are joined with commas: ["x","y"] gives "x,y". No tags gives an empty
                    // string, not a missing key.
                    result.put( DocumentProperty.TAGS.name(), sb.toString().trim() );

                    // LastModifiedDate
                    result.put( DocumentProperty.LASTMODIFIED.name(), rsc.getLastModifiedDate() );
                    result.put( DocumentProperty.PATH.name(), path );

                    // A "/" separator is preferred; "\\" is tried only when no "/" occurs.
                    // "/a/b.rpt" yields the NAME "b.rpt".
                    int slash = path.lastIndexOf( '/' );
                    if( slash == -1 )
                    {
                        slash = path.lastIndexOf( '\\' );
                    }
                    String name = path;
                    if( slash > -1 )
                    {
                        name = path.substring( slash + 1 );
                    }
                    result.put( DocumentProperty.NAME.name(), name );
                }
            }
            catch( FileNotFoundException fe )
            {
                if( LOGGER.isInfo() )
                {
                    LOGGER.info( rsc.getLocation() + " was not found" );
                }
            }

            if( LOGGER.isDebug() && result != null )
            {
                LOGGER.debug( "##### Props of :" + path );
                for( Map.Entry<String, Object> entry : result.entrySet() )
                {
                    LOGGER.debug( "\t" + entry.getKey() + " : " + entry.getValue() );
                }
            }
        }
        return result;
    }

    /**
     * load report information for indexing from a resource
     *
     * @param rsc the resource
     * @return a set of properties
     * @throws java.io.FileNotFoundException if file doesn't exist
     */
    HashMap<String, Object> readReportProperties( CCResource rsc ) throws FileNotFoundException
    {
        // Properties are put in order of extraction. If loading fails part way, the caller still
        // gets whatever was collected before the failure.
        HashMap<String, Object> props = new HashMap<>( 10 );

        //get the engine
        try (InputStream in = rsc.getDataStream( false ))
        {

            URL url = null;
            try
            {
                // The "repo" URL lets the engine resolve references relative to the repository.
                // The resource location URL is the fallback, and null is passed if both fail.
                url = new URL( "repo", null, rsc.getRelativePath() );
            }
            catch( Throwable ignored )
            {
                try
                {
                    url = rsc.getLocation().toURL();
                }
                catch( Throwable ignored2 )
                {
                    // ignore and try to load the report without url
                }
            }
            Engine engine = RDC.loadEngine( url, in, null, null );
            SummaryInfo info = engine.getSummaryInfo();
            props.put( DocumentProperty.TITLE.name(), info.getReportTitle() );
            props.put( DocumentProperty.AUTHOR.name(), info.getAuthor() );
            props.put( DocumentProperty.KEYWORDS.name(), info.getKeywords() );
            props.put( DocumentProperty.SUBJECT.name(), info.getSubject() );
            // getLastSaved and getCreated are dereferenced directly. If either is null, the
            // NullPointerException lands in the Exception handler, and TEXT, COMMENTS and ELEMENTS
            // stay unset.
            props.put( DocumentProperty.LASTSAVED.name(), info.getLastSaved().getTime() );
            props.put( DocumentProperty.CREATED.name(), info.getCreated().getTime() );
            props.put( DocumentProperty.TEXT.name(), collectText( engine ).toString() );
            // Elements type extraction
            HashSet<String> typs = getElementTypes( engine );
            props.put( DocumentProperty.COMMENTS.name(), info.getComments() );

            StringBuilder sb = new StringBuilder( 100 );
            for( String string : typs )
            {
                sb.append( string );
                sb.append( " " );
            }
            props.put( DocumentProperty.ELEMENTS.name(), sb.toString().trim() );

        }
        catch( FileNotFoundException e )
        {
            if( LOGGER.isError() )
            {
                LOGGER.error( REPOSITORY_MSG.getMsg( "RptNotIndexed", rsc.getLocation() ) );
                LOGGER.debug( ReportExceptionFactory.createReportExceptionWithCause( e, RepositoryErrorCode.RptNotIndexed, rsc.getLocation() ) );
            }
            // This is the only failure rethrown to the caller. extractProperties catches it and
            // returns an empty map.
            throw e;
        }
        catch( ReportException ex )
        {
            // Invalid reports and wrong MIME types are silently tolerated. Every other report
            // error is logged as not indexed.
            if( ex.getErrorCode() == ReportErrorCode.InvalidRpt.getErrorCodeNumber()
                || ex.getErrorCode() == ReportErrorCode.InvalidMimeType.getErrorCodeNumber() )
            {
                // not a valid report, return the properties collected so far
            }
            else
            {
                if( LOGGER.isError() )
                {
                    LOGGER.error( REPOSITORY_MSG.getMsg( "RptNotIndexed", rsc.getLocation() ) );
                    LOGGER.debug( ReportExceptionFactory.createReportExceptionWithCause( ex, RepositoryErrorCode.RptNotIndexed, rsc.getLocation() ) );
                }
            }
        }
        catch( IOException ioe )
        {
            // dont care
        }
        catch( Exception ex )
        {
            if( LOGGER.isError() )
            {
                LOGGER.error( ReportExceptionFactory.createReportExceptionWithCause( ex, RepositoryErrorCode.RptNotIndexed, rsc.getLocation() ) );
            }
        }
        catch( Throwable ex )
        {
            if( LOGGER.isError() )
            {
                LOGGER.error( ReportExceptionFactory.createReportExceptionWithCause( ex, RepositoryErrorCode.RptNotIndexed, rsc.getLocation() ) );
            }
        }
        return props;
    }

    /**
     * @param engine an opened {@link Engine}
     * @return collect all defined identifer
     */
    private StringBuilder collectText( Engine engine )
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            Translator translator = new Translator( engine );
            Set<String> labels = translator.listLabels( false );
            for( String string : labels )
            {
                sb.append( string );
                sb.append( " " );
            }

            // all translations of single text elements
            Translations translations = engine.getTranslations();
            Set<Locale> locales = translations.getAvailableLocales();
            for( Locale locale : locales )
            {
                Map<?, ?> container = translations.getTranslation( locale );
                for( Object object : container.values() )
                {
                    sb.append( object );
                    sb.append( " " );
                }
            }
        }
        catch( ReportException re )
        {
            if( LOGGER.isError() )
            {
                LOGGER.error( re );
            }
        }
        return sb;
    }

    /**
     * @param engine an opened {@link Engine}
     * @return all available report element
     */
    private HashSet<String> getElementTypes( Engine engine )
    {
        HashSet<String> typs = new HashSet<>( 5 );

        try
        {
            List<Section> sections = engine.getSections();
            for( Section section : sections )
            {
                typs.addAll( getSectionElementTypes( section ) );
            }
        }
        catch( ReportException re )
        {
            if( LOGGER.isError() )
            {
                LOGGER.error( re );
            }
        }
        return typs;
    }

    /**
     * retrieve all report element type from a section
     *
     * @param section the {@link Section}to analyse
     * @return all available report element
     * @throws com.inet.report.ReportException if io error occurs
     */
    private HashSet<String> getSectionElementTypes( Section section ) throws ReportException
    {
        HashSet<String> result = new HashSet<>( 4 );

        Collection<Element> elements = section.getElements();
        for( Element element : elements )
        {
            switch( element.getType() )
            {
                case 35:
                    result.add( "Text" );
                    break;
                case 36:
                    result.add( "Field" );
                    break;
                case 37:
                    result.add( "Line" );
                    break;
                case 38:
                    result.add( "Box" );
                    break;
                case 39:
                    result.add( "Subreport" );
                    // A subreport's element types are collected recursively and merged into the
                    // parent's set.
                    Engine subreport = ((Subreport)(Object)element).getEngine();
                    HashSet<String> subelements = getElementTypes( subreport );
                    result.addAll( subelements );
                    break;
                case 42:
                    result.add( "Diagram" );
                    break;
                case 46:
                    result.add( "Picture" );
                    break;
                case 48:
                    result.add( "BlobField" );
                    break;
                case 49:
                    result.add( "Crosstab" );
                    break;
                case 68:
                    result.add( "JavaBean" );
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * The iterator is used to return the cache IDs.
     */
    @Override
    public Iterator<String> iterator()
    {
        return new RepositoryIterator( repository, this );
    }

    /**
     * An ID for the cache entry. This id is unique.
     *
     * @param uri the URI to convert
     * @return an ID as String
     */
    protected String toIndexPath( URI uri )
    {
        String path = uri.toString();
        String relativePath;

        // Builds the unique cache ID. Database repositories use the URI path. Persistence stores
        // decode each non-dot segment from URL-safe Base64, keeping undecodable segments as they
        // are. Others are relativized to the repository root. The result always starts with "/".
        if( repository instanceof DbRepository )
        {
            relativePath = uri.getPath();
        }
        else if( repository instanceof PersistenceStore )
        {
            // create search path
            String[] parts = repository.getLocation().relativize( uri ).getPath().split( "/" );

            StringBuilder sb = new StringBuilder();

            for( String part : parts )
            {
                if( part.length() > 0 )
                {
                    sb.append( "/" );
                    if( part.startsWith( "." ) )
                    {
                        sb.append( part );
                    }
                    else
                    {
                        try
                        {
                            // new String(byte[]) uses the platform charset, so it must match the
                            // charset used by getBytes when encoding in updateResource.
                            sb.append( new String( Base64.getUrlDecoder().decode( part ) ) );
                        }
                        catch( IllegalArgumentException iae )
                        {
                            LOGGER.debug( "Invalid Base64 Path part :" + part );
                            sb.append( part );
                        }

                    }
                }
            }
            relativePath = sb.toString();
           
        }
        else
        {
            relativePath = repository.getLocation().relativize( uri ).getPath();
        }

        if( !relativePath.startsWith( "/" ) )
        {
            relativePath = "/" + relativePath;
        }
        return relativePath;
    }

    /**
     * Get the IndexerControl for the {@link RepositorySearchEngine}.
     *
     * @return an instance of {@link IndexerControl}
     */
    public IndexerControl getIndexer()
    {
        return indexer;
    }

    /**
     * Adds a resource to the search index.
     *
     * @param rsc the {@link CCResource} to add
     */
    public void addResource( CCResource rsc )
    {
        if( rsc instanceof VirtualResource )
        {
            rsc = ((VirtualResource)rsc).getOriginalResource();
        }
        final String ind = toIndexPath( rsc.getLocation() );
        fireEntryAdded( ind );

    }

    /**
     * Adds a folder to the search index.
     *
     * @param folder the {@link CCFolder} to add
     */
    public void addFolder( CCFolder folder )
    {
        Collection<CCResource> rscs = folder.getResources();
        for( CCResource ccResource : rscs )
        {
            addResource( ccResource );
        }
        Collection<CCFolder> subfolders = folder.getFolders();
        for( CCFolder ccFolder : subfolders )
        {
            addFolder( ccFolder );
        }
    }

    /**
     * Removes a resource from the search index.
     *
     * @param rsc the {@link CCResource} to remove
     */
    public void removeResource( CCResource rsc )
    {
        if( rsc instanceof VirtualResource )
        {
            rsc = ((VirtualResource)rsc).getOriginalResource();
        }

        final String ind = toIndexPath( rsc.getLocation() );

        // The properties are extracted before the removal event is fired, so listeners receive the
        // old values. They are null when the indexer is not running.
        HashMap<String, Object> removeOldProps = extractProperties( rsc );

        fireEntryRemoved( ind, removeOldProps );

    }

    /**
     * @param rsc the {@link CCResource} to remove
     * @param oldProps the previous values
     */
    public void removeResourceEntry( CCResource rsc, Map<String, Object> oldProps )
    {
        if( rsc instanceof VirtualResource )
        {
            rsc = ((VirtualResource)rsc).getOriginalResource();
        }
        String ind = toIndexPath( rsc.getLocation() );
        fireEntryRemoved( ind, oldProps );
    }

    /**
     * Remove a folder from the search index.
     *
     * @param folder the {@link CCFolder} to remove
     */
    public void updateFolder( CCFolder folder )
    {
        Collection<CCResource> rscs = folder.getResources();
        for( CCResource ccResource : rscs )
        {
            removeResource( ccResource );
        }

        Collection<CCFolder> subfolders = folder.getFolders();
        for( CCFolder ccFolder : subfolders )
        {
            updateFolder( ccFolder );
        }
    }

    /**
     * @param rsc the rersource to update
     * @param oldProps the previous values
     */
    public void updateResource( CCResource rsc, Map<String, Object> oldProps )
    {
        if( rsc instanceof VirtualResource )
        {
            rsc = ((VirtualResource)rsc).getOriginalResource();
        }

        // Runs with a privileged account scope so that loading the report properties is not
        // limited by the current user's rights.
        try (UserAccountScope userScope = UserAccountScope.createPrivileged())
        {
            if( oldProps == null )
            {
                oldProps = new HashMap<>();
            }
            Map<String, Object> newProps = null;
            try
            {
                String relativePath = rsc.getRelativePath();

                // build search path
                if( repository instanceof PersistenceStore )
                {

                    // Mirrors toIndexPath in reverse: non-dot segments are URL-safe Base64 encoded
                    // without padding, so that toIndexPath decodes them back to the same ID.
                    // Changing one side alone breaks the round trip.
                    String[] parts = relativePath.split( "/" );

                    StringBuilder sb = new StringBuilder();

                    for( String part : parts )
                    {
                        if( part.length() > 0 )
                        {
                            sb.append( "/" );
                            if( part.startsWith( "." ) )
                            {
                                sb.append( part );
                            }
                            else
                            {
                                sb.append( new String( Base64.getUrlEncoder().withoutPadding().encodeToString( part.getBytes() ) ) );
                            }
                        }
                    }
                    relativePath = sb.toString();
                }
                
                
                newProps = loadEntry( toIndexPath( new URI( relativePath ) ) );
            }
            catch( URISyntaxException ex )
            {
                LOGGER.warn( ex );
            }
            // A missing or unchanged property set is reported as an add. fireEntryAdded reloads
            // the entry and skips it when it is not loadable.
            if( newProps != null && !newProps.equals( oldProps ) )
            {
                fireEntryUpdated( toIndexPath( rsc.getLocation() ), oldProps, newProps );
            }
            else
            {
                fireEntryAdded( toIndexPath( rsc.getLocation() ) );
            }
        }
    }

    /**
     * Add an event for a new Cache entry.
     *
     * @param ind the new ID
     */
    private void fireEntryAdded( final String ind )
    {
        SearchDataCacheChangeListener[] listeners = getListeners();
        for( SearchDataCacheChangeListener searchDataCacheChangeListener : listeners )
        {
            // The entry is reloaded once per listener. With no listeners, nothing is loaded.
            Map<String, Object> newProps = loadEntry( ind );
            // ignore only not loadable entries
            if( newProps != null )
            {
                searchDataCacheChangeListener.entryAdded( ind, newProps );
            }
        }
    }

    /**
     * Add an event for a removed Cache entry.
     *
     * @param ind the ID of the removed entry
     * @param oldProps the previous values
     */
    private void fireEntryRemoved( final String ind, Map<String, Object> oldProps )
    {
        SearchDataCacheChangeListener[] listeners = getListeners();
        for( SearchDataCacheChangeListener l : listeners )
        {
            l.entryRemoved( ind, oldProps );
        }
    }

    /**
     * Add an event of an updated Cache entry.
     *
     * @param ind the ID of the updated entry
     * @param oldProps the previous values
     * @param newProps the new values
     */
    private void fireEntryUpdated( String ind, Map<String, Object> oldProps, Map<String, Object> newProps )
    {
        SearchDataCacheChangeListener[] listeners = getListeners();

        // When either path is missing or the paths differ, the update is delivered as a remove of
        // the old path plus an add of the new one, rather than as a change.
        final String oldPath = (String)oldProps.get( DocumentProperty.PATH.name() );
        final String newPath = (String)newProps.get( DocumentProperty.PATH.name() );

        // nothing is changed but metadata
        if( oldPath != null && newPath != null && oldPath.equals( newPath ) )
        {
            for( SearchDataCacheChangeListener listener : listeners )
            {
                listener.entryChanged( ind, oldProps, newProps );
            }
        }
        else
        {
            // the path changed: remove the old entry and add the new one
            for( SearchDataCacheChangeListener listener : listeners )
            {

                listener.entryRemoved( oldPath, oldProps );
                listener.entryAdded( newPath, newProps );

            }
        }
    }

    /**
     * Searches the index for the given term(s).<br>
     * A query starting with "(" is split by the following operators:<br>
     * <br>
     * OR ||<br>
     * AND &&<br>
     * String: &quot;&quot; '' *
     *
     * Terms have the form <code>PROPERTY:value</code>. Terms without special markers match the beginning of fields:<br>
     * <ul>
     * <li><code>*des</code> searches inside the text<br>
     * <li><code>des</code> searches the begin of the fields
     * <li><code>"des"</code> or <code>'des'</code> searches for equal values
     * </ul>
     * For LASTMODIFIED, LASTSAVED and CREATED a range can be given:<br>
     * <code>LASTMODIFIED:[lower TO upper]</code>
     * <br>
     * Any other query is passed to a text search.
     *
     * @param query a single serch term or tehe condition
     * @return a set of all matching documents
     * @throws java.io.IOException if io error occurs
     */
    public LinkedHashSet<String> search2( String query ) throws IOException
    {
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( query );
        }

        SearchCommand se;
        // Only a query starting with "(" goes through the property parser. Anything else,
        // including "NAME:x" without parentheses, is handed to the text search builder.
        if( query.startsWith( "(" ) )
        {
            se = parseCommand( query );
        }
        else
        {
            TextSearchCommandBuilder builder = new TextSearchCommandBuilder( getIndexEngine(), query );
            se = builder.build();
        }
        return searchIds( se );
    }

    /**
     * Parse the query into {@link SearchCommand}
     *
     * @param query the query as String
     * @return a constructed {@link SearchCommand}
     */
    protected SearchCommand parseCommand( String query )
    {
        AndSearchExpression and = new AndSearchExpression();

        parseAndClauses( query.trim(), and );
        SearchCommand se;
        se = new SearchCommand( and, new HashMap<>() );
        return se;
    }

    /**
     * Parse the query string into {@link SearchCommand} object
     *
     * @param query the query as String
     * @param exp use the {@link AndSearchExpression} for the command
     */
    private void parseAndClauses( String query, AndSearchExpression exp )
    {
        // Splits on "&&" first, so AND binds weaker than OR: "(A:x || B:y) && C:z" becomes AND(
        // OR(A:x, B:y), OR(C:z) ). Each AND part always gets its own OR expression, even when it
        // holds a single term.
        String[] and = query.split( "\\&\\&" );
        for( String string : and )
        {
            OrSearchExpression or = new OrSearchExpression();
            exp.add( or );

            parseOrClauses( string.trim(), or );
        }
    }

    /**
     * Parse the query string into {@link OrSearchExpression} object
     *
     * @param query the query as String
     * @param exp use the {@link OrSearchExpression} for the command
     */
    private void parseOrClauses( String query, OrSearchExpression exp )
    {
        // avoid leading and ending ()
        int start = -1;
        int end = -1;

        // The first "(" and the last ")" are stripped when both exist; a lone leading "(" or
        // trailing ")" is stripped as well. A ")" at index 0 is ignored because the check is
        // select > 0.
        int pos = query.indexOf( '(', 0 );
        if( pos > -1 )
        {
            start = pos;
        }
        int select = query.lastIndexOf( ')' );
        if( select > 0 )
        {
            end = select;
        }
        if( start > -1 && end > -1 )
        {
            query = query.substring( start + 1, end );
        }
        else if( start == 0 )
        {
            query = query.substring( 1 );
        }
        else if( end > -1 && end == query.length() - 1 )
        {
            query = query.substring( 0, end );
        }

        String[] or = query.split( "\\|\\|" );

        for( String string : or )
        {
            string = string.trim();
            // Terms need a property name before the colon; a part without ":" or starting with ":"
            // adds nothing to the expression.
            int first = string.indexOf( ':' );
            if( first > 0 )
            {
                String prop = string.substring( 0, first );
                String value = string.substring( first + 1 );

                if( DocumentProperty.LASTMODIFIED.name().equals( prop ) || DocumentProperty.LASTSAVED.name().equals( prop ) ||  DocumentProperty.CREATED.name().equals( prop ))
                {
                    exp.add( buildCondition( prop, value ) );
                }
                else
                {

                    SearchTermOperator op;
                    String trimmed = value;
                    // The order of the checks matters: a leading "*" wins over quotes, so *"abc"
                    // is a Contains search for "abc" with the quote characters kept.
                    if( trimmed.startsWith( "*" ) )
                    {
                        op = SearchTermOperator.Contains;
                        trimmed = trimmed.substring( 1 );
                    }
                    else if( trimmed.length() >= 2 && ( (trimmed.startsWith( "\"" ) && trimmed.endsWith( "\"" )) || (trimmed.startsWith( "'" ) && trimmed.endsWith( "'" )) ) )
                    {
                        op = SearchTermOperator.Equals;
                        trimmed = trimmed.substring( 1, trimmed.length() - 1 );
                        trimmed = trimmed.trim();
                    }
                    else
                    {
                        op = SearchTermOperator.StartsWith;
                    }
                    // a quoted value with several words is split into single terms
                    if( op.equals( SearchTermOperator.Equals ) && trimmed.indexOf( 32 ) > -1 )
                    {
                        exp.add( buildTermExpression( prop, op, trimmed ) );
                    }
                    else
                    {
                        SearchCondition sc = new SearchCondition( prop, op, trimmed );
                        exp.add( sc );
                    }

                }
            }
        }
    }

    /**
     * Build an AND expression with one condition for each space separated term
     *
     * @param prop the property to search
     * @param op the SearchTermOperator
     * @param trimmed the searched terms
     * @return SearchExpression for the search
     */
    private SearchExpression buildTermExpression( String prop, SearchTermOperator op, String trimmed )
    {
        SearchExpression result = new AndSearchExpression();
        // Consecutive spaces produce empty strings here, and each one still becomes a condition.
        String[] split = trimmed.split( " " );

        for( String string : split )
        {
            SearchExpression se = new SearchCondition( prop, op, string );
            ((AndSearchExpression)result).add( se );
        }

        return result;
    }

    /**
     * Parses a date property value; a value containing "[" and " TO " becomes an AND of GE lower
     * and LE upper, anything else an Equals condition. The upper bound drops the last character,
     * expected to be "]": "[100 TO 200]" gives lower "100" and upper "200".
     */
    private SearchExpression buildCondition( String prop, String value )
    {
        if( value.indexOf( '[' ) > -1 && value.indexOf( " TO " ) > -1 )
        {
            // extract [lower TO upper]
            AndSearchExpression result = new AndSearchExpression();
            String lower = value.substring( value.indexOf( '[' ) + 1, value.indexOf( " TO " ) );
            String upper = value.substring( value.indexOf( " TO " ) + 4, value.length() - 1 );
            // and add lower match
            result.add( new SearchCondition( prop, SearchTermOperator.GE, lower ) );
            // and add higher match
            result.add( new SearchCondition( prop, SearchTermOperator.LE, upper ) );
            return result;
        }
        return new SearchCondition( prop, SearchTermOperator.Equals, value );
    }

    public LinkedHashSet<String> searchIds( SearchCommand op ) throws IOException
    {
        LinkedHashSet<String> result = new LinkedHashSet<>();

        IndexSearchEngine<String> intEngine = getIndexEngine();
        SearchResult searchResult = intEngine.search( op );
        List<SearchResultEntry> entries = searchResult.getEntries();
        for( SearchResultEntry entry : entries )
        {
            result.add( entry.getId() );
        }

        return result;
    }

    /**
     * @return true if the search index is stopped
     */
    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * @param stopped true to stop the search index
     */
    public void setStopped( boolean stopped )
    {
        this.stopped = stopped;
    }

    @Override
    public Map getCacheEntry( Object id )
    {
        // The id must be a String; any other type causes a ClassCastException.
        return loadEntry( (String)id );
    }

    /**
     * Implementation of the IndexerControl interface for the {@link RepositorySearchEngine}
     */
    @InternalApi
    public final class RepositoryIndexerImpl implements IndexerControl
    {

        /**
         * Lock the ReIndex process while its running
         */
        @Override
        public synchronized void reIndex()
        {
            try
            {
                getIndexEngine().reIndexAsync();
            }
            catch( IOException ex )
            {
                if( LOGGER.isError() )
                {
                    LOGGER.error( ex );
                }
            }
        }

        @Override
        public int getIndexCount()
        {
            // Blocks, ignoring interrupts, until any reindex finishes, so the count reflects a
            // complete index.
            while( isReindexRunning() )
            {
                try
                {
                    Thread.sleep( 20 );
                }
                catch( InterruptedException ie )
                {
                    // try till done
                }
            }
            SearchResult result = new SearchResult( Collections.emptyList(), false );
            try
            {
                // "PATH:" with an empty value is used to match every entry that has a path, so the
                // number of hits is the number of indexed documents.
                SearchCommand builder = new TextSearchCommandBuilder( getIndexEngine(), DocumentProperty.PATH.name() + ":" ).build();
                result =  getIndexEngine().search( builder );
            }
            catch( IOException ex )
            {
                if( LOGGER.isError() )
                {
                    LOGGER.error( ex );
                }
            }

            return result.getEntries().size();
        }

        @Override
        public boolean isReindexRunning()
        {
            try
            {
                return getIndexEngine().isReindexRunning();
            }
            catch( IOException ex )
            {
                if( LOGGER.isError() )
                {
                    LOGGER.error( ex );
                }
            }
            return false;
        }

        @Override
        public void stopIndex()
        {
            // Clears running first so that extractProperties stops producing entries. It then
            // waits, ignoring interrupts, until any running reindex has ended.
            running = false;
            setStopped( true );
            while( isReindexRunning() )
            {
                try
                {
                    Thread.sleep( 20 );
                }
                catch( InterruptedException ie )
                {
                    // try till done
                }
            }
        }

        @Override
        public void startIndex()
        {
            running = true;
            setStopped( false );
        }

        @Override
        public boolean isRunning()
        {
            return running;
        }

    }

}
