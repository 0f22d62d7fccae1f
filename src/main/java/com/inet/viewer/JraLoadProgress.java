/*
 * Loads a report archive file within a progress and opens it as a new report view in the viewer;
 * failures are shown through the viewer context unless the progress was cancelled first.
 */
package com.inet.viewer;

import java.io.File;
import java.io.FileInputStream;

import com.inet.viewer.archive.ArchiveFactory;

/**
 * Progress for loading a JRA file.
 */
public class JraLoadProgress extends Progress {

    private ReportViewer reportViewer;

    private File file;

    public JraLoadProgress( ReportViewer reportViewer, File file ) {
        super( reportViewer.getComponent(), reportViewer.getViewerContext(), 0 );
        this.reportViewer = reportViewer;
        this.file = file;
    }

    @Override
    public void cancel() {
        // Only records the cancel status; run checks it when loading throws, so it logs instead of
        // showing an error.
        setStatus( 3 );
    }

    @Override
    public String getName() {
        return "JRA load progress";
    }

    @Override
    public void run() {
        try {
            FileInputStream fileData = new FileInputStream( file );
            RenderData data = ArchiveFactory.load( fileData );
            fileData.close();
            reportViewer.addNewReportView( data, true );
            setStatus( 2 );
        } catch( Throwable e ) {
            if( getStatus() == 3 ) {
                ViewerUtils.log( "JRA Load: Operation canceled by user" );
                return;
            }
            ViewerContext context = reportViewer.getViewerContext();
            context.showError( e, reportViewer );
            setErrorMessage( e.getMessage() );
            setStatus( 4 );
        } finally {
            // Runs on every exit from run, including the early return after a cancel.
            removeAllListeners();
        }
    }
}
