package com.inet.remote.gui.modules.configmanager;

import com.inet.lib.swing.control.Message;
import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.echo2.PermissionsPanel;
import com.inet.remote.gui.echo2.RepositoryPanel;
import com.inet.remote.gui.echo2.UnitInputGrid;
import com.inet.remote.gui.echo2.UrlListEditor;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.MeasureUnit;
import com.inet.report.util.LocaleUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.text.TextComponent;

import org.w3c.dom.Node;

/**
 * This class handles both the duplication of values between components, and their validation when the value of one
 * component changes.
 */
public class ConfigValidator {

    private XmlConfigReader config;

    private ArrayList components;

    private ArrayList editableComponents;

    private ArrayList expertComponents;

    private ArrayList advancedComponents;

    private ArrayList readOnlyComponents;

    private ArrayList targetComponents;

    private HashMap comboEntries;

    private ArrayList configNodes;

    private Message validationError;

    private boolean updating;

    private HashMap pendingDirectories;

    private final MessageBundle messages;

    private boolean readOnlyMode;

    private boolean firstGroupEnabled;

    private boolean expertEnabled;

    private boolean advancedEnabled;

    private boolean lockedMode;

    private String lastKey;

    /**
     * Create a new instance of ConfigValidator.
     * @param config The config reader.
     * @param messages the MessageBundle used to translate error messages
     */
    public ConfigValidator( XmlConfigReader config, MessageBundle messages ) {
        components = new ArrayList();
        editableComponents = new ArrayList();
        expertComponents = new ArrayList();
        advancedComponents = new ArrayList();
        readOnlyComponents = new ArrayList();
        targetComponents = new ArrayList();
        comboEntries = new HashMap();
        configNodes = new ArrayList();
        this.validationError = null;
        this.config = config;
        this.pendingDirectories = new HashMap();
        this.readOnlyMode = false;
        this.firstGroupEnabled = true;
        this.expertEnabled = false;
        this.advancedEnabled = false;
        this.lockedMode = false;
        this.lastKey = null;
        this.messages = messages;
    }

    /**
     * Register a component as source for the next synchronization.
     * @param c The component to be added.
     */
    public void addTargetComponent( Component c ) {
        targetComponents.add( c );
    }

    /**
     * Register a component that takes part in synchronization and validation.
     * @param c The component to add.
     */
    public void addComponent( Component c ) {
        components.add( c );
    }

    public void removeComponent( Component c ) {
        components.remove( c );
    }

    public ArrayList getComponents() {
        return components;
    }

    /**
     * Register a component that is only enabled while the first group is enabled.
     * @param c The component to add.
     */
    public void addEditableComponent( Component c ) {
        editableComponents.add( c );
    }

    /**
     * Register a component that is disabled unless expert mode is enabled.
     * @param c The component to add.
     */
    public void addExpertComponent( Component c ) {
        expertComponents.add( c );
    }

    /**
     * Register a component that is disabled unless advanced mode is enabled.
     * @param c The component to add.
     */
    public void addAdvancedComponent( Component c ) {
        advancedComponents.add( c );
    }

    /**
     * Register a component that is disabled in read only or locked mode.
     * @param c The component to add.
     */
    public void addReadOnlyComponent( Component c ) {
        readOnlyComponents.add( c );
    }

    /**
     *  Add an entry for a combo box.
     *
     * @param comp the combobox
     * @param entry the new entry
     */
    public void addComboEntry( SelectField comp, ConfigPanel.ComboEntry entry ) {
        ArrayList list = new ArrayList();
        if( comboEntries.containsKey( comp ) ) {
            list.addAll( (Collection)comboEntries.get( comp ) );
        }
        list.add( entry );
        comboEntries.put( comp, list );
    }

    /**
     *  Add a configuration node.
     *
     * @param node a configuration node
     */
    public void addConfigNode( Node node ) {
        // Duplicates are ignored, so a node is validated only once per pass.
        if( !configNodes.contains( node ) ) {
            configNodes.add( node );
        }
    }

    public void removeConfigNode( Node node ) {
        if( configNodes.contains( node ) ) {
            configNodes.remove( node );
        }
    }

    public ArrayList findComponents( String key, boolean includeStaticElements ) {
        Component c;
        ArrayList list;
        list = new ArrayList();
        // The loop works on a copy, so listeners that add or remove components during a pass do
        // not disturb it.
        Iterator it = ( (ArrayList)components.clone() ).iterator();
        while( it.hasNext() ) {
            c = (Component)( it.next() );
            if( c == null || !c.getId().equals( key ) )
                continue;
            if( !includeStaticElements && ( c instanceof Label || c instanceof Button ) ) {
                continue;
            }
            list.add( c );
        }
        return list;
    }

    /**
     * Runs one full pass over every config node. It sets each component's enabled state, applies
     * the value-type and rule checks, and copies values for "synchronized" rules. Afterwards the
     * error of this pass is in validationError, or it is null if nothing failed.
     */
    public void updateComponents() {
        String key;
        String label;
        String parentKey;
        Node node;
        Node parentNode;
        Node[] nodes;
        boolean hasActivatedIf;
        // Guard against re-entry. setComponentValue and setEnabled below can trigger listeners
        // that call this method again. A nested pass would then start while this one is half done.
        if( updating ) {
            return;
        }
        updating = true;

        // The registered sources are copied and the live list is emptied. syncComponents reads
        // only this copy, so sources registered during the pass belong to the next pass.
        ArrayList targetCache = new ArrayList();
        targetCache.addAll( targetComponents );
        targetComponents.clear();
        boolean rulePassed = false;
        // Each pass starts without an error. A message left from an earlier pass would otherwise
        // stay after the value was corrected.
        validationError = null;

        if( advancedEnabled ) {
            ArrayList helper = getAdvancedComponents();
            ConfigPanel.setEnabledAll( helper, true );
        } else {
            ConfigPanel.setEnabledAll( getAdvancedComponents(), false );
        }

        if( expertEnabled ) {
            ArrayList helper = getExpertComponents();
            ConfigPanel.setEnabledAll( helper, true );
        } else {
            ConfigPanel.setEnabledAll( getExpertComponents(), false );
        }

        for( int i = 0; i < configNodes.size(); i++ ) {
            key = null;
            node = (Node)configNodes.get(i);
            if( config.hasAttribute( node, "key" ) )
                key = config.getAttribute( node, "key" );
            if( config.hasAttribute( node, "label" ) )
                label = config.getAttribute( node, "label" );
            else
                label = key;
            if( key == null ) {
                continue;
            }
            parentNode = node.getParentNode();
            parentKey = null;
            if( config.hasAttribute( parentNode, "label" ) ) {
                parentKey = config.getAttribute( parentNode, "label" );
            }

            checkValueType( key, label, node, parentKey );

            nodes = config.getRules( node );
            rulePassed = false;
            hasActivatedIf = false;
            // Several activatedIf rules combine with OR: one that passes is enough. If a node has
            // no activatedIf rule at all, it counts as active.
            for( int j = 0; j < nodes.length; j++ ) {
                if( config.hasAttribute( nodes[j], "type" )
                    && config.getAttribute( nodes[j], "type" ).equalsIgnoreCase( "activatedIf" ) ) {
                    hasActivatedIf = true;
                    if( isActivated( key, nodes[j], parentKey ) ) {
                        rulePassed = true;
                    }
                }
            }
            if( !hasActivatedIf )
                rulePassed = true;

            // The priorActivatedIf rules are checked only once the node is active. They combine
            // with AND: any one that fails deactivates the node.
            if( rulePassed ) {
                for( int k = 0; k < nodes.length; k++ ) {
                    if( config.hasAttribute( nodes[k], "type" )
                        && config.getAttribute( nodes[k], "type" ).equalsIgnoreCase( "priorActivatedIf" ) ) {
                        if( !isActivated( key, nodes[k], parentKey ) ) {
                            rulePassed = false;
                        }
                    }
                }
            }

            // Static elements (labels and buttons) are included here so they are enabled and
            // disabled together with their field.
            ArrayList helper = findComponents( key, true );
            if( helper.size() <= 0 ) {
                this.validationError = createMessage( "property definition", key, "NoCompForKey", "'" + key + "'" );
            }
            Iterator itHelper = helper.iterator();
            while( itHelper.hasNext() ) {
                Component c = (Component)itHelper.next();
                // The group flags can only turn a passed rule off, never on. A component that is
                // in the editable, expert or advanced list stays disabled while that group is off.
                if( rulePassed ) {
                    if( getEditableComponents().contains( c ) && !isFirstGroupEnabled() )
                        rulePassed = false;
                    if( getExpertComponents().contains( c ) && !isExpertEnabled() )
                        rulePassed = false;
                    if( getAdvancedComponents().contains( c ) && !isAdvancedEnabled() )
                        rulePassed = false;
                }
                // The enabled state is set before the checks below, because most of those checks
                // skip disabled components.
                c.setEnabled( rulePassed );
            }
            for( int k = 0; k < nodes.length; k++ ) {
                // The rule checks run only while no error has been recorded in this pass. Once one
                // fails, the later rules of this and the following nodes are not evaluated.
                if( validationError == null && config.hasAttribute( nodes[k], "type" ) ) {
                    String type = config.getAttribute( nodes[k], "type" );
                    if( type.equalsIgnoreCase( "minNumber" ) )
                        checkMinNumber( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "maxNumber" ) )
                        checkMaxNumber( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "mustMatch" ) )
                        checkMustMatch( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "notEmpty" ) )
                        checkNotEmpty( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "fileMustExist" ) )
                        checkFileExists( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "dirMustExist" ) )
                        checkDirExists( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "classMustBeLoadable" ) )
                        checkClassLoadable( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "validURL" ) )
                        checkUrl( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "parseableLocale" ) )
                        checkLocale( key, label, nodes[k], parentKey );
                    if( type.equalsIgnoreCase( "synchronized" ) )
                        syncComponents( key, label, nodes[k], parentKey, targetCache );
                }
            }
        }
        targetCache.clear();

        // Locked mode takes priority: it disables the read-only components whatever readOnlyMode
        // says. Otherwise readOnlyMode decides.
        if( lockedMode )
            ConfigPanel.setEnabledAll( getReadOnlyComponents(), false );
        else {
            ConfigPanel.setEnabledAll( getReadOnlyComponents(), true );
            if( readOnlyMode )
                ConfigPanel.setEnabledAll( getReadOnlyComponents(), false );
            else
                ConfigPanel.setEnabledAll( getReadOnlyComponents(), true );
        }
        updating = false;
    }

    /**
     * Checks if the createDirs rule was found in the list of rules.
     * @param parentKey Label of the section that contains the key that needs validation.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param value The value of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     */
    private boolean checkCreateDirsRule( final String parentKey, final String key, final String label,
            final String value, final Node node ) {
        Node[] nodes;

        nodes = config.getChildRules( node );
        if( nodes.length == 0 ) // not even one createDirs-rule found
            return false;

        for( int i = 0; i < nodes.length; i++ ) {
            if( config.hasAttribute( nodes[i], "type" )
                && config.getAttribute( nodes[i], "type" ).equalsIgnoreCase( "createDirs" ) ) {
                return checkDirectory( parentKey, key, label, value );
            }
        }

        return false;
    }

    /**
     * Validate the directories of the component with the parametrised key.
     * @param parentKey Key of the parent
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param value The value of the component that needs validation.
     */
    private boolean checkDirectory( final String parentKey, final String key, final String label, final String value ) {
        Component c1;
        File file = new File( getParentPath( value ) );
        ArrayList helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                c1 = (Component)helper.get( 0 );
                if( !file.exists() && value.trim().length() != 0 && c1.isEnabled() ) {
                    // The key of the map is the component key, so each field has at most one
                    // pending directory, and a later pass replaces it.
                    pendingDirectories.put( key, new DirectoryContainer( parentKey, key, value ) );
                } else {
                    pendingDirectories.remove( key );
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key,
                                                  "RefToNoOrMultipleKeys", "" );
        }
        return true;
    }

    /**
     * Extracts the parent path from a given path
     * @param fullPath a path that needs to be made a parent path
     * @return the parent path of the parameterised path. If there is no parent path the full path is returned
     */
    private String getParentPath( String fullPath ) {
        int lastPosition = fullPath.lastIndexOf( File.separator );
        if( lastPosition > 0 ) {
            fullPath = fullPath.substring( 0, lastPosition );
        }
        return fullPath;
    }

    /**
     * Checks whether the value is of the right type, if the property of the key needs validation.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkValueType( String key, String label, Node node, String sectionLabel ) {
        Component comp;
        ArrayList helper;
        String type;

        type = null;
        if( config.hasAttribute( node, "type" ) )
            type = config.getAttribute( node, "type" );
        if( type == null )
            return;

        // Find component with this key
        helper = findComponents( key, false );
        // More than one input field with the same key is a definition error. Validation cannot
        // tell which of them is meant.
        if( helper.size() > 1 ) {
            this.validationError = createMessage( "propertyDefinition", key,
                                                  "ExpOneFieldFoundMore", "" );
            return;
        } else if( helper.size() < 1 ) {
            // If there is no input field, a label or button is accepted. getComponentValue returns
            // null for those, so no value check follows.
            helper = findComponents( key, true );
            if( helper.size() < 1 ) {
                this.validationError = createMessage( "propertyDefinition", key,
                                                      "ExpOneFieldFoundLess", "" );
                return;
            }
        }

        // if there are no components for the key, the config file is
        // corrupted. Return.
        comp = (Component)helper.get( 0 );
        if( comp == null ) {
            this.validationError = createMessage( "propertyDefinition", key,
                                                  "NoMatchingField", "" );
            return;
        }

        // Validate
        String value = getComponentValue( comp );
        if( value != null ) {
            String trimmedValue = value.trim();
            // A blank value passes the Number check. The value has to fit a long: "12" passes,
            // while "1.5" and "99999999999999999999" fail.
            if( type.equalsIgnoreCase( "Number" ) && trimmedValue.length() > 0 ) {
                try {
                    Long.parseLong( trimmedValue );
                } catch( Throwable exc ) {
                    this.validationError = createMessage( sectionLabel, label, "HasToBeANumber", "" );
                }
            }
            // Blank values are not exempt here: a Boolean field must read "true" or "false",
            // ignoring case.
            if( type.equalsIgnoreCase( "Boolean" ) ) {
                String cb = trimmedValue;
                if( !cb.equalsIgnoreCase( "true" ) && !cb.equalsIgnoreCase( "false" ) ) {
                    this.validationError = createMessage( sectionLabel, label, "HasToBeABoolean", "" );
                }
            }
        }
    }

    /**
     * Check if the minimum size requirement of a rule of a component.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkMinNumber( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String value, value2;

        value = null;
        if( config.hasAttribute( node, "value" ) )
            value = config.getAttribute( node, "value" );
        if( value == null )
            return;

        // Find components with these keys and get their values
        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value2 = getComponentValue( comp1 );
                    if( value2 != null ) {
                        String trimmedValue = value2.trim();
                        if( trimmedValue.length() > 0 ) {
                            try {
                                long x = Long.parseLong( trimmedValue );
                                // If the rule's own value is not a number, the result is the same
                                // "HasToBeANumber" error as for a bad entry.
                                long y = Long.parseLong( value );
                                if( x < y && !checkCreateDirsRule( sectionLabel, key, label, trimmedValue, node ) ) {
                                    String unitSpec = comp1 instanceof UnitInputGrid ? "Twips" : "";
                                    this.validationError = createMessage( sectionLabel, label, "MustBeLargerOrEqual", String.valueOf( y ) + " " + unitSpec );
                                }

                            } catch( Throwable exc ) {
                                this.validationError = createMessage( sectionLabel, label, "HasToBeANumber", "" );
                            }
                        }
                    }
                }
            }
        } else {
            this.validationError = createMessage( "property definition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Check if the maximum size requirement of a rule of a component.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkMaxNumber( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String value, value2;

        value = null;
        if( config.hasAttribute( node, "value" ) )
            value = config.getAttribute( node, "value" );
        if( value == null )
            return;

        // Find components with these keys and get their values
        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value2 = getComponentValue( comp1 );
                    if( value2 != null ) {
                        String trimmedValue = value2.trim();
                        if( trimmedValue.length() > 0 ) {
                            try {
                                long x = Long.parseLong( trimmedValue );
                                long y = Long.parseLong( value );
                                if( x > y && !checkCreateDirsRule( sectionLabel, key, label, trimmedValue, node ) ) {
                                    String unitSpec = comp1 instanceof UnitInputGrid ? "Twips" : "";
                                    this.validationError = createMessage( sectionLabel, label, "MustBeLowerOrEqual", String.valueOf( y ) + " " + unitSpec );
                                }

                            } catch( Throwable exc ) {
                                this.validationError = createMessage( sectionLabel, label, "HasToBeANumber", "" );
                            }
                        }
                    }
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Check if the requirement for a field to match an expression.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkMustMatch( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String value = null;
        if( config.hasAttribute( node, "value" ) )
            value = config.getAttribute( node, "value" );
        if( value == null )
            return;
        // Find components with these keys and get their values
        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    String cmpValue = getComponentValue( comp1 );
                    // The regex is tested against the untrimmed value, but getComponentValue
                    // already trims text components.
                    if( cmpValue.trim().length() > 0 && !cmpValue.matches( value ) &&
                            !checkCreateDirsRule( sectionLabel, key, label, cmpValue, node ) )
                        this.validationError = createMessage( sectionLabel, label, "MustMatchExpression", "\"" + value + "\"" );
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Check the requirement for a field not to be empty.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkNotEmpty( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String value;

        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value = getComponentValue( comp1 );
                    if( value.equals( "" ) && !checkCreateDirsRule( sectionLabel, key, label, value, node ) ) {
                        this.validationError = createMessage( sectionLabel, label, "NotAllowedToBeEmpty", "" );
                    }
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Check the requirement of a file to exist.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkFileExists( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String value2;

        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value2 = getComponentValue( comp1 );
                    if( !value2.equals( "" ) ) {
                        File file = new File( value2 );
                        // Directories are rejected as well: the path must exist and be a regular
                        // file.
                        if( ( !file.exists() || !file.isFile() ) && !checkCreateDirsRule( sectionLabel, key, label, value2, node ) ) {
                            this.validationError = createMessage( sectionLabel, label, "FileNotExisting", "" );
                        }
                    }
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Check the requirement of the directories along the pathway to exist.
     * @param key The key of the component that needs validation.
     * @param label The label of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkDirExists( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String value2;

        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value2 = getComponentValue( comp1 );
                    if( !value2.equals( "" ) && !new File( value2 ).isDirectory()
                        && !checkCreateDirsRule( sectionLabel, key, label, value2, node ) ) {
                        this.validationError = createMessage( sectionLabel, label, "DirNotExisting", "" );
                    }
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Checks whether the fields of the given key need validation.
     * @param key The key of the component that needs validation.
     * @param node The XML node that contains the rules for the component
     * @param sectionLabel the label of the section that contains the component
     * @return true if the rule is fulfilled or could not be evaluated
     */
    private boolean isActivated( String key, Node node, String sectionLabel ) {
        String key2, value;
        Component comp1;
        ArrayList helper;
        boolean rulePassed;

        key2 = null;
        value = null;
        if( config.hasAttribute( node, "key" ) )
            key2 = config.getAttribute( node, "key" );
        if( config.hasAttribute( node, "value" ) )
            value = config.getAttribute( node, "value" );
        if( key2 == null || value == null )
            return true;

        // Find components with these keys and get their values
        rulePassed = false;
        helper = findComponents( key, true );
        if( helper.size() <= 0 ) {
            this.validationError = createMessage( "property definition", key, "NoCompForKey", "'" + key + "'" );
            return true;
        }
        helper = findComponents( key2, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                // A value enclosed in slashes, such as "/true|yes/", is used as a whole-value
                // regex on the other field. "//" is too short for this and is compared literally.
                if( value.startsWith( "/" ) && value.endsWith( "/" ) && value.length() > 2 ) {
                    value = value.substring( 1, value.length() - 1 );
                    if( getComponentValue( comp1 ).matches( value ) )
                        rulePassed = true;
                } else {
                    if( getComponentValue( comp1 ).equals( value ) )
                        rulePassed = true;
                }
                return rulePassed;
            }
        } else {
            this.validationError = createMessage( "property definition", key, "RefToNotExistingKey", "" );
            return true;
        }
        return true;
    }

    /**
     * Checks if a given class(es) are loadable
     * @param key The key of the component that needs validation.
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkClassLoadable( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String[] classes;
        String value2;
        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value2 = getComponentValue( comp1 );
                    classes = value2.split( ",\\s*" );
                    for( int j = 0; j < classes.length; j++ ) {
                        if( !classes[j].equals( "" ) ) {
                            try {
                                // Class.forName initializes the class, so the class's static
                                // initialization runs during validation.
                                Class.forName( classes[j] );
                            } catch( Throwable e ) {
                                if( !checkCreateDirsRule( sectionLabel, key, label, classes[j], node ) ) {
                                    this.validationError = createMessage( sectionLabel, label, "ClassNotLoadable", "\"" + classes[j] + "\"" );
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Checks if the comma separated value(s) of a component are valid URLs.
     * @param key The key of the component that needs validation.
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkUrl( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String[] urls;
        String value2;

        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value2 = getComponentValue( comp1 );
                    urls = value2.split( ",\\s*" );
                    for( int j = 0; j < urls.length; j++ ) {
                        if( !urls[j].equals( "" ) ) {
                            try {
                                new URL( urls[j] );
                            } catch( Throwable e ) {
                                if( !checkCreateDirsRule( sectionLabel, key, label, urls[j], node ) ) {
                                    this.validationError = createMessage( sectionLabel, label, "UrlNotValid", "\"" + urls[j] + "\"" );
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Checks if the value of a component is a valid locale.
     * @param key The key of the component that needs validation.
     * @param sectionLabel the label of the section that contains the component
     */
    private void checkLocale( String key, String label, Node node, String sectionLabel ) {
        Component comp1;
        ArrayList helper;
        String value2;

        helper = findComponents( key, false );
        if( helper.size() == 1 ) {
            if( helper.get( 0 ) != null ) {
                comp1 = (Component)helper.get( 0 );
                if( comp1.isEnabled() ) {
                    value2 = getComponentValue( comp1 ).trim();
                    if( !value2.equals( "" ) ) {
                        // A null result means the locale string was accepted. Otherwise the
                        // returned text is appended to the message.
                        String msg = LocaleUtils.getLocaleError( value2 );
                        if( msg != null && !checkCreateDirsRule( sectionLabel, key, label, value2, node ) ) {
                            this.validationError = createMessage( sectionLabel, label, "LocaleNotValid", msg );
                        }
                    }
                }
            }
        } else {
            this.validationError = createMessage( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
        }
    }

    /**
     * Copies values of components into other components.
     * @param key The key of the component that needs validation.
     * @param sectionLabel the label of the section that contains the component
     * @param helper2 the components registered as synchronization sources
     */
    private void syncComponents( String key, String label, Node node, String sectionLabel, ArrayList helper2 ) {
        Component comp1;
        ArrayList helper, helper2b;
        String key2, value2, masterKey;

        key2 = null;
        if( config.hasAttribute( node, "key" ) )
            key2 = config.getAttribute( node, "key" );
        masterKey = null;
        if( config.hasAttribute( node, "masterKey" ) )
            masterKey = config.getAttribute( node, "masterKey" );
        if( key2 == null )
            return;
        if( masterKey == null )
            masterKey = "";

        // Find components with these keys and get their values
        helper = findComponents( key, false );
        if( helper.size() <= 0 ) {
            this.validationError = createMessage( "property definition", key, "NoCompForKey", "'" + key + "'" );
            return;
        }
        helper2b = findComponents( key2, false );
        // The target must resolve to exactly one input field. Otherwise nothing is copied and the
        // rule is reported as a reference to a missing key.
        if( helper2b.size() == 1 ) {
            Iterator itHelper = helper.iterator();
            while( itHelper.hasNext() ) {
                comp1 = (Component)itHelper.next();
                if( ( !helper2.contains( comp1 ) && helper2.size() > 0 ) || ( helper2.size() == 0 && !masterKey.equalsIgnoreCase( "true" ) ) ) {
                    continue;
                }

                value2 = getComponentValue( comp1 );
                Iterator itHelper2b = helper2b.iterator();
                while( itHelper2b.hasNext() ) {
                    Component target = (Component)itHelper2b.next();
                    setComponentValue( target, value2 );
                    // Setting the value can register the target as a source again through its
                    // listeners. Removing it here keeps a copied value from being copied back as
                    // if the user had changed it.
                    targetComponents.remove( target );
                }
            }
        } else {
            this.validationError = createMessage( "property definition", key, "RefToNotExistingKey", "" );
            return;
        }
    }

    public ArrayList getEditableComponents() {
        return editableComponents;
    }

    public ArrayList getExpertComponents() {
        return expertComponents;
    }

    public ArrayList getAdvancedComponents() {
        return advancedComponents;
    }

    public ArrayList getReadOnlyComponents() {
        return readOnlyComponents;
    }

    public HashMap getComboEntries() {
        return comboEntries;
    }

    /**
     *
     *  Set the value of an input component.
     *
     * @param comp the input component
     * @param value the new value
     */
    public void setComponentValue( Component comp, String value ) {
        if( value == null )
            return;
        if( comp instanceof PasswordField ) {
            String decodedText = BaseUtils.decodePassword( value );
            ( (PasswordField)comp ).setText( decodedText );
        } else if( comp instanceof UnitInputGrid ) {
            // Text that cannot be parsed shows 0. The stored number is scaled by the default unit
            // factor and rounded to an int.
            double d = 0;
            try {
                d = Double.parseDouble( value );
            } catch( NumberFormatException e ) {
                // do nothing
            }
            ( (UnitInputGrid)comp ).showValue( (int)Math.round( d * MeasureUnit.DEFAULT.getFactor() ) );
        } else if( comp instanceof TextField ) {
            ( (TextField)comp ).setText( value );
        } else if( comp instanceof TextArea ) {
            ( (TextArea)comp ).setText( value.replaceAll( "([,;])\\s*", "$1\n" ) );
        } else if( comp instanceof CheckBox ) {
            ( (CheckBox)comp ).setSelected( value.equalsIgnoreCase( "true" ) );
        } else if( comp instanceof SelectField ) {
            // If several entries have the value, the last of them is selected. If none has it, the
            // current selection stays.
            SelectField sel = (SelectField)comp;
            for( int i = 0; i < sel.getModel().size(); i++ ) {
                if( ( (ConfigPanel.ComboEntry)( (ConfigPanel.PropertyModel)sel.getModel() ).getEntry( i ) ).getValue().equals( value ) ) {
                    sel.setSelectedIndex( i );
                }
            }
        } else if( comp instanceof UrlListEditor ) {
            ( (UrlListEditor)comp ).setUrls( value );
        } else if( comp instanceof PermissionEditor ) {
            ( (PermissionEditor)comp ).loadPermissions( value );
        } else if( comp instanceof PermissionsPanel ) {
            ( (PermissionsPanel)comp ).setPermissions( value );
        } else if( comp instanceof RepositoryPanel ) {
            ( (RepositoryPanel)comp ).loadRepositories( value );
        } else if( comp instanceof LicenseListPanel ) {
            ( (LicenseListPanel)comp ).addLicenses( value );
        }
    }

    /**
     * Get the value of an input component as a string.
     * @param comp The input component.
     * @return The value of the component as String.
     */
    public String getComponentValue( Component comp ) {
        if( comp instanceof TextComponent ) {
            return ( (TextComponent)comp ).getText().trim();
        } else if( comp instanceof CheckBox ) {
            return String.valueOf( ( (CheckBox)comp ).isSelected() );
        } else if( comp instanceof UnitInputGrid ) {
            return String.valueOf( ( (UnitInputGrid)comp ).getCode() );
        } else if( comp instanceof SelectField ) {
            int index = ( (SelectField)comp ).getSelectedIndex();
            // The model must be a ConfigPanel.PropertyModel whose entries are ComboEntry objects.
            return ( (ConfigPanel.ComboEntry)( (ConfigPanel.PropertyModel)( (SelectField)comp ).getModel() ).getEntry( index ) ).getValue();
        } else if( comp instanceof PasswordField ) {
            return ( (PasswordField)comp ).getText();
        } else if( comp instanceof UrlListEditor ) {
            return ( (UrlListEditor)comp ).getUrls();
        } else if( comp instanceof PermissionEditor ) {
            return ( (PermissionEditor)comp ).savePermissions();
        } else if( comp instanceof PermissionsPanel ) {
            return ( (PermissionsPanel)comp ).getPermissions();
        } else if( comp instanceof RepositoryPanel ) {
            return ( (RepositoryPanel)comp ).toConfigString();
        } else if( comp instanceof LicenseListPanel ) {
            return ( (LicenseListPanel)comp ).getLicenses();
        }
        return null;
    }

    /**
     * Get the current message from the validator.
     * @return The current message.
     */
    public Message getMessage() {
        return validationError;
    }


    /**
     * Creates a known message
     * @param section the name of the section
     * @param label the label that is used to identify the field
     * @param type the type of the message
     * @param extraInfo extra info for the message
     * @return a message with the given information
     */
    private Message createMessage( String section, String label, String type, String extraInfo ) {
        String translatedSection = "";
        if( section != null ) { // section was given.
            // The section title is always looked up under "<section>.title". No hasKey check is
            // made, unlike for the label.
            translatedSection = "\"" + messages.getText( section + ".title" ) + "\" - ";
        }

        String translatedLabel = "";
        if( label != null ) { // label was given
            translatedLabel = "\""
                + ( messages.hasKey( section + "." + label ) ? messages.getText( section + "." + label ) : label )
                + "\"";
        }

        String postKey = "";
        if( extraInfo != null && !extraInfo.equals( "" ) ) { // post key was given
            postKey = " " + extraInfo;
        }

        return new com.inet.lib.swing.control.Message( 1, messages.getText( "validator.error.ErrorIn" ) + " " + translatedSection + translatedLabel + ": " + messages.getText( "validator.error." + type ) + postKey );
    }

    /**
     * Get whether the editable components are enabled.
     * @return the firstGroupEnabled
     */
    public boolean isFirstGroupEnabled() {
        return firstGroupEnabled;
    }

    /**
     * Set whether the editable components are enabled.
     * @param firstGroupEnabled the firstGroupEnabled to set
     */
    public void setFirstGroupEnabled( boolean firstGroupEnabled ) {
        this.firstGroupEnabled = firstGroupEnabled;
    }

    /**
     * Set read only mode.
     * @param readOnlyMode The readOnlyMode to Set
     */
    public void setReadOnlyMode( boolean readOnlyMode ) {
        this.readOnlyMode = readOnlyMode;
    }

    /**
     * Set locked mode, which disables all read only components.
     * @param locked true, if locked.
     */
    public void setLockedMode( boolean locked ) {
        this.lockedMode = locked;
    }

    /**
     * Set the last key.
     * @param lastKey the lastKey to set
     */
    public void setLastKey( String lastKey ) {
        this.lastKey = lastKey;
    }

    /**
     * @return the expertEnabled
     */
    public boolean isExpertEnabled() {
        return expertEnabled;
    }

    /**
     * @param expertEnabled the expertEnabled to set
     */
    public void setExpertEnabled( boolean expertEnabled ) {
        this.expertEnabled = expertEnabled;
    }

    /**
     * @return the advancedEnabled
     */
    public boolean isAdvancedEnabled() {
        return advancedEnabled;
    }

    /**
     * @param advancedEnabled the advancedEnabled to set
     */
    public void setAdvancedEnabled( boolean advancedEnabled ) {
        this.advancedEnabled = advancedEnabled;
    }

    /**
     * Describes a directory still to be created. The constructor's first argument is the section
     * label, the second the component key.
     */
    private static class DirectoryContainer {

        private String key;

        private String componentKey;

        private String directory;

        public DirectoryContainer( String key, String componentKey, String directory ) {
            this.key = key;
            this.directory = directory;
            this.componentKey = componentKey;
        }
    }
}
