package com.inet.report.cache;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Utility class for cache disk storage
 * 
 */
public class HDUtils {

    /**
     * Hold a weak reference to all index file paths used as semaphores. The WeakMap drops the reference if the path is
     * not longer used because we create a new instance of this path every time its used.
     */
    private static final WeakHashMap<String, WeakReference<String>> INDEX_FILE_SEMAPHORES = new WeakHashMap<String, WeakReference<String>>();

    /**
     * Config parameter to configure the location of the <code>index.idx</code>-file
     */
    static final ConfigValue<String> ROOT_DIRECTORY = new ConfigValue<String>( ConfigKey.CACHE_HD_ROOT_DIRECTORY ) {

        @Override
        protected void setValue( String value ) throws IllegalArgumentException {
            if( value.length() == 0 ) {
                // if the path is empty then use a folder in the temp directory
                try {
                    // The temp file is created only to find the temp directory and is deleted
                    // right away.
                    File test = File.createTempFile( "tmp", null );
                    // The user name gives each account its own cache folder.
                    File f = new File( test.getParentFile(), "cc_cache_" + System.getProperty( "user.name" ) );
                    test.delete();
                    f.mkdirs();
                    value = f.getPath();
                } catch( Throwable t ) {
                    // If this fails the empty value is kept.
                    BaseUtils.error( t );
                }
            }
            super.setValue( value );
        }
    };

    static final ConfigValue<Integer> SUB_DIRECTORY = new ConfigValue<Integer>( ConfigKey.CACHE_HD_SUB_DIRECTORY );

    /**
     * Get the semaphore for a folder
     * 
     * @param folder
     *            the folder path
     * @return the semaphore which must be used for synchronization
     */
    @Nonnull
    static String getIndexFileSemaphore( String folder ) {
        synchronized( INDEX_FILE_SEMAPHORES ) {
            WeakReference<String> weakReference = INDEX_FILE_SEMAPHORES.get( folder );
            if( weakReference != null ) {
                String value = weakReference.get();
                if( value != null ) {
                    return value;
                }
            }
            // Registers this instance so later callers with an equal path get the same object to
            // lock on.
            INDEX_FILE_SEMAPHORES.put( folder, new WeakReference<String>( folder ) );
            return folder;
        }
    }

    @Nonnull
    static Object getIndexFileSemaphore( ReportCacheKey reportCacheKey ) {
        // The path is built anew on every call, so only the map makes equal paths share one lock
        // object.
        return getIndexFileSemaphore( getReportDir( reportCacheKey ) + '/' + "index.idx" );
    }

    /**
     * Get the directory where report files are stored
     * @param reportCacheKey the key to calculate the store directory for.
     * @return the absolute path of the report directory
     */
    @Nonnull
    static String getReportDir( ReportCacheKey reportCacheKey ) {
        String path = ROOT_DIRECTORY.get();
        switch( SUB_DIRECTORY.get() ) {
            case 1: {
                // set all reports into one folder
                StringBuilder sb = new StringBuilder( path.length() + 1 + 8 );
                // The hash of report, format and parameter gives at most 8 hex digits; a negative
                // hash also gives 8, e.g. -1 is "ffffffff".
                sb.append( path ).append( '/' ).append(
                        Integer.toHexString( ( reportCacheKey.getReport() + reportCacheKey.getFormat() + reportCacheKey.getParameter() ).hashCode() ) );
                return sb.toString();
            }
            case 2: {
                StringBuilder sb = new StringBuilder( path.length() + 1 + 8 + 1 + reportCacheKey.getParameter().length() );
                sb.append( path ).append( '/' ).append( Integer.toHexString( reportCacheKey.getReport().hashCode() ) );
                // Every "&" in the parameter starts a sub folder, e.g. "a=1&b=2" becomes
                // ".../a=1/b=2".
                sb.append( '/' ).append( reportCacheKey.getFormat() ).append( reportCacheKey.getParameter().replace( '&', '/' ) );
                String sbString = sb.toString();
                // Long paths, or paths that resolve outside the root (e.g. a parameter with ".."),
                // fall back to the single hashed folder of case 1.
                if( sbString.length() > 230 || !isInsideDirectory( path, sbString ) ) {
                    StringBuilder video = new StringBuilder( path.length() + 1 + 8 );
                    video.append( path ).append( '/' ).append(
                            Integer.toHexString( ( reportCacheKey.getReport() + reportCacheKey.getFormat() + reportCacheKey.getParameter() ).hashCode() ) );
                    return video.toString();
                }
                return sbString;
            }
            default: {
                StringBuilder sb = new StringBuilder( path.length() + 1 + 8 );
                // Only the report name is hashed, so all formats and parameters of a report share
                // one folder and index file.
                sb.append( path ).append( '/' ).append( Integer.toHexString( reportCacheKey.getReport().hashCode() ) );
                return sb.toString();
            }
        }
    }

    /**
     * Checks whether a directory lies inside a base directory after resolving all path segments.
     * @param base the base directory
     * @param dir the directory to check
     * @return true if the directory is located inside the base directory
     */
    private static boolean isInsideDirectory( String base, String dir ) {
        try {
            // Canonical paths resolve "..", so a path that only looks like it is inside the root
            // is rejected.
            String root = new File( base ).getCanonicalPath();
            String target = new File( dir ).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/cache2" from matching the root
            // "/cache".
            return target.startsWith( root.endsWith( File.separator ) ? root : root + File.separator );
        } catch( IOException e ) {
            // A path that cannot be resolved counts as outside, which selects the hashed fallback.
            return false;
        }
    }

    /**
     * Returns the index file of the directory of the given cache key.
     * 
     * @param reportCacheKey
     *            the ReportCacheKey
     * @return the File object.
     */
    static File getIndexFile( ReportCacheKey reportCacheKey ) {
        File indexFile = new File( getReportDir( reportCacheKey ) + '/' + "index.idx" );
        // Creates the report folder as a side effect.
        indexFile.getParentFile().mkdirs(); // be sure that the directory exists
        return indexFile;
    }

    /**
     * Reads the stored data from the index file and makes a new entry out of them.
     * The file pointer of the RandomAccess file is at the next entry of the index
     * file after the call.
     * @param file the RandomAccesfile pointing on the index file.
     * @return the information read from the index file.
     * @throws IOException thrown if a IOError occurred.
     */
    static HDCache.IndexFileInformation readInformationFromIndexFile( RandomAccessFile file ) throws IOException {
        HDCache.IndexFileInformation entry = new HDCache.IndexFileInformation();

        // Record layout, which must match appendIndexInformation: int size, int id, long time,
        // boolean locked, int state, int pageCount, int fontCount, int totalPageSize, long vgen,
        // int page-limit flag, then format, report and parameter as int length plus UTF-16 bytes.
        int insoff = file.readInt();

        // The size counts the whole record including this int: 45 fixed bytes plus 4 + length per
        // string, e.g. lengths 6, 20 and 0 give 83.
        entry.dataSetSize = insoff;

        entry.id = file.readInt();
        entry.time = file.readLong();
        entry.locked = file.readBoolean();
        entry.finished = file.readInt();

        entry.pageCount = file.readInt();
        entry.fontCount = file.readInt();
        entry.totalPageSize = file.readInt();

        // vgen
        entry.vgen = file.readLong();

        // isPageLimitExceeded
        file.readInt();

        insoff = file.readInt();
        byte[] data = new byte[insoff];
        file.read( data );
        entry.format = Writer.convertUTF16ToString( data );

        insoff = file.readInt();
        data = new byte[insoff];
        file.read( data );
        entry.report = Writer.convertUTF16ToString( data );

        insoff = file.readInt();
        data = new byte[insoff];
        file.read( data );
        entry.parameter = Writer.convertUTF16ToString( data );
        
        return entry;
    }

    /**
     * append the data to the index.idx file. The new id is one more than the highest id
     * already in the index file.
     * @param ce the CacheEntry to add to the index file
     * @throws IOException thrown if a IOError occurred.
     */
    static void appendIndexInformation( CacheEntry ce ) throws IOException {
        ReportCacheKey key = ce.getKey();
        File indexFile = HDUtils.getIndexFile( key );
        RandomAccessFile file = new RandomAccessFile( indexFile, "rw" );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "indexFile: " + indexFile.getAbsolutePath() + " will be appended." );
        }
        // The new id is the highest stored id plus 1; an empty file gives id 1.
        int id = 0;
        // get the right id
        while( file.getFilePointer() < file.length() ) {
            int len = file.readInt();
            int eid = file.readInt();
            if( eid > id ) {
                id = eid;
            }
            // 8 bytes of size and id are already read; skip the rest of the record.
            file.skipBytes( len - 8 );
        }
        // set the main values for the CacheEntry
        id++;
        ce.DBid = id;
        long pos = file.length();
        // Leaves 4 bytes for the record size, which is only known once the strings are written.
        file.seek( pos + 4 );
        file.writeInt( ce.DBid );
        file.writeLong( System.currentTimeMillis() );
        file.writeBoolean( ce.locked );
        // The page count, font count and size written next are 0 because nothing is rendered yet.
        file.writeInt( ce.getState() ); 
        file.writeInt( 0 ); // we don't know the count of the pages & fonts
        file.writeInt( 0 );
        file.writeInt( 0 );
        // vgen
        file.writeLong( key.getVGen() );
        //isPageLImit
        file.writeInt( 0 );
        
        // the strings of the key data in UTF16
        byte[] data = Writer.convertStringToUTF16( key.getFormat() );
        file.writeInt( data.length );
        file.write( data );
        data = Writer.convertStringToUTF16( key.getReport() );
        file.writeInt( data.length );
        file.write( data );
        data = Writer.convertStringToUTF16( key.getParameter() );
        file.writeInt( data.length );
        file.write( data );
        // pos now holds the record length, so length minus pos is again the start of the record.
        pos = file.length() - pos; // set the entry size (the beginning integer)
        file.seek( file.length() - pos );
        file.writeInt( (int)pos );
        file.close();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "indexFile: " + indexFile.getAbsolutePath() + " entry appended: " + ce.DBid );
        }
    }

}
