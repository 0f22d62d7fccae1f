/*
 * Streams a repository resource to the browser for an echo2 download. getFileName and getSize come
 * from the resource, and the content type is always the same fixed value. writeFile copies the
 * resource's data stream into the response and logs the download only after the copy finishes
 * without an exception.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.lib.util.IOFunctions;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryEventLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nextapp.echo2.app.filetransfer.DownloadProvider;

/**
 * Provides the resource content in {@link #writeFile(OutputStream) writeFile}. This class is used in
 * {@link DownloadResourceAction}.
 */
public class ResourceDownloadProvider implements DownloadProvider {

    /**
     * The resource whose name, size and data are served.
     */
    private final CCResource resource;

    /**
     * Creates a new instance.
     * 
     * @param resource the resource to download.
     */
    public ResourceDownloadProvider( CCResource resource ) {
        this.resource = resource;
    }

    @Override
    public String getContentType() {
        return "application/crystalclear";
    }

    @Override
    public String getFileName() {
        return resource.getName();
    }

    @Override
    public int getSize() {
        // The repository gives a long size, which is cast to the int that DownloadProvider
        // expects.
        return (int)resource.getSize();
    }

    @Override
    public void writeFile( OutputStream out ) throws IOException {
        InputStream in = resource.getDataStream( true );
        // Without a data stream nothing is written and no download is logged.
        if( in == null ) {
            return;
        }
        try {
            IOFunctions.copyData( in, out );
            // Logged only after copyData returns, so a copy that throws is never recorded as a
            // download.
            RepositoryEventLog.DownloadWebRepository.log( resource.getRelativePath() );
        } finally {
            try {
                // The stream is closed whether the copy succeeds or not; an error while closing is
                // ignored.
                in.close();
            } catch( IOException e ) {
                // nothing to do
            }
        }
    }
}
