/*
 * Builds the chooser's modal dialog as a progress task and reports progress while it checks the
 * connection and assembles the content. createDialog first confirms that the connector's root
 * folder exists. It then creates the dialog, the button panel, and either the save content or the
 * file list of the owning RepositoryFilechooser, and stores them in that chooser's fields. A Swing
 * timer eases the progress value toward 80 while the work runs, and Enter and Escape are mapped to
 * ApproveAction and CancelAction.
 */
package com.inet.report.repository.filechooser;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Creates the complete file chooser dialog.
 * 
 */
class DialogTask extends DefaultProgressTask
{

    private float progressValue = 10;

    /**
     * Every 50 ms the timer closes a thirtieth of the gap to 80, so the value never reaches 80:
     * from 10 it goes to about 12.3, then 14.6.
     */
    private Timer progressTimer = new Timer( 50, new ActionListener()
    {
        public void actionPerformed( ActionEvent e )
        {
            progressValue += ( 80 - progressValue ) / 30f;
            setCurrentValue( (int)progressValue );
        }
    } );

    final Frame frame;

    final int mode;

    final RepositoryFilechooser owner;

    DialogTask( RepositoryFilechooser chooser, Frame frame, int mode )
    {
        this.owner = chooser;
        this.frame = frame;
        this.mode = mode;
    }

    public void cancel()
    {
    }

    public JDialog createDialog() throws Exception
    {
        setCurrentMessage( Messages.getText( "progress.connecting" ) );
        boolean connected = false;
        WebDavConnector connector;
        connector = owner.chooserState.getConnector();
        if( connector != null )
        {
            DavFolder rootFolder = connector.getRootFolder();
            if( rootFolder != null && rootFolder.exists() )
                connected = true;
        }
        // With no connector, no root folder or a root that does not exist, the method returns
        // null; openDialog reports that as a connection error and returns ERROR_OPTION.
        if( !connected )
        {
            return null;
        }
        JDialog dialog = new SaveDialog( this, frame, Messages.getText( "gui.label.moduletitle" ) );
        owner.chooserState.setDialog( dialog );
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        dialog.setModal( true );
        dialog.setLayout( new BorderLayout() );
        setCurrentValue( 10 );

        progressTimer.start();

        JPanel contentPane = (JPanel)dialog.getContentPane();
        contentPane.setLayout( new BorderLayout() );
        contentPane.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
        // The button panel is created and stored first because createSaveContent passes
        // owner.buttonPanel to SaveAsPanel, which enables or disables its OK button during
        // construction.
        ButtonPanel buttons = owner.buttonPanel = new ButtonPanel( owner.chooserState, dialog, mode );
        if( mode == RepositoryFilechooser.SAVE_DIALOG )
        {
            contentPane.add( owner.createSaveContent(), BorderLayout.CENTER );
        }
        else
        {
            // Any mode other than SAVE_DIALOG gets the file list, which is kept in the owner so
            // openDialog can give it focus.
            owner.fileListPanel = owner.createFileListPanel();
            contentPane.add( owner.fileListPanel, BorderLayout.CENTER );
        }
        setCurrentValue( 50 );
        dialog.add( buttons, BorderLayout.SOUTH );

        // These bindings work while focus is anywhere inside the content pane; plain Enter and
        // Enter with the platform menu shortcut key both approve.
        InputMap inputMap = contentPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER,
                                              Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "approve" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
        ActionMap actionMap = contentPane.getActionMap();
        actionMap.put( "approve", new ApproveAction( this ) );
        actionMap.put( "cancel", new CancelAction( this ));

        progressTimer.stop();
        setCurrentValue( 100 );
        return dialog;
    }

    public Object call() throws Exception
    {
        return createDialog();
    }

}
