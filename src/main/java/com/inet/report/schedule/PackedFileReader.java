package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and unpacks HTML page associated with the specified report cache key.
 */
public class PackedFileReader
{
    private ByteArrayInputStream stream = null;
    private boolean firstEntry = true;
    private String folderPrefix = null;
    private int state = 0; // 0 - not fetched, 1 - data present, -1 - no more data
    private String entryName = null;
    private byte entryData[] = null;


    /**
     * Constructs a PackedFileReader and loads the HTML page/files from
     * the specified report cache key.
     *
     * @param rck report cache key
     *
     * @throws ReportException when some error happens
     * @throws IOException when input-output error occurred
     */
    public PackedFileReader( ReportCacheKey rck ) throws ReportException, IOException
    {
        loadPages( rck );
    }


    /**
     * Loads all pages of a report from the cache.
     * @param rck cache key
     * @throws ReportException if the cache fails
     * @throws IOException if writing the page data fails
     */
    private void loadPages( ReportCacheKey rck ) throws ReportException, IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Cache cache = Cache.getCache();
        for( int i = 1; i <= cache.getPageCountAndWait( rck ); i++ )
        {
            bos.write( cache.getPageAndWait( rck, i ) );
        }
        stream = new  ByteArrayInputStream( bos.toByteArray() );
    }


    private void setState( int s )
    {
        state = s;
        if( state == -1 )
        {
            entryName = null;
            entryData = null;
            try
            {
                stream.close();
            }
            catch( IOException io )
            {
            }
            stream = null;
        }
    }


    private void readNextEntry() throws IOException
    {
        // read entry name
        int sz = readInt( stream );
        if( sz != -1 )
        {
            byte[] ab = new byte[sz];
            stream.read( ab );

            // read entry data
            sz = readInt( stream );
            byte[] db = new byte[sz];
            stream.read( db );

            entryName  = new String( ab );
            entryData = db;
            setState( 1 );
            if( firstEntry )
            {
                int dot = entryName.lastIndexOf( '.' );
                folderPrefix = entryName.substring( 0, dot ) + "/";
                firstEntry = false;
            }
            else
            {
                entryName = folderPrefix + entryName;
            }
        }
        else
        {
            setState( -1 );
        }
    }


    private static int readInt( InputStream is ) throws IOException
    {
        byte[] t = new byte[4];
        is.read( t );
        return t[3] << 24 | (t[2] & 0xff) << 16 | (t[1] & 0xff) << 8 | t[0] & 0xff;
    }


    /**
     * Returns true if another (file) entry has been read successfully.
     * Returns false otherwise.
     *
     * @return true if another (file) entry has been read successfully, false otherwise
     *
     * @throws IOException for input-output error
     */
    public boolean hasMoreFiles2() throws IOException
    {
        if( state == -1 )
        {
            return false;
        }
        boolean avail = stream.available() > 0;
        if( avail )
        {
            readNextEntry();
            if( state == -1 )
            {
                return false;
            }
        }
        else
        {
            setState( -1 );
        }
        return avail;
    }


    /**
     * Returns the name of an entry in the archive.
     *
     * @return  the name of an entry in the archive.
     *
     * @throws IOException for input-output error
     */
    public String getFileName() throws IOException
    {
        if( state == -1 )
        {
            throw new IOException( "end of data" );
        }
        if( state == 0 )
        {
            throw( new IOException( "call hasMoreFiles() first" ) );
        }
        return entryName;
    }


    /**
     * Returns the real data of the file.
     *
     * @return the real data of the file.
     *
     * @throws IOException for input-output error
     */
    public byte[] getFileData() throws IOException
    {
        if( state == -1 )
        {
            throw new IOException( "end of data" );
        }
        if( state == 0 )
        {
            throw( new IOException( "call hasMoreFiles() first" ) );
        }
        return entryData;
    }
}
