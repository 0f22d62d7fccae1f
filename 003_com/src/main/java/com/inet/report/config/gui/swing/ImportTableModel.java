/*
 * Holds one table row per driver library found during an import or a creation. Each row has three
 * columns: the library, the chosen data source label and the target scope. The constructor
 * precomputes three candidate labels per row: the "do not import" text, the first data source, and
 * the first data source whose driver seems loadable. setDriverMode copies one of these lists into
 * selections. The lists scopes, selections and the three candidate lists are parallel, indexed by
 * row, and have one element per entry. setTable must be called before any edit, because setValueAt
 * reselects the edited row.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.ConfigurationImportChecker.DataSourceEntry;
import com.inet.report.config.gui.swing.ConfigurationImportChecker.DriverLibrary;
import com.inet.report.config.i18n.Messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ImportTableModel extends DefaultTableModel
{
  private static final long serialVersionUID = 1L;

  private ArrayList<DriverLibrary> entries;

  private ArrayList<Integer> scopes;

  private ArrayList<String> selections;

  private ArrayList<String> notImportedLabels;

  private ArrayList<String> firstSelections;

  private ArrayList<String> loadableSelections;

  private JTable table;

  /**
   * This string becomes part of a message key ("config" + importMode +
   * ".datasources.doNotImport"), so it selects between the import and creation texts.
   */
  private String importMode = "import";

  public ImportTableModel( int newConfigScope, ArrayList<DriverLibrary> modes, boolean forImport )
  {
    super();
    notImportedLabels = new ArrayList<String>();
    firstSelections = new ArrayList<String>();
    loadableSelections = new ArrayList<String>();

    if( !forImport )
      importMode = "creation";
    // com.inet.report.Database may be missing from the classpath
    Class<?> dbrclass = null;
    // The class is looked up first through the updateable class loader, then through
    // Class.forName. If neither finds it, a warning is logged and the subclass check below is
    // skipped.
    if( BaseUtils.getUpdateableClassLoader() != null )
    {
      try
      {
        dbrclass = BaseUtils.classForName( "com.inet.report.Database" );
      }catch( ClassNotFoundException e )
      {
      }
    }
    if( dbrclass == null )
    {
      try
      {
        dbrclass = Class.forName( "com.inet.report.Database" );
      }catch( ClassNotFoundException e )
      {
      }
    }
    if( dbrclass == null )
    {
      BaseUtils.warning( "Class com.inet.report.Database not found. " 
                         + "Please add crystalclear.jar to your classpath.");
    }
    entries = new ArrayList<DriverLibrary>();
    entries.addAll( modes );
    scopes = new ArrayList<Integer>();
    // Every row starts in the scope chosen for the new configuration.
    for( int i = 0; i < entries.size(); i++ )
      scopes.add( newConfigScope );
    selections = new ArrayList<String>();
    for( int i = 0; i < entries.size(); i++ )
    {
      ArrayList<DataSourceEntry> dataSources = entries.get( i ).getDataSources();
      // The default is reset for each row and stays the "do not import" label unless a loadable
      // data source is found.
      String defaultValue = Messages.getMsg( "config" + importMode + ".datasources.doNotImport" );
      notImportedLabels.add( defaultValue );
      if( dataSources.size() > 0 )
      {
        for( int i2 = 0; i2 < dataSources.size(); i2++ )
        {
          DataSourceEntry dse = dataSources.get( i2 );
          // The first data source is recorded whether or not its driver can be loaded.
          if( i2 == 0 )
            firstSelections.add( dse.toString() );
          try
          {
            // The property key is built from the data source name; for a source named "X" the key
            // is "X.driver".
            String driver = dse.getProperty( dse.toString() + ".driver" );
            if( driver != null )
            {
              BaseUtils.classForName( driver );
              defaultValue = dse.toString();
              // The scan stops at the first data source whose driver class loads, and that source
              // becomes the row's loadable choice.
              break;
            }
          }catch( ClassNotFoundException e )
          {
            // driver class not loadable: check the data source class instead
          }
          // This check runs only when the source has no driver property or its driver failed to
          // load.
          try
          {
            String clName = dse.getProperty( dse.toString() + ".class" );
            if( clName != null )
            {
              Class<?> cl = BaseUtils.classForName( clName );
              if( ( dbrclass != null ) && dbrclass.isAssignableFrom( cl ) )
              {
                // useJdbcDriver is called without arguments on an instance made with the
                // no-argument constructor. Any reflection failure simply moves on to the next data
                // source.
                Method m = cl.getMethod( "useJdbcDriver", (Class[])null ) ;
                Object dbo = cl.newInstance();
                // now call useJdbcDriver to check whether there is an explicit
                // JDBCDriver
                Object o = m.invoke( dbo, (Object[])null );
                // A false result means no explicit JDBC driver is needed, so the data source
                // counts as loadable.
                boolean maxprec = !( (Boolean)o ).booleanValue();
                if( maxprec )
                {
                  defaultValue = dse.toString();
                  break;
                }
              }
            }
          }catch( ClassNotFoundException e )
          {
          }catch( SecurityException e )
          {
          }catch( NoSuchMethodException e )
          {
          }catch( IllegalArgumentException e )
          {
          }catch( IllegalAccessException e )
          {
          }catch( InvocationTargetException e )
          {
          }catch( InstantiationException e )
          {
          }
        }
      }
      else
        firstSelections.add( defaultValue );
      // Initial selections equal the loadable choices, so a new model starts as if DRIVER_LOADABLE
      // were set.
      selections.add( defaultValue );
      loadableSelections.add( defaultValue );
    }
  }

  /**
   * Overwrites every per-row scope edit with the one new scope.
   */
  public void resetScopes( int newScope )
  {
    scopes.clear();
    for( int i = 0; i < entries.size(); i++ )
      scopes.add( newScope );
    fireTableDataChanged();
  }

  /**
   * mode is expected to be one of the three DRIVER_ constants; any other value leaves selections
   * empty.
   */
  public void setDriverMode( int mode )
  {
    selections.clear();
    switch( mode )
    {
      case DRIVER_NOTIMPORTED:
        selections.addAll( notImportedLabels );
        break;
      case DRIVER_FIRSTSELECTION:
        selections.addAll( firstSelections );
        break;
      case DRIVER_LOADABLE:
        selections.addAll( loadableSelections );
        break;
    }

    fireTableDataChanged();
  }

  @Override
  public int getColumnCount()
  {
    return 3;
  }

  @Override
  public int getRowCount()
  {
    if( entries == null )
      return 0;
    return entries.size();
  }

  @Override
  public Object getValueAt( int rowIndex, int columnIndex )
  {
    switch( columnIndex )
    {
      case 0:
        return entries.get( rowIndex ).toString();
      case 1:
        return selections.get( rowIndex );
      case 2:
        // Returns the scope number as an Integer. Editing, by contrast, expects a NumberedName
        // value.
        return scopes.get( rowIndex );
      default:
        return "";
    }
  }

  public DriverLibrary getEntry( int rowIndex )
  {
    return entries.get( rowIndex );
  }

  @Override
  public void setValueAt( Object value, int row, int col )
  {
    // A null value changes nothing, but the table is still refreshed and the row reselected.
    if( value != null )
    {
      switch( col )
      {
        case 1:
          selections.set( row, value.toString() );
          break;
        case 2:
          scopes.set( row, ( (NumberedName)value ).getNumber() );
          break;
      }
    }
    fireTableDataChanged();
    // fireTableDataChanged makes JTable clear its selection, so the edited row is selected again.
    // This needs table to have been set through setTable.
    table.setRowSelectionInterval( row, row );
  }

  @Override
  public String getColumnName( int column )
  {
    switch( column )
    {
      case 0:
        return Messages.getMsg( "configimport.datasources.dll" );
      case 1:
        return Messages.getMsg( "configimport.datasources.driver" );
      case 2:
        return Messages.getMsg( "configimport.datasources.scope" );
      default:
        return "";
    }
  }

  @Override
  public boolean isCellEditable( int row, int column )
  {
    switch( column )
    {
      case 0:
        return false;
      case 1:
      case 2:
        return true;
      default:
        return false;
    }
  }

  /**
   * Matches the row's selected label against the names of its library's data sources. It returns
   * null when nothing matches, for example when the "do not import" label is selected.
   */
  public DataSourceEntry getDataSourceAt( int row )
  {
    String name = selections.get( row );
    DataSourceEntry des = null;
    DriverLibrary mode = null;
    for( int i = 0; i < entries.size(); i++ )
      for( DataSourceEntry entry : entries.get( row ).getDataSources() )
        if( entry.getName().equals( name ) )
          return entry;
    return null;
  }

  public void setTable( JTable table )
  {
    this.table = table;
  }

  /**
   * These three values are the only modes setDriverMode handles, each choosing one precomputed
   * list of labels.
   */
  public static final int DRIVER_NOTIMPORTED = 0;

  public static final int DRIVER_FIRSTSELECTION = 1;

  public static final int DRIVER_LOADABLE = 2;

}
