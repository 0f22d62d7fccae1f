package com.inet.viewer;

import com.inet.viewer.archive.ArchiveFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Save a report archive to a file using a progress indicator.
 */
public class SaveArchiveProgress extends Progress
{
    private final File file;
    private final ReportViewer reportViewer;

    /**
     * Create a new instance.
     *
     * @param reportView the report view of the report that is saved as archive.
     * @param file the externals file object
     */
    public SaveArchiveProgress( ReportView reportView, File file )
    {
        super( reportView, 2 );
        this.file = file;
        // The viewer is captured at construction and used later for error reporting from run.
        this.reportViewer = reportView.getReportViewer();
    }

    /**
     * @see com.inet.viewer.Progress#cancel()
     */
    @Override
    public void cancel()
    {
        // Status 3 is checked in run's catch, so a failure after cancelling is only logged and not
        // shown as an error.
        setStatus( 3 );
    }

    /**
     * @see com.inet.viewer.Progress#getName()
     */
    @Override
    public String getName()
    {
        return "JRA load progress";
    }

    /**
     * @see com.inet.viewer.Progress#run()
     */
    @Override
    public void run()
    {
        try
        {
            FileOutputStream out = new FileOutputStream( file );

            // A ".jar" name, in any case, writes a self-contained archive including the viewer.
            // Any other name writes a plain archive.
            if( file.getName().toLowerCase().endsWith( ".jar" ) )
            {
                ViewerUtils.debug( "JRA save with viewer" );
                ArchiveFactory.storeWithViewer( out, getReportView().getReportData() );
            }
            else
            {
                ViewerUtils.debug( "JRA save without viewer" );
                ArchiveFactory.store( out, getReportView().getReportData() );
            }

            out.close();
            setStatus( 2 );
        }
        catch( Throwable t )
        {
            // status 3: canceled
            if( getStatus() == 3 )
            {
                ViewerUtils.log( "JRA Save: Operation canceled by user" );
                return;
            }
            // The error is shown first, then the message is stored, then the status is set to 4.
            reportViewer.getViewerContext().showError( t, reportViewer );
            setErrorMessage( t.getMessage() );
            setStatus( 4 );
        }
        finally
        {
            // Listeners are removed on every exit path, including the cancel return.
            removeAllListeners();
        }
    }
}
