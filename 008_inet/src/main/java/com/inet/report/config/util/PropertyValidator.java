package com.inet.report.config.util;

import com.inet.lib.swing.control.Message;
import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.ComboItem;
import com.inet.report.config.gui.swing.ConfigCategoryPanel;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.gui.widget.PermissionPanel;
import com.inet.report.config.gui.widget.PermissionsPanel;
import com.inet.report.config.gui.widget.RepositoryPanel;
import com.inet.report.config.gui.widget.UrlPermissionPanel;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.misc.MeasureConfigWidget;
import com.inet.report.config.util.misc.MeasureUnit;
import com.inet.report.util.LocaleUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Node;

/**
 * Validates Components based on a XmlConfigDefinition.
 */
public class PropertyValidator
{
    private XmlConfigReader xmlReader;

    private ArrayList<JComponent> components = new ArrayList<>();

    private ArrayList<JComponent> allowEmptyComponents = new ArrayList<>();

    private ArrayList<JComponent> optionalComponents = new ArrayList<>();

    private ArrayList<JComponent> lockedComponents = new ArrayList<>();

    private ArrayList<JComponent> exemptComponents = new ArrayList<>();

    private ArrayList<JComponent> pendingComponents = new ArrayList<>();

    private HashMap<JComboBox, ArrayList<ComboItem>> comboBoxItems = new HashMap<>();

    private ArrayList<Node> propertyNodes = new ArrayList<>();

    private boolean validating = true;

    private Message error = null;

    private HashMap<String, DirectoryContainer> pendingDirectories = new HashMap<>();

    private boolean readOnlyFlag = false;

    private boolean allowEmptyFlag = true;

    private boolean optionalEnabled = false;

    private boolean lockedEnabled = false;

    private boolean hideExempt = false;

    private String keyPrefix = null;

    /**
     * Creates a validator.
     * @param xmlReader
     *            the ConfigXmlReader to validate.
     * @param validate
     *            true if it should use the validation mode, else false.
     */
    public PropertyValidator( XmlConfigReader xmlReader, boolean validate )
    {
        this.xmlReader = xmlReader;
        this.validating = validate;
    }

    /**
     * add a component to the PendingComponents list.
     * These components are used to synchronize fields.
     * @param comp the Component to add.
     */
    public void addPending( JComponent comp )
    {
        pendingComponents.add( comp );
    }

    /**
     * Add the component to validate.
     * @param comp
     *            the component to add.
     */
    public void addComponent( JComponent comp )
    {
        components.add( comp );
    }

    /**
     * Remove the component from the list.
     * @param comp
     *            the component to remove.
     */
    public void removeComponent( JComponent comp )
    {
        components.remove( comp );
    }

    /**
     * Add the allowed empty components to the list.
     * @param comp
     *            Components which allowed input could be empty.
     */
    public void addAllowEmptyComponent( JComponent comp )
    {
        allowEmptyComponents.add( comp );
    }

    /**
     * Add optional Components to a list.
     * @param comp
     *            the optional component.
     */
    public void addOptionalComponent( JComponent comp )
    {
        optionalComponents.add( comp );
    }

    /**
     * All locked Components will be added to a ArrayList; they are only
     * enabled if locked components are enabled.
     * @param comp I component to be locked.
     */
    public void addLockedComponent( JComponent comp )
    {
        lockedComponents.add( comp );
    }

    /**
     * All exempted Components will be added to a ArrayList; their enabled
     * state is not changed per property on refresh.
     * @param comp I component to be exempted.
     */
    public void addExemptComponent( JComponent comp )
    {
        exemptComponents.add( comp );
    }

    /**
     * Add a ComboBox referencing a list with the use of multiple ComboItems.
     *
     * @param box
     *            the ComboBox
     * @param item
     *            the new ComboItems.
     */
    public void addComboItem( JComboBox box, ComboItem item )
    {
        ArrayList<ComboItem> list = new ArrayList<>();

        if( comboBoxItems.containsKey( box ) )
        {
            list.addAll( comboBoxItems.get( box ) );
        }

        list.add( item );
        comboBoxItems.put( box, list );
    }

    /**
     * add the propertyNode for updateing on visibility change.
     * a visibility change is checked on refresh() calls.
     * @param propertyNode
     */
    public void addPropertyNode( Node propertyNode )
    {
        if( !this.propertyNodes.contains( propertyNode ) )
        {
            this.propertyNodes.add( propertyNode );
        }
    }

    /**
     * remove the propertyNode for updateing on visibility change.
     * a visibility change is checked on refresh() calls.
     * @param propertyNode
     */
    public void removePropertyNode( Node propertyNode )
    {
        if( propertyNodes.contains( propertyNode ) )
        {
            propertyNodes.remove( propertyNode );
        }
    }

    /**
     * Use this method only for fields which are known, they have only one field; or
     * the whole List of Components with the same same name will be returned.
     * Returns all JComponent objects which are named with 'key'. Returns all
     * kind of JComponents except it is a JLabel or JButton, these are only
     * included if allowLabelsAndButtons is true. If no Components are found the
     * method will return an empty list.
     * @param key
     *            The key for the definition.
     * @param allowLabelsAndButtons
     *            If true, JLabels and JButton will be included.
     * @return all JComponents found for the parameter definitionName
     */
    @SuppressWarnings( "unchecked" )
    public ArrayList<JComponent> findComponents( String key, boolean allowLabelsAndButtons )
    {
        ArrayList<JComponent> list = new ArrayList<>();

        // Checks for corresponding fields
        for( JComponent comp: (ArrayList<JComponent>)components.clone() )
        {
            if( comp != null && comp.getName().equals( key ) )
            {
                if( ( !( comp instanceof JLabel ) && !( comp instanceof JButton ) ) || allowLabelsAndButtons )
                {
                    list.add( comp );
                }
            }
        }
        return list;
    }

    /**
     * Activates Textfields depending on their Values and the configuration.
     */
    public void refresh()
    {

        // All pending fields will be saved and cleared from the pendingComponents list.
        ArrayList<JComponent> pendingComponentList = new ArrayList<>();
        pendingComponentList.addAll( pendingComponents );
        pendingComponents.clear();

        Iterator<?> iter;

        // reset the validator to check the complete properties.
        error = null;

        if( lockedEnabled )
        {
            ConfigCategoryPanel.setComponentsEnabled( getLockedComponents(), true );
        }
        else
        {
            ConfigCategoryPanel.setComponentsEnabled( getLockedComponents(), false );
        }

        if( optionalEnabled )
        {
            ConfigCategoryPanel.setComponentsEnabled( getOptionalComponents(), true );
        }
        else
        {
            ConfigCategoryPanel.setComponentsEnabled( getOptionalComponents(), false );
        }

        // Loops over all definitions and makes the settings.
        Iterator<Node> iterNodes = propertyNodes.iterator();
        while( iterNodes.hasNext() )
        {
            String key = null;
            String visibleName = null;

            Node propertyNode = iterNodes.next();
            if( xmlReader.hasAttribute( propertyNode, "key" ) )
            {
                key = xmlReader.getAttribute( propertyNode, "key" );
            }
            if( xmlReader.hasAttribute( propertyNode, "label" ) )
            {
                visibleName = xmlReader.getAttribute( propertyNode, "label" );
            }
            else
            {
                visibleName = key;
            }

            if( key == null )
            {
                continue;
            }

            // Label of the parent definition node.
            Node propDefNode = propertyNode.getParentNode();
            String propertyName = null;
            if( xmlReader.hasAttribute( propDefNode, "label" ) )
            {
                propertyName = xmlReader.getAttribute( propDefNode, "label" );
            }

            // Checks if there is a matching field and checks the type of this field.
            checkTypeValue( key, visibleName, propertyNode, propertyName );

            // determine whether to activate or deactivate the component(s)
            Node[] subNodes = xmlReader.getChildNodes( propertyNode );
            boolean currentEnabled = false; // whether the component(s) get enabled
            boolean isActivatedIf = false;

            // search for nodes of type "activatedIf"
            for( int i = 0; i < subNodes.length; i++ )
            {
                if( xmlReader.hasAttribute( subNodes[i], "type" )
                    && ( xmlReader.getAttribute( subNodes[i], "type" ) ).equalsIgnoreCase( "activatedIf" ) )
                {
                    isActivatedIf = true;
                    if( matchesCondition( key, subNodes[i], propertyName ) )
                    {
                        currentEnabled = true;
                    }
                }
            }

            /*
             * If there was no "activatedIf" or an "activatedIf" was met, this component is to be enabled.
             */
            if( !isActivatedIf )
            {
                currentEnabled = true;
            }

            /*
             * If the current state is enabled,
             * search for node type ="priorActivatedIf" and apply to the current state (overwrite)
             */
            if( currentEnabled )
            {
                for( int i = 0; i < subNodes.length; i++ )
                {
                    if( xmlReader.hasAttribute( subNodes[i], "type" )
                        && ( xmlReader.getAttribute( subNodes[i],
                            "type" ) ).equalsIgnoreCase( "priorActivatedIf" ) )
                    {
                        if( !matchesCondition( key, subNodes[i], propertyName ) )
                        {
                            currentEnabled = false;
                        }
                    }
                }
            }

            /*
             * Now it is time to assign the new state of the components.
             * Allow-empty, optional and locked components stay disabled unless their flag is set.
             */
            ArrayList<JComponent> fields = findComponents( key, true );
            if( fields.size() <= 0 )
            {
                error = createError( "property definition", key, "NoCompForKey", "'" + key + "'" );
            }

            iter = fields.iterator();
            while( iter.hasNext() )
            {
                JComponent field = (JComponent)iter.next();

                if( currentEnabled )
                {
                    // Disables all allowEmpty components.
                    if( getAllowEmptyComponents().contains( field ) && isAllowEmpty() == false )
                    {
                        currentEnabled = false;
                    }

                    // Disables all optional components.
                    if( getOptionalComponents().contains( field ) && isOptionalEnabled() == false )
                    {
                        currentEnabled = false;
                    }

                    // Disables all locked components.
                    if( getLockedComponents().contains( field ) && isLockedEnabled() == false )
                    {
                        currentEnabled = false;
                    }
                }

                // The state of an exempt component is not changed here
                if( !getExemptComponents().contains( field ) )
                {
                    field.setEnabled( currentEnabled );
                }
            }

            // Checks every Type with its parameters if there is no error.
            for( int i = 0; i < subNodes.length; i++ )
            {
                if( error == null && xmlReader.hasAttribute( subNodes[i], "type" ) )
                {
                    String type = xmlReader.getAttribute( subNodes[i], "type" );

                    if( type.equalsIgnoreCase( "minNumber" ) )
                    {
                        checkMinNumber( key, visibleName, subNodes[i], propertyName );
                    }

                    if( type.equalsIgnoreCase( "maxNumber" ) )
                    {
                        checkMaxNumber( key, visibleName, subNodes[i], propertyName );
                    }

                    if( type.equalsIgnoreCase( "mustMatch" ) )
                    {
                        checkMustMatch( key, visibleName, subNodes[i], propertyName );
                    }

                    if( type.equalsIgnoreCase( "notEmpty" ) )
                    {
                        checkNotEmpty( key, visibleName, subNodes[i], propertyName );
                    }

                    if( type.equalsIgnoreCase( "fileMustExist" ) )
                    {
                        checkFileExists( key, visibleName, subNodes[i], propertyName );
                    }
                    if( type.equalsIgnoreCase( "dirMustExist" ) )
                    {
                        checkDirExists( key, visibleName, subNodes[i], propertyName );
                    }
                    if( type.equalsIgnoreCase( "classMustBeLoadable" ) )
                    {
                        checkClassLoadable( key, visibleName, subNodes[i], propertyName );
                    }

                    if( type.equalsIgnoreCase( "validURL" ) )
                    {
                        checkValidUrl( key, visibleName, subNodes[i], propertyName );
                    }

                    if( type.equalsIgnoreCase( "parseableLocale" ) )
                    {
                        checkLocale( key, visibleName, subNodes[i], propertyName );
                    }

                    // synchronize fields
                    if( type.equalsIgnoreCase( "synchronized" ) )
                    {
                        synchronizeComponents( key, visibleName, subNodes[i], propertyName, pendingComponentList );
                    }
                }
            }
        }

        /*
         * Pending Components will be now simply released, because the fields are now
         * already synchronized if necessary.
         */
        pendingComponentList.clear();

        if( hideExempt )
        {
            ConfigCategoryPanel.setComponentsEnabled( getExemptComponents(), false );
        }
        else
        {
            ConfigCategoryPanel.setComponentsEnabled( getExemptComponents(), true );

            // In read only mode the exempt components are disabled again
            if( readOnlyFlag )
            {
                ConfigCategoryPanel.setComponentsEnabled( getExemptComponents(), false );
            }
            else
            {
                ConfigCategoryPanel.setComponentsEnabled( getExemptComponents(), true );
            }
        }
    }

    private boolean checkCreateDirs( String propertyName, String key, String visibleName, String val, Node propertyNode )
    {
        // only look for type nodes
        Node[] typeNodes = xmlReader.getChildElements( propertyNode );

        // is there a type property at all?
        if( typeNodes.length == 0 )
        {
            return false;
        }

        // iterate through all eventual type properties
        for( int i = 0; i < typeNodes.length; i++ )
        {
            // not a type property, ignore
            if( !xmlReader.hasAttribute( typeNodes[i], "type" ) )
            {
                continue;
            }

            // if this type property is not a createDirs, ignore
            if( !xmlReader.getAttribute( typeNodes[i], "type" ).equalsIgnoreCase( "createDirs" ) )
            {
                continue;
            }

            // ok a createDirs property, then lets register the directory for creation
            return registerDirectory( propertyName, key, visibleName, val );
        }

        return false;
    }

    private boolean registerDirectory( String propertyName, String key, String visibleName, String val )
    {
        // get the directory
        File f = new File( parentPath( val ) );

        // get the corresponding component
        ArrayList<JComponent> fields = findComponents( key, false );
        if( fields.size() != 1 )
        {
            error = createError( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
            return true;
        }

        // check if the corresponding component is enabled and if not, remove from pending dirs
        if( fields.get( 0 ) != null )
        {
            JComponent comp = fields.get( 0 );

            if( !f.exists() && val.trim().length() != 0 && comp.isEnabled() )
            {
                // check this directory later on for creation if the section is saved
                pendingDirectories.put( key, new DirectoryContainer( propertyName, key, val ) );
            }
            else
            {
                pendingDirectories.remove( key );
            }
        }

        return true;
    }

    private String parentPath( String val )
    {
        int pos = val.lastIndexOf( File.separator );
        if( pos > 0 )
        {
            val = val.substring( 0, pos );
        }
        return val;
    }

    /**
     * Checks for registered directories to create and create them.
     * @return
     *            An error message if the directory was not creatable, else null.
     */
    public String checkDirectories()
    {
        if( pendingDirectories.size() > 0 )
        {
            Iterator<DirectoryContainer> iter = pendingDirectories.values().iterator();

            // iterate through all directories in the map
            while( iter.hasNext() )
            {
                DirectoryContainer cont = iter.next();
                File f = new File( cont.getPath() );

                // if the directory does not already exists, create it
                if( !f.exists() )
                {
                    if( !f.mkdirs() )
                    {
                        String msg = "<html>" + // starts html brackets
                        Localizer.translate( "validator.error.DirNotCreatable" ) + " \"" +
                        cont.getPath() + "\"" + "" + // header
                        "[" + Localizer.translate( cont.getDefinitionName() + ".title" ) + "\" - " + // first part the information
                        "\"" + ( Localizer.hasKey( cont.getDefinitionName() + "." + cont.getFieldName() ) ? Localizer.translate( cont.getDefinitionName() + "." + cont.getFieldName() ) : cont.getFieldName()
                        ) +
                        "\"" + // second part of the information
                        "]</html>"; //ends html brackets
                        return msg;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Getting the Type of the field Node and checks if the type of the
     * apropriate class is correct.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the Node
     * @param definitionName
     *            the definition label
     */
    private void checkTypeValue( String name, String propertyName, Node field, String definitionName )
    {
        String type = null;

        if( xmlReader.hasAttribute( field, "type" ) )
        {
            // Gets type of node; the value of the attribute "type".
            type = xmlReader.getAttribute( field, "type" );
        }

        // Checks if there is an attribute "type".
        if( type == null )
        {
            return;
        }

        // Checks if there is a matching field and checks the type of this field.
        ArrayList<JComponent> fields = findComponents( name, false );
        if( fields.size() > 1 )
        {
            // There could only be one field with the same name!
            error = createError( "propertyDefinition", name, "ExpOneFieldFoundMore", "" );
            return;
        }
        if( fields.size() < 1 )
        {
            /*
             * Buttons and labels will only be checked if there are no
             * matching TextFields & Co.
             */
            fields = findComponents( name, true );
            if( fields.size() < 1 )
            {
                error = createError( "propertyDefinition", name, "ExpOneFieldFoundLess", "" );
                return;
            }
        }
        JComponent textField = fields.get( 0 );
        if( textField == null )
        {
            error = createError( "propertyDefinition", name, "NoMatchingField", "" );
            return;
        }

        // Gets value of the field.
        String value = getComponentValue( textField );
        if( value != null )
        {
            value = value.trim();
        }

        // Sets an error if there is no correct value for a number
        // field.
        if( type.equalsIgnoreCase( "Number" ) )
        {
            if( value.length() > 0 )
            {
                try
                {
                    Long.parseLong( value );
                }
                catch( Throwable t )
                {
                    error = createError( definitionName, propertyName, "HasToBeANumber", "" );
                }
            }
        }

        // Sets an error if there is no correct value for a Boolean
        // field.
        if( type.equalsIgnoreCase( "Boolean" ) )
        {
            // checks matching
            String test = value;
            if( !( test.equalsIgnoreCase( "true" ) || test.equalsIgnoreCase( "false" ) ) )
            {
                error = createError( definitionName, propertyName, "HasToBeABoolean", "" );
            }
        }
    }

    /**
     * Checks if a number is bigger than a minimum number.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkMinNumber( String name, String propertyName, Node field, String definitionName )
    {
        String value = null;
        if( xmlReader.hasAttribute( field, "value" ) )
        {
            value = xmlReader.getAttribute( field, "value" );
        }
        if( value == null )
        {
            return;
        }

        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, false );
            if( fields.size() != 1 )
            {
                error = createError( "property definition", name, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                // Gets the value of this matching field.
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                String fieldValue = getComponentValue( textField );
                if( fieldValue != null )
                {
                    fieldValue = fieldValue.trim();

                    if( fieldValue.length() > 0 )
                    {
                        /*
                         * Tries to parse the value of the field to a number, and compares this number with the
                         * min-value - if necessary sets an error.
                         */
                        try
                        {
                            long l = Long.parseLong( fieldValue );
                            long min = Long.parseLong( value );

                            if( l < min )
                            {
                                if( !checkCreateDirs( definitionName, name, propertyName, fieldValue, field ) )
                                {
                                    String unit = "";
                                    if( textField instanceof MeasureConfigWidget )
                                    {
                                        unit = "Twips";
                                    }
                                    error = createError( definitionName, propertyName, "MustBeLargerOrEqual",
                                        String.valueOf( min ) + " " + unit );
                                }
                            }
                        }
                        catch( Throwable t )
                        {
                            error = createError( definitionName, propertyName, "HasToBeANumber", "" );
                        }
                    }
                }

            }
        }

    }

    /**
     * Checks if a number is smaller than a maximum number.
     * @param key
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkMaxNumber( String key, String propertyName, Node field, String definitionName )
    {
        String value = null;
        if( xmlReader.hasAttribute( field, "value" ) )
        {
            value = xmlReader.getAttribute( field, "value" );
        }
        if( value == null )
        {
            return;
        }

        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( key, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                // Gets the value of this matching field.
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                String fieldValue = getComponentValue( textField );
                if( fieldValue != null )
                {
                    fieldValue = fieldValue.trim();

                    if( fieldValue.length() > 0 )
                    {
                        try
                        {
                            long l = Long.parseLong( fieldValue );
                            long max = Long.parseLong( value );

                            if( l > max )
                            {
                                if( !checkCreateDirs( definitionName, key, propertyName, fieldValue, field ) )
                                {
                                    String unit = "";
                                    if( textField instanceof MeasureConfigWidget )
                                    {
                                        unit = "Twips";
                                    }
                                    error = createError( definitionName, propertyName, "MustBeLowerOrEqual",
                                        String.valueOf( max ) + " " + unit );
                                }
                            }
                        }
                        catch( Throwable t )
                        {
                            error = createError( definitionName, propertyName, "HasToBeANumber", "" );
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the value must match a minimum expression.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkMustMatch( String name, String propertyName, Node field, String definitionName )
    {
        String expression = null;
        if( xmlReader.hasAttribute( field, "value" ) )
        {
            expression = xmlReader.getAttribute( field, "value" );
        }
        if( expression == null )
        {
            return;
        }

        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", name, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                // Get the value of the field.
                String value = getComponentValue( textField );
                if( value.trim().length() > 0 )
                {
                    if( !value.matches( expression ) )
                    {
                        if( !checkCreateDirs( definitionName, name, propertyName, value, field ) )
                        {
                            error = createError( definitionName, propertyName, "MustMatchExpression",
                                "\"" + expression + "\"" );
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the field must have a non-empty value.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkNotEmpty( String name, String propertyName, Node field, String definitionName )
    {
        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", name, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                // Get the value of the field.
                String value = getComponentValue( textField );

                // Sets an error if the value is empty.
                if( value.equals( "" ) )
                {
                    if( !checkCreateDirs( definitionName, name, propertyName, value, field ) )
                    {
                        error = createError( definitionName, propertyName, "NotAllowedToBeEmpty", "" );
                    }
                }
            }
        }
    }

    /**
     * Checks if the value (in this case a path) exits.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkFileExists( String name, String propertyName, Node field, String definitionName )
    {
        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", name, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                // Get the value of the field.
                String value = getComponentValue( textField );
                if( !value.equals( "" ) )
                {
                    File file = new File( value );

                    // Sets an error if file/path does not exist.
                    if( !file.exists() || !file.isFile() )
                    {
                        if( !checkCreateDirs( definitionName, name, propertyName, value, field ) )
                        {
                            error = createError( definitionName, propertyName, "FileNotExisting", "" );
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the directory of the value; it is accepted if it exists or is registered for creation.
     * @param key
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkDirExists( String key, String propertyName, Node field, String definitionName )
    {
        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( key, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", key, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                // Get the value of the field.
                String value = getComponentValue( fields.get( 0 ) );
                if( checkCreateDirs( definitionName, key, propertyName, value, field ) || !fields.get( 0 ).isEnabled()
                    || value.equals( "" ) || new File( value ).isDirectory() )
                {
                    return;
                }

                // Sets an error if the directory is not registered for creation.
                error = createError( definitionName, propertyName, "DirNotExisting", "" );
            }
        }
    }

    /**
     * Checks if the value of a corresponding field is equal the mandatory value
     * for this mandatory field.
     * @param name
     *            the property key
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     * @return true if the condition is incomplete, the validation mode is off, the
     *         referenced field does not exist or if its value has the
     *         correct content, else false.
     */
    private boolean matchesCondition( String name, Node field, String definitionName )
    {
        // Assume there is a (fully qualified) key to a property found in the same document.
        String valueKey = null;
        String valueValue = null;
        if( xmlReader.hasAttribute( field, "key" ) )
        {
            valueKey = xmlReader.getAttribute( field, "key" );
        }

        // Assuming there is a value specified for the key attribute.
        if( xmlReader.hasAttribute( field, "value" ) )
        {
            valueValue = xmlReader.getAttribute( field, "value" );
        }

        // Return true if either of the two values doesn't exist. Terminate here.
        if( valueKey == null || valueValue == null )
        {
            return true;
        }

        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, true );
            if( fields.size() <= 0 )
            {
                error = createError( "property definition", name, "NoCompForKey", "'" + name + "'" );
                return true;
            }

            // Gets the referenced field.
            fields = findComponents( valueKey, false );
            if( fields.size() != 1 )
            {
                error = createError( "property definition", name, "RefToNotExistingKey", "" );
                return true;
            }
            if( fields.get( 0 ) != null )
            {
                // assign the return value true for a correctly defined value
                boolean value = false;
                if( valueValue.startsWith( "/" ) && valueValue.endsWith( "/" ) && valueValue.length() > 2 ) // some part within the slashes
                {
                    valueValue = valueValue.substring( 1, valueValue.length() - 1 );
                    if( getComponentValue(fields.get( 0 )).matches( valueValue ) )
                    {
                        value = true;
                    }
                }
                else if( getComponentValue( fields.get( 0 ) ).equals( valueValue ) )
                {
                    value = true;
                }
                return value;
            }
        }
        return true;
    }

    /**
     * Checks if there is a loadable class with the given String. If the String
     * is a list the method separates it and checks each entry in its
     * sequence.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkClassLoadable( String name, String propertyName, Node field, String definitionName )
    {
        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", name, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                // Parses String in single classes.
                String[] classes = getComponentValue( textField ).split( "" );

                for( int i = 0; i < classes.length; i++ )
                {
                    if( !classes[i].equals( "" ) )
                    {
                        // Sets an error if class can not be loaded.
                        try
                        {
                            Class.forName( classes[i] );
                        }
                        catch( Throwable t )
                        {
                            if( !checkCreateDirs( definitionName, name, propertyName, classes[i], field ) )
                            {
                                error = createError( definitionName, propertyName, "ClassNotLoadable",
                                    "\"" + classes[i] + "\"" );
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if there a valid URLs with the given String. If the String is a
     * list the method separates it and checks each entry in its
     * sequence.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkValidUrl( String name, String propertyName, Node field, String definitionName )
    {
        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", name, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                // Gets the value of the field.
                String[] urls = getComponentValue( textField ).split( "" );

                for( int i = 0; i < urls.length; i++ )
                {
                    if( !urls[i].equals( "" ) )
                    {
                        // Sets an error if the URL is not valid.
                        try
                        {
                            new URL( urls[i] );
                        }
                        catch( Throwable t )
                        {
                            if( !checkCreateDirs( definitionName, name, propertyName, urls[i], field ) )
                            {
                                error = createError( definitionName, propertyName, "UrlNotValid", "\"" + urls[i] + "\"" );
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the value can be parsed to a locale. If the method fails, it
     * also may give a hint of the cause as a part of the error message.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     */
    private void checkLocale( String name, String propertyName, Node field, String definitionName )
    {
        if( validating )
        {
            // Gets corresponding field.
            ArrayList<JComponent> fields = findComponents( name, false );
            if( fields.size() != 1 )
            {
                error = createError( "propertyDefinition", name, "RefToNoOrMultipleKeys", "" );
                return;
            }
            if( fields.get( 0 ) != null )
            {
                JComponent textField = fields.get( 0 );

                if( !textField.isEnabled() )
                {
                    return;
                }

                // Gets the value of the field.
                String localeStr = getComponentValue( textField ).trim();
                if( !localeStr.equals( "" ) )
                {
                    String localeError = LocaleUtils.getLocaleError( localeStr );
                    if( localeError == null )
                    {
                        return;
                    }

                    if( !checkCreateDirs( definitionName, name, propertyName, localeStr, field ) )
                    {
                        error = createError( definitionName, propertyName, "LocaleNotValid", localeError );
                    }
                }
            }
        }
    }

    /**
     * Copies the value of the synchronized fields to the referenced field.
     * @param name
     *            the property key
     * @param propertyName
     *            the property label
     * @param field
     *            the field Node
     * @param definitionName
     *            the definition label
     * @param pendingComponentList
     *            the pending Components
     */
    private void synchronizeComponents( String name, String propertyName, Node field, String definitionName,
                                        ArrayList<JComponent> pendingComponentList )
    {
        // Assume there is a (fully qualified) key to a property found in the same document.
        String keyValue = null;
        String value = null;

        /*
         * Get the attributes of the synchronized Element if there is the key attribute.
         */
        if( xmlReader.hasAttribute( field, "key" ) )
        {
            keyValue = xmlReader.getAttribute( field, "key" );
        }
        if( xmlReader.hasAttribute( field, "masterKey" ) )
        {
            value = xmlReader.getAttribute( field, "masterKey" );
        }

        // No key means, the function stays empty
        if( keyValue == null )
        {
            return;
        }

        if( value == null )
        {
            value = "";
        }

        if( validating )
        {
            // Gets corresponding key to synchronize from.
            ArrayList<JComponent> componentList = findComponents( name, false );
            if( componentList.size() <= 0 )
            {
                error = createError( "property definition", name, "NoCompForKey", "'" + name + "'" );
                return;
            }

            //Gets all synchronized fields.
            ArrayList<JComponent> syncComponentList = findComponents( keyValue, false );
            if( syncComponentList.size() != 1 )
            {
                // Sets an error if there is no valid key
                error = createError( "property definition", name, "RefToNotExistingKey", "" );
                return;
            }

            // Synchronizes with all pending fields.
            Iterator<JComponent> iterPending = componentList.iterator();

            while( iterPending.hasNext() )
            {
                JComponent field2 = iterPending.next();

                /*
                 * If there are pending components, only pending ones are synchronized.
                 * If there are none, the synchronization is only made if masterKey="true".
                 */
                if( ( !pendingComponentList.contains( field2 ) && pendingComponentList.size() > 0 )
                    || ( pendingComponentList.size() == 0 && !value.equalsIgnoreCase( "true" ) ) )
                {
                    continue;
                }
                String masterValue = getComponentValue( field2 );

                for( JComponent component : syncComponentList )
                {
                    setComponentValue( component, masterValue );
                }
            }
        }
    }

    // GETTER METHODS
    /**
     * Returns the List of fields which are allowed to stay empty.
     * @return allowEmptyComponents
     */
    public ArrayList<JComponent> getAllowEmptyComponents()
    {
        return allowEmptyComponents;
    }

    /**
     * Returns the List of Components which are optional
     * @return optionalComponents
     */
    public ArrayList<JComponent> getOptionalComponents()
    {
        return optionalComponents;
    }

    /**
     * Returns the List of Components which are locked
     * @return lockedComponents
     */
    public ArrayList<JComponent> getLockedComponents()
    {
        return lockedComponents;
    }

    /**
     * Returns the List of Components which are exempt
     * @return exemptComponents
     */
    public ArrayList<JComponent> getExemptComponents()
    {
        return exemptComponents;
    }

    /**
     * Returns the ComboItems registered per ComboBox.
     * @return comboBoxItems
     */
    public HashMap<JComboBox, ArrayList<ComboItem>> getComboBoxItems()
    {
        return comboBoxItems;
    }

    /**
     * Updates the component based upon its value.
     *
     * @param component
     *            the Component which should be updated.
     * @param value
     *            the value to put in the Component.
     */
    @SuppressWarnings("unchecked")
    private void setComponentValue( JComponent component, String value )
    {
        if( value == null )
        {
            return;
        }

        if( component instanceof MeasureConfigWidget )
        {
            double d = 0d;
            try
            {
                d = Double.parseDouble( value );
            }
            catch( NumberFormatException e )
            {
                // ignore
            }
            ( (MeasureConfigWidget)component ).setValue( (int)Math.round( MeasureUnit.DEFAULT.getFactor() * d ) );
        }

        if( component instanceof PermissionPanel )
        {
            ( (PermissionPanel)component ).importPermissions( value );
        }

        if( component instanceof RepositoryPanel )
        {
            ( (RepositoryPanel)component ).setRepositories( value );
        }

        if( component instanceof PermissionsPanel )
        {
            ( (PermissionsPanel)component ).loadPermissions( value );
        }

        if( component instanceof UrlPermissionPanel )
        {
            ( (UrlPermissionPanel)component ).setUrls( value );
        }

        if( component instanceof LicensePane )
        {
            ( (LicensePane)component ).addNewLicense( value, true );
        }

        if( component instanceof JPasswordField )
        {
            String password = BaseUtils.decodePassword( value );
            ( (JPasswordField)component ).setText( password );
        }

        if( component instanceof JTextField )
        {
            ( (JTextField)component ).setText( value );
        }

        if( component instanceof JTextArea )
        {
            ( (JTextArea)component ).setText( value.replaceAll( "", "$1\n" ) );
        }

        if( component instanceof JCheckBox )
        {
            JCheckBox box = (JCheckBox)component;
            box.setSelected( value.equalsIgnoreCase( "true" ) );
        }

        if( component instanceof JComboBox )
        {
            JComboBox box = (JComboBox)component;

            for( int i = 0; i < box.getItemCount(); i++ )
            {
                if( ( (ComboItem)box.getItemAt( i ) ).getValue().equals( value ) )
                {
                    box.setSelectedIndex( i );
                }
            }
        }
    }

    /**
     * Returns the value of a given component.
     * @param component
     *            the Component.
     * @return the value.
     */
    public String getComponentValue( JComponent component )
    {
        // component is TextField
        if( component instanceof JTextComponent )
        {
            JTextComponent field = (JTextComponent)component;
            String ret = field.getText().trim();
            return ret;
        }

        // component is a measure widget
        if( component instanceof MeasureConfigWidget )
        {
            MeasureConfigWidget d = (MeasureConfigWidget)component;

            return String.valueOf( d.getValue() );
        }

        // component is LicensePane
        if( component instanceof LicensePane )
        {
            return ( (LicensePane)component ).getLicenseKeys();
        }

        // component is checkbox
        if( component instanceof JCheckBox )
        {
            JCheckBox checkbox = (JCheckBox)component;
            return String.valueOf( checkbox.isSelected() );
        }

        // component is JComboBox
        if( component instanceof JComboBox )
        {
            JComboBox box = (JComboBox)component;
            Object item = box.getSelectedItem();

            // Test if the item is not a ComboItem
            if( !( item instanceof ComboItem ) )
            {
                return "";
            }

            // Getting the value of the Combo-Item
            ComboItem itemToCast = (ComboItem)item;
            return itemToCast.getValue();
        }

        // component is a password field
        if( component instanceof JPasswordField )
        {
            JPasswordField field = (JPasswordField)component;
            String ret = String.valueOf( field.getPassword() );
            return ret;
        }

        return null;
    }

    public Message getError()
    {
        return error;
    }

    private Message createError( String definitionName, String fieldName, String errorMessage, String detail )
    {
        // first part the information
        String definitionText = "";
        if( definitionName != null )
        {
            definitionText = "\"" + Localizer.translate( definitionName + ".title" ) + "\" - ";
        }

        // second part of the information
        String fieldText = "";
        if( fieldName != null )
        {
            fieldText = "\"" + ( Localizer.hasKey( ( definitionName + "." + fieldName ) ) ? Localizer.translate( definitionName
                + "." + fieldName ) : fieldName ) + "\"";
        }

        if( detail == null || detail.equals( "" ) )
        {
            detail = "";
        }
        else
        {
            detail = " " + detail;
        }

        // header
        String errorText = Localizer.translate( "validator.error." + errorMessage );
        return new Message( 1, Localizer.translate( "validator.error.ErrorIn" ) + " " + definitionText + fieldText + ": " +  errorText + detail );
    }

    public boolean isAllowEmpty()
    {
        return allowEmptyFlag;
    }

    public void setAllowEmpty( boolean allow )
    {
        allowEmptyFlag = allow;
    }

    public boolean isReadOnly()
    {
        return readOnlyFlag;
    }

    public void setReadOnly( boolean readOnly )
    {
        this.readOnlyFlag = readOnly;
    }

    public void setHideExempt( boolean hideExempt )
    {
        this.hideExempt = hideExempt;
    }

    /**
     * @return the keyPrefix
     */
    public String getKeyPrefix()
    {
        return keyPrefix;
    }

    /**
     * Sets the keyPrefix.
     * @param prefix
     *            the key prefix
     */
    public void setKeyPrefix( String prefix )
    {
        this.keyPrefix = prefix;
    }

    public boolean isOptionalEnabled()
    {
        return optionalEnabled;
    }

    public void setOptionalEnabled( boolean enabled )
    {
        optionalEnabled = enabled;
    }

    public boolean isLockedEnabled()
    {
        return lockedEnabled;
    }

    public void setLockedEnabled( boolean enabled )
    {
        lockedEnabled = enabled;
    }

    /**
     * Inner class to hold all information required from the directory to create.
     */
    private static class DirectoryContainer
    {
        private String definitionName;

        private String fieldName;

        private String path;

        /**
         * Creates the container.
         * @param definitionName
         * @param fieldName
         * @param path
         */
        public DirectoryContainer( String definitionName, String fieldName, String path )
        {
            this.definitionName = definitionName;
            this.path = path;
            this.fieldName = fieldName;
        }

        /**
         * @return the definitionName
         */
        public String getDefinitionName()
        {
            return definitionName;
        }

        /**
         * @return the path
         */
        public String getPath()
        {
            return path;
        }

        /**
         * @return the fieldName
         */
        public String getFieldName()
        {
            return fieldName;
        }
    }
}
