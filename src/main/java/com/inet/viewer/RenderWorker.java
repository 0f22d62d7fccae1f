package com.inet.viewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * This class is the worker thread for the SwingReportView.
 * With this thread all render request are send. So there is no executing more then one work item.
 * Every Runnable is lined up in this worker.
 * - in this worker you can stop the current Action or remove a list of Actions of the worker
 * - an action can be started, if the worker is free
 * - before executing, the worker checks whether the component it belongs to is still displayable.
 */
class RenderWorker extends Progress {

    /**
     * The component to which this worker belongs.
     * The worker is only running, if the java-component is still displayable, e.g. exists in the gui-hirachie.
     */
    JComponent component;
    /**
     * Returned by getName instead of the thread's own name.
     */
    private String name = "Worker"; // the name of this worker, set by setName

    // if the component is created from an non displayable we need to wait until it is in the GUI
    // after that this flag is set to true
    private boolean displayable;
    /**
     * the runnable that is currently executed
     */
    Runnable current;

    /**
     * The queue of actions
     */
    private final List queue = Collections.synchronizedList( new ArrayList() );

    /**
     * if this worker get canceled it will stop the work and exit. And after this nothing happen anymore with this worker.
     */
    private volatile boolean cancelled = false;

    /**
     * Create the worker with a JComponent as parent
     * @param report the report view
     * @param parent the parent component
     * @param priority priority
     */
    public RenderWorker( ReportView report, JComponent parent, int priority ) {
        super( report, priority );
        setIndeterminate( true );
        this.component = parent;
        // Stays false when the component is not yet shown; checkInterrupted sets it on first
        // sight. Until then a non-displayable component does not stop the worker.
        if( component != null && component.getRootPane() != null && component.getRootPane().isDisplayable() ) {
            displayable = true;
        }
    }

    /**
     * Adds a new item to queue of the worker.
     * @param item the new parameter for the worker
     */
    final void enqueue( Runnable item ) {
        if( item == null ) {
            throw new NullPointerException( "Runnable is null" );
        }

        // Add, total and notify under the queue lock, so the worker waiting in takeNext wakes and
        // sees the new size.
        synchronized( queue ) {
            queue.add( item );
            setTotalProgress( queue.size() );
            queue.notify();
        }
    }

    /**
     * Check if the worker is allowed to run.
     * @throws InterruptedException In the worker is canceled or the component not displayable any more.
     */
    private final void checkInterrupted() throws InterruptedException {
        // Throws once cancelled, or once the component had been displayable and its root pane is
        // gone or no longer displayable.
        if( cancelled || displayable && component != null
            && ( component.getRootPane() == null || !component.getRootPane().isDisplayable() ) ) {
            throw new InterruptedException(); //component is not anymore part of Hierarchy
        }
        if( component != null && component.getRootPane() != null && component.getRootPane().isDisplayable() ) {
            displayable = true;
        }
    }

    /**
     * Take the next Runnable in the worker.
     * @return the next Runnable.
     * @throws Exception in any case
     */
    private final Runnable takeNext() throws Exception {
        // current is cleared first so nothing looks running while the worker waits for the next
        // item.
        synchronized( queue ) {
            current = null;
            if( queue.size() > 0 ) {
                checkInterrupted();
            }
            while( queue.size() == 0 ) {
                // We set progress to 0 here because the thread could be idle again and we
                // need to knock out any remaining messages e.g. Rendering %2 of %4 etc.
                checkInterrupted();
                setTotalProgress( 0 );
                // wait releases the lock for enqueue. The timeout makes cancel and displayability
                // get rechecked at least every 5 seconds, even without a notify.
                queue.wait( 5000L ); // idle check after a timeout
            }
            // FIFO: the oldest item is run first.
            return (Runnable)queue.remove( 0 );
        }
    }

    /**
     * Cleans the queue of renders after the first.
     */
    final void keepLatest() {
        // Keeps the first, i.e. oldest, queued item. The item already running is no longer in the
        // queue and is unaffected; an empty queue stays empty.
        synchronized( queue ) {
            if( queue.size() > 0 ) {
                Runnable first = (Runnable)queue.get( 0 );
                queue.clear();
                queue.add( first );
            }
        }
    }

    /**
     * Deletes all actions of the queue that are instances of the passed class. This methods lock the action queue.
     * @param cls class
     */
    final void removeInstancesOf( Class cls ) {
        synchronized( queue ) {
            for( int i = 0; i < queue.size(); i++ ) {
                if( cls.isInstance( queue.get( i ) ) ) {
                    queue.remove( i );
                    // Steps back so the element that moved into slot i is checked too.
                    i--;
                }
            }
        }
    }

    protected List getQueue() {
        return queue;
    }

    @Override
    protected void removeAllListeners() {
        super.removeAllListeners();
        current = null;
    }

    /**
     * This method will be executed until the worker get canceled.
     * During this method we releases Runnables from the queue and execute it, or waits if no more Runnables are queued.
     * If the worker is canceled this thread dies.
     */
    public void run() {
        try {
            // Runs one item at a time on this thread. Ends on thread interrupt, cancel, an
            // InterruptedException, or a ViewerException mentioning "interrupted" or "Rendering
            // was stopped", each time with status 2. Any other Throwable is logged and the loop
            // continues.
            while( !Thread.currentThread().isInterrupted() && !cancelled ) {
                try {
                    current = takeNext();
                    current.run();
                    setTotalProgress( queue.size() );
                } catch( InterruptedException e ) {
                    ViewerUtils.debug( "Interrupted worker thread" );
                    setStatus( 2 );
                    return;
                } catch( ViewerException e ) {
                    if( e.getMessage().indexOf( "interrupted" ) != -1
                        || e.getMessage().indexOf( "Rendering was stopped" ) != -1 ) {
                        ViewerUtils.debug( "Interrupted worker thread" );
                        setStatus( 2 );
                        return;
                    } else {
                        ViewerUtils.printStackTrace( e );
                    }
                } catch( Throwable e ) {
                    ViewerUtils.printStackTrace( e );
                }
            }
            ViewerUtils.debug( "Interrupted worker thread" );
            setStatus( 2 );

        } finally {
            // Runs on every exit path and clears current.
            removeAllListeners();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Cancels this worker. All queued runnables except the first are removed, the worker thread is interrupted
     * and the worker is marked as cancelled.
     */
    @Override
    public void cancel() {
        // The queue is cut before interrupting. cancelled is volatile, so the loop in run and
        // checkInterrupted see it without a lock.
        keepLatest();

        if( thread != null ) {
            thread.interrupt();
        }
        setStatus( 3 );
        cancelled = true;
    }

    /**
     * Sets the name of this worker.
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }
}
