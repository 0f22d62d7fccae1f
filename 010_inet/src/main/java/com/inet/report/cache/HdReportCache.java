package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportTask;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Disk-backed report cache. Entries are recorded in one index.idx per key directory, pages are
 * stored as cache<id>... files beside it, and a __sharedHDCacheLock__ file in that directory
 * serves as a lock shared with other processes.
 */
class HdReportCache extends CacheBase
{

    /**
     * Serializes deleteReport so that two deletes never rewrite the same index file at the same
     * time.
     */
    final static Object DELETE_LOCK = new Object();

    /**
     * Set to false if initialize fails; isValid reports it.
     */
    private boolean valid = true;
    
    //Count the pending deletes.
    //Synchronized on DELETE_LOCK
    static int pendingDeletes;

    /**
     * Initialization errors are logged and not thrown; callers must check isValid.
     */
    HdReportCache() {
        try {
            initialize();
        } catch( ReportException e ) {
            valid = false;
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Creates the root directory if needed, checks the store version, loads the stored entries and starts the threads.
     *
     * @throws ReportException
     *             if the root directory cannot be created or the store cannot be checked
     */
    void initialize() throws ReportException 
    {
        String sRootDirectory = CachePaths.rootDirectory.get();
        File rootDirectory = new File( sRootDirectory );
  
        boolean rootExists = rootDirectory.exists();
        if( !rootExists ) {
            rootDirectory.mkdirs();
            rootExists = rootDirectory.exists();
            //something went wrong. Direcotry cannot be created.
            if( !rootExists ) {
                Object[] params = { sRootDirectory };
                throw ReportExceptionFactory.createReportException( ErrorCode.rootdir, params );
            }
        }

        // Always true here, so purgeInvalidEntries also drops unfinished entries (when locking is
        // off) and finished entries with a wrong page count.
        boolean isFirstRun = true;
        try 
        {
            checkStoreVersion();
        } catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }

        // Loads all index entries into the in-memory map and deletes the invalid ones before any
        // thread starts.
        CacheEntry[] expiredEntries = purgeInvalidEntries( isFirstRun );

        //dont count fresh imported reports.
        for( CacheEntry expiredEntry : expiredEntries )
            {
            // Imported entries start as not stored; this also writes false into their index
            // records.
            setEntryFlag( expiredEntry, false );
            }

        //start cleanupthread for hdcache.
        try {
            // Without a positive timeout nothing expires, so no cleanup thread is started. An
            // existing thread is reused.
            if( CacheSettings.getCacheTimeout() > 0 && cleanupThread == null ) {
                cleanupThread = new CleanupThread( this );
                cleanupThread.start();
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }

        monitorThread = new MonitorThread( this );
        monitorThread.start();
    }

    /** {@inheritDoc} */
    @Override
    public ReportCacheKey getKey( Properties parameter, PropertiesChecker checker, EngineFactory mgr, Object resource ) throws ReportException
    {
        ReportCacheKey key = createKey( parameter, checker, mgr, resource );
        // The per-key lock lets only one thread start an engine for a key; the others wait and
        // then find it existing.
        Object lock = ReportCacheKey.acquireLock( key );
        try 
        {
            synchronized( lock )
            { //make sure only one thread per key
                if( exists( key ) )
                {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache] GetKey: Found Key in store" );
                    }
                } else {
                    //no there, therefor create a writer:
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache] GetKey: Start Engine" );
                    }

                    // Called while holding the key lock, so concurrent callers for the same key do
                    // not start duplicate engines.
                    startEngine( key, parameter, checker, mgr, resource );

                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache] GetKey: Engine started" );
                    }
                }
            }
        } finally 
        {
            // Released in finally so a failing startEngine does not leave the key lock held.
            ReportCacheKey.releaseLock( key );
        }
        return key;
    }

    /** {@inheritDoc} */
    @Override
    void setEntryFlag( CacheEntry entry, boolean value )
    {
        try 
        {
            lockKey( entry.getCacheKey() );
            // The lock file guards against other processes and the key monitor guards against
            // other threads; both are held while the index is rewritten in place.
            synchronized( CachePaths.getKeyLock( entry.getCacheKey() ) )
            {
                RandomAccessFile raf = new RandomAccessFile( CachePaths.getIndexFile( entry.getCacheKey() ), "rw" );
                while( raf.getFilePointer() < raf.length() )
                {
                    // Each index record starts with an int length that counts its own id field but
                    // not the length int; the id is read next, so skipping len - 8 below lands on
                    // the next record's length.
                    int len = raf.readInt();
                    int id = raf.readInt();
                    if( id == entry.id )
                    {   
                        // Skips the long time field so the write below overwrites the stored flag,
                        // which follows it directly in the record.
                        raf.readLong();
                        // set value only here.
                        raf.writeBoolean( value );
                        raf.close();

                        entry.stored = value;

                        // Early return inside the synchronized block, so the key lock file is
                        // released here as well as after the loop.
                        unlockKey( entry.getCacheKey() );
                        return;
                    }
                    // The length and id ints (8 bytes) are already consumed, so this moves to the
                    // start of the next record.
                    raf.skipBytes( len - 8 );
                }

                raf.close();
            }       
            unlockKey( entry.getCacheKey() );
        } catch( Exception e ) 
        {
            unlockKey( entry.getCacheKey() );
            BaseUtils.printStackTrace( e );
        }
    }

    void lockKey( ReportCacheKey key ) {
        try {
            setLock( key, true );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    void unlockKey( ReportCacheKey key ) {
        try {
            setLock( key, false );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    void lockFile( String file ) {
        try {
            setLockFile( file, true );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    void unlockFile( String file ) {
        try {
            setLockFile( file, false );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean exists( ReportCacheKey key )
    {
        if( findEntry( key ) != null )
        {
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public ReportCacheKey[] getReports()
    {
        // Result is the union of the in-memory keys and the keys parsed from all index files, with
        // no duplicates.
        ObjectList<ReportCacheKey> keyList = new ObjectList<>();

        //collect the keys of the known entries
        Iterator<ReportCacheKey> it = getEntryIterator();
        while( it.hasNext() )
            keyList.addElement( it.next() );

        //parse cache directories for available caches
        CacheEntry[] indexEntries = getIndexEntries( null );
        scanIndexEntries: for( int i = 0; i < indexEntries.length; i++ )
        {
            CacheEntry indexEntry = indexEntries[i];
            ReportCacheKey newKey = indexEntries[i].getCacheKey();

            //check, if the 'new' key already exists and is newer than the file
            for( int j = 0; j < keyList.size(); j++ )
            {
                // Assumes every key in the list has an entry; a key missing from the map would
                // make oldEntry null at the time comparison.
                CacheEntry oldEntry = findEntry( keyList.getObjectAt( j ) );
                if( keyList.elementAt( j ).equals( indexEntries[i].getCacheKey() ) )
                {
                    // When times are equal, the index data wins and replaces the in-memory entry.
                    if( indexEntry.getTime() >= oldEntry.getTime() )
                    { // this key is newer than the existing
                      // update the entry with the values from the
                      // directories
                        putEntry( newKey, indexEntry );
                    }
                    // The key is already listed, so it is not appended again.
                    continue scanIndexEntries;
                }
            }

            //add the new, from file parsed key to the list of available keys
            keyList.addElement( newKey );
        }

        //convert the list of known keys into a key array
        ReportCacheKey[] keys = new ReportCacheKey[keyList.size()];

        for( int i = 0; i < keys.length; i++ )
        {
            keys[i] = keyList.elementAt( i );
        }

        return keys;

    }

    /**
     * Get the entries from the index files taking only those into account that match the {@code reportName}.
     * 
     * @param reportName
     *            the report name to match or null for all entries
     * @return array with cache entries
     */
    private CacheEntry[] getIndexEntries( String reportName )
    {
        //load existing cache entries from index files
        //if corresponding key objects are not found create
        ObjectList<CacheEntry> entryList = new ObjectList<>();

        Vector<String> indexFiles = getIndexFiles(); //get all index files from store
        for( int i = 0; i < indexFiles.size(); i++ )
        {
            try {
                String indexFile = indexFiles.get( i ).toString(); //the index File

                File indexFileParent = new File( indexFile );
                String parentFilePath = indexFileParent.getParent();
                // Lock file sits in the same directory as the index file, matching the path used
                // by setLock for the key.
                String fileLock = parentFilePath + '/' + "__sharedHDCacheLock__";                  

                //shared lock against other processes using the same cache directory.
                lockFile( fileLock );
                try 
                {
                    synchronized( CachePaths.getFileLock( indexFile ) )
                    {
                        RandomAccessFile raf = new RandomAccessFile( indexFile, "r" );
                        try
                        {
                            while( raf.getFilePointer() < raf.length() )
                            {
                                // readIndexEntry advances raf past the whole record, so the loop
                                // walks the file one record at a time.
                                IndexEntry indexEntry = CachePaths.readIndexEntry( raf );

                                if( reportName != null && !reportName.equalsIgnoreCase( indexEntry.reportName ) )
                                {
                                    continue;// skip not matching entries
                                }
                                ReportCacheKey key = new ReportCacheKey( indexEntry.reportName, indexEntry.parameters, indexEntry.locale, indexEntry.paramHash );

                                // Entries already in memory are kept as they are; only unknown
                                // keys are built from the index record.
                                CacheEntry entry = getEntry( key );
                                if( entry == null )
                                {
                                    entry = new CacheEntry( key );
                                    entry.id = indexEntry.id;
                                    // Here time is compared as an expiry point: an entry whose
                                    // time is not in the future is never marked stored.
                                    boolean isExpired = currentTime() >= indexEntry.time;
                                    entry.stored = indexEntry.stored && !isExpired;
                                    entry.setState( indexEntry.state );
                                    entry.dataOffset = indexEntry.dataOffset;
                                    entry.dataLength = indexEntry.dataLength;
                                    // Marks the entry as loaded from disk, as opposed to one
                                    // created by a running engine.
                                    entry.fromIndex = true;
                                    entry.pageCount = indexEntry.pageCount;
                                    entry.setTime( indexEntry.time );

                                    putEntry( key, entry );
                                }
                                entryList.addElement( entry );
                            }
                        } catch( Throwable t ) 
                        {    
                            //index file reading failed. Have to recreate this directory. 
                            raf.close();
                            // A record that cannot be parsed makes the whole directory unusable,
                            // so the directory and all its page files are removed.
                            deleteCorruptIndex( indexFile );
                            BaseUtils.error( t );
                        } finally 
                        {
                            raf.close();
                        }
                    }
                } finally 
                {
                    unlockFile( fileLock );
                }
            } catch( Throwable e ) 
            {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Error in HDCache.getIndexFileInformation()" );
                }
                BaseUtils.printStackTrace( e );
            }
        }

        //convert list of cache entries to array
        CacheEntry[] entryArray = new CacheEntry[entryList.size()];
        for( int i = 0; i < entryArray.length; i++ )
        {
            entryArray[i] = entryList.elementAt( i );
        }

        return entryArray;
    }

    /**
     * Deletes a corrupt index file together with the other files of its directory and the directory itself.
     *
     * @param indexFile
     *            the index file
     */
    private static void deleteCorruptIndex( String indexFile )
    {
        // index.delete() succeeds even when the directory is not empty; the directory itself is
        // deleted last, once its files are gone.
        File index = new File( indexFile );
        //delete will fail if something is in this directory..
        BaseUtils.error( "Corrupt index file " + indexFile + " delete:" + index.delete() );
        File directory = index.getParentFile();
        // listFiles returns null if the directory no longer exists, and the loop would then throw.
        File[] files = index.getParentFile().listFiles();
        for( File file : files )
        {
            // The held lock file is kept; unlockFile removes it.
            if( !file.getName().equals( "__sharedHDCacheLock__" ) )
            {
                file.delete();
            }
        }
        directory.delete();
    }

    /** {@inheritDoc} */
    @Override
    void deleteReportFiles( String reportName )
    {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDCache]Enter deleteReportFromStore Report: " + reportName );
        }
        Vector<String> indexFiles = getIndexFiles(); //get all index files from store
        for( int i = 0; i < indexFiles.size(); i++ )
        {
            // Runs for every index file, because a report name can appear in any key directory.
            deleteReportFromIndex( indexFiles.get( i ).toString(), reportName ); //the index File
        }
    }

    /**
     * Removes the not stored entries of the report from the index file and deletes their pages.
     *
     * @param indexFile
     *            the index file
     * @param reportName
     *            the report name
     */
    private void deleteReportFromIndex( String indexFile, String reportName )
    {

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDCache]Enter deleteReportFromStore indexFile: " + indexFile + "\n" );
        }
        File indexFileParent = new File( indexFile );
        String parentFilePath = indexFileParent.getParent();
        String fileLock = parentFilePath + '/' + "__sharedHDCacheLock__";

        lockFile( fileLock );

        try 
        {
            synchronized( CachePaths.getFileLock( indexFile ) )
            {
                try 
                {
                    RandomAccessFile raf = new RandomAccessFile( new File( indexFile ), "r" );

                    //an empty index file is removed together with its directory.
                    if( raf.length() == 0 ) {
                        raf.close();
                        raf = null;
                        new File( indexFile ).delete();
                        new File( indexFile ).getParentFile().delete();
                    }

                    while( raf != null && raf.getFilePointer() < raf.length() )
                    {
                        IndexEntry indexEntry = CachePaths.readIndexEntry( raf );
                        // Only entries not marked stored are removed; stored entries of the same
                        // report are kept.
                        if( !indexEntry.stored && reportName.equalsIgnoreCase( indexEntry.reportName ) )
                        {
                            // After readIndexEntry the pointer is at the end of the current
                            // record; headerLength is taken as the record's full size, so the
                            // record starts at raf_pos - headerLength. Example: raf_pos 300,
                            // headerLength 120 gives a top half of 180 bytes and skips 120 bytes.
                            int raf_pos = (int) raf.getFilePointer();

                            int header_pos = indexEntry.headerLength;

                            int bottomHalfLength = (int) ( raf.length() - raf_pos );

                            //the bottomHalf contains all the entries beneath the current entry.
                            byte[] bottomHalf = new byte[bottomHalfLength];

                            //the topHalf contains all the entries before the current entry.
                            //the lenght of the toHalf, is equal to the end of the current entry: raf_pos, minus the header length of this entry

                            byte[] topHalf = new byte[(int) raf_pos - header_pos];

                            //set the index to the start index of the index file
                            raf.seek( 0 );

                            // Assumes read fills the buffer completely in one call.
                            raf.read( topHalf, 0, topHalf.length );

                            //skip the current entry
                            raf.skipBytes( header_pos );

                            raf.read( bottomHalf, 0, bottomHalf.length );

                            raf.close();

                            raf = null;

                            File oldIndex = null;
                            //first delete the old IndexFile, a new will be written.

                            oldIndex = new File( indexFile );
                            // The index is recreated from its two halves, leaving out the current
                            // record. If no bytes remain, no file is written.
                            if( !oldIndex.delete() && BaseUtils.isDebug() ) {
                                BaseUtils.debug( "[HDCache] deleting indexfile failed. " );
                            }

                            //write the topHalf and the bottomHalf in the index Entry.
                            //write all except the current entry to this file
                            boolean hasToWrite = ( topHalf != null && topHalf.length > 0 ) || ( bottomHalf != null && bottomHalf.length > 0 );

                            if( hasToWrite )
                            {
                                File storeFile = new File( indexFile );
                                FileOutputStream fos = new FileOutputStream( storeFile );
                                fos.write( topHalf );
                                fos.write( bottomHalf );
                                fos.flush();
                                fos.close();
                            }

                            //now delete the pages of this cache.
                            File directory = new File( parentFilePath );
                            String[] contains = directory.list();
                            for( int j = 0; j < contains.length; j++ )
                            {
                                // The trailing underscore keeps id 1 from matching cache10..., cache11...
                                if( contains[j].startsWith( "cache" + indexEntry.id + "_" ) )
                                {
                                    if( !new File( oldIndex.getParent() + "/" + contains[j] ).delete() )
                                    {
                                        //cannot delete a file where no file exists. but it could be possible to occur.
                                        if( BaseUtils.isDebug() ) {
                                            BaseUtils.debug( "[HDCache] deleting failed: " + parentFilePath + "/" + contains[j] + "\n File not yet written to srore." );
                                        }
                                    }
                                }
                            }

                            //at least try to delete the directory. if there are no files in there.
                            File cacheDir = new File( parentFilePath );
                            // The inner else is reached only when debug is off, so the failure
                            // message is never printed.
                            if( cacheDir.list().length == 0 && cacheDir.delete() )
                            {
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( "[HDCache] delete directory: " + parentFilePath );
                                } else if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( "[HDCache] delete directory failed: " + parentFilePath );
                                }
                            }

                            // The file was rewritten, so it is reopened from position 0 and the
                            // scan starts again on the shorter index. If no bytes remained the
                            // file does not exist and this throws, which lands in the catch below.
                            raf = new RandomAccessFile( new File( indexFile ), "r" );
                        }
                    }

                    if( raf != null )
                    {
                        raf.close();
                    }

                } catch( Exception e ) 
                {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache]Error in HDCache.deleteReportFromStore() IndexFile exists : " + new File( indexFile ).exists() + "  -  " + indexFile );
                    }
                    BaseUtils.printStackTrace( e );
                }
            }
        } finally 
        {
            unlockFile( fileLock );
        }
    }

    /**
     * Searches the index file of the key's directory for the entry matching the key.
     *
     * @param loadingKey
     *            the key to search
     * @return the matching index entry or null
     */
    IndexEntry findIndexEntry( ReportCacheKey loadingKey )
    {
        // The key directory is resolved separately for the index path and the lock path; both must
        // name the same directory.
        String indexFilePath = CachePaths.getKeyDirectory( loadingKey ) + '/' + "index.idx";
        String dirPath = CachePaths.getKeyDirectory( loadingKey ) + '/' + "__sharedHDCacheLock__";

        File indexFile = new File( indexFilePath );

        if( !indexFile.exists() )
        {
            return null;
        }

        lockFile( dirPath );

        try 
        {
            synchronized( CachePaths.getFileLock( indexFilePath ) )
            {
                RandomAccessFile raf = new RandomAccessFile( indexFilePath, "r" );

                while( raf.getFilePointer() < raf.length() )
                {
                    IndexEntry indexEntry = CachePaths.readIndexEntry( raf );
                    // Returns the first matching record. The file is only read, never changed.
                    if( loadingKey.matches( indexEntry.reportName, indexEntry.locale, indexEntry.parameters, indexEntry.paramHash ) )
                    {
                        raf.close();
                        return indexEntry;
                    }
                }

                raf.close();

            }
        } catch( Throwable e ) 
        {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDCache] Error in HDCache.getIndexFileInformation()" );
            }
            BaseUtils.printStackTrace( e );
        } finally 
        {
            unlockFile( dirPath );
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    void deleteReport( CacheEntry entry, boolean deleteWhyActive )
    {
        try {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDCache] Enter deleteReport" );
            }
            
            // A loop that retries every 300 ms until the entry is no longer stored, unless
            // deletion is forced.
            while( true )
            {
                //a stored entry is only deleted if forced, else wait until it is no longer stored
                if( deleteWhyActive || !entry.stored )
                {
                    // For a non-forced delete the running task is stopped first, with one second
                    // for it to end, because its entry cannot be locked.
                    if (!deleteWhyActive){
                        //can not lock jobs cacheEntrys but stopping is enough 
                        ReportTask task = entry.getTask();
                        if (null!= task){
                            task.stop("HDCache.deleteReport");
                            try
                            {
                                Thread.sleep( 1000);
                            }
                            catch (InterruptedException ignored)
                            {
                                //can be ignored
                            }
                        }
                    } 

                    ReportCacheKey key = entry.getCacheKey();
                    //The synchronized (DELETE_LOCK) prevents this delete being called twice concurrently.
                    //Otherwise two deletes could get one pass this point and they would be deleted without moving the remaining entries down in the index
                    synchronized (DELETE_LOCK)
                    {
                        //As soon as pendingDeletes is bigger than 0 this start of the methos to wait till it is back to 0
                        while (pendingDeletes > 0 )
                        {
                            // wait releases DELETE_LOCK while waiting and rechecks every second.
                            DELETE_LOCK.wait(1000);
                        }

                        lockKey( key ); //lock will function as a normal lock. all entries will be trated the same
                        try 
                        {
                            // The id is captured before the index is touched; the record is found
                            // by id, not by key.
                            int entryId = entry.id;

                            synchronized( CachePaths.getKeyLock( entry.getCacheKey() ) )
                            {
                                if( !deleteWhyActive )
                                {
                                    // Removes the key from the in-memory index; a forced delete is
                                    // followed by removeKeyFromIndex in purgeInvalidEntries.
                                    removeKeyFromIndex( key );
                                }
                                File indexFile = CachePaths.getIndexFile( key );
                                if( indexFile.exists() )
                                {
                                    // Read data to delete from index 
                                    // open other file for read
                                    RandomAccessFile raf = new RandomAccessFile( indexFile, "rw" );
                                    String parentDirectory = CachePaths.getKeyDirectory( key );
                                    while( raf.getFilePointer() < raf.length() )
                                    {
                                        // This is the byte offset where the current record starts,
                                        // so it is the size of the top half.
                                        int entrySize = (int)raf.getFilePointer();
                                        int len = raf.readInt();
                                        int id = raf.readInt();
                                        if( id == entryId )
                                        {
                                            // Check if can be deleted
                                            raf.readLong(); // time
                                            boolean stored = raf.readBoolean();

                                            // The stored flag is read again from disk because
                                            // another process may have set it since the in-memory
                                            // check.
                                            if( !deleteWhyActive && stored == true )
                                            {
                                                raf.close();
                                                return;// can not delete a stored and inactive one.
                                            }

                                            // Delete entry

                                            byte[] topHalf = new byte[entrySize];
                                            // Here len is treated as the full record size.
                                            // Example: a 500-byte file, a record at 200 with len
                                            // 120 keeps 200 top bytes and 180 bottom bytes.
                                            byte[] bottomHalf = new byte[(int)raf.length() - entrySize - len];

                                            // first reading all the bytes of the indexfile:

                                            raf.seek( 0 );
                                            raf.read( topHalf, 0, topHalf.length );
                                            raf.skipBytes( len );
                                            raf.read( bottomHalf, 0, bottomHalf.length );
                                            raf.close();

                                            // close the index File:
                                            raf = null;

                                            // first delete the old IndexFile, a new will be written.
                                            if( !indexFile.delete() && BaseUtils.isDebug() ) {
                                                BaseUtils.debug( "[HDCache] deleting index file failed." );
                                            }

                                            if( BaseUtils.isDebug() ) {
                                                BaseUtils.debug( "[HDCache] delete IndexFile" );
                                            }

                                            if( topHalf.length > 0 || bottomHalf.length > 0 )
                                            {
                                                FileOutputStream fos = new FileOutputStream( indexFile );
                                                fos.write( topHalf );
                                                fos.write( bottomHalf );
                                                fos.flush();
                                                fos.close();

                                            }
                                            String[] allFiles = new File( parentDirectory ).list();
                                            // The trailing underscore limits the match to this id,
                                            // unlike the bare prefix in deleteReportFromIndex.
                                            String fileCacheId = "cache" + id + "_";
                                            for( int i = 0; i < allFiles.length; i++ )
                                            {
                                                if( allFiles[i].startsWith( fileCacheId ) )
                                                {
                                                    if( !new File( parentDirectory + "/" + allFiles[i] ).delete() )
                                                    {
                                                        if( BaseUtils.isDebug() ) {
                                                            BaseUtils.debug( "[HDCache] delete failed: " + parentDirectory + "/" + allFiles[i] + "\n File maybee not written in store." );
                                                        }
                                                    } else {
                                                        if( BaseUtils.isDebug() ) {
                                                            BaseUtils.debug( "[HDCache] deleted: " + parentDirectory + "/" + allFiles[i] );
                                                        }
                                                    }
                                                }
                                            }
                                            // at least try to delete the directory. if there are no files in there.
                                            File cacheDir = new File( parentDirectory );
                                            // As in deleteReportFromIndex, the failure message is
                                            // only reached when debug is off.
                                            if( cacheDir.list().length == 0 && cacheDir.delete() )
                                            {
                                                if( BaseUtils.isDebug() ) {
                                                    BaseUtils.debug( "[HDCache] delete directory " + parentDirectory );
                                                } else if( BaseUtils.isDebug() ) {
                                                    BaseUtils.debug( "[HDCache] delete directory failed " + parentDirectory );
                                                }
                                            }
                                            break;
                                        }
                                        // skip the rest of the record
                                        raf.skipBytes( len - 8 );
                                    }

                                    // raf is non-null only when no record had the id, because the
                                    // match path nulls it before the break.
                                    if( raf != null )
                                    {
                                        raf.close();
                                        if( BaseUtils.isDebug() )
                                            BaseUtils.debug( "[HDCache] deleteReport not find: " + key );
                                    }

                                }
                            } //keyFileLock
                            // Happens even when no index record was found, so the in-memory entry
                            // is always dropped.
                            CacheRegistry.keyCache.remove( key );

                            for (int i = 0; i<CacheRegistry.handles.size(); i++){
                                CacheHandle.CacheHandleListener l = CacheRegistry.handles.get( i ).getListener();
                                // Compared by identity: only listeners holding this exact entry
                                // object are notified.
                                if (l !=null && l.getEntry()==entry){
                                    l.notifyDeleted();
                                }
                            }
                            
                            return;
                        } finally 
                        {
                            unlockKey( key );
                        }
                    }
                }
                try
                {
                    if( BaseUtils.isDebug() )
                        BaseUtils.debug( "[HDCache] wait for unlock in delete" );
                    Thread.sleep( 300 );
                }
                catch (InterruptedException e)
                {
                    //interrupted, give up
                    return;
                }
            }
        } catch( Exception e ) 
        {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDCache] Error in HDCache.deleteReport()" );
            }
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Sets or removes the shared lock file in the directory of the key.
     *
     * @param key
     *            the key
     * @param lock
     *            true to lock, false to unlock
     */
    private void setLock( ReportCacheKey key, boolean lock )
    {
        setLockFile( CachePaths.getKeyDirectory( key ) + '/' + "__sharedHDCacheLock__", lock );
    }

    /**
     * Creates or deletes a lock file shared with other processes using the same cache directory.
     * Does nothing if locking is disabled.
     *
     * @param lockFile
     *            the path of the lock file
     * @param lock
     *            true to wait until the file can be created, false to delete it
     */
    private static void setLockFile( String lockFile, boolean lock )
    {
        if( !CacheSettings.isLockingEnabled() )
        {
            return;
        }
        if( !lock )
        {
            // Unlock spins until the delete succeeds. If interrupted, deletion is left to JVM exit
            // and the interrupt flag is cleared.
            while( !new File( lockFile ).delete() )
            {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDCache] cannot delete Lockfile exists:" + new File( lockFile ).exists() );
                }
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException e )
                {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache]got an interrupt sharedUnlock" );
                    }
                    new File( lockFile ).deleteOnExit();
                    Thread.interrupted();
                    return;
                }
            }
            return;
        }
        while( true )
        {
            // Lock is acquired by creating the file atomically; an existing file means another
            // holder, so it polls every 100 ms.
            if( new File( lockFile ).exists() )
            {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDCache] " + lockFile + " exists" );
                }
                try
                {
                    Thread.sleep( 100 );
                    continue;
                }
                catch( InterruptedException e )
                {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache] got an interrupt sharedLock" );
                    }
                    // After an interrupt it returns without the lock and clears the interrupt
                    // flag; the caller still proceeds and later deletes the file.
                    Thread.interrupted();
                    return;
                }
            }
            try
            {
                // createNewFile can lose a race after the exists check; then the loop polls again.
                if( new File( lockFile ).createNewFile() )
                {
                    return;
                }
            }
            catch( IOException e )
            {
                // try again
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    final void updateStoredTime( ReportCacheKey key )
    {
        CacheEntry entry = findEntry( key );
        // Only finished entries get their time updated, and skipTimeUpdate opts an entry out.
        if( entry != null && entry.isFinished() )
        {
            if( entry.skipTimeUpdate )
            {
                return;
            }
            setReportTime( key, entry );
        }
    }

    @Override
    public void resetCacheTimeout(ReportCacheKey rck)
    {
        CacheEntry cacheEntry = findEntry(rck);
        
        if (cacheEntry != null)
        {
            // Unlike updateStoredTime, this writes the time whether or not the entry is finished.
            setReportTime( rck, cacheEntry );
        }
        
    }

    /**
     * Writes the last access time of the entry into the index file.
     *
     * @param key
     *            the key of the entry
     * @param entry
     *            the entry
     */
    private void setReportTime( final ReportCacheKey key, final CacheEntry entry )
    {
        // Captured before taking the locks, so the value written is the access time as of the
        // call.
        final long timeInit = entry.getLastAccess();
        try 
        {
            lockKey( key );
            synchronized( CachePaths.getKeyLock( key ) )
            {
                File indexFile = CachePaths.getIndexFile( key );
                if( indexFile.exists() )
                {
                    RandomAccessFile raf = new RandomAccessFile( indexFile, "rw" );
                    while( raf.getFilePointer() < raf.length() )
                    {
                        int len = raf.readInt();
                        int id = raf.readInt();
                        if( id == entry.id )
                        {   
                            // The pointer is right after the id, where the long time field starts,
                            // so this overwrites only that field.
                            raf.writeLong( timeInit );
                            break;
                        }
                        raf.skipBytes( len - 8 );
                    }
                    raf.close();
                }
            }
        } catch( Exception e ) 
        {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDCache] Error in HDCache.setReportTime()" );
            }
            BaseUtils.printStackTrace( e );
        } finally 
        {
            unlockKey( key );
        }
    }

    /**
     * Scans the cacheStore to find all valid cache entries.
     * Invalid entries will be purged (deleted) from the store.
     * 
     * @param valid
     *            true to also purge unfinished entries (if locking is disabled) and finished entries with a wrong page count
     * @return all entries read from the index files
     */
    CacheEntry[] purgeInvalidEntries( boolean valid )
    {
        //necessary to check index entries, corresponding to remote cache handles.
        CacheEntry[] indexEntries = getIndexEntries( null ); // gets only index entries if parameter is null
        for( int i = 0; i < indexEntries.length; i++ )
        { //load all remote caches
            CacheEntry indexEntry = indexEntries[i];
            boolean expired = indexEntry.isExpired( CacheSettings.getCacheTimeout() );
            boolean isLocking = CacheSettings.isLockingEnabled();
            // Without locking, an unfinished entry cannot belong to a live writer in another
            // process, so it is treated as an abandoned entry.
            boolean invalidated = expired || ( valid && !isLocking && !indexEntry.isFinished() );
            if( !invalidated && valid && indexEntry.isFinished() )
            {   // check the number of pages
                // The expected page count is dataOffset + dataLength; checkPageCount expects one
                // more file than this.
                int numPages = indexEntry.dataOffset + indexEntry.dataLength;
                invalidated = !checkPageCount( indexEntry.id, numPages, new File( CachePaths.getKeyDirectory( indexEntry.getCacheKey() ) ) );
            }

            if( invalidated )
            {
                // The stored flag is cleared first so deleteReport's reread of the record does not
                // block the delete.
                if( indexEntry.stored && !isLocking )
                {
                    setEntryFlag( indexEntry, false );
                }
                deleteReport( indexEntry, true );
                removeKeyFromIndex( indexEntry.getCacheKey() );
            }

        }
        return indexEntries;

    }

    /**
     * Parsed form of one index record, as filled by CachePaths.readIndexEntry. headerLength is the
     * record's size on disk.
     */
    static class IndexEntry
    {
        boolean stored;
        int id;
        int pageCount;
        int dataOffset;
        int dataLength;
        int state;
        int headerLength;
        long paramHash;
        long time;
        String reportName;
        String locale;
        String parameters;
    }

    /**
     * Collects the files with name index.idx in the cache directory.
     * 
     * @return a Vector
     */
    @SuppressWarnings( "rawtypes" )
    Vector getIndexFiles()
    {
        Vector indexFiles = new Vector();
        String rootDirectory = CachePaths.rootDirectory.get();
        int subDirType = CachePaths.subDirectoryType.get();

        // Types 0 and 1 keep index files exactly one level below the root; other types are
        // searched recursively.
        if( subDirType == 0 || subDirType == 1 )
        {
            final File rootDir = new File( rootDirectory );
            if( !rootDir.exists() )
            {
                return indexFiles;
            }

            //only in the root DIR.
            for( int i = 0; i < rootDir.list().length; i++ )
            {
                String indexdir = rootDirectory.concat( "/" ).concat( rootDir.list()[i] ).concat( "/" ).concat( "index.idx" );
                if( ( new File( indexdir ) ).exists() )
                { // no directory or not exists -> maybe an error

                    indexFiles.add( indexdir );
                }
            }
        } else
        {
            final File rootDir = new File( rootDirectory );
            if( rootDir.exists() )
            {
                // first collect all files in the first directory:
                collectIndexFiles( indexFiles, rootDir );
            }
        }
        return indexFiles;
    }

    /**
     * Collects the files with name index.idx in the {@code dir} and its subdirectories.
     *
     * @param vec
     *             the collection where to add found ones
     * @param dir
     *             the directory to search
     */
    private static void collectIndexFiles( Vector<String> vec, File dir )
    {
        if( new File( dir.getAbsolutePath() + '/' + "index.idx" ).exists() )
        {
            vec.add( dir.getAbsolutePath() + '/' + "index.idx" );
        }

        // list returns null for an unreadable directory, which would throw here.
        String[] subFiles = dir.list();
        for( int i = 0; i < subFiles.length; i++ )
        {
            File file = new File( dir.getAbsolutePath() + '/' + subFiles[i] );
            if( file.isDirectory() )
            {
                // maybe a dir in which the index file can be found:
                collectIndexFiles( vec, file );
            }
        }
    }

    private boolean checkPageCount( int id, int pageCount, File dir )
    {
        int currentPageCount = 0;
        String idPrefix = "cache" + id + "_";
        String[] dirEntries = dir.list();
        if( dirEntries != null )
        {
            for( int i = 0; i < dirEntries.length; i++ )
            {
                // The trailing underscore keeps the files of id 12 from counting for id 1.
                if( dirEntries[i].startsWith( idPrefix ) )
                {
                    currentPageCount++;
                }
            }
        }
        // One file more than expected is accepted because the last page file can be empty.
        // Example: offset 3 plus length 2 expects 6 files.
        if( currentPageCount == pageCount + 1 )
        { // valid, the index file should contain the number of pages. but the last entry can be
          // empty.
            return true;
        }
        // invalid
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDCache_Info] Init: page count for id " + id + " should be " + pageCount + " but is " + currentPageCount + " with saved pages at "
                    + dir.getAbsolutePath() + " is not correct. deleting cache entry" );
        }
        return false;
    }

    /**
     * Checks if the cache store is readable/writable for this {@code version}.
     * If not the store will be tried to cleared.
     * The version and other settings are stored at cache.properties.
     * 
     * @throws Exception
     */
    private void checkStoreVersion() throws Exception
    {
        String rootDirectory = CachePaths.rootDirectory.get();
        int subLevel = CachePaths.subDirectoryType.get();

        File storeProp = new File( rootDirectory + "/" + "cache.properties" );
        // A missing properties file is treated as a fresh store: nothing is deleted, because other
        // files in the root cannot be proven to be cache files.
        if( !storeProp.exists() ) // only root is existing
        { // no cache dir or version property file -> no version
          // we cannot clear an arbitrary existing directory and check
          // underlying files to identify a cache directory without having another property of the
          // cache (e.g. a version).
          // if we would base this on the index files and its content, then it would be still a
          // heuristic and we could modify files (by cleanup) that are no cache files.
          // the result: if we don't find one of these files in the root we don't whipe out
            writeVersionProperties( storeProp );
        } else
        {
            Properties props = new Properties();
            FileInputStream fis = new FileInputStream( storeProp );
            props.load( fis );
            fis.close();
            String version = props.getProperty( "version" );
            // Throws if the file lacks a version key; initialize wraps that into a
            // ReportException.
            if( !version.equalsIgnoreCase( Engine.getVersion() ) )
            {
                // reports have been created by an other CC Version.
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDCache] reports in store were created with an other CC version then the current. start cleaning store ... " );
                }
                // A store written by another engine version is wiped and restamped; the
                // sub-directory check is skipped because the store is now empty.
                cleanDirectory( new File( rootDirectory ), true );
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDCache] store cleaned. " );
                }
                writeVersionProperties( storeProp );
                return;
            }
            String storeSubLevel = props.getProperty( ConfigKey.CACHE_HD_SUB_DIRECTORY.getKey() );
            // A different sub-directory layout would make existing index files unreachable, so the
            // store is wiped.
            if( storeSubLevel == null || !storeSubLevel.equals( String.valueOf( subLevel ) ) )
            {
                // sub directory level in store differs from current
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDCache] existing reports in store were created with an other subdirectory type then the current. start cleaning store ... " );
                }
                cleanDirectory( new File( rootDirectory ), true );
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDCache] store cleaned. " );
                }
                writeVersionProperties( storeProp );
            }
        }
    }

    /**
     * Write the cache.properties with the version and the sub directory type.
     * 
     * @param storeProp
     * @throws IOException
     */
    private void writeVersionProperties( File storeProp ) throws IOException
    {
        storeProp.getParentFile().mkdirs();
        storeProp.createNewFile();
        FileOutputStream fos = new FileOutputStream( storeProp );
        Properties newProps = new Properties();
        newProps.put( "version", Engine.getVersion() );
        newProps.put( ConfigKey.CACHE_HD_SUB_DIRECTORY.getKey(), String.valueOf(CachePaths.subDirectoryType.get()) );
        // The comment string is written as a header in the properties file.
        newProps.store( fos, "dearUser if manipulating version property all stored reports will be deleted" );
        fos.flush();
        fos.close();
    }


    /**
     * Scans the complete cache directories for files.
     * Hex directories (below the root all directories), the properties, lock and index files and
     * the cache*.dat files will be removed.
     * Others will not be touched.
     * @param file
     *            the actual Directory
     * @param checkDir
     *            true its in the rootDir
     */
    private void cleanDirectory( File file, boolean checkDir )
    {
        if( !file.isDirectory() )
        {
            return;
        }
        File[] childs = file.listFiles();
        for( int i = 0; childs != null && i < childs.length; i++ )
        {
            File child = childs[i];
            if( child.isDirectory() )
            {
                try
                {
                    // At the root only hex-named directories are descended into; deeper levels are
                    // descended unconditionally.
                    if( checkDir )
                    {
                        Long.parseLong( child.getName(), 16 );
                    }
                    // The directory is emptied first so that the delete below can succeed; foreign
                    // files left inside make that delete fail.
                    cleanDirectory( child, false );
                }
                catch (NumberFormatException e)
                {
                    //not a hex directory.
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache] Cache directory include a foreign directory: " + child );
                    }
                    continue;
                }
            } else
            {
                String name = child.getName();
                // Only known cache file names are removed; any other file is kept and logged.
                if( !( name.equals( "cache.properties" ) || name.equals( "__sharedHDCacheLock__" ) || name.equals( "index.idx" ) || ( name
                        .startsWith( "cache" ) && name.endsWith( ".dat" ) ) ) )
                {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDCache] Cache directory include a foreign file: " + child );
                    }
                    continue;
                }
            }
            if( !child.delete() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDCache]VersionChecker delete " + file + " failed" );
                }
            }
        }
    }

    @Override
    boolean isValid()
    {
        return valid;
    }

}
