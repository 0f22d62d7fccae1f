/*
 * Lists driver containers for an import or creation step, one row per container with its name, the
 * chosen driver label and a target scope. The constructor picks a default driver for each
 * container by probing each driver's configured classes. The first driver whose .driver class
 * loads, or whose .class is a Database subtype that answers false to useJdbcDriver, is chosen;
 * otherwise the row gets the do-not-import label. The constructor also fills three label lists
 * that setDriverOptions can swap into the driver column, and getDriver maps the shown label back
 * to a driver by name.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.BaseUtils;
import com.inet.report.config.i18n.Localizer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The table model for the the table-database-table.
 * 
 */
public class ImportTableModel extends DefaultTableModel {

	/**
	 * Copy of the given containers; its size is the row count, and the scope, label and driver
	 * lists hold one entry per container in the same order.
	 */
	private ArrayList dllContainers;

	/**
	 * Target scope per row as an Integer; setScope replaces every entry at once.
	 */
	private ArrayList scopes;

	/**
	 * Driver labels shown in column 1. Table edits change single entries; setDriverOptions
	 * replaces the whole list.
	 */
	private ArrayList drivers;

	/**
	 * One do-not-import label per container, used by option 0.
	 */
	private ArrayList doNotImportLabels = new ArrayList();

	/**
	 * Gets one entry per container, the do-not-import label for containers without drivers.
	 */
	private ArrayList firstDrivers = new ArrayList();

	/**
	 * The driver picked by the constructor's probing for each container, used by option 2; table
	 * edits do not change it.
	 */
	private ArrayList selectedDrivers = new ArrayList();

	private JTable table;

	/**
	 * Middle part of the label key "config" + mode, so import mode reads
	 * configimport.datasources.doNotImport and creation mode
	 * configcreation.datasources.doNotImport.
	 */
	private String mode = "import";

	/**
	 * Create a new model.
	 * 
	 * @param scope
	 *            the initial scope where the drivers should be imported.
	 * @param containers
	 *            the desired container for import.
	 */
	public ImportTableModel( int scope, ArrayList containers, boolean isImport ){
		if( !isImport ){
			mode = "creation";
		}

		// Loaded through the BaseUtils class loader when one is set. If the class is missing, only
		// the .driver check below can choose a driver.
		Class dbClass = null;
		try {
			if( BaseUtils.getClassLoader() != null ){
				dbClass = BaseUtils.loadClass( "com.inet.report.Database" );
			} else {
				dbClass = Class.forName( "com.inet.report.Database" );
			}
		} catch( ClassNotFoundException e ){
			BaseUtils.logWarn( "Class com.inet.report.Database not found. Please add crystalclear.jar to your classpath." );
		}

		// keep a copy of the containers
		dllContainers = new ArrayList();
		dllContainers.addAll( containers );

		// create all scopes
		scopes = new ArrayList();
		for( int i = 0; i < dllContainers.size(); i++ ){
			scopes.add( new Integer( scope ) );
		}

		// create all drivers
		drivers = new ArrayList();
		ArrayList dc = null;
		String driver = null;
		for( int i = 0; i < dllContainers.size(); i++ ){
			dc = ((ConfigurationImportChecker.DLLContainer)dllContainers.get( i )).getDrivers();
			// Each container starts with the do-not-import label and keeps it unless one of its
			// drivers qualifies.
			driver = Localizer.translate( "config" + mode + ".datasources.doNotImport" );
			
			doNotImportLabels.add( driver );
			
			if( dc.size() > 0 ){
                for( int j = 0; j < dc.size(); j++ ){
                    ConfigurationImportChecker.DLLDriver dd = (ConfigurationImportChecker.DLLDriver)dc.get( j );
                    
                    // The first driver is recorded whether or not it qualifies, giving option 1
                    // its entry.
                    if( j == 0 ) firstDrivers.add( dd.toString() );
 
                    try {
                        // Properties are keyed by the driver label plus .driver or .class. A
                        // .driver class that loads selects this driver at once; a missing class
                        // falls through to the .class check.
                        String driverProperty = dd.getProperty( dd.toString() + ".driver" );
                        if( driverProperty != null ) {
                        	loadClass2( driverProperty );
                        	driver = dd.toString();
    						break;
                        }    						
                    } catch( ClassNotFoundException cnfe ) {}
                    
                    Class clazz2 = null;
                    try {
                        String clazz = dd.getProperty( dd.toString() + ".class" );
                        // A Database subtype is created with its no-argument constructor and asked
                        // useJdbcDriver; false selects this driver. Any reflection failure moves
                        // on to the next driver.
                        if( clazz != null ) {
	                        Class clazz3 = loadClass2( clazz );
	                        if( dbClass != null && dbClass.isAssignableFrom( clazz3 ) ) {
	                        	Object object = clazz3.newInstance(); 
	
	                            boolean b = ((Boolean)clazz3.getMethod( "useJdbcDriver" ).invoke( object, (Object[])null )).booleanValue();
	
	                            if( !b ){
	                                driver = dd.toString();
	                                break;
	                            }
	                        }
                        }
                    } catch( ClassNotFoundException e ) {
					} catch( SecurityException e ){
					} catch (NoSuchMethodException e) {
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					} catch (InstantiationException e) {
					}
				}
			} else {
				// A container without drivers gets the do-not-import label here, so firstDrivers
				// stays one entry per container.
				firstDrivers.add( driver );
			}
			drivers.add( driver );
			selectedDrivers.add( driver );
		}
	}

	/**
	 * Uses the BaseUtils class loader when one is set, otherwise the loader of this model's class.
	 */
	private Class loadClass2( String name ) throws ClassNotFoundException {
    	Class loadedClass;
        if( BaseUtils.getClassLoader() != null ){
        	loadedClass = BaseUtils.getClassLoader().loadClass( name );
        } else {
        	loadedClass = getClass().getClassLoader().loadClass( name );
        }
        return loadedClass;
	}

	/**
	 * Set the scope for each driver.
	 */
	public void setScope( int scope ){
		// Each row gets the same scope.
		scopes.clear();
		for( int i = 0; i < dllContainers.size(); i++ ){
			scopes.add( new Integer( scope ) );
		}

		fireTableDataChanged();
	}

	/**
	 * Option 0 shows the do-not-import label in every row, 1 each container's first driver and 2
	 * the probed choice. Any other value leaves the driver list empty.
	 */
	public void setDriverOptions( int option ){
		drivers.clear();
		switch( option ){
			case 0 :
				drivers.addAll( doNotImportLabels );
				break;
			case 1 :
				drivers.addAll( firstDrivers );
				break;
			case 2 :
				drivers.addAll( selectedDrivers );
				break;
			default :
				break;
		}

		fireTableDataChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount(){
		return 3;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount(){
		if( dllContainers == null ) return 0;
		return dllContainers.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt( int row, int col ){
		switch( col ){
			case 0 :
				return ((ConfigurationImportChecker.DLLContainer)dllContainers.get( row )).toString();
			case 1 :
				return drivers.get( row );
			case 2 :
				return scopes.get( row );
			default :
				return "";
		}
	}

	/**
	 * Get the driver container for the given row.
	 */
	public ConfigurationImportChecker.DLLContainer getContainer( int row ){
		return (ConfigurationImportChecker.DLLContainer)dllContainers.get( row );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt( Object value, int row, int col ){
		// A null value changes nothing but still refreshes. For column 2 the value must be a
		// ConfigNameId, whose id becomes the row's scope.
		if( value != null ){
			switch( col ){
				case 1 :
					drivers.set( row, value.toString() );
					break;
				case 2 :
					scopes.set( row, ((ConfigNameId)value).getId() );
					break;
				default :
					break;
			}
		}
		
		// update the changes
		fireTableDataChanged();
		// The refresh clears the table selection, so the edited row is selected again; setTable
		// must have been called before any edit.
		table.setRowSelectionInterval( row, row );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName( int col ){
		switch( col ){
			case 0 :
				return Localizer.translate( "configimport.datasources.dll" );
			case 1 :
				return Localizer.translate( "configimport.datasources.driver" );
			case 2 :
				return Localizer.translate( "configimport.datasources.scope" );
			default :
				return "";
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable( int row, int col ){
		switch( col ){
			case 0 :
				return false;
			case 1 :
				return true;
			case 2 :
				return true;
			default:
				return false;
		}
	}

	/**
	 * Get the driver that is currently selected for import for the given dll
	 * container.
	 */
	public ConfigurationImportChecker.DLLDriver getDriver( int index ){

		// get the presentation label
		String desired = (String)drivers.get( index );

		// search the driver with the correct label
		ArrayList dd = null;
		// The row's label is compared with the driver names of that row's container. A label that
		// matches no driver name gives null.
		ConfigurationImportChecker.DLLDriver driver = null;
		for( int i = 0; i < dllContainers.size(); i++ ){
			dd = ((ConfigurationImportChecker.DLLContainer)dllContainers.get( index )).getDrivers();
			Iterator ddIt = dd.iterator();
			while( ddIt.hasNext() ){
				driver = (ConfigurationImportChecker.DLLDriver)ddIt.next();
				if( driver.getName().equals( desired ) ){
					return driver;
				}
			}

		}
		return null;
	}

	/**
	 * setValueAt uses this table to select the edited row again.
	 */
	public void setTable( JTable table ){
		this.table = table;

	}
}
