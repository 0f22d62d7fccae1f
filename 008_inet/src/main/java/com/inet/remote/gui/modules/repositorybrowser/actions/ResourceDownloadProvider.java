package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.report.repository.RepositoryItem;

import java.io.IOException;
import java.io.OutputStream;

import nextapp.echo2.app.filetransfer.DownloadProvider;

/**
 * A support class for downloading a {@link RepositoryItem} to the client. 
 */
public class ResourceDownloadProvider implements DownloadProvider
{

    private final RepositoryItem resource;

    /**
     * Create a new instance
     * @param resource the resource to provide.
     */
    public ResourceDownloadProvider( RepositoryItem resource )
    {
        this.resource = resource;
    }
   
    /**
     * {@inheritDoc}
     * @return "application/crystalclear"
     */
    public String getContentType()
    {
        return "application/crystalclear";//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     * @return the resource filename
     */
    public String getFileName()
    {
        return resource.getName();
    }

    /**
     * {@inheritDoc}
     * @return the size of the resource
     */
    public int getSize()
    {
        // Sizes above Integer.MAX_VALUE overflow when cast to int.
        return (int)resource.getSize();
    }
 
    /**
     * {@inheritDoc}
     */
    public void writeFile( OutputStream out ) throws IOException
    {
        // The whole content is written in a single call, so it is all held in memory at once.
        out.write( resource.getContent() );
    }

}
