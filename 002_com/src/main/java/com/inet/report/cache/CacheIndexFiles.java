package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * The index structure for the disk cache.
 */
public class CacheIndexFiles
{

    /**
     * Eliminate multiple versions of the same string in the pool by weak references.
     */
    private static final WeakHashMap<String, WeakReference<String>> internPool = new WeakHashMap<String, WeakReference<String>>();

    /**
     * The root directory (filesystem) to store the cache
     */
    static final ConfigValue<String> rootDirectory = new ConfigValue<String>(ConfigKey.CACHE_HD_ROOT_DIRECTORY) {
        @Override
        protected void setValue( String str ) throws IllegalArgumentException
        {
            // An empty root becomes "cc_cache_" plus the user name inside the temp directory; the
            // temp file only locates that directory. On failure the error is logged and the empty
            // string is stored.
            if( str.length() == 0 )
            {
                try
                {
                    File tmp = File.createTempFile( "tmp", null );
                    File dir = new File( tmp.getParentFile(), "cc_cache_" + System.getProperty( "user.name" ) );
                    tmp.delete();
                    dir.mkdirs();
                    str = dir.getPath();
                }
                catch( Throwable e )
                {
                    BaseUtils.error( e );
                }
            }
            super.setValue( str );
        }
    };

    /**
     * Directory distribution mode.<br>
     * 0 and others: one directory per report<br>
     * 1: one directory per report, format and parameters<br>
     * 2: below the report directory one subdirectory per format and parameters<br>
     */
    static final ConfigValue<Integer> subDirectory = new ConfigValue<Integer>(ConfigKey.CACHE_HD_SUB_DIRECTORY);

    /**
     * Interns fixed strings to a pool and deduplicate the amount of used strings
     *
     * @param string to eliminate
     * @return the string.
     */
    @Nonnull
    static String intern( @Nonnull String string )
    {
        synchronized( internPool )
        {
            // The value is held weakly as well, because a strong value referencing its own key
            // would keep the key alive. A cleared reference is replaced by the current string.
            WeakReference<String> ref = internPool.get( string );
            if( ref != null )
            {
                String cachedString = ref.get();
                if( cachedString != null )
                {
                    return cachedString;
                }
            }
            internPool.put( string, new WeakReference<String>( string ) );
            return string;
        }
    }

    /**
     * Creates a string path for the index file.
     * 
     * @param key the cache key
     * @return the index path as string.
     */
    @Nonnull
    static Object getIndexPath( ReportCacheKey key )
    {
        // Interned, so equal paths return the same instance.
        return intern( getDirectory( key ) + '/' + "index.idx" );
    }

    /**
     * Creates the directory name for a key.
     * 
     * @param key the key to identify the cache directory.
     * @return the directory name for storing of cache files.
     */
    @Nonnull
    static String getDirectory( ReportCacheKey key )
    {
        String root = rootDirectory.get();
        // Directory names are hex hashCodes, so distinct keys can share a directory.
        switch( subDirectory.get() )
        {
            case 1: {
                //one directory for report, format and parameters
                StringBuffer dir = new StringBuffer( root.length() + 1 + 8 );
                dir.append( root ).append( '/' ).append( Integer.toHexString( ( key.getReport() + key.getFormat() + key.getParameter() ).hashCode() ) );
                return dir.toString();
            }
            case 2: {
                //Create a subdirectory for format and parameters below the report directory
                String reportDir = root + '/' + Integer.toHexString( key.getReport().hashCode() );
                StringBuffer dir = new StringBuffer( root.length() + 1 + 8 + 1 + key.getParameter().length() );
                // Example: format "pdf" and parameter "a=1&b=2" give reportDir + "/pdfa=1/b=2".
                dir.append( reportDir ).append( '/' )
                        .append( key.getFormat() ).append( key.getParameter().replace( '&', '/' ) );
                String path = dir.toString();
                // Falls back to the hashed layout of mode 1 when the path exceeds 230 characters,
                // or when the normalized path leaves the report directory (e.g. a parameter
                // containing "../").
                if( path.length() > 230 || !isBelow( path, reportDir ) )
                {// Parameter values are added to the directory name, the path gets too long or leaves the report directory
                    //one directory for report, format and parameters
                    dir = new StringBuffer( root.length() + 1 + 8 );
                    dir.append( root ).append( '/' ).append(
                            Integer.toHexString( ( key.getReport() + key.getFormat() + key.getParameter() ).hashCode() ) );
                    return dir.toString();
                }
                else
                {
                    return path;
                }
            }
            case 0:
            default: {
                //one directory per report
                StringBuffer dir = new StringBuffer( root.length() + 1 + 8 );
                dir.append( root ).append( '/' ).append( Integer.toHexString( key.getReport().hashCode() ) );
                return dir.toString();
            }
        }
    }

    /**
     * Checks whether the normalized path lies below the given directory.
     *
     * @param path the path to check
     * @param directory the directory that must contain the path
     * @return true if the path is below the directory
     */
    private static boolean isBelow( String path, String directory )
    {
        try
        {
            return Paths.get( path ).normalize().startsWith( Paths.get( directory ).normalize() );
        }
        catch( InvalidPathException e )
        {
            // An unparsable path counts as outside, which selects the fallback.
            return false;
        }
    }

    /**
     * get the index file name for the given key
     *
     * @param key the key identifying the index
     * @return the index file
     */
    static File getIndexFile( ReportCacheKey key )
    {
        File file = new File( getDirectory( key ) + '/' + "index.idx" );
        // Creates the directories as a side effect; the mkdirs result is ignored.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Read one entry from an index file.
     * 
     * @param raf the file to read from and return entry
     * @return the entry
     * @throws IOException if file can not be read
     */
    static DiskCache.IndexEntry readIndexEntry( RandomAccessFile raf ) throws IOException
    {
        DiskCache.IndexEntry indexEntry = new DiskCache.IndexEntry();

        // The read order must mirror appendIndexEntry: length, id, time, locked, state, three
        // reserved ints, vgen, scheduleKind, then format, report and parameter, each prefixed by
        // its byte count.
        indexEntry.recordLength = raf.readInt();
        indexEntry.id = raf.readInt();
        indexEntry.time = raf.readLong();
        indexEntry.locked = raf.readBoolean();
        indexEntry.state = raf.readInt();
        indexEntry.reserved1 = raf.readInt();
        indexEntry.reserved2 = raf.readInt();
        indexEntry.reserved3 = raf.readInt();
        indexEntry.vgen = raf.readLong();

        indexEntry.scheduleKind = raf.readInt();

        int nLength = raf.readInt();
        byte[] format = new byte[nLength];
        raf.read( format );
        indexEntry.format = PageStorage.decodeString( format );

        nLength = raf.readInt();
        byte[] report = new byte[nLength];
        raf.read( report );
        indexEntry.report = PageStorage.decodeString( report );

        nLength = raf.readInt();
        byte[] parameter = new byte[nLength];
        raf.read( parameter );
        indexEntry.parameter = PageStorage.decodeString( parameter );
        
        return indexEntry;
    }

    /**
     * Append a new index entry for this entry.
     * 
     * @param cacheEntry the entry to store information about
     * @throws IOException when the index file can not be written.
     */
    static void appendIndexEntry( CacheEntry cacheEntry ) throws IOException
    {
        ReportCacheKey key = cacheEntry.getKey();
        File indexFile = getIndexFile( key );

        // "rw" creates the file if it does not exist.
        RandomAccessFile raf = new RandomAccessFile( indexFile, "rw" );
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "indexFile: " + indexFile.getAbsolutePath() + " will be appended." ); //$NON-NLS-1$ //$NON-NLS-2$
        // get free id ...
        int id = 0;
        // Every record is scanned for the highest id, and the new id is that plus one (1 for an
        // empty file). recordlen includes its own 4 bytes, so after reading length and id,
        // recordlen - 8 bytes remain.
        long pos = raf.getFilePointer();
        while( pos < raf.length() )
        {
            // read entry ...
            int recordlen = raf.readInt(); // recordlen
            id = Math.max( id, raf.readInt() ); // id
            raf.skipBytes( recordlen - 8 ); // rest of the record
            pos = raf.getFilePointer();
        }
        id += 1;
        cacheEntry.renderIndex = id;
        long start = raf.length();
        {
            // A 4-byte length placeholder is skipped, the body is written, then the total is
            // back-filled at start. The fixed part is 45 bytes; with format, report and parameter
            // of 3, 10 and 0 bytes the record is 45 + 12 + 13 = 70.
            raf.seek( start + 4 ); // skip record length ...
            raf.writeInt( cacheEntry.renderIndex );
            raf.writeLong( System.currentTimeMillis() ); // access time
            raf.writeBoolean( cacheEntry.locked );
            raf.writeInt( cacheEntry.getState() ); // internal state
            raf.writeInt( 0 ); // nReserved...
            raf.writeInt( 0 ); // nReserved...
            raf.writeInt( 0 ); // nReserved...
            // version generation count
            raf.writeLong( key.getVGen() );
            raf.writeInt( cacheEntry.scheduleKind );

            byte[] format = PageStorage.encodeString( key.getFormat() );
            raf.writeInt( format.length );
            raf.write( format );
            byte[] report = PageStorage.encodeString( key.getReport() );
            raf.writeInt( report.length );
            raf.write( report );
            byte[] parameter = PageStorage.encodeString( key.getParameter() );
            raf.writeInt( parameter.length );
            raf.write( parameter );
            pos = raf.length() - start;
        }

        raf.seek( start );
        raf.writeInt( (int)pos );
        
        raf.close();
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "indexFile: " + indexFile.getAbsolutePath() + " entry appended: " + cacheEntry.renderIndex ); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
