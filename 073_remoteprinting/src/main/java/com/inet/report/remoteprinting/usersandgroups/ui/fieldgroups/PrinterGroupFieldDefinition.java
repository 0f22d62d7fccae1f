/*
 * Builds the remote printing field value of a user group for the users and groups editor. The
 * value holds the group's stored printer settings plus a name-sorted list that merges the
 * manager's known printers with enabled names the manager no longer has. Stored values are read
 * back from JSON by parseValue, and getFieldValue delegates to createFieldValue.
 */
package com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups;

import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.report.remoteprinting.RemotePrinterManager;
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
 * Definition for printer as group field
 *
 * @see GroupFieldDefinition
 */
public class PrinterGroupFieldDefinition extends GroupFieldDefinition<PrinterFieldValueData>
{

    private RemotePrinterManager manager;

    public PrinterGroupFieldDefinition( String groupType, int sequence, RemotePrinterManager manager ) {
        // The field key comes from REMOTEPRINTING_FIELD, so the stored group value and the default
        // read in createFieldValue share one key.
        super( groupType, RemotePrintingPlugin.REMOTEPRINTING_FIELD.getKey(), "fieldtype_remoteprinting", sequence );
        this.manager = manager;
    }

    public PrinterFieldValue createFieldValue( UserGroupInfo groupInfo )
    {
        PrinterFieldValueData printerFieldValueData = RemotePrintingPlugin.REMOTEPRINTING_FIELD.getDefaultValue();

        List<RemotePrinterDescription> allPrinter =  new ArrayList<>();
        Set<String> enabledPrinter = new HashSet<String>();
        Set<String> missingPrinters = new HashSet<String>();

        {
            // Without a group or a stored value the plugin default is kept and enabledPrinter
            // stays empty, so no missing names are added.
            if( groupInfo != null )
            {
                PrinterFieldValueData object = groupInfo.getValue( RemotePrintingPlugin.REMOTEPRINTING_FIELD );
                if( object != null )
                {
                    printerFieldValueData = object;
                    enabledPrinter.addAll( printerFieldValueData.getEnabledPrinter() );
                }
            }
        }

        manager.getPrinterEntries().stream().forEach( e -> allPrinter.add( e.getDescription() ) );

        // fill up missing printers as disabled
        missingPrinters.addAll( enabledPrinter );
        // Names left in the set are enabled for the group but absent from the manager; as a Set,
        // each is added once. Example: manager printers b and A with enabled A and Z adds Z, and
        // the sort below gives A, b, Z.
        allPrinter.stream().forEach( r -> missingPrinters.remove( r.getName() ) );
        missingPrinters.stream().forEach( name -> {
            allPrinter.add( new RemotePrinterDescription( name, false ) );
        } );

        Collections.sort( allPrinter, new Comparator<RemotePrinterDescription>() {

            public int compare( RemotePrinterDescription o1, RemotePrinterDescription o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }

        } );

        PrinterFieldValue printerFieldValue = new PrinterFieldValue( printerFieldValueData, allPrinter );
        // The value is shown in preview only when the data restricts printers.
        printerFieldValue.setVisibleInPreview( printerFieldValueData.isRestrictPrinter() );
        return printerFieldValue;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean isAvailable( UserGroupInfo rightPane )
    {
        // Depends only on the current user's permission; the group argument is not consulted.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

    public PrinterFieldValueData parseValue( String value )
    {
        // A null string maps to null rather than to the default data.
        if( value == null )
        {
            return null;
        }
        return new Json().fromJson( value, PrinterFieldValueData.class );
    }

    @Override
    public Object convertFromString( String value )
    {
        return parseValue( value );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo groupInfo )
    {
        return createFieldValue( groupInfo );
    }

}
