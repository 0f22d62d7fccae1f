package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * The <code>TaskProgressDialog</code> is a message dialog that can be used to inform the user about a task that has to be done in the background that might take some time. While the task is running, the user will not be able to do anything else so we better tell the user to wait a moment. 
 */
public class TaskProgressDialog implements Runnable {

    private JDialog dialog;
    private Thread runnerThread;
    private boolean running = false;
    private Runnable task;
    private Thread taskThread;
    private JProgressBar progressBar;

    public TaskProgressDialog( Window parent, Runnable task, int option ) {

        String title = null;
        String subtitle = null;
        String progressinghint = null;

        // Set the texts (0: refresh, 1: duplicate, 2: delete)
        if( option == 0 ) {
            title = Localizer.translate( "config_select.refresh.title" );
            subtitle = Localizer.translate( "config_select.refresh.subtitle" );
            progressinghint = Localizer.translate( "config_select.refresh.progressinghint" );
        }
        if( option == 1 ) {
            title = Localizer.translate( "config_select.duplicate.title" );
            subtitle = Localizer.translate( "config_select.duplicate.subtitle" );
            progressinghint = Localizer.translate( "config_select.duplicate.progressinghint" );
        }
        if( option == 2 ) {
            title = Localizer.translate( "config_select.delete.title" );
            subtitle = Localizer.translate( "config_select.delete.subtitle" );
            progressinghint = Localizer.translate( "config_select.delete.progressinghint" );
        }

        // Set the task to do
        this.task = task;

        // Create the dialog (parent might be the main frame or another dialog without main frame)
        if( parent instanceof JFrame ) {
            dialog = new JDialog( (JFrame)parent );
        } else if( parent instanceof JDialog ) {
            dialog = new JDialog( (JDialog)parent );
        }
        // The dialog is modal, so setVisible(true) blocks. For that reason it is only called
        // later on the event dispatch thread from the helper thread in run().
        dialog.setModal( true );
        // The user cannot close the dialog by hand. Only close() ends it.
        dialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

        // set the title
        dialog.setTitle( title );

        // Create the subcomponents of the dialog
        JComponent content = (JComponent)dialog.getContentPane();
        content.setLayout( new BorderLayout() );

        // The inetTitlePanel where the title with icon and text is shown
        InetTitlePanel inetTitlePanel = new InetTitlePanel();
        inetTitlePanel.setTitle( title );
        inetTitlePanel.setDescription( subtitle );
        inetTitlePanel.setIcon( Main.getIcon( "Config_32.png" ) );
        content.add( inetTitlePanel, BorderLayout.NORTH );

        // A progressbar with a label
        JPanel progressPanel = new JPanel( new BorderLayout() );
        progressPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
        progressBar = new JProgressBar();
        progressBar.setIndeterminate( true );
        progressPanel.add( progressBar, BorderLayout.SOUTH );
        progressPanel.add( new JLabel( progressinghint ), BorderLayout.CENTER );
        content.add( progressPanel, BorderLayout.CENTER );

        dialog.pack();

        // Center on the parent
        Main.centerOnFrame( parent, dialog );
    }

    /**
     * Start the task thread and a runner thread.
     * This runner thread will try to find out if the task is being finished within 500 milliseconds.
     * If not, the dialog will be made visible. 
     * The runner waits for the taskthread to finish and then closes the dialog.
     * @return the runner thread
     */
    public Thread start2() {

        // Start the task in a separate thread
        taskThread = new Thread( task );
        taskThread.start();

        // Start the runner thread
        runnerThread = new Thread( this );
        runnerThread.start();

        return runnerThread;
    }

    /**
     * Disabling the dialog before disposing it tells the helper thread in run() not to show it, or
     * to hide it, even if close() came first.
     */
    public void close() {
        running = false;
        dialog.setEnabled( false );
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                dialog.dispose();
            }
        } );
    }

    public void setProgressMaximum( int max ) {
        // Setting a maximum switches the bar from indeterminate to a real progress display.
        progressBar.setIndeterminate( false );
        progressBar.setMaximum( max );
    }

    public void setProgressValue( int value ) {
        progressBar.setValue( value );
    }
    
    public int getProgressValue(){
        return progressBar.getValue();
    }

    /**
     * The runner polls every 400 ms until the task thread ends, then closes the dialog. A task
     * that finishes within 500 ms never shows the dialog.
     */
    public void run() {
        running = true;

        new Thread( new Runnable() {
            public void run() {
                // Wait a short time for the task thread to be able to finish
                try {
                    Thread.sleep( 500 );
                } catch( InterruptedException e ) {
                    // Ignore...
                }

                // If the taskthread did not finish then make the dialog visible
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        if( running ) {
                            if( dialog.isEnabled() ) {
                                dialog.setVisible( true );
                            }
                        }
                    }
                } );

                // Wait another moment and then close the dialog if the task has finished
                try {
                    Thread.sleep( 500 );
                } catch( InterruptedException e ) {
                    // Ignore...
                }
                // This second check covers a close() that happened while the dialog was being
                // shown.
                if( !running || !dialog.isEnabled() ) {
                    dialog.setVisible( false );
                    close();
                }
            }
        } ).start();

        while( taskThread.isAlive() ) {
            try {
                Thread.sleep( 400 );
            } catch( InterruptedException e ) {
                // Ignore...
            }
        }

        close();
    }
}
