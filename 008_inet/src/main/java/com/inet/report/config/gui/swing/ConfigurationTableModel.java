/*
 * Shows the configurations of one scope from a ConfigurationManager as a two-column table of name
 * and description. Cell edits go back to the manager as a rename or a description update. The
 * configurations array and the current configuration are filled only by reload, so rows appear
 * only after reload has run; until then getRowCount returns 0. Each handled edit calls reload
 * again, so the sorted array, the current marker and the view follow the manager.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.i18n.Localizer;

import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

/**
 * 
 * Table model for the configurations table.
 */
class ConfigurationTableModel extends DefaultTableModel {

	/**
	 * Sorted snapshot of the scope's configurations taken by reload; row indexes point into it.
	 */
	private Configuration[] configurations;
	
	private int scope;
	
	/**
	 * Current configuration as of the last reload, compared by equals in isCurrent.
	 */
	private Configuration current;
	
	private final transient ConfigurationManager manager;
		
	public ConfigurationTableModel( ConfigurationManager manager, int scope ){
		this.manager = manager;
		this.scope = scope;
	}

	public int getColumnCount(){
		return 2;
	}

	public int getRowCount(){
		if( configurations == null ) return 0;
		return configurations.length;
	}

	/**
	 * Rows past the end of the snapshot give an empty string. An IllegalStateException thrown
	 * while reading a configuration also gives an empty string instead of breaking rendering.
	 */
	public Object getValueAt( int rowIndex, int columnIndex ){
		if( rowIndex >= configurations.length ){
			return "";
		}
		Configuration c = configurations[rowIndex];
		Object result;
		try {
			switch( columnIndex ){
				case 0:
					result = c.getName();
					break;
				case 1:
					if( c == null || c.getDescription() == null ){
						result = "";
					} else {
						result = c.getDescription();
					}
					break;
				default:
					result = "";
			}
		} catch( IllegalStateException ise ){
			result = "";
		}
		return result;
	}

	public void setValueAt( Object value, int row, int col ){
		String name = getValueAt( row, 0 ).toString();
		// The configuration is looked up again by the name shown in the row, so an edit for a name
		// the manager no longer holds is ignored.
		Configuration c = manager.get( scope, name );
		if( c != null ){
			// check and prepare rename
			if( col == 0 ){
				// An empty or unchanged name leaves everything as is. A name already taken in this
				// scope shows an error instead of renaming.
				if( !value.toString().equals( "" ) && !value.toString().equals( name ) ){
					if( manager.get( scope, value.toString() ) != null ){
						JOptionPane.showMessageDialog( null, Localizer.translate( "config_select.error.nameExists.msg" ), Localizer.translate( "config_select.error.nameExists.title" ), JOptionPane.ERROR_MESSAGE  );
					} else {

						// set current config
						boolean isCurrent = false;
						// The current flag is read before the rename; afterwards the configuration
						// is fetched under its new name to make it current again.
						if( isCurrent( row ) ){
							isCurrent = true;
						}
						manager.rename( scope, name, scope, value.toString() );

						if( isCurrent ){
							manager.setCurrent( manager.get( scope, value.toString() ) );
						}

					}
				}
			}

			// set description
			if( col == 1 ){
				c.setDescription( value.toString() );
				// The changed object is stored back under the same name.
				manager.put( scope, name, c );
			}

			reload();
		}
	}
	

	public String getColumnName( int col ){
		switch( col ){
			case 0 :
				return Localizer.translate( "global.name" );
			case 1:
				return Localizer.translate( "global.description" );

			default :
				return "";
		}
	}	

	/**
	 * reload all configurations from the used scopes.
	 */
	public void reload(){

		// load configurations		
		configurations = manager.getAll( scope );
		Arrays.sort( configurations );

		// get current configuration
		current = manager.getCurrent();
		
		// refresh table
		fireTableDataChanged();
	}

	/**
	 * Get the configuration as specified by the row. If no configuration exists
	 * for the given row null is returned.
	 */
	public String getConfigurationName( int row ){
		if( row >= configurations.length ) return null;
		Configuration c = configurations[row];
		if( c != null ){
			return c.getName();
		}
		return null;
	}

	public boolean isCellEditable( int row, int column ){
		// Only the scope's writeability is checked, so either every cell is editable or none is.
		if( ConfigurationManager.isWriteable( scope ) ){
			return true;
		}
		return false;
	}

	/**
	 * Out-of-range rows, null entries and any exception from equals all count as not current.
	 */
	public boolean isCurrent( int row ){
		if( row >= configurations.length ) return false;
		Configuration str = configurations[row];
		try {
			return current != null && str != null && current.equals( str );
		} catch( Exception e ){
			return false;
		}
	}
}
