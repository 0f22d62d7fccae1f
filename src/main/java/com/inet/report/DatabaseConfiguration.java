package com.inet.report;

import java.io.Serializable;

/**
 * A DatabaseConfiguration object configures the SQL compatibility of the generated clauses, e.g. SQL92 syntax,
 * parenthesis for joins, WHERE and ORDER BY support, quoting and alias tokens.
 */
public class DatabaseConfiguration implements Serializable, Cloneable {

    private static final long serialVersionUID = 1240970555557107271L;

    /**
     * <p>
     * Do the DBMS support single-quotes to create strindgs? <BR/>
     * If it supports single-quotes, then the double-quotes <code>"</code> can be replaced with single quotes.<br/>
     * On the other hand this should'nt be a problem: with MS Access "" can be considered an 'empty string' but can be
     * considered an invalid identifier and needs to be changed to '' <br/>
     * Hence the default value should be <b>false</b>.
     * 
     */
    private boolean useEscapeEverything         = false;

    /**
     * Each *_setByUser flag protects its value: once set to true, only another user call can
     * change that setting.
     */
    private boolean useEscapeEverything_setByUser = false;

    private String  aliasToken                  = " ";

    private boolean aliasToken_setByUser        = false;

    /**
     * The identifierQuoteString.
     * <p>
     */
    private String  identifierQuoteString = null;
    private boolean identifierQuoteString_setByUser = false;

    /**
     * <p>
     * Do the DBMS accept the SQL 92 syntax ?
     * <p>
     */
    private boolean useSQL92syntax;
    private boolean useSQL92syntax_setByUser = false;
    /**
     * This flag is stored and returned as given, but it is not compared in equals.
     */
    private boolean useSQL92syntax_setByConfiguration = false;

    /**
     * Must be use parenthesis for JOIN clause?
     * <p>
     * This is only for DBMSs that supports SQL92 grammar for the JOIN clause but are not able to parse a
     * valid SQL92 syntax similar to (for example): <code>FROM((table1 LEFT OUTER JOIN tabler2 ON ...))</code> and
     * these parenthesis are needed.
     * </p>
     * 
     */
    private boolean useParenthesiseForJoin;
    private boolean useParenthesiseForJoin_setByUser = false;

    /**
     * <p>
     * Is <code>WHERE</code> clause supported?
     * <p>
     * <li>If it's <b>supported</b>, the recordsum will pass that <code>WHERE</code> clause to the jdbc driver.
     * <li>If it's <b>not supported</b>, these methods won't be passed.
     * <p>
     */
    private boolean useWhereClause;
    private boolean useWhereClause_setByUser = false;

    /**
     * <p>
     * Is <code>ORDER BY</code> clause supported?
     * <p>
     * <li>If it's <b>supported</b>, the recordsum will pass that <code>ORDER BY</code> clause to the jdbc driver.
     * <li>If it's <b>not supported</b>, these methods won't be passed.
     * <p>
     */
    private boolean useOrderBy;
    private boolean useOrderBy_setByUser = false;

    /**
     * <p>
     * Should column names be quoted when identifiers are lower case?
     * <p>
     */
    private boolean useQuoteLowerCase = false;
    private boolean useQuoteLowerCase_setByUser = false;

    private boolean quiet                        = false;

    /**
     * Creates the default configuration with
     * <li>AliasToken=" "
     * <li>EscapeEverything=false
     * <li>SQL92 syntax=true
     * <li>parenthesis for JOIN=true
     * <li>WHERE=true
     * <li>ORDER_BY=true
     * <li>QuoteLowerCase=false
     * 
     * @return the default configuration
     */
    public static DatabaseConfiguration getDefault() {
        DatabaseConfiguration conf = new DatabaseConfiguration();
        // A plain constructor leaves these booleans false. This factory turns them on, but it
        // marks none of them as set by the user.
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
     * <p>
     * Only with tests for equality:
     * <li>useSQL92syntax
     * <li>useParenthesiseForJoin
     * <li>IdentifierQuoteString
     * <li>useEscapeEverything
     * <li>useWhereClause
     * <li>useOrderBy
     * <li>useQuoteLowerCase
     * <li>aliasToken
     * <p>
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {

        // This is also false for null. The *_setByUser flags, useSQL92syntax_setByConfiguration
        // and quiet are not compared.
        if( o instanceof DatabaseConfiguration == false ) {
            return false;
        }
        DatabaseConfiguration conf = (DatabaseConfiguration)o;
        return (this.useSQL92syntax == conf.useSQL92syntax
                        && this.useParenthesiseForJoin == conf.useParenthesiseForJoin
                        && this.useEscapeEverything == conf.useEscapeEverything
                        && this.useWhereClause == conf.useWhereClause
                        && this.useOrderBy == conf.useOrderBy && this.useQuoteLowerCase == conf.useQuoteLowerCase
                        && aliasToken != null && aliasToken.equals( conf.aliasToken ) && ((identifierQuoteString == null && conf.identifierQuoteString == null) || (identifierQuoteString != null && identifierQuoteString
            .equals( conf.identifierQuoteString ))));
    }

    @Override
    public int hashCode() {
        int h = ( useSQL92syntax ? 1 : 0 ) | ( useParenthesiseForJoin ? 2 : 0 ) | ( useEscapeEverything ? 4 : 0 ) | ( useWhereClause ? 8 : 0 )
                | ( useOrderBy ? 16 : 0 ) | ( useQuoteLowerCase ? 32 : 0 );
        h = 31 * h + ( aliasToken == null ? 0 : aliasToken.hashCode() );
        h = 31 * h + ( identifierQuoteString == null ? 0 : identifierQuoteString.hashCode() );
        return h;
    }

    /**
     * @return A textual representation of the DatabaseConfiguration object.
     */
    @Override
    public String toString() {
        StringBuffer strbuff = new StringBuffer( 200 );

        strbuff.append( "supportsSQL92syntax = " ).append( this.useSQL92syntax ).append( '\n' );
        strbuff.append( "supportsParenthesiseInJoin = " ).append( this.useParenthesiseForJoin ).append( '\n' );
        strbuff.append( "supportsWhere = " ).append( this.useWhereClause ).append( '\n' );
        strbuff.append( "supportsOrderBy = " ).append( this.useOrderBy ).append( '\n' );
        strbuff.append( "supportsParenthesiseInJoin = " ).append( this.useParenthesiseForJoin ).append( '\n' );
        strbuff.append( "quoteLowerCase = " ).append( this.useQuoteLowerCase ).append( '\n' );
        strbuff.append( "alias = " ).append( this.aliasToken ).append( '\n' );
        strbuff.append( "identifierQuoteString = " ).append( this.identifierQuoteString ).append( '\n' );
        return strbuff.toString();
    }
    
    private static boolean ignoreValue(boolean useSQL92syntax_setByUserExists, boolean useSQL92syntax_setByUser) {
        // The value is rejected only when a user value is already stored and the new call does not
        // come from the user. User calls always apply, and any call applies while no user value
        // exists.
        return useSQL92syntax_setByUserExists && !useSQL92syntax_setByUser;
    }

    public boolean isUseEscapeEverything() {
        return useEscapeEverything;
    }

    public void setUseEscapeEverything( boolean useEscapeEverything, boolean useEscapeEverything_setByUser ) {
        // When the new value is accepted, the flag is replaced as well, so a user call can mark
        // the setting as user-owned.
        if (!ignoreValue( this.useEscapeEverything_setByUser, useEscapeEverything_setByUser)) {
            this.useEscapeEverything = useEscapeEverything;     
            this.useEscapeEverything_setByUser = useEscapeEverything_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setUseEscapeEverything "+useEscapeEverything+" "+useEscapeEverything_setByUser);
            }
        }
    }

    public boolean isUseOrderBy() {
        return useOrderBy;
    }

    /**
     * @param useOrderBy The useOrderBy to set.
     */
    public void setUseOrderBy( boolean useOrderBy, boolean useOrderBy_setByUser) {
        if (!ignoreValue( this.useOrderBy_setByUser, useOrderBy_setByUser)) {
            this.useOrderBy = useOrderBy;
            this.useOrderBy_setByUser = useOrderBy_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setUseOrderBy "+useOrderBy+" "+useOrderBy_setByUser);
            }
        }
    }

    public boolean isUseParenthesiseForJoin() {
        return useParenthesiseForJoin;
    }

    /**
     * @param useParenthesiseForJoin The parenthesiseForJoin to set.
     */
    public void setUseParenthesiseForJoin( boolean useParenthesiseForJoin, boolean useParenthesiseForJoin_setByUser ) {
        if (!ignoreValue( this.useParenthesiseForJoin_setByUser, useParenthesiseForJoin_setByUser)) {
            this.useParenthesiseForJoin = useParenthesiseForJoin;
            this.useParenthesiseForJoin_setByUser = useParenthesiseForJoin_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setUseParenthesiseForJoin "+useParenthesiseForJoin+" "+useParenthesiseForJoin_setByUser);
            }
        }
    }

    public boolean isUseQuoteLowerCase() {
        return useQuoteLowerCase;
    }

    /**
     * @param useQuoteLowerCase The quoteLowerCase to set.
     */
    public void setUseQuoteLowerCase( boolean useQuoteLowerCase, boolean useQuoteLowerCase_setByUser ) {
        if (!ignoreValue( this.useQuoteLowerCase_setByUser, useQuoteLowerCase_setByUser)) {
            this.useQuoteLowerCase = useQuoteLowerCase;
            this.useQuoteLowerCase_setByUser = useQuoteLowerCase_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setUseQuoteLowerCase "+useQuoteLowerCase+" "+useQuoteLowerCase_setByUser);
            }
        }
    }

    public boolean isUseSQL92syntax() {
        return useSQL92syntax;
    }

    public void setUseSQL92syntax( boolean useSQL92syntax, boolean useSQL92syntax_setByConfiguration, boolean useSQL92syntax_setByUser ) {
        if (!ignoreValue( this.useSQL92syntax_setByUser, useSQL92syntax_setByUser)) {
            this.useSQL92syntax = useSQL92syntax;
            // The configuration flag is overwritten on every accepted call, including user calls.
            this.useSQL92syntax_setByConfiguration = useSQL92syntax_setByConfiguration;
            this.useSQL92syntax_setByUser = useSQL92syntax_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setUseSQL92syntax "+useSQL92syntax+" "+useSQL92syntax_setByConfiguration+" "+useSQL92syntax_setByUser);
            }
        }
    }

    public boolean isUseSQL92syntax_setByConfiguration() {
        return useSQL92syntax_setByConfiguration;
    }

    public boolean isUseWhereClause() {
        return useWhereClause;
    }

    /**
     * @param useWhereClause The useWhereClause to set.
     */
    public void setUseWhereClause( boolean useWhereClause, boolean useWhereClause_setByUser ) {
        if (!ignoreValue( this.useWhereClause_setByUser, useWhereClause_setByUser)) {
            this.useWhereClause = useWhereClause;
            this.useWhereClause_setByUser = useWhereClause_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setUseWhereClause "+useWhereClause+" "+useWhereClause_setByUser);
            }
        }
    }

    public String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    public void setIdentifierQuoteString( String identifierQuoteString, boolean identifierQuoteString_setByUser ) {
        if (!ignoreValue( this.identifierQuoteString_setByUser, identifierQuoteString_setByUser)) {
            this.identifierQuoteString = identifierQuoteString;
            // A null quote string is accepted. equals treats two null strings as equal.
            this.identifierQuoteString_setByUser = identifierQuoteString_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setIdentifierQuoteString "+identifierQuoteString+" "+identifierQuoteString_setByUser);
            }
        }
    }

    public String getAliasToken() {
        return aliasToken;
    }

    public void setAliasToken(String aliasToken, boolean aliasToken_setByUser) {
        if (!ignoreValue( this.aliasToken_setByUser, aliasToken_setByUser)) {
            this.aliasToken = aliasToken;
            this.aliasToken_setByUser = aliasToken_setByUser;
            if( !quiet && BaseUtils.isDebug() ) {
                BaseUtils.debug("[DatabaseConfiguration]setAliasToken "+aliasToken+" "+aliasToken_setByUser);
            }
        }
    }

    public boolean isUseSQL92syntax_setByUser() {
        return useSQL92syntax_setByUser;
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        Object clone;
        try {
            // This is a shallow copy. All fields are primitives or Strings, so the clone does not
            // share mutable state.
            clone = super.clone();
        } catch( CloneNotSupportedException e ) {
            // This branch is not reached while the class implements Cloneable.
            clone = this;
        }
        return clone;
    }

    public void setQuiet( boolean quiet ) {
        // This only suppresses the debug output of the setters. Accepting and rejecting values is
        // unchanged.
        this.quiet = quiet;        
    }
}
