package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A data source for a report: a database table, view or stored procedure addressed by a path, or a
 * SQL command identified by its alias. Ordering, equality and matching are based on the alias
 * first.
 */
public class TableSourceVO extends VO implements IMatchable, XMLSerializable, Comparable<TableSourceVO> {
  /** The identifier of an TableSource as table. **/
  public static final int TABLE = 0;

  /** The identifier of an TableSource as view. **/
  public static final int VIEW = 1;

  /** The identifier of an TableSource as stored procedure. **/
  public static final int SP = 2;

  /** The identifier of an TableSource as command. **/
  public static final int COMMAND = 3;

  enum TableSourceAttribute {
    datasource, catalog, schema, name, alias, sqlStatement, quoteStringPrompts;
  }

  private int type = TABLE;

  private String datasource;

  private String alias;

  private List<FieldVO> fieldList;

  private DatabaseEntryPath path;

  private String sqlStatement;

  private boolean quoteStringPrompts = true;

  private List<Parameter> parameters = new ArrayList<Parameter>();

  /**
   * Constructor
   * 
   * @param datasource name of the datasource this table source belongs to
   * @param alias alias of the command, not null
   * @param sqlStatement the sql statement
   * @param quoteStringPrompts true, if Strings have to be quoted
   */
  public TableSourceVO( String datasource, String alias, String sqlStatement, boolean quoteStringPrompts ) {
    super();
    if( datasource == null ) {
      throw new IllegalArgumentException( "null argument 'datasource'" );
    }
    if( alias == null ) {
      throw new IllegalArgumentException( "null argument 'alias'" );
    }

    this.type = TableSourceVO.COMMAND;
    this.datasource = datasource;
    // A command has no real database location. This empty path keeps path non-null, so getCatalog,
    // getSchema and getXMLElement still work.
    this.path = new DatabaseEntryPath( null, null, "" );
    this.alias = alias;

    this.sqlStatement = sqlStatement;
    this.quoteStringPrompts = quoteStringPrompts;
  }

  /**
   * Constructor
   * 
   * @param type type of this table source, TABLE, VIEW or SP
   * @param datasource name of the datasource this table source belongs to
   * @param path database path for identifying table within database
   */
  public TableSourceVO( int type, String datasource, DatabaseEntryPath path ) {
    super();

    // COMMAND is not accepted here. Commands must use the constructor that takes an alias and a
    // SQL statement.
    if( ( type != TABLE ) && ( type != VIEW ) && ( type != SP ) ) {
      throw new IllegalArgumentException( "illegal argument 'type' " + type );
    }

    if( datasource == null ) {
      throw new IllegalArgumentException( "null argument 'datasource'" );
    }

    if( path == null ) {
      throw new IllegalArgumentException( "null argument 'path'" );
    }

    this.type = type;
    this.datasource = datasource;
    this.path = path;
    this.alias = null;
  }

  /**
   * Constructor to fill attributes later, e.g. by {@link #readXMLElement(Element)}.
   */
  public TableSourceVO() {
    super();
  }

  /**
   * Type of this table source
   * 
   * @return int
   */
  public int getType() {
    return type;
  }

  /**
   * Get the datasource name for this table source
   * 
   * @return datasource name
   */
  public String getDatasource() {
    return datasource;
  }

  /**
   * Get the database identifier of this table source.
   * 
   * @return identifier of the database table or commands
   */
  public String getDatabaseIdentifier() {
    if( type == COMMAND ) {
      return getAlias();
    }

    return path.getFullName();
  }

  /**
   * User defined alias for that table source
   * 
   * @param alias new alias, not null, not an empty string
   */
  public void setAlias( String alias ) {
    if( alias == null || alias.trim().length() == 0 ) {
      throw new IllegalArgumentException( "Empty alias is not allowed" );
    }

    // Fields carry their table source's alias as their source name. They are rebuilt so they point
    // at the new alias while keeping each field's own alias.
    if( fieldList != null ) {
      List<FieldVO> newFieldList = new ArrayList<FieldVO>( fieldList.size() );
      Iterator<FieldVO> iter = fieldList.iterator();

      while( iter.hasNext() ) {
        FieldVO fieldVO = iter.next();

        // recreate the field with the new alias as its source
        FieldVO newField = new FieldVO( fieldVO.getName(), alias, fieldVO.getValueType() );
        newField.setAlias( fieldVO.getAlias() );

        newFieldList.add( newField );
      }

      fieldList = newFieldList;
    }

    this.alias = alias;
  }

  /**
   * User defined alias for that table source
   * 
   * @return alias, not null, not an empty string
   */
  public String getAlias() {
    if( alias != null ) {
      return alias;
    }

    // Without a user alias the plain table name is used, so two tables with the same name in
    // different schemas get the same alias.
    return path.getName();
  }

  /**
   * Indicates if the {@link #getAlias()} was created artificially or if the user has selected it.
   *
   * @return true if system created, false if it was defined by the user
   */
  public boolean isArtificialAlias() {
    if( alias == null ) {
      return true; // we don't have a user defined alias
    }
    return false; // user defined alias exists
  }

  /**
   * Database catalog for that table source
   * 
   * @return catalog, can be null
   */
  public String getCatalog() {
    return path.getCatalog();
  }

  /**
   * Database schema for that table source
   * 
   * @return schema, can be null
   */
  public String getSchema() {
    return path.getSchema();
  }

  /**
   * Name of that table tsource within database
   * 
   * @return name of table or view, not null, not an empty string
   */
  public String getName() {
    if( type == COMMAND ) {
      return getAlias();
    }

    return path.getName();
  }

  /**
   * List of field nodes.
   *
   * @return List&lt;FieldNode&gt;
   */
  public List<FieldVO> getFieldList() {
    return fieldList;
  }

  /**
   * Set list of field nodes.
   *
   * @param fieldList
   */
  public void setFieldList( List<FieldVO> fieldList ) {
    this.fieldList = fieldList;
  }

  /**
   * Set the sql statement
   * 
   * @param sqlStatement the sql statement
   */
  public void setSqlStatement( String sqlStatement ) {
    this.sqlStatement = sqlStatement;
  }

  /**
   * Get the sql statement
   * 
   * @return the sql statement
   */
  public String getSqlStatement() {
    return sqlStatement;
  }

  /**
   * Set the quoting strings option
   * 
   * @param quoteStringPrompts true, if prompt strings are quoted
   */
  public void setQuoteStringPrompts( boolean quoteStringPrompts ) {
    this.quoteStringPrompts = quoteStringPrompts;
  }

  /**
   * Get the quoting strings option
   * 
   * @return true, if prompt strings are quoted
   */
  public boolean getQuoteStringPrompts() {
    return quoteStringPrompts;
  }

  /**
   * True if source is a table
   *
   * @return boolean
   */
  public boolean isTable() {
    if( getType() == TABLE ) {
      return true;
    }

    return false;
  }

  /**
   * True if source is a view
   *
   * @return boolean
   */
  public boolean isView() {
    if( getType() == VIEW ) {
      return true;
    }

    return false;
  }

  /**
   * True if source is a stored procedure
   *
   * @return boolean
   */
  public boolean isSp() {
    if( getType() == SP ) {
      return true;
    }

    return false;
  }

  /**
   * True if source is a command
   *
   * @return boolean
   */
  public boolean isCommand() {
    if( getType() == COMMAND ) {
      return true;
    }

    return false;
  }

  @Override
  public boolean isEmpty() {
    if( fieldList != null && fieldList.isEmpty() == false ) {
      return false;
    }

    return true;
  }

  /**
   * How many fields are associated with this table source.
   *
   * @return int
   */
  public int getSizeOfFields() {
    if( fieldList == null ) {
      return 0;
    }
    return fieldList.size();
  }

  @Override
  public int compareTo( TableSourceVO that ) {
    // alias
    int n = ModelFactory.compare( getAlias(), that.getAlias() );
    if( n != 0 ) {
      return n;
    }

    // datasource
    n = ModelFactory.compare( datasource, that.datasource );
    if( n != 0 ) {
      return n;
    }

    // type
    if( getType() != that.getType() ) {
      // Sources that differ only in type are ordered by the type constants.
      return Integer.valueOf( getType() ).compareTo( Integer.valueOf( that.getType() ) );
    }

    // path
    n = ModelFactory.compare( path, that.path );
    if( n != 0 ) {
      return n;
    }

    return 0;
  }

  @Override
  public TableSourceVO copy() {
    TableSourceVO newVO;

    // A command's path holds no data, so it is rebuilt by the command constructor and not copied.
    if( isCommand() ) { // the path is not set
      newVO = new TableSourceVO( datasource, alias, sqlStatement, quoteStringPrompts );
    } else {
      newVO = new TableSourceVO( type, datasource, path.copy() );
      // The field is assigned directly so a null alias stays null, whereas setAlias would reject
      // it.
      newVO.alias = this.alias;
    }

    // copy fields and also other list
    newVO.setFieldList( AHBaseUtils.copy( this.fieldList ) );
    newVO.setParameters( AHBaseUtils.copy( this.parameters ) );

    return newVO;
  }

  @Override
  public boolean equals( Object that ) {
    // Equality follows compareTo, so fields and parameters do not affect it. hashCode uses alias,
    // data source and type.
    if( ( that instanceof TableSourceVO ) && ( compareTo( (TableSourceVO)that ) == 0 ) ) {
      return true;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash( getAlias(), datasource, Integer.valueOf( getType() ) );
  }

  /**
   * Use this static method to compare two list of TableSourceVOs, a null list is allowed and treated the same as an
   * empty list.
   *
   * @param list1
   * @param list2
   * @return boolean
   */
  public static boolean equals( List<TableSourceVO> list1, List<TableSourceVO> list2 ) {
    // A null list becomes an empty array, so null and an empty list compare equal. Sorting makes
    // the comparison ignore order.
    TableSourceVO array1[] = list1 == null ? new TableSourceVO[0] : list1.toArray( new TableSourceVO[list1.size()] );
    TableSourceVO array2[] = list2 == null ? new TableSourceVO[0] : list2.toArray( new TableSourceVO[list2.size()] );

    Arrays.sort( array1 );
    Arrays.sort( array2 );
    return Arrays.equals( array1, array2 );
  }

  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    Element result = document.createElement( AdHocXmlTag.TableSource.name() );
    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.type, String.valueOf( type ) );

    result.setAttribute( TableSourceAttribute.datasource.name(), datasource );

    if( path.getCatalog() != null ) {
      result.setAttribute( TableSourceAttribute.catalog.name(), path.getCatalog() );
    }

    if( path.getSchema() != null ) {
      result.setAttribute( TableSourceAttribute.schema.name(), path.getSchema() );
    }

    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.name, path.getName() );
    // A null alias is written as the attribute value. readXMLElement turns an empty alias back
    // into null.
    result.setAttribute( TableSourceAttribute.alias.name(), alias );

    // sql statement for SQL command
    if( sqlStatement != null ) {
      Element sqlElem = document.createElement( TableSourceAttribute.sqlStatement.name() );
      sqlElem.appendChild( document.createCDATASection( sqlStatement ) );
      result.appendChild( sqlElem );
    }

    // set if quote strings in prompts
    if( !quoteStringPrompts ) {
      // The attribute is written only for false, so a missing attribute reads back as true.
      result.setAttribute( TableSourceAttribute.quoteStringPrompts.name(), "false" );
    }

    // additional field
    if( fieldList != null ) {
      Iterator<FieldVO> iterator = fieldList.iterator();
      while( iterator.hasNext() ) {
        result.appendChild( iterator.next().getXMLElement( document, locale ) );
      }
    }

    // parameters
    Iterator<Parameter> iterator = parameters.iterator();
    while( iterator.hasNext() ) {
      result.appendChild( iterator.next().getXMLElement( document, locale ) );
    }


    return result;
  }

  @Override
  public void readXMLElement( Element element ) {
    // A missing or non-numeric type attribute makes parseInt throw NumberFormatException.
    type = Integer.parseInt( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.type ) );

    datasource = element.getAttribute( TableSourceAttribute.datasource.name() );

    String catalog = element.getAttribute( TableSourceAttribute.catalog.name() );
    // getAttribute returns an empty string for a missing attribute, so empty means no catalog.
    if( catalog.length() == 0 ) {
      catalog = null;
    }

    String schema = element.getAttribute( TableSourceAttribute.schema.name() );
    if( schema.length() == 0 ) {
      schema = null;
    }

    String name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
    this.path = new DatabaseEntryPath( catalog, schema, name );

    // an empty alias means no user defined alias
    this.alias = element.getAttribute( TableSourceAttribute.alias.name() );

    if( this.alias != null && this.alias.length() == 0 ) {
      this.alias = null;
    }
    this.quoteStringPrompts = !"false".equalsIgnoreCase( element.getAttribute( TableSourceAttribute.quoteStringPrompts.name() ) );
    NodeList childElements = element.getChildNodes();
    if( childElements.getLength() > 0 ) {
      // Once the element has any child node, the field list is a new non-null list, even if it
      // ends up empty.
      this.fieldList = new ArrayList<FieldVO>();
      for( int i = 0; i < childElements.getLength(); i++ ) {
        Node child = childElements.item( i );

        if( TableSourceAttribute.sqlStatement.name().equals( child.getNodeName() ) ) {
          // The statement is taken from the first child of the sqlStatement element, which
          // getXMLElement writes as a single CDATA section.
          sqlStatement = child.getFirstChild().getTextContent();
        } else if( AdHocXmlTag.Parameter.name().equals( child.getNodeName() ) ) {
          // create parameter for this table source
          Parameter parameter = new Parameter();
          parameter.readXMLElement( (Element)child );
          // now remember the parameter here
          parameters.add( parameter );
        } else if( child.getNodeType() == Node.ELEMENT_NODE ) {
          // create field
          FieldVO field = new FieldVO();
          // Every other child element is treated as a Field element. Non-element nodes such as
          // whitespace text are skipped.
          field.readXMLElement( (Element)child );
          // now remember the field here
          this.fieldList.add( field );
        }
      }

    }


  }

  @Override
  public boolean matches( VO elem ) {
    if( !( elem instanceof TableSourceVO ) ) {
      return false;
    }

    TableSourceVO t = (TableSourceVO)elem;

    // only alias is important no matter if user defined or not
    if( ModelFactory.compare( this.getAlias(), t.getAlias() ) != 0 ) {
      // Only the alias decides a match, whether it was set by the user or taken from the table
      // name.
      return false;
    }

    return true;
  }

  /**
   * Add additional parameters to this table source.
   *
   * @param parameters
   */
  public void setParameters( List<Parameter> parameters ) {
    if( parameters == null ) {
      throw new IllegalArgumentException( "List 'parameters' is null." );
    }
    this.parameters = parameters;
  }

  /**
   * The additional parameters for that table source
   * 
   * @return parameter, not null
   */
  public List<Parameter> getParameters() {
    return parameters;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return getAlias();
  }

  /**
   * Create a new table source based on the knowledge of the given sample.
   *
   * @param sample table source with known database information (path, types, etc.)
   * @param datasource the datasource where the new table source should belong to
   * @param accordingToFields not evaluated
   * @return {@link TableSourceVO} table source based on the sample
   */
  public static TableSourceVO getInstance( TableSourceVO sample, String datasource, boolean accordingToFields ) {
    // VO
    TableSourceVO newVO = sample.copy();

    // according to datasource
    newVO.datasource = datasource;

    // The path is rebuilt as a new object so the new source does not share it with the sample.
    newVO.path = new DatabaseEntryPath( sample.path.getCatalog(), sample.path.getSchema(), sample.path.getName() );

    return newVO;
  }

  /**
   * Create a new table source based on the settings of the given sample with a new alias and sql statement.
   *
   * @param sample table source of any type with known database information (datasource, catalog, schema, etc.)
   * @param alias new command alias
   * @param sqlStatement the sql statement
   * @return {@link TableSourceVO} table source based on the sample
   */
  public static TableSourceVO getInstance( TableSourceVO sample, String alias, String sqlStatement ) {
    // VO
    TableSourceVO newVO = sample.copy();

    // new alias and statement
    newVO.setAlias( alias );
    // For a source that is not a command, this sets a statement but leaves the type unchanged.
    newVO.setSqlStatement( sqlStatement );

    return newVO;
  }

  /**
   * Create a new table source with the knowledge of the given sample but with a new type.
   *
   * @param sample table source with known database information (datasource, path, etc.)
   * @param type new type of this table source, {@link #TABLE}, {@link #VIEW}, {@link #SP} or {@link #COMMAND}
   * @return {@link TableSourceVO} table source based on the sample
   */
  public static TableSourceVO getInstance( TableSourceVO sample, int type ) {
    // check
    if( ( type != TABLE ) && ( type != VIEW ) && ( type != SP ) && ( type != COMMAND ) ) {
      throw new IllegalArgumentException( "illegal argument 'type' " + type );
    }

    // VO
    TableSourceVO newVO = sample.copy();

    // new type
    newVO.type = type;

    return newVO;
  }

}
