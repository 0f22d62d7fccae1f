/*
 * Adapts one repository resource to the download interface. The file name comes from the resource
 * name and the size from its length. The content is the resource's full data, written in one piece
 * to the output stream.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.report.repository.Resource2;

import java.io.IOException;
import java.io.OutputStream;

import nextapp.echo2.app.filetransfer.DownloadProvider;

/**
 * creates the Download Object
 *
 */
public class ResourceDownloadProvider implements DownloadProvider
{

    private final Resource2 resource;

    /**
     * create the DownloadProvider
     *
     * @param res the filed resource
     */
    public ResourceDownloadProvider( Resource2 res )
    {
        this.resource = res;
    }

    @Override
    public String getContentType()
    {
        return "application/crystalclear";
    }

    @Override
    public String getFileName()
    {
        return resource.getName();
    }

    @Override
    public int getSize()
    {
        // The long length is narrowed to the int that the interface returns.
        return (int) resource.getLength();
    }

    @Override
    public void writeFile( OutputStream out ) throws IOException
    {
        out.write( resource.getData() );
    }
}
