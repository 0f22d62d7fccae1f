/*
 * Keeps uploaded data in serialized temp files, one per session. store writes the UploadData to a
 * fresh temp file and puts a TempFileHandle for it into the session under a fixed key; load reads
 * the object back from that file. Neither method uses the id argument, and without a session
 * nothing is stored and load returns null. The constructor checks that temp files can be created
 * and removes stale cache files from the temp directory.
 */
package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.server.cache.intf.AttributeStore;
import com.inet.adhoc.server.cache.intf.UploadCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Cache Implementation using temp files to cache upload data.
 */
public class FileUploadCache implements UploadCache
{

    /**
     * Default maximum of 1024 * 1024 = 1048576; this class only stores and returns the value.
     */
    private int size = 1024 * 1024;

    /**
     * creates a new instance of {@link FileUploadCache}
     * 
     * @throws IllegalStateException
     *             if temp files can not be created
     */
    public FileUploadCache() throws IllegalStateException
    {
        try
        {
            // This probe file only serves to locate the temp directory and is deleted at the end.
            // Its AHCACHEREF_ prefix keeps it out of the cleanup pattern below.
            File file = File.createTempFile( "AHCACHEREF_", "_CSV" );
            File dir = file.getParentFile();
            if( dir != null )
            {
                File parent = dir;
                File[] files = parent.listFiles();
                if( files != null )
                {
                    for( File old : files )
                    {
                        // Deletes files named like the ones store creates (AHCACHE_, digits, _CSV)
                        // whose last change is more than an hour (3600000 ms) old.
                        if( old.isFile() && old.exists() && old.getName().matches( "AHCACHE_\\d+_CSV" ) && old.lastModified() < System.currentTimeMillis() - 3600000 )
                        {
                            old.delete();
                        }
                    }
                }
            }
            file.delete();
        }
        catch( Throwable t )
        {
            // Any failure, including a security error, surfaces as IllegalStateException.
            throw new IllegalStateException( "Not able to create temp files" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        // nothing to clean up, because all temp files kill them self
    }

    @Override
    public UploadData load( Object id, AttributeStore session )
    {
        TempFileHandle tempFileHandle = session != null ? (TempFileHandle)session.getAttribute( "SessionUploaderTempFile.key" ) : null;
        if( tempFileHandle != null )
        {
            ObjectInputStream newio = null;
            try
            {
                // A file removed in the meantime, unreadable content, or an object that is not
                // UploadData all end in null rather than an exception.
                if( tempFileHandle.getTempFile().exists() )
                {
                    newio = new ObjectInputStream( new FileInputStream( tempFileHandle.getTempFile() ) );
                    Object object = newio.readObject();
                    if( object instanceof UploadData )
                    {
                        return (UploadData)object;
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                // ignore
            }
            catch( IOException e )
            {
                // ignore
            }
            catch( ClassNotFoundException e )
            {
                // ignore
            }
            finally
            {

                if( newio != null )
                {
                    try
                    {
                        newio.close();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void store( UploadData uploadData, Object id, AttributeStore session ) throws IOException
    {
        if( session != null )
        {
            // Removing the old handle first means a null uploadData simply clears the session's
            // entry. The old file is then left to the handle's finalizer or to deleteOnExit.
            session.removeAttribute( "SessionUploaderTempFile.key" );
            if( uploadData != null )
            {
                File file;
                file = File.createTempFile( "AHCACHE_", "_CSV" );
                file.deleteOnExit();
                ObjectOutputStream outputStream = new ObjectOutputStream( new FileOutputStream( file ) );
                outputStream.writeObject( uploadData );
                outputStream.close();
                // If creating or writing the file throws, the IOException propagates and the
                // session keeps no handle.
                session.setAttribute( "SessionUploaderTempFile.key", new TempFileHandle( file ) );
            }
        }
    }

    @Override
    public int getMaxSize()
    {
        return size;
    }

    @Override
    public void setMaxSize( int size )
    {
        this.size = size;
    }
}
