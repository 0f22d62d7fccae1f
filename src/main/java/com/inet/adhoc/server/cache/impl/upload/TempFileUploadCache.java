/*
 * Keeps one upload per session by serializing it into its own temp file and putting a
 * TempFileHandle under a fixed session key; the handle deletes the file when finalized. store
 * writes the file and replaces the handle, and load reads it back. Both ignore the local key, so
 * without a session nothing is kept or found. The constructor checks that temp files can be
 * created and sweeps stale upload files from the temp directory.
 */
package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.server.cache.intf.AttributeHolder;
import com.inet.adhoc.server.cache.intf.UploadCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Upload cache that stores the data in a temp-file in the local temp directory.
 */
public class TempFileUploadCache implements UploadCache {

    private final static String SESSION_KEY = "SessionUploaderTempFile.key";

    private int size = 1024 * 1024;

    /**
     * Default constructor
     */
    public TempFileUploadCache() throws IllegalStateException {
        // Any failure here becomes an IllegalStateException, which tells the caller this cache
        // cannot be used.
        try {
            // This probe file only locates the temp directory; its prefix does not match the sweep
            // pattern, and it is deleted afterwards.
            File tempFile = File.createTempFile( "AHCACHEREF_", "_CSV" );
            File parentFile = tempFile.getParentFile();
            if( parentFile != null ) {
                File[] list = parentFile.listFiles();
                if( list != null ) {
                    for( File file : list ) {
                        // clear the temp folder from old adhoc files (older than 1 hour)
                        if( file.isFile() && file.exists() && file.getName().matches( "AHCACHE_\\d+_CSV" )
                            && file.lastModified() < System.currentTimeMillis() - (60 * 60 * 1000) ) {
                            file.delete();
                        }
                    }
                }
            }
            tempFile.delete();
        } catch (Throwable th) {
            // When the file creation does not work, then we should not use this implementation
            throw new IllegalStateException( "Not able to create temp files" );
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public UploadData load( Object localKey, AttributeHolder si ) {
        // Without a session there is no handle, so null is returned.
        TempFileHandle h = null;
        if( si != null ) {
            h = (TempFileHandle)si.getAttribute( SESSION_KEY );
        }
        if( h != null ) {
            ObjectInputStream oin = null;
            try {
                // A missing, unreadable or foreign file also yields null, and the stream is closed
                // in every case.
                if( h.getTempFile().exists() ) {
                    oin = new ObjectInputStream( new FileInputStream( h.getTempFile() ) );
                    Object object = oin.readObject();
                    if( object instanceof UploadData ) {
                        return (UploadData)object;
                    }
                }
            } catch (FileNotFoundException fe) { // temp file not available
            }
            catch( IOException ie ) { // temp file not readable
            } catch( ClassNotFoundException ce ) { // cannot read data
            } finally {
                if( oin != null ) {
                    try {
                        oin.close();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void store( UploadData data, Object localKey, AttributeHolder si ) throws IOException {
        if( si != null ) {
            // remove old temp file
            si.removeAttribute( SESSION_KEY );
            // The old handle is dropped before this, so null data just clears the session's
            // upload.
            if( data != null ) {
                File tempFile = File.createTempFile( "AHCACHE_", "_CSV" );
                tempFile.deleteOnExit();
                // If writing fails, the IOException propagates and the session is left with no
                // handle.
                ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( tempFile ) );
                oos.writeObject( data );
                oos.close();
                // this handle deletes the temp file when it is finalized
                si.setAttribute( SESSION_KEY, new TempFileHandle( tempFile ) );
            }
        }
    }

    @Override
    public int getMaxSize() {
        return size;
    }

    @Override
    public void setMaxSize( int maxSize ) {
        this.size = maxSize;
    }

}
