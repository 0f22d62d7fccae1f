/*
 * Builds the file-name row of the save content and keeps the shared OK button enabled only while
 * the trimmed name is non-empty. It listens to the chooser state, so selecting exactly one
 * resource copies that resource's name into the field. getFileName supplies the name to save,
 * adding a default extension where needed.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Contains the active components for saving files.
 * 
 */
public class SaveAsPanel extends JPanel implements FileSelectionListener
{

    private JTextField fileNameField;

    /**
     * This is the dialog's button panel; its OK button is the one enabled, disabled and clicked
     * here.
     */
    private final ButtonPanel buttons;

    /** Creates a new instance of the panel.  */
    public SaveAsPanel( ChooserState chooserState, ButtonPanel buttons, String suggestion )
    {
        super( new GridBagLayout() );
        this.buttons = buttons;
        chooserState.addFolderListener( this );
        // The label gets the same fixed width that LocationPanel gives its browser toggle.
        JLabel filenameLabel = new JLabel( Messages.getText( "filechooser.saveas" ) )
            {
                @Override
                public Dimension getPreferredSize()
                {
                    Dimension d = super.getPreferredSize();
                    d.width = 130;
                    return d;
                }

                @Override
                public Dimension getMinimumSize()
                {
                    return getPreferredSize();
                }
            };
        fileNameField = new JTextField();
        // Enter in the field clicks OK, but only when a non-blank name has enabled it.
        fileNameField.addActionListener( new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                JButton button = SaveAsPanel.this.buttons.getOkButton();
                if( button.isEnabled() )
                    button.doClick();
            }
        } );
        fileNameField.getDocument().addDocumentListener( new DocumentListener()
        {
            public void removeUpdate( DocumentEvent arg0 )
            {
                updateApproveButton();
            }

            public void insertUpdate( DocumentEvent arg0 )
            {
                updateApproveButton();
            }

            public void changedUpdate( DocumentEvent arg0 )
            {
                updateApproveButton();
            }
        } );
        // The caret goes before the last dot, so "report.rpt" puts it at 6; a name whose only dot
        // is the first character leaves the caret where setText left it.
        if( suggestion != null )
        {
            fileNameField.setText( suggestion );
            fileNameField.requestFocus();
            int ext = suggestion.lastIndexOf( "." );
            if( ext > 0 )
                fileNameField.setCaretPosition( ext );
        }
        // This call is needed because the field may still be empty, and then no document event has
        // run to disable OK.
        updateApproveButton();
        add( filenameLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 1.0, GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        add( fileNameField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
    }

    private void updateApproveButton()
    {
        String name = fileNameField.getText().trim();
        buttons.getOkButton().setEnabled( name.length() > 0 );
    }

    /** Extracts the filename from the textfield. */
    public String getFileName()
    {
        // Appends .rpt only when the name has no dot at all: "sales" becomes "sales.rpt", "a.b"
        // stays as it is, and a blank field yields an empty string.
        String name = fileNameField.getText().trim();
        if( name.length() > 0 && name.indexOf( "." ) == -1 )
            name += ".rpt";
        return name;
    }

    public void folderChanged( DavFolder folder )
    {
    }

    public void resourcesChanged( DavResource... resources )
    {
        // Only a single selection fills the field; an empty or multiple selection leaves the typed
        // name as it is.
        if( resources != null && resources.length == 1 )
        {
            String suggestion = resources[0].getName();
            fileNameField.setText( suggestion );
            fileNameField.requestFocus();
            int ext = suggestion.lastIndexOf( "." );
            if( ext > 0 )
                fileNameField.setCaretPosition( ext );
        }
    }

}
