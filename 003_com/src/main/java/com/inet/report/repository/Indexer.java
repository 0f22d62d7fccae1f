package com.inet.report.repository;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReaderProcessFactory;
import com.inet.report.logging.LogContext;
import com.inet.report.parser.RFReader;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.reader.ReaderProcess;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.filesystem.FileRepository;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.util.ResourceLocator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.jdbc.JdbcDirectory;
import org.apache.lucene.store.jdbc.dialect.Dialect;
import org.apache.lucene.store.jdbc.dialect.DialectResolver;
import org.apache.lucene.store.jdbc.dialect.MySQLDialect;
import org.apache.lucene.store.jdbc.dialect.Oracle8Dialect;
import org.apache.lucene.store.jdbc.dialect.OracleDialect;
import org.apache.lucene.store.jdbc.dialect.PostgreSQLDialect;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Indexes files for report loading/searching.
 */
public class Indexer implements Runnable {

    /**
     * Thread for indexing repositories.
     */
    public static class ReportThread extends Thread {

        /**
         * Creates a thread for indexing.
         * 
         * @param aTarget contains the indexer
         */
        public ReportThread(Indexer aTarget) {
            super(aTarget);
            // A daemon thread does not keep the JVM alive when indexing is still in progress.
            setDaemon(true);
        }
    }

    /**
     * Property names that readMetadata copies from ReportProperties. They are compared after
     * "report " is removed, and buildDocument looks them up under the same names.
     */
    private final ArrayList<String> metaKeys = new ArrayList<String>( 7 );

    /**
     * optimize merges down to at most this many segments instead of one, which limits the work
     * done per pass.
     */
    private static final int MAX_MERGED_FILES = 10;

    /**
     * Whether the indexer thread keeps running.
     */
    private boolean running = true;
    /**
     * True if the index needs to be renewed.
     */
    private boolean needsFullIndex = true;
    /**
     * Lucene index.
     */
    private Directory directory;
    /**
     * The writer to write to the index.
     */
    private IndexWriter indexWriter = null;
    /**
     * If the index optimize routine needs to run.
     */
    private boolean optimizeNeeded = true;
    /**
     * Whether the index needs to be rebuilt/cleaned.
     */
    private boolean rebuildRequested = false;
    /**
     * The associated repo.
     */
    private Repository repository;
    /**
     * Maximum number of search results.
     */
    private static final int MAX_SEARCH_RESULTS = 20000;
    /**
     * Analyzer for the indexer/searcher.
     */
    private PerFieldAnalyzerWrapper analyzer;
    /**
     * List of files that were added, but not indexed yet.
     */
    private Vector<BaseResource> pendingAdds = new Vector<BaseResource>();
    /**
     * List of files that were removed, but their associated index records were not deleted yet.
     */
    private Vector<BaseResource> pendingRemovals = new Vector<BaseResource>();
    /**
     * Indicates if indexing is currently in progress.
     */
    private boolean indexing = false;
    /**
     * A lock for wait/notify.
     */
    private static Object indexLock = new Object();
    /**
     * List of files that are not indexable. For example the auto save files
     */
    private Vector<Resource2> deferredFiles = new Vector<Resource2>();

    /**
     * Create a new instance.
     * 
     * @param repository The repository associated with the indexer.
     */
    public Indexer( Repository repository ) {
        metaKeys.add( "title" );
        metaKeys.add( "author" );
        metaKeys.add( "keywords" );
        metaKeys.add( "subject" );
        metaKeys.add( "comments" );
        metaKeys.add( "last saved" );
        metaKeys.add( "created" );

        this.repository = repository;
        // initiate analyzer
        try {
            // Fields not listed here use TagAnalyzer. The query parser in collectItemsToIndex also
            // uses these analyzers, so "lastmodified" must stay a keyword field or its millisecond
            // values would not match as a whole.
            analyzer = new PerFieldAnalyzerWrapper( new TagAnalyzer() );
            analyzer.addAnalyzer( "path", new ContentAnalyzer() );
            analyzer.addAnalyzer( "location", new KeywordAnalyzer() );
            analyzer.addAnalyzer( "name", new KeywordAnalyzer2() );
            analyzer.addAnalyzer( "lastsaved", new KeywordAnalyzer() );
            analyzer.addAnalyzer( "created", new KeywordAnalyzer() );
            analyzer.addAnalyzer( "lastmodified", new KeywordAnalyzer() );
            analyzer.addAnalyzer( "tags", new CommaSeparatedAnalyzer() );
        } catch( Exception e ) {
            // With no analyzer, run() returns at once and the repository is never indexed.
            analyzer = null;
            if( BaseUtils.isError() ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.indexer.initial" ) );
                BaseUtils.error( e );
            }
        }
    }

    /**
     * Opens the lucene index or creates a new one.
     */
    public void init() {
        try {
            if( repository instanceof FileRepository ) {
                // File repository: initiate folder store
                directory = FSDirectory.getDirectory( repository.getUri().getPath() + File.separatorChar + ".index" );
            } else if( repository instanceof DbRepository ) {
                // DB repository: initiate database store
                DbRepository repo = (DbRepository)repository;
                DataSource source = new RepositoryDataSource( repo );
                try {
                    DialectResolver resolver = new DialectResolver();
                    // Mappers are added in this order: an Oracle database with major version 9
                    // maps to OracleDialect, 8 to Oracle8Dialect, and any other product name
                    // starting with "Oracle" to OracleDialect.
                    resolver.addLastMapper( new VersionedDialectMapper( "Oracle", 9, OracleDialect.class ) );
                    resolver.addLastMapper( new VersionedDialectMapper( "Oracle", 8, Oracle8Dialect.class ) );
                    resolver.addLastMapper( new DialectResolver.DatabaseNameStartsWithToDialectMapper( "Oracle", OracleDialect.class ) );
                    Dialect dialect;
                    dialect = resolver.getDialect( source );
                    if( dialect instanceof MySQLDialect ) {
                        // MySQL gets a subclass that quotes blob selects with back ticks.
                        dialect = new BacktickMySQLDialect();
                    }
                    if( dialect instanceof PostgreSQLDialect ) {
                        // The exception lands in the catch below, so PostgreSQL repositories get
                        // an in-memory index.
                        throw new IllegalArgumentException( "PostgreSQL is not supported for indexing." );
                    }
                    directory = new JdbcDirectory( source, dialect, "TBLINDEX" );
                    ( (JdbcDirectory)directory ).create();
                } catch( Throwable t ) {
                    if( BaseUtils.isError() ) {
                        BaseUtils.error( "Could not create repository index in database. Using fallback to RAM" );
                        BaseUtils.error( t );
                    }
                    // A RAM index is not persisted, so it is rebuilt from scratch on every start.
                    directory = new RAMDirectory();
                }
            } else {
                // the repo type could not be determined, log error and put index into memory
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "Repository type could not be determined. Using fallback to RAM" );
                }
                directory = new RAMDirectory();
            }
            // A write.lock left by a previous process would stop every IndexWriter from opening.
            // It is cleared once, after the directory has been chosen, including for the RAM
            // fallback.
            directory.clearLock( "write.lock" );
        } catch( Throwable e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Could not create repository index. Using fallback to RAM" );
                BaseUtils.error( e );
            }
            // Also reached when the file index folder cannot be opened or the lock cannot be
            // cleared.
            directory = new RAMDirectory();
        }
    }

    /**
     * The thread that indexes the repository.
     */
    public void run() {
        LogContext.setID( "RINDEX" );
        // init() must run before the thread starts. If the directory or analyzer is missing, the
        // thread ends at once and nothing is indexed.
        if( directory == null || analyzer == null ) {
            return;
        }
        try {
            // write the initial log message
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( Messages.getMsg( "error.cclog.indexer.start" ) );
            }
            boolean indexExists = false;
            // try to update the index as long as running is true
            // if an update is necessary, do that without waiting

            // init if there is currently no index
            try {
                // Builds the index on first start. An IOException from the existence check is
                // ignored, and the loop's full pass takes over.
                indexExists = IndexReader.indexExists( directory );
                if( !indexExists ) {
                    try {
                        indexing = true;
                        updateIndex();
                        indexing = false;
                    } catch( Throwable t ) {
                        if( BaseUtils.isError() ) {
                            BaseUtils.error( t );
                        }
                    }
                }
            } catch( IOException e ) {
                // Check for exists failed, cannot open...
            }

            while( running ) {
                try {
                    // needsFullIndex starts as true, so the first loop pass always runs
                    // updateIndex, even right after the initial build above.
                    if( needsFullIndex ) {
                        indexing = true;
                        updateIndex();
                        needsFullIndex = false;
                        indexing = false;
                    }
                    // Iterates over a copy because entries are removed from deferredFiles inside
                    // the loop.
                    Vector<Resource2> toAdd = new Vector<Resource2>();
                    toAdd.addAll( deferredFiles );
                    if( !toAdd.isEmpty() ) {
                        for( Resource2 res : toAdd ) {
                            Date modDate = res.getLastModifiedDate();
                            if( modDate != null ) {
                                // handle only autosave files that are older than one hour
                                long oldestDate = System.currentTimeMillis() - 3600000;
                                if( modDate.getTime() < oldestDate ) {
                                    // Permission entries that exactly match the file name are
                                    // removed before the file is deleted. The file then leaves the
                                    // deferred list.
                                    applyPermissions( res );
                                    // delete backup file if exists
                                    if( res.exists() ) {
                                        res.delete();
                                    }
                                    deferredFiles.remove( res );
                                }
                            }
                        }
                    }
                    // Optimizing is skipped while a rebuild is pending, since indexItems will
                    // recreate the index. The flag is cleared even when no index exists yet, so
                    // this runs at most once per request.
                    if( optimizeNeeded && !rebuildRequested ) {
                        indexing = true;
                        try {
                            if( !IndexReader.indexExists( directory ) ) {
                                // there is no index
                            } else {
                                optimize();
                            }
                        } catch( IOException e ) {
                        }
                        indexing = false;
                        optimizeNeeded = false;
                    }
                    try {
                        // wait for 10 seconds, unless notify() was called
                        if( pendingRemovals.size() == 0 && pendingAdds.size() == 0 ) {
                            synchronized( indexLock ) {
                                // Waits at most 10 seconds; notifyChanges and setRunning cut the
                                // wait short. The lock is static, so a notify from any Indexer
                                // instance may wake this thread, which then just runs one extra
                                // pass.
                                indexLock.wait( 10000 );
                            }
                        } else {
                            needsFullIndex = true;
                        }
                    } catch( InterruptedException e ) {
                    }
                } catch( Throwable t ) {
                    // Just carry on.
                    if( running ) {
                        if( BaseUtils.isError() ) {
                            BaseUtils.error( t );
                        }
                    }
                }
            }
        } catch( Throwable t ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( t );
            }
        }
    }

    /**
     * Remove permissions from resource 'res'.
     * 
     * @param res Resource to remove permissions for...
     */
    private void applyPermissions( Resource2 res ) {
        Folder folder = res.getParent();
        if( folder != null ) {
            FolderPermissions p = folder.getPermissionSet();
            // load permissions
            PermissionUrlObject permissionUrlObj = p.loadPermissions();

            if( permissionUrlObj != null ) {
                String[] patterns = permissionUrlObj.getPatterns();
                if( patterns != null ) {

                    for( String pattern : patterns ) {
                        String name = res.getName();
                        if( name.equals( pattern ) ) {
                            String[] userPermissions_permissionsList = permissionUrlObj.getUserNames( pattern );
                            if( userPermissions_permissionsList != null ) {

                                for( String userName : userPermissions_permissionsList ) {
                                    p.removePermission( 7, name, userName, false );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the index.
     */
    private void updateIndex() {
        // process pending removals first, then pending additions,
        // otherwise scan the whole repository for changed resources
        long start = System.currentTimeMillis();
        // Each call handles only one kind of work: pending removals first, otherwise pending adds,
        // otherwise a full scan. If removals exist, the adds wait for the next pass, which run()
        // schedules because the queues are still non-empty.
        ArrayList<BaseResource> items = null;
        try {
            if( pendingRemovals.size() > 0 ) {
                // The snapshot is removed from the queue before the index is touched, so resources
                // queued while the removal runs stay queued. If the index is not clean,
                // removeFromIndex skips the delete and these entries are not queued again.
                ArrayList<BaseResource> resources = new ArrayList<BaseResource>( pendingRemovals );
                pendingRemovals.removeAll( resources );
                removeFromIndex( resources );
            } else if( pendingAdds.size() > 0 ) {
                items = new ArrayList<BaseResource>( pendingAdds );
            } else {
                items = collectItemsToIndex();
            }
            if( items != null && items.size() != 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( Messages.getMsg( "error.cclog.indexer.count", String.valueOf( items.size() ) ) );
                }
                // Items leave the queue before they are indexed. An item that fails is indexed
                // again only when a later full scan finds no entry with its path and lastmodified
                // value.
                pendingAdds.removeAll( items );
                indexItems( items );
                needsFullIndex = false;
            }
            if( BaseUtils.isDebug() && items != null && items.size() > 0 ) {
                BaseUtils.debug( Messages.getFormattedMsg( "error.cclog.indexer.time",
                        String.valueOf( items.size() ), String.valueOf( System.currentTimeMillis() - start ) ) );
            }
        } catch( Throwable t ) {
            t.printStackTrace();
            // Just carry on.
        }
        // Wakes the loop again if something was queued while this pass ran.
        notifyChanges();
    }

    /**
     * Removes the specified resources from the index.
     * 
     * @param resources the resources that have been removed.
     */
    private void removeFromIndex( ArrayList<BaseResource> resources ) {
        try {
            if( new CheckIndex( directory ).checkIndex().clean ) {
                indexWriter = new IndexWriter( directory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
                String location;
                for( BaseResource res : resources ) {
                    location = URLDecoder.decode( toLocation( res.getUri() ), "UTF-8" );
                    indexWriter.deleteDocuments( new Term( "location", location ) );
                }
                indexWriter.close( true );
            }
        } catch( Exception e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
        }
    }

    /**
     * Collects a list of resources that can be indexed. These are all resources that have a last modification date, are not in the Lucene index, or have a different modification date than what is in the index.
     * 
     * @return the list of items that can be indexed.
     * @see Resource2#getLastModifiedDate()
     */
    private ArrayList<BaseResource> collectItemsToIndex() {
        ArrayList<BaseResource> items = new ArrayList<BaseResource>();
        try {
            QueryParser parser = new QueryParser( "text", analyzer );
            parser.setDefaultOperator( QueryParser.AND_OPERATOR );
            boolean clean = true;
            try {
                // Check for corrupt/missing index segments.
                CheckIndex.Status status = new CheckIndex( directory ).checkIndex();
                // A directory that has no segments yet reports missingSegments, so it counts as
                // clean here. Without that, the first full scan of an empty index would collect
                // nothing.
                clean = status.clean || status.missingSegments;
            } catch( Exception e ) {

            }
            if( clean ) {
                boolean indexExists = IndexReader.indexExists( directory );
                // Find items that need to be indexed
                for( BaseResource res : repository.listResources() ) {
                    // When stopping, the partial list collected so far is returned.
                    if( !running ) {
                        return items;
                    }
                    URI uri = res.getUri();
                    // Resources without a modification date are never indexed.
                    if( res.getLastModifiedDate() == null ) {
                        continue;
                    }
                    if( indexExists ) {
                        // Handle different last modification dates of index
                        // entries
                        String lastModifiedTime = String.valueOf( res.getLastModifiedDate().getTime() );
                        // Matches a stored document only if both its exact location and its exact
                        // lastmodified value in milliseconds match. A resource that is not in the
                        // index, or that changed since it was indexed, gets zero hits.
                        String lastModifiedQuery = URLDecoder.decode( toLocation( uri ), "UTF-8" );
                        BooleanQuery q = new BooleanQuery();
                        q.add( new TermQuery( new Term( "location", lastModifiedQuery ) ), BooleanClause.Occur.MUST );
                        q.add( parser.parse( "lastmodified:(" + lastModifiedTime + ")" ), BooleanClause.Occur.MUST );
                        int hitsPerPage = Indexer.MAX_SEARCH_RESULTS;
                        // A read-only reader is opened and closed for every resource, so the scan
                        // cost grows with the number of resources.
                        IndexReader reader = IndexReader.open( directory, true ); // only
                        // searching,
                        // so
                        // read-only=true
                        IndexSearcher searcher = new IndexSearcher( reader );
                        TopDocs docs = searcher.search( q, null, hitsPerPage );
                        if( docs.totalHits == 0 ) {
                            items.add( res );
                        }
                        searcher.close();
                        reader.close();
                    } else {
                        items.add( res );
                    }
                }
                // check default folder items
                Folder rootFolder = repository.getRootFolder();
                if( rootFolder != null ) {
                    List<Resource2> defaultRes = rootFolder.listResources();
                    if( defaultRes != null ) {
                        for( Resource2 res : defaultRes ) {
                            // The contains check keeps the deferred list free of duplicates.
                            if( res.getName().startsWith( ".~" ) && !deferredFiles.contains( res ) ) {
                                deferredFiles.add( res );
                            }
                        }
                    }
                }
            }
        } catch( Exception e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
        }
        return items;
    }

    /**
     * Indexes a list of resources.
     * 
     * @param itemsToIndex the resources to index
     */
    private void indexItems( ArrayList<BaseResource> itemsToIndex ) {
        if( itemsToIndex.size() == 0 || directory == null ) {
            return;
        }
        BaseResource resource;
        String location;
        Document document;
        try {
            // This must run before the create-or-append decision below. When the index is not
            // clean, it reopens the directory and sets rebuildRequested, so the writer is opened
            // with create=true and the old index is replaced.
            checkIndexHealth();
            if( rebuildRequested || !IndexReader.indexExists( directory ) ) {
                // create the index...
                indexWriter = new IndexWriter( directory, analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED );
                rebuildRequested = false;
            } else {
                // add to the index...
                directory.clearLock( "write.lock" );
                indexWriter = new IndexWriter( directory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
            }

            for( Iterator<BaseResource> it = itemsToIndex.iterator(); it.hasNext(); ) {
                resource = it.next();
                if( !running ) {
                    break;
                }
                try {
                    // Looks the resource up again by its path relative to the repository URI, to
                    // index its current state. For example, repository "file:/r/" and resource
                    // "file:/r/a/b.rpt" give "a/b.rpt". If the lookup throws or returns null, the
                    // queued object is used.
                    BaseResource thisResource = repository.getResource( resource.getUri().toString().replace( repository.getUri().toString(), "" ) );
                    if( thisResource != null ) {
                        resource = thisResource;
                    }
                } catch( Throwable e ) {
                    // the associated resource could not be found
                    // use the original copy then...
                }
                // The stored location is URL-decoded, e.g. "/My%20Report.rpt" becomes "/My
                // Report.rpt". This matches the decoded path that collectItemsToIndex queries.
                location = toLocation( resource.getUri() );
                try {
                    // decode the URL encoded location
                    location = URLDecoder.decode( location, "UTF-8" );
                } catch( UnsupportedEncodingException e ) {
                }
                try {
                    HashMap<String, String> metadata = readMetadata( resource );
                    List<String> tags = resource.getTags();
                    StringBuffer tagBuffer = new StringBuffer();
                    if( tags != null ) {
                        for( String tag : tags ) {
                            if( tagBuffer.length() > 0 ) {
                                tagBuffer.append( "," );
                            }
                            tagBuffer.append( tag );
                        }
                    }
                    metadata.put( "tags", tagBuffer.toString().trim() );

                    // Delete-then-add keeps at most one document per location, because "location"
                    // is an exact, unanalyzed term. Resources without a modification date are
                    // neither replaced nor added.
                    if( resource.getLastModifiedDate() != null ) {
                        indexWriter.deleteDocuments( new Term( "location", location ) );
                        document = buildDocument( location, metadata, resource.getLastModifiedDate() );
                        if( document != null ) {
                            indexWriter.addDocument( document, analyzer );
                        }
                    }
                } catch( FileNotFoundException unExist ) {
                    // File not found during indexing, remove it from the index
                    indexWriter.deleteDocuments( new Term( "location", location ) );
                }
            }
            // wait for pending merges, then flush/close
            try {
                ( (ConcurrentMergeScheduler)indexWriter.getMergeScheduler() ).sync();
                indexWriter.close( true );
            } finally {
                // Unlocking in finally means a failed close does not leave a write.lock that would
                // block the next writer.
                if( IndexWriter.isLocked( directory ) ) {
                    IndexWriter.unlock( directory );
                }
            }
        } catch( Throwable t ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( t );
            }
        } finally {
            try {
                if( indexWriter != null ) {
                    // The writer field outlives this method. This close also covers the case where
                    // an exception skipped the close above.
                    indexWriter.close( true );
                }
            } catch( Exception e ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( e );
                }
            }
        }
    }

    /**
     * Converts the resource URI to a location.
     * 
     * @param uri the resource URI
     * @return the location
     */
    private String toLocation( URI uri ) {
        // File repositories store the path relative to the repository URI. For example,
        // "file:/repo" and "file:/repo/a/b.rpt" give "/a/b.rpt". Other repositories keep the full
        // URI string; a leading "/" is always added.
        String location = uri.toString();
        if( repository instanceof FileRepository ) {
            // strip the repository base URI
            location = location.substring( repository.getUri().toString().length() );
        }
        if( !location.startsWith( "/" ) ) {
            location = "/" + location;
        }
        return location;
    }

    /**
     * Checks the index structure for errors, rebuilds if errors detected.
     */
    private void checkIndexHealth() {
        // An IOException from the check is only printed, and no rebuild is requested.
        CheckIndex check = new CheckIndex( directory );
        try {
            if( !check.checkIndex().clean ) {
                if( indexWriter != null ) {
                    // close writer
                    indexWriter.close();
                }
                // rebuild index
                init();
                rebuildRequested = true;
            }
        } catch( java.io.IOException ioe ) {
            ioe.printStackTrace();
        }
    }

    /**
     * Read the meta data of the resource.
     * 
     * @param res the resource to read
     * @throws FileNotFoundException if the resource cannot be found.
     * @return A map containing all the meta data of the resource.
     */
    HashMap<String, String> readMetadata( final Resource2 res ) throws FileNotFoundException {
        // Returns whatever was collected when the stream is null, on parse errors, or on
        // unsupported platforms. Only FileNotFoundException reaches the caller.
        HashMap<String, String> metadata = new HashMap<String, String>( 10 );
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs of the parsed content
            documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            documentBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            documentBuilderFactory.setExpandEntityReferences( false );
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The handler only logs. After fatalError returns, the parser still throws, and the
            // SAXException catch below returns the metadata gathered so far.
            documentBuilder.setErrorHandler( new ErrorHandler() {

                public void warning( SAXParseException ex ) throws SAXException {
                    logParseError( ex );

                }

                /**
                 * Writes a debug message during parse error on a non indexable file.
                 * 
                 * @param exception the parse exception.
                 */
                private void logParseError( SAXParseException exception ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( Messages.getFormattedMsg( "error.cclog.indexer.nottoindex", res.getUri().toString(), exception.getMessage() ) );
                    }
                }

                public void fatalError( SAXParseException ex ) throws SAXException {
                    logParseError( ex );

                }

                public void error( SAXParseException ex ) throws SAXException {
                    logParseError( ex );

                }
            } );
            org.w3c.dom.Document doc = null;
            StringBuilder textBuffer = new StringBuilder();
            HashSet<String> foundElements = new HashSet<String>();

            InputStream is = res.getInputStream();
            if( is != null ) {
                // mark/reset needs mark support. detectStreamFileType must read no more than the
                // 16384-byte mark limit, or reset fails.
                if( !is.markSupported() ) {
                    is = new BufferedInputStream( is );
                }
                is.mark( 16384 );
                int fileType = BaseUtils.detectStreamFileType( is );
                is.reset();
                BufferedInputStream bis = null;
                try {
                    // type 1: RPT file that needs to be converted first
                    if( fileType == 1 ) {
                        // On these platforms an RPT file yields no text or properties; it is still
                        // indexed with its name, path and dates.
                        if( OS.isMac() || OS.isMacOSX() || OS.isUnix() ) {
                            // not supported, no report reader
                            return metadata;
                        } else {
                            // convert the RPT to FRF
                            try {
                                // load a reader process if required
                                if( ReaderProcessFactory.getReader() == null ) {
                                    ReaderProcess readerProcess = ReaderProcessFactory.createReader( ResourceLocator.findResource( "ReportReaderStart.exe" ) );
                                    if( readerProcess != null && !readerProcess.isRunning() ) {
                                        readerProcess.start();
                                    }
                                    Runtime.getRuntime().addShutdownHook( new Thread() {

                                        @Override
                                        public void run() {
                                            if( readerProcess != null ) {
                                                readerProcess.stop();
                                            }
                                        }
                                    } );
                                    ReaderProcessFactory.setReader( readerProcess );
                                }
                                // convert
                                if( ReaderProcessFactory.getReader() != null ) {
                                    // the RPT is converted through a temporary file
                                    File rpt = File.createTempFile( res.getName(), ".rpt" );
                                    // copy stream to file
                                    FileOutputStream rptOut = null;
                                    try {
                                        rptOut = new FileOutputStream( rpt );
                                        int bufferSize = 16384;
                                        byte[] buffer = new byte[bufferSize];
                                        int size = 0;
                                        while( ( size = is.read( buffer ) ) >= 0 ) {
                                            rptOut.write( buffer, 0, size );
                                        }
                                        rptOut.flush();
                                    } catch( Throwable t ) {
                                        // A failed copy is only logged; conversion still runs on
                                        // what was written.
                                        BaseUtils.printStackTrace( t );
                                    } finally {
                                        if( rptOut != null ) {
                                            rptOut.close();
                                        }
                                    }
                                    // convert using Report Reader / Java bridge
                                    byte[] frf = ReaderProcessFactory.getReader().convert( rpt );
                                    // read the FRF, don't care about the temp file but remove it
                                    bis = new BufferedInputStream( new ByteArrayInputStream( frf ) );
                                    rpt.delete();
                                }
                            } catch( Throwable t ) {
                                BaseUtils.printStackTrace( t );
                                return metadata;
                            }
                        }
                    } else {
                        bis = new BufferedInputStream( is );
                    }
                    // BIS may be FRF or stream
                    if( IOFunctions.isZipFile( bis ) ) {
                        // get vars from FRF
                        RFReader rfReader = new RFReader( bis );
                        Hashtable<String, Object> rfVariables = rfReader.getSummaryMetaInfo();
                        if( rfVariables.size() > 0 ) {
                            Enumeration<String> rfKeys = rfVariables.keys();
                            while( rfKeys.hasMoreElements() ) {
                                String key = rfKeys.nextElement();
                                // Summary keys are lowercased, e.g. "Title" becomes "title", to
                                // match the lookups in buildDocument.
                                metadata.put( key.toLowerCase(), (String)rfVariables.get( key ) );
                            }
                        }
                        // get content from FRF
                        byte[] document = rfReader.getContent();
                        // Without a content part, only the summary values are returned.
                        if( document == null ) {
                            // no summary document
                            return metadata;
                        }
                        // read main content
                        doc = documentBuilder.parse( new ByteArrayInputStream( document ) );
                        textBuffer = extractText( doc );
                        foundElements = collectElementTypes( doc );
                        // read subdocuments
                        for( String key : rfReader.getNameToData().keySet() ) {
                            // Subdocument keys skip "Sub" plus one separator character and read
                            // the number up to the first '/'. A key such as "Sub-12/content.xml"
                            // gives 12. A key that does not parse is logged at debug level and
                            // skipped.
                            if( key.startsWith( "Sub" ) ) {
                                if( key.endsWith( "content.xml" ) ) {
                                    try {
                                        int cutEnd = "Sub".length() + 1;
                                        String idx = key.substring( cutEnd, key.indexOf( '/' ) );
                                        int idxInt = Integer.parseInt( idx );
                                        doc = documentBuilder.parse( new ByteArrayInputStream( rfReader.getContent( idxInt ) ) );
                                        textBuffer = textBuffer.append( extractText( doc ) );
                                        foundElements.addAll( collectElementTypes( doc ) );
                                    } catch( Exception e ) {
                                        BaseUtils.debug( e );
                                    }
                                }
                            }
                        }
                    } else {
                        // parse main content
                        doc = documentBuilder.parse( bis );
                        textBuffer = extractText( doc );
                        foundElements = collectElementTypes( doc );
                    }
                } finally {
                    if( bis != null ) {
                        bis.close();
                    }
                    is.close();
                }
                // elements in file
                metadata.put( "text", textBuffer.toString().trim() );
                StringBuilder elementsBuffer = new StringBuilder( 100 );
                for( String key : foundElements ) {
                    elementsBuffer.append( key ).append( " " );
                }
                metadata.put( "elements", elementsBuffer.toString().trim() );
                // file header values
                NodeList elements = doc.getElementsByTagName( "ReportProperties" );
                if( elements.getLength() > 0 ) {
                    NodeList properties = elements.item( 0 ).getChildNodes();
                    int len = properties.getLength();
                    if( len > 0 ) {
                        Node node;
                        NamedNodeMap attributes;
                        String metaKey;
                        for( int i = 0; i < len; i++ ) {
                            node = properties.item( i );
                            if( node.hasAttributes() ) {
                                attributes = node.getAttributes();
                                Node property = attributes.getNamedItem( "name" );
                                if( property != null ) {
                                    // Property names lose the "report " part, e.g. "report title"
                                    // becomes "title". Only names in metaKeys are kept, and such a
                                    // property must have a value attribute.
                                    metaKey = property.getNodeValue().replace( "report ", "" );
                                    if( metaKeys.contains( metaKey ) ) {
                                        metadata.put( metaKey, attributes.getNamedItem( "value" ).getNodeValue() );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch( SAXException e ) {
        } catch( FileNotFoundException fnfe ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Repository Indexer: Could not index report: " + res.getName() );
                BaseUtils.error( fnfe );
            }
            // Rethrown so that indexItems deletes the entry for the missing file.
            throw fnfe;
        } catch( IOException ioe ) {
        } catch( Exception e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Repository Indexer: Could not index report: " + res.getName() );
                BaseUtils.error( e );
            }
        } catch( Throwable t ) {
            // report the exception and continue
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Repository Indexer: Could not index report: " + res.getName() );
                BaseUtils.error( t );
            }
        }
        return metadata;
    }

    /**
     * Extracts the indexable text of the document.
     * 
     * @param doc the DOM document
     * @return the extracted text
     */
    private StringBuilder extractText( org.w3c.dom.Document doc ) {
        // index: text plus some more interesting fields...
        NodeList elements = doc.getElementsByTagName( "Element" );
        StringBuilder textBuffer = new StringBuilder( 100 );
        int len = elements.getLength();
        // Only Element nodes whose type is "Textpart" (any case) contribute text. Every piece is
        // followed by a space.
        for( int i = 0; i < len; i++ ) {
            Node node = elements.item( i );
            NamedNodeMap attributes = node.getAttributes();
            if( attributes != null ) {
                // simple text parts
                Node item = attributes.getNamedItem( "type" );
                if( item != null ) {
                    if( item.getNodeValue().equalsIgnoreCase( "Textpart" ) ) {
                        textBuffer.append( node.getTextContent().trim() ).append( ' ' );
                    }
                }
            }
        }
        appendAttributeText( doc, textBuffer, "QuickInfoText", "value" );
        appendAttributeText( doc, textBuffer, "Header", "title" );
        appendAttributeText( doc, textBuffer, "Footnote", "title" );
        appendAttributeText( doc, textBuffer, "Subtitle", "title" );
        appendAttributeText( doc, textBuffer, "AxisTitle", "title" );
        return textBuffer;
    }

    /**
     * Appends the text of an attribute value. The elements are not checked.
     * 
     * @param doc the xml document
     * @param textBuffer the text buffer to fill
     * @param elementName the name of the element of which the attribute values shall be
     *  appended
     * @param attributeName the name of the attribute
     */
    private void appendAttributeText( org.w3c.dom.Document doc, StringBuilder textBuffer, String elementName, String attributeName ) {
        NodeList quickInfoTexts = doc.getElementsByTagName( elementName );
        int qitLen = quickInfoTexts.getLength();
        for( int k = 0; k < qitLen; k++ ) {
            Node qitNode = quickInfoTexts.item( k );
            NamedNodeMap qitMap = qitNode.getAttributes();
            if( qitMap != null ) {
                qitNode = qitMap.getNamedItem( attributeName );
                if( qitNode != null ) {
                    textBuffer.append( qitNode.getNodeValue().trim() ).append( ' ' );
                }
            }
        }
    }

    /**
     * Returns a set of element types found in the document.
     * 
     * @param doc the DOM document
     * @return a set of element type strings
     */
    private HashSet<String> collectElementTypes( org.w3c.dom.Document doc ) {
        NodeList elements = doc.getElementsByTagName( "Element" );
        HashSet<String> foundElements = new HashSet<String>( 5 );
        int len = elements.getLength();
        for( int i = 0; i < len; i++ ) {
            Node node = elements.item( i );
            NamedNodeMap attributes = node.getAttributes();
            if( attributes != null ) {
                // Each Element is expected to carry a type attribute. Types ending in "Part" or
                // "Element" (case-sensitive) are left out.
                String val = attributes.getNamedItem( "type" ).getNodeValue();
                if( !val.endsWith( "Part" ) && !val.endsWith( "Element" ) ) {
                    foundElements.add( attributes.getNamedItem( "type" ).getNodeValue() );
                }
            }
        }
        return foundElements;
    }

    /**
     * Creates a lucene document.
     * 
     * @param location the document location
     * @param metadata optional additional meta data
     * @param lastModifiedTime the required last modification date
     * @return the lucene document
     */
    private static Document buildDocument( String location, HashMap<String, String> metadata, Date lastModifiedTime ) {
        // Every field is always added, empty when the value is missing, so each document has the
        // same set of fields.
        Document document = new Document();
        //location
        document.add( new Field( "location", location, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) );
        //path
        int sep = location.lastIndexOf( '/' );
        // Splits at the last '/', otherwise at the last '\'. "/a/b.rpt" gives path "/a" and name
        // "b.rpt"; "c.rpt" gives an empty path and name "c.rpt".
        if( sep == -1 ) {
            sep = location.lastIndexOf( '\\' );
        }
        String path = "";
        String filename = location;
        if( sep > -1 ) {
            path = location.substring( 0, sep );
            filename = location.substring( sep + 1, location.length() );
        }
        document.add( new Field( "path", path, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //name
        document.add( new Field( "name", filename, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //title
        String var = metadata.get( "title" );
        if( var == null ) {
            var = "";
        }
        document.add( new Field( "title", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //author
        var = metadata.get( "author" );
        if( var == null ) {
            var = "";
        }
        document.add( new Field( "author", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //keywords
        var = metadata.get( "keywords" );
        // "keywords" is preferred and "keyword" is the fallback.
        if( var == null ) {
            var = metadata.get( "keyword" );
        }
        if( var == null ) {
            var = "";
        }
        document.add( new Field( "keywords", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //subject
        var = metadata.get( "subject" );
        if( var == null ) {
            var = "";
        }
        document.add( new Field( "subject", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //last saved date
        var = metadata.get( "last saved" );
        // "last saved" comes from ReportProperties and "lastsaved" from the summary keys. Either
        // one is stored as milliseconds.
        if( var == null ) {
            var = metadata.get( "lastsaved" );
        }
        if( var != null ) {
            var = toTimestamp( var );
        } else {
            var = "";
        }
        document.add( new Field( "lastsaved", var, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) );
        //created date
        var = metadata.get( "created" );
        if( var == null ) {
            // Without a created value, the indexing time is stored, so this field changes on every
            // reindex.
            var = String.valueOf( System.currentTimeMillis() );
        } else {
            var = toTimestamp( var );
        }
        document.add( new Field( "created", var, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) );
        //plain text
        var = metadata.get( "text" );
        if( var == null ) {
            var = "";
        }
        document.add( new Field( "text", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //element types/list of names of contained elements
        var = metadata.get( "elements" );
        if( var == null ) {
            var = "";
        }
        document.add( new Field( "elements", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //the resource last modification date, as unix timestamp
        document.add( new Field( "lastmodified", String.valueOf( lastModifiedTime.getTime() ), Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) );
        //comments
        var = metadata.get( "comments" );
        if( var == null ) {
            var = "";
        }
        // The field is named "comment", while the metadata key is "comments".
        document.add( new Field( "comment", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        //Tags
        var = metadata.get( "tags" );
        if( var == null ) {
            var = "";
        }
        document.add( new Field( "tags", var, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) );
        return document;
    }

    /**
     * Converts a date string to a timestamp.
     * 
     * @param lastsaved the last saved timestamp string
     * @return the converted timestamp
     */
    private static String toTimestamp( String lastsaved ) {
        String val;
        try {
            Date d;
            // The format is chosen by the first test that matches: '-' before '.' before '/'. The
            // first format parses AM/PM in the default locale. All formats use the default time
            // zone.
            if( lastsaved.indexOf( '-' ) > -1 ) {
                d = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).parse( lastsaved );
            } else if( lastsaved.indexOf( '.' ) > -1 ) {
                d = new SimpleDateFormat( "dd.MM.yy HH:mm", Locale.ENGLISH ).parse( lastsaved );
            } else if( lastsaved.indexOf( '/' ) > -1 ) {
                d = new SimpleDateFormat( "MM/dd/yy hh:mm a", Locale.ENGLISH ).parse( lastsaved );
            } else {
                d = new SimpleDateFormat( "d MMM yyyy HH:mm:ss", Locale.ENGLISH ).parse( lastsaved );
            }
            val = String.valueOf( d.getTime() );
        } catch( ParseException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
            // A value that cannot be parsed becomes the current time.
            val = String.valueOf( System.currentTimeMillis() );
        }
        return val;
    }

    /**
     * Toggle Notify if the index needs updating.
     */
    public void notifyChanges() {
        // Does nothing when both queues are empty. A rebuild request then waits for the loop's
        // 10-second timeout.
        if( pendingAdds.size() == 0 && pendingRemovals.size() == 0 ) {
            return;
        }
        needsFullIndex = true;
        synchronized( indexLock ) {
            // notify wakes at most one waiting thread.
            indexLock.notify();
        }
    }

    /**
     * @param running true to keep the index funktioning or false to stop it
     */
    public void setRunning( boolean running ) {
        // The notify wakes a waiting loop so it can see the new value without the full wait.
        this.running = running;
        synchronized( indexLock ) {
            indexLock.notify();
        }
    }

    /**
     * Mark the index for rebuild.
     */
    protected void requestRebuild() {
        this.rebuildRequested = true;
        this.optimizeNeeded = true;
        notifyChanges();
    }

    /**
     * Add the resource to the index queue.
     * 
     * @param resource The resource to index
     */
    public void onItemAdded( BaseResource resource ) {
        // A resource that is already queued is removed first, so the newest object is queued at
        // the end.
        if( pendingAdds.contains( resource ) ) {
            // could happen on resource change
            // remove the old item so the new one is used...
            pendingAdds.remove( resource );
        }
        // Names starting with ".~" are deferred instead of indexed.
        if( resource.getName().startsWith( ".~" ) ) { // ignore backup files
            if( !deferredFiles.contains( resource ) ) {
                deferredFiles.add( resource );
            }
        } else {
            pendingAdds.add( resource );
        }
    }

    /**
     * Removes the specified resource from the index.
     * 
     * @param resource The resource to remove
     */
    public void onItemRemoved( BaseResource resource ) {
        if( resource.getName().startsWith( ".~" ) ) { // ignore backup files
            if( deferredFiles.contains( resource ) ) {
                deferredFiles.remove( resource );
            }
        }
        // The removal is queued even for backup names.
        pendingRemovals.add( resource );
    }

    /**
     * Adds all resources and subfolder resources to the index.
     * 
     * @param folder the folder that was added
     */
    public void addFolderItems( Folder folder ) {
        // Subfolders are handled first. Resources that are already queued are not queued twice.
        for( Folder sub : folder.getFolders() ) {
            addFolderItems( sub );
        }
        for( Resource2 rs : folder.getResources() ) {
            if( !pendingAdds.contains( rs ) ) {
                //Skip adding the backup files.
                if( rs.getName().startsWith( ".~" ) ) {
                    if( !deferredFiles.contains( rs ) ) {
                        deferredFiles.add( rs );
                    }
                } else {
                    pendingAdds.add( (BaseResource)rs );
                }
            }
        }
    }

    /**
     * Removes all resources and subfolder resources from the index.
     * 
     * @param folder the folder that was removed
     */
    public void removeFolderItems( Folder folder ) {
        for( Folder sub : folder.getFolders() ) {
            removeFolderItems( sub );
        }
        for( Resource2 rs : folder.getResources() ) {
            // drop backup files from the deferred list
            if( rs.getName().startsWith( ".~" ) && deferredFiles.contains( rs ) ) {
                deferredFiles.remove( rs );
            }
            pendingRemovals.add( (BaseResource)rs );
        }
    }

    /**
     * Returns the index directory.
     * 
     * @return the directory used for the index
     */
    public Directory getDirectory() {
        return directory;
    }

    /**
     * Manual optimization procedure.
     */
    protected void optimize() {
        try {
            if( new CheckIndex( directory ).checkIndex().clean ) {
                indexWriter = new IndexWriter( directory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
                //optimize, be gentle (don't put to much memory on the job)
                indexWriter.optimize( MAX_MERGED_FILES );
                ( (ConcurrentMergeScheduler)indexWriter.getMergeScheduler() ).sync();
                indexWriter.close( true );
            }
        } catch( CorruptIndexException e1 ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e1 );
            }
        } catch( IOException e1 ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e1 );
            }
        }
    }

    /**
     * Indicates if the indexing i no longer working on older changes to the repository.
     * 
     * @return true if the indexing is no longer processing stuff
     */
    public boolean isFinished() {
        // Deferred files do not count as outstanding work.
        return !indexing && pendingAdds.size() == 0 && pendingRemovals.size() == 0;
    }

    /**
     * Returns the assigned tags.
     * 
     * @return all assigned tags
     */
    public Set<String> getTags() {
        // Case-insensitive order: "Sales" and "sales" count as one tag, and the first one seen is
        // kept.
        TreeSet<String> tags = new TreeSet<String>( new Comparator<String>() {

            public int compare( String arg0, String arg1 ) {
                return arg0.compareToIgnoreCase( arg1 );
            }
        } );
        try {
            if( new CheckIndex( directory ).checkIndex().clean ) {
                IndexReader reader = IndexReader.open( directory, true );
                try {
                    String field = "tags";
                    // Terms are ordered by field and then by text, so enumeration starts at the first
                    // "tags" term. Terms of other fields are skipped by the field check.
                    TermEnum iterator = reader.terms( new Term( field ) );
                    try {
                        while( iterator.term() != null ) {
                            if( field.equals( iterator.term().field() ) ) {
                                if( iterator.term() != null ) {
                                    tags.add( iterator.term().text() );
                                }
                            }
                            iterator.next();
                        }
                    } finally {
                        iterator.close();
                    }
                } finally {
                    reader.close();
                }
            }
        } catch( CorruptIndexException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
        } catch( IOException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
        }
        return tags;
    }

    /**
     * A DataSource used by the IndexWriter.
     */
    private class RepositoryDataSource implements DataSource {

        private final DbRepository repository;

        /**
         * Creates a new instance.
         * 
         * @param repository the repository
         */
        public RepositoryDataSource( DbRepository repository ) {
            this.repository = repository;
        }

        /**
         * @see javax.sql.DataSource#getConnection()
         */
        public Connection getConnection() throws SQLException {
            // Each call opens a new connection from the repository. The user and password of the
            // second variant are ignored.
            return repository.getConnection().openConnection();
        }

        /**
         * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
         */
        public Connection getConnection( String paramString1, String paramString2 ) throws SQLException {
            return repository.getConnection().openConnection();
        }

        /**
         * @see javax.sql.DataSource#getLogWriter()
         */
        public PrintWriter getLogWriter() throws SQLException {
            return null;
        }

        /**
         * @see javax.sql.DataSource#getLoginTimeout()
         */
        public int getLoginTimeout() throws SQLException {
            // The login timeout is fixed; the setters below have no effect.
            return 20;
        }

        /**
         * @see javax.sql.DataSource#setLogWriter(java.io.PrintWriter)
         */
        public void setLogWriter( PrintWriter paramPrintWriter ) throws SQLException {
        }

        /**
         * @see javax.sql.DataSource#setLoginTimeout(int)
         */
        public void setLoginTimeout( int paramInt ) throws SQLException {
        }
    }

    /**
     * A MySQLDialect that quotes blob selects with back ticks.
     */
    private class BacktickMySQLDialect extends MySQLDialect {

        @Override
        public String openBlobSelectQuote() {
            return "`";
        }

        @Override
        public String closeBlobSelectQuote() {
            return "`";
        }
    }

    /**
     * A DatabaseMetaDataToDialectMapper implementation that uses the database product name and the major version number
     * to determine the dialect class to use. The mapper is used if the product name starts with the given database name
     * and the major version number matches.
     */
    public static class VersionedDialectMapper implements DialectResolver.DatabaseMetaDataToDialectMapper {

        private String databaseName;

        private Class<? extends Dialect> dialectClass;

        private int version;

        /**
         * Creates new instance.
         * 
         * @param databaseName the name of the database
         * @param version the major version number
         * @param clazz the dialect class
         */
        public VersionedDialectMapper( String databaseName, int version, Class<? extends Dialect> clazz ) {
            this.databaseName = databaseName;
            this.dialectClass = clazz;
            this.version = version;
        }

        /**
         * @see org.apache.lucene.store.jdbc.dialect.DialectResolver.DatabaseMetaDataToDialectMapper#getDialect(java.sql.DatabaseMetaData)
         */
        public Class<? extends Dialect> getDialect( DatabaseMetaData metaData ) throws SQLException {
            // Applies only when the product name starts with databaseName (ignoring case) and the
            // major version is exactly equal. Returning null lets the resolver try the next
            // mapper.
            if( metaData.getDatabaseProductName().toLowerCase().startsWith( databaseName.toLowerCase() ) && metaData.getDatabaseMajorVersion() == version ) {
                return dialectClass;
            }
            return null;
        }

    }
}
