package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.SummaryInfo;
import com.inet.report.logging.LogContext;
import com.inet.report.permissions.PermissionMarker;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.file.FileRepository;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.report.repository.virtual.VirtualResource;
import com.inet.report.translation.Translator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

import javax.sql.DataSource;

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
import org.apache.lucene.search.Filter;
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

/**
 * Background indexer that keeps a Lucene index of the resources of a repository.
 */
@SuppressWarnings("javadoc")
public class RepositoryIndexer implements Runnable {

    private final ArrayList<String> metadataFieldNames = new ArrayList<String>( 7 );

    {
        // Metadata field names
        metadataFieldNames.add( "title" ); //$NON-NLS-1$
        metadataFieldNames.add( "author" ); //$NON-NLS-1$
        metadataFieldNames.add( "keywords" ); //$NON-NLS-1$
        metadataFieldNames.add( "subject" ); //$NON-NLS-1$
        metadataFieldNames.add( "comments" ); //$NON-NLS-1$
        metadataFieldNames.add( "last saved" ); //$NON-NLS-1$
        metadataFieldNames.add( "created" ); //$NON-NLS-1$
    }

    /**
     * Daemon thread that runs the indexer.
     */
    public static class IndexerThread extends Thread implements PermissionMarker {
        /**
         * A daemon thread, so the indexer does not keep the JVM alive.
         */
        public IndexerThread( RepositoryIndexer runnable ) {
            super( runnable );
            setDaemon( true );
        }
    }

    private boolean running = true;
    private boolean initialIndexPending = true;
    private Directory indexDirectory;
    private IndexWriter indexWriter = null;
    private boolean optimizePending = true;
    private boolean recreateIndex = false;

    private Repository repository;
    private PerFieldAnalyzerWrapper indexAnalyzer;

    private Vector<CCResource> pendingResources = new Vector<CCResource>();
    private Vector<CCResource> removedResources = new Vector<CCResource>();
    private boolean indexing = false;
    /**
     * Static, so every indexer instance waits on and notifies the same monitor.
     */
    private static Object indexLock = new Object();

    //files with the prefix ".~" are considered to be temporary and shouldn't be in the index
    //to ensure that they are removed we keep a list of all
    //temporary resources and in the run() method before they are removed from the disk we remove
    //their permissions
    private Vector<CCResource> tempResources = new Vector<CCResource>();

    /**
     * Creates the indexer for the given repository.
     *
     * @param repository The repository this resource index represents
     */
    public RepositoryIndexer( Repository repository ) {
        this.repository = repository;
        try {
            // Fields not listed here use KeywordLowerCaseAnalyzer. Queries in findChangedResources
            // are parsed with the same wrapper, so the location and date fields keep whole values
            // and match the NOT_ANALYZED terms written by buildDocument.
            indexAnalyzer = new PerFieldAnalyzerWrapper( new KeywordLowerCaseAnalyzer() );
            ((PerFieldAnalyzerWrapper)indexAnalyzer).addAnalyzer( "path", new StandardLowerCaseAnalyzer() ); //$NON-NLS-1$
            ((PerFieldAnalyzerWrapper)indexAnalyzer).addAnalyzer( "location", new KeywordAnalyzer() ); //$NON-NLS-1$
            ((PerFieldAnalyzerWrapper)indexAnalyzer).addAnalyzer( "name", new LowercaseKeywordAnalyzer() ); //$NON-NLS-1$
            ((PerFieldAnalyzerWrapper)indexAnalyzer).addAnalyzer( "lastsaved", new KeywordAnalyzer() ); //$NON-NLS-1$
            ((PerFieldAnalyzerWrapper)indexAnalyzer).addAnalyzer( "created", new KeywordAnalyzer() ); //$NON-NLS-1$
            ((PerFieldAnalyzerWrapper)indexAnalyzer).addAnalyzer( "lastmodified", new KeywordAnalyzer() ); //$NON-NLS-1$
            ((PerFieldAnalyzerWrapper)indexAnalyzer).addAnalyzer( "tags", new TagsAnalyzer() ); //$NON-NLS-1$
        } catch( Exception ex ) {
            // A null analyzer makes run() return without indexing.
            indexAnalyzer = null;
            if( BaseUtils.isError() ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.indexer.initial" ) );
                BaseUtils.error( ex );
            }
        }
    }

    /**
     * Initializes the index directory. If the index can not be created at the repository's
     * location a RAM directory is used.
     */
    public void init() {
        // Only the first call picks the directory; later calls keep it.
        if( indexDirectory != null ) {
            return;
        }
        try {
            if( repository instanceof FileRepository ) {
                indexDirectory = FSDirectory.getDirectory( repository.getLocation().getPath() + File.separatorChar + ".index" );
            } else if( repository instanceof DbRepository ) {
                DbRepository dbRepository = (DbRepository)repository;
                ConnectionDataSource dataSource = new ConnectionDataSource( dbRepository );

                // Try to detect the proper Dialect for the used database so index
                // can be created in the database too.
                // if anything goes wrong there than fall back to the RAMDirectory
                boolean indexCleverInMemory = false;
                try {
                    DialectResolver dialectResolver = new DialectResolver();
                    // Among these three mappers the version-specific ones come first: major
                    // version 9 gives OracleDialect, 8 gives Oracle8Dialect, any other Oracle
                    // version falls through to the name-only mapper.
                    dialectResolver.addLastMapper( new VersionedDialectMapper( "Oracle", 9, OracleDialect.class ) ); //$NON-NLS-1$
                    dialectResolver.addLastMapper( new VersionedDialectMapper( "Oracle", 8, Oracle8Dialect.class ) ); //$NON-NLS-1$
                    dialectResolver.addLastMapper( new DialectResolver.DatabaseNameStartsWithToDialectMapper( "Oracle", OracleDialect.class ) ); //$NON-NLS-1$
                    Dialect dialect = dialectResolver.getDialect( dataSource );
                    if( dialect instanceof MySQLDialect ) {
                        // use custom dialect that uses backtick quotes
                        dialect = new BacktickMySQLDialect();
                    }
                    if( dialect instanceof PostgreSQLDialect ) {
                        // Thrown into the catch below, so PostgreSQL databases get the RAM
                        // fallback.
                        throw new IllegalArgumentException( "PostgreSQL is not supported for indexing." );
                    }
                    // Try to use the database as storage for the index
                    indexDirectory = new JdbcDirectory( dataSource, dialect, "TBLINDEX" );
                    ( (JdbcDirectory)indexDirectory ).create();
                } catch( Throwable ex ) {
                    indexCleverInMemory = true;
                    if( BaseUtils.isError() ) {
                        BaseUtils.error( "Could not create repository index in database. Using fallback to RAM" ); //$NON-NLS-1$
                        BaseUtils.error( ex );
                    }
                }
                // A RAM index is empty after every start, so the first pass in run() indexes the
                // whole repository again.
                if( indexCleverInMemory ) {
                    indexDirectory = new RAMDirectory();
                }
            } else {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "Repository type could not be determined. Using fallback to RAM" ); //$NON-NLS-1$
                }
                indexDirectory = new RAMDirectory();
            }
            // clear a leftover write lock
            indexDirectory.clearLock( "write.lock" ); //$NON-NLS-1$
        } catch( Throwable ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Could not create repository index. Using fallback to RAM" ); //$NON-NLS-1$
                BaseUtils.error( ex );
            }
            // Any failure while opening the file or database storage falls back to an empty RAM
            // index.
            indexDirectory = new RAMDirectory();
        }
    }

    @Override
    public void run() {
        // set the log id of this thread
        LogContext.setID( "RINDEX" );
        // init() must have been called before the thread starts; without a directory or analyzer
        // the thread ends at once.
        if( indexDirectory == null || indexAnalyzer == null ) {
            return;
        }
        try {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( Messages.getMsg( "error.cclog.indexer.start" ) ); //$NON-NLS-1$
            }

            try {
                // With no index at all, everything is indexed before the loop starts. If that pass
                // wrote anything, it cleared initialIndexPending, so the loop does not repeat it.
                if( !IndexReader.indexExists( indexDirectory ) ) {
                    try {
                        indexing = true;
                        updateIndex();
                        indexing = false;
                    } catch( Throwable ex ) {
                        if( BaseUtils.isError() ) {
                            BaseUtils.error( ex );
                        }
                    }
                }
            } catch( IOException e1 ) {
                // ignored
            }

            // This loop only ends after setRunning(false); every error inside it is caught, so one
            // failing pass does not stop the thread.
            while( running ) {
                try {
                    if( initialIndexPending ) {
                        indexing = true;
                        updateIndex();
                        initialIndexPending = false;
                        indexing = false;
                    }

                    //if any resources in the temp List have been modified over an hour ago they
                    //will be removed from the disk and their permissions are removed
                    Vector<CCResource> remove = new Vector<CCResource>();
                    remove.addAll( tempResources );
                    if( !remove.isEmpty() ) {
                        for( Iterator<CCResource> iterator = remove.iterator(); iterator.hasNext(); ) {
                            CCResource resource = iterator.next();
                            Date modDate = resource.getLastModifiedDate();
                            if( modDate != null ) {
                                // 3600000 ms is one hour: a temp resource last modified more than
                                // an hour ago loses its permissions and is deleted. One without a
                                // modification date is never cleaned up.
                                long time = System.currentTimeMillis() - 3600000L;
                                if( modDate.getTime() < time ) {
                                    removeResourcePermissions( resource );
                                    if( resource.exists() ) {
                                        resource.delete();
                                    }
                                    tempResources.remove( resource );
                                }
                            }
                        }
                    }

                    // optimize the index once, unless it has to be recreated
                    if( optimizePending && !recreateIndex ) {
                        indexing = true;
                        try {
                            if( IndexReader.indexExists( indexDirectory ) ) {
                                optimize();
                            }
                        } catch( IOException ex ) {
                            // ignored
                        }
                        indexing = false;
                        optimizePending = false;
                    }

                    // wait for changes if nothing is pending, otherwise run the update again
                    try {
                        // When nothing is queued the thread sleeps up to 10 seconds or until
                        // notified. Otherwise the next iteration runs updateIndex right away.
                        if( removedResources.size() == 0 && pendingResources.size() == 0 ) {
                            synchronized( indexLock ) {
                                indexLock.wait( 10000 ); // save the CPU from waiting
                            }
                        } else {
                            initialIndexPending = true;
                        }
                    } catch( InterruptedException ex ) { /* ignore */
                    }
                } catch( Throwable ex ) {
                    // Errors raised after shutdown was requested are not logged.
                    if( running && BaseUtils.isError() ) {
                        BaseUtils.error( ex );
                    }
                }
            }
        } catch( Throwable ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        }
    }

    /**
     * Removes the permissions that are set for the given resource in its parent folder.
     */
    private void removeResourcePermissions( CCResource file ) {
        // Only permission patterns equal to the file name are removed; a resource without a parent
        // is left alone.
        CCFolder parent = file.getParent();
        if( parent == null ) {
            return;
        }
        FolderPermissions fp = parent.getFolderPermissions();
        PermissionUrlObject purl = fp.getPermissionUrlObject();
        if( purl != null ) {
            String[] keys = purl.getPatterns();
            if( keys != null ) {
                for( String key : keys ) {
                    String fileName = file.getName();
                    if( fileName.equals( key ) ) {
                        String[] names = purl.getUserNames( key );
                        if( names != null ) {
                            for( String name : names ) {
                                fp.removePermission( 7, fileName, name, false );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Method that searches the disk for any ccresources that have been added, removed, or edited
     * and updates the resource index accordingly.<br>
     */
    private void updateIndex() {
        long start = System.currentTimeMillis();

        ArrayList<CCResource> files = null;
        try {
            // Only one kind of work is done per call: queued removals win over queued additions,
            // which win over a full repository scan. Whatever is left waits for the next pass,
            // which notifyIfPending below starts.
            if( removedResources.size() > 0 ) {
                // index is no more needed for removed resources local copy

                ArrayList<CCResource> files1 = new ArrayList<>( removedResources );
                // The queue is emptied from a copy, so resources removed while the index entries
                // are being deleted stay queued for the next pass.
                removedResources.removeAll( files1 );
                deleteIndexedEntries( files1 );
            } else if( pendingResources.size() > 0 ) {
                files = new ArrayList<CCResource>( pendingResources );
            } else {
                // The full scan is only done when nothing is queued, so queued work is never
                // delayed by a scan of the whole repository.
                files = findChangedResources();
            }

            if( files != null && files.size() != 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( Messages.getMsg( "error.cclog.indexer.count", String.valueOf( files.size() ) ) );
                }

                // remove them from the pending list
                pendingResources.removeAll( files );

                // create the index
                writeIndexEntries( files );

                // reset the pending index flag;
                initialIndexPending = false;
            }
            if( BaseUtils.isDebug() && files != null && files.size() > 0 ) {
                BaseUtils.debug( Messages.getMsg( "error.cclog.indexer.time", //$NON-NLS-1$
                    String.valueOf( files.size() ), String.valueOf( System.currentTimeMillis() - start ) ) );
            }
        } catch( Throwable ex ) {
            ex.printStackTrace();
        }

        // check if we have pending entries again, in this case the process must be restarted immediately
        notifyIfPending();
    }

    /**
     * Deletes the index entries of the given resources if the index is clean.
     *
     * @param files the removed resources
     */
    private void deleteIndexedEntries( ArrayList<CCResource> files ) {
        try {
            CheckIndex checkRun = new CheckIndex( indexDirectory );
            CheckIndex.Status status = checkRun.checkIndex();
            // The deletion is only applied to an index that passes the check; otherwise the
            // entries stay and the resources are not queued again.
            if( status.clean ) {
                indexWriter = new IndexWriter( indexDirectory, indexAnalyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
                for( CCResource r : files ) {
                    // The deletion key is built with toIndexLocation and decoded, as the location
                    // field is keyed in writeIndexEntries.
                    String loc = URLDecoder.decode( toIndexLocation( r.getLocation() ), "UTF-8" ); //$NON-NLS-1$
                    indexWriter.deleteDocuments( new Term( "location", loc ) ); //$NON-NLS-1$
                }
                indexWriter.close( true );
            }
        } catch( Exception ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        }
    }

    /**
     * Finds all those resources in the repository that have been modified since being indexed.
     *
     * @return A list of the resources to be (re)indexed
     */
    private ArrayList<CCResource> findChangedResources() {
        ArrayList<CCResource> indexCandidates = new ArrayList<CCResource>();
        try {
            // searching in the index is performed with a query parser
            QueryParser parser = new QueryParser( "text", indexAnalyzer ); //$NON-NLS-1$

            //Look for all terms (tokens) in the query
            parser.setDefaultOperator( QueryParser.AND_OPERATOR );

            // check if the index is in a valid state
            boolean validIndex = true;
            try {
                CheckIndex checkRun = new CheckIndex( indexDirectory );
                CheckIndex.Status status = checkRun.checkIndex();
                // missingSegments is accepted because a directory without any index must still go
                // through the full scan that builds the first index.
                validIndex = status.clean || status.missingSegments;
            } catch( Exception ex ) {
                // ignored
            }
            if( validIndex ) {
                boolean indexExists = indexDirectory.list() != null && IndexReader.indexExists( indexDirectory );

                for( CCResource r : repository.getAllResources() ) {
                    // On shutdown the scan stops and returns the candidates found so far.
                    if( !running ) {
                        return indexCandidates;
                    }
                    URI location = r.getLocation();
                    Date lastModifiedDate = r.getLastModifiedDate();
                    // A resource without a last modified date is never a candidate, because
                    // writeIndexEntries would not store an entry for it either.
                    if( lastModifiedDate != null ) {
                        if( indexExists ) {
                            // The stored lastmodified value is the same millisecond string written
                            // by buildDocument, so a resource counts as unchanged only while its
                            // modification time is identical to the indexed one.
                            String lastModified = String.valueOf( r.getLastModifiedDate().getTime() );

                            // compose the query file term and URL term
                            // decode the location, as the location key is stored in writeIndexEntries
                            String searchPath = URLDecoder.decode( toIndexLocation( location ), "UTF-8" );

                            // build a query that searches for the exact location and the last modified date.
                            BooleanQuery query = new BooleanQuery();
                            query.add( new TermQuery( new Term( "location", searchPath ) ), BooleanClause.Occur.MUST ); //$NON-NLS-1$
                            query.add( parser.parse( "lastmodified:(" + lastModified + ")" ), BooleanClause.Occur.MUST );

                            // that are reports only, just set high.
                            int maxHits = 20000;
                            IndexReader reader = IndexReader.open( indexDirectory, true );
                            IndexSearcher searcher = new IndexSearcher( reader );
                            TopDocs hits = searcher.search( query, (Filter)null, maxHits );
                            if( hits.totalHits == 0 ) {
                                indexCandidates.add( r );
                            }
                            // Cleanup
                            searcher.close();
                            reader.close();
                        } else {
                            indexCandidates.add( r );
                        }
                    }
                }

                CCFolder root = repository.getRoot();
                if( root != null ) {
                    // Temp resources are only collected here, so the run loop can delete them once
                    // they are older than an hour.
                    List<CCResource> tempFiles = root.listTempResources();
                    if( tempFiles != null ) {
                        for( Iterator<CCResource> iterator = tempFiles.iterator(); iterator.hasNext(); ) {
                            CCResource r = iterator.next();
                            if( !tempResources.contains( r ) ) {
                                tempResources.add( r );
                            }
                        }
                    }
                }
            }
        } catch( Exception ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        }
        return indexCandidates;
    }

    /**
     * Writes a record for each of the files passed as parameter into the resource index.
     *
     * @param files the resources to index
     */
    private void writeIndexEntries( List<CCResource> files ) {
        if( files.size() == 0 || indexDirectory == null ) {
            return;
        }
        try {
            // This may set recreateIndex, which the writer creation below depends on, so it has to
            // run first.
            verifyIndex();

            // Make a writer to create the index
            // only create a new index if it has to be recreated or does not exist
            if( recreateIndex || !IndexReader.indexExists( indexDirectory ) ) {
                indexWriter = new IndexWriter( indexDirectory, indexAnalyzer, true, IndexWriter.MaxFieldLength.UNLIMITED );
                recreateIndex = false;
            } else {
                // Clears a lock left by an earlier writer that was not closed, otherwise this
                // writer could not open.
                indexDirectory.clearLock( "write.lock" ); //$NON-NLS-1$
                indexWriter = new IndexWriter( indexDirectory, indexAnalyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
            }

            for( CCResource resource : files ) {

                if( !running ) {
                    break;
                }

                // skip directoryNames
                if( ".directoryName".equals( resource.getName() ) ) {
                    continue;
                }

                // resolve the resource through the repository API
                try {
                    // The queued object is replaced by a fresh one from the repository, looked up
                    // by its URI with the repository location cut off; for example
                    // "file:/repo/a/b.rpt" with repository "file:/repo" is looked up as
                    // "/a/b.rpt". If the lookup fails, the queued object is used.
                    CCResource resourceByURL =
                        repository.getResource( resource.getLocation().toString().replace( repository.getLocation().toString(), "" ) ); //$NON-NLS-1$
                    if( resourceByURL != null ) {
                        resource = resourceByURL;
                    }
                } catch( Throwable ex ) {
                    // ignore here
                }

                // Decode the location, file names may contain encoded characters
                String loc = toIndexLocation( resource.getLocation() );
                try {
                    // The stored location is the decoded form, for example "/my%20reports/x.rpt"
                    // becomes "/my reports/x.rpt"; queries and deletes for this entry must use the
                    // same decoded string.
                    loc = URLDecoder.decode( loc, "UTF-8" ); //$NON-NLS-1$
                } catch( UnsupportedEncodingException ex ) {
                    // Should always contain UTF-8
                }

                try {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( Messages.getMsg( "error.cclog.indexer.report", loc ) ); //$NON-NLS-1$
                    }
                    HashMap<String, String> metadata = extractMetadata( resource );
                    List<String> tags = resource.getTags();
                    StringBuffer sb = new StringBuffer();
                    if( tags != null ) {
                        // Tags are joined with commas, for example ["a", "b"] gives "a,b".
                        for( String tag : tags ) {
                            if( sb.length() > 0 ) {
                                sb.append( "," );
                            }
                            sb.append( tag );
                        }
                    }
                    metadata.put( "tags", sb.toString().trim() );
                    // if the last modified is missing than the document is not indexed
                    if( resource.getLastModifiedDate() != null ) {
                        // Deleting by location first turns the add into a replace, so a resource
                        // never has two entries. Without a last modified date the old entry is
                        // left as it is.
                        indexWriter.deleteDocuments( new Term( "location", loc ) ); //$NON-NLS-1$
                        Document doc = buildDocument( loc, metadata, resource.getLastModifiedDate() );
                        if( doc != null ) {
                            indexWriter.addDocument( doc, indexAnalyzer );
                        }
                    }
                } catch( FileNotFoundException e ) {
                    // remove the entry of a missing resource
                    indexWriter.deleteDocuments( new Term( "location", loc ) ); //$NON-NLS-1$
                }
            }

            // Wait for the running merges before the index writer is closed
            try {
                // The cast assumes the writer uses ConcurrentMergeScheduler, the Lucene default;
                // sync waits until background merges finish, so close does not leave merges
                // running.
                ConcurrentMergeScheduler iwScheduler = (ConcurrentMergeScheduler)indexWriter.getMergeScheduler();
                iwScheduler.sync();

                indexWriter.close( true );
            } finally {
                // Runs even when close fails, so no lock is left behind to block the next writer.
                if( IndexWriter.isLocked( indexDirectory ) ) {
                    IndexWriter.unlock( indexDirectory );
                }
            }
        } catch( Throwable ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        } finally {
            try {
                if( indexWriter != null ) {
                    indexWriter.close( true );
                }
            } catch( Exception ex ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( ex );
                }
            }
        }
    }

    /**
     * For a FileRepository the key is the path relative to the repository, for example
     * "file:/repo/" and "file:/repo/a/b.rpt" give "/a/b.rpt". Other repositories use the full URI
     * string. The result always starts with "/".
     */
    private String toIndexLocation( URI uri ) {
        String loc = uri.toString();
        if( repository instanceof FileRepository ) {
            // normalize the location to a relative path from the repository itself
            loc = repository.getLocation().relativize( uri ).getPath();
        }
        if( !loc.startsWith( "/" ) ) {
            loc = "/" + loc;
        }
        return loc;
    }

    /**
     * Check if index is good and recreates it otherwise.
     */
    private void verifyIndex() {
        // On a bad index the current writer is closed and recreateIndex makes the next
        // writeIndexEntries build the index from scratch.
        CheckIndex checkIndex = new CheckIndex( indexDirectory );
        try {
            CheckIndex.Status status = checkIndex.checkIndex();
            if( !status.clean ) {
                if( indexWriter != null ) {
                    indexWriter.close();
                }
                init();
                recreateIndex = true;
            }
        } catch( IOException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Retrieves the metadata, the label text and the element types from the indicated resource
     *
     * @param resource The resource whose metadata is to be retrieved
     * @return A HashMap containing the metadata values
     * @throws FileNotFoundException if the resource data could not be found
     */
    HashMap<String, String> extractMetadata( CCResource resource ) throws FileNotFoundException {
        // On any failure except FileNotFoundException the map is returned with whatever was filled
        // so far, possibly empty. buildDocument then turns missing keys into empty fields.
        HashMap<String, String> metaData = new HashMap<>( 10 );
        InputStream fileInputStream = null;
        try {
            fileInputStream = resource.getDataStream();
            // The URL may be null.
            URL url = null;
            try {
                url = resource.getLocation().toURL();
            } catch( Throwable t ) {
                url = null;
            }
            Engine engine = RDC.loadEngine( url, fileInputStream, null, null );
            SummaryInfo summaryInfo = engine.getSummaryInfo();
            metaData.put( "title", summaryInfo.getReportTitle() ); //$NON-NLS-1$
            metaData.put( "author", summaryInfo.getAuthor() ); //$NON-NLS-1$
            // Both "keyword" and "keywords" are filled; buildDocument reads "keywords" first and
            // falls back to "keyword".
            metaData.put( "keyword", summaryInfo.getKeywords() ); //$NON-NLS-1$
            metaData.put( "keywords", summaryInfo.getKeywords() ); //$NON-NLS-1$
            metaData.put( "subject", summaryInfo.getSubject() ); //$NON-NLS-1$
            // string date need to be parsed to a long later
            metaData.put( "last saved", new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).format( summaryInfo.getLastSaved() ) ); //$NON-NLS-1$
            metaData.put( "lastsaved", new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).format( summaryInfo.getLastSaved() ) ); //$NON-NLS-1$
            // string date need to be parsed to a long later
            metaData.put( "created", new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).format( summaryInfo.getCreated() ) ); //$NON-NLS-1$

            // collect all fields and labels text
            metaData.put( "text", extractLabels( engine ).toString() ); //$NON-NLS-1$

            // collect which element types are in the report
            HashSet<String> elementTypes = collectElementTypes( engine );
            metaData.put( "comments", summaryInfo.getComments() ); //$NON-NLS-1$
            StringBuilder sb = new StringBuilder( 100 );
            for( String elementType : elementTypes ) {
                sb.append( elementType );
                sb.append( ' ' );
            }
            metaData.put( "elements", sb.toString().trim() ); //$NON-NLS-1$
        } catch( FileNotFoundException fnf ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Repository Indexer: Could not index report: " + resource.getName() );
                BaseUtils.error( fnf );
            }
            // Pass up the exception so that the index entry is removed
            throw fnf;
        } catch( IOException e ) {
            // ignored, without the resource data there is nothing to store in the index
        } catch( Exception e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Repository Indexer: Could not index report: " + resource.getName() );
                BaseUtils.error( e );
            }
        } catch( Throwable e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Repository Indexer: Could not index report: " + resource.getName() );
                BaseUtils.error( e );
            }
        } finally {
            if( fileInputStream != null ) {
                try {
                    fileInputStream.close();
                } catch( IOException e1 ) {
                    // ignore
                }
            }
        }
        return metaData;
    }

    /**
     * Extracts all of the text from the given report
     *
     * @param engineT The engine to extract the text from
     * @return The extracted text
     */
    private StringBuilder extractLabels( Engine engineT ) {
        StringBuilder sb = new StringBuilder();
        try {
            Translator translator = new Translator( engineT );
            for( String label : translator.listLabels( false ) ) {
                sb.append( label );
                sb.append( ' ' );
            }
        } catch( ReportException ex ) {
            ex.printStackTrace();
        }
        return sb;
    }

    private HashSet<String> collectElementTypes(Engine engineC ) {
        HashSet<String> elements = new HashSet<String>( 5 );
        try {
            for( Section section : (Vector<Section>)engineC.getSections() ) {
                elements.addAll( sectionElementTypes( section ) );
            }
        } catch( ReportException ex ) {
            ex.printStackTrace();
        }
        return elements;
    }

    private HashSet<String> sectionElementTypes(Section section) throws ReportException {
        HashSet<String> elements = new HashSet<String>( 4 );
        for( Element element : section.getElements() ) {
            // Each known element type code adds the name shown; other types are ignored.
            switch( element.getType() ) {
                case 38:
                    elements.add( "Box" ); //$NON-NLS-1$
                    break;
                case 48:
                    elements.add( "BlobField" ); //$NON-NLS-1$
                    break;
                case 36:
                    elements.add( "Field" ); //$NON-NLS-1$
                    break;
                case 37:
                    elements.add( "Line" ); //$NON-NLS-1$
                    break;
                case 46:
                    elements.add( "Picture" ); //$NON-NLS-1$
                    break;
                case 39:
                    elements.add( "Subreport" ); //$NON-NLS-1$
                    // Subreports are searched recursively, so their element types count for the
                    // main report too.
                    elements.addAll( collectElementTypes( ( (Subreport)element ).getEngine() ) );
                    break;
                case 35:
                    elements.add( "Text" ); //$NON-NLS-1$
                    break;
                case 42:
                    elements.add( "Diagram" ); //$NON-NLS-1$
                    break;
                case 68:
                    elements.add( "JavaBean" ); //$NON-NLS-1$
                    break;
                case 49:
                    elements.add( "Crosstab" ); //$NON-NLS-1$
            }
        }
        return elements;
    }

    /**
     * Constructs the Lucene Document that the report data will be indexed by.
     *
     * @param loc Location of the report in the repository
     * @param metaData The metadata obtained from the report file
     * @param fileLastModifiedDate The last modification date of the resource
     * @return A Lucene Document ready to be indexed
     */
    private static Document buildDocument( String loc, HashMap<String, String> metaData, Date fileLastModifiedDate ) {
        Document doc = new Document();
        // store uri of the resource
        doc.add( new Field( "location", loc, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        //Store path
        String path = ""; //$NON-NLS-1$
        String name = loc;
        // "/a/b.rpt" gives path "/a" and name "b.rpt". A backslash only splits when there is no
        // '/'; without any separator the path is "" and the name is the whole location.
        int lastSlash = loc.lastIndexOf( '/' );
        if( lastSlash == -1 ) {
            lastSlash = loc.lastIndexOf( '\\' );
        }
        if( lastSlash > -1 ) {
            path = loc.substring( 0, lastSlash );
            name = loc.substring( lastSlash + 1 );
        }
        doc.add( new Field( "path", path, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        //Store name
        doc.add( new Field( "name", name, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        //Store title
        String title = metaData.get( "title" ); //$NON-NLS-1$
        if( title == null ) {
            title = ""; //$NON-NLS-1$
        }
        doc.add( new Field( "title", title, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        //Store Author
        String author = metaData.get( "author" ); //$NON-NLS-1$
        if( author == null ) {
            author = ""; //$NON-NLS-1$
        }
        doc.add( new Field( "author", author, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        //Store Keywords
        String keywords = metaData.get( "keywords" ); //$NON-NLS-1$
        if( keywords == null ) {
            keywords = metaData.get( "keyword" ); //$NON-NLS-1$
        }
        if( keywords == null ) {
            keywords = ""; //$NON-NLS-1$
        }
        doc.add( new Field( "keywords", keywords, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        //Store Subject
        String subject = metaData.get( "subject" ); //$NON-NLS-1$
        if( subject == null ) {
            subject = ""; //$NON-NLS-1$
        }
        doc.add( new Field( "subject", subject, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        String lastsaved = metaData.get( "last saved" ); //$NON-NLS-1$
        if( lastsaved == null ) {
            // support both field names for the last saved date
            lastsaved = metaData.get( "lastsaved" ); //$NON-NLS-1$
        }
        if( lastsaved != null ) {
            lastsaved = parseDateToMillis( lastsaved );
        } else {
            lastsaved = ""; //$NON-NLS-1$
        }
        doc.add( new Field( "lastsaved", lastsaved, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        String created = metaData.get( "created" ); //$NON-NLS-1$
        // Without a created date the current time is stored.
        if( created == null ) {
            // fall back to system time
            created = String.valueOf( System.currentTimeMillis() );
        } else {
            created = parseDateToMillis( created );
        }
        doc.add( new Field( "created", created, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        //Store Labels

        String labels = metaData.get( "text" ); //$NON-NLS-1$
        if( labels == null ) {
            labels = ""; //$NON-NLS-1$
        }
        doc.add( new Field( "text", labels, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        String elements = metaData.get( "elements" ); //$NON-NLS-1$
        if( elements == null ) {
            elements = ""; //$NON-NLS-1$
        }
        doc.add( new Field( "elements", elements, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        // Must stay a plain millisecond string, since findChangedResources searches for exactly
        // this value.
        doc.add( new Field( "lastmodified", String.valueOf( fileLastModifiedDate.getTime() ), //$NON-NLS-1$
            Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) );

        String comments = metaData.get( "comments" ); //$NON-NLS-1$
        if( comments == null ) {
            comments = ""; //$NON-NLS-1$
        }

        // The metadata key is "comments" but the field is stored as "comment".
        doc.add( new Field( "comment", comments, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

        String tags = metaData.get( "tags" ); //$NON-NLS-1$
        if( tags == null ) {
            tags = ""; //$NON-NLS-1$
        }

        doc.add( new Field( "tags", tags, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$
        return doc;
    }

    /**
     * Parses a date string in one of the supported formats.
     *
     * @param lastsaved the date string
     * @return the date in milliseconds as string, the current time if it can not be parsed
     */
    private static String parseDateToMillis( String lastsaved ) {
        try {
            Date d;
            // The pattern is chosen by the first separator test that matches, so a string with '-'
            // always uses the first format, even if it also holds '.' or '/'. An unparseable
            // string gives the current time.
            if( lastsaved.indexOf( '-' ) > -1 ) //$NON-NLS-1$
            {
                d = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).parse( lastsaved ); //$NON-NLS-1$
            } else if( lastsaved.indexOf( '.' ) > -1 ) //$NON-NLS-1$
            {
                d = new SimpleDateFormat( "dd.MM.yy HH:mm", Locale.ENGLISH ).parse( lastsaved ); //$NON-NLS-1$
            } else if( lastsaved.indexOf( '/' ) > -1 ) //$NON-NLS-1$
            {
                d = new SimpleDateFormat( "MM/dd/yy hh:mm a", Locale.ENGLISH ).parse( lastsaved ); //$NON-NLS-1$
            } else {
                d = new SimpleDateFormat( "d MMM yyyy HH:mm:ss", Locale.ENGLISH ).parse( lastsaved ); //$NON-NLS-1$
            }
            return String.valueOf( d.getTime() );
        } catch( ParseException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
        }
        // if the part above fails than build today as date
        return String.valueOf( System.currentTimeMillis() );
    }

    /**
     * It the repository has pending entries then the indexer will be notified that
     * a index run is requied and will start it on the next time slot
     */
    public void notifyIfPending() {
        // Sets the flag first, so the woken loop runs updateIndex right away.
        if( pendingResources.size() == 0 && removedResources.size() == 0 ) {
            return;
        }
        initialIndexPending = true;
        synchronized( indexLock ) {
            indexLock.notify();
        }
    }

    /**
     * Sets the running flag and wakes up the indexer thread. If set to false the
     * indexer thread leaves its loop.
     *
     * @param running the running to set
     */
    public void setRunning( boolean running ) {
        this.running = running;
        // wake up the indexer
        synchronized( indexLock ) {
            indexLock.notify();
        }
    }

    /**
     * Add a specific resource to be indexed
     */
    public void addResource( CCResource resource ) {
        // if a wrapped resource is send here, it must
        // be unwrapped because the marking must depends
        // on the real object instance.
        resource = unwrapResource( resource );

        // Removing before adding keeps one entry per resource and moves it to the end of the
        // queue.
        if( pendingResources.contains( resource ) ) {
            pendingResources.remove( resource );
        }
        // Resources starting with ".~" are temp files: they are never indexed, only kept for the
        // hourly cleanup in run().
        if( resource.getName().startsWith( ".~" ) ) {
            if( !tempResources.contains( resource ) ) {
                tempResources.add( resource );
            }
        } else {
            pendingResources.add( resource );
        }
    }

    /**
     * Remove a specific resource out of the index
     */
    public void removeResource( CCResource resource ) {
        // if a wrapped resource is send here, it must
        // be unwrapped because the marking must depends
        // on the real object instance.
        resource = unwrapResource( resource );

        if( resource.getName().startsWith( ".~" ) && tempResources.contains( resource ) ) {
            tempResources.remove( resource );
        }
        // Removal is queued even for temp resources, so any index entry they have is deleted as
        // well.
        removedResources.add( resource );
    }

    public void addFolder( CCFolder parentFolder ) {
        // if a wrapped resource is send here, it must
        // be unwrapped because the marking must depends
        // on the real object instance.
        parentFolder = unwrapFolder( parentFolder );

        // Subfolders are queued before the folder's own resources; temp files are kept apart as in
        // addResource.
        for( CCFolder subfolder : parentFolder.getFolders() ) {
            addFolder( subfolder );
        }
        for( CCResource resource : parentFolder.getResources() ) {
            if( !pendingResources.contains( resource ) ) {
                //We need to ignore temp files here again
                if( resource.getName().startsWith( ".~" ) ) {
                    if( !tempResources.contains( resource ) ) {
                        tempResources.add( resource );
                    }
                } else {
                    pendingResources.add( resource );
                }
            }
        }
    }

    public void removeFolder( CCFolder parentFolder ) {
        // if a wrapped resource is send here, it must
        // be unwrapped because the marking must depends
        // on the real object instance.
        parentFolder = unwrapFolder( parentFolder );

        for( CCFolder subfolder : parentFolder.getFolders() ) {
            removeFolder( subfolder );
        }
        for( CCResource resource : parentFolder.getResources() ) {
            if( resource.getName().startsWith( ".~" ) && tempResources.contains( resource ) ) {
                tempResources.remove( resource );
            }
            removedResources.add( resource );
        }
    }

    public Directory getDirectory() {
        return indexDirectory;
    }

    /**
     * Optimizes the index if it is clean.
     */
    protected void optimize() {
        try {
            CheckIndex checkRun = new CheckIndex( indexDirectory );
            CheckIndex.Status status = checkRun.checkIndex();
            if( status.clean ) {
                indexWriter = new IndexWriter( indexDirectory, indexAnalyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
                // Merges the index down to at most 10 segments.
                indexWriter.optimize( 10 );
                // Wait for the running merges before the index writer is closed
                ConcurrentMergeScheduler iwScheduler = (ConcurrentMergeScheduler)indexWriter.getMergeScheduler();
                iwScheduler.sync();
                indexWriter.close( true );
            }
        } catch( CorruptIndexException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        } catch( IOException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        }
    }

    /**
     * Counts only the queues and a running pass; temp resources and a pending rescan are not
     * included.
     */
    public boolean isFinished() {
        return !indexing && pendingResources.size() == 0 && removedResources.size() == 0;
    }

    public Set<String> getAllTags() {

        // Tags that differ only in case count once; the first one added is kept.
        Set<String> tags = new TreeSet<String>( new Comparator<String>() {

            @Override
            public int compare( String o1, String o2 ) {
                return o1.compareToIgnoreCase( o2 );
            }
        } );

        try {
            CheckIndex checkRun = new CheckIndex( indexDirectory );
            CheckIndex.Status status = checkRun.checkIndex();
            if( status.clean ) {
                IndexReader open = IndexReader.open( indexDirectory, true );
                try {
                    String field = "tags";
                    Term term = new Term( field );
                    // The enumeration starts at the first "tags" term but runs to the end of the
                    // index, so terms of other fields are skipped by the field check.
                    TermEnum terms = open.terms( term );
                    try {
                        while( terms.term() != null ) {
                            // go trough all terms and collect the ones of the "tags" field
                            Term t = terms.term();
                            if( field.equals( t.field() ) ) {
                                tags.add( t.text() );
                            }
                            terms.next();
                        }
                    } finally {
                        terms.close();
                    }
                } finally {
                    open.close();
                }
            }
        } catch( CorruptIndexException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        } catch( IOException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        }
        return tags;
    }

    /**
     * Data source that takes its connections from a {@link DbRepository}.
     */
    private class ConnectionDataSource implements DataSource {

        private final DbRepository database;

        /**
         * Create a data source instance for an {@link DbRepository}.
         *
         * @param database the {@link DbRepository} for the index
         */
        public ConnectionDataSource( DbRepository database ) {
            this.database = database;
        }

        /* (non-Javadoc)
         * @see javax.sql.DataSource#getConnection()
         */
        @Override
        public Connection getConnection() throws SQLException {
            // Both variants ignore credentials and take the connection from the repository.
            return database.getConnection().getSqlConnection();
        }

        /* (non-Javadoc)
         * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
         */
        @Override
        public Connection getConnection( String username, String password ) throws SQLException {
            return database.getConnection().getSqlConnection();
        }

        /* (non-Javadoc)
         * @see javax.sql.CommonDataSource#getLogWriter()
         */
        @Override
        public PrintWriter getLogWriter() throws SQLException {
            return null;
        }

        /* (non-Javadoc)
         * @see javax.sql.CommonDataSource#getLoginTimeout()
         */
        @Override
        public int getLoginTimeout() throws SQLException {
            return 20;
        }

        /* (non-Javadoc)
         * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
         */
        @Override
        public void setLogWriter( PrintWriter out ) throws SQLException {
            // not needed here
        }

        /* (non-Javadoc)
         * @see javax.sql.CommonDataSource#setLoginTimeout(int)
         */
        @Override
        public void setLoginTimeout( int seconds ) throws SQLException {
            // not needed here
        }

        /* (non-Javadoc)
         * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
         */
        @Override
        public boolean isWrapperFor( Class<?> iface ) throws SQLException {
            return false;
        }

        /* (non-Javadoc)
         * @see java.sql.Wrapper#unwrap(java.lang.Class)
         */
        @Override
        public <T> T unwrap( Class<T> iface ) throws SQLException {
            return null;
        }

        /* (non-Javadoc)
         * @see javax.sql.CommonDataSource#getParentLogger()
         */
        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return null;
        }
    }

    private class BacktickMySQLDialect extends MySQLDialect {

        /**
         * Blob selects quote names with backticks, the quoting MySQL uses for identifiers.
         */
        public String openBlobSelectQuote() {
            return "`";
        }

        public String closeBlobSelectQuote() {
            return "`";
        }
    }

    public static class VersionedDialectMapper implements DialectResolver.DatabaseMetaDataToDialectMapper {

        private String databaseName;

        private Class<? extends Dialect> dialectClass;

        private int version;

        public VersionedDialectMapper( String databaseName, int version, Class<? extends Dialect> dialectClass ) {
            this.databaseName = databaseName;
            this.dialectClass = dialectClass;
            this.version = version;
        }

        public Class<? extends Dialect> getDialect( DatabaseMetaData metaData ) throws SQLException {
            // Matches when the product name starts with the name, ignoring case, and the major
            // version is equal; null lets the resolver try the next mapper.
            if( metaData.getDatabaseProductName().toLowerCase().startsWith( databaseName.toLowerCase() )
                && metaData.getDatabaseMajorVersion() == version ) {
                return dialectClass;
            }
            return null;
        }
    }

    /**
     * Indexing keys on the real folder object, so a VirtualFolder is replaced by the folder it
     * wraps, one level only.
     */
    private CCFolder unwrapFolder( CCFolder parentFolder ) {
        if( parentFolder instanceof VirtualFolder ) {
            parentFolder = ( (VirtualFolder)parentFolder ).getWrappedFolder();
        }
        return parentFolder;
    }

    /**
     * A VirtualResource is replaced by the resource it wraps, one level only, so queue lookups
     * compare real instances.
     */
    private CCResource unwrapResource( CCResource resource ) {
        if( resource instanceof VirtualResource ) {
            resource = ( (VirtualResource)resource ).getWrappedResource();
        }
        return resource;
    }
}
