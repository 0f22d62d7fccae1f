/*
 * Reads, writes and deletes one named resource in the current user's ".adhoc" repository folder,
 * looking that folder up through the factory on every call instead of holding it. Writes go into
 * an in-memory buffer that reaches the resource only when the stream is closed, so the base
 * class's save, which closes the stream after writing the document, is what commits the data. A
 * failed folder lookup becomes an IOException carrying only its message, or false from delete.
 */
package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * The user settings implementation for the repository.
 * 
 * @see HomeFolderUserStore
 */
public class ResourceStoredSettings extends AbstractUserStoredSettings
{
    private String resourceName;

    /**
     * getAdhocFolder reads the current web user of the active repository, so every call uses
     * whoever is current at that moment.
     */
    private final HomeFolderUserStoreFactory factory;

    /**
     * Resources Settings. The file does not need to exist. If it does not exist an exception is thrown when calling
     * getStoredPages().
     *
     * @param resourceName the name of the resource in the ad hoc directory.
     * @param factory to resolve the user directory.
     */
    public ResourceStoredSettings( String resourceName, HomeFolderUserStoreFactory factory )
    {
        this.resourceName = resourceName;
        this.factory = factory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected OutputStream getOutputStream() throws IOException
    {
        try
        {
            CCFolder adhocFolder = factory.getAdhocFolder();
            // A missing resource is created here, so the first save of an entry from
            // createStoredFile succeeds.
            CCResource resource = adhocFolder.getResource( resourceName );
            if( resource == null )
            {
                resource = adhocFolder.createResource( resourceName );
                if( resource == null )
                {
                    throw new IOException( "Resource not found: " + resourceName );
                }
            }
            return new ResourceOutputStream( resource );
        }
        catch( UserStoreException e )
        {
            // Only the message survives; the error code, parameters and cause of the
            // UserStoreException are dropped.
            throw new IOException( e.getMessage() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InputStream getInputStream() throws IOException
    {
        try
        {
            CCResource resource = factory.getAdhocFolder().getResource( resourceName );
            if( resource == null )
            {
                // Unlike writing, reading never creates the resource.
                throw new IOException( "Resource not found: " + resourceName );
            }
            return resource.getDataStream();
        }
        catch( UserStoreException e )
        {
            throw new IOException( e.getMessage() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        try
        {
            CCResource resource = factory.getAdhocFolder().getResource( resourceName );
            if( resource == null )
            {
                // A resource that is already gone counts as deleted, so AbstractUserStore.remove
                // still drops the entry from its list.
                return true;
            }
            return resource.delete();
        }
        catch( UserStoreException e )
        {
            return false;
        }
    }

    /**
     * Buffers the written data and stores it to the resource on close.
     */
    private class ResourceOutputStream extends OutputStream
    {
        private final CCResource resource;

        /**
         * Holds every written byte until close; before that the resource is unchanged.
         */
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public ResourceOutputStream( CCResource resource )
        {
            this.resource = resource;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( int b ) throws IOException
        {
            buffer.write( b );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( byte[] b ) throws IOException
        {
            buffer.write( b );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( byte[] b, int off, int len ) throws IOException
        {
            buffer.write( b, off, len );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException
        {
            // The whole buffer goes to the resource in one setData call. Closing without any write
            // stores empty data, and a second close writes the same bytes again.
            resource.setData( new ByteArrayInputStream( buffer.toByteArray() ) );
        }
    }
}
