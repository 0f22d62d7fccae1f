package com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups;

import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.report.remoteprinting.d;
import com.inet.report.remoteprinting.model.PrinterFieldValue;
import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.report.remoteprinting.model.RemotePrinterDescription;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Field groups definition for printers.
 *
 */
public class PrinterFieldGroupDefinition extends GroupFieldDefinition<PrinterFieldValueData>
{
    /**
     * the printer manager
     */
    private d manager;


    /**
     * Create a new printer field group definition
     *
     * @param groupName The name of the group
     * @param sortIndex The index to sort this group
     * @param manager The printer manager
     */
    public PrinterFieldGroupDefinition( String groupName, int sortIndex, d manager )
    {
        // The field key ties this definition to REMOTEPRINTING_FIELD, so the stored values and the
        // UI share one key.
        super( groupName, RemotePrintingPlugin.REMOTEPRINTING_FIELD.getKey(), "fieldtype_remoteprinting", sortIndex );
        this.manager = manager;
    }


    /**
     * Generate a FieldValue
     *
     * @param ugi information about the item
     * @return The field value
     */
    public PrinterFieldValue createFieldValue( UserGroupInfo ugi )
    {
        // Falls back to the field default when there is no group or the group has no stored value.
        PrinterFieldValueData initialValue = RemotePrintingPlugin.REMOTEPRINTING_FIELD.getDefaultValue();
        List<RemotePrinterDescription> values = new ArrayList<>();
        Set<String> availablePrinter = new HashSet<>(); //printers that are enabled for this group
        Set<String> notFoundPrinters = new HashSet<>(); //printers that are enabled for this group but currently not available
        if( ugi != null )
        {
            PrinterFieldValueData remoteprintingFieldValue = ugi.getValue( RemotePrintingPlugin.REMOTEPRINTING_FIELD );
            if( remoteprintingFieldValue != null )
            {
                initialValue = remoteprintingFieldValue;
                // The enabled names are collected only from a stored value, never from the
                // default.
                availablePrinter.addAll( initialValue.getEnabledPrinter() );
            }
        }
        // Starts with every printer the manager currently knows about.
        manager.i()
               .stream()
               .forEach( ps -> values.add( ps.getDescription() ) );

        // Enabled names that match no current printer are kept as not found. For example, enabled
        // {A, B} with present {B, C} leaves {A}.
        notFoundPrinters.addAll( availablePrinter );
        values.stream().forEach( d -> notFoundPrinters.remove( d.getName() ) );
        // Missing enabled printers are still shown, marked as not accepting jobs, so the group
        // setting can still be seen and removed.
        notFoundPrinters.stream().forEach( name -> values.add( new RemotePrinterDescription( name, false ) ) );
        // Sorting ignores case, so "a" and "B" come out as a, B; this needs every name to be
        // non-null.
        Collections.sort( values, new Comparator<RemotePrinterDescription>()
        {
            public int compare( RemotePrinterDescription o1, RemotePrinterDescription o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }
        } );
        PrinterFieldValue value = new PrinterFieldValue( initialValue, values );
        // The preview shows the field only when the group restricts its printers.
        value.setVisibleInPreview( initialValue.isRestrictPrinter() );
        return value;
    }


    /**
     * The label of the field.
     * 
     * @return null to use no custom label
     */
    @Override
    public String getLabel()
    {
        return null;
    }


    /**
     * Is this group available.
     * 
     * @param userGroup the group
     * @return if the group is available
     */
    @Override
    public boolean isAvailable( UserGroupInfo userGroup )
    {
        // The check looks only at the current account's permission; the group argument is not
        // used.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }


    /**
     * Parse the string value into FieldValueData
     *
     * @param v The string value that should be parsed.
     * @return The parsed value
     */
    public PrinterFieldValueData parseValue( String v )
    {
        // A null string gives a null value instead of a parse error.
        return v == null ? null : new Json().fromJson( v, PrinterFieldValueData.class );
    }


    /**
     * Transform the String to value.
     * 
     * @param v The json String
     * @return The value that can be serialzed again.
     */
    @Override
    public Object convertFromString( String v )
    {
        return parseValue( v );
    }


    /**
     *  Get the field value for the given group.
     *
     * @param userGroupInfo The group with all informations.
     * @return the FieldValue instace which contains the current field value.
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        return createFieldValue( userGroupInfo );
    }

}
