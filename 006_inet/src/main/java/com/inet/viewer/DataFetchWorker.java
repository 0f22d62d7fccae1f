package com.inet.viewer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.inet.viewer.i18n.MessageBundle;

/**
 * Provides a worker thread to execute some progress independent from the Swing thread.
 */
public class DataFetchWorker extends RenderWorker
{
    /** The source task, whose data should be reloaded via the worker. */
    private ReportFetchTask   source;

    /**
     * Creates a new control thread.
     *
     * @param source
     *            the task whose data is loaded by this worker.
     */
    DataFetchWorker( ReportFetchTask source, JComponent aComponent )
    {
        super( source.getReportView(), aComponent, 0 );
        this.source = source;
    }

    /**
     * Get the name for the worker to show in the thread model/progress list.
     *
     * @return the name for the worker to show in the thread model/progress list.
     */
    public String getName()
    {
        return "Worker - DataFetcher";
    }

    /**
     * Overwritten to do additional stop operations.
     */
    public void cancel()
    {
        try {
            source.setStopped(true);
            source.setActive(false);
            setStatus(3);
            SwingReportView view = source.getReportView();
            view.getReportViewer().getViewerContext().showStatusMessage(view,  MessageBundle.getMsg("error.loading.canceled"), true);
	        Runnable cancelLoading = new Runnable() {
	            public void run()
	            {
	                try
	                {
	                    source.getReportData().stop();
	                    getTaskQueue().clear();
	                    if( workerThread != null && workerThread.isAlive() )
	                    {
	                        workerThread.interrupt();
	                        workerThread = null;
	                    }
	                    source.resetLoading();
	                }
	                catch( ViewerException e )
	                {
	                    ViewerUtils.debug( "progress canceled" );
	                }
	            }
	        };
	        if( SwingUtilities.isEventDispatchThread() )
	        {
	            Thread cancelThread = new Thread( cancelLoading, "Worker - Cancel Loading" );
	            cancelThread.start();
	        }
	        else
	        {
	            cancelLoading.run();
	        }
	        super.cancel();
        } catch (ViewerException e) {
            ViewerUtils.debug( "progress canceled" );
        }
    }
}
