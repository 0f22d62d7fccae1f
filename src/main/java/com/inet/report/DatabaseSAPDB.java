/*
 * Tunes SQL generation for SAPDB. Alias names are limited to 32 characters and the join
 * parenthesis setting is switched off. Outside SQL92 syntax, joins are written into the WHERE
 * clause with (+) markers, and join type 24 and unknown link types are rejected.
 */
package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.JoinList;

/**
 * SAPDB specific database interface
 * 
 */
public class DatabaseSAPDB extends Database {

  private static final long serialVersionUID = -4235680421910613162L;

  /**
   * SAPDB specific initialisise
   * 
   */
  public DatabaseSAPDB() {
    getConfiguration().setUseParenthesiseForJoin( false, false );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxAliasNameLength() {
    return 32;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addJoinsToWhere( StringBuilder where, JoinList allJoins, DatabaseTables tables ) throws ReportException {
    // In SQL92 mode this method leaves where untouched.
    if ( getConfiguration().isUseSQL92syntax() ) {
      return;
    }
    StringBuilder buffer = new StringBuilder( where.length() + ( allJoins.size() * 40 ) );
    for ( int index = 0; index < allJoins.size(); index++ ) {
      if ( buffer.length() != 0 ) {
        buffer.append( " and " );
      }
      Join join = allJoins.elementAt( index );
      int joinType = join.getJoinType();
      switch ( joinType ) {
        case 24: // full outer join
          // A full outer join aborts before any of its conditions are written.
          throw ReportExceptionFactory.createReportException( ErrorCode.DisabledFOJ );
        default: // ignore
      }
      // Each condition becomes source.column, operator, target.column, and conditions are joined
      // by and. Ignoring any identifier quoting, columns x and y with link type 1 give A.x(+)=B.y
      // for join type 22 and A.x=B.y(+) for type 23.
      for ( int con = 0; con < join.getConditionCount(); con++ ) {
        if ( con != 0 ) {
          buffer.append( " and " );
        }
        buffer.append( join.getSourceAlias() );
        buffer.append( '.' );
        buffer.append( getSqlIdentifier( tables, join.getConditionSourceColumn( con ), false ) );
        // Type 22 marks the source side with (+) and type 23 marks the target side, for every
        // link type.
        if ( joinType == 22 ) {
          buffer.append( "(+)" );
        }
        switch ( join.getConditionLinkType( con ) ) {
          case 1: {
            buffer.append( '=' );
            break;
          }
          case 2: {
            buffer.append( '>' );
            break;
          }
          case 3: {
            buffer.append( ">=" );
            break;
          }
          case 4: {
            buffer.append( '<' );
            break;
          }
          case 5: {
            buffer.append( "<=" );
            break;
          }
          case 6: {
            buffer.append( "<>" );
            break;
          }
          // Link types outside 1 to 6 throw, reporting the join type and both aliases.
          default: {
            Object[] details = new Object[]{ String.valueOf( joinType ), join.getSourceAlias(), join.getTargetAlias() };
            throw ReportExceptionFactory.createReportException( ErrorCode.UnknownJoin, details );
          }
        }
        buffer.append( join.getTargetAlias() );
        buffer.append( '.' );
        buffer.append( getSqlIdentifier( tables, join.getConditionTargetColumn( con ), false ) );
        switch ( joinType ) {
          case 23: {
            buffer.append( "(+)" );
            break;
          }
        }
      }
    }
    // The join conditions come first and the original filter follows, so a where of A.z>1 becomes
    // A.x=B.y and A.z>1; the result is written back into the passed builder, since the method
    // returns nothing.
    if ( where.length() > 0 && buffer.length() > 0 ) {
      buffer.append( " and " );
    }
    buffer.append( where );
    where.setLength( 0 );
    where.append( buffer );
  }

}
