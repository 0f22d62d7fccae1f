/*
 * Turns repeated occurrences of one named element into result set rows, with one column per
 * requested child element. endElement collects the rows, and getResultSet parses a batch ahead to
 * infer column types and convert that batch. The inner result set keeps pulling more rows from the
 * parser as its cursor advances.
 */
package com.inet.report.database.xml;

import com.inet.report.ExceptionFactory;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.csvdata.ValueConverter;
import com.inet.report.i18n.ErrorCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Creates a result set and fills it with rows of values and column names.
 */
class TreeDataRsFactory extends TreeDataParser {

  private String schema;
  @Nonnull
  private final String name;

  private TreeDataNode tableNode;

  @Nonnull
  private final XmlDataResultSet rs;

  private final List<Object[]> rows;
  private final String[] columns;

  @Nonnull
  private final TreeDataNode[] children;

  private boolean finish;

  TreeDataRsFactory( @Nonnull String[] table, @Nonnull String[] columns)
  {
    // Indexes 1 and 2 of the table array are read as schema and table name; a null schema skips
    // the root check in startElement.
    schema = table[1];
    name = table[2];

    rs = new XmlDataResultSet( columns );
    rows = rs.getAllRows();
    this.columns = columns;
    children = new TreeDataNode[columns.length];
  }

  @Nonnull
  ResultSet getResultSet() throws Exception
  {
    // Once a row exists, continueParsing returns false and each further call handles one event, so
    // this loop stops at 100 buffered rows or at the document end.
    while(!finish && rows.size() < 100){
      parseStructure();
    }

    if( tableNode == null ) {
      throw ExceptionFactory.createIllegalStateException(ErrorCode.TableNotFound, name);
    }

    int count = rows.size();
    if( count > 0 ) {
      for( int column = 0; column < children.length; column++ ) {
        TreeDataNode col = children[column];

        // getType fixes each column's type from the values sampled so far, and the converter it
        // sets also makes getValue convert rows parsed later, so only the buffered rows need
        // converting here.
        if( col.getType() == 11) {
          continue;
        }

        ValueConverter<?> converter = col.getConverter();
        if( converter != null ) {
          for( int idx = 0; idx < count; idx++ ) {
            Object[] row = rows.get( idx );

            String value = (String)row[column];
            if( value != null ) {
              row[column] = converter.convert( value );
            }
          }
        }
      }
    }
    return rs;
  }

  @Override
  boolean continueParsing()
  {
    return rows.size() == 0 && !finish;
  }

  @Override
  void startElement()
  {
    TreeDataNode currentNode = getCurrentNode();

    if(schema != null) {
      if(schema.equalsIgnoreCase(currentNode.getName())){
        schema = null;
      } else {
        throw ExceptionFactory.createIllegalStateException(ErrorCode.TableNotFound, schema+"."+name);
      }
    }

    // Clearing at each new record makes a child missing from this record yield null instead of the
    // previous record's value.
    if( tableNode == currentNode ) {
      for( int i = 0; i < children.length; i++ ) {
        children[i].clearValue();
      }
    }
  }

  @Override
  void endElement()
  {
    TreeDataNode currentNode = getCurrentNode();

    if( tableNode == null ) {
      // The table is the first ended element with the wanted name that has children, and its
      // column nodes are created if absent.
      if( !currentNode.getName().equals( name ) || currentNode.getChildrenCount() == 0 ) {
        return;
      }

      tableNode = currentNode;
      for( int i = 0; i < children.length; i++ ) {
        children[i] = currentNode.getChild( columns[i] );
      }
    }

    if( tableNode != currentNode ) {
      return;
    }

    Object[] row = new Object[children.length];
    for( int i = 0; i < children.length; i++ ) {
      row[i] = children[i].getValue();
    }
    rows.add( row );
  }

  @Override
  void endDocument()
  {
    finish = true;
  }

  private class XmlDataResultSet extends SimpleResultSet {
    XmlDataResultSet( String[] columns )
    {
      super( columns );
    }

    @Override
    public boolean next() throws SQLException
    {
      try {
        if( !finish ) {
          parseStructure();
        }
      } catch ( Exception e ) {
        throw new SQLException( e );
      }

      return super.next();
    }

  }

}
