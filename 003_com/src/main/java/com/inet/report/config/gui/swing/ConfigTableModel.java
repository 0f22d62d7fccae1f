package com.inet.report.config.gui.swing;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.i18n.Messages;

import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

/**
 * <code>DefaultTableModel</code> that shows configurations and their current selection
 * status.
 */
class ConfigTableModel extends DefaultTableModel
{
  private static final long serialVersionUID = 1L;
  private Configuration[] configurations;

  private int scope;

  private Configuration currentConfiguration;
  private final transient ConfigurationManager manager;

  /**
   * @param manager The configuration manager to access the configurations.
   * @param scope The scope to which this model belongs.
   */
  public ConfigTableModel( ConfigurationManager manager, int scope )
  {
    super();
    this.manager = manager;
    this.scope = scope;
  }

  /**
   * @return 2.
   */
  @Override
  public int getColumnCount()
  {
    return 2;
  }

  @Override
  public int getRowCount()
  {
    // Zero rows until reload fills the array.
    if( configurations == null )
      return 0;
    return configurations.length;
  }

  @Override
  public Object getValueAt( int rowIndex, int columnIndex )
  {
    if( rowIndex >= configurations.length )
    {
      return "";
    }
    Configuration c = configurations[rowIndex];
    try
    {
      switch( columnIndex )
      {
        case 0:
          return c.getName();
        case 1:
          // A missing description shows as empty text.
          return ( ( c == null || c.getDescription() == null ) ? "" : c.getDescription() );
        default:
          return "";
      }
    }catch( IllegalStateException e ){
      return "";
    }
  }

  @Override
  public void setValueAt( Object value, int row, int col )
  {
    // The row is mapped to its displayed name and then fetched fresh from the manager. If the
    // manager no longer has it, the edit is dropped and nothing is reloaded.
    String name = getValueAt( row, 0 ).toString();
    Configuration c = manager.get( scope, name );
    if( c != null )
    {
      if( col == 0 ) // new name filled in
      {
        String newName = value.toString();
        // An empty or unchanged name is ignored without a message.
        if( !newName.equals( "" ) && !newName.equals( name ) ) // the name has changed
        {
          if( manager.get( scope, newName ) != null ) // new name exists already
            JOptionPane.showMessageDialog( null, Messages.getMsg( "config_select.error.nameExists.msg" ),
                                           Messages.getMsg( "config_select.error.nameExists.title" ),
                                           JOptionPane.ERROR_MESSAGE );
          else
          {
            // Current status is read before the rename, so that afterwards the current
            // configuration can be pointed at the renamed one.
            boolean isCurrent = false;
            if( isCurrentRow( row ) )
              isCurrent = true;
            manager.rename( scope, name, scope, newName );
            if( isCurrent )
              manager.setCurrent( manager.get( scope, newName ) );
          }
        }
      }
      if( col == 1 ) // new description filled in
      {
        c.setDescription( value.toString() );
        manager.put( scope, name, c );
      }
      // update table to show changes instantly
      reload();
    }
  }

  @Override
  public String getColumnName( int column )
  {
    switch( column )
    {
      case 0:
        return Messages.getMsg( "global.name" );
      case 1:
        return Messages.getMsg( "global.description" );
      default:
        return "";
    }
  }

  /**
   * Loads all configurations from the stored location.
   */
  public void reload()
  {
    configurations = manager.getAll( scope );
    // Sorted by the natural order of Configuration. Row indexes refer to this sorted array until
    // the next reload.
    Arrays.sort( configurations );
    currentConfiguration = manager.getCurrent();
    fireTableDataChanged();
  }

  /**
   * Returns the name of the corresponding configuration.
   * 
   * @param row The row in the table model. <code>0 <= row <= rowCount</code>.
   * @return The name of the corresponding configuration or <code>null</code> if the row
   *         count does not match with the array size of the configurations (This will
   *         only occur if <code>reload()</code> was not correctly called).
   * @see #reload()
   */
  public String getNameAt( int row )
  {
    if( row >= configurations.length )
    {
      return null;
    }
    Configuration c = configurations[row];
    if( c != null )
      return c.getName();
    return null;
  }

  @Override
  public boolean isCellEditable( int row, int column )
  {
    // Editability depends only on the scope, for all rows and columns.
    if( ConfigurationManager.isWriteable( scope ) )
      return true;
    return false;
  }

  /**
   * Returns <code>true</code> if the configuration given by the row is the current
   * configuration.
   * 
   * @param row The row to be checked.
   * @return True if the row stands for the current configuration, False otherwise.
   */
  public boolean isCurrentRow( int row )
  {
    if( row >= configurations.length )
    {
      return false;
    }
    Configuration c = configurations[row];
    try
    {
      if( currentConfiguration != null && c != null && currentConfiguration.equals( c ) )
        return true;
    }catch( Exception e ){
      return false;
    }
    return false;
  }
}
