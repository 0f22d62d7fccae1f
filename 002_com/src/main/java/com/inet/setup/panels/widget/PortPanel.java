/*
 * Builds a titled row with a port label and a digits-only text field, filled with a default port.
 * isValidated puts the default back when the field is empty and then requires a whole number from
 * 0 to 65535. Failures are reported through the owning panel's emitError, and the field is
 * returned for focus. The label key comes from the owning panel's simple class name unless
 * setPortLabel names another, and the two isServerInstallation overloads set visibility, reading
 * their arguments in opposite senses.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class PortPanel extends JPanel implements Selectable {

    /**
     * Fallback text put back when validation finds the field empty.
     */
    private final String    defaultPort;

    private final InstallerFrame   parent;

    private JLabel          lblPort;

    private JTextField      txtPort;

    private final AbstractPanel absPanel;

    public PortPanel( InstallerFrame parent, String defaultPort, AbstractPanel absPanel )
    {
        this.parent = parent;
        this.defaultPort = defaultPort;
        this.absPanel = absPanel;

        setBorder( BorderFactory.createTitledBorder( parent.langpack.getString( "CCConfigPanel.general" ) ) ); //$NON-NLS-1$
        setLayout( new GridBagLayout() );

        lblPort = new JLabel( parent.langpack.getString( absPanel.getClass().getSimpleName() + ".port" ) + ":" ); //$NON-NLS-1$
        txtPort = new JTextField();
        // An insertion containing any non-digit is dropped whole, so pasting "80a" inserts
        // nothing; deletions do not pass through here.
        txtPort.setDocument( new PlainDocument() {
            @Override
            public void insertString( int offset, String input, AttributeSet attributes ) throws BadLocationException
            {
                if( input.matches( "[0-9]*" ) )
                    super.insertString( offset, input, attributes );
            }
        } );
        txtPort.setText( defaultPort );
        txtPort.setName( "txtPort" ); //$NON-NLS-1$
        lblPort.setLabelFor( txtPort );

        // Only the field has weightx, so it stretches while the label keeps its width.
        add( lblPort, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );
        add( txtPort, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                              GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );
    }

    public ArrayList<JComponent> getComponentsForWidthCalculation()
    {
        ArrayList<JComponent> comp = new ArrayList<JComponent>();
        comp.add( lblPort );

        return comp;
    }

    /**
     * Returns the port
     * 
     * @return the port
     */
    public String getPort()
    {
        // Returned as unparsed text; the range is checked only in isValidated.
        return txtPort.getText().trim();
    }

    /**
     * Sets a port
     * 
     * @param port the port
     */
    public void setPort( String port )
    {
        txtPort.setText( port );
    }

    public void setPortLabel( String panelClassName )
    {
        // Rebuilds the label from another key prefix, such as the simple name of a different panel
        // class.
        lblPort.setText( parent.langpack.getString( panelClassName + ".port" ) + ":" ); //$NON-NLS-1$
    }

    @Override
    public JComponent isValidated()
    {
        if( !isVisible() ) {
            return null;
        }
        // An empty field is refilled with defaultPort before the checks, so clearing the field
        // falls back to the default.
        if( txtPort.getText().length() == 0 ) {
            txtPort.setText( defaultPort );
        }
        if( !txtPort.getText().trim().matches( "[0-9]*" ) ) { //$NON-NLS-1$
            absPanel.emitError( null, parent.langpack.getString( "CCConfigPanel.onlyNumbersAllowed" ) ); //$NON-NLS-1$

            return txtPort;
        }
        int port;
        try {
            port = Integer.parseInt( txtPort.getText().trim() );
        }
        catch( NumberFormatException ex ) {
            // too many digits for an int or no digits at all
            port = -1;
        }
        // "8080" passes, "70000" fails the upper bound, and a number too long for an int also
        // fails through -1.
        if( port > 65535 || port < 0 ) {
            absPanel.emitError( null, parent.langpack.getString( "CCConfigPanel.maxNumbersAllowed" ) ); //$NON-NLS-1$

            return txtPort;
        }
        return null;
    }

    public void isServerInstallation( String isServerInstallation )
    {
        // String form: only "true", in any case, hides the panel.
        this.setVisible( !"true".equalsIgnoreCase( isServerInstallation ) );
    }

    public void isServerInstallation( boolean isServerInstallation )
    {
        // Boolean form reads the flag the other way round: true shows the panel and false hides
        // it.
        this.setVisible( isServerInstallation );
    }
}
