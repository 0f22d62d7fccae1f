package com.inet.report.database.xml;

import com.inet.report.ArgumentErrors;
import com.inet.report.database.ColumnResultSet;
import com.inet.report.database.csvdata.ValueConverter;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds a {@link ColumnResultSet} for the specified child of an data node.
 * 
 */
class TableResultBuilder extends TreeParser
{
  @Nonnull
  private final String name;

  @Nonnull
  private final RowResultSet resultSet;

  private final String[] fieldNames;

  @Nonnull
  private final TreeNode[] fieldNodes;

  private TreeNode tableNode;

  private String schemaName;

  private boolean documentEnded;

  /**
   * Creates a new instance with the specified names of schema/table and fields.
   * 
   * @param tableNames the parsed source names of the resulting table, index 1 is the schema and index 2 the table
   * @param fieldNames the list of field names to return by the result set
   */
  TableResultBuilder( @Nonnull String[] tableNames, @Nonnull String[] fieldNames )
  {
    // Indexes 1 and 2 of the parsed source name hold the schema and the table.
    this.schemaName = tableNames[1];
    this.name = tableNames[2];
    resultSet = new RowResultSet( fieldNames );
    this.fieldNames = fieldNames;
    fieldNodes = new TreeNode[fieldNames.length];
  }

  /**
   * Gets the result set.
   * 
   * @return the result set, never null.
   * @throws Exception in case of any errors during reading the data.
   */
  @Nonnull
  ResultSet getResultSet() throws Exception
  {
    /*
     * We parse some rows in advance because some conversions can only be done after all values are known, like for the
     * types of the data fields.
     */
    final List<Object[]> rows = resultSet.getRows();
    // Rows read ahead for type detection, e.g. a file with 40 rows is parsed completely here,
    // while a larger one stops at 100 rows.
    int index = 100;
    while( !documentEnded && rows.size() < index )
    {
      parse();
    }
    // fieldNodes are filled only together with tableNode, so they hold nulls until this check
    // passes.
    if( tableNode == null )
    {
      throw ArgumentErrors.createException( ReportErrorCode.TableNotFound, name );
    }
    int size = rows.size();
    if( size > 0 )
    {
      // convert the values of the rows read in advance to the detected types
      for( int i = 0; i < fieldNodes.length; i++ )
      {
        TreeNode fieldNode = fieldNodes[i];
        if( fieldNode.getType() != 11 )
        {
          ValueConverter<?> converter = fieldNode.getConverter();
          if( converter != null )
          {
            for( int r = 0; r < size; r++ )
            {
              Object[] row = rows.get( r );
              // Rows read ahead hold raw strings, because getValue returns raw text while the
              // field's converter is still null.
              String text = (String)row[i];
              if( text != null )
              {
                row[i] = converter.convert( text );
              }
            }
          }
        }
      }
    }
    return resultSet;
  }

  /**
   * {@inheritDoc}<br>
   * Returns true as long as no row was read and the document was not parsed completely.
   */
  @Override
  boolean canContinue()
  {
    // Once a row exists, each parse call consumes a single token and returns, so further rows are
    // produced while next is called.
    return resultSet.getRowCount() == 0 && !documentEnded;
  }

  /**
   * {@inheritDoc}<br>
   * Clears the field values after a new record was starting.
   */
  @Override
  void onElementStart()
  {
    TreeNode node = getCurrentNode();
    // The first element start is the root; when a schema is given it must match the root name,
    // ignoring case. It is cleared afterwards so the check runs once.
    if( schemaName != null )
    {
      if( schemaName.equalsIgnoreCase( node.getName() ) )
      {
        schemaName = null;
      }
      else
      {
        throw ArgumentErrors.createException( ReportErrorCode.TableNotFound, schemaName + "." + name );
      }
    }
    if( tableNode != node )
    {
      return;
    }

    // A new row begins, and clearing prevents a field missing from this row from repeating the
    // previous row's value.
    for( int i = 0; i < fieldNodes.length; i++ )
    {
      fieldNodes[i].clearValue();
    }
  }

  /**
   * {@inheritDoc}<br>
   * Starts creating the table when the element name matches the table name. That makes it possible to work when the
   * document root element contains another elements with the same name. Each other end element will be interpreted to
   * create a row in the table.
   */
  @Override
  void onElementEnd()
  {
    TreeNode node = getCurrentNode();
    if( tableNode == null )
    {
      // The first ended element with this name and with children becomes the table; afterwards
      // only elements mapped to that same node produce rows.
      if( node.getName().equals( name ) && node.getChildCount() != 0 )
      {
        tableNode = node;
        for( int i = 0; i < fieldNodes.length; i++ )
        {
          // Fields absent from the data are created here and therefore read as null.
          fieldNodes[i] = node.getOrCreateChild( fieldNames[i] );
        }
      }
    }

    if( tableNode != node )
    {
      return;
    }

    Object[] row = new Object[fieldNodes.length];
    for( int i = 0; i < fieldNodes.length; i++ )
    {
      row[i] = fieldNodes[i].getValue();
    }
    resultSet.addRow( row );
  }

  @Override
  void endDocument()
  {
    documentEnded = true;
  }

  private class RowResultSet extends ColumnResultSet
  {
    RowResultSet( String[] columnNames )
    {
      super( columnNames );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws SQLException
    {
      try
      {
        // Parses further before advancing, so rows are read as the result set is consumed.
        int count = resultSet.getRowCount();
        while( !documentEnded && resultSet.getRowCount() == count )
        {
          parse();
        }
      }
      catch( Exception ex )
      {
        throw new SQLException( ex );
      }
      return super.next();
    }
  }

}
