package com.inet.viewer;

import com.inet.annotations.PublicApi;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of a background task that runs on its own thread and reports status and progress as bound
 * properties.
 */
@PublicApi
public abstract class Progress implements Runnable {

    public static final int TYPE_PAGELOADER = 0;

    public static final int TYPE_PRINT = 1;

    public static final int TYPE_EXPORT = 2;

    public static final int TYPE_SEARCH = 3;

    public static final int TYPE_INVISIBLE = 4;


    public final static int STATUS_NOT_INITIALIZED = -1;

    public final static int STATUS_INITIALIZED = 0;

    public final static int STATUS_RUNNING = 1;

    public final static int STATUS_COMPLETED = 2;

    public final static int STATUS_CANCELED = 3;

    public final static int STATUS_ERROR = 4;

    public final static int STATUS_IDLE = 5;

    public static final String PROP_PROGRESS_STATUS = "ProgressStatus";

    public static final String PROP_PROGRESS_TOTAL = "ProgressTotal";

    public static final String PROP_PROGRESS_STEP = "ProgressStep";

    public static final String PROP_PROGRESS_INDETERMINATE = "ProgressIndeterminate";

    private int status = STATUS_NOT_INITIALIZED;

    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private int type;

    private int totalProgress;

    private int progress;

    private boolean indeterminate = false;

    private String errorMessage;

    private ReportView reportView;

    private ViewerContext viewerContext;

    private Component parentComponent;

    /**
     * Created by startProgress(); null before the first start.
     */
    Thread thread;


    /**
     * Registers with the pool before setting STATUS_INITIALIZED, so the pool's listener sees that
     * change; this runs before any subclass constructor body.
     */
    public Progress(ReportView reportView, int type) {
        this.type = type;
        this.reportView = reportView;

        if(reportView != null) {
            reportView.getReportViewer().getProgressPool().registerProgress(this);
            parentComponent = reportView.getComponent();
            viewerContext = reportView.getReportViewer().getViewerContext();
        }
        setStatus(STATUS_INITIALIZED);
    }

    /**
     * Not registered with any ProgressPool.
     */
    public Progress(Component parent, ViewerContext vContext, int type) {
        this.type = type;
        viewerContext = vContext;
        parentComponent = parent;
        setStatus(STATUS_INITIALIZED);
    }
    
    /**
     * Start the progress, do not overwrite this method
     */
    public final void startProgress() {
        // A finished progress may be started again on a new thread; only a live thread blocks the
        // start.
        if(thread != null && thread.isAlive()) {
            throw new ViewerException("Progress '" + getName() + "' is already running");
        }
        thread = new Thread(this, this.getName());
        thread.setPriority(Thread.NORM_PRIORITY);
    	setStatus(STATUS_RUNNING);
        setErrorMessage(null);
        // Indeterminate tasks run on a daemon thread, which does not keep the JVM alive; a total
        // of 1 keeps the status from turning to STATUS_IDLE.
        if(indeterminate) {
            thread.setDaemon(true);
            setTotalProgress(1);
        }
        thread.start();
    }

    /**
     * Get the name of the Progress, this is used for the name of the thread.
     * 
     * @return the name
     */
    public abstract String getName();

    /**
     * Cancel this progress
     */
    public abstract void cancel();

    /**
     * Get the type of this progress, the type is used by the ProgressPool, the types are:
     * <ul>
     * <li>TYPE_EXPORT
     * <li>TYPE_PRINT
     * <li>TYPE_SEARCH
     * <li>TYPE_PAGELOADER
     * <li>TYPE_INVISIBLE
     * </ul>
     * 
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Blocks until completed, canceled or errored; an interrupt ends the wait without an
     * exception, even if not finished.
     */
    public void waitUntilFinished() {
        try {
            synchronized (this) {
                while ( !isFinished() ) {
                    this.wait();
                }
            }
        } catch ( InterruptedException e ) {
        }
    }

    /**
     * Check if this progress has an indeterminate status.
     * 
     * @return true, if this is indeterminate
     */
    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * Changes this progress state to indeterminate progress state
     * 
     * @param indeterminate indeterminate progress state
     */
    public void setIndeterminate(boolean indeterminate) {
        boolean oldValue = this.indeterminate;
        this.indeterminate = indeterminate;
        propertyChangeSupport.firePropertyChange(PROP_PROGRESS_INDETERMINATE, oldValue, indeterminate);
    }

    /**
     * set the current status
     * 
     * @param status the current status
     */
    public void setStatus(int status) {
        // PropertyChangeSupport fires nothing when old and new status are equal, but waiting
        // threads are still woken.
        int o = this.status;
        this.status = status;
        propertyChangeSupport.firePropertyChange(PROP_PROGRESS_STATUS, o, this.status);
        synchronized(this) { // always notify after status changes to avoid threads waiting for ever on a finished progress
            this.notifyAll();
        }
    }

    /**
     * Checks if this progress is finished. This means if it has completed, is canceled or has an error.
     * 
     * @return true, if is finished
     */
    public boolean isFinished() {
        // Reads the status once so the three checks see the same value.
        int status = this.status;

        if(status == STATUS_CANCELED || status == STATUS_COMPLETED || status == STATUS_ERROR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if this progress is canceled.
     * 
     * @return true, if progress was canceled
     */
    public boolean isCanceled() {
        return status == STATUS_CANCELED;
    }

    /**
     * Checks if this progress errored.
     * 
     * @return true, if got an error
     */
    public boolean isErrored() {
        return status == STATUS_ERROR;
    }

    /**
     * set the total maximum of the progress this bar can reach. The maximum value is the value
     * representing the finished state of the progress. This is the maximum value for the progress
     * bar. To get the percentage value, use the formula: value/totalProgress = (for ex.) 43/234
     * <P>
     * Setting 0 changes the status to STATUS_IDLE. Setting a value other than 0 while the
     * progress is idle changes the status back to STATUS_RUNNING.
     * 
     * @param totalProgress maximum progress value
     */
    public void setTotalProgress(int totalProgress) {
        // The status change fires before the total change, so status listeners see the old total.
        int old = this.totalProgress;
        this.totalProgress = totalProgress;
        if(totalProgress == 0) {
            setStatus(STATUS_IDLE);
        } else if(getStatus() == STATUS_IDLE) {
            setStatus(STATUS_RUNNING);
        }
        propertyChangeSupport.firePropertyChange(PROP_PROGRESS_TOTAL, old, totalProgress);
    }

    /**
     * get the total maximum of the progress bar
     * 
     * @see #setTotalProgress
     * @return int the total progress value
     */
    public int getTotalProgress() {
        return totalProgress;
    }

    /**
     * Sets the current progess position
     * <P>
     * after all tasks finished call <code>setProgress(totalProgress)</code> to show 100% finished
     * task.
     * 
     * @see #getProgress
     * @param progress current progress value
     */
    public void setProgress(int progress) {
        int old = this.progress;
        this.progress = progress;
        propertyChangeSupport.firePropertyChange(PROP_PROGRESS_STEP, old, this.progress);
    }

    /**
     * get the current progress position.
     * 
     * @return the current progress position
     */
    public int getProgress() {
        return progress;
    }

    public ReportView getReportView() {
        return reportView;
    }

    /**
     * get the status of this progress
     * 
     * @return the status value
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets the error message which caused this progress to fail
     * 
     * @return error message, null if this progress has no error
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set a error message
     * 
     * @param msg the message
     */
    public void setErrorMessage(String msg) {
        this.errorMessage = msg;
    }

    /**
     * show error
     * 
     * @param ex the Throwable
     */
    public void showError(Throwable ex) {
        // The message is set before the status so listeners reacting to STATUS_ERROR can read it.
        setErrorMessage(ex.getMessage());
        setStatus(STATUS_ERROR);
        // Without a viewer context the error is only printed.
        if(viewerContext == null) {
            ViewerUtils.printStackTrace(ex);
        } else {
            viewerContext.showError(ex, parentComponent);
        }
    }

    /**
     * Add a PropertyChangeListener to the listener list. The listener is registered for all bound
     * properties of this class; there are:
     * <p>
     * <li>status <li>progress <li>totalProgress <li>indeterminate
     * <p>
     * 
     * @param l The listener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * 
     * @param l The listener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Also detaches the ProgressPool's StatusListener; the array is a copy, so removing while
     * iterating is fine.
     */
    protected void removeAllListeners() {
        PropertyChangeListener[] l = propertyChangeSupport.getPropertyChangeListeners();
        for(int i = 0; i < l.length; i++) {
            propertyChangeSupport.removePropertyChangeListener(l[i]);
        }
    }
}
