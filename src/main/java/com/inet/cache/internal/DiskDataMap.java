package com.inet.cache.internal;

import com.inet.lib.io.FastByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

import javax.annotation.Nonnull;

/**
 * A swap file of the hard disk cache. The values are serialized and appended to one file named "inet*.data"; each
 * value is read back from its position. A file that is closed gets no more data and is deleted when all its data is
 * released; on shutdown it is deleted in any case.
 *
 * @param <K> The type of key.
 * @param <V> The type of value, it must be serializable.
 */
class DiskDataMap<K, V> extends ExternalDataWriter<K, V>
{

    private final File file;

    private RandomAccessFile data;

    private long fileSize;

    private int liveEntries;

    private boolean closed;

    /**
     * Create a new swap file in the directory.
     *
     * @param directory the directory of the cache
     * @throws IOException if the file can not be created
     */
    DiskDataMap( @Nonnull File directory ) throws IOException
    {
        file = File.createTempFile( "inet", ".data", directory );
        data = new RandomAccessFile( file, "rw" );
    }

    /**
     * Get the count of bytes written to the file.
     *
     * @return the size
     */
    synchronized long getFileSize()
    {
        return fileSize;
    }

    /**
     * Serialize the value and append it to the file. The hash code of the key is stored with it, so a load can detect
     * data of another key.
     *
     * @param key the key
     * @param value the value
     * @return the handle to load the value again
     * @throws IOException if the value can not be written
     */
    @Nonnull
    ExternalData<K, V> write( K key, V value ) throws IOException
    {
        FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
        try( DataOutputStream out = new DataOutputStream( buffer ) )
        {
            out.writeInt( key.hashCode() );
            try( ObjectOutputStream objects = new ObjectOutputStream( out ) )
            {
                objects.writeObject( value );
            }
        }
        byte[] bytes = buffer.toByteArray();
        long position;
        synchronized( this )
        {
            if( data == null )
            {
                throw new IOException( "Swap file is closed: " + file );
            }
            position = fileSize;
            data.seek( position );
            data.write( bytes );
            fileSize += bytes.length;
            liveEntries++;
        }
        return new DiskData( position, bytes.length );
    }

    /**
     * Read the bytes of a value.
     *
     * @param position the position in the file
     * @param length the count of bytes
     * @return the bytes
     * @throws IOException if the file was deleted or can not be read
     */
    private synchronized byte[] read( long position, int length ) throws IOException
    {
        if( data == null )
        {
            throw new IOException( "Swap file was deleted: " + file );
        }
        byte[] bytes = new byte[length];
        data.seek( position );
        data.readFully( bytes );
        return bytes;
    }

    /**
     * Data of an entry was released.
     */
    private synchronized void released()
    {
        liveEntries--;
        if( closed && liveEntries <= 0 )
        {
            delete();
        }
    }

    /**
     * No more data is written to this file. It is deleted as soon as all its data is released.
     */
    synchronized void close()
    {
        closed = true;
        if( liveEntries <= 0 )
        {
            delete();
        }
    }

    /**
     * Close and delete the file.
     */
    private synchronized void delete()
    {
        closed = true;
        if( data != null )
        {
            try
            {
                data.close();
            }
            catch( IOException e )
            {
                MemoryObserver.logger.debug( e );
            }
            data = null;
        }
        if( !file.delete() && file.exists() )
        {
            file.deleteOnExit();
        }
    }

    /**
     * Deletes the file.
     */
    @Override
    void shutdown()
    {
        delete();
    }

    /**
     * On shutdown of the application the file is deleted.
     */
    @Override
    public void onShutdown()
    {
        shutdown();
    }

    /**
     * The handle of one value in the file.
     */
    private class DiskData extends ExternalData<K, V>
    {
        private final long position;

        private final int length;

        private boolean released;

        DiskData( long position, int length )
        {
            this.position = position;
            this.length = length;
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public V load( ExternalDataMapEntry<K, V> entry ) throws CacheLoadException
        {
            K key = entry.getKey();
            try( DataInputStream in = new DataInputStream( new ByteArrayInputStream( read( position, length ) ) ) )
            {
                int keyHash = in.readInt();
                if( key != null && keyHash != key.hashCode() )
                {
                    throw new CacheLoadException( key, "hash " + keyHash );
                }
                try( ObjectInputStream objects = new ObjectInputStream( in ) )
                {
                    return (V)objects.readObject();
                }
            }
            catch( IOException | ClassNotFoundException e )
            {
                throw new CacheLoadException( key, e );
            }
        }

        @Override
        long getSize()
        {
            return length;
        }

        @Override
        void release()
        {
            synchronized( DiskDataMap.this )
            {
                if( released )
                {
                    return;
                }
                released = true;
            }
            released();
        }
    }
}
