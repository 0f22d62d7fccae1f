/*
 * Shows the label and text field where the user types the file name to save under, and keeps the
 * approve button of the shared button panel enabled only while the trimmed text is non-blank.
 * Every document edit re-checks that state, and Enter in the field acts as a click on approve.
 * Selecting a single resource copies its name into the field. getFileName adds the default
 * extension to a name that has no dot.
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
 * Panel that contains all necessary information to edit the name of a repository file.
 */
public class FileNamePanel extends JPanel implements SelectionListener {

    private static final long serialVersionUID = 1L;

    private JTextField fileNameField;
    /**
     * Shared with the dialog. This panel sets its approve button's enabled state and can click
     * that button.
     */
    private final ButtonPanel buttonPanel;
    private final String defaultExtension;

    /**
     * Creates a new instance
     * 
     * @param context the context
     * @param buttonPanel the button panel of the dialog
     * @param filename the name of the file
     * @param defaultExtension the extension that is added when the file has no extension
     */
    public FileNamePanel(FileChooserContext context, final ButtonPanel buttonPanel, String filename, String defaultExtension) {
        super( new GridBagLayout() );
        this.buttonPanel = buttonPanel;
        this.defaultExtension = defaultExtension;
        context.addSelectionListener( this );
        JLabel saveAs = new JLabel( Msg.getMsg( "filechooser.saveas" ) ) {

            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                // Fixes the label at 130 pixels wide. Returning the same size as the minimum stops
                // GridBagLayout from shrinking it.
                size.width = 130;
                return size;
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };

        fileNameField = new JTextField();
        fileNameField.addActionListener( new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                JButton approveButton = buttonPanel.getApproveButton();
                // Enter triggers approve only when a non-blank name has enabled the button.
                if( approveButton.isEnabled() ) {
                    approveButton.doClick();
                }
            }
        } );
        fileNameField.getDocument().addDocumentListener( new DocumentListener() {

            @Override
            public void removeUpdate( DocumentEvent e ) {
                updateApproveButton();
            }

            @Override
            public void insertUpdate( DocumentEvent e ) {
                updateApproveButton();
            }

            @Override
            public void changedUpdate( DocumentEvent e ) {
                updateApproveButton();
            }
        } );
        if( filename != null ) {
            fileNameField.setText( filename );
            fileNameField.requestFocus();
            // Places the caret before the extension: for "report.rpt" the dot is at 6, so the
            // caret lands between "report" and ".rpt". A name starting with a dot keeps the caret
            // at the end.
            int dot = filename.lastIndexOf( "." );
            if( dot > 0 ) {
                fileNameField.setCaretPosition( dot );
            }
        }
        // Sets the initial state: enabled for a suggested name, disabled for an empty field.
        updateApproveButton();

        this.add( saveAs, new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        // Only the field has horizontal weight, so it takes all extra width.
        this.add( fileNameField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
    }

    private void updateApproveButton() {
        // Trimming means a field holding only spaces still disables approve.
        String text = fileNameField.getText().trim();
        if( text.length() > 0 ) {
            buttonPanel.getApproveButton().setEnabled( true );
        } else {
            buttonPanel.getApproveButton().setEnabled( false );
        }
    }

    /**
     * Returns the file name that is selected by the user. If a file name without any extension is provided, then the default extension
     * is added.
     * 
     * @return the file name
     */
    public String getFileName() {
        String text = fileNameField.getText().trim();
        // The extension is added only when there is no dot anywhere: "sales" with "rpt" becomes
        // "sales.rpt", while "a.b" stays as it is. A blank name returns "".
        if( text.length() > 0 && text.indexOf( "." ) == -1 ) {
            text = text + "." + defaultExtension;
        }
        return text;
    }

    @Override
    public void onFolderChanged( DavFolder resource ) {
        // No need to handle

    }

    @Override
    public void onResourcesSelected( DavResource... resources ) {
        // Only a single selection fills the field. The setText call fires the document listener,
        // which enables approve.
        if( ( resources != null ) && (resources.length == 1) ) {
            String name = resources[0].getName();
            fileNameField.setText( name );
            fileNameField.requestFocus();
            int dot = name.lastIndexOf( "." );
            if( dot > 0 ) {
                fileNameField.setCaretPosition( dot );
            }
        }
    }
}
