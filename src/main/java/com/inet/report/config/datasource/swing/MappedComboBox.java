package com.inet.report.config.datasource.swing;

import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * This class encapsulates a combobox to accept a map for display and selection.<br>
 * The map has <i>key->value</i> mappings which are used in this way:
 * <ul><li>The combo box uses the values as display messages
 *     <li>the value returned for a selected entry is the key (method {@link #getSelectedKey getSelectedKey}) 
 *     <li>to select an entry, its key is needed 
 *     (method {@link #setSelectedKey setSelectedKey})
 * </ul>
 */
public class MappedComboBox extends JComboBox 
{

	/** The map to convert between displayed values and keys*/
	private Map valueMap;

	/**
	 * The box is editable, so a typed value not in the map is returned unchanged by
	 * getSelectedKey.
	 */
	MappedComboBox()
	{
		super();
		setEditable(true);
	}

	/** Determines the key for the selected value. */
	String getSelectedKey()
	{
		Object selected = super.getSelectedItem();
		if( selected == null )
		{
			return "";
		}
		else
		{
			if( valueMap != null )
			{
				Iterator entries = valueMap.entrySet().iterator();
				Map.Entry entry;
				while( entries.hasNext() )
				{
					entry = (Map.Entry)entries.next();
					// This is a reverse lookup by display value; if several keys share a value,
					// the first one in the map's iteration order wins.
					if( selected.equals( entry.getValue() ) )
					{
						return entry.getKey().toString();
					}
				}
			}
			// Without a map, or for a typed value, the displayed text itself is returned as the
			// key.
			return selected.toString();
		}
	}

	/** Sets the selected entry by the given key. */
	void setSelectedKey( String key )
	{
		if( valueMap != null )
		{
			// A key that is not in the map gives null, which clears the selection.
			key = (String)valueMap.get( key );
			
		}
		super.setSelectedItem( key );
	}

	/**
	 * Set the values to use for the combobox.<br>
	 * The values of the map are used as display text.
	 */
	void setValueMap( Map valueMap )
	{
		this.valueMap = valueMap;
		// The display order follows the map's iteration order.
		String[] selects = new String[valueMap.size()];
		valueMap.values().toArray( selects );
		setModel( new DefaultComboBoxModel( selects ) );
	}

}
