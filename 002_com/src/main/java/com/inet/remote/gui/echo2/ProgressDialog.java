/*
 * Opens a modal window with a message line, a progress bar from 0 to 100 and a cancel button, then
 * runs the task on a new thread through ProgressTaskRunner. The dialog registers itself as the
 * task's progress listener; since those calls come from the worker thread, each update is put on
 * an application task queue rather than touching the components directly. When the task ends, the
 * runner stores its result in the result field and enqueues the finisher, which removes the queue
 * and closes the window, notifying any listener passed in.
 */
package com.inet.remote.gui.echo2;

import com.inet.lib.swing.progress.IProgressChangeListener;
import com.inet.lib.swing.progress.IProgressTask;
import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;
import echopointng.ProgressBar;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Dialog to inform the user about a running process
 */
public class ProgressDialog<V> implements IProgressChangeListener {

    private LabelEx messageLabel;

    private ProgressBar progressBar;

    /**
     * Package-private so ProgressTaskRunner can call the task and store its result.
     */
    final IProgressTask<V> task;

    V result;

    ApplicationInstance app;

    /**
     * Created before the worker starts and removed by the finisher; every UI change coming from
     * the worker goes through it.
     */
    TaskQueueHandle taskQueue;

    /**
     * Create and open a new dialog
     * 
     * @param title the title of the dialog
     * @param task the process running
     * @param width the width
     * @param listener the listener
     */
    public ProgressDialog( String title, IProgressTask<V> task, int width, WindowPaneListener listener ) {
        this.task = task;
        // Registered before the thread starts, so no progress update from the task is missed.
        task.addProgressChangeListener( this );
        // Kept in a field because the worker thread and the queued tasks use it to reach the
        // application.
        app = ApplicationInstance.getActive();
        MessageBundle labels = new MessageBundle( app.getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );
        final WindowPane progressPane = new WindowPane( title, new Extent( width ), new Extent( 190 ) );
        progressPane.setModal( true ); // Make Modal
        progressPane.setResizable( true );
        progressPane.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        progressPane.setInsets( new Insets( 10 ) );

        Grid grid = new Grid( 1 );
        grid.setInsets( new Insets( 5 ) );
        grid.setWidth( new Extent( 100, Extent.PERCENT ) );
        grid.setHeight( new Extent( 100, Extent.PERCENT ) );
        GridLayoutData loadData = new GridLayoutData();
        loadData.setAlignment( Alignment.ALIGN_CENTER );

        messageLabel = new LabelEx( "" );
        messageLabel.setIntepretNewlines( true );
        grid.add( messageLabel );
        progressBar = new ProgressBar( 0, 100 );
        progressBar.setLayoutData( loadData );
        grid.add( progressBar );
        Row row = new Row();
        row.setAlignment( Alignment.ALIGN_CENTER );
        row.setCellSpacing( new Extent( 5 ) );

        grid.add( row );
        if( listener != null ) {
            // The listener is added before the finisher can run, so it sees the close caused by
            // userClose.
            progressPane.addWindowPaneListener( listener );
        }
        Button button = new Button( labels.getMsg( "gui.label.cancel" ) );
        button.addActionListener( new ActionListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Only asks the task to cancel; the window closes when the runner's finisher runs.
                ProgressDialog.this.task.cancel();
            }
        } );
        row.add( button );
        progressPane.add( grid );
        app.getDefaultWindow().getContent().add( progressPane );

        taskQueue = app.createTaskQueue();
        Runnable finisher = new Runnable() {

            @Override
            public void run() {
                app.removeTaskQueue( taskQueue );
                progressPane.userClose();
            }
        };

        ProgressTaskRunner runner = new ProgressTaskRunner( this, finisher );
        // The thread starts before the window is made visible; its updates wait on the queue until
        // the application processes them.
        new Thread( runner ).start();

        progressPane.setVisible( true );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentMessage( final String message ) {
        // Called from the worker thread, so the label is changed in a queued task.
        app.enqueueTask( taskQueue, new Runnable() {

            @Override
            public void run() {
                messageLabel.setText( message );
            }
        } );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentValue( final int value ) {
        // Same queuing as setCurrentMessage, applied to the progress bar value.
        app.enqueueTask( taskQueue, new Runnable() {

            @Override
            public void run() {
                progressBar.setValue( value );
            }
        } );
    }

}
