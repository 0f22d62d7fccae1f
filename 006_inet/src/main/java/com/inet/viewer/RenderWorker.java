package com.inet.viewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Provides a worker thread to execute some progress independent from the Swing thread.
 * <p>
 * Tasks can be added to the worker. After finishing the task's <code>run</code> method, the next one is run. If there
 * is no new task, the worker thread sleeps until a task is added. A RenderWorker can be used until it is
 * cancelled. A new worker has to be started to continue.
 * </p>
 */
class RenderWorker extends Progress {

    /**
     * JComponent with which the worker-thread is connected. The worker stops working when this component unvisible.
     */
    JComponent       component;

    /**
     * Attribute verifying when the worker is created with aComponent wich is already visible.
     */
    private boolean  attached;

    /**
     * Queue of Runnables to be executed.
     */
    private final List taskQueue = Collections.synchronizedList( new ArrayList() );

    /**
     * Name which is displayed in the Progress dialog.
     */
    private String name          = "Worker";

    /**
     * Set when the worker is cancelled and should stop working.
     */
    private volatile boolean cancelled = false;

    /**
     * Runnable currently executed by this worker.
     *
     */
    Runnable         currentTask;

    /**
     * Creates a new control thread.
     *
     * @param source
     *            the reportView, which wants to load and render the document.
     * @param aComponent
     *            The <code>JComponent</code> to which this worker thread is attached. The worker is stopped when the
     *            related component is not visible anymore. Parameter can be <code>null</code> to specify that the
     *            worker is independent from the component.
     */
    public RenderWorker( ReportView source, JComponent aComponent, int goal )
    {
        super( source, goal );
        setIndeterminate(true);
        component = aComponent;
        if( aComponent != null && aComponent.getRootPane() != null && aComponent.getRootPane().isDisplayable() )
        {
            attached = true;
        }
    }

    /**
     * Adds a new task to the worker queue.
     *
     * @param sr
     *            the new <code>Runnable</code> task.
     */
    final void addTask( Runnable sr )
    {
        if( sr == null )
        {
            throw new NullPointerException( "Runnable is null" );
        }
        synchronized( taskQueue )
        {
            taskQueue.add( sr );
            setTotalProgress(taskQueue.size());
            taskQueue.notify();
        }
    }

    /**
     * Test if the viewer and taskQueue are part of an active GUI.
     */
    private final void checkActive() throws InterruptedException
    {
        if( cancelled || ( attached && component != null
            && ( component.getRootPane() == null || !component.getRootPane().isDisplayable() ) ) )
        {
            // when the container of the viewer is not visible, so stop working
            throw new InterruptedException();
        }
        if( component != null && component.getRootPane() != null && component.getRootPane().isDisplayable() )
        {
            attached = true;
        }
    }

    /**
     * Removes and returns the next execution task from the task queue. If queue is empty, the thread waits until the
     * next job is added. It checks every 5 seconds if the component the worker thread is
     * attached to in the meantime was made invisible.
     *
     * @return the next task to be executed.
     */
    private final Runnable takeTask() throws Exception // InterruptedException
    {
        Runnable task;
        synchronized( taskQueue )
        {
            currentTask = null;
            if( taskQueue.size() > 0 )
            {
                checkActive();
            }
            while( taskQueue.size() == 0 )
            {
                checkActive();
                setTotalProgress(0);
                taskQueue.wait( 5 * 1000 );
            }
            task = (Runnable)taskQueue.remove( 0 );
        }

        return task;
    }

    /**
     * Keeps only the next queued task and removes all other tasks.
     */
    final void keepLatestTask()
    {
        synchronized( taskQueue )
        {
            if( taskQueue.size() > 0 )
            {
                Object runnable = taskQueue.get( 0 );
                taskQueue.clear();
                taskQueue.add( runnable );
            }
        }
    }

    /**
     * Removes all tasks of the given type.
     *
     * @param cls
     *            The type <code>Class</code> to remove.
     */
    final void removeTasksOfType( Class cls )
    {
        synchronized( taskQueue )
        {
            for( int i = 0; i < taskQueue.size(); i++ )
            {
                if( cls.isInstance( taskQueue.get( i ) ) )
                {
                    taskQueue.remove( i );
                    i--;
                }
            }
        }
    }

    protected List getTaskQueue()
    {
        return taskQueue;
    }

    @Override
    protected void onStopped()
    {
        super.onStopped();
        currentTask = null;
    }

    /**
     * Main loop getting and executing all tasks.
     */
    public void run()
    {
        try
        {
            while( !Thread.currentThread().isInterrupted() && cancelled == false )
            {
                try
                {
                    currentTask = takeTask();
                    currentTask.run();
                    setTotalProgress(taskQueue.size());
                }
                catch( InterruptedException ex )
                {
                    ViewerUtils.debug( "Interrupted worker thread" );
                    setStatus(2);
                    return;
                }
                catch( ViewerException ex )
                {
                    if( ex.getMessage().indexOf( "interrupted" ) != -1
                        || ex.getMessage().indexOf( "Rendering was stopped" ) != -1 )
                    {
                        ViewerUtils.debug( "Interrupted worker thread" );
                        setStatus(2);
                        return;
                    }
                    ViewerUtils.printStackTrace( ex );
                }
                catch( Throwable t )
                {
                    ViewerUtils.printStackTrace( t );
                }
            }
            ViewerUtils.debug( "Interrupted worker thread" );
            setStatus(2);
        }
        finally
        {
            onStopped();
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Cancel all Tasks and shutdown the worker
     */
    public void cancel()
    {
        keepLatestTask();
        if(workerThread != null) {
            workerThread.interrupt();
        }
        setStatus(3);
        cancelled = true;
    }

    /**
     * Set a new name for this worker to show in the thread model.
     *
     * @param name
     *            the new new name for this worker to show in the thread model.
     */
    public void setName( String name )
    {
        this.name = name;
    }
}
