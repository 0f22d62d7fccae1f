package com.inet.report.plugins.datasources.server.data.datasource;

import javax.annotation.Nullable;

/**
 * Value types of a datasource field; the codes given match the driver property type codes.
 */
public enum DatasourceValueType
{
  STRING( 1 ),
  INTEGER( 2 ),
  BOOLEAN( 3 ),
  FILE( 4 ),
  SEARCH_CATALOG( 6 ),
  PASSWORD( 7 ),
  FOLDER( 8 ),
  HIDDEN( 9 ),
  URL_AUTH( 10 ),
  /**
   * These four get codes after the highest explicit one: CHOICE 11, DBMS_SELECT 12, PERMISSIONS
   * 13, CUSTOM 14.
   */
  CHOICE,
  DBMS_SELECT,
  PERMISSIONS,
  CUSTOM;

  private final int code;

  private static int maxCode = 0;

  private DatasourceValueType( int code )
  {
    this.code = code;
    updateMaxCode( code );
  }

  /**
   * Types without a given code take the next code after the highest one so far.
   */
  private DatasourceValueType()
  {
    this( getMaxCode() + 1 );
  }

  private static int getMaxCode()
  {
    return maxCode;
  }

  private static void updateMaxCode( int code )
  {
    maxCode = Integer.max( code, maxCode );
  }

  /**
   * Returns null for any code that has no type, for example 5.
   */
  public static @Nullable DatasourceValueType fromCode( int code )
  {
    for( DatasourceValueType value : DatasourceValueType.values() )
    {
      if( value.code == code )
      {
        return value;
      }
    }
    return null;
  }
}
