/*
 * Loads a report archive file in the background and opens it as a new report view. run reads the
 * file through ArchiveFactory and hands the resulting RenderData to the viewer. It reports
 * failures through the viewer context unless cancel() set status 3 first.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveFactory;

import java.io.File;
import java.io.FileInputStream;

/**
 * Loads a report archive file and opens it in a new report view.
 */
public class ArchiveLoadProgress extends Progress {

    private ReportViewer viewer;
    
    private File file;
    
    public ArchiveLoadProgress( ReportViewer viewer, File file ) {
        super( viewer.getComponent(), viewer.getViewerContext(), 0 );
        this.viewer = viewer;
        this.file = file;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        setStatus( 3 );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "JRA load progress"; //$NON-NLS$
    }

    /** 
     * {@inheritDoc}
     */
    public void run() {
        try {
            FileInputStream fis = new FileInputStream(file);
            RenderData data = ArchiveFactory.load( fis );
            // The stream is closed before the new view is added, so a failure in addNewReportView
            // leaves no open file.
            fis.close();
            viewer.addNewReportView( data, true );
            setStatus( 2 );
        } catch( ViewerException e ) {
            // A ViewerException is only shown. Status and error message stay unchanged, unlike the
            // branch below.
            viewer.getViewerContext().showError(e, viewer);
        } catch( Throwable t ) {
            // When cancel() has set status 3, the failure is logged and no dialog is shown. The
            // finally block still runs on this return.
            if( getStatus() == 3 ) {
                ViewerUtils.log( "JRA Load: Operation canceled by user" ); //$NON-NLS$
                return;
            }
            viewer.getViewerContext().showError( t, viewer );
            setErrorMessage( t.getMessage() );
            setStatus( 4 );
        } finally {
            removeAllListeners();
        }
    }
}
