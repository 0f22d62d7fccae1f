/*
 * Builds and queries a full-text index over the reports in a repository, and acts as the index's
 * data cache. It creates an IndexSearchEngine, registers one tag per SearchField, and hands itself
 * to the engine as the data source. Each cache ID is a repository path starting with "/".
 * loadEntry turns a path into a property map by loading the .rpt report through RDC and reading
 * its summary info, label text, translations, element types, tags and path. Add, remove and change
 * events go to the cache listeners. Queries go either to the text search builder or to a small
 * parser for parenthesized &&/|| field:value expressions. Nothing gets properties until the
 * indexer's startIndex sets the shared running flag.
 */
package com.inet.report.repository;

import com.inet.annotations.InternalApi;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.error.BaseException;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.SummaryInfo;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.i18n.RepositoryErrorCode;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.persistence.PersistenceRepository;
import com.inet.report.repository.virtual.VirtualResource;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache keys are String paths; repository supplies the resources, and indexEngine is created
 * lazily, either by initialize or by the first getIndexEngine call.
 */
public class RepositorySearchEngine extends AbstractSearchDataCache<String>
{

    /**
     * Each constant's name() is used both as an index tag name and as a key in the property maps,
     * and parseOrTerms compares query field names against these names exactly, so names are
     * case-sensitive in expressions.
     */
    public static enum SearchField
    {
        NAME,
        TITLE,
        AUTHOR,
        SUBJECT,
        TEXT,
        COMMENTS,
        PATH,
        KEYWORDS,
        LASTSAVED,
        CREATED,
        ELEMENTS,
        TAGS,
        LASTMODIFIED;

        /**
         * Returns a separate array, so a caller can change it without affecting the enum's
         * constants.
         */
        public static SearchField[] copyValues()
        {
            return values().clone();
        }
    }

    private Repository repository;

    private IndexSearchEngine<String> indexEngine;

    /**
     * Set at the start of initialize so that tag registration happens at most once per instance,
     * even when initialize is called repeatedly.
     */
    private boolean initialized = false;

    /**
     * An inner-class instance, so its start and stop methods change the running and stopped fields
     * of this engine.
     */
    private RepositoryIndexer indexer = new RepositoryIndexerImpl();

    /**
     * Passed unchanged as the third argument of the IndexSearchEngine constructor in
     * createIndexEngine.
     */
    private boolean originalInRecoveryMode = true;

    /**
     * While false, createProperties returns null, which makes loadEntry and getCacheEntry return
     * null and makes fireEntryAdded notify no listener.
     */
    private boolean running = false;

    /**
     * Set together with running by the indexer's start and stop methods, and only read back
     * through isStopped.
     */
    private boolean stopped = false;

    /**
     * A process-wide holder filled only through setInstance; getInstance returns null until then.
     */
    private static RepositorySearchEngine instance = null;

    public static RepositorySearchEngine getInstance()
    {
        return instance;
    }

    public static void setInstance( RepositorySearchEngine instance )
    {
        RepositorySearchEngine.instance = instance;
    }

    public RepositorySearchEngine( Repository repository, boolean useOriginalInRecoveryMode )
    {
        this.repository = repository;
        originalInRecoveryMode = useOriginalInRecoveryMode;
    }

    /**
     * Passes the fixed name "repositorysearch", the repository location as text, the recovery-mode
     * flag and String as the ID type.
     */
    private IndexSearchEngine<String> createIndexEngine()
    {
        String s = repository.getLocation().toString();
        return new IndexSearchEngine<>( "repositorysearch", String.valueOf( s ), originalInRecoveryMode, String.class );
    }

    /**
     * The flag is set before the tags are added, so if an addTag call throws, later calls still
     * return early and do not register the rest.
     */
    public void initialize() throws IOException
    {
        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER.debug( "Initialise Index" );
        }
        if( initialized )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( "alreadyInitialized :" + initialized );
            }
            return;
        }
        initialized = true;

        indexEngine = getIndexEngine();
        // Free-text fields use the default tokenizer. PATH uses NoTokenTokenizer, so a whole path
        // is a single term. The three date fields are typed Long, matching the millisecond values
        // that readProperties and createProperties store.
        TextSearchTokenizer tokenizer = TextSearchTokenizer.DEFAULT;
        indexEngine.addTag( new SearchTag( SearchField.NAME.name(), tokenizer, 0 ) );
        indexEngine.addTag( new SearchTag( SearchField.TITLE.name(), tokenizer, 0 ) );
        indexEngine.addTag( new SearchTag( SearchField.AUTHOR.name(), tokenizer, 0 ) );
        indexEngine.addTag( new SearchTag( SearchField.SUBJECT.name(), tokenizer, 0 ) );
        indexEngine.addTag( new SearchTag( SearchField.TEXT.name(), tokenizer, 0 ) );
        indexEngine.addTag( new SearchTag( SearchField.COMMENTS.name(), tokenizer, 0 ) );
        indexEngine.addTag( new SearchTag( SearchField.PATH.name(), new NoTokenTokenizer(), 0, false ) );
        indexEngine.addTag( new SearchTag( SearchField.KEYWORDS.name(), tokenizer, 0, false ) );
        indexEngine.addTag( new SearchTag( SearchField.LASTSAVED.name(), SearchDataType.Long, false, 0, "LastSaved", false ) );
        indexEngine.addTag( new SearchTag( SearchField.CREATED.name(), SearchDataType.Long, false, 0, "Created", false ) );
        indexEngine.addTag( new SearchTag( SearchField.ELEMENTS.name(), tokenizer, 0, false ) );
        indexEngine.addTag( new SearchTag( SearchField.LASTMODIFIED.name(), SearchDataType.Long, false, 0, "LastModified", false ) );
        indexEngine.addTag( new SearchTag( SearchField.TAGS.name(), tokenizer, 0, false ) );

        // Registers this object as the data source only after all tags exist, so the engine sees
        // the full tag set.
        indexEngine.setData( this );
    }

    /**
     * Lazy and unsynchronized; initialize and the indexer both reach the engine through here.
     */
    public IndexSearchEngine<String> getIndexEngine()
    {
        if( this.indexEngine == null )
        {
            indexEngine = createIndexEngine();
        }
        return indexEngine;
    }

    /**
     * Returns null when the ID is unknown or indexing is not running. A resource named
     * ".directoryName" yields an empty map. Any other resource yields its report properties.
     */
    public Map<String, Object> loadEntry( String cacheID )
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER.debug( "CacheID : " + cacheID );
        }
        CCResource r = repository.getResource( cacheID );
        if( r == null )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( "CacheID not found : " + cacheID );
            }
            return null;
        }
        if( !".directoryName".equals( r.getName() ) )
        {
            try
            {
                // Re-resolves the resource by its location with the repository location text cut
                // out. For example, location "file:/repo/a/b.rpt" with repository "file:/repo"
                // gives "/a/b.rpt". If that lookup fails or throws, the first resource is kept.
                CCResource resource = repository.getResource( r.getLocation().toString().replace( repository.getLocation().toString(), "" ) );
                if( resource != null )
                {
                    r = resource;
                }
            }
            catch( Throwable t )
            {
            }
            // The index describes the underlying resource, so virtual wrappers are removed before
            // properties are read.
            if( r instanceof VirtualResource )
            {
                r = ((VirtualResource)r).getWrappedResource();
            }
            map = createProperties( r );
        }
        return map;
    }

    /**
     * Returns null when not running or when resource is null. It returns an empty map for non-.rpt
     * paths and for names starting with ".~". Otherwise it returns the report properties plus
     * TAGS, LASTMODIFIED, PATH and NAME.
     */
    public HashMap<String, Object> createProperties( CCResource resource )
    {
        if( !running || resource == null )
        {
            return null;
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        if( resource instanceof VirtualResource )
        {
            resource = ((VirtualResource)resource).getWrappedResource();
        }
        String path = toResourcePath( resource.getLocation() );
        // Names starting with ".~" are skipped even when the path ends in ".rpt", so such
        // resources are indexed with no fields.
        if( path.endsWith( ".rpt" ) && !resource.getName().startsWith( ".~" ) )
        {
            try
            {
                if( RepositoryServerPlugin.LOGGER.isDebug() )
                {
                    RepositoryServerPlugin.LOGGER.debug( Messages.getMsg( "error.cclog.indexer.report", path ) );
                }
                map = readProperties( resource );
                if( map != null )
                {
                    // Tags are joined with commas, for example ["sales", "eu"] becomes "sales,eu".
                    // A null or empty tag list stores "".
                    List<String> tags = resource.getTags();
                    StringBuffer sb = new StringBuffer();
                    if( tags != null )
                    {
                        for( String tag : tags )
                        {
                            if( sb.length() > 0 )
                            {
                                sb.append( "," );
                            }
                            sb.append( tag );
                        }
                    }

                    map.put( SearchField.TAGS.name(), sb.toString().trim() );
                    map.put( SearchField.LASTMODIFIED.name(), resource.getLastModifiedDate() );

                    map.put( SearchField.PATH.name(), path );
                    // NAME is the text after the last separator, for example "/reports/q1.rpt"
                    // gives "q1.rpt". A path with no separator is stored whole.
                    int pos = path.lastIndexOf( '/' );
                    if( pos == -1 )
                    {
                        pos = path.lastIndexOf( '\\' );
                    }
                    if( pos > -1 )
                    {
                        map.put( SearchField.NAME.name(), path.substring( pos + 1 ) );
                    }
                    else
                    {
                        map.put( SearchField.NAME.name(), path );
                    }
                }
            }

            catch( FileNotFoundException e1 )
            {
                // When readProperties rethrows FileNotFoundException, map still holds the empty
                // map created above, so an empty map is returned and not null.
                if( RepositoryServerPlugin.LOGGER.isInfo() )
                {
                    RepositoryServerPlugin.LOGGER.info( resource.getLocation() + " was not found" );
                }
            }
            if( RepositoryServerPlugin.LOGGER.isDebug() && map != null )
            {
                RepositoryServerPlugin.LOGGER.debug( "##### Props of :" + path );
                for( Map.Entry<String, Object> e : map.entrySet() )
                {
                    RepositoryServerPlugin.LOGGER.debug( "\t" + e.getKey() + " : " + e.getValue() );
                }
            }
        }
        return map;
    }


    /**
     * Opens the data stream with try-with-resources so it is closed on every path.
     * FileNotFoundException is logged and rethrown. Every other failure is logged or ignored, and
     * whatever properties were set before it are returned.
     */
    HashMap<String, Object> readProperties( CCResource resource ) throws FileNotFoundException
    {
        HashMap<String, Object> properties = new HashMap<String, Object>( 10 );

        try (InputStream in = resource.getDataStream( false ))
        {
            URL url = null;
            try
            {
                // The report is first given a URL with the "repo" protocol built from the relative
                // path. If that constructor throws, the location's URL is used. If both fail, url
                // stays null and RDC.loadEngine receives null.
                url = new URL( "repo", null, resource.getRelativePath() );
            }
            catch( Throwable t )
            {
                try
                {
                    url = resource.getLocation().toURL();
                }
                catch( Throwable t2 )
                {
                }
            }

            Engine e = RDC.loadEngine( url, in, null, null );
            SummaryInfo info = e.getSummaryInfo();
            properties.put( SearchField.TITLE.name(), info.getReportTitle() );
            properties.put( SearchField.AUTHOR.name(), info.getAuthor() );
            properties.put( SearchField.KEYWORDS.name(), info.getKeywords() );
            properties.put( SearchField.SUBJECT.name(), info.getSubject() );
            // Both dates are stored as epoch milliseconds. A null date throws
            // NullPointerException, which the catch for Exception logs, leaving only the fields
            // set before it.
            properties.put( SearchField.LASTSAVED.name(), Long.valueOf( info.getLastSaved().getTime() ) );
            properties.put( SearchField.CREATED.name(), info.getCreated().getTime() );
            StringBuilder text = extractText( e );
            properties.put( SearchField.TEXT.name(), text.toString() );
            HashSet<String> types = collectElementTypes( e );
            properties.put( SearchField.COMMENTS.name(), info.getComments() );

            // Element types are joined with spaces, for example {"Text", "Field"} becomes "Text
            // Field" or "Field Text", since HashSet order is not fixed.
            StringBuilder elements = new StringBuilder( 100 );
            for( String t : types )
            {
                elements.append( t );
                elements.append( " " );
            }
            properties.put( SearchField.ELEMENTS.name(), elements.toString().trim() );
        }
        catch( FileNotFoundException fe )
        {
            if( RepositoryServerPlugin.LOGGER.isError() )
            {
                RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "RptNotIndexed", resource.getLocation() ) );
                RepositoryServerPlugin.LOGGER.debug( new BaseException( RepositoryErrorCode.RptNotIndexed, fe, resource.getLocation() ) );
            }
            throw fe;
        }
        catch( ReportException e )
        {
            // Files that are not valid reports or have the wrong MIME type return the partly
            // filled map without logging. Other report errors are logged and also fall through to
            // return it.
            if( e.getErrorCode() == ReportErrorCode.InvalidRpt.getErrorCodeNumber() || e.getErrorCode() == ReportErrorCode.InvalidMimeType.getErrorCodeNumber() )
            {
                return properties;
            }
            if( RepositoryServerPlugin.LOGGER.isError() )
            {
                RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "RptNotIndexed", resource.getLocation() ) );
                RepositoryServerPlugin.LOGGER.debug( new BaseException( RepositoryErrorCode.RptNotIndexed, e, resource.getLocation() ) );
            }
        }
        catch( IOException e )
        {
        }
        catch( Exception e )
        {

            if( RepositoryServerPlugin.LOGGER.isError() )
            {
                RepositoryServerPlugin.LOGGER.error( new BaseException( RepositoryErrorCode.RptNotIndexed, e, resource.getLocation() ) );
            }

        }
        catch( Throwable e )
        {
            if( RepositoryServerPlugin.LOGGER.isError() )
            {
                RepositoryServerPlugin.LOGGER.error( new BaseException( RepositoryErrorCode.RptNotIndexed, e, resource.getLocation() ) );
            }

        }
        return properties;
    }

    /**
     * Appends, each followed by a space, every label returned by Translator.listLabels(false) and
     * then every translated value of every available locale. A ReportException is logged, and the
     * text gathered so far is kept.
     */
    private StringBuilder extractText( Engine engine )
    {
        StringBuilder text = new StringBuilder();
        try
        {
            Iterator<String> it = new Translator( engine ).listLabels( false ).iterator();
            while( it.hasNext() )
            {
                text.append( it.next() );
                text.append( " " );
            }
            Translations allTranslations = engine.getTranslations();
            Iterator<Locale> localeIt = allTranslations.getAvailableLocales().iterator();
            while( localeIt.hasNext() )
            {
                Map<?, ?> translations = allTranslations.getTranslation( localeIt.next() );
                Iterator<?> itTrans = translations.values().iterator();
                while( itTrans.hasNext() )
                {
                    text.append( itTrans.next() );
                    text.append( " " );
                }
            }
        }
        catch( ReportException e )
        {
            if( RepositoryServerPlugin.LOGGER.isError() )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
        }
        return text;
    }

    /**
     * Builds the union of element type names over all sections. A ReportException from getSections
     * is logged, and the set built so far, possibly empty, is returned.
     */
    private HashSet<String> collectElementTypes( Engine engine )
    {
        HashSet<String> types = new HashSet<String>( 5 );
        try
        {
            List<Section> sections = engine.getSections();
            for( Section s : sections )
            {
                types.addAll( collectSectionTypes( s ) );
            }
        }
        catch( ReportException e )
        {
            if( RepositoryServerPlugin.LOGGER.isError() )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
        }
        return types;
    }

    /**
     * Maps each element's numeric type, as listed in the switch, to a name. Types not listed add
     * nothing.
     */
    private HashSet<String> collectSectionTypes( Section section ) throws ReportException
    {
        HashSet<String> types = new HashSet<String>( 4 );
        Element[] elements = section.getElements();
        for( Element e : elements )
        {
            switch( e.getType() )
            {
                case 38:
                    types.add( "Box" );
                    break;
                case 42:
                    types.add( "Diagram" );
                    break;
                case 48:
                    types.add( "BlobField" );
                    break;
                case 49:
                    types.add( "Crosstab" );
                    break;
                case 36:
                    types.add( "Field" );
                    break;
                case 68:
                    types.add( "JavaBean" );
                    break;
                case 37:
                    types.add( "Line" );
                    break;
                case 46:
                    types.add( "Picture" );
                    break;
                case 35:
                    types.add( "Text" );
                    break;
                case 39:
                    types.add( "Subreport" );
                    // Recurses into the subreport's engine, so element types used only inside a
                    // subreport are also listed for the containing report.
                    Subreport subreport = (Subreport)e;
                    types.addAll( collectElementTypes( subreport.getEngine() ) );
                    break;
            }
        }

        return types;
    }

    /**
     * The cache IDs come from a ResourceIterator built on the repository and this engine.
     */
    @Override
    public Iterator<String> iterator()
    {
        return new ResourceIterator( repository, this );
    }

    /**
     * Turns a resource URI into the cache ID. A DbRepository uses the URI path directly. A
     * PersistenceRepository has each path part Base64-decoded. Other repositories use the path
     * relative to the repository location. If loc is not under that location, URI.relativize
     * returns loc unchanged and its full path is used.
     */
    protected String toResourcePath( URI loc )
    {
        String str = loc.toString();
        String path = null;
        if( repository instanceof DbRepository )
        {
            path = loc.getPath();
        }
        else if( repository instanceof PersistenceRepository )
        {
            // path parts are stored Base64 encoded, except names starting with '.'
            String[] split = repository.getLocation().relativize( loc ).getPath().split( "/" );
            StringBuilder sb = new StringBuilder();
            for( String part : split )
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
                            // Decodes with the URL-safe alphabet and the platform default charset,
                            // which matches the encoding done in refreshEntry.
                            sb.append( new String( Base64.getUrlDecoder().decode( part ) ) );
                        }
                        catch( IllegalArgumentException e )
                        {
                            RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Path part :" + part );
                            sb.append( part );
                        }
                    }
                }
            }
            path = sb.toString();
        }
        else
        {
            path = repository.getLocation().relativize( loc ).getPath();
        }
        // Guarantees the leading "/", for example "sales/q1.rpt" becomes "/sales/q1.rpt", so the
        // same resource always gets the same ID.
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        return path;
    }

    public RepositoryIndexer getIndexer()
    {
        return indexer;
    }

    /**
     * Only the path is sent; fireEntryAdded loads the properties again for each listener.
     */
    public void addEntry( CCResource r )
    {
        if( r instanceof VirtualResource )
        {
            r = ((VirtualResource)r).getWrappedResource();
        }
        fireEntryAdded( toResourcePath( r.getLocation() ) );
    }

    /**
     * Visits the folder's own resources first and then recurses into each subfolder, depth first.
     */
    public void addFolder( CCFolder entry )
    {
        List<CCResource> resources = entry.getResources();
        for( CCResource resource : resources )
        {
            addEntry( resource );
        }

        List<CCFolder> folders = entry.getFolders();
        for( CCFolder folder : folders )
        {
            addFolder( folder );
        }
    }

    /**
     * Fires only entryRemoved, passing the resource's current properties (null when not running).
     * Nothing is added back here.
     */
    public void updateEntry( CCResource r )
    {
        if( r instanceof VirtualResource )
        {
            r = ((VirtualResource)r).getWrappedResource();
        }
        fireEntryRemoved( toResourcePath( r.getLocation() ), createProperties( r ) );
    }

    /**
     * Removes every resource in the tree, depth first, in the same order as addFolder.
     */
    public void updateFolder( CCFolder entry )
    {
        List<CCResource> resources = entry.getResources();
        for( CCResource resource : resources )
        {
            updateEntry( resource );
        }

        List<CCFolder> folders = entry.getFolders();
        for( CCFolder folder : folders )
        {
            updateFolder( folder );
        }
    }

    /**
     * Runs inside a privileged user scope, which the try-with-resources closes. It compares the
     * stored properties with freshly loaded ones and fires either added or changed.
     */
    public void refreshEntry( CCResource r, Map<String, Object> properties )
    {
        if( r instanceof VirtualResource )
        {
            r = ((VirtualResource)r).getWrappedResource();
        }
        try (UserAccountScope adminScope = UserAccountScope.createPrivileged())
        {
            // A null argument becomes an empty map, so both the equals check and fireEntryChanged
            // get a non-null map.
            if( properties == null )
            {
                properties = new HashMap<>();
            }
            Map<String, Object> e = null;
            try
            {
                String p = r.getRelativePath();
                // Each path part not starting with "." is Base64-encoded without padding, because
                // toResourcePath decodes those parts back. Without this, the round trip would
                // produce a different ID.
                if( repository instanceof PersistenceRepository )
                {
                    String[] split = p.split( "/" );
                    StringBuilder sb = new StringBuilder();
                    for( String part : split )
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
                    p = sb.toString();
                }

                // p has no scheme, so for a non-DB repository relativize leaves it unchanged and
                // its own path is used as the ID. A URISyntaxException is logged, and e stays
                // null.
                e = loadEntry( toResourcePath( new URI( p ) ) );
            }
            catch( URISyntaxException e1 )
            {
                RepositoryServerPlugin.LOGGER.warn( e1 );
            }
            // Unloadable or unchanged properties lead to an added event, which reloads the entry
            // itself. Otherwise the caller's map is sent as the new one and the loaded map as the
            // old one.
            if( e == null || e.equals( properties ) )
            {
                fireEntryAdded( toResourcePath( r.getLocation() ) );
            }
            else
            {
                fireEntryChanged( toResourcePath( r.getLocation() ), properties, e );
            }
        }
    }

    /**
     * Loads the entry once per listener. If the load returns null, for example when indexing is
     * not running, that listener gets no event.
     */
    private void fireEntryAdded( String cacheID )
    {
        for( SearchDataCacheChangeListener l : getListeners() )
        {
            Map<String, Object> e = loadEntry( cacheID );
            if( e != null )
            {
                l.entryAdded( cacheID, e );
            }
        }
    }

    /**
     * properties may be null, as when updateEntry runs while indexing is stopped.
     */
    private void fireEntryRemoved( String cacheID, Map<String, Object> properties )
    {
        SearchDataCacheChangeListener[] listeners = getListeners();
        for( SearchDataCacheChangeListener l : listeners )
        {
            l.entryRemoved( cacheID, properties );
        }
    }

    /**
     * Treats a differing or missing PATH as a move. For example, new "/a/n.rpt" and old "/a/o.rpt"
     * give entryRemoved("/a/o.rpt", properties2) then entryAdded("/a/n.rpt", properties) for each
     * listener. A missing PATH falls back to entry. Equal paths fire entryChanged.
     */
    private void fireEntryChanged( String entry, Map<String, Object> properties, Map<String, Object> properties2 )
    {
        SearchDataCacheChangeListener[] listeners = getListeners();
        String newName = (String)properties.get( SearchField.PATH.name() );
        String oldName = (String)properties2.get( SearchField.PATH.name() );
        if( newName == null || oldName == null || !newName.equals( oldName ) )
        {
            for( SearchDataCacheChangeListener l : listeners )
            {
                l.entryRemoved( oldName != null ? oldName : entry, properties2 );
                l.entryAdded( newName != null ? newName : entry, properties );
            }
        }
        else
        {
            for( SearchDataCacheChangeListener l : listeners )
            {
                l.entryChanged( entry, properties, properties2 );
            }
        }
    }

    /**
     * q is not trimmed first, so only a query whose very first character is "(" is parsed as an
     * expression. For example, " (NAME:x)" goes to the text builder, and a null q throws
     * NullPointerException.
     */
    public LinkedHashSet<String> search2( String q )
    {
        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER.debug( q );
        }
        SearchCommand command = null;
        if( q.startsWith( "(" ) )
        {
            command = parseExpression( q );
        }
        else
        {
            command = new TextSearchCommandBuilder( getIndexEngine(), q ).build();
        }
        return executeSearch( command );
    }

    /**
     * The result is an AND of OR groups, one group per "&&" clause, and the command gets an empty
     * map as its second argument.
     */
    protected SearchCommand parseExpression( String exp )
    {
        AndSearchExpression filter = new AndSearchExpression();
        parseAndClauses( exp.trim(), filter );
        return new SearchCommand( filter, new HashMap<>() );
    }

    private void parseAndClauses( String exp, AndSearchExpression filter )
    {
        // Splits on every "&&", regardless of quotes or parentheses. For example, "(NAME:a ||
        // NAME:b) && (AUTHOR:x)" gives two OR groups.
        String[] andClauses = exp.split( "\\&\\&" );
        for( String andClause : andClauses )
        {
            OrSearchExpression orFilter = new OrSearchExpression();
            filter.add( orFilter );
            parseOrTerms( andClause.trim(), orFilter );
        }
    }

    private void parseOrTerms( String orClause, OrSearchExpression orFilter )
    {
        int firstIndex = -1;
        int lastIndex = -1;
        int first = orClause.indexOf( '(', 0 );
        if( first > -1 )
        {
            firstIndex = first;
        }
        int last = orClause.lastIndexOf( ')' );
        // A ")" at index 0 is not counted as a closing parenthesis.
        if( last > 0 )
        {
            lastIndex = last;
        }
        // The outermost parentheses are stripped when both are present; a lone leading "(" or
        // trailing ")" is stripped as well. A clause without them is parsed as is.
        if( firstIndex > -1 && lastIndex > -1 )
        {
            orClause = orClause.substring( firstIndex + 1, lastIndex );
        }
        else if( firstIndex == 0 )
        {
            orClause = orClause.substring( 1 );
        }
        else if( lastIndex > -1 && lastIndex == orClause.length() - 1 )
        {
            orClause = orClause.substring( 0, lastIndex );
        }
        // Each term must be name:value with the colon after index 0; other terms are dropped. The
        // value is everything after the first colon, so "PATH:/a:b" has value "/a:b".
        String[] terms = orClause.split( "\\|\\|" );
        for( String term : terms )
        {
            term = term.trim();

            int index = term.indexOf( ':' );
            if( index > 0 )
            {
                String name = term.substring( 0, index );
                String value = term.substring( index + 1 );

                // Date fields go to createCondition for an exact value or a range; all other
                // fields get a text operator.
                if( SearchField.LASTMODIFIED.name().equals( name ) || SearchField.LASTSAVED.name().equals( name )
                    || SearchField.CREATED.name().equals( name ) )
                {
                    SearchExpression condition = createCondition( name, value );
                    orFilter.add( condition );
                }
                else
                {
                    String valueString = value;

                    SearchTermOperator operator;
                    // "*rep" becomes Contains "rep". A value quoted with single or double quotes
                    // becomes Equals on the trimmed inner text. Anything else becomes StartsWith
                    // on the value as written.
                    if( valueString.startsWith( "*" ) )
                    {
                        operator = SearchTermOperator.Contains;
                        valueString = valueString.substring( 1 );
                    }
                    else
                        if( valueString.length() >= 2
                            && ((valueString.startsWith( "\"" ) && valueString.endsWith( "\"" ))
                                || (valueString.startsWith( "\'" ) && valueString.endsWith( "\'" ))) )
                    {
                        operator = SearchTermOperator.Equals;
                        valueString = valueString.substring( 1, valueString.length() - 1 );
                        valueString = valueString.trim();
                    }
                    else
                    {
                        operator = SearchTermOperator.StartsWith;
                    }
                    // An exact match containing a space is split into words that must all match.
                    // For example, NAME:"Q1 Sales" becomes NAME Equals Q1 AND NAME Equals Sales.
                    if( operator.equals( SearchCondition.SearchTermOperator.Equals ) && valueString.indexOf( ' ' ) > -1 )
                    {
                        orFilter.add( createTermGroup( name, operator, valueString ) );
                    }
                    else
                    {
                        orFilter.add( new SearchCondition( name, operator, valueString ) );
                    }
                }
            }

        }
    }

    /**
     * Splits on single spaces only, so two adjacent spaces produce an empty-string condition in
     * the group.
     */
    private SearchExpression createTermGroup( String name, SearchTermOperator operator, String value )
    {
        AndSearchExpression group = new AndSearchExpression();
        String[] terms = value.split( " " );
        for( String term : terms )
        {
            group.add( new SearchCondition( name, operator, term ) );
        }

        return group;
    }

    /**
     * "[from TO to]" becomes GE from AND LE to. For example, "[100 TO 200]" gives GE "100" and LE
     * "200". The upper bound ends one character before the value's end, whatever that character
     * is. Any other value is an Equals condition.
     */
    private SearchExpression createCondition( String name, String value )
    {
        SearchExpression condition;
        if( value.indexOf( '[' ) > -1 && value.indexOf( " TO " ) > -1 )
        {
            AndSearchExpression group = new AndSearchExpression();
            String valueFrom = value.substring( value.indexOf( '[' ) + 1, value.indexOf( " TO " ) );
            String valueTo = value.substring( value.indexOf( " TO " ) + 4, value.length() - 1 );
            group.add( new SearchCondition( name, SearchTermOperator.GE, valueFrom ) );
            group.add( new SearchCondition( name, SearchTermOperator.LE, valueTo ) );
            condition = group;
        }
        else
        {
            condition = new SearchCondition( name, SearchTermOperator.Equals, value );
        }
        return condition;
    }

    /**
     * Keeps the IDs in the order the engine returns them, with duplicates dropped by the
     * LinkedHashSet.
     */
    public LinkedHashSet<String> executeSearch( SearchCommand command )
    {
        LinkedHashSet<String> res = new LinkedHashSet<>();

        for( SearchResultEntry entry : getIndexEngine().search( command ).getEntries() )
        {
            res.add( (String)entry.getId() );
        }

        return res;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public void setStopped( boolean stopped )
    {
        this.stopped = stopped;
    }

    /**
     * Same as loadEntry, so null is returned for unknown IDs and while indexing is not running.
     */
    @Override
    public Map<String, Object> getCacheEntry( String cacheID )
    {
        return loadEntry( cacheID );
    }

    /**
     * An inner class, so its methods share the outer engine's running and stopped fields and its
     * index engine.
     */
    @InternalApi
    public final class RepositoryIndexerImpl implements RepositoryIndexer
    {
        /**
         * Returns at once; the reindex runs asynchronously, and isReindexRunning reports its
         * progress.
         */
        @Override
        public synchronized void reIndex()
        {
            getIndexEngine().reIndexAsync();
        }

        /**
         * Polls every 20 ms until any reindex finishes, ignoring interrupts, then counts the
         * entries returned for the query "PATH:" with an empty value.
         */
        @Override
        public int getIndexCount()
        {
            while( isReindexRunning() )
            {
                try
                {
                    Thread.sleep( 20 );
                }
                catch( InterruptedException e )
                {
                }
            }
            SearchCommand command = new TextSearchCommandBuilder( getIndexEngine(), SearchField.PATH.name() + ":" ).build();

            return getIndexEngine().search( command ).getEntries().size();
        }

        @Override
        public boolean isReindexRunning()
        {
            return getIndexEngine().isReindexRunning();
        }

        /**
         * running is cleared before waiting, so createProperties returns null for any entry the
         * ongoing reindex still loads. The wait then polls every 20 ms, ignoring interrupts.
         */
        @Override
        public void stopIndex()
        {
            running = false;
            setStopped( true );
            while( isReindexRunning() )
            {
                try
                {
                    Thread.sleep( 20 );
                }
                catch( InterruptedException e )
                {
                }
            }
        }

        /**
         * Must be called before indexing can produce data, because createProperties returns null
         * while running is false.
         */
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
