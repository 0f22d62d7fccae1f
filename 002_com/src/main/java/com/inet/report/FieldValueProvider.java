/*
 * Builds an SQL select that reads the distinct values of one database field, optionally paired
 * with a description column from the same table. The constructor and setters keep three rules
 * through validateFields: the description must share the provider's datasource, it must share the
 * values field's table source, and that table source must not be backed by an SQL query. getSQL
 * assembles the statement from these fields. parseElement restores the values, descriptions and
 * sort type from XML, resolving field references through the engine passed in the hints.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A value source which creates an SQL statement selecting the values of a database field,
 * optionally together with a description field of the same table.
 *
 */
public class FieldValueProvider extends SQLValueProvider implements CascadingSource {

  /**
   * Taken from the values field's table source in the constructor, from the first resolved
   * reference in parseElement, or from setDatasource. validateFields compares the description
   * field's datasource against it.
   */
  private Datasource datasource;

  /**
   * Only 0, 1 or 2 pass validateSortType, and this value decides the order by clause in getSQL.
   */
  private int sortType;

  private DatabaseField descriptionField;

  private DatabaseField valuesField;



  /**
   * setValues runs before datasource and descriptionField are assigned, so its check sees no
   * description. The full check is repeated at the end, once datasource is known.
   */
  public FieldValueProvider( DatabaseField values, DatabaseField descriptions, int sortType ) {
    if ( values == null ) {
      throw new IllegalArgumentException( "values database field is not allowed to be null" );
    }

    validateSortType( sortType );

    this.setValues(values);
    this.descriptionField = descriptions;
    this.sortType = sortType;
    this.datasource = values.tableSource.getDatasource();

    validateFields( values, descriptions );
  }

  /**
   * Leaves every field unset. values must be filled in before getSQL or getFieldRefName is called,
   * because both dereference it.
   */
  FieldValueProvider() {
    ;
  }

  /**
   * A null description skips the datasource and table checks, but the values table source is
   * always checked.
   */
  private void validateFields( DatabaseField values, DatabaseField descriptions ) {

    // validate these are both from the same datasource.
    if ( descriptions != null && !descriptions.tableSource.getDatasource().equals(datasource) ) {
      throw new IllegalArgumentException( "database fields do not come from the same data source!" );
    }

    // validate the values and descriptions are from the same table
    if ( descriptions != null && !descriptions.tableSource.equals( values.tableSource ) ) {
      throw new IllegalArgumentException( "database fields do not come from the same table source!" );
    }

    if ( values.tableSource.getSql() != null ) {
      throw new IllegalArgumentException( "database field comes from an SQL Query, this is not allowed!" );
    }
  }

  /**
   * For values "A", description "D", an empty where and sort type 0, the result is "select A, D
   * from T tok al group by A, D order by A ASC". Here tok is the configured alias token and al is
   * the table alias. The where text is inserted verbatim, so it must carry its own keyword. A
   * ReportException is printed and yields an empty string.
   */
  protected String getSQL( String where ) {
    try {
      validateSortType( sortType );

      TableSource tableSource = getValues().tableSource;
      Datasource datasource = tableSource.getDatasource();
      Engine engine = datasource.getEngine();
      Database database = datasource.getDatabase();

      String valuesField = database.getSqlIdentifier_Alias( (engine.getDatabaseTables()), getValues().getName() );

      String descField = null;
      if ( descriptionField != null ) {
        descField = database.getSqlIdentifier_Alias( (engine.getDatabaseTables()), descriptionField.getName() );
      }

      StringBuffer sqlQuery = new StringBuffer();

      sqlQuery.append( "select " ).append( valuesField );

      // was a description field set? If so then add it to the select statement.
      if ( descriptionField != null ) {
        sqlQuery.append( ", " ).append( descField );
      }
      // add the table and table alias name.
      sqlQuery.append( " from " ).append( tableSource.getSqlName() )
              .append( ' ' ).append( database.getConfiguration().getAliasToken() ).append( ' ' ).append( tableSource.getAlias() );

      // add any where clause
      sqlQuery.append( ' ' ).append( where );
      // The space is added only after a non-empty where, so an empty where leaves a single space
      // before group by.
      if ( where.length() > 0 ) {
        sqlQuery.append( ' ' );
      }

      // add the needed group by statement
      sqlQuery.append( "group by " + valuesField );

      // Grouping on both columns lists each value and description pair once.
      if ( descriptionField != null ) {
        sqlQuery.append( ", " ).append( descField );
      }

      // add any order by statement: 0 ascending, 1 descending, 2 no sorting
      if ( sortType != 2 && database.isUseOrderBy() ) {
        sqlQuery.append( " order by " ).append( valuesField );

        if ( sortType == 0 ) {
          sqlQuery.append( " ASC" );
        } else if ( sortType == 1 ) {
          sqlQuery.append( " DESC" );
        }
      }

      return sqlQuery.toString();
    } catch ( ReportException e ) {
      BaseUtils.printStackTrace( e );
    }
    return "";
  }

  /**
   * Generates the SQL Statement and returns it back to the caller.
   *
   */
  @Override
  public String getSQL() {
    return getSQL( "" );
  }

  private void validateSortType( int sortType ) {
    switch ( sortType ) {
    case 0:
    case 1:
    case 2:
      break;

    default:
      throw new IllegalArgumentException( "sort type " + sortType + " is not a valid sort type." );
    }
  }


  public int getSortType() {
    return sortType;
  }

  public void setSortType( int sortType ) {
    validateSortType( sortType );

    this.sortType = sortType;
  }


  public DatabaseField getDescriptions() {
    return descriptionField;
  }

  public void setDescriptions( DatabaseField field ) {
    validateFields( getValues(), field );

    this.descriptionField = field;
  }

  public DatabaseField getValues() {
    return valuesField;
  }

  public void setValues( DatabaseField field ) {
    if ( field == null ) {
      throw new IllegalArgumentException( "values field was null" );
    }

    validateFields( field, descriptionField );

    this.valuesField = field;
  }

  @Override
  public Datasource getDatasource() {
    return datasource;
  }

  public void setDatasource( Datasource datasource ) {
    if ( datasource == null ) {
      throw new IllegalArgumentException( "datasource was null" );
    }

    this.datasource = datasource;
  }

  /**
   * Returns the same aliased identifier that getSQL selects, or an empty string on a
   * ReportException.
   */
  @Override
  public String getFieldRefName() {

    Datasource datasource_ = getValues().tableSource.getDatasource();
    Engine engine = datasource_.getEngine();
    Database database = datasource_.getDatabase();

    try {
      return database.getSqlIdentifier_Alias( (engine.getDatabaseTables()), getValues().getName() );
    } catch ( ReportException e ) {
      BaseUtils.printStackTrace( e );
    }
    return "";

  }

  /**
   * Define XML names for some of the Attributes
   *
   */
  private enum ValueAttribute {
    SortType,
    Reference
  }

  @Override
  public NodeParser parseElement( XMLTag type, String name, Attributes attributes, Map<String, Object> hints ) throws FatalParserException {

    // The engine is needed to look up the referenced field by name.
    Engine engine = (Engine) hints.get( PromptField.HintKey.CurrentEngine.name() );

    // Any Throwable, including an unknown tag name from valueOf or a failing cast, is printed and
    // swallowed. The method always returns null, so no child parser is opened.
    try {
      // first, check if there is a ValueAttribute
      // with the specified name
      ValueAttribute att = ValueAttribute.valueOf(name);

      switch ( att ) {
        case Reference:
          String fieldName = attributes.getValue( "name" );

          // the referenced field, also used to set the datasource
          String fieldReference = attributes.getValue( "value" );

          Field field = engine.context.findField(false, fieldReference);

          if ( field != null ) {
            // The datasource is set before setValues or setDescriptions runs, so their validation
            // compares against it.
            if ( datasource == null ) {
              DatabaseField databaseField = (DatabaseField) field;
              datasource = databaseField.getTableSource().getDatasource();
            }
            // The name attribute picks the target. Any other name is ignored.
            if ( "dynamic value field".equals( fieldName ) ) {
              this.setValues( (DatabaseField) field );
            } else if ( "dynamic description field".equals( fieldName ) ) {
              this.setDescriptions( (DatabaseField) field );
            }
          }

          break;

        case SortType:
          this.setSortType( Integer.parseInt( attributes.getValue( "value" ) ));
          break;
      }
    } catch ( Throwable t ) {
      BaseUtils.printStackTrace( t );
    }
    return null;
  }
}
