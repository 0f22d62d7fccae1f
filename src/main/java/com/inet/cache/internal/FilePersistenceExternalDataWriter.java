package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stores each cached object as one swap file in a folder of the file persistence, named by the key
 * ({@link PersistenceKey#toFileName()}), so the entries can be loaded again after a restart. A file holds one length
 * byte, the class name of the serializer in UTF-8 and then the data written by that serializer.
 */
public class FilePersistenceExternalDataWriter extends ExternalDataWriter<PersistenceKey, InetSerializable> {

    private ExternalDataMap<PersistenceKey, InetSerializable> dataMap;

    private final File folder;

    /**
     * Creates a writer for the swap files in a sub folder of the directory.
     *
     * @param directory the directory of the swap data
     * @param name the name of the sub folder that holds the files
     * @throws IOException if the folder can not be created
     */
    public FilePersistenceExternalDataWriter( File directory, String name ) throws IOException {
        this.folder = new File( directory, name );
        if( !folder.isDirectory() && !folder.mkdirs() ) {
            throw new IOException( "Can not create the folder " + folder );
        }
    }

    /**
     * Write the value to the swap file of its key.
     *
     * @param key the key
     * @param value the value
     * @return the data that loads the value again
     * @throws Exception if the value can not be written
     */
    ExternalData<PersistenceKey, InetSerializable> createData( PersistenceKey key, InetSerializable value ) throws Exception {
        InetSerializer serializer = value.getSerializer();
        byte[] serializerName = serializer.getClass().getName().getBytes( StandardCharsets.UTF_8 );
        File file = new File( folder, key.toFileName() );
        try( OutputStream out = new BufferedOutputStream( new FileOutputStream( file ) ) ) {
            out.write( serializerName.length );
            out.write( serializerName );
            serializer.write( out, value );
        }
        return new FileExternalData( file );
    }

    /**
     * Swaps the entries out at the shutdown, so they are found again by {@link #loadEntries(ExternalDataMap)}.
     */
    @Override
    public void onShutdown() {
        if( dataMap != null ) {
            try {
                dataMap.swapAll();
            } catch( Exception e ) {
                MemoryObserver.logger.error( e );
            }
            dataMap.clearEntries( false );
            dataMap = null;
        }
        shutdown();
    }

    /**
     * Called at the end of {@link #onShutdown()}. Does nothing here, the files stay.
     */
    @Override
    void shutdown() {
        // the files are the persistent data
    }

    /**
     * Load the entries of the swap files in the folder.
     *
     * @param externalDataMap the map that receives the entries
     * @throws IOException if the folder can not be read
     */
    void loadEntries( ExternalDataMap<PersistenceKey, InetSerializable> externalDataMap ) throws IOException {
        this.dataMap = externalDataMap;
        File[] files = folder.listFiles();
        if( files == null ) {
            throw new IOException( "Can not read the folder " + folder );
        }
        for( File file : files ) {
            PersistenceKey key = PersistenceKey.fromFileName( file.getName() );
            if( key != null && file.isFile() ) {
                try {
                    externalDataMap.putExternalData( key, new FileExternalData( file ) );
                } catch( Throwable e ) {
                    LogManager.getConfigLogger().error( e );
                }
            }
        }
    }

    /**
     * The data of one swap file.
     */
    private static class FileExternalData extends ExternalData<PersistenceKey, InetSerializable> {

        private final File file;

        private final long size;

        /**
         * @param file the swap file
         */
        FileExternalData( File file ) {
            this.file = file;
            this.size = file.length();
        }

        @Override
        public InetSerializable load( ExternalDataMapEntry<PersistenceKey, InetSerializable> entry ) throws CacheLoadException {
            try( InputStream in = new BufferedInputStream( new FileInputStream( file ) ) ) {
                byte[] serializerName = new byte[in.read()];
                new DataInputStream( in ).readFully( serializerName );
                InetSerializer serializer = (InetSerializer)LoaderUtils.classForName( new String( serializerName, StandardCharsets.UTF_8 ), null )
                                .getDeclaredConstructor().newInstance();
                return serializer.read( in );
            } catch( Exception e ) {
                throw new CacheLoadException( entry.getKey(), e );
            }
        }

        @Override
        long getSize() {
            return size;
        }

        @Override
        void release() {
            file.delete();
        }
    }
}
