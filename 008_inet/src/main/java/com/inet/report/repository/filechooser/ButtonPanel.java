/*
 * Builds the right-aligned row of help, cancel and OK buttons for the repository file chooser
 * dialog, and records whether OK or Cancel closed it. The OK button reads open or save depending
 * on the mode. The constructor registers the panel as a folder and command listener on the
 * ChooserState, so resourcesChanged later follows the selection. OK and Cancel store their option
 * in result before disposing the dialog, and callers read it afterwards with getResult. approve
 * and cancel take the same paths by clicking the buttons.
 */
package com.inet.report.repository.filechooser;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.help.HelpDialog;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Presents all dialog buttons and state changes when the selected resources is modified.
 */
public class ButtonPanel extends JPanel implements FileSelectionListener, CommandListener {

    private JButton helpButton;
    private JButton cancelButton;
    private JButton okButton;

    private final int mode;
    /**
     * Starts as CANCEL_OPTION, so a dialog closed without the OK button reports a cancel.
     */
    private int result = JFileChooser.CANCEL_OPTION;

    private AbstractAction okAction;

    /**
     * Init the panel
     * 
     * @param chooser The model 
     * @param dialog The dialog
     * @param mode The initial mode { @link JFileChooser#OPEN_DIALOG } or { @link JFileChooser#SAVE_DIALOG }    
     */
    public ButtonPanel( ChooserState chooser, final JDialog dialog, int mode )
    {
        // The FlowLayout has zero gaps, so the spacing between buttons comes only from the struts
        // added below.
        super( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        this.mode = mode;
        chooser.addFolderListener( this );
        chooser.addCommandListener( this );
        setBorder( LaF.getBorder( 1, new Insets( 10, 0, 0, 0 ) ) );

        helpButton = new JButton( Messages.getText( "filechooser.help" ) );
        helpButton.addActionListener( new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                HelpDialog.showHelp( dialog, "RepositoryFilechooser" );
            }
        } );

        cancelButton = new JButton( Messages.getText( "filechooser.cancel" ) );
        cancelButton.addActionListener( new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                result = JFileChooser.CANCEL_OPTION;
                dialog.dispose();
            }
        } );

        okButton = new JButton();
        // Any mode other than OPEN_DIALOG gets the save label.
        if( mode == JFileChooser.OPEN_DIALOG )
        {
            okButton.setText( Messages.getText( "filechooser.open" ) );
        }
        else
        // mode == JFileChooser.SAVE_DIALOG
        {
            okButton.setText( Messages.getText( "filechooser.save" ) );
        }
        okAction = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                result = JFileChooser.APPROVE_OPTION;
                dialog.dispose();
            }
        };
        okButton.addActionListener( okAction );

        okButton.setName( "inet.lib.ok" );
        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );
        // The names are set before SwingFunctions.sortButtons reorders this array. The loop then
        // adds the buttons in sorted order, with a 10 pixel strut between neighbours and none
        // before the first.
        JButton[] buttons = new JButton[]{okButton, cancelButton, helpButton};
        SwingFunctions.sortButtons( buttons );
        for( int i = 0; i < buttons.length; i++ )
        {
            if( i > 0 )
            {
                add( Box.createHorizontalStrut( 10 ) );
            }
            add( buttons[i] );
        }

        // The cast passes a null array rather than an array holding one null, so the null branch
        // runs. In open mode the OK button starts disabled until something is selected; in save
        // mode nothing changes and OK stays enabled.
        resourcesChanged( (DavResource[])null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void folderChanged(DavFolder folder)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resourcesChanged(DavResource... resources)
    {
        // Only open mode reacts to the selection. For example, 0 resources disable OK with the
        // open label, 1 enables it with the open label, and 3 enable it with the open-all label.
        if (mode == JFileChooser.OPEN_DIALOG)
        {
      if (resources==null || resources.length==0)
      {
          okButton.setEnabled(false);
          okButton.setText( Messages.getText( "filechooser.open" ) );
      }
      else if (resources.length==1)
        {
          okButton.setEnabled(true);
          okButton.setText( Messages.getText( "filechooser.open" ) );
        }
        else
        {
          okButton.setEnabled(true);
          okButton.setText( Messages.getText( "filechooser.openall" ) );
        }
        }
    }

    /**
     * Returns the result of the dialog as set by the OK and Cancel buttons.
     * 
     * @return the result of the dialog, either { @link JFileChooser#APPROVE_OPTION } or { @link JFileChooser#CANCEL_OPTION }
     */
    public int getResult()
    {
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

    /**
     * Programmatically click the OK button.
     */
    public void approve()
    {
        // doClick fires okAction, which sets APPROVE_OPTION and disposes the dialog just as a user
        // click would.
        getOkButton().doClick();
    }

    /**
     * Programmatically click the Cancel button.
     */
    public void cancel()
    {
        // Goes through the cancel listener, so result becomes CANCEL_OPTION before the dialog is
        // disposed.
        cancelButton.doClick();
    }
}
