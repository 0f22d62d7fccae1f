package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Representation of a PDF list box
 *
 */
@InternalApi
public class ControlList
    extends ControlElement
{
    /** no differences found between two lists */
    public static final int NO_DIFFS_FOUND           = 0;

    /** the selected entries differ */
    public static final int SELECTED_ENTRIES_DIFFER  = 1;

    /** different number of elements */
    public static final int NUMBERS_OF_ENTRIES_DIFFER = 2;

    /** list entries differ */
    public static final int LIST_ENTRIES_DIFFER      = 3;

    /**
     * The available options of this listbox.
     */
    private List<Option>    options;

    /**
     * Creates a representation of a PDF list box
     * 
     * @param options the available options of this listbox
     * @param selectedOption the index of the selected option. Has to be less than options.length
     * @param fieldName name of the listbox field
     * @param fieldValue description of the listbox
     * @param pageIdx index of the page
     * @param bounds the boundary of the control
     * @param ref unique id of the control
     */
    public ControlList( List<Option> options, int selectedOption, String fieldName, String fieldValue, int pageIdx, Rectangle2D bounds, ElementID ref )
    {
        super( fieldName, fieldValue, pageIdx, bounds, ref );

        this.options = options;
        // The selected index is stored as the state ID, so index 0 makes the list count as
        // undefined.
        setStateID( selectedOption );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementType getType()
    {
        return ElementType.ControlList;
    }

    /**
     * Compare this menu with another menu
     * 
     * @param list list from comperator
     * @return different type
     */
    public int compareWith( ControlList list )
    {
        String value1 = getFieldValue();
        String value2 = list.getFieldValue();

        // The selected values are compared first, with null equal only to null; a difference here
        // hides any difference in the entries.
        if( value1 != null )
        {
            if( value2 == null || !value1.equals( value2 ) )
            {
                return SELECTED_ENTRIES_DIFFER;
            }
        }
        else
        {
            if( value2 != null )
            {
                return SELECTED_ENTRIES_DIFFER;
            }
        }

        // A null option list counts as empty, for both lists.
        int len1 = options != null ? options.size() : 0;

        if( (list.options != null ? list.options.size() : 0) != len1 )
        {
            return NUMBERS_OF_ENTRIES_DIFFER;
        }

        // Each entry must appear somewhere in the other list, and the order does not matter. This
        // is checked in one direction only, so duplicates can hide a difference: {a,a} against
        // {a,b} reports no difference.
        for( int i = 0; i < len1; i++ )
        {
            String s1 = options.get( i ).getExportValue();
            int found = 0;

            for( int j = 0; j < len1; j++ )
            {
                String s2 = list.options.get( j ).getExportValue();

                if( s2.equals( s1 ) )
                {
                    break;
                }
                else
                {
                    found++;
                }
            }

            // The found counter reaches len1 only when the inner loop ran to the end without a
            // match.
            if( found == len1 )
            {
                return LIST_ENTRIES_DIFFER;
            }
        }

        return NO_DIFFS_FOUND;
    }

    /**
     * Represents an entry in the listbox
     * 
     */
    @InternalApi
    public static class Option
    {
        /**
         * display name just to display
         */
        private String displayName;

        /**
         * internally used
         */
        private String exportValue;

        /**
         * Creates an option in the listbox
         * 
         * @param display the display of the option
         * @param value the internally used entry
         */
        public Option( String display, String value )
        {
            this.displayName = display;
            this.exportValue = value;
        }

        /**
         * The internally used entry
         * 
         * @return internal name
         */
        public @Nonnull String getExportValue()
        {
            // Despite the method name, the display name is preferred and the export value is only
            // the fallback when the display name is null.
            return displayName != null ? displayName : exportValue;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash()
    {
        // This is the same hash value as ControlCheckBox.
        return 4713;
    }

}
