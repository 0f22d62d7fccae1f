package com.inet.report.config.datasource.swing;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Dialog holding a progress bar to show progress as an operation runs.
 */
public final class ProgressDialog extends JDialog implements ActionListener {

    /** The worker thread. */
    private ProgressThread worker = null;

    /** the refresh timer */
    private Timer refreshTimer;

    // Swing Widgets
    private JLabel messageLabel = new JLabel();

    private JProgressBar progressBar = new JProgressBar();

    private JButton cancelButton = new JButton( UiResources.getString( "cancel" ) );

    /**
     * Creates and shows a modal progress dialog for the given worker.
     * 
     * @param owner The owner Frame or Dialog of this dialog.
     * @param worker The worker that is running the operations that we want to show progress for
     * 
     */
    public static void show( Window owner, ProgressThread worker ) {
        // A null owner or a Dialog takes the second branch; any other Window type fails the cast
        // with a ClassCastException.
        ProgressDialog dialog;
        if( owner instanceof Frame ) {
            dialog = new ProgressDialog( (Frame)owner, worker );
        } else {
            dialog = new ProgressDialog( (Dialog)owner, worker );
        }
        dialog.startProgress();
    }

    /**
     * Create a new ProgressDialog object.
     * 
     * @param parent The Frame if this dialog is to be "modal".
     * @param worker The worker that is running the operations that we want to show progress for
     * 
     */
    private ProgressDialog( Frame parent, ProgressThread worker ) {
        // Title and progress range come from ProgressThread, so every dialog shares the same
        // bounds.
        super( parent, ProgressThread.getTitle(), true );
        this.worker = worker;
        buildLayout();
    }

    /**
     * Create a new ProgressDialog object.
     * 
     * @param parent Dialog to 'parent' this dialog (typically, 'this').
     * @param worker The worker that is running the operations that we want to show progress for
     */
    private ProgressDialog( Dialog parent, ProgressThread worker ) {
        super( parent, ProgressThread.getTitle(), true );
        this.worker = worker;
        buildLayout();
    }

    /** creates the components */
    private void buildLayout() {
        progressBar.setMinimum( ProgressThread.getMinimum() );
        progressBar.setMaximum( ProgressThread.getMaximum() );

        final Container contentPane = getContentPane();
        contentPane.setLayout( new GridBagLayout() );

        int row = 0;
        contentPane.add( messageLabel, new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 10 ), 0, 0 ) );
        contentPane.add( progressBar, new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 5, 10 ), 0, 0 ) );
        contentPane.add( cancelButton, new GridBagConstraints( 0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets( 5, 10, 10, 10 ), 0, 0 ) );

        // Fixed size instead of pack, so long messages do not resize the dialog.
        setSize( 400, 200 );

        addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosing( WindowEvent e ) {
                cancelWork();
            }
        } );

        cancelButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent e ) {
                cancelWork();
            }
        } );

        // Escape is routed to this dialog's actionPerformed under the command "escape".
        progressBar.registerKeyboardAction( this, "escape", KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                JComponent.WHEN_IN_FOCUSED_WINDOW );

        super.setLocationRelativeTo( null );
    }

    /** Show progress. */
    private void startProgress() {
        // Polls the worker every 500 ms on the event thread rather than having the worker push
        // updates.
        refreshTimer = new Timer( 500, new ActionListener() {

            public void actionPerformed( ActionEvent event ) {
                updateProgress();
            }
        } );

        // Timer and worker must start before setVisible, because the modal setVisible blocks until
        // the dialog is disposed.
        refreshTimer.start();
        // Lowest priority so the worker yields to the UI thread that repaints the progress.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        setVisible( true );
    }

    /** Update progress inicator components. */
    final void updateProgress() {
        final int progress = worker.getProgress();
        messageLabel.setText( worker.getMessage() );
        progressBar.setValue( progress );
        // Reaching the maximum closes the dialog through cancelWork, which also interrupts the
        // worker, so completion and cancellation end the same way.
        if( progress >= ProgressThread.getMaximum() ) {
            cancelWork();
        }
    }

    /** Interrupt the worker thread and close the dialog. */
    final void cancelWork() {
        // Stopping the timer first prevents further updates on a disposed dialog.
        refreshTimer.stop();
        // Interrupt only sets a flag; the worker stops only if it checks for it.
        worker.interrupt();
        setVisible( false );
        dispose();
    }

    /** Handle user action events. */
    public final void actionPerformed( ActionEvent a ) {
        if( a.getActionCommand().equals( "escape" ) ) {
            cancelWork();
        }
    }
}
