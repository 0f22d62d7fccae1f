/*
 * Shows the installer's first window, where the user picks a language from a combo box and starts
 * installation with one of three component buttons. The constructor lays out a background image, a
 * button bar from createButtonBar and a footer holding the language combo, whose entries
 * reviseItems may turn from ISO3 codes into readable names while recording each name's code in
 * isoTable. getSelection and setSelection use isoTable to convert between displayed names and
 * codes. Changing the combo reloads the language pack, sets the JVM default locale and relabels
 * the buttons. A button press stores the choice and preselects packs in installData, marks the
 * dialog finished and disposes it.
 */
package com.izforge.izpack.installer;

import com.inet.setup.Constants;
import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.Pack;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.Housekeeper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Shows a language selection dialog together with the buttons to choose the component to install.
 */
class CCLanguageDialog extends JFrame implements ActionListener, ItemListener
{

    private static final long serialVersionUID = 3256443616359887667L;

    /**
     * Holds either the raw items or the readable names produced by reviseItems, so its selected
     * item must go through getSelection to get back a code.
     */
    private JComboBox cmbLanguageSelect;

    /**
     * Built lazily on the first expandItems call, first from Constants.LANG_CODES and then
     * extended once from the JVM's available locales.
     */
    private HashMap<String, String> iso3Toiso2 = null;

    /**
     * Ensures the scan over Locale.getAvailableLocales happens at most once per dialog, however
     * many items are unknown.
     */
    private boolean isoMapExpanded = false;

    private javax.swing.JLabel lblLanguageSelect;

    private javax.swing.JLabel lblWelcomeTo;

    /**
     * The three help buttons are built in createButtonBar and relabeled in itemStateChanged, which
     * checks them for null because the combo's listener can fire while construction is still under
     * way.
     */
    private HelpButton hbDesigner = null;

    private HelpButton hbServer = null;

    private HelpButton hbCustom = null;

    /**
     * Checked by default; if it is still checked when a component button is pressed, the install
     * data's stat handler is registered with the Housekeeper for cleanup.
     */
    private javax.swing.JCheckBox chkboxSendData;

    /**
     * Image paths are relative; getImage prefixes them with "/res/" before lookup.
     */
    private static String IMG_SETUP = "com/inet/setup/images/installer.image.setup.jpg"; //$NON-NLS-1$

    private static String IMG_DESIGNER = "com/inet/setup/images/installer.image.designer.png"; //$NON-NLS-1$

    private static String IMG_SERVER = "com/inet/setup/images/installer.image.server.png"; //$NON-NLS-1$

    private static String IMG_CUSTOM = "com/inet/setup/images/installer.image.custom.png"; //$NON-NLS-1$

    private static String IMG_INETLOGO = "com/inet/setup/images/installer.image.inet.png"; //$NON-NLS-1$

    private static String IMG_HELP = "com/inet/setup/images/installer.image.help.png"; //$NON-NLS-1$

    private static String IMG_HELPDISABLED = "com/inet/setup/images/installer.image.help_dis.png"; //$NON-NLS-1$

    private static String IMG_CCICON = "com/inet/setup/images/installer.cc.ico.png"; //$NON-NLS-1$

    /**
     * Set to true only in actionPerformed, just before the window is disposed.
     */
    private boolean isFinished = false;

    private final InstallData installData;

    /**
     * Maps each readable name to the original item; it stays null when reviseItems returns the
     * items unchanged, and then getSelection and setSelection use the combo items directly.
     */
    private HashMap isoTable;

    /**
     * The constructor.
     * 
     * @param frame The parent frame.
     * @param items The language codes to choose from.
     */
    public CCLanguageDialog( JFrame frame, Object[] items, InstallData installData )
    {
        // Closing the window does not dispose it; WindowHandler exits the JVM instead.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        this.installData = installData;

        // Icon
        ImageIcon icon = getImage( IMG_CCICON );
        // The icon is applied to the parent frame passed in, not to this window.
        if( icon != null )
            frame.setIconImage( icon.getImage() );

        addWindowListener( new WindowHandler() );
        setContentPane( new CustomBackgroundPanel() );
        // The panel is read back and cast so its setBGImage method can be called.
        CustomBackgroundPanel contentPane = (CustomBackgroundPanel)getContentPane();
        setTitle( "i-net Crystal-Clear Setup - "
            + installData.langpack.getString( "installer.language.version" ) + " "
            + installData.info.getAppVersion() );
        // Three rows: the welcome label in row 0 takes all spare space (weights 1.0), the button
        // bar sits in row 1 and the footer in row 2.
        contentPane.setLayout( new GridBagLayout() );

        // Background image
        ImageIcon img = getImage( IMG_SETUP );
        if( img != null )
            contentPane.setBGImage( img );

        // Label welcome
        lblWelcomeTo = new javax.swing.JLabel();
        lblWelcomeTo.setOpaque( false );
        lblWelcomeTo.setVisible( true );
        lblWelcomeTo.setBorder( new EmptyBorder( 0, 30, 51, 0 ) );
        contentPane.add( lblWelcomeTo, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ),
            0, 0 ) );

        JPanel pnlCenter = new JPanel();
        pnlCenter.setLayout( new BorderLayout() );

        JPanel pnlCenterCenter = createButtonBar( installData );
        pnlCenter.add( pnlCenterCenter, BorderLayout.CENTER );

        pnlCenter.setOpaque( false );
        contentPane.add( pnlCenter, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ),
            0, 0 ) );

        // Adjust tooltip
        ToolTipManager.sharedInstance().setInitialDelay( 10 );
        // Tooltips appear after 10 ms and, with a dismiss delay of Integer.MAX_VALUE, stay until
        // the mouse leaves. Both settings are on the shared ToolTipManager and so hold for every
        // tooltip in the application.
        ToolTipManager.sharedInstance().setDismissDelay( Integer.MAX_VALUE );
        // Wraps the current look-and-feel tooltip border with 10 px of padding; the UIManager
        // change affects all tooltips created afterwards.
        UIManager.put( "ToolTip.border", BorderFactory.createCompoundBorder(
            UIManager.getBorder( "ToolTip.border" ), BorderFactory.createEmptyBorder( 10, 10, 10,
                10 ) ) ); //$NON-NLS-1$

        // The footer
        JPanel pnlFooter = new JPanel();
        pnlFooter.setLayout( new BorderLayout() );
        pnlFooter.setOpaque( false );
        pnlFooter.setBorder( new EmptyBorder( 10, 20, 10, 20 ) );

        // Language select
        JPanel pnlLangSelection = new JPanel();
        pnlLangSelection.setOpaque( false );
        lblLanguageSelect = new JLabel( installData.langpack.getString( "installer.language.select" ), SwingConstants.RIGHT );
        lblLanguageSelect.setVisible( true );
        pnlLangSelection.add( lblLanguageSelect );
        // Must run before the combo and renderer are built, because it also fills isoTable, which
        // CCFlagRenderer receives on the renderer line.
        items = reviseItems( items );
        cmbLanguageSelect = new JComboBox( items );
        // JComboBox already selects its first item in the constructor, before this listener
        // exists, so no item event fires here; later setSelection calls can fire one.
        cmbLanguageSelect.addItemListener( this );
        cmbLanguageSelect.setOpaque( false );
        cmbLanguageSelect.setVisible( true );
        cmbLanguageSelect.setRenderer( new CCFlagRenderer( isoTable ) );
        pnlLangSelection.add( cmbLanguageSelect );
        ImageIcon imgInetLogo = getImage( IMG_INETLOGO );
        JLabel lblInetLogo = new JLabel( imgInetLogo );
        lblInetLogo.setVisible( true );
        lblInetLogo.setOpaque( false );
        pnlFooter.add( lblInetLogo, BorderLayout.WEST );
        pnlFooter.add( pnlLangSelection, BorderLayout.EAST );
        contentPane.add( pnlFooter, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ),
            0, 0 ) );

        // Exec layout management if possible.
        if( System.getProperty( "mrj.version" ) == null )
        {
            pack();
        }

        // Make dialog centered
        Dimension frameSize = new Dimension( img.getIconWidth(), img.getIconHeight() );
        Point center = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        setLocation( center.x - frameSize.width / 2, center.y - frameSize.height / 2 - 10 );
        setResizable( false );
        setSize( img.getIconWidth() + 5, img.getIconHeight() + 20 );
    }

    /**
     * Lays the three help buttons in columns 0 to 2 of row 0 and the checkbox below them spanning
     * all three columns.
     */
    private JPanel createButtonBar( InstallData installData )
    {
        ImageIcon imgDesigner = getImage( IMG_DESIGNER );
        ImageIcon imgServer = getImage( IMG_SERVER );
        ImageIcon imgCustom = getImage( IMG_CUSTOM );
        ImageIcon imgHelp = getImage( IMG_HELP );
        ImageIcon imgHelpDisabled = getImage( IMG_HELPDISABLED );
        JPanel pnlCenterCenter = new JPanel();
        pnlCenterCenter.setLayout( new GridBagLayout() );
        hbDesigner = new HelpButton( installData.langpack.getString( "installer.language.designer" ),
            imgDesigner, imgHelp, imgHelpDisabled, imgHelp );
        hbDesigner.setVisible( true );
        hbDesigner.setOpaque( false );
        hbDesigner.getInnerButton().addActionListener( this );
        hbDesigner.getInnerButton().setSelected( false );
        // actionPerformed reads this name back from the event source and compares it ignoring
        // case, so the names "Designer", "Server" and "Custom" decide which packs are preselected.
        hbDesigner.getInnerButton().setName( "Designer" ); //$NON-NLS-1$
        hbDesigner.getJlIcon().setName( "DesignerHelp" ); //$NON-NLS-1$
        hbDesigner.getJlIcon().setToolTipText(
            installData.langpack.getString( "installer.language.designer_help" ) );
        pnlCenterCenter.add( hbDesigner, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 30, 10, 10 ),
            0, 0 ) );

        hbServer = new HelpButton( installData.langpack.getString( "installer.language.server" ),
            imgServer, imgHelp, imgHelpDisabled, imgHelp );
        hbServer.setVisible( true );
        hbServer.setOpaque( false );
        hbServer.getInnerButton().addActionListener( this );
        hbServer.getInnerButton().setSelected( false );
        hbServer.getInnerButton().setName( "Server" ); //$NON-NLS-1$
        hbServer.getJlIcon().setName( "ServerHelp" ); //$NON-NLS-1$
        hbServer.getJlIcon().setToolTipText(
            installData.langpack.getString( "installer.language.server_help" ) );
        pnlCenterCenter.add( hbServer, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 30, 10, 10 ),
            0, 0 ) );

        hbCustom = new HelpButton( installData.langpack.getString( "installer.language.custom" ),
            imgCustom, imgHelp, imgHelpDisabled, imgHelp );
        hbCustom.setVisible( true );
        hbCustom.setOpaque( false );
        hbCustom.getInnerButton().addActionListener( this );
        hbCustom.getInnerButton().setSelected( false );
        hbCustom.getInnerButton().setName( "Custom" ); //$NON-NLS-1$
        hbCustom.getJlIcon().setName( "CustomHelp" ); //$NON-NLS-1$
        hbCustom.getJlIcon().setToolTipText(
            installData.langpack.getString( "installer.language.custom_help" ) );
        pnlCenterCenter.add( hbCustom, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 30, 10, 10 ),
            0, 0 ) );

        chkboxSendData = new JCheckBox( installData.langpack.getString( "installer.senddata" ) );
        chkboxSendData.setToolTipText( installData.langpack.getString( "installer.senddata.tooltip" ) );
        chkboxSendData.setSelected( true );
        chkboxSendData.setVisible( true );
        chkboxSendData.setOpaque( false );
        // gridwidth 3 places the checkbox under all three buttons; ipadx 50 adds horizontal
        // padding to its preferred width.
        pnlCenterCenter.add( chkboxSendData, new GridBagConstraints( 0, 1, 3, 3, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 30, 30, 10 ),
            50, 0 ) );
        pnlCenterCenter.setOpaque( false );
        return pnlCenterCenter;
    }

    /**
     * Change unpleasant locale codes into readable names displayable with the current font.
     * 
     * @param items Objects to addItem into the combo box.
     */
    private Object[] reviseItems( Object[] items )
    {
        // Display type 0 keeps the raw codes. Type 1 expands them to native names if the combo's
        // default font can show them. Type 2 expands them to names in the system default locale.
        String langType = getLangType();
        if( langType.equals( Constants.LANGUAGE_DISPLAY_TYPES[0] ) )
            return items;
        if( langType.equals( Constants.LANGUAGE_DISPLAY_TYPES[1] ) )
            return expandItems( items, new JComboBox().getFont() );
        if( langType.equals( Constants.LANGUAGE_DISPLAY_TYPES[2] ) )
            return expandItems( items, null );
        return items;
    }

    /**
     * Change unpleasant locale codes into readable names.
     * 
     * @param items Objects to addItem into the combo box.
     */
    private Object[] expandItems( Object[] items, Font testFont )
    {
        // Initialize a map of ISO3 -> ISO2 codes from the known language codes.
        if( iso3Toiso2 == null )
        {
            // isoTable is created in the same block, so it exists from the first expansion on.
            iso3Toiso2 = new HashMap<String, String>( 32 );
            isoTable = new HashMap();
            for( int i = 0; i < Constants.LANG_CODES.length; i++ )
            {
                // Each LANG_CODES row carries the ISO3 code at index 0 and the ISO2 code at index
                // 1.
                iso3Toiso2.put( Constants.LANG_CODES[i][0], Constants.LANG_CODES[i][1] );
            }
        }

        // Map all items
        for( int i = 0; i < items.length; i++ )
        {
            // The array is rewritten in place. If two items expand to the same name, they share
            // one isoTable key and the later item's code wins.
            Object expanded = expandItem( items[i], testFont );
            isoTable.put( expanded, items[i] );
            items[i] = expanded;
        }
        return items;
    }

    /**
     * Expand a single locale code. Unknown input will be output unchanged.
     * 
     * @param item Locale item which must contain the ISO3Language code
     * @return Readable name for a given ISO3Language code
     */
    private Object expandItem( Object item, Font testFont )
    {
        Object iso2Str = iso3Toiso2.get( item );

        // Unknown code: extend the map once with the available locales
        if( iso2Str == null && !isoMapExpanded )
        {
            // Set before the scan so that a second unknown item does not trigger another scan.
            isoMapExpanded = true;
            Locale[] loc = Locale.getAvailableLocales();
            for( int i = 0; i < loc.length; i++ )
                iso3Toiso2.put( loc[i].getISO3Language(), loc[i].getLanguage() );
            // Try once more
            iso2Str = iso3Toiso2.get( item );
        }

        // No way for expand or conversion: return the source
        if( iso2Str == null )
            return item;

        // Generate a readable name
        Locale locale = new Locale( (String)iso2Str );
        if( testFont == null )
            return locale.getDisplayLanguage(); // System default should work.
        // Tries the language's own name, e.g. "Deutsch" for "de". canDisplayUpTo returns -1 when
        // the font can render every character, otherwise the index of the first one it cannot,
        // which switches to the default-locale name, e.g. "German" on an English system.
        String str = locale.getDisplayLanguage( locale ); // Try the own font
        int undisplayable = testFont.canDisplayUpTo( str );
        if( undisplayable > -1 )
            str = locale.getDisplayLanguage(); // System default should work.
        return str;
    }

    /**
     * Returns the icon with the given resource name.
     * 
     * @param res The resource name.
     * @return The icon.
     */
    public ImageIcon getImage( String res )
    {
        ImageIcon img;
        // The leading slash makes the later classloader lookup an absolute classpath path.
        res = "/res/" + res;

        try
        {
            // ResourceManager is tried first; any exception falls through to the classloader
            // lookup relative to GUIInstaller.
            URL url = ResourceManager.getInstance().getURL( res );
            img = new ImageIcon( url );
        }
        catch( Exception err )
        {
            img = null; // Be sure
        }

        // Take it from the classloader
        if( img == null )
        {
            URL resource = GUIInstaller.class.getResource( res );
            // Create the image with that URL
            img = new ImageIcon( resource );
        }
        return img;
    }

    /**
     * Returns the selected ISO3 language code.
     * 
     * @return The selected ISO3 language code.
     */
    public Object getSelection()
    {
        // Translates the displayed name back to its original code; when isoTable has no entry, the
        // displayed item itself is returned.
        Object retval = null;
        if( isoTable != null )
            retval = isoTable.get( cmbLanguageSelect.getSelectedItem() );
        return retval != null ? retval : cmbLanguageSelect.getSelectedItem();
    }

    /**
     * Makes the specified ISO3 language code be selected.
     * 
     * @param item The ISO3 language code.
     */
    public void setSelection( Object item )
    {
        Object mapped = null;
        if( isoTable != null )
        {
            // Linear reverse lookup: finds the displayed name whose mapped code equals the
            // requested item.
            for( Iterator iter = isoTable.keySet().iterator(); iter.hasNext(); )
            {
                Object key = iter.next();
                if( isoTable.get( key ).equals( item ) )
                {
                    mapped = key;
                    break;
                }
            }
        }
        // Without a mapping the item is used as is, which matches the combo when items were not
        // expanded.
        if( mapped == null )
            mapped = item;
        if( ( (DefaultComboBoxModel)cmbLanguageSelect.getModel() ).getIndexOf( mapped ) >= 0 )
        {
            cmbLanguageSelect.setSelectedItem( mapped );
        }
        else
        {
            // When neither the mapped name nor the raw item is in the model, the literal item
            // "English" is requested.
            cmbLanguageSelect.setSelectedItem( "English" );
        }
        // Applies the resulting code to installData even if the combo selection did not change and
        // no item event fired.
        setLanguage( getSelection().toString() );
    }

    /**
     * Sets the current language.
     * 
     * @param language The ISO3 code of the language to set.
     */
    private void setLanguage( String language )
    {
        // Both variables receive the same ISO3 code, which is also passed straight to the Locale
        // constructor.
        installData.setVariable( "LOCALE", language );
        installData.setVariable( "ISO3_LANG", language );
        installData.locale = new Locale( language );
        installData.localeISO3 = language;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed( ActionEvent e )
    {
        // The language is recorded again at press time, so the last combo selection always wins.
        installData.setVariable( "LOCALE", getSelection().toString() );
        installData.setVariable( "ISO3_LANG", getSelection().toString() );
        installData.setVariable( "PRESELECTED_SCOPE", "2" );

        if( chkboxSendData.isSelected() )
        {
            Housekeeper.getInstance().registerForCleanup( installData.getStatHandler() );
        }

        // Stores the pressed button's name, e.g. "Custom", as the chosen component.
        installData.setVariable( "COMPONENT_TO_INSTALL", ( (Component)e.getSource() ).getName() );
        // Traced through the rules: Custom adds CCDesigner, CCRunTime and CCServer; Designer adds
        // CCDesigner and removes CCRepository; Server adds none of these packs.
        for( Pack p : installData.allPacks )
        {
            if( p.id.equalsIgnoreCase( "CCDesigner" ) //$NON-NLS-1$
                && !( (Component)e.getSource() ).getName().equalsIgnoreCase( "server" ) ) //$NON-NLS-1$
            {
                p.preselected = true;
                installData.selectedPacks.add( p );
            }

            if( p.id.equalsIgnoreCase( "CCRunTime" ) //$NON-NLS-1$
                && ( (Component)e.getSource() ).getName().equalsIgnoreCase( "custom" ) ) //$NON-NLS-1$
            {
                p.preselected = true;
                installData.selectedPacks.add( p );
            }

            if( p.id.equalsIgnoreCase( "CCServer" ) //$NON-NLS-1$
                && ( (Component)e.getSource() ).getName().equalsIgnoreCase( "custom" ) ) //$NON-NLS-1$
            {
                p.preselected = true;
                installData.selectedPacks.add( p );
            }

            if( p.id.equalsIgnoreCase( "CCRepository" ) //$NON-NLS-1$
                && ( (Component)e.getSource() ).getName().equalsIgnoreCase( "designer" ) ) //$NON-NLS-1$
            {
                p.preselected = false;
                if( installData.selectedPacks.contains( p ) )
                {
                    installData.selectedPacks.remove( p );
                }
            }

        }

        // The flag is set before dispose so isFinished reports true as soon as the window is gone.
        isFinished = true;
        dispose();

    }

    /**
     * Returns the type of language display. Config entry is ignored, when it is an unknown value.
     * 
     * @return The configured display type in lower case, or the first known type as default.
     */
    protected String getLangType()
    {
        // The value comes from the GUI preferences' modifier map; anything not matching a known
        // type only produces a debug trace.
        if( installData.guiPrefs.modifier.containsKey( "langDisplayType" ) )
        {
            String val = installData.guiPrefs.modifier.get( "langDisplayType" );
            // The value is returned lower-cased, and reviseItems compares it with equals against
            // the type constants.
            val = val.toLowerCase();
            for( String type : Constants.LANGUAGE_DISPLAY_TYPES )
                if( val.equalsIgnoreCase( type ) )
                    return val;
            Debug.trace( "Value for language display type not valid; value: " + val );
        }
        return Constants.LANGUAGE_DISPLAY_TYPES[0]; // Default
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged( ItemEvent e )
    {
        // Item events fire for both the deselected and the newly selected entry, so the pack
        // reload below runs twice per change, while relabeling happens only for SELECTED.
        String selectedPack = getSelection().toString();

        try
        {
            // The English pack is loaded first and the selected language's pack is added to it;
            // the file name is the ISO3 code returned by getSelection.
            InputStream in = this.getClass().getResourceAsStream( "/res/langpacks/eng.properties" );
            installData.langpack = new LocaleDatabase( in );

            in = this.getClass()
                .getResourceAsStream( "/res/langpacks/" + getSelection() + ".properties" );
            installData.langpack.add( in );

            ResourceManager.getInstance().setLocale( selectedPack );

            setChosenLocale( selectedPack );

        }
        catch( Exception ex )
        {
            // On failure the stack trace is printed and relabeling still proceeds with whatever
            // langpack now holds.
            ex.printStackTrace();
        }

        if( e.getStateChange() == ItemEvent.SELECTED )
        {
            if( lblLanguageSelect != null )
                lblLanguageSelect.setText( installData.langpack.getString( "installer.language.select" ) );
            if( hbDesigner != null )
            {
                hbDesigner.getInnerButton().setLabel(
                    installData.langpack.getString( "installer.language.designer" ) );
                hbDesigner.getJlIcon().setToolTipText(
                    installData.langpack.getString( "installer.language.designer_help" ) );
                hbDesigner.repaint();
            }

            if( hbServer != null )
            {
                hbServer.getInnerButton().setLabel(
                    installData.langpack.getString( "installer.language.server" ) );
                hbServer.getJlIcon().setToolTipText(
                    installData.langpack.getString( "installer.language.server_help" ) );
                hbServer.repaint();
            }

            if( hbCustom != null )
            {
                hbCustom.getInnerButton().setLabel(
                    installData.langpack.getString( "installer.language.custom" ) );
                hbCustom.getJlIcon().setToolTipText(
                    installData.langpack.getString( "installer.language.custom_help" ) );
                hbCustom.repaint();
            }

            if( chkboxSendData != null )
            {
                chkboxSendData.setText( installData.langpack.getString( "installer.senddata" ) );
                chkboxSendData.setToolTipText( installData.langpack.getString( "installer.senddata.tooltip" ) );
            }
        }
    }

    /**
     * sets the Locale for the JVM
     * 
     * @param selectedPack The ISO3 code of the chosen language.
     */
    private void setChosenLocale( String selectedPack )
    {
        // Builds an ISO3-to-Locale map from all ISO 639 codes. An unknown code yields null, which
        // Locale.setDefault rejects with a NullPointerException; itemStateChanged's catch prints
        // it and setLanguage is skipped.
        String[] languages = java.util.Locale.getISOLanguages();
        Map<String, Locale> localeMap = new HashMap<String, Locale>( languages.length );
        for( String language : languages )
        {
            Locale l = new Locale( language );
            localeMap.put( l.getISO3Language(), l );
        }
        java.util.Locale.setDefault( localeMap.get( selectedPack ) );

        setLanguage( getSelection().toString() );
    }

    /**
     * Panel for custom background
     */
    private class CustomBackgroundPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Starts as an empty icon so painting before setBGImage draws nothing; a null passed to
         * setBGImage is guarded in paintComponent.
         */
        private ImageIcon background = new ImageIcon();

        void setBGImage( ImageIcon img )
        {
            background = img;
            repaint();
        }

        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            if( background != null )
            {
                // Drawn unscaled at the top-left; the constructor sizes the window from the same
                // image.
                g.drawImage( background.getImage(), 0, 0, null );
            }
        }
    }

    /**
     * Handles window events.
     */
    private class WindowHandler extends WindowAdapter
    {
        @Override
        public void windowClosing( WindowEvent e )
        {
            // Exits the whole JVM with status 0, ending the installer without finishing the
            // dialog.
            System.exit( 0 );
        }
    }

    /**
     * gets the status of closing
     * 
     * @return boolean
     */
    public boolean isFinished()
    {
        return isFinished;
    }
}
