/*
 * A modal dialog that asks which kind of trial license to generate (plus or standard) and which IP
 * address of the machine it should be for. It also offers a link-styled button that opens a page
 * in the browser. The constructor builds everything and ends with setVisible(true); because the
 * dialog is modal, the constructor only returns after the dialog is disposed. The caller then
 * reads getChoosenType and getSelectedIp. Ok and Cancel both set type and dispose the dialog.
 * Enter and Escape trigger those buttons, and the arrow keys switch between the two radio buttons.
 */
package com.inet.report.configuration.renderer.license;

import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.gui.swing.ComboBoxEntry;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.viewer.JErrorDialog;

import java.awt.BorderLayout;
import java.awt.Color;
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
 * Show a dialog to generate a trial license key.
 */
public class GenerateTrialLicenseDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID   = 1L;

    /**
     * Return type for no type
     */
    public static final int   TRIAL_NONE         = 0;
    /**
     * Return type for a standard trial
     */
    public static final int   TRIAL_DEFAULT      = 1;
    /**
     * Return type for a plus trial
     */
    public static final int   TRIAL_PLUS         = 2;

    /**
     * The dialog name
     */
    public static final String NAME_DIALOG       = "GenerateTrialLicenseDialog";

    /**
     * Starts as TRIAL_NONE, so closing the window through its title bar, which never reaches
     * actionPerformed, also reports no trial.
     */
    private int                type         = TRIAL_NONE;
    /**
     * Groups the two radio buttons so selecting one clears the other.
     */
    private ButtonGroup        grp;
    private JButton            btOk;
    private JButton            btCancel;
    private InetTitlePanel     inetTitlePanel;
    private JRadioButton       rbtDefault;
    private JRadioButton       rbtPlus;
    private JComboBox          ipCombobox;

    /**
     * @param parent parent window
     */
    public GenerateTrialLicenseDialog( Window parent ) {
        super( parent );
        setTitle( MsgAdmin.getInstance().getMsg( "license.generateTrial" ) );
        // Modal, so the setVisible(true) at the end of the constructor blocks until dispose is
        // called.
        setModal( true );
        setName( NAME_DIALOG );
        JPanel content = (JPanel)getContentPane();
        content.setLayout( new BorderLayout() );
        inetTitlePanel = new InetTitlePanel( MsgAdmin.getInstance().getMsg( "license.generateTrial" ),
                                             MsgAdmin.getInstance().getMsg( "license.generateTrial.info" ), null );

        content.add( inetTitlePanel, BorderLayout.NORTH );

        // the main panel in the content pane
        JPanel panelMain = new JPanel();
        panelMain.setLayout( new BoxLayout( panelMain, BoxLayout.PAGE_AXIS ) );
        panelMain.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        // create the licence type selection
        JPanel panelLicenseType = new JPanel();
        Border licenseTypeBorder = createTitledBorder( MsgAdmin.getInstance().getMsg( "license.generateTrial.licenseType" ) );
        panelLicenseType.setBorder( licenseTypeBorder );
        panelLicenseType.setLayout( new BoxLayout( panelLicenseType, BoxLayout.PAGE_AXIS ) );

        grp = new ButtonGroup();
        // The message is wrapped in html tags so Swing renders it as HTML rather than as plain
        // text.
        rbtPlus = new JRadioButton( "<html>" + MsgAdmin.getInstance().getMsg( "license.plus" ) + "</html>" );
        // Plus is preselected, so pressing Ok without changes yields TRIAL_PLUS.
        rbtPlus.setSelected( true );
        grp.add( rbtPlus );
        panelLicenseType.add( rbtPlus );
        rbtDefault = new JRadioButton( "<html>" + MsgAdmin.getInstance().getMsg( "license.standard" ) + "</html>" );
        grp.add( rbtDefault );
        panelLicenseType.add( rbtDefault );
        // Styled as a hyperlink: hand cursor, no border, no filled background, underlined blue
        // text.
        JButton btMatrix = new JButton( MsgAdmin.getInstance().getMsg( "license.generateTrial.linktoMatrix.title" ) );
        btMatrix.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        btMatrix.setBorderPainted( false );
        btMatrix.setContentAreaFilled( false );
        btMatrix.setRolloverEnabled( true );
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        // Builds a plain font with the button's family and size, then derives an underlined
        // variant from the TextAttribute map.
        btMatrix.setFont( new Font( btMatrix.getFont().getName(), Font.PLAIN, btMatrix.getFont().getSize() ).deriveFont( attributes ) );
        btMatrix.setForeground( Color.BLUE );
        btMatrix.addActionListener( new ActionListener() {
            public void actionPerformed( final ActionEvent ae ) {
                try {
                    // The target URI comes from a localized message. A malformed value raises
                    // URISyntaxException, and a browser failure raises IOException; both are shown
                    // in an error dialog.
                    Desktop.getDesktop().browse( new URI( MsgAdmin.getInstance().getMsg( "license.generateTrial.linktoMatrix.href" ) ) );
                } catch( IOException exp ) {
                    JErrorDialog.showError( GenerateTrialLicenseDialog.this, exp );
                } catch( URISyntaxException ex ) {
                    JErrorDialog.showError( GenerateTrialLicenseDialog.this, ex );
                }
            }
        } );
        panelLicenseType.add( btMatrix );
        panelMain.add( panelLicenseType );
        panelLicenseType.setAlignmentX( CENTER_ALIGNMENT );

        // panel containing the IP selection
        JPanel panelIp = new JPanel();
        Border ipTypeBorder = createTitledBorder( MsgAdmin.getInstance().getMsg( "license.generateTrial.ip" ) );
        panelIp.setBorder( ipTypeBorder );
        panelIp.setLayout( new BoxLayout( panelIp, BoxLayout.LINE_AXIS ) );

        ipCombobox = new JComboBox();
        // Limits the maximum height to the preferred height so the line-axis BoxLayout does not
        // stretch the combo vertically; the width limit is unchanged.
        ipCombobox.setMaximumSize( new Dimension( ipCombobox.getMaximumSize().width, ipCombobox.getPreferredSize().height ) );
        InetAddress ips[] = ConfigurationManager.getInstance().getAvailableIPAddresses();
        JComboBox combobox = ipCombobox;
        for( int i = 0; i < ips.length; i++ ) {
            String sip = ips[i].getHostAddress();
            // Each entry shows the address, a colon, the processor count of this JVM and a
            // localized word. With 4 processors it reads address, ": 4 " and the label. The stored
            // value is the bare address that getSelectedIp returns.
            ComboBoxEntry item = new ComboBoxEntry( sip + ": " + Runtime.getRuntime().availableProcessors() + " " + MsgAdmin.getInstance().getMsg( "license.generateTrial.processors" ), sip );
            combobox.addItem( item );
            // The first address is selected explicitly; an empty address array leaves the combo
            // without entries.
            if( i == 0 ) {
                combobox.setSelectedItem( item );
            }
        }
        panelIp.add( ipCombobox );
        ipCombobox.setAlignmentY( JComponent.TOP_ALIGNMENT );
        // Glue takes up the remaining horizontal space, keeping the combo at the start of the
        // line.
        panelIp.add( Box.createGlue() );
        panelMain.add( panelIp );
        panelIp.setAlignmentX( CENTER_ALIGNMENT );

        // add the main panel to the content pane
        content.add( panelMain, BorderLayout.CENTER );

        btOk = new JButton( MsgAdmin.getInstance().getMsg( "license.generateTrial.button" ) );
        btCancel = new JButton( MsgAdmin.getInstance().getMsg( "cancel" ) );
        btOk.setName( "inet.lib.ok" );
        btOk.addActionListener( this );
        btCancel.setName( "inet.lib.cancel" );
        btCancel.addActionListener( this );

        JPanel panelButtons = new JPanel( new FlowLayout( FlowLayout.CENTER, 10, 0 ) );
        panelButtons.setBorder( LaF.getBorder( 1, new Insets( 10, 10, 10, 10 ) ) );

        JButton buttons[] = { btOk, btCancel };
        // Buttons are added in the order the array has after SwingFunctions.sortButtons, not
        // necessarily Ok then Cancel.
        SwingFunctions.sortButtons( buttons );
        for( int i = 0; i < buttons.length; i++ ) {
            panelButtons.add( buttons[i] );
        }
        content.add( panelButtons, BorderLayout.SOUTH );

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter and Escape work while any child has
        // focus. Both call doClick, so they take the same actionPerformed path as a mouse click.
        InputMap inputMap = content.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap actionMap = content.getActionMap();
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
        actionMap.put( "approve", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                btOk.doClick();
            }
        } );

        actionMap.put( "cancel", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                btCancel.doClick();
            }
        } );

        // Down on the standard button moves selection and focus to the plus button, and Up on plus
        // moves them to standard. Each action acts only when its own button is the selected one.
        InputMap defaultRbtInputMap = rbtDefault.getInputMap();
        ActionMap defaultRbtActionMap = rbtDefault.getActionMap();
        defaultRbtInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "selectNext" );
        defaultRbtActionMap.put( "selectNext", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                if( rbtDefault.isSelected() ) {
                    rbtDefault.setSelected( false );
                    rbtPlus.setSelected( true );
                    rbtPlus.requestFocus();
                }
            }
        } );

        InputMap plusRbtInputMap = rbtPlus.getInputMap();
        ActionMap plusRbtActionMap = rbtPlus.getActionMap();
        plusRbtInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "selectPrevious" );
        plusRbtActionMap.put( "selectPrevious", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                if( rbtPlus.isSelected() ) {
                    rbtPlus.setSelected( false );
                    rbtDefault.setSelected( true );
                    rbtDefault.requestFocus();
                }
            }
        } );

        // Also makes Ok the root pane's default button, the one Enter activates.
        getRootPane().setDefaultButton( btOk );

        // Sized to the components' preferred sizes, then centred on the parent when there is one;
        // a null parent keeps the default location.
        pack();
        if( parent != null ) {
            setLocationRelativeTo( parent );
        }
        setVisible( true );
    }

    /**
     * Create a TitledBorder.
     * 
     * @param title the title
     * @return the border
     */
    private Border createTitledBorder( String title ) {
        // Builds a title-only border over an empty border and makes its title bold. If the border
        // reports no title font, the default JLabel font is used instead; the bold step is skipped
        // only if both are null.
        TitledBorder b = new TitledBorder( BorderFactory.createEmptyBorder(), title );
        Font f = b.getTitleFont();
        if( f == null ) {
            JLabel l = new JLabel();
            f = l.getFont();
        }
        if( f != null ) {
            f = f.deriveFont( Font.BOLD );
            b.setTitleFont( f );
        }
        return b;
    }

    /**
     * Get the choosen type.
     * 
     * @return one of the TRIAL_ constants from this class.
     */
    public int getChoosenType() {
        // TRIAL_NONE after Cancel or a window close, otherwise the radio choice made at Ok.
        return type;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent ae ) {
        if( btCancel.equals( ae.getSource() ) ) {
            type = TRIAL_NONE;
            dispose();
        } else if( btOk.equals( ae.getSource() ) ) {
            // Reset first so the result falls back to TRIAL_NONE if neither radio button is
            // selected when Ok is pressed.
            type = TRIAL_NONE;
            if( rbtDefault.isSelected() ) {
                type = TRIAL_DEFAULT;
            } else if( rbtPlus.isSelected() ) {
                type = TRIAL_PLUS;
            }
            dispose();
        }
    }

    /**
     * @return the selected IP
     */
    public String getSelectedIp() {
        // Returns the value part of the entry, the bare host address without the processor text.
        return ( (ComboBoxEntry)ipCombobox.getSelectedItem() ).getValue();
    }
}
