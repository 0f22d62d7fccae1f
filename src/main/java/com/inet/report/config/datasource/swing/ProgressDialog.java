package com.inet.report.config.datasource.swing;

import com.inet.report.ProgressTask;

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
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * The dialog that is displayed while some action is performed from the user. The action is specified with a
 * ProgressTask.
 */
public class ProgressDialog extends JDialog implements ActionListener
{

    /**
     * Display this dialog as a progress monitor for the specified task. The parent must be a Frame or a Dialog. This
     * methods does not return until the progress has finished.
     */
    public static void showProgress( Window parent, ProgressTask task )
    {
        ProgressDialog d;
        if( parent instanceof Frame )
        {
            d = new ProgressDialog( (Frame)parent, task );
        }
        else
        {
            d = new ProgressDialog( (Dialog)parent, task );
        }
        // Does not return until the modal dialog is closed.
        d.start();
    }

    private ProgressTask task = null;

    private Timer timer;

    private JLabel lblMessage = new JLabel();

    private JProgressBar progressBar = new JProgressBar();

    private JButton cancelButton = new JButton( DialogUtils.getInstance( Locale.getDefault() ).getMsg( "cancel" ) );

    /**
     * Create a new ProgressDialog with the specified Frame as parent and the specified task.
     */
    private ProgressDialog( Frame parent, ProgressTask task )
    {
        super( parent, task.getTitle(), true );
        this.task = task;
        setupGUI();
    }

    /**
     * Create a new ProgressDialog with the specified Dialog as parent and the specified task.
     */
    private ProgressDialog( Dialog parent, ProgressTask task )
    {
        super( parent, task.getTitle(), true );
        this.task = task;
        setupGUI();
    }

    /**
     * Create and setup the ProgressDialog's GUI.
     */
    private void setupGUI()
    {
        progressBar.setMinimum( task.getMinimum() );
        progressBar.setMaximum( task.getMaximum() );

        getContentPane().setLayout( new GridBagLayout() );
        getContentPane().add( lblMessage, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                                                  GridBagConstraints.HORIZONTAL,
                                                                  new Insets( 10, 10, 0, 10 ), 0, 0 ) );
        getContentPane().add( progressBar, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                                                   GridBagConstraints.HORIZONTAL,
                                                                   new Insets( 10, 10, 5, 10 ), 0, 0 ) );
        getContentPane().add( cancelButton, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                                    GridBagConstraints.NONE, new Insets( 5, 10, 10, 10 ),
                                                                    0, 0 ) );
        setSize( 400, 200 );

        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent e )
            {
                cancel();
            }
        } );
        cancelButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                cancel();
            }
        } );
        progressBar.registerKeyboardAction( this, "escape", KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                            JComponent.WHEN_IN_FOCUSED_WINDOW );
        // Centered on the screen, not on the parent.
        super.setLocationRelativeTo( null );
    }

    /**
     * Start the task and show the ProgressDialog.
     */
    private void start()
    {
        // Progress is polled every 500 ms on the event thread rather than pushed by the task.
        timer = new Timer( 500, new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                update();
            }
        } );
        timer.start();
        // Started before setVisible because setVisible blocks for a modal dialog.
        task.setPriority( Thread.MIN_PRIORITY );
        task.start();
        setVisible( true );
    }

    /**
     * Update the task display.
     */
    void update()
    {
        int value = task.getValue();
        lblMessage.setText( task.getMessage() );
        progressBar.setValue( value );
        // Reaching the maximum closes the dialog, which lets showProgress return.
        if( value >= task.getMaximum() )
        {
            cancel();
        }
    }

    /**
     * Stop the progress bar and close.
     */
    void cancel()
    {
        timer.stop();
        // Closing, ESC, cancel and completion all interrupt the task; the timer is stopped first
        // so update does not run again.
        task.interrupt();
        setVisible( false );
        dispose();
    }

    /**
     * Reacts on ESC - button and closes the dialog.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( e.getActionCommand().equals( "escape" ) )
        {
            cancel();
        }

    }
}
