/*
 * Builds and shows a modal dialog in which the user picks a trial license type and one of the
 * machine's IP addresses. Because the dialog is modal and the constructor ends with
 * setVisible(true), the constructor returns only after the dialog is disposed. The caller then
 * reads getLicenseType and getSelectedIp from the same instance. The OK and Cancel buttons, the
 * Enter and Escape keys and the arrow keys on the radio buttons all reach the same
 * actionPerformed, which records the choice in type and closes the dialog.
 */
package com.inet.report.configuration.renderer.license;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.ValueLabelItem;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.viewer.JErrorDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Dialog for generating trial licenses.
 * 
 */
public class TrialIpDialog extends JDialog implements ActionListener {

    /**
     * Result code read after the dialog closes: 0 when cancelled or closed any other way, 1 for
     * standard, 2 for plus. It stays 0 until OK is pressed.
     */
    private int type = 0;

    private ButtonGroup buttonGroup;

    private JButton okButton;

    private JButton cancelButton;

    private InetTitlePanel titlePanel;

    private JRadioButton standardRadio;

    private JRadioButton plusRadio;

    private JComboBox ipComboBox;

    /**
     * Creates and shows the modal dialog.
     * 
     * @param parent the parent window, can be null
     */
    public TrialIpDialog( Window parent ) {
        super( parent );
        setTitle( MsgAdmin.getInstance().getMsg( "license.generateTrial" ) );
        // Set before setVisible at the end of the constructor, so showing the dialog blocks the
        // creating thread until dispose.
        setModal( true );

        setName( "GenerateTrialLicenseDialog" );
        JPanel contentPanel = (JPanel) this.getContentPane();
        contentPanel.setLayout( new BorderLayout() );

        titlePanel = new InetTitlePanel( MsgAdmin.getInstance().getMsg( "license.generateTrial" ),
                                         MsgAdmin.getInstance().getMsg( "license.generateTrial.info" ), null );
        contentPanel.add( titlePanel, BorderLayout.NORTH );

        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.PAGE_AXIS ) );
        panel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        JPanel licenseTypePanel = new JPanel();
        licenseTypePanel.setBorder( createTitledBorder( MsgAdmin.getInstance().getMsg( "license.generateTrial.licenseType" ) ) );
        licenseTypePanel.setLayout( new BoxLayout( licenseTypePanel, BoxLayout.PAGE_AXIS ) );

        buttonGroup = new ButtonGroup();
        plusRadio = new JRadioButton( "<html>" + MsgAdmin.getInstance().getMsg( "license.plus" ) + "</html>" );
        // Plus is preselected, so pressing OK without touching the radios yields type 2.
        plusRadio.setSelected( true );
        // The shared group keeps at most one of the two radios selected when the user clicks them.
        buttonGroup.add( plusRadio );
        licenseTypePanel.add( plusRadio );
        standardRadio = new JRadioButton( "<html>" + MsgAdmin.getInstance().getMsg( "license.standard" ) + "</html>" );
        buttonGroup.add( standardRadio );
        licenseTypePanel.add( standardRadio );

        JButton linkbutton = new JButton( MsgAdmin.getInstance().getMsg( "license.generateTrial.linktoMatrix.title" ) );
        linkbutton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        linkbutton.setBorderPainted( false );
        linkbutton.setContentAreaFilled( false );
        linkbutton.setRolloverEnabled( true );

        // make it look like a link
        Map<TextAttribute, Integer> attributes = new HashMap<>();
        attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        // A plain style is built from the button's font and underlined through a text attribute so
        // the button reads as a hyperlink.
        linkbutton.setFont( new Font( linkbutton.getFont().getName(), Font.PLAIN, linkbutton.getFont().getSize() ).deriveFont( attributes ) );
        linkbutton.setForeground( Color.BLUE );

        linkbutton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    // The link target is read from the message resources, so it can vary by
                    // language; an unreachable browser or malformed URI is shown in an error
                    // dialog and the trial dialog stays open.
                    Desktop.getDesktop().browse( new URI( MsgAdmin.getInstance().getMsg( "license.generateTrial.linktoMatrix.href" ) ) );
                } catch( IOException ee ) {
                    JErrorDialog.showError( TrialIpDialog.this, ee );
                } catch( URISyntaxException ee ) {
                    JErrorDialog.showError( TrialIpDialog.this, ee );
                }
            }
        } );
        licenseTypePanel.add( linkbutton );

        panel.add( licenseTypePanel );
        licenseTypePanel.setAlignmentX( Component.CENTER_ALIGNMENT );

        JPanel ipPanel = new JPanel();
        ipPanel.setBorder( createTitledBorder( MsgAdmin.getInstance().getMsg( "license.generateTrial.ip" ) ) );
        ipPanel.setLayout( new BoxLayout( ipPanel, BoxLayout.LINE_AXIS ) );
        ipComboBox = new JComboBox<>();
        // The height is pinned to the preferred height so the box layout can widen the combo box
        // but not stretch it vertically.
        ipComboBox.setMaximumSize( new Dimension( ipComboBox.getMaximumSize().width, ipComboBox.getPreferredSize().height ) );

        // fill IP list
        InetAddress[] addresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
        JComboBox combobox = ipComboBox;
        for( int i = 0; i < addresses.length; i++ ) {
            String addressString = addresses[i].getHostAddress();
            // The label shows the address followed by the processor count reported by the Java
            // runtime, so every entry shows the same count; with 8 processors an entry reads
            // "<address>: 8 <processors text>". The value stored in the item is the bare address.
            String itemText = addressString + ": " + Runtime.getRuntime().availableProcessors() + " " + MsgAdmin.getInstance().getMsg( "license.generateTrial.processors" );
            ValueLabelItem item = new ValueLabelItem( itemText, addressString );
            combobox.addItem( item );
            // Selects the first address so that getSelectedIp has an item to read even if the user
            // never opens the list.
            if( i == 0 ) {
                combobox.setSelectedItem( item );
            }
        }
        ipPanel.add( ipComboBox );
        ipComboBox.setAlignmentY( Component.TOP_ALIGNMENT );
        ipPanel.add( Box.createGlue() );
        panel.add( ipPanel );
        ipPanel.setAlignmentX( Component.CENTER_ALIGNMENT );

        contentPanel.add( panel, BorderLayout.CENTER );

        okButton = new JButton( MsgAdmin.getInstance().getMsg( "license.generateTrial.button" ) );
        cancelButton = new JButton( MsgAdmin.getInstance().getMsg( "cancel" ) );

        okButton.setName( "inet.lib.ok" );
        okButton.addActionListener( this );
        cancelButton.setName( "inet.lib.cancel" );
        cancelButton.addActionListener( this );

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 10, 0 ) );
        buttonPanel.setBorder( LaF.getBorder( 1, new Insets( 10, 10, 10, 10 ) ) );
        JButton[] buttons = new JButton[] { okButton, cancelButton };
        // sort buttons
        SwingFunctions.sortButtons( buttons );
        for( int i = 0; i < buttons.length; i++ ) {
            buttonPanel.add( buttons[i] );
        }

        contentPanel.add( buttonPanel, BorderLayout.SOUTH );

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter and Escape work whichever child currently
        // has the focus.
        InputMap inputmap = contentPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap actionmap = contentPanel.getActionMap();

        // Enter: trigger ok button
        inputmap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        // Escape: trigger cancel button
        inputmap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );

        actionmap.put( "approve", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent ae ) {
                // doClick goes through the button's listeners, so the keyboard path sets type
                // exactly as a mouse click does.
                okButton.doClick();
            }
        } );
        actionmap.put( "cancel", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent ae ) {
                cancelButton.doClick();
            }
        } );

        inputmap = standardRadio.getInputMap();
        actionmap = standardRadio.getActionMap();

        // Down Arrow: select PLUS radio button
        inputmap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "selectNext" );

        actionmap.put( "selectNext", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent ae ) {
                // Acts only when standard is selected; otherwise the key press does nothing.
                if( standardRadio.isSelected() ) {
                    standardRadio.setSelected( false );
                    plusRadio.setSelected( true );
                    plusRadio.requestFocus();
                }
            }
        } );

        inputmap = plusRadio.getInputMap();
        actionmap = plusRadio.getActionMap();

        // UP Arrow: select STANDARD radio button
        inputmap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "selectPrevious" );

        actionmap.put( "selectPrevious", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent ae ) {
                // Mirror of the Down-arrow action on the standard radio: moves selection and focus
                // only when plus is selected.
                if( plusRadio.isSelected() ) {
                    plusRadio.setSelected( false );
                    standardRadio.setSelected( true );
                    standardRadio.requestFocus();
                }
            }
        } );

        // Also lets the root pane fire OK on Enter.
        getRootPane().setDefaultButton( okButton );

        // Sizes the dialog to its contents before positioning, since centering relative to the
        // parent uses the current size.
        pack();

        // position centered to parent
        if( parent != null ) {
            // With a null parent the window keeps the default location chosen by the system.
            setLocationRelativeTo( parent );
        }
        // Blocks here until actionPerformed calls dispose, because the dialog is modal.
        setVisible( true );
    }

    private Border createTitledBorder( String name ) {
        // Uses an empty border so only the bold title is drawn, with no frame around the group.
        TitledBorder border = new TitledBorder( BorderFactory.createEmptyBorder(), name );
        Font titleFont = border.getTitleFont();
        // Falls back to the default label font when the border reports no title font; the second
        // check covers a fallback that is also null.
        if( titleFont == null ) {
            titleFont = new JLabel().getFont();
        }
        if( titleFont != null ) {
            border.setTitleFont( titleFont.deriveFont( Font.BOLD ) );
        }
        return border;
    }

    /**
     * Gets the selected license type.
     * 
     * @return 1=STANDARD; 2=PLUS; 0=User has canceled the dialog
     */
    public int getLicenseType() {
        return type;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        if( cancelButton.equals( e.getSource() ) ) {
            type = 0;
            this.dispose();
        } else if( okButton.equals( e.getSource() ) ) {
            // Reset first so that if neither radio were selected the result would read as
            // cancelled.
            type = 0;
            if( standardRadio.isSelected() ) {
                type = 1;
            } else if( plusRadio.isSelected() ) {
                type = 2;
            }
            this.dispose();
        }
    }

    /**
     * Gets the IP address selected in the combo box.
     * 
     * @return the selected IP address
     */
    public String getSelectedIp() {
        // Returns the bare address stored as the item value, not the displayed label with the
        // processor count.
        return ((ValueLabelItem) ipComboBox.getSelectedItem()).getValue();
    }
}
