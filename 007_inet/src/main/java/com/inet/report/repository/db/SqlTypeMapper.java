package com.inet.report.repository.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps SQL types to Db Specific types
 */
public class SqlTypeMapper
{

  /**
   * Maps generic type keywords to the names this database reports, plus the derived key
   * VARBINARY510.
   */
  private HashMap<String, String> types = new HashMap<String, String>();

  /**
   * constructor
   *
   * @param connection a database connection that is used to get the types
   * @throws SQLException if error occurs
   */
  public SqlTypeMapper( Connection connection ) throws SQLException
  {
    loadTypeNames( connection );
  }

  private void loadTypeNames( Connection connection ) throws SQLException
  {
    ResultSet rs = connection.getMetaData().getTypeInfo();
    while( rs.next() )
    {
      String typeName = rs.getString( 1 );
      short sqlType = rs.getShort( 2 );
      // Column 12 of getTypeInfo is AUTO_INCREMENT; such types are skipped so plain column types
      // are not replaced by them.
      if( rs.getBoolean( 12 ) || typeName == null ) //ignore auto-increment types
      {
        continue;
      }

      // This sets up equivalences between the standard interface SQLtypes and
      // the type names of the DB.
      switch( sqlType )
      {
        case Types.SMALLINT :
          types.put( "SMALLINT", typeName );
          break;
        case Types.TINYINT :
          types.put( "TINYINT", typeName );
          break;
        case Types.INTEGER :
          // Once a type literally named INT is stored, later INTEGER-coded types don't override
          // it.
          if( !"INT".equalsIgnoreCase( types.get( "INT" ) ) )
          {
            types.put( "INT", typeName );
          }
          break;
        case 11 : // type code under which a DATETIME type may be reported
          if( typeName.toUpperCase().equals( "DATETIME" ) )
          {
            types.put( "TIMESTAMP", typeName );
          }
          break;
        case Types.TIMESTAMP :
          types.put( "TIMESTAMP", typeName );
          break;
        case Types.VARBINARY :
          // Keeps a type literally named VARBINARY when the driver reports one; otherwise the last
          // reported name wins.
          if( !"VARBINARY".equalsIgnoreCase( types.get( "VARBINARY" ) ) )
          {
            types.put( "VARBINARY", typeName );
          }
          break;
        case Types.LONGVARBINARY :
          types.put( "LONGVARBINARY", typeName );
          break;
        case Types.BINARY :
          // A BYTEA binary type serves for both binary keys.
          if( typeName.toUpperCase().equals( "BYTEA" ) )
          {
            types.put( "LONGVARBINARY", typeName );
            types.put( "VARBINARY", typeName );
          }
          break;
        default :
          break;
      }
    }
    rs.close();
    // Create some default if not exists
    if( !types.containsKey( "INT" ) )
    {
      types.put( "INT", "INT" );
    }
    if( !types.containsKey( "TINYINT" ) )
    {
      String value = types.get( "SMALLINT" );
      if( value == null )
      {
        //fallback in case short was not found
        value = types.get( "INT" );
      }
      // Falls back to SMALLINT, then to INT, which the step above always set.
      types.put( "TINYINT", value );
    }
    if( !types.containsKey( "VARCHAR" ) )
    {
      types.put( "VARCHAR", "VARCHAR" );
    }
    if( !types.containsKey( "LONGVARBINARY" ) )
    {
      types.put( "LONGVARBINARY", "LONGVARBINARY" );
    }
    if( !types.containsKey( "TIMESTAMP" ) )
    {
      types.put( "TIMESTAMP", "TIMESTAMP" );
    }

    //changes needed for DB2
    boolean isDb2 = types.containsKey( "VARBINARY" ) && types.get( "VARBINARY" ).indexOf( "BIT DATA" ) != -1;

    //changes needed for MySQL
    boolean isMysql = connection.getMetaData().getDatabaseProductName().toLowerCase().startsWith( "mysql" );

    //changes needed for MS-Access
    boolean isAccess = types.containsKey( "VARBINARY" ) && types.get( "VARBINARY" ).indexOf( "VARCHAR() BYTE" ) != -1;

    //changes needed for PgSQL
    boolean isPgSql = types.containsKey( "VARBINARY" ) && types.get( "VARBINARY" ).equalsIgnoreCase( "BYTEA" );

    // Special handling for VARCHAR(510) fields
    String slen = isDb2 ? "VARCHAR (510) FOR BIT DATA"
        : types.get( "VARBINARY" ) + "(510)";
    // MySQL overrides both the short binary type and the large one, regardless of the names found.
    if( isMysql )
    {
      slen = "TINYBLOB";
      types.put( "LONGVARBINARY", "MEDIUMBLOB" );
    }
    if( isAccess )
    {
      slen = "VARCHAR(510) BYTE";
    }
    if( isPgSql )
    {
      slen = "BYTEA";
    }
    // Later checks win, so the access and PgSQL choices replace the generic VARBINARY(510).
    types.put( "VARBINARY510", slen );
  }

  /**
   * Replaces type keywords, enclosed in $$ with real DB specific type names.
   *
   * @param sql sql string with keywords enclosed in $$
   * @return the new SQL String.
   */
  public String expandPlaceholders( String sql )
  {
    // Matches $KEY$ tokens; for example "$INT$" becomes the mapped INT name, and unknown keys are
    // left without the dollar signs.
    Pattern pattern = Pattern.compile( "\\$[^\\$]+\\$" );
    Matcher matcher = pattern.matcher( sql );
    StringBuffer buf = new StringBuffer();
    int i = 0;
    while( matcher.find() )
    {
      i = matcher.end();
      String found = matcher.group().substring( 1, matcher.group().length() - 1 );
      matcher.appendReplacement( buf, types.containsKey( found ) ? types.get( found ) : found );
    }
    // Appends the text after the last token; with no tokens i is 0 and the whole string is kept.
    buf.append( sql.substring( i ) );
    return buf.toString();
  }

}
