/*
 * Builds the right-aligned OK/Cancel/Help button row at the bottom of the chooser and records
 * which button closed the dialog. OK and Cancel each store a result code and dispose the dialog.
 * `RepositoryFilechooser` reads `getResult` after the modal `setVisible` returns. As a selection
 * listener, it enables and relabels OK in open mode only, leaving save mode enablement to
 * `FileNamePanel`. `clickOk` and `clickCancel` go through the real buttons, so key bindings and
 * clicks share one path.
 */
package com.inet.report.repository.filechooser;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.help.HelpOpener;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog button panel
 */
public class DialogButtons extends JPanel implements ButtonActions, SelectionListener
{
    private JButton helpButton;

    private JButton cancelButton;

    private final int type;

    /**
     * Defaults to cancel, so closing the window any other way than OK (the dialog disposes on
     * close) reports `CANCEL_OPTION`.
     */
    private int result = RepositoryFilechooser.CANCEL_OPTION;

    private JButton okButton;

    private AbstractAction okAction;

    /**
     * @param fileList the file list to observe
     * @param dialog the dialog to close
     * @param type the type of the dialog
     */
    public DialogButtons( FileChooser fileList, final JDialog dialog, int type )
    {
        // Zero gaps; spacing between buttons comes from the struts added below.
        super( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        this.type = type;

        // listen to selection
        fileList.addFolderListener( this );
        fileList.addActivityListener( this );

        // border to get some space to the other panels
        setBorder( LaF.getBorder( 1, new Insets( 10, 0, 0, 0 ) ) );

        helpButton = new JButton( Msg.getMsg( "filechooser.help" ) );
        helpButton.addActionListener( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                HelpOpener.show( dialog, "RepositoryFilechooser" );
            }
        } );

        cancelButton = new JButton( Msg.getMsg( "filechooser.cancel" ) );
        cancelButton.addActionListener( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                result = RepositoryFilechooser.CANCEL_OPTION;
                dialog.dispose();
            }
        } );

        // ok button, enabled if anything selected
        okButton = new JButton();
        // Any type other than `OPEN_DIALOG` gets the save label.
        if( type == RepositoryFilechooser.OPEN_DIALOG )
        {
            okButton.setText( Msg.getMsg( "filechooser.open" ) );
        }
        else
        {
            okButton.setText( Msg.getMsg( "filechooser.save" ) );
        }
        okAction = new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The result is set before `dispose` so it is in place when the modal `setVisible`
                // call returns.
                result = RepositoryFilechooser.APPROVE_OPTION;
                dialog.dispose();
            }
        };
        okButton.addActionListener( okAction );
        okButton.setName( "inet.lib.ok" );
        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );

        JButton[] buttons = new JButton[]{okButton, cancelButton, helpButton};
        // The final order comes from `sortButtons`; the loop then puts a 10 px strut between
        // neighbours only, e.g. three buttons get two struts.
        SwingFunctions.sortButtons( buttons );
        for( int a = 0; a < buttons.length; a++ )
        {
            if( a > 0 )
            {
                add( Box.createHorizontalStrut( 10 ) );
            }
            add( buttons[a] );
        }

        // initialize the ok button state
        resourcesChanged( (DavResource[])null );
    }

    /**
     * In open mode a null or empty selection disables OK, one resource shows "open" and two or
     * more show "openall". Save mode ignores selection here because `FileNamePanel` controls
     * enablement. The constructor calls this with null to start disabled.
     */
    @Override
    public void resourcesChanged( DavResource... resources )
    {
        if( type == RepositoryFilechooser.OPEN_DIALOG )
        {
            int length = resources == null ? 0 : resources.length;
            // if type is an open state the button state depends on the file selection
            if( length == 0 )
            {
                okButton.setEnabled( false );
                okButton.setText( Msg.getMsg( "filechooser.open" ) );
            }
            else if( length == 1 )
            {
                okButton.setEnabled( true );
                okButton.setText( Msg.getMsg( "filechooser.open" ) );
            }
            else
            {
                okButton.setEnabled( true );
                okButton.setText( Msg.getMsg( "filechooser.openall" ) );
            }
        }
    }

    @Override
    public void folderChanged( DavFolder folder )
    {
        // no actions
    }

    /**
     * Returns the result of the dialog.
     * 
     * @return the result.
     */
    public int getResult()
    {
        // Meaningful only after the dialog has been disposed; before that it holds the cancel
        // default.
        return result;
    }

    /**
     * Returns the OK button.
     * 
     * @return the OK button
     */
    public JButton getOkButton()
    {
        return okButton;
    }

    @Override
    public void clickOk()
    {
        // Goes through `doClick` so the same action listener sets `APPROVE_OPTION` and disposes
        // the dialog.
        getOkButton().doClick();
    }

    @Override
    public void clickCancel()
    {
        cancelButton.doClick();
    }
}
