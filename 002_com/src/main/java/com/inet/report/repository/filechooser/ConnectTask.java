/*
 * Builds the repository file chooser dialog as a progress task, running only when a
 * `ProgressRunner` calls it. First it checks that the connector can reach an existing root folder.
 * It then optionally walks `owner.path` to preselect a folder and assembles the open-mode or
 * save-mode content, buttons and key bindings. While it builds, a Swing timer eases the progress
 * bar. `cancel` and the returned dialog (or null) are read back by
 * `RepositoryFilechooser.showDialog2` to choose cancel, error or show.
 */
package com.inet.report.repository.filechooser;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

class ConnectTask extends DefaultProgressTask
{
    final RepositoryFilechooser owner;

    final Frame frame;

    final int type;

    /**
     * Eased progress value; starts at 10 to match the value set when the timer starts.
     */
    private float value = 10;

    private Timer progressTimer = new Timer( 50, new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Each 50 ms tick closes one thirtieth of the gap to 80, e.g. 10 → 12.33 → 14.66, so
            // the bar slows down and never passes 80 until the final `setCurrentValue(100)`.
            value += ( 80 - value ) / 30;
            setCurrentValue( (int)value );
        }
    } );

    ConnectTask( RepositoryFilechooser owner, Frame frame, int type )
    {
        this.owner = owner;
        this.frame = frame;
        this.type = type;
    }

    @Override
    public void cancel()
    {
        // Only flags the owner; `showDialog2` checks this flag first and returns `CANCEL_OPTION`
        // whatever the task returned.
        owner.cancelled = true;
    }

    @Override
    public Object call() throws Exception
    {
        // The returned dialog, or null when the repository is unreachable, is what `showDialog2`
        // receives from `ProgressRunner.call`.
        return createDialog();
    }

    public JDialog createDialog()
        throws Exception
    {
        setCurrentMessage( Msg.getMsg( "progress.connecting" ) );

        WebDavConnector connector = owner.connectionManager.getConnector();

        boolean connectable = false;
        if( connector != null )
        {
            DavFolder base = connector.createRootFolder();
            if( base != null && base.exists() )
            {
                connectable = true;
            }
        }
        if( !connectable )
        {
            // A null result makes `showDialog2` report a connection error instead of showing a
            // dialog.
            return null;
        }

        if( owner.path != null && connector != null )
        {
            // check the version
            if( !connector.isValidMajorVersion( 13 ) )
            {
                // the server version is too old
                throw new IllegalStateException( Msg.getMsg( "error.oldServerVersion" ) );
            }
            DavFolder base = connector.getRootFolder();
            if( base != null && base.exists() )
            {
                // Empty parts are skipped, so "/reports/sales" splits into "", "reports", "sales"
                // and walks two levels. The loop stops early once a step yields null or a missing
                // folder.
                String[] split = owner.path.split( "/" );
                for( int i = 0; i < split.length && base != null && base.exists(); i++ )
                {
                    String part = split[i];
                    if( part.length() > 0 )
                    {
                        base = base.getFolder( part );
                    }
                }
            }
            {
                if( base != null && base.exists() )
                {
                    // The current folder changes only if the whole walk ended on an existing
                    // folder; otherwise the default stays.
                    owner.connectionManager.setCurrentFolder( base );
                }
            }
        }

        JDialog dialog = new OverwriteConfirmDialog( this, frame, Msg.getMsg( "gui.label.moduletitle" ), connector );
        owner.connectionManager.setDialog( dialog );
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        dialog.setModal( true );
        dialog.setLayout( new BorderLayout() );

        // The timer only animates between here and the final 100, covering the panel construction.
        setCurrentValue( 10 );
        progressTimer.start();

        JPanel p = (JPanel)dialog.getContentPane();
        p.setLayout( new BorderLayout() );
        p.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        // Created before `createSaveContent` because that method hands `owner.buttons` to the
        // `FileNamePanel`, which drives the OK button.
        owner.buttons = new DialogButtons( owner.connectionManager, dialog, type );

        // Save mode gets the file name/tags content; every other type gets the tree panel that
        // `showDialog2` later focuses.
        if( type == RepositoryFilechooser.SAVE_DIALOG )
        {
            p.add( owner.createSaveContent(), BorderLayout.CENTER );
        }
        else
        {
            owner.treePanel = owner.createTreePanel();
            p.add( owner.treePanel, BorderLayout.CENTER );
        }
        setCurrentValue( 50 );
        dialog.add( owner.buttons, BorderLayout.SOUTH );

        // key bindings
        InputMap inputMap = p.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        // Both plain Enter and the platform menu shortcut plus Enter map to the same approve
        // action.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "approve" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
        ActionMap actionMap = p.getActionMap();
        actionMap.put( "approve", new BeginAction( this ) );
        actionMap.put( "cancel", new EndAction( this ) );

        progressTimer.stop();
        setCurrentValue( 100 );

        return dialog;
    }

}
