/*
 * Holds the SQL-generation switches for a datasource (SQL92 syntax, parentheses in joins,
 * escaping, WHERE and ORDER BY, lower-case quoting, alias token and identifier quote string), each
 * paired with a flag recording whether a user set it. Once a value was set with setByUser true,
 * calls passing false are ignored, while user calls can still overwrite it. getDefault writes
 * fields directly, so its preset values carry no lock. equals and hashCode look only at the
 * values, never at the lock flags or quiet, and clone gives an independent copy because every
 * field is a boolean or a String.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * This class encapsulates the configuration for the datasource.<BR>
 * <BR>
 * The rules are:<BR>
 * If a user set the configuration, it cannot be changed from other parts<BR>
 */
public class DatabaseConfiguration implements Serializable, Cloneable {

  /**
   * Returns the Default configurations
   */
  public static DatabaseConfiguration getDefault() {
    // Fields are assigned directly, bypassing the setters, so no lock flag is set, no debug output
    // happens and identifierQuoteString stays null; a plain new instance instead starts with every
    // boolean switch false.
    DatabaseConfiguration conf = new DatabaseConfiguration();
    conf.useSQL92syntax = true;
    conf.useParenthesiseForJoin = true;
    conf.useEscapeEverything = false;
    conf.useWhereClause = true;
    conf.useOrderBy = true;
    conf.useQuoteLowerCase = false;
    conf.aliasToken = " ";
    return conf;
  }

  /**
   * Each value field has a SetByUser partner; while that partner is true, only calls passing
   * setByUser true can change the value.
   */
  private boolean useEscapeEverything = false;
  private boolean useEscapeEverythingSetByUser = false;
  private String aliasToken = " ";
  private boolean aliasTokenSetByUser = false;
  private String identifierQuoteString;
  private boolean identifierQuoteStringSetByUser;
  private boolean useSQL92syntax;
  private boolean useSQL92syntaxSetByUser;
  /**
   * Stored by setUseSQL92syntax and readable through isUseSQL92syntax_setByConfiguration; unlike
   * the SetByUser flags it never blocks a write.
   */
  private boolean useSQL92syntaxSetByConfiguration;
  private boolean useParenthesiseForJoin;
  private boolean useParenthesiseForJoinSetByUser;
  private boolean useWhereClause;
  private boolean useWhereClauseSetByUser;
  private boolean useOrderBy;
  private boolean useOrderBySetByUser;
  private boolean useQuoteLowerCase;
  private boolean useQuoteLowerCaseSetByUser;
  /**
   * Suppresses the debug output
   */
  private boolean quiet = false;

  /**
   * Creates instance
   */
  public DatabaseConfiguration() {
  }

  /**
   * Return true if o is an instance of DatabaseConfiguration and all internal values are the same.
   */
  @Override
  public boolean equals( Object o ) {
    // Only values decide equality: two instances that differ just in lock flags,
    // setByConfiguration or quiet are equal.
    if( !( o instanceof DatabaseConfiguration ) ) {
      return false;
    }
    DatabaseConfiguration other = (DatabaseConfiguration)o;

    return (
        useSQL92syntax == other.useSQL92syntax &&
        useParenthesiseForJoin == other.useParenthesiseForJoin &&
        useEscapeEverything == other.useEscapeEverything &&
        useWhereClause == other.useWhereClause &&
        useOrderBy == other.useOrderBy &&
        useQuoteLowerCase == other.useQuoteLowerCase &&
        aliasToken != null &&
        aliasToken.equals( other.aliasToken ) &&
        ( ( identifierQuoteString == null && other.identifierQuoteString == null ) || (identifierQuoteString != null &&
        identifierQuoteString.equals( other.identifierQuoteString ) ) )
    );
  }

  @Override
  public int hashCode() {
    // The six switches are packed into the bits 1, 2, 4, 8, 16 and 32 before the strings are mixed
    // in. Example for getDefault: 1|2|8|16 = 27, then 31*27 + 32 (hash of " ") = 869, then 31*869
    // + 0 for the null quote string = 26939.
    int h = ( useSQL92syntax ? 1 : 0 ) | ( useParenthesiseForJoin ? 2 : 0 ) | ( useEscapeEverything ? 4 : 0 ) | ( useWhereClause ? 8 : 0 )
            | ( useOrderBy ? 16 : 0 ) | ( useQuoteLowerCase ? 32 : 0 );
    h = 31 * h + ( aliasToken == null ? 0 : aliasToken.hashCode() );
    h = 31 * h + ( identifierQuoteString == null ? 0 : identifierQuoteString.hashCode() );
    return h;
  }

  /**
   * Returns the configuration.
   */
  @Override
  public String toString() {
    // Lists values one per line for debug output; the lock flags are not shown.
    StringBuffer buf = new StringBuffer( 200 );
    buf.append( "supportsSQL92syntax = " ).append( useSQL92syntax ).append( '\n' );
    buf.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
    buf.append( "supportsWhere = " ).append( useWhereClause ).append( '\n' );
    buf.append( "supportsOrderBy = " ).append( useOrderBy ).append( '\n' );
    buf.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
    buf.append( "quoteLowerCase = " ).append( useQuoteLowerCase ).append( '\n' );
    buf.append( "alias = " ).append( aliasToken ).append( '\n' );
    buf.append( "identifierQuoteString = " ).append( identifierQuoteString ).append( '\n' );
    return buf.toString();
  }

  /**
   * Returns if the value is locked and this values was not set from the user.
   *
   * @param valueSetByUser
   * @param setByUser
   * @return true if the value is locked and this values was not set from the user
   */
  private static boolean isLockedBySetting( boolean valueSetByUser, boolean setByUser ) {
    // Example: after setUseOrderBy(false, true), setUseOrderBy(true, false) sees valueSetByUser
    // true and setByUser false and is ignored, while setUseOrderBy(true, true) passes and keeps
    // the lock; before any user call every write passes.
    return ( !setByUser && valueSetByUser );
  }


  ///////////
  // Getters and setters


  /**
   * @return useEscapeEverything
   */
  public boolean isUseEscapeEverything() {
    return useEscapeEverything;
  }

  /**
   * @param useEscapeEverything
   */
  public void setUseEscapeEverything( boolean useEscapeEverything, boolean useEscapeEverything_setByUser ) {
    // A rejected call returns before any assignment or debug output, so neither the value nor its
    // lock flag changes.
    if( isLockedBySetting( useEscapeEverythingSetByUser, useEscapeEverything_setByUser ) ) {
      return;
    }
    this.useEscapeEverything = useEscapeEverything;
    this.useEscapeEverythingSetByUser = useEscapeEverything_setByUser;
    // Logging needs both quiet off and BaseUtils debug mode on; it records the new value and
    // whether the user set it.
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setUseEscapeEverything " + useEscapeEverything + ' ' +
                       useEscapeEverything_setByUser );
    }
  }

  /**
   * @return useOrderBy
   */
  public boolean isUseOrderBy() {
    return useOrderBy;
  }

  /**
   * @param useOrderBy
   * @param useOrderBy_setByUser
   */
  public void setUseOrderBy( boolean useOrderBy, boolean useOrderBy_setByUser ) {
    if( isLockedBySetting( useOrderBySetByUser, useOrderBy_setByUser ) ) {
      return;
    }
    this.useOrderBy = useOrderBy;
    this.useOrderBySetByUser = useOrderBy_setByUser;
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setUseOrderBy " + useOrderBy + ' ' + useOrderBy_setByUser );
    }
  }

  /**
   * @return useParenthesiseForJoin
   */
  public boolean isUseParenthesiseForJoin() {
    return useParenthesiseForJoin;
  }

  /**
   * @param useParenthesiseForJoin
   * @param useParenthesiseForJoin_setByUser
   */
  public void setUseParenthesiseForJoin( boolean useParenthesiseForJoin, boolean useParenthesiseForJoin_setByUser ) {
    if( isLockedBySetting( useParenthesiseForJoinSetByUser, useParenthesiseForJoin_setByUser ) ) {
      return;
    }
    this.useParenthesiseForJoin = useParenthesiseForJoin;
    this.useParenthesiseForJoinSetByUser = useParenthesiseForJoin_setByUser;
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setUseParenthesiseForJoin " + useParenthesiseForJoin + ' ' +
                       useParenthesiseForJoin_setByUser );
    }
  }

  /**
   * @return useQuoteLowerCase
   */
  public boolean isUseQuoteLowerCase() {
    return useQuoteLowerCase;
  }

  /**
   * @param useQuoteLowerCase
   * @param useQuoteLowerCase_setByUser
   */
  public void setUseQuoteLowerCase( boolean useQuoteLowerCase, boolean useQuoteLowerCase_setByUser ) {
    if( isLockedBySetting( useQuoteLowerCaseSetByUser, useQuoteLowerCase_setByUser ) ) {
      return;
    }
    this.useQuoteLowerCase = useQuoteLowerCase;
    this.useQuoteLowerCaseSetByUser = useQuoteLowerCase_setByUser;
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setUseQuoteLowerCase " + useQuoteLowerCase + ' ' +
                       useQuoteLowerCase_setByUser );
    }
  }

  /**
   * @return useSQL92syntax
   */
  public boolean isUseSQL92syntax() {
    return useSQL92syntax;
  }

  /**
   * @param useSQL92syntax
   * @param useSQL92syntax_setByConfiguration
   * @param useSQL92syntax_setByUser
   */
  public void setUseSQL92syntax( boolean useSQL92syntax, boolean useSQL92syntax_setByConfiguration,
                                 boolean useSQL92syntax_setByUser ) {
    // The lock depends only on the user flag; setByConfiguration is overwritten by each accepted
    // call but never blocks one.
    if( isLockedBySetting( useSQL92syntaxSetByUser, useSQL92syntax_setByUser ) ) {
      return;
    }
    this.useSQL92syntax = useSQL92syntax;
    this.useSQL92syntaxSetByConfiguration = useSQL92syntax_setByConfiguration;
    this.useSQL92syntaxSetByUser = useSQL92syntax_setByUser;
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setUseSQL92syntax " + useSQL92syntax + ' ' +
                       useSQL92syntax_setByConfiguration + ' ' + useSQL92syntax_setByUser );
    }
  }

  /**
   * @return useSQL92syntax_setByConfiguration
   */
  public boolean isUseSQL92syntax_setByConfiguration() {
    return useSQL92syntaxSetByConfiguration;
  }

  /**
   * @return useWhereClause
   */
  public boolean isUseWhereClause() {
    return useWhereClause;
  }

  /**
   * @param useWhereClause
   * @param useWhereClause_setByUser
   */
  public void setUseWhereClause( boolean useWhereClause, boolean useWhereClause_setByUser ) {
    if( isLockedBySetting( useWhereClauseSetByUser, useWhereClause_setByUser ) ) {
      return;
    }
    this.useWhereClause = useWhereClause;
    this.useWhereClauseSetByUser = useWhereClause_setByUser;
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setUseWhereClause " + useWhereClause + ' ' + useWhereClause_setByUser );
    }
  }

  /**
   * @return identifierQuoteString
   */
  public String getIdentifierQuoteString() {
    return identifierQuoteString;
  }

  /**
   * Set identifierQuoteString and identifierQuoteString_setByUser
   */
  public void setIdentifierQuoteString( String identifierQuoteString, boolean identifierQuoteString_setByUser ) {
    // A null quote string is accepted and, in equals, matches only another null.
    if( isLockedBySetting( identifierQuoteStringSetByUser, identifierQuoteString_setByUser ) ) {
      return;
    }
    this.identifierQuoteString = identifierQuoteString;
    this.identifierQuoteStringSetByUser = identifierQuoteString_setByUser;
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setIdentifierQuoteString " + identifierQuoteString + ' ' +
                       identifierQuoteString_setByUser );
    }
  }

  /**
   * @return aliasToken
   */
  public String getAliasToken() {
    return aliasToken;
  }

  /**
   * Set aliasToken and aliasToken_setByUser
   */
  public void setAliasToken( String aliasToken, boolean aliasToken_setByUser ) {
    // aliasToken starts as a single space both in new instances and in getDefault.
    if( isLockedBySetting( aliasTokenSetByUser, aliasToken_setByUser ) ) {
      return;
    }
    this.aliasToken = aliasToken;
    this.aliasTokenSetByUser = aliasToken_setByUser;
    if( !quiet && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DatabaseConfiguration]setAliasToken " + aliasToken + ' ' + aliasToken_setByUser );
    }
  }

  /**
   * @return useSQL92syntax_setByUser
   */
  public boolean isUseSQL92syntax_setByUser() {
    return useSQL92syntaxSetByUser;
  }

  /**
   * @return a copy of this object
   */
  @Override
  public Object clone() {
    try {
      // Object.clone copies every field, lock flags and quiet included; since all fields are
      // booleans or Strings, the copy shares no mutable state with this instance.
      return super.clone();
    } catch( CloneNotSupportedException e ) {
      // should not appear
      return this;
    }
  }

  /**
   * @param quiet
   */
  public void setQuiet( boolean quiet ) {
    // Only silences the setters' debug output; quiet takes no part in equals or hashCode.
    this.quiet = quiet;
  }

}
