/*
 * Serves one repository resource as a file download: the content type is fixed, the file name and
 * size come from the resource, and writeFile copies the resource's data stream into the given
 * output stream. The input stream is closed once copying ends.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.lib.util.IOFunctions;
import com.inet.report.repository.CCResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nextapp.echo2.app.filetransfer.DownloadProvider;

/**
 * {@link DownloadProvider} to allow the download of a {@link CCResource}.
 */
public class ResourceDownloadProvider implements DownloadProvider {

    private final CCResource resource;

    /**
     * @param resource the Resource to download.
     */
    public ResourceDownloadProvider( CCResource resource ) {
        this.resource = resource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType() {
        return "application/crystalclear";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileName() {
        return resource.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        return (int)resource.getSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeFile( OutputStream out ) throws IOException {
        InputStream inp = resource.getDataStream();
        // A resource without a data stream gives an empty download, with nothing written and no
        // error raised.
        if( inp == null ) {
            return;
        }
        try {
            IOFunctions.copyData( inp, out );
        } finally {
            // The stream is closed even when copying throws, and a failure on close is ignored so
            // it cannot replace the copy's own exception.
            try {
                inp.close();
            } catch( IOException ex ) {
                // ignore
            }
        }
    }
}
