/*
 * Provides the save-mode row with a label and a text field for the target file name, and keeps the
 * shared OK button enabled only while the trimmed text is non-empty. A document listener rechecks
 * on every edit. Enter in the field clicks OK when it is enabled. A single selected resource
 * copies its name into the field. `getFileName` returns the trimmed name, adding the default
 * extension when it has no dot.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.i18n.Msg;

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
 * Panel to edit a file name. Listen to a file selection and input to enable the OK button.
 */
public class FileNamePanel extends JPanel implements SelectionListener
{

    private JTextField fileNameField;

    private final DialogButtons buttons;

    private final String defaultExtension;

    /**
     * @param fileList the file list to listen for selection
     * @param buttons the buttons that has the OK button
     */
    public FileNamePanel( FileChooser fileList, DialogButtons buttons, String suggestedFileName, String defaultFileExtension )
    {
        super( new GridBagLayout() );
        this.buttons = buttons;
        this.defaultExtension = defaultFileExtension;

        // listen for selection
        fileList.addFolderListener( this );

        JLabel fileNameLabel = new JLabel( Msg.getMsg( "filechooser.saveas" ) )
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension dim = super.getPreferredSize();
                // Fixes the label width at 130 px, taking its height from the look and feel.
                dim.width = 130;
                return dim;
            }

            @Override
            public Dimension getMinimumSize()
            {
                // Equal minimum and preferred size keeps `GridBagLayout` from shrinking the label.
                return getPreferredSize();
            }

        };

        fileNameField = new JTextField();
        fileNameField.addActionListener( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                JButton b = FileNamePanel.this.buttons.getOkButton();
                // Enter only approves when a usable name exists, matching the button's enabled
                // state.
                if( b.isEnabled() )
                {
                    b.doClick();
                }
            }
        } );

        // Every insert, remove or attribute change rechecks the OK state, including `setText`
        // calls from code.
        fileNameField.getDocument().addDocumentListener( new DocumentListener()
        {

            @Override
            public void removeUpdate( DocumentEvent arg0 )
            {
                updateOkState();
            }

            @Override
            public void insertUpdate( DocumentEvent arg0 )
            {
                updateOkState();
            }

            @Override
            public void changedUpdate( DocumentEvent arg0 )
            {
                updateOkState();
            }
        } );

        if( suggestedFileName != null )
        {
            fileNameField.setText( suggestedFileName );
            fileNameField.requestFocus();
            // Places the caret before the last dot, e.g. "hello.rpt" gives 5, between "hello" and
            // ".rpt". A dot at index 0 is ignored.
            int i = suggestedFileName.lastIndexOf( "." );
            if( i > 0 )
            {
                fileNameField.setCaretPosition( i );
            }
        }

        // Needed when no name was suggested: no document event fired, so OK must be disabled
        // explicitly for the empty field.
        updateOkState();

        add( fileNameLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        // Weight 1 in column 1 gives the field all extra width, while the label keeps its fixed
        // width.
        add( fileNameField, new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
    }

    private void updateOkState()
    {
        // Whitespace-only input counts as empty and disables OK.
        String str = fileNameField.getText().trim();
        buttons.getOkButton().setEnabled( str.length() > 0 );
    }

    /**
     * Return the selected file name.
     * 
     * @return the name, never null
     */
    public String getFileName()
    {
        String str = fileNameField.getText().trim();
        if( str.length() > 0 )
        {
            // Any dot anywhere suppresses the extension. "report" becomes "report.rpt" with the
            // "rpt" default, "a.b" stays unchanged, and empty text returns "" without one.
            if( str.indexOf( "." ) == -1 )
            {
                str += ("." + defaultExtension);
            }
        }
        return str;
    }

    @Override
    public void folderChanged( DavFolder folder )
    {
    }

    @Override
    public void resourcesChanged( DavResource... res )
    {
        // change the selected file if the selection change and is a single file
        if( res != null && res.length == 1 )
        {
            // Empty or multiple selections leave the field alone. Setting the text fires the
            // document listener, which re-enables OK.
            String name = res[0].getName();
            fileNameField.setText( name );
            fileNameField.requestFocus();
            int i = name.lastIndexOf( "." );
            if( i > 0 )
            {
                fileNameField.setCaretPosition( i );
            }
        }
    }
}
