/*
 * Builds and runs the editor window for one configuration, with one category panel per category in
 * a bundled XML description plus an extra "Other Options" category. That category holds every
 * stored property key that no category claimed. The constructor flushes the configuration and then
 * calls initDialog, which reads the XML, builds the panels, fires the show listeners, initialises
 * the controller and shows the dialog. finishAndSave validates the values, then saveProperties
 * clears the configuration and writes back the value of every panel component. saveAndClose leaves
 * without saving after asking for confirmation when needed, and both paths hand control back to
 * the main frame's select dialog on a new thread.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.LaF;
import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.gui.widget.PermissionPanel;
import com.inet.report.config.gui.widget.PermissionsPanel;
import com.inet.report.config.gui.widget.RepositoryPanel;
import com.inet.report.config.gui.widget.UrlPermissionPanel;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.PropertyValidator;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.MeasureField;
import com.inet.report.config.util.misc.MeasureUnit;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationDialog {
    private Main mainFrame;
    private Configuration configuration;

    /**
     * Holds ConfigCategoryPanel objects in build order, with Other Options added last;
     * saveProperties writes the properties in this order.
     */
    private ArrayList categories = new ArrayList();
    /**
     * Keys that the XML categories already cover; addOtherOptionsCategory gives each stored key
     * missing from this list its own free-text entry.
     */
    private ArrayList knownKeys = new ArrayList();

    private PropertyValidator validator;
    private ConfigurationController controller;

    /**
     * Both listener maps use the event as key and the listener as value, so adding a second
     * listener with an equal event replaces the first one.
     */
    private HashMap showListeners = new HashMap();
    private HashMap hideListeners = new HashMap();

    private XmlConfigReader xmlReader;
    private HelpViewer progress;
    private JComponent focusComponent;

    /**
     * Either changed or forceApply makes saveAndClose ask for confirmation; forceApply also makes
     * saveProperties call apply on permission panels.
     */
    private boolean changed = false;
    private boolean forceApply = false;
    /**
     * When true, the configuration is deleted again if the user leaves through saveAndClose.
     */
    private boolean newConfiguration;

    private PermissionControlManager controlList;
    private ControlDialog dialog;

    public ConfigurationDialog( Main mainFrame, Configuration config, boolean newConfiguration ) {
        this.mainFrame = mainFrame;
        this.configuration = config;
        this.newConfiguration = newConfiguration;

        try {
            // A BackingStoreException from this flush is ignored, so construction goes on with the
            // values currently held in memory.
            config.flush();
        } catch( BackingStoreException e ) {
            // ignore
        }

        progress = new HelpViewer();
        controller = new ConfigurationController( this );

        // Construction also builds and shows the dialog, so the object is fully set up once
        // initDialog returns.
        initDialog();
    }

    /**
     * Initialize all GUI controls
     */
    private void initDialog() {

        try {
            InputStream xmlSource = mainFrame.getClass().getResourceAsStream(
                    "/com/inet/report/config/ConfigurationProperties.xml" );
            // Without the XML resource no panels can be built, so the user is told and sent back
            // to the select dialog with no ControlDialog created.
            if( xmlSource == null ) {
                JOptionPane.showMessageDialog( mainFrame,
                                               Localizer.translate( "category_select.error.loading.msg" )
                                                       + " [XML-File not found]",
                                               Localizer.translate( "category_select.error.loading.title" ),
                                               JOptionPane.ERROR_MESSAGE );
                mainFrame.showSelectDialog( true );
                return;
            }
            Control[] controls = loadControls( xmlSource );
            controlList = new PermissionControlManager( controls, this );
            dialog = ControlDialog.create( controlList, mainFrame, Localizer.translate( "config_select.frametitle" )
                    + " - " + configuration.getName() );
            progress.setDialog( dialog );
            // The first category is selected by default, so loadControls must return at least one
            // control.
            controlList.setSelected( controls[0] );
            dialog.addWindowListener( new WindowAdapter() {
                public void windowOpened( WindowEvent e ) {
                    // Focus goes only to a component that setFocusComponent registered before the
                    // window opened; the 100 ms sleep runs on the event thread before the request.
                    if( focusComponent != null ) {
                        try {
                            Thread.sleep( 100 );
                        } catch( InterruptedException e1 ) {
                            // ignore
                        }
                        focusComponent.requestFocus();
                    }
                }
            } );
            fireShowListeners();
            getController().init();
            // Clears the flag after the show listeners and controller init have run, so the dialog
            // starts as unchanged even if filling the panels marked it changed.
            setChanged( false );
            dialog.pack();
            LaF.center( dialog );
            // The help content loads on its own thread, so setVisible below does not wait for it.
            new Thread( new Runnable() {
                public void run() {
                    progress.load();
                }
            } ).start();
            dialog.setVisible( true );
        } catch( Throwable ex ) {
            BaseUtils.printStackTrace( ex );
            String msg = StringFunctions.getUserFriendlyErrorMessage( ex );
            JOptionPane.showMessageDialog( mainFrame,
                                           Localizer.translate( "category_select.error.loading.msg" ) + "\n ["
                                                   + msg + "]",
                                           Localizer.translate( "category_select.error.loading.title" ),
                                           JOptionPane.ERROR_MESSAGE );
            mainFrame.showSelectDialog( true );
        }
    }

    /**
     * Build controls
     */
    private Control[] loadControls( InputStream xmlSource ) throws Throwable {
        // Receives the translated title and subtitle of the Other Options category, which are
        // written through setName and setDescription.
        String temp = null;

        xmlReader = new XmlConfigReader( xmlSource );
        validator = new PropertyValidator( xmlReader, true );
        Node[] categoriesXML = xmlReader.getCategories();
        // For example, 5 XML categories give an array of 6 slots, and the last slot is kept for
        // Other Options.
        Control[] categoryControls = new Control[categoriesXML.length + 1]; // 1 Additional Category for OtherOptions

        for( int i = 0, len = categoriesXML.length; i < len; i++ ) {
            ConfigCategoryPanel curCategory = new ConfigCategoryPanel( xmlReader, categoriesXML[i], this, false );
            if( xmlReader.hasAttribute( categoriesXML[i], "label" ) ) {
                curCategory.setName( Localizer.translate( xmlReader.getAttribute( categoriesXML[i], "label" ) + ".title" ) );
            }
            // If the label key has no ".subtitle" translation, a generic subtitle naming the
            // category title is built instead.
            if( Localizer.hasKey( xmlReader.getAttribute( categoriesXML[i], "label" ) + ".subtitle" ) ) {
                curCategory.setDescription( Localizer.translate( xmlReader.getAttribute( categoriesXML[i], "label" ) + ".subtitle" ) );
            } else {
                curCategory.setDescription( Localizer.translate( "category_select.subtitle" ) + " \""
                        + curCategory.getName() + "\"" );
            }
            String iconName = null;
            if( xmlReader.hasAttribute( categoriesXML[i], "icon" ) ) {
                iconName = xmlReader.getAttribute( categoriesXML[i], "icon" );
            }
            // Only categories with an icon attribute get an icon and an entry in the help viewer.
            if( iconName != null ) {
                curCategory.setIcon( Main.getIcon( iconName ) );
                progress.addCategory( curCategory.getName(), iconName );
            }
            categoryControls[i] = curCategory;
            categories.add( curCategory );
        }

        // Runs after all XML panels have been built, so only keys still missing from knownKeys at
        // this point go to Other Options.
        addOtherOptionsCategory();

        // handle "Other Options" as a "normal" additional category
        Node[] categoriesXML2 = xmlReader.getCategories();
        ConfigCategoryPanel curCategory = new ConfigCategoryPanel( xmlReader,
                                                                   categoriesXML2[categoriesXML2.length - 1],
                                                                   this, true );
        if( xmlReader.hasAttribute( categoriesXML2[categoriesXML2.length - 1], "label" ) ) {
            temp = Localizer.translate( xmlReader.getAttribute( categoriesXML2[categoriesXML2.length - 1], "label" )
                                                + ".title" );
            curCategory.setName( temp );
            temp = null;
            String iconName = null;
            if( xmlReader.hasAttribute( categoriesXML2[categoriesXML2.length - 1], "icon" ) ) {
                iconName = xmlReader.getAttribute( categoriesXML2[categoriesXML2.length - 1], "icon" );
            }
            curCategory.setIcon( Main.getIcon( iconName ) );
            progress.addCategory( curCategory.getName(), iconName );
        }

        if( Localizer.hasKey( xmlReader.getAttribute( categoriesXML2[categoriesXML2.length - 1], "label" )
                + ".subtitle" ) ) {
            temp = Localizer.translate( xmlReader.getAttribute( categoriesXML2[categoriesXML2.length - 1], "label" )
                                               + ".subtitle" );
            curCategory.setDescription( temp );
            temp = null;
        } else {
            curCategory.setDescription( Localizer.translate( "category_select.subtitle" ) + " \""
                                                + curCategory.getName() + "\"" );
        }
        curCategory.setEditable( true );
        categories.add( curCategory );
        // With 5 XML categories and the appended element, the re-read gives 6 nodes, so this panel
        // goes to index 5 and the copy below keeps 6 controls.
        categoryControls[categoriesXML2.length - 1] = curCategory;

        Control[] cut = new Control[categoriesXML2.length];
        System.arraycopy( categoryControls, 0, cut, 0, cut.length );
        return cut;
    }

    /**
     * Closes the dialog without saving, after asking for confirmation if there are changes.
     * @return true if the dialog was closed
     */
    boolean saveAndClose() {
        boolean success = true;

        // The prompt appears only when there are changes or a forced apply; otherwise success
        // stays true and the dialog closes at once.
        if( isChanged() || isForceApply() ) {
            if( JOptionPane.showConfirmDialog( dialog,
                                               Localizer.translate( "category_select.question.saving.msg" ),
                                               Localizer.translate( "category_select.question.saving.title" ),
                                               JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                success = true;
            } else {
                success = false;
            }
        }
        if( success ) {
            dialog.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
            controller.close();
            progress.dispose();
            // A configuration created for this dialog is deleted when the user leaves without
            // saving; a failed delete is only printed.
            if( newConfiguration ) {
                try {
                    ConfigurationManager.getInstance().delete( configuration );
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
            new Thread( new Runnable() {
                public void run() {
                    // Passes false here, while finishAndSave passes true after a successful save.
                    mainFrame.showSelectDialog( false );
                }
            } ).start();
            dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
        }
        return success;
    }

    /**
     * This method adds a category containing remaining properties to the active xmlreader
     * @return if properties not found in xml true else false
     */
    private boolean addOtherOptionsCategory() {
        // Put unknown properties in other category
        Element e = xmlReader.getDocument().createElement( "category" );
        // The label "OtherOptions" is the key prefix used to find the title and subtitle
        // translations in loadControls.
        e.setAttribute( "label", "OtherOptions" );
        e.setAttribute( "icon", "otherOptions_32.png" );
        xmlReader.getRootElement().appendChild( e );

        Properties p = configuration.getProperties();
        boolean knownNotFound = false;
        // Sorting the keys through a TreeSet adds the unknown properties to the category in
        // alphabetical order.
        Iterator it = new TreeSet( p.keySet() ).iterator();
        while( it.hasNext() ) {
            String key = it.next().toString();
            if( !getKnownKeys().contains( key ) ) {
                // This property has not been found. It will be added to "Other Options".
                knownNotFound = true;
                // Each unknown key becomes a String property whose label is the raw key, so it is
                // edited as plain text.
                Element property = xmlReader.getDocument().createElement( "property" );
                property.setAttribute( "key", key );
                property.setAttribute( "label", key );
                property.setAttribute( "type", "String" );
                e.appendChild( property );
            }
        }
        // The result is true if at least one key was added; loadControls does not use the returned
        // value.
        return knownNotFound;
    }

    public JComponent getFocusComponent() {
        return focusComponent;
    }

    public void setFocusComponent( JComponent focusComponent ) {
        this.focusComponent = focusComponent;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged( boolean changed ) {
        this.changed = changed;
    }

    public boolean isForceApply() {
        return forceApply;
    }

    public void setForceApply( boolean forceApply ) {
        this.forceApply = forceApply;
    }

    public void addShowListener( ActionListener listener, ActionEvent event ) {
        showListeners.put( event, listener );
    }

    public void addHideListener( ActionListener listener, ActionEvent event ) {
        hideListeners.put( event, listener );
    }

    public void fireShowListeners() {
        // The iteration order of a HashMap is not defined, so listeners must not depend on running
        // in a set order.
        Iterator iter = showListeners.keySet().iterator();
        while( iter.hasNext() ) {
            ActionEvent ev = (ActionEvent)iter.next();
            ( (ActionListener)showListeners.get( ev ) ).actionPerformed( ev );
        }
    }

    public void fireHideListeners() {
        Iterator iter = hideListeners.keySet().iterator();
        while( iter.hasNext() ) {
            ActionEvent ev = (ActionEvent)iter.next();
            ( (ActionListener)hideListeners.get( ev ) ).actionPerformed( ev );
        }
    }

    /**
     * build a readable error message
     * @param category the label key of the category, may be null
     * @param property the name of the property, may be null
     * @param message the error message
     * @return composite error string
     */
    private String buildErrorMessage( String category, String property, String message ) {
        String catMsg = "", propMsg = "";
        if( category != null ) {
            // For example, category "Database", property "host" and message "bad" give
            // "\"<translated Database.title>\" - \"host\": bad" when no key "Database.host"
            // exists.
            catMsg = "\"" + Localizer.translate( category + ".title" ) + "\" - ";
        }
        if( property != null ) {
            // The property part uses the translation of category + "." + property when that key
            // exists, and the raw property name otherwise.
            propMsg = "\""
                    + ( Localizer.hasKey( category + "." + property ) ? Localizer.translate( category + "."
                            + property ) : property ) + "\"";
        }
        return catMsg + propMsg + ": " + message;
    }

    /**
     * Save the properties
     * @return success
     */
    boolean saveProperties() {
        Iterator iter = categories.iterator();
        String category = null;
        String property = null;
        try {
            // The configuration is cleared before any write, so only keys held by panel components
            // are saved; a key with no matching component is dropped.
            configuration.clear();
            while( iter.hasNext() ) {
                ConfigCategoryPanel cur = (ConfigCategoryPanel)iter.next();
                // category and property hold the position reached so far, so that a failure
                // message can name the panel and field that caused it.
                category = cur.getLabelKey().toString();
                Iterator it = cur.getComponents().iterator();
                while( it.hasNext() ) {
                    JComponent curComp = (JComponent)it.next();
                    property = curComp.getName();
                    if( curComp instanceof JPasswordField ) {
                        char[] password = ( (JPasswordField)curComp ).getPassword();
                        // These checks are not exclusive. A component that matches several types
                        // is written more than once, and the later put wins. JPasswordField (a
                        // subclass of JTextField) is skipped by the JTextField check.
                        configuration.put( curComp.getName(), BaseUtils.encodePassword( String.valueOf( password ) ) );
                        // The password characters are overwritten once the encoded value is
                        // stored.
                        Arrays.fill( password, '0' );
                    }
                    if( curComp instanceof JTextField && !( curComp instanceof JPasswordField ) ) {
                        configuration.put( curComp.getName(), ( (JTextField)curComp ).getText().trim() );
                    }
                    if( curComp instanceof MeasureField ) {
                        configuration.put( curComp.getName(),
                                           String.valueOf( MeasureUnit.DEFAULT.convert( ( (MeasureField)curComp ).getValue() ) ) );
                    }
                    if( curComp instanceof LicensePane ) {
                        configuration.put( curComp.getName(), ( (LicensePane)curComp ).getLicenseKeys() );
                    }
                    if( curComp instanceof PermissionPanel ) {
                        configuration.put( curComp.getName(), ( (PermissionPanel)curComp ).getValue() );
                        // In forced-apply mode each permission panel also runs apply while its
                        // value is saved.
                        if( isForceApply() ) {
                            ( (PermissionPanel)curComp ).apply();
                        }
                    }
                    if( curComp instanceof RepositoryPanel ) {
                        configuration.put( curComp.getName(), ( (RepositoryPanel)curComp ).getValue() );
                    }
                    if( curComp instanceof PermissionsPanel ) {
                        configuration.put( curComp.getName(), ( (PermissionsPanel)curComp ).getValue() );
                    }
                    if( curComp instanceof UrlPermissionPanel ) {
                        configuration.put( curComp.getName(), ( (UrlPermissionPanel)curComp ).getValue() );
                    }
                    if( curComp instanceof JTextArea ) {
                        // Line breaks become spaces, so a multi-line value is saved on a single
                        // line.
                        configuration.put( curComp.getName(), ( (JTextArea)curComp ).getText().replace( '\n', ' ' )
                                .replace( '\r', ' ' ) );
                    }
                    if( curComp instanceof JCheckBox ) {
                        configuration.put( curComp.getName(), ( (JCheckBox)curComp ).isSelected() ? "true"
                                : "false" );
                    }
                    if( curComp instanceof JComboBox ) {
                        // Every combo box item is cast to ComboItem, and the stored string is that
                        // item's value, not its display text.
                        configuration.put( curComp.getName(), ( (ComboItem)( (JComboBox)curComp ).getSelectedItem() )
                                .getValue() );
                    }
                }
            }
            configuration.flush();
        } catch( Exception e ) {
            // A message longer than 30 characters is cut to its first 30 plus "...", so a
            // 45-character message shows 30 characters and an ellipsis.
            String text = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            String msg = buildErrorMessage( category, property,
                                            text.length() > 30 ? text.substring( 0, 30 ) + "..." : text );
            JOptionPane.showMessageDialog( mainFrame, "<html>"
                    + Localizer.translate( "category_select.error.savingProperties.msg" ) + "<br>" + msg + "</html>",
                                           Localizer.translate( "category_select.error.savingProperties.title" ),
                                           JOptionPane.ERROR_MESSAGE );
            return false;
        }
        return true;
    }

    protected Configuration getConfiguration() {
        return configuration;
    }

    protected PropertyValidator getValidator() {
        return validator;
    }

    protected ConfigurationController getController() {
        return controller;
    }

    protected ArrayList getKnownKeys() {
        return knownKeys;
    }

    protected Main getMainFrame() {
        return mainFrame;
    }

    protected HelpViewer getProgress() {
        return progress;
    }

    /**
     * Verifies the data, saves it and returns to the selection dialog.
     * @return true if the configuration was saved
     */
    public boolean finishAndSave() {
        // Verify the current page
        validator.refresh();
        // Validation runs before saving; any error left in the validator stops the save, and the
        // method returns false without changing the configuration.
        controlList.triggerVerify();
        if( validator.getError() == null ) {
            dialog.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
            // Check directories
            String errormessage = validator.checkDirectories();
            if( errormessage != null ) {
                JOptionPane.showMessageDialog( mainFrame, errormessage,
                                               Localizer.translate( "validator.error.mainTitle" ),
                                               JOptionPane.WARNING_MESSAGE );
            }
            if( saveProperties() ) {
                controller.close();
                progress.dispose();
                new Thread( new Runnable() {
                    public void run() {
                        mainFrame.showSelectDialog( true );
                    }
                } ).start();
                return true;
            } else {
                // On a failed save the dialog stays open with a normal cursor, so the user can
                // correct the values and try again.
                dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            }
        }
        return false;
    }

    public ControlDialog getDialog() {
        return dialog;
    }

    public PermissionControlManager getControlList() {
        return controlList;
    }
}
