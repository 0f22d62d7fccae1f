package com.inet.report.remoteprinting.usersandgroups.ui.fields;

import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * The UsersAndGroup Group field.
 *
 */
public class RemotePrintingField extends UserGroupField<PrinterFieldValueData>
{

    /**
     * Create a remote printing field.
     */
    public RemotePrintingField()
    {
        // By default printers are restricted and none are enabled.
        super( createSearchTag(), new PrinterFieldValueData( true, Collections.emptyList() ) );
    }


    /**
     * Create the search tag.
     * 
     * @return the search tag
     */
    private static SearchTag createSearchTag()
    {
        // The tokenizer indexes printer names for search; the display name and display value below
        // present the field in search results.
        SearchTag groupTag = new SearchTag( "remoteprinting.printers", new PrinterSearchTokenizer(), -100,
                                            "remoteprinting.printers", true )
        {
            @Override
            public String getDisplayName()
            {
                return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.name" );
            }


            @Override
            @Nonnull
            public String getDisplayValue( Object value )
            {
                // Values of any other type fall back to the default display.
                if( value == null || !(value instanceof PrinterFieldValueData) )
                {
                    return super.getDisplayValue( value );
                }
                // Shows the enabled printers joined by commas, whether or not the restriction is
                // on.
                return String.join( ", ", ((PrinterFieldValueData)value).getEnabledPrinter() );
            }
        };
        return groupTag;
    }


    /**
     * Copy the typed value.
     * 
     * @param value The original value.
     * @return A copy.
     */
    public PrinterFieldValueData copyData( PrinterFieldValueData value )
    {
        // Returns the same instance, so the original and the "copy" share their state.
        return value;
    }


    /**
     * Copy the value.
     * 
     * @param value A value of the right type.
     * @return A copy.
     */
    @Override
    public PrinterFieldValueData copyValue( PrinterFieldValueData value )
    {
        return copyData( value );
    }

}
