/*
 * Builds the row of approve, cancel and help buttons at the bottom of the chooser and records
 * which of approve or cancel closed the dialog. The constructor registers the panel with the
 * context, both as a selection listener and as a dialog button listener. Selection changes set the
 * approve button's label and enabled state in open mode, and the context can trigger approve or
 * cancel through clickApprove and clickCancel. After the modal dialog is disposed, the caller
 * reads getResult.
 */
package com.inet.report.repository.filechooser;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.help.HelpDialog;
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
 * Panel appearing at the bottom of the file chooser dialog and containing the buttons.
 */
public class ButtonPanel extends JPanel implements DialogButtonListener, SelectionListener {

    private static final long serialVersionUID = 1L;

    private JButton approveButton;

    private JButton cancelButton;
    private JButton helpButton;
    private final int type;
    private AbstractAction approveAction;
    /**
     * Starts as CANCEL_OPTION, so closing the dialog without either button, such as through the
     * window frame, reports a cancel.
     */
    private int result = RepositoryFilechooser.CANCEL_OPTION;

    /**
     * Creates a new instance
     * 
     * @param context the context
     * @param dialog the owner dialog
     * @param type the style of the button panel
     */
    public ButtonPanel( FileChooserContext context, final JDialog dialog, int type ) {
        // Zero gaps, because the spacing between buttons comes from the struts added below.
        super( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        this.type = type;
        context.addSelectionListener( this );
        context.addDialogButtonListener( this );

        setBorder( LaF.getBorder( 1, new Insets( 10, 0, 0, 0 ) ) );

        helpButton = new JButton( Msg.getMsg( "filechooser.help" ) );
        helpButton.addActionListener( new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent event ) {
                HelpDialog.show( dialog, "RepositoryFilechooser" );
            }
        } );

        cancelButton = new JButton( Msg.getMsg( "filechooser.cancel" ) );
        cancelButton.addActionListener( new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                // The result must be set before dispose, because the caller reads getResult once
                // the modal dialog has closed.
                result = RepositoryFilechooser.CANCEL_OPTION;
                dialog.dispose();
            }
        } );

        approveButton = new JButton();
        // Any type other than OPEN_DIALOG gets the save label.
        if( type == RepositoryFilechooser.OPEN_DIALOG ) {
            approveButton.setText( Msg.getMsg( "filechooser.open" ) );
        } else {
            approveButton.setText( Msg.getMsg( "filechooser.save" ) );
        }
        approveAction = new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                result = RepositoryFilechooser.APPROVE_OPTION;
                dialog.dispose();
            }
        };
        approveButton.addActionListener( approveAction );
        approveButton.setName( "inet.lib.ok" );
        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );

        JButton[] buttons = new JButton[] { approveButton, cancelButton, helpButton };

        // The buttons are added in whatever order the array holds after this call, not the order
        // in which they were declared.
        SwingFunctions.sortButtons( buttons );
        for( int i = 0; i < buttons.length; i++ ) {
            // A 10 pixel strut goes between neighbouring buttons, with none before the first.
            if( i > 0 ) {
                add( Box.createHorizontalStrut( 10 ) );
            }
            add( buttons[i] );
        }

        // In open mode, a null selection starts the button disabled with the open label. In save
        // mode the call changes nothing.
        onResourcesSelected( (DavResource[])null );
    }

    @Override
    public void onFolderChanged( DavFolder resource ) {
        // No need to handle

    }

    @Override
    public void onResourcesSelected( DavResource... resources ) {
        // Only open mode is handled here, because in save mode the file name field controls the
        // enabled state. For example, three selected resources enable the button with the open-all
        // label.
        if( type == RepositoryFilechooser.OPEN_DIALOG ) {
            if( ( resources != null ) && (resources.length != 0) ) {
                if( resources.length == 1 ) {
                    approveButton.setEnabled( true );
                    approveButton.setText( Msg.getMsg( "filechooser.open" ) );
                } else {
                    approveButton.setEnabled( true );
                    approveButton.setText( Msg.getMsg( "filechooser.openall" ) );
                }
            } else {
                approveButton.setEnabled( false );
                approveButton.setText( Msg.getMsg( "filechooser.open" ) );
            }
        }
    }

    /**
     * Gets the value of the result.
     * 
     * @return Returns the result.
     */
    public int getResult() {
        return result;
    }

    /**
     * Gets the value of the approveButton.
     * 
     * @return Returns the approveButton.
     */
    public JButton getApproveButton() {
        return approveButton;
    }

    @Override
    public void clickApprove() {
        // Going through the button runs the same listener as a mouse click, which sets the result
        // and disposes the dialog.
        getApproveButton().doClick();
    }

    @Override
    public void clickCancel() {
        cancelButton.doClick();
    }
}
