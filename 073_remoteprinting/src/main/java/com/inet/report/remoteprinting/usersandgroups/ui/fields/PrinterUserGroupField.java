/*
 * Declares the printer field of users and groups. Its default has the flag set and no enabled
 * printers, and its search tag takes the field label from the message bundle and shows a value as
 * its enabled printer names.
 */
package com.inet.report.remoteprinting.usersandgroups.ui.fields;

import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * Printer User/Group field. This one provides the data for the user/group panel.
 *
 */
public class PrinterUserGroupField extends UserGroupField<PrinterFieldValueData>
{

    /**
     * Creates new field.
     */
    public PrinterUserGroupField()
    {
        super( createSearchTag(), new PrinterFieldValueData( true, Collections.<String>emptyList() ) );
    }

    public PrinterFieldValueData copyData( PrinterFieldValueData fieldData )
    {
        // Returns the same instance, so the copy and the source share one object and one enabled
        // printer list.
        return fieldData;
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( "remoteprinting.printers", //$NON-NLS-1$
                new PrinterSearchDataType(),
                -100, "remoteprinting.printers",//$NON-NLS-1$
                true )
        {

            @Override
            public String getDisplayName()
            {
                return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.name" );
            }

            @Nonnull
            @Override
            public String getDisplayValue( Object fieldValue )
            {
                if( fieldValue != null && fieldValue instanceof PrinterFieldValueData )
                {
                    // Joins the names in list order with a comma and a space, e.g. A and B give
                    // "A, B"; an empty list gives an empty string.
                    return String.join( ", ", ( ( PrinterFieldValueData )fieldValue ).getEnabledPrinter() );
                }
                return super.getDisplayValue( fieldValue );
            }

        };
    }

    @Override
    public Object copyValue( Object fieldData )
    {
        // A non-null argument of another type throws ClassCastException; null passes the cast and
        // comes back as null.
        return copyData( (PrinterFieldValueData)fieldData );
    }

}
