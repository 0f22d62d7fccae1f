/*
 * Writes the report data of one report view to a file in the background. run picks
 * ArchiveFactory.storeWithViewer or ArchiveFactory.store from the file extension. Errors are shown
 * through the viewer context unless cancel() set status 3 first.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stores the report data of a report view in a report archive file.
 */
public class ArchiveSaveProgress extends Progress {

    private final File file;
    private final ReportViewer viewer;
    
    public ArchiveSaveProgress( ReportView rv, File file ) {
        super( rv, 2 );
        this.file = file;
        // The viewer is taken from the view here because the error branch of run needs its
        // context.
        viewer = rv.getReportViewer();
    }

    @Override
    public void cancel() {
        setStatus( 3 );
    }


    @Override
    public String getName() {
        return "JRA load progress"; //$NON-NLS$
    }

    public void run() {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The check ignores case, so "Report.JAR" is stored with the viewer while "Report.jra"
            // takes the plain store path.
            if (file.getName().toLowerCase().endsWith(".jar")) { //$NON-NLS$
                ViewerUtils.debug("JRA save with viewer"); //$NON-NLS$
                ArchiveFactory.storeWithViewer( fos, getReportView().getReportData());
            } else {
                ViewerUtils.debug("JRA save without viewer"); //$NON-NLS$
                ArchiveFactory.store( fos, getReportView().getReportData() );
            }
            fos.close();
            setStatus( 2 );
        } catch( Throwable t ) {
            if( getStatus() == 3 ) {
                ViewerUtils.log( "JRA Save: Operation canceled by user" ); //$NON-NLS$
                return;
            }
            viewer.getViewerContext().showError(t, viewer);
            setErrorMessage( t.getMessage() );
            setStatus( 4 );
        } finally {
            // Listeners are dropped on success, cancel and failure alike.
            removeAllListeners();
        }
    }
}
