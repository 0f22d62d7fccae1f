/*
 * Runs as a writer thread that takes queued page handles from the shared bufferPool and stores
 * them in two tables: one report row per cache entry in CCCACHE, and one row per page in CCDATA
 * keyed by entry id and page index. When the first handle of an entry arrives, assignEntryId
 * reuses an existing row's id or reserves a new one and inserts the report row. Each later page is
 * inserted or overwritten, and the report row's time, state and size are refreshed. readPage looks
 * in queued and in-flight handles before querying CCDATA, and loadEntry rebuilds an entry from
 * stored metadata.
 */
package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.WeakHashMap;

/**
 * Writes cache entries and their pages into the database cache.
 */
class DbCacheWriter extends CacheRegistry {

    /**
     * Shared by the write loop and readPage, either of which opens it lazily. After a failure in
     * run it is closed and set to null so the loop reconnects.
     */
    Connection connection;

    /**
     * Written into the FORMAT column when the key's format converts to null or to an empty array.
     */
    static final byte[] defaultFormat = new byte[]{1};

    /**
     * the database cache
     */
    final DbReportCache cache;

    /**
     * Handle that run is currently writing. Other writers reach it through getBufferedPage in
     * readPage, so a page already taken from the pool but not yet in the table can still be
     * served.
     */
    private CacheHandle.CacheHandleListener currentPage;

    /**
     * pageIndex and entry mirror the current handle. Other writers poll them while waiting for
     * this one to finish pages of the same report.
     */
    private int pageIndex;

    /**
     * -2 marks that no handle is in progress; run skips handles that carry this state.
     */
    private int state = -2;

    private byte[] data;

    private CacheEntry entry;

    /**
     * Prepared both in run and in readPage. readPage locks on it while setting parameters and
     * reading the result.
     */
    private PreparedStatement pageQuery;

    /**
     * Numbers the log IDs of successive writer threads.
     */
    private static int threadCounter = 0;

    /**
     * WeakHashMap keyed by the report cache key.
     */
    private static final WeakHashMap<ReportCacheKey, Object> weakKeyCache = new WeakHashMap<ReportCacheKey, Object>();

    /**
     * a object for locking
     */
    private static final Object lock = new Object();

    /**
     * Next free ID of CacheEntry. IDs are reserved in blocks of 100.
     */
    private static int lastId = 0;

    /**
     * Creates a writer for the given cache.
     */
    DbCacheWriter( DbReportCache cache ) {
        this.cache = cache;
    }

    @Override
    String getThreadName() {
        return "DB Writer";
    }

    // Layout of CCDATA:
    //
    //  ID        Integer
    //  PAGE      page index, 0 for the group tree, negative for fonts
    //  DATA      byte[] / BLOB
    //
    @Override
    public void run() {
        // Tags this thread's log output with a running writer number.
        LogID.setID( "DBWr", ++threadCounter );
        while( cache == null ) {
            try {
                Thread.sleep( 1 );
            } catch( InterruptedException ignored ) {
                //nothing
            }
        }

        PreparedStatement insertReport = null, updateReport = null;
        PreparedStatement insertPage = null, updatePage = null, checkPage = null;

        while( true ) {
            try {
                // Runs on first entry and again after any failure, because the catch block below
                // sets connection and insertReport to null.
                if( connection == null || insertReport == null ) {
                    if( connection == null ) {
                        connection = cache.connectAndInit();
                    }
                    // When no connection can be opened, the loop logs, waits a second and retries.
                    // An interrupt during that wait ends the thread.
                    if( connection == null ) {
                        if( BaseUtils.isError() ) {
                            BaseUtils.error( "failed created Connection in DBWriter " );
                        }
                        try {
                            Thread.sleep( 1000 );
                        } catch( InterruptedException e ) {
                            // An interrupt ends the thread.
                            return;
                        }
                        continue;
                    }

                    // Parameter positions in these statements must match the indexes set in
                    // insertReport, updateReport and the page branches below.
                    insertReport = connection.prepareStatement( "Insert into CCCACHE (HASHCODE,REPORT,ISFINISH,DATASIZE,VGEN,FORMAT,SCHEDULE,PARAMETER,ZEIT,ID,ISLOCKED) values (?,?,?,?,?,?,?,?,?,?,?)" );
                    updateReport = connection.prepareStatement( "update CCCACHE set ZEIT = ? , ISFINISH = ?, DATASIZE = ?, SCHEDULE=? where ID = ?" );
                    PreparedStatement readIntProperties = connection.prepareStatement( "SELECT ID FROM CCCACHE WHERE ID = ?" );
                    insertPage = connection.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" );
                    updatePage = connection.prepareStatement( "UPDATE CCDATA SET DATA = ? WHERE ID = ? AND PAGE = ? " );
                    pageQuery = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
                    checkPage = connection.prepareStatement( "SELECT ID FROM CCDATA WHERE ID=? AND PAGE=?" );

                    // Some drivers do not support setQueryTimeout. Each call is guarded on its
                    // own, so one failure does not stop the other statements from getting their
                    // timeout.
                    try {
                        insertReport.setQueryTimeout( 5000 );
                    } catch( SQLException e4 ) {
                        // not implemented
                    }
                    try {
                        updateReport.setQueryTimeout( 5000 );
                    } catch( SQLException e5 ) {
                        // not implemented
                    }
                    try {
                        readIntProperties.setQueryTimeout( 5000 );
                    } catch( SQLException e6 ) {
                        // not implemented
                    }
                    try {
                        insertPage.setQueryTimeout( 5000 );
                    } catch( SQLException e6 ) {
                        // not implemented
                    }
                    try {
                        updatePage.setQueryTimeout( 5000 );
                    } catch( SQLException e6 ) {
                        // not implemented
                    }
                    try {
                        checkPage.setQueryTimeout( 5000 );
                    } catch( SQLException e6 ) {
                        // not implemented
                    }
                }

                // With autocommit on, each page insert or update takes effect on its own, without
                // an explicit commit.
                connection.setAutoCommit( true );

                while( true ) {
                    entry = null;
                    // take runs under the bufferPool monitor, the same one readPage holds while it
                    // searches queued and in-flight data.
                    synchronized( bufferPool ) {
                        currentPage = bufferPool.take();
                    }

                    // A null handle ends the thread.
                    if( currentPage == null ) {
                        return;
                    }

                    data = currentPage.getData();
                    state = currentPage.getState();
                    entry = currentPage.getEntry();
                    pageIndex = currentPage.getIndex();

                    ReportCacheKey key = entry.getKey();

                    // State -1 carries error data. A null or empty payload throws, which falls
                    // into the outer catch: the connection is closed and the entry is marked
                    // stored.
                    if( state == -1 ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "[DBWriter] error message start" );
                        }
                        if( data == null ) {
                            throw new NullPointerException( "Exceptionhandling in DBWriter got no Exception-information\n" );
                        }
                        if( data.length == 0 ) {
                            throw new Exception( "Exceptionhandling in DBWriter got no Exception-information\n" );
                        }
                    }

                    // Handles with state -2 are dropped without writing anything.
                    if( state == -2 ) {
                        continue;
                    }

                    try {
                        synchronized( DbReportCache.lock ) {
                            // Counts writes in progress. The finally block decrements the count
                            // and wakes threads waiting on DbReportCache.lock, even when the write
                            // throws.
                            DbReportCache.pendingDeletes++;

                        }
                        // An id is looked up or created for index 1 (first page, also used for
                        // error data), index -1 (first font, since fonts are sent as negative
                        // indexes starting at -1), or an entry that has no id yet.
                        if( pageIndex == -1 || pageIndex == 1 || entry.id < 0 ) {
                            assignEntryId( entry, insertReport );
                        }

                        // Pages and fonts: checkPage decides whether to update or insert. For
                        // example, a page rewritten through setPageData already has a row for its
                        // id and index, so it goes to the update branch.
                        if( pageIndex != 0 ) {
                            checkPage.setInt( 1, entry.id );
                            checkPage.setInt( 2, pageIndex );
                            ResultSet hasPage = checkPage.executeQuery();
                            if( hasPage.next() ) {
                                updatePage.setBinaryStream( 1, new ByteArrayInputStream( data ), data.length );
                                updatePage.setInt( 2, entry.id );
                                updatePage.setInt( 3, pageIndex );

                                try {
                                    int updateCount = updatePage.executeUpdate();
                                    if( updateCount != 1 ) {
                                        if( BaseUtils.isError() ) {
                                            BaseUtils.error( "[DBWriter] update page write " + updateCount + " rows." );
                                        }
                                    }
                                } catch( SQLException ee ) {
                                    // use insert instead of update
                                    if( BaseUtils.isDebug() ) {
                                        BaseUtils.debug( ee );
                                    }
                                    // If the update throws, the old row is deleted and the page is
                                    // inserted again. Only the int id and index are concatenated
                                    // into the statement.
                                    Statement delete = connection.createStatement();
                                    delete.execute( "DELETE FROM CCDATA WHERE ID=" + entry.id + " AND PAGE=" + pageIndex );
                                    delete.close();

                                    insertPage.setInt( 1, entry.id );
                                    insertPage.setInt( 2, pageIndex );
                                    insertPage.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                                    insertPage.execute();
                                }
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( "[DBWriter] save again page" + pageIndex + "  length"
                                            + data.length + "  id:" + entry.id );
                                }
                            } else {

                                insertPage.setInt( 1, entry.id );
                                insertPage.setInt( 2, pageIndex );
                                insertPage.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                                insertPage.execute();
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length
                                            + "  id:" + entry.id );
                                }
                            }
                            hasPage.close();
                            // After each page, the report row gets the entry's current state, its
                            // size and a fresh time.
                            updateReport( entry.getState(), updateReport );
                        }

                        // Index 0 holds the group tree or the default error data. It is always
                        // inserted, never updated.
                        if( pageIndex == 0 && data != null ) {
                            insertPage.setInt( 1, entry.id );
                            insertPage.setInt( 2, pageIndex );
                            insertPage.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                            insertPage.execute();
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length
                                        + "  id:" + entry.id );
                            }

                            // wait while other writers still write pages of the same report
                            for( int i = 0; i < writers.size(); i++ ) {
                                DbCacheWriter data2 = (DbCacheWriter)writers.get( i );
                                CacheEntry selas = data2.entry;
                                int pi = data2.pageIndex;
                                while( data2 != this && selas != null && selas.getKey().equals( key ) && pi != 0 ) {
                                    try {
                                        Thread.sleep( 10 );
                                    } catch( InterruptedException e2 ) {
                                        return;
                                    }
                                    selas = data2.entry;
                                    pi = data2.pageIndex;
                                }
                            }
                            updateReport( entry.getState(), updateReport );
                            // Marks that the report, with its pages, has been written to the
                            // database.
                            entry.stored = true;
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "[DBWriter] Finish written to store  id:" + entry.id );
                            }
                        }
                        // Clearing these fields lets other writers' wait loops, and readPage, see
                        // this writer as idle.
                        state = -2;
                        entry = null;
                        currentPage = null;
                    } finally {
                        synchronized( DbReportCache.lock ) {
                            DbReportCache.pendingDeletes--;
                            DbReportCache.lock.notifyAll();
                        }
                    }
                }
            } catch( Throwable e2 ) {
                // Any failure closes the statements and the connection, then clears connection and
                // insertReport so the outer loop reconnects and prepares again. The current entry
                // is still marked stored, and its handle is not retried.
                try {
                    BaseUtils.printStackTrace( e2 );
                } catch( Throwable ignored ) {
                    // ignore
                }
                try {
                    insertReport.close();
                } catch( Throwable ignored ) {
                    // ignore
                }
                try {
                    updateReport.close();
                } catch( Throwable ignored ) {
                    // ignore
                }
                try {
                    insertPage.close();
                } catch( Throwable ignored ) {
                    // ignore
                }
                try {
                    updatePage.close();
                } catch( Throwable ignored ) {
                    // ignore
                }
                try {
                    connection.close();

                } catch( Throwable ignored ) {
                    // ignore
                }
                connection = null;
                insertReport = null;
                try {
                    entry.stored = true;
                } catch( Throwable ignored ) {
                    // ignore
                }
            }

        }

    }

    /**
     * Get next free entry id for the given cache entry.
     *
     * @param pentry the cache entry.
     * @param insert the statement to insert the entry.
     * @throws ReportException
     * @throws SQLException
     */
    void assignEntryId( CacheEntry pentry, PreparedStatement insert ) throws ReportException, SQLException {
        // Holds the static lock so concurrent writers never hand out the same id. A key that
        // already has a CCCACHE row reuses that row's id.
        synchronized( lock ) {
            DbReportCache.CacheEntry found = cache.findEntry( pentry.getKey() );
            if( found != null ) {
                pentry.id = found.id;
            } else {
                // A new block of 100 ids is reserved when lastId is at a multiple of 100. For
                // example, a stored LAST_ID of 250 rounds up to 300 and 400 is written back; ids
                // 300 to 399 are then issued locally until lastId reaches 400.
                if( (lastId % 100) == 0 ) {
                    Connection conn = cache.getConnection();

                    lastId = cache.getIntProperty( conn, "LAST_ID" );
                    lastId = ((lastId + 99) / 100) * 100;
                    cache.setIntProperty( conn, "LAST_ID", lastId + 100 );
                }

                pentry.id = lastId++;
                // Only new ids get a report row; a reused id already has one.
                insertReport( insert, pentry.getKey(), pentry.id );
            }
        }
    }

    /**
     * Inserts a new report into the cache table.<br>
     *
     * @param insert the insert statement
     * @param pid    the internal id
     */
    private void insertReport( PreparedStatement insert, ReportCacheKey pkey, int pid ) throws SQLException {
        // ISFINISH and ISLOCKED come from the entry field, the handle being processed by run, not
        // from a parameter. This method therefore relies on run having set entry first.
        insert.setInt( 1, pkey.hashCode() );
        insert.setBytes( 2, stringToBytes( pkey.getReport() ) );
        insert.setInt( 3, entry.getState() );
        // DATASIZE and SCHEDULE start at 0; updateReport later writes the real size.
        insert.setInt( 4, 0 );
        // The cast narrows VGen to int, so higher bits are dropped.
        insert.setInt( 5, (int)pkey.getVGen() );

        // An overlong format only triggers a warning and is still written.
        if( pkey.getFormat().length() > 255 ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "[DBCache] the export format contains more than 255 letters" );
            }
        }

        byte[] help = stringToBytes( pkey.getFormat() );
        if( help == null || help.length == 0 ) {
            help = defaultFormat;
        }
        insert.setBytes( 6, help );

        insert.setInt( 7, 0 );

        insert.setBytes( 8, stringToBytes( pkey.getParameter() ) );
        insert
                .setTimestamp( 9, new java.sql.Timestamp( System.currentTimeMillis() ) );
        insert.setInt( 10, pid );
        if( entry.locked ) {
            insert.setInt( 11, 1 );
        } else {
            insert.setInt( 11, 0 );
        }

        // A row count other than 1 is only logged; it does not stop the write.
        int insertCount = insert.executeUpdate();
        if( insertCount != 1 ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[DBWriter] saveReport write " + insertCount + " rows." );
            }
        }
    }

    /**
     * Update the report information within the database.
     *
     * @param state state of the report
     * @throws SQLException sql exception
     */
    private void updateReport( int state, PreparedStatement updateReport ) throws SQLException {
        // Sets the time, ISFINISH, DATASIZE and SCHEDULE (reset to 0) on the row whose ID matches
        // the entry field's id. The state argument goes into ISFINISH.
        updateReport.setTimestamp( 1, new java.sql.Timestamp( System.currentTimeMillis() ) );
        updateReport.setInt( 2, state );
        updateReport.setInt( 3, entry.dataSize );
        updateReport.setInt( 4, 0 );
        updateReport.setInt( 5, entry.id );

        int updateCount = updateReport.executeUpdate();
        if( updateCount != 1 ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[DBWriter] updateReport write " + updateCount + " rows." );
            }
        }
    }

    /**
     * Read a report page from the database cache.
     *
     * @param key   The cache key
     * @param index The page to read
     * @return The printout data.
     */
    @Override
    public byte[] readPage( ReportCacheKey key, int index ) {

        // Queued handles and each writer's in-flight handle are searched while holding bufferPool,
        // so a page can be found before its row exists. Only after that is CCDATA queried.
        ResultSet resultSet = null;
        synchronized( bufferPool ) {
            byte[] data = bufferPool.findData( key, index );
            if( data != null ) {
                return data;
            }

            for( int i = 0; i < writers.size(); i++ ) {
                CacheHandle.CacheHandleListener help = ((CacheRegistry)writers.get( i )).getBufferedPage();
                if( help != null && help.getIndex() == index && help.getEntry().getKey().equals( key ) ) {
                    return help.getData();
                }
            }
        }

        try {
            // Opens this writer's connection and page statement lazily. The connection field is
            // the same one the write loop uses.
            if( connection == null || pageQuery == null ) {
                connection = cache.connectAndInit();
                pageQuery = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
                try {
                    pageQuery.setQueryTimeout( 5000 );
                } catch( SQLException e1 ) {
                    // not implemented
                }
            }

            CacheEntry cacheEntry = cache.getEntry( key );
            // An unknown key, or an entry whose id is still -1, returns null without querying.
            if( cacheEntry == null || cacheEntry.id == -1 ) {
                return null;
            }

            // synchronize global for connection and statement
            synchronized( pageQuery ) {
                pageQuery.setInt( 1, cacheEntry.id );
                pageQuery.setInt( 2, index );
                resultSet = pageQuery.executeQuery();
                if( resultSet.next() ) {
                    InputStream inputStream = resultSet.getBinaryStream( 1 );
                    try {
                        // Returns the whole stored BLOB. When no row matches, execution falls
                        // through to the final null.
                        return IOFunctions.readBytes( inputStream );
                    } finally {
                        inputStream.close();
                    }
                }
            }
        } catch( Exception e ) {
            // Errors are printed and the method returns null. The finally block closes the result
            // set and ignores the failure when none was opened.
            BaseUtils.printStackTrace( e );
        } finally {
            try {
                resultSet.close();
            } catch( Throwable ignored ) {
                // ignore
            }
        }

        return null;
    }

    /**
     * Load the cache entry for the given key from the database.
     *
     * @param key the report key
     * @return the cache entry
     */
    @Override
    CacheEntry loadEntry( ReportCacheKey key ) throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DBWriter] CacheEntry from store" );
        }

        // An entry already known to findCached is returned as it is; only otherwise is the
        // database consulted.
        CacheEntry restoredEntry = findCached( key );
        if( restoredEntry != null ) {
            return restoredEntry;
        }

        DbReportCache.CacheEntry entry1 = cache.findEntry( key );
        if( entry1 != null ) {
            restoredEntry = new CacheEntry( key );
            restoredEntry.id = entry1.id;
            restoredEntry.setState( entry1.state );
            restoredEntry.stored = true;
            // A stored lock holds only while the current time is before the stored time. For
            // example, a time of 1000 stays locked at 900 but not at 1000.
            restoredEntry.locked = entry1.locked ? cache.getCurrentTime() < entry1.time : false;

            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[DBWriter]restoreCacheEntry id:" + entry1.id + "  savesPages:"
                        + entry1.positivePageCount );
            }

            restoredEntry.dataSize = entry1.dataSize;
            restoredEntry.positivePageCount = entry1.positivePageCount;
            restoredEntry.negativePageCount = entry1.negativePageCount;
            restoredEntry.setControl( null );
            restoredEntry.setTime( entry1.time );
            // The lease flag is false, the same value CachedPageList passes when a backing cache
            // exists.
            restoredEntry.setLease( new CacheEntryLease( restoredEntry, false ) );
            return restoredEntry;
        }

        // The key has no row in the database.
        return null;
    }

    /**
     * Close connection.
     */
    @Override
    protected void finalize() {
        // Closes this writer's connection when the object is finalized, ignoring close errors.
        if( connection != null ) {
            try {
                connection.close();
            } catch( SQLException e ) {
                // ignore
            }
        }
    }

    @Override
    CacheHandle.CacheHandleListener getBufferedPage() {
        return currentPage;
    }
}
