package com.inet.report.config.datasource.swing;

import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combobox that has a map and gets/sets the value with the key but displays the value.
 */
public class MappedComboBox extends JComboBox
{

    private Map valueMap;

    /**
     * Create a MappedComboBox.
     */
    MappedComboBox()
    {
        // Editable so a value outside the map can be typed; such text is returned unchanged by
        // getValue.
        setEditable( true );
    }

    /**
     * Get the selected value. This is done by get the key of the item in the value map.
     *
     * @return The selected value.
     */
    String getValue()
    {
        Object valueAsObject = super.getSelectedItem();
        if( valueAsObject == null )
        {
            return "";
        }
        if( valueMap != null )
        {
            // Reverse lookup by display text; with duplicate display texts the first key in map
            // iteration order wins.
            Iterator it = valueMap.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                if( valueAsObject.equals( entry.getValue() ) )
                {
                    return entry.getKey().toString();
                }
            }
        }
        return valueAsObject.toString();
    }

    /**
     * Select the item by selecting the item from the value map that is associated with the specified key.
     *
     * @param value The value to select.
     */
    void setValue( String value )
    {
        if( valueMap != null )
        {
            // A key missing from the map selects null.
            value = (String)valueMap.get( value );
        }
        super.setSelectedItem( value );
    }

    /**
     * Set the value map for this combo box.
     *
     * @param map The value map.
     */
    @SuppressWarnings( "unchecked")
    void setValueMap( Map map )
    {
        this.valueMap = map;
        // Items appear in the map's iteration order.
        String[] list = new String[map.size()];
        map.values().toArray( list );
        setModel( new DefaultComboBoxModel( list ) );
    }
}
