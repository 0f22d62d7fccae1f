/*
 * Copies queued cache writes into two database tables: report header rows in CCCACHE and page
 * blobs in CCDATA, both keyed by the entry id. run() loops forever. It opens a connection through
 * the DbCache store, prepares its statements, then takes writes from the shared write queue one at
 * a time. The first page write (index 1 or -1) inserts the header row if it is absent. Nonzero
 * page indexes insert or replace a page row and refresh the header. Page 0 is written after
 * waiting for other writers on the same key, and then the entry is marked finished. loadPage reads
 * from the queue, from writers' in-flight writes, then from CCDATA. loadEntry rebuilds an entry
 * from the stored header.
 */
package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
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
 * One writer thread; several can run. The fields entry, currentWrite, data, state and pageIndex
 * describe the write in progress. Other writers and loadPage read them without taking a lock on
 * this writer.
 */
class DbWriter extends CacheManager
{
    /**
     * Opened lazily by run or loadPage, which share it. The outer loop of run sets it to null
     * after a failure so the next pass reconnects.
     */
    Connection connection = null;
    /**
     * Prepared by run on the current connection; updateSchedule needs run to have prepared it
     * first.
     */
    private PreparedStatement scheduleStatement = null;
    /**
     * One-byte value bound to FORMAT when the key's format converts to null or zero bytes.
     */
    static final byte[] defaultFormat = new byte[]{1};
    final DbCache store;
    /**
     * Exposed through getCurrentWrite, so loadPage can serve a page that has been dequeued but not
     * yet stored.
     */
    private WriteQueue.QueuedWrite currentWrite;
    /**
     * Other writers poll this in the page-0 wait loop; null means this writer holds no entry.
     */
    private CacheEntry entry;
    private int pageIndex;
    private byte[] data;
    /**
     * -1 marks an error write and -2 means nothing to write; it is reset to -2 after each
     * completed write.
     */
    private int state = -2;
    /**
     * loadPage locks on this statement, because it may be called from threads other than this
     * writer.
     */
    private PreparedStatement readPageStatement = null;
    /**
     * Incremented once per run start to give each writer thread its own log id.
     */
    private static int writerCount;

    DbWriter( DbCache store )
    {
        this.store = store;
    }

    @Override
    String getThreadName()
    {
        return "DB Writer";
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        // Registers a short thread tag with the next writer number for logging.
        com.inet.report.logging.ThreadIds.register( "DBWr", ++writerCount );

        // Waits in 1 ms steps until store is set; interrupts are ignored in this loop.
        while( store == null )
        {
            try
            {
                Thread.sleep( 1 );
            }
            catch( InterruptedException e )
            {
                //nichts tun
            }
        }

        // The statements are locals, so the catch block at the bottom can close them, and a null
        // reportStatement forces them all to be prepared again.
        PreparedStatement reportStatement = null;
        PreparedStatement reportUpdateStatement = null;
        PreparedStatement readReportStatement = null;
        PreparedStatement indexStatement = null;
        PreparedStatement indexDataStatement = null;
        PreparedStatement checkPageStatement = null;
        for( ;; )
        {
            try
            {
                // A null reportStatement marks that the statements must be prepared again, which
                // happens after every caught failure.
                if( connection == null || reportStatement == null )
                {
                    if( connection == null )
                    {
                        connection = store.openConnection();
                    }

                    // The store gave no connection: log, wait one second and retry. An interrupt
                    // during the wait ends the thread instead.
                    if( connection == null )
                    {
                        if( BaseUtils.isError() )
                        {
                            BaseUtils.error( "failed created Connection in DBWriter " );
                        }
                        try
                        {
                            Thread.sleep( 1000 );
                        }
                        catch( InterruptedException e )
                        {
                            // An interrupt ends the thread.
                            return;
                        }
                        continue;
                    }
                    // The eleven placeholders are bound by saveReport in this column order.
                    reportStatement = connection.prepareStatement( "Insert into CCCACHE (HASHCODE,REPORT,ISFINISH,DATASIZE,VGEN,FORMAT,SCHEDULE,PARAMETER,ZEIT,ID,ISLOCKED) values (?,?,?,?,?,?,?,?,?,?,?)" );
                    reportUpdateStatement = connection.prepareStatement( "update CCCACHE set ZEIT = ? , ISFINISH = ?, DATASIZE = ?, SCHEDULE=? where ID = ?" );
                    scheduleStatement = connection.prepareStatement( "update CCCACHE set ZEIT = ?, SCHEDULE = ? where ID = ?" );
                    readReportStatement = connection.prepareStatement( "SELECT ID FROM CCCACHE WHERE ID = ?" );
                    indexStatement = connection.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" );
                    // This statement replaces the blob of an existing page; checkPageStatement
                    // decides between it and the insert.
                    indexDataStatement = connection.prepareStatement( "UPDATE CCDATA SET DATA = ? WHERE ID = ? AND PAGE = ? " );
                    readPageStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
                    checkPageStatement = connection.prepareStatement( "SELECT ID FROM CCDATA WHERE ID=? AND PAGE=?" );
                    // Each timeout is set in its own try, so a driver that rejects one does not
                    // stop the others. JDBC reads the value as seconds.
                    try
                    {
                        reportStatement.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // can be ignored, if no timeout is supported
                    }
                    try
                    {
                        reportUpdateStatement.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // can be ignored, if no timeout is supported
                    }
                    try
                    {
                        readReportStatement.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // can be ignored, if no timeout is supported
                    }
                    try
                    {
                        indexStatement.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // can be ignored, if no timeout is supported
                    }
                    try
                    {
                        indexDataStatement.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // can be ignored, if no timeout is supported
                    }
                    try
                    {
                        checkPageStatement.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // can be ignored, if no timeout is supported
                    }
                }
                // With auto-commit on, each header or page statement commits by itself; no
                // transaction spans a header row and its pages.
                connection.setAutoCommit( true );
                // Runs until the queue returns null, which returns from run and ends the thread
                // instead of reconnecting.
                for( ;; )
                {
                    // Cleared before fetching, so other writers waiting on this key see this
                    // writer as idle while it waits for more work.
                    entry = null;
                    currentWrite = CacheManager.writeQueue.nextWrite();
                    if( currentWrite == null )
                    {
                        return;
                    }
                    data = currentWrite.getData();
                    state = currentWrite.getState();
                    entry = currentWrite.getEntry();
                    pageIndex = currentWrite.getIndex();

                    // The key drives the per-key lock, the store lookups and the page-0 wait.
                    ReportCacheKey key = entry.getKey();
                    // An error write carries its information in data. Null or zero-length data
                    // throws, and the outer catch closes everything and reconnects. Otherwise an
                    // entry that already has a nonzero id is removed from the store.
                    if( state == -1 )
                    {
                        //---------------------------------------------------------------------Error----------------------------------------------------------------------------
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "[DBWriter] error message start" );
                        }
                        if( data == null )
                        {
                            throw new NullPointerException( "Exceptionhandling in DBWriter got no Exception-information\n" );
                        }
                        else if( data.length == 0 )
                        {
                            throw new Exception( "Exceptionhandling in DBWriter got no Exception-information\n" );
                        }
                        if( entry.id != 0 )
                        {
                            store.removeEntry( entry, true );
                        }
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "[DBWriter] error message end" );
                        }
                        continue;

                    }
                    // A write with state -2 carries nothing to store.
                    if( state == -2 )
                    {
                        continue;
                    }
                    // Everything from here to the finally runs with the delete counter raised.
                    try
                    {
                        // The counter is raised before any database work and lowered in the
                        // finally with notifyAll, including on an interrupt return. Code that
                        // waits on deleteLock can therefore wait for active writes to end.
                        synchronized( DbCache.deleteLock )
                        {
                            DbCache.activeDeleteCount++;
                        }

                        // The header row is created when the first positive or negative page
                        // arrives; page 0 does not create it.
                        if( pageIndex == -1 || pageIndex == 1 )
                        {
                            // check if the report exist on the DB, otherwise write it there
                            readReportStatement.setInt( 1, entry.id );
                            // The per-key lock makes the check and the insert one step across
                            // writer threads, so two writers for equal keys do not both insert the
                            // header.
                            synchronized( getKeyLock( key ) )
                            {
                                // make sure to only write one entry to the database
                                ResultSet rs = readReportStatement.executeQuery();
                                if( !rs.next() )
                                {
                                    try
                                    {
                                        // One retry is made under the write-queue monitor; a
                                        // second SQLException propagates to the outer catch.
                                        saveReport( reportStatement, key, entry.id );
                                    }
                                    catch( SQLException e )
                                    {
                                        BaseUtils.printStackTrace( e );

                                        synchronized( CacheManager.writeQueue )
                                        {
                                            // try again to write the report
                                            saveReport( reportStatement, key, entry.id );
                                        }
                                    }
                                }
                                rs.close();
                            }
                        }
                        // Covers positive and negative page numbers. An existing row is updated;
                        // otherwise a new row is inserted.
                        if( pageIndex != 0 )
                        {
                            // all pages except the master page
                            checkPageStatement.setInt( 1, entry.id );
                            checkPageStatement.setInt( 2, pageIndex );
                            ResultSet rs1 = checkPageStatement.executeQuery();
                            if( rs1.next() )
                            {
                                indexDataStatement.setBinaryStream( 1, new ByteArrayInputStream( data ), data.length );
                                indexDataStatement.setInt( 2, entry.id );
                                indexDataStatement.setInt( 3, pageIndex );
                                try
                                {
                                    // A row count other than 1 is only logged. An SQLException
                                    // instead deletes the row and inserts the data again through
                                    // indexStatement.
                                    final int rowCount = indexDataStatement.executeUpdate();
                                    if( rowCount != 1 )
                                    {
                                        if( BaseUtils.isError() )
                                        {
                                            BaseUtils.error( "[DBWriter] update page write " + rowCount + " rows." );
                                        }
                                    }
                                }
                                catch( SQLException e )
                                {
                                    if( BaseUtils.isDebug() )
                                    {
                                        BaseUtils.debug( e );
                                    }
                                    Statement stmt = connection.createStatement();
                                    // The statement is built from two ints, entry.id and
                                    // pageIndex.
                                    stmt.execute( "DELETE FROM CCDATA WHERE ID=" + entry.id + " AND PAGE=" + pageIndex );
                                    stmt.close();

                                    indexStatement.setInt( 1, entry.id );
                                    indexStatement.setInt( 2, pageIndex );
                                    indexStatement.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                                    indexStatement.execute();
                                }
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( "[DBWriter] save again page" + pageIndex + "  length" + data.length + "  id:" + entry.id );
                                }
                            }
                            else
                            {
                                indexStatement.setInt( 1, entry.id );
                                indexStatement.setInt( 2, pageIndex );
                                indexStatement.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                                indexStatement.execute();
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length + "  id:" + entry.id );
                                }
                            }
                            rs1.close();
                            // After every page, the header gets the current time, the entry's
                            // state, dataSize and schedule.
                            updateReport( entry.getState(), reportUpdateStatement );
                            // The entry in the store keeps the largest page numbers seen, and this
                            // writer's entry copies them. Example: pageIndex 5 with positivePages
                            // 3 raises it to 5. pageIndex -2 with negativePages 0 gives 2 > 0, so
                            // it becomes 2. A positive index never raises negativePages, because
                            // -5 is below any count of zero or more.
                            CacheEntry hmEntry = store.findEntry( key );
                            if( hmEntry != null )
                            {
                                if( hmEntry.positivePages < pageIndex )
                                {
                                    hmEntry.positivePages = pageIndex;
                                    entry.positivePages = hmEntry.positivePages;
                                }
                                if( hmEntry.negativePages < -pageIndex )
                                {
                                    hmEntry.negativePages = -pageIndex;
                                    entry.negativePages = hmEntry.negativePages;
                                }
                            }
                        }
                        // Master page only
                        if( pageIndex == 0 && data != null )
                        {
                            // Page 0 is inserted without checking for an existing row, unlike the
                            // other pages.
                            indexStatement.setInt( 1, entry.id );
                            indexStatement.setInt( 2, pageIndex );
                            indexStatement.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                            indexStatement.execute();
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length + "  id:" + entry.id );
                            }
                            // wait until no other writer is still saving pages of this report
                            for( int i = 0; i < writers.size(); i++ )
                            {
                                DbWriter writer = (DbWriter)writers.get( i );
                                CacheEntry writerEntry = writer.entry;

                                while( writer != this && writerEntry != null && writerEntry.getKey().equals( key ) )
                                {
                                    try
                                    {
                                        Thread.sleep( 10 );
                                    }
                                    catch( InterruptedException e )
                                    {
                                        // An interrupt ends the thread; the finally still lowers
                                        // the delete counter.
                                        return;
                                    }
                                    writerEntry = writer.entry;
                                }
                            }
                            // The header is updated after the wait, so its state and size reflect
                            // every page written before page 0 completes.
                            updateReport( entry.getState(), reportUpdateStatement );

                            entry.stored = true;
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "[DBWriter] Finish written to store  id:" + entry.id );
                            }

                            // Falls back to this writer's own entry when the store no longer holds
                            // one for the key.
                            CacheEntry hmEntry = store.findEntry( key );
                            if( hmEntry == null )
                            {
                                hmEntry = entry;
                            }

                            // An entry that is already finished keeps its values. Otherwise state
                            // 2 is set first, then the page counts and data size are copied from
                            // this writer's entry.
                            if( !hmEntry.isFinished() )
                            {
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( "[DBWriter ]set Entry rp:" + entry.positivePages + "  ps:" + entry.dataSize );
                                }

                                //signal that we are done
                                hmEntry.setState( 2 );

                                //update page counting and other values
                                hmEntry.positivePages = entry.positivePages;
                                hmEntry.negativePages = entry.negativePages;
                                hmEntry.dataSize = entry.dataSize;
                            }
                        }
                        // Resets the fields that loadPage and the other writers' wait loops read,
                        // marking this writer idle.
                        state = -2;
                        entry = null;
                        currentWrite = null;
                    }
                    finally
                    {
                        // Runs even when the write throws, so the counter cannot stay raised.
                        synchronized( DbCache.deleteLock )
                        {
                            DbCache.activeDeleteCount--;
                            DbCache.deleteLock.notifyAll();
                        }
                    }
                }

            }
            catch( Throwable e )
            {
                // Each close has its own try, so one failing close does not skip the rest.
                try
                {
                    BaseUtils.printStackTrace( e );
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
                try
                {
                    reportStatement.close();
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
                try
                {
                    reportUpdateStatement.close();
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
                try
                {
                    indexStatement.close();
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
                try
                {
                    indexDataStatement.close();
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
                try
                {
                    scheduleStatement.close();
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
                try
                {
                    connection.close();
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
                // Nulling both makes the next pass of the outer loop open a new connection and
                // prepare every statement again.
                connection = null;
                reportStatement = null;
                try
                {
                    // Marks the entry of the failed write as stored. A null entry throws here and
                    // is swallowed by the inner catch.
                    entry.stored = true;
                }
                catch( Throwable e1 )
                {
                    // nichts tun
                }
            }
        }
    }

    /**
     * Updates the schedule information.
     * 
     * @param entry the cache entry
     * @throws SQLException trif die DB schief geht
     */
    void updateSchedule( CacheEntry entry ) throws SQLException
    {
        // keep the schedule of the entry currently being written in sync
        if( this.entry != null && this.entry.getKey().equals( entry.getKey() ) )
        {
            this.entry.schedule = entry.schedule;
        }
        // Binds the current time, the schedule and the id. The statement runs on this writer's
        // connection, so run must already have prepared it.
        scheduleStatement.setTimestamp( 1, new Timestamp( System.currentTimeMillis() ) );
        scheduleStatement.setInt( 2, entry.schedule );

        scheduleStatement.setInt( 3, entry.id );

        // A count other than 1, such as 0 when the header row does not exist yet, is only logged.
        final int rowCount = scheduleStatement.executeUpdate();
        if( rowCount != 1 )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "[DBWriter] updateSchedule write " + rowCount + " rows." );
            }
        }
    }

    /**
     * Binds the header columns in the order of the insert statement. State, schedule and the
     * locked flag come from the field entry, so that field must hold the current write's entry.
     * DATASIZE starts at 0 until updateReport sets it.
     */
    private void saveReport( PreparedStatement statement, ReportCacheKey key, int id ) throws SQLException
    {
        // The key's hash is stored as HASHCODE, and VGEN is cast to int.
        statement.setInt( 1, key.hashCode() );
        statement.setBytes( 2, toBytes( key.getReport() ) );
        statement.setInt( 3, entry.getState() );
        statement.setInt( 4, 0 );
        statement.setInt( 5, (int)key.getVGen() );
        // A format longer than 255 characters is only warned about; it is still written in full.
        if( key.getFormat().length() > 255 )
        {
            if( BaseUtils.isWarn() )
            {
                BaseUtils.warning( "[DBCache] the export format contains more than 255 letters" );
            }
        }
        byte[] format = toBytes( key.getFormat() );
        if( format == null || format.length == 0 )
        {
            format = defaultFormat;
        }
        statement.setBytes( 6, format );
        statement.setInt( 7, entry.schedule );
        statement.setBytes( 8, toBytes( key.getParameter() ) );
        statement.setTimestamp( 9, new Timestamp( System.currentTimeMillis() ) );
        statement.setInt( 10, id );
        // The locked flag is stored as 1 or 0.
        if( entry.locked )
        {
            statement.setInt( 11, 1 );
        }
        else
        {
            statement.setInt( 11, 0 );
        }

        // A row count other than 1 is only logged; SQLExceptions go to the caller, which retries
        // once.
        int rowCount = statement.executeUpdate();
        if( rowCount != 1 )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "[DBWriter] saveReport write " + rowCount + " rows." );
            }
        }

    }

    /**
     * Updates saved report entry on database.
     */
    private void updateReport( int reportStatus, PreparedStatement reportUpdateStatement ) throws SQLException
    {

        // update the status
        reportUpdateStatement.setTimestamp( 1, new Timestamp( System.currentTimeMillis() ) );
        // Data size, schedule and id come from the field entry; only the status is passed in.
        reportUpdateStatement.setInt( 2, reportStatus );
        reportUpdateStatement.setInt( 3, entry.dataSize );
        reportUpdateStatement.setInt( 4, entry.schedule );
        reportUpdateStatement.setInt( 5, entry.id );

        final int rowCount = reportUpdateStatement.executeUpdate();
        if( rowCount != 1 )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "[DBWriter] updateReport write " + rowCount + " rows." );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] loadPage( ReportCacheKey key, int pageNumber )
    {
        // Lookup order: pages still queued, then writes that writers hold in progress, then the
        // database. Both in-memory checks run under the write-queue monitor.
        synchronized( writeQueue )
        {
            final byte[] dataEntry = writeQueue.findPage( key, pageNumber );
            if( dataEntry != null )
            {
                return dataEntry;
            }

            // ein DBWriter speichert evtl. noch einen Entry
            for( int i = 0; i < writers.size(); i++ )
            {
                final CacheManager writer = writers.get( i );
                // A write in progress matches only on the same page index and an equal key.
                WriteQueue.QueuedWrite currentWrite = writer.getCurrentWrite();
                if( currentWrite != null && currentWrite.getIndex() == pageNumber && currentWrite.getEntry().getKey().equals( key ) )
                {
                    return currentWrite.getData();
                }
            }
        }

        ResultSet rs = null;
        try
        {
            // Opens a connection and statement if none exist yet, sharing the connection field
            // with run. Any exception, including a failed open, is caught below and yields null.
            if( connection == null || readPageStatement == null )
            {
                connection = store.openConnection();
                readPageStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
                try
                {
                    readPageStatement.setQueryTimeout( 5000 );
                }
                catch( SQLException e )
                {
                    // can be ignored, if no timeout is supported
                }
            }

            // The id comes from the store's entry for the key, not from the caller.
            CacheEntry hmEntry = store.findEntry( key );

            // nothing found or still preparing?
            if( hmEntry == null || hmEntry.id == -1 )
            {
                return null;
            }

            // Setting parameters and executing must not interleave with another caller using the
            // same statement.
            synchronized( readPageStatement )
            {
                readPageStatement.setInt( 1, hmEntry.id );
                readPageStatement.setInt( 2, pageNumber );
                rs = readPageStatement.executeQuery();

                if( rs.next() )
                {
                    InputStream in = rs.getBinaryStream( 1 );
                    try
                    {
                        // Reads the whole blob into a byte array; the stream is closed in the
                        // finally.
                        return IOFunctions.readBytes( in );
                    }
                    finally
                    {
                        in.close();
                    }
                }
                return null;
            }
        }
        catch( Exception e )
        {
            // Errors are printed, and the method returns null.
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            try
            {
                // rs is null when the method returns before the query; the resulting exception is
                // ignored.
                rs.close();
            }
            catch( Throwable e )
            {
                // ignore
            }
        }
        return null;
    }

    @Override
    int getPageLimit( ReportCacheKey key )
    {
        // Returns a newly allocated id from the store; the key is not used.
        return store.allocateId();
    }

    @Override
    CacheEntry loadEntry( ReportCacheKey key, boolean dataOnly ) throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DBWriter] CacheEntry from store" );
        }

        // first check the current memory cache
        CacheEntry entry = findInMemory( key );
        if( entry != null )
        {
            return entry;
        }

        // query the cache store for the entry
        CacheEntry restoredEntry = null;
        DbCache.StoredEntry queryResult = store.queryEntry( key );
        // For a data-only request that found nothing, the lookup is retried with key.create(true),
        // unless the key already requests a schedule in process.
        if( dataOnly && queryResult == null && !key.isRequestScheduleInProcessReport() )
        {
            ReportCacheKey scheduleKey = key.create( true );
            queryResult = store.queryEntry( scheduleKey );
        }

        if( queryResult != null )
        {
            // The restored entry keeps the caller's key even when the row was found under the
            // schedule key.
            restoredEntry = new CacheEntry( key );
            restoredEntry.id = queryResult.id;
            restoredEntry.setState( queryResult.finishState );
            restoredEntry.stored = true;
            // Locked only if the row is locked and its time is later than the store's lock
            // threshold.
            restoredEntry.locked = queryResult.locked && store.getLockThreshold() < queryResult.time;

            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DBWriter]restoreCacheEntry id:" + queryResult.id + "  savesPages:" + queryResult.positivePages );
            }

            restoredEntry.dataSize = queryResult.dataSize;
            restoredEntry.positivePages = queryResult.positivePages;
            restoredEntry.negativePages = queryResult.negativePages;
            restoredEntry.schedule = queryResult.schedule;
            restoredEntry.setEngine( null );
            restoredEntry.setTime( queryResult.time );
            // Schedule value 2 records the schedule variant of the key as the original key.
            if( restoredEntry.schedule == 2 )
            {
                restoredEntry.setOriginalKey( key.create( true ) );
            }

            // register placeholder pages so that the page counts match the stored entry
            EntryPageList list = new EntryPageList( restoredEntry );
            for( int i = 1; i <= queryResult.positivePages; i++ )
            {
                list.addPositivePage( Cache.PLACEHOLDER_DATA );
            }
            for( int i = 1; i <= queryResult.negativePages; i++ )
            {
                list.addNegativePage( Cache.PLACEHOLDER_DATA );
            }

            restoredEntry.setPageList( list );
        }
        return restoredEntry;
    }

    /**
     * Closes the connection if the writer is garbage collected with one still open; errors are
     * ignored.
     */
    @Override
    protected void finalize()
    {
        if( connection != null )
        {
            try
            {
                connection.close();
            }
            catch( SQLException e )
            {
                //ignore can't do a thing here
            }
        }
    }

    @Override
    WriteQueue.QueuedWrite getCurrentWrite()
    {
        return currentWrite;
    }

    /**
     * Keys are held weakly, so a lock entry is removed once its key is no longer referenced
     * elsewhere. Lookup uses equals, so equal keys share one lock.
     */
    private static final WeakHashMap<ReportCacheKey, Object> keyLocks = new WeakHashMap<ReportCacheKey, Object>();

    /**
     * Looking up and creating the lock happen under the map's monitor, so concurrent callers with
     * equal keys get the same object while the entry exists.
     */
    private static Object getKeyLock( ReportCacheKey key )
    {
        synchronized( keyLocks )
        {
            Object lock = keyLocks.get( key );
            if( lock != null )
            {
                return lock;
            }
            lock = new Object();
            keyLocks.put( key, lock );
            return lock;
        }

    }
}
