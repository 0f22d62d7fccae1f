package com.inet.report.database.xml;

import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.csvdata.ValueConverter;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.ArgumentErrors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Class for reading table from XML data source
 *
 */
class XmlTableReader extends AbstractXmlParser{

  private String schemaName;

  @Nonnull
  private final String name;
  
  private XmlNode tableNode;
  
  private boolean finished;
  
  @Nonnull
  private final CachedResultSet resultSet;
  
  private final List<Object[]> rows;
  
  private final String[] columnNames;

  @Nonnull
  private final XmlNode[] columnNodes;
  
  /**
   * Constructor 
   */
  XmlTableReader(@Nonnull String[] extendedTableName, @Nonnull String[] columnNames) {
    /* schemaName.tableName or none*/
    this.schemaName = extendedTableName[1];
    this.name = extendedTableName[2];
    
    this.resultSet = new CachedResultSet(columnNames);
    this.rows = resultSet.getRows();
    this.columnNames = columnNames;
    this.columnNodes = new XmlNode[columnNames.length];
  }
  
  /**
   * @return the result set of the table
   * @throws Exception 
   */
  @Nonnull
  ResultSet getResultSet() throws Exception {
    // Each parse call returns as soon as at least one row exists, so this loop reads about 100
    // rows before conversion.
    while(!finished && rows.size() < 100){
      // preload up to 100 rows. If there are already enough rows the method 'parse()' isn't called at all. 
      parse();
    }
    if(tableNode == null){
      // table was not found in input data stream
      throw ArgumentErrors.illegalStateError(ErrorCode.TableNotFound, name);
    }
    int count = rows.size();
    if(count > 0){
      // we have some rows, so check the conversion of the data
      for (int col=0; col < columnNodes.length; col++) {
        XmlNode node = columnNodes[col];
        // Values are stored as strings first; once the type is known, the preloaded rows are
        // converted in place.
        if(node.getType() != 11){
          // convert all rows
          ValueConverter<?> converter = node.getConverter();
          if(converter != null){
            // convert all scanned rows
            for (int row = 0; row < count; row++) {
              Object[] rowValues = rows.get(row);
              String rowValue = (String)rowValues[col];
              // Null means the element was missing in that row, so the cell stays null.
              if(rowValue != null){
                rowValues[col] = converter.convert(rowValue);
              }
            }
          }
        }
      }
    }
    return resultSet;
  }

  @Override
  boolean hasMore() {
    // Stops the parse loop once a row is read, so rows are read lazily, one pass per call.
    return rows.size() == 0 && !finished;
  }
  
  @Override
  void startElement() {
    XmlNode current = getCurrent();
    // The first element must match the schema name, checked case-insensitively; otherwise the
    // table is reported as missing.
    if(schemaName != null){
      if(schemaName.equalsIgnoreCase(current.getName())){
        schemaName = null;
      } else {
        //found <tablename> but the schemaname is different
        throw ArgumentErrors.illegalStateError(ErrorCode.TableNotFound, schemaName+"."+name);
      }
    }
    
    // Column values are only cleared at the start of a row element, not at the table element or
    // any other element.
    if(tableNode != current){
      // if the tableNode haven't started yet then don't remove the value, it maybe the root node of the xml document
      return;
    }
    // clear all values. If a value is not present the following endElement keep the column empty
    for (int i =0; i< columnNodes.length; i++) {
      columnNodes[i].clearValue();
    }
  }
  
  @Override
  void endElement() {
    XmlNode current = getCurrent();
    if(tableNode==null){
      if(current.getName().equals(name)){
        //this is the real table node. From now we can read the data.
        // nodes with the same name but without children are not the table node
        if(current.getChildCount() != 0){
          tableNode = current;
          // create the list of all start nodes
          for (int i=0; i<columnNodes.length; i++) {
            columnNodes[i] = current.getOrCreateChild(columnNames[i]); 
          }
        } else {
          return;
        }
      } else {
        // no table node found yet
        return;
      }  
    }else if(tableNode != current){
      // the end of another node, not of a row
      return;
    }
    
    // fill the values from the last table
    Object[] rowValues = new Object[columnNodes.length];
    for (int i=0; i<columnNodes.length; i++) {
      XmlNode node = columnNodes[i];
      rowValues[i] = node.getValue();
    }
    rows.add(rowValues);
  }
  
  @Override
  void endDocument() {
    finished = true;
  }

  /**
   * 
   * ResultSet implementation for this class which reads further rows on demand. <br>
   * 
   */
  private class CachedResultSet extends SimpleResultSet {
    /**
     * Construct the resultset with the column names
     * @param names
     */
    CachedResultSet(String[] names) {
      super(names);
    }
    /* (non-Javadoc)
     * @see com.inet.report.database.ListResultSet#next()
     */
    @Override
    public boolean next() throws SQLException {
      try {
        // Reads further input before moving forward, so rows are added while the result set is
        // being iterated.
        if (!finished) {
          parse();
        }
      } catch (Exception ex) {
        throw new SQLException(ex);
      }
      return super.next();
    }
  }
}
