package com.inet.viewer;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class to implement a Progress.
 * Call startProgress() to run this in a background Thread. The current state is returned by {@link #getStatus()}.
 * Possible states are
 * <ul>
 * <li> not initialized
 * <li> initialized
 * <li> running
 * <li> completed
 * <li> canceled
 * <li> error
 * <li> idle
 * </ul>
 * Registered PropertyChangeListeners receive messages if the 'ProgressStatus', 'ProgressTotal', 'ProgressStep'
 * and 'ProgressIndeterminate' properties change.
 * <b>The run method must notice the canceled state, be aware that this can also happen from outside
 * of this process.</b>
 * <p>
 * @see ViewerContext
 */
public abstract class Progress implements Runnable {

    /**
     * Progress type for page loading and paging.
     */
    public static final int TYPE_PAGELOADER = 0;

    /**
     * Progress type for printing.
     */
    public static final int TYPE_PRINT = 1;

    /**
     * Progress type for exportation.
     */
    public static final int TYPE_EXPORT = 2;

    /**
     * Progress type for searching.
     */
    public static final int TYPE_SEARCH = 3;

    /**
     * Progress type for user defined Progresses.
     */
    public static final int TYPE_INVISIBLE = 4;

    /**
     * The Progress has not been initialized yet.
     */
    public static final int STATUS_NOT_INITIALIZED = -1;
    /**
     * The Progress has been created but not started.
     */
    public static final int STATUS_INITIALIZED = 0;
    /**
     * Progress is running.
     */
    public static final int STATUS_RUNNING = 1;
    /**
     * Progress has been completed.
     */
    public static final int STATUS_COMPLETED = 2;
    /**
     * Progress has been canceled.
     */
    public static final int STATUS_CANCELED = 3;
    /**
     * Progress is a error state.
     */
    public static final int STATUS_ERROR = 4;
    /**
     * Progress is running with unknown amount of work (total progress is 0).
     * If a non-zero total progress is set, the progress changes to {@link #STATUS_RUNNING}.
     */
    public static final int STATUS_IDLE = 5;

    /**
     * Event is send by PropertyChangeSupport
     */
    public static final String PROP_PROGRESS_STATUS = "ProgressStatus";

    /**
     * Event is send by PropertyChangeSupport
     */
    public static final String PROP_PROGRESS_TOTAL = "ProgressTotal";

    /**
     * Event is send by PropertyChangeSupport
     */
    public static final String PROP_PROGRESS_STEP = "ProgressStep";

    /**
     * Event is send by PropertyChangeSupport
     */
    public static final String PROP_PROGRESS_INDETERMINATE = "ProgressIndeterminate";

    private int status = Progress.STATUS_NOT_INITIALIZED;

    /**
     * The propertyChangeSupporter.
     */
    protected final PropertyChangeSupport propertySupporter = new PropertyChangeSupport(this);

    private int type;

    private int totalProgress;
    private int progress;
    private boolean indeterminate = false;
    private String errorMessage;
    private ReportView reportView;
    private ViewerContext viewerContext;
    private Component component;

    /**
     * The Thread that runs the progess when {@link #startProgress()} is called.
     */
    Thread thread;

    /**
     * Creates a new Progress with a given type and the ViewerContext from the ReportView.
     * If no instance of ReportView is available, use Progress(Component, ViewerContext, int)
     * @param reportView The ReportView where the Progress is rendered for or null
     * @param type the type of progress
     * @see ViewerContext
     */
    public Progress( ReportView reportView, int type) {
        this.type = type;
        this.reportView = reportView;
        if( reportView != null ) {
            // Registers with the pool before the status is set, so the pool's StatusListener sees
            // the STATUS_INITIALIZED change and any listeners already attached to the pool receive
            // it too.
            reportView.getReportViewer().getProgressPool().addProgress( this );
            this.component = reportView.getComponent();
            viewerContext = reportView.getReportViewer().getViewerContext();
        }
        // The field starts at STATUS_NOT_INITIALIZED, so this change always fires a
        // 'ProgressStatus' event from -1 to 0.
        setStatus( STATUS_INITIALIZED );
    }

    /**
     * Creates a new Progress with a given type.
     * This method should also be used, if a instance of ReportView is not available
     * @param component the component where this progress is rendered for or required
     * @param viewerContext the ViewerContext
     * @param type the type of progress
     * @see ViewerContext
     */
    public Progress(Component component, ViewerContext viewerContext, int type) {
        this.type = type;
        this.viewerContext = viewerContext;
        this.component = component;
        // This constructor does not register with any ProgressPool, so such a progress is never
        // listed there and the pool fires no 'LastRunning' events for it.
        setStatus( STATUS_INITIALIZED );
    }
    /**
     * Start this progress in a background Thread and sets the status to {@link #STATUS_RUNNING}.
     * The Thread has a priority of Thread.NORM_PRIORITY
     * @throws ViewerException if this Progress is already running
     */
    public final void startProgress() {
         // A thread that has ended may be replaced, so a finished progress can be started again;
         // only a still-alive thread blocks a restart.
         if( thread != null && thread.isAlive() ) {
             throw new ViewerException("Progress '"+getName()+"' is already running");
         }
         thread = new Thread(this, getName());
         thread.setPriority(Thread.NORM_PRIORITY);
         // The status is set before the thread starts, so run() never sees STATUS_INITIALIZED, and
         // listeners hear RUNNING before any work happens.
         setStatus(STATUS_RUNNING);
         // Clears any message left from an earlier run so a restart does not report a stale error.
         setErrorMessage(null);
         if (indeterminate) {
            // The daemon flag must be set before start(); Thread throws
            // IllegalThreadStateException otherwise.
            thread.setDaemon(true);
            // A non-zero total keeps the status at RUNNING; with a total of 0, setTotalProgress
            // would switch it to STATUS_IDLE.
            setTotalProgress(1);
         }
         thread.start();
    }

    /**
     * Return the name of this Progress. It is also used as the name of the background Thread.
     * @return the name
     */
    public abstract String getName();

    /**
     * Cancels the process of the Progress.
     */
    public abstract void cancel();

    /**
     * Return the type for this Progress
     * @return the type, see TYPE_* constants.
     */
    public int getType() {
        return type;
    }

    /**
     * Waits until this Progress is reach a finished state.
     */
    public void waitUntilFinished() {
    	try {
    		// Must lock on this because setStatus calls notifyAll on the same monitor; the loop
    		// re-checks isFinished to guard against spurious wakeups.
    		synchronized(this) {
				// Returns at once if the progress is already canceled, completed or in error, so
				// callers never block on a finished progress.
				while (!isFinished())
					wait();
    		}
		} catch (InterruptedException e) {
		}
    }

    /**
     * Checks whether this is progress indeterminate or determinate.
     * @return true, if progress is indeterminate.
     */
    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * Sets whether this is progress indeterminate or determinate.
     * The given Boolean will be send to the property listeners about the property {@link #PROP_PROGRESS_INDETERMINATE}.
     * An indeterminate progress gets a total of one when started.
     * @param indeterminate the new value
     */
    public void setIndeterminate(boolean indeterminate) {
        boolean oldIndeterminate = this.indeterminate;
        this.indeterminate = indeterminate;
        propertySupporter.firePropertyChange( PROP_PROGRESS_INDETERMINATE, oldIndeterminate, indeterminate );
    }

    /**
     * Sets the status, notifies the listeners and wakes up all waiting threads.
     * @param newStatus the new status
     */
    public void setStatus(int newStatus) {
        int oldStatus = status;
        // The field is written outside the lock and is not volatile, so other threads may see the
        // change late; the notifyAll below is what reliably wakes waiters.
        status = newStatus;
        // PropertyChangeSupport fires nothing when old and new values are equal, so setting the
        // same status twice notifies no listener, but waiters are still woken.
        propertySupporter.firePropertyChange( PROP_PROGRESS_STATUS, oldStatus, status );

        synchronized (this) {
			// Wakes every thread blocked in waitUntilFinished so each can re-check isFinished.
			notifyAll();
        }
    }

    /**
     * Checks if this progress is finish. That means this progress can no more run.
     * @return true, if this progress is finish, otherwise false.
     */
    public boolean isFinished() {
        return status == STATUS_CANCELED || status == STATUS_COMPLETED || status == STATUS_ERROR;
    }

    /**
     * Checks if this progress is canceled.
     * @return true, if the progress was canceled, otherwise false.
     */
    public boolean isCanceled() {
        return status == STATUS_CANCELED;
    }

    /**
     * Checks if this progress has errors.
     * @return true, if the progress has errors, otherwise false.
     */
    public boolean isErrored() {
        return status == STATUS_ERROR;
    }

    /**
     * Sets the total progress.
     * @param totalProgress the total progress
     */
    public void setTotalProgress(int totalProgress) {
        int oldTotalProgress = this.totalProgress;
        this.totalProgress = totalProgress;
        // A total of 0 means the amount of work is unknown, so the status becomes IDLE no matter
        // what it was before, even a finished state.
        if (totalProgress == 0)
            setStatus(STATUS_IDLE);
        else if (getStatus() == STATUS_IDLE) {
            // Only IDLE is promoted; a progress that is still INITIALIZED keeps that status when a
            // non-zero total is set.
            setStatus(STATUS_RUNNING);
        }
        // The total event fires after the status event, so listeners reacting to the status change
        // still see the old total in this event's old value.
        propertySupporter.firePropertyChange( PROP_PROGRESS_TOTAL, oldTotalProgress, totalProgress );
    }

    /**
     * Returns the total progress.
     * @return total progress.
     */
    public int getTotalProgress() {
        return totalProgress;
    }

    /**
     * Set the progress state.
     * @param progress the progress status between 0 and the returned value from the method {@link #getTotalProgress()}
     * @see #setTotalProgress(int)
     */
    public void setProgress(int progress) {
        int oldProgress = this.progress;
        this.progress = progress;
        propertySupporter.firePropertyChange( PROP_PROGRESS_STEP, oldProgress, progress );
    }

    /**
     * Returns progress.
     * @return progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Returns the Instance of ReportView or null, if no ReportView exist.
     * @return The Instance of ReportView or null
     */
    public ReportView getReportView() {
        return reportView;
    }

    /**
     * Returns the current state of progress.
     * @return a state, see the STATUS_* constants.
     * @see #addPropertyChangeListener(PropertyChangeListener)
     * @see #STATUS_NOT_INITIALIZED
     * @see #STATUS_CANCELED
     * @see #STATUS_COMPLETED
     * @see #STATUS_ERROR
     * @see #STATUS_INITIALIZED
     * @see #STATUS_RUNNING
     * @see #STATUS_IDLE
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets the error message.
     * @return the error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the error message.
     * @param errorMessage a error message
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Shows an error with the message text of the given exception and set the status to STATUS_ERROR.
     * @param t the Throwable to show
     */
    public void showError(Throwable t) {
        setErrorMessage(t.getMessage());
        setStatus(STATUS_ERROR);

		// Without a ViewerContext the error is only logged; the status and message are set first
		// either way so waiters and listeners see the error state.
		if (viewerContext == null)
			ViewerUtils.printStackTrace(t);
		else
			viewerContext.showError(t, component);
    }


    /**
     * Adds the listener that listens the changes of progress.
     * @param listener the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertySupporter.addPropertyChangeListener(listener);
    }

    /**
     * Removes listener.
     * @param listener the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupporter.removePropertyChangeListener(listener);
    }

    /**
     * Frees up the Progress class by removing all registered property change listeners.
     */
    protected void cleanUp() {
        // Works on a copy of the listener array, so removing entries during the loop is safe; this
        // also drops the pool's StatusListener.
        PropertyChangeListener[] listeners = propertySupporter.getPropertyChangeListeners();
        for (int i=0; i<listeners.length; i++) {
            propertySupporter.removePropertyChangeListener(listeners[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    public abstract void run();
}
