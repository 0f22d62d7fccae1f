package com.inet.report;

import java.io.Serializable;

/**
 * Holds the SQL dialect switches for one database. Every value except quiet has a SetByUser flag
 * that keeps a value set by the user from being replaced by later non-user calls.
 */
public class DatabaseConfiguration implements Serializable, Cloneable
{
    /** Whether or not to surround every column name.
     */
    private boolean useEscapeEverything = false;

    /** Whether useEscapeEverything was set explicitly by the user.
      */
    private boolean useEscapeEverythingSetByUser = false;

    /**
     * Starts as a single space, the same value getDefault assigns.
     */
    private String aliasToken = " ";

    private boolean aliasTokenSetByUser = false;

    /** The string used to surround column names etc.
     */
    private String identifierQuoteString;

    /** Whether identifierQuoteString was set explicitly by the user.
     */
    private boolean identifierQuoteStringSetByUser;

    /** This is true if SQL92 syntax is used.
     */
    private boolean useSQL92syntax;

    /** Whether useSQL92syntax was set explicitly by the user.
     */
    private boolean useSQL92syntaxSetByUser;

    /** Whether useSQL92syntax was set from a configuration file.
      */
    private boolean useSQL92syntaxSetByConfiguration;

    /** Whether or not to use parentheses for join statements.
     */
    private boolean useParenthesiseForJoin;

    /** Whether useParenthesiseForJoin was set explicitly by the user.
     */
    private boolean useParenthesiseForJoinSetByUser;

    /** Whether or not a WHERE clause is used.
     */
    private boolean useWhereClause;

    /** Whether useWhereClause was set explicitly by the user.
     */
    private boolean useWhereClauseSetByUser;

    /** Whether or not ORDER BY is used.
     */
    private boolean useOrderBy;

    /** Whether useOrderBy was set explicitly by the user.
     */
    private boolean useOrderBySetByUser;

    /** Whether or not to surround also lower case column names.
     */
    private boolean useQuoteLowerCase;

    /** Whether useQuoteLowerCase was set explicitly by the user.
     */
    private boolean useQuoteLowerCaseSetByUser;

    /** Do not output debug messages for updates in configuration!
     */
    private boolean quiet = false;


    /**
     * Assigns the fields directly instead of using the setters. No SetByUser flag is set, nothing
     * is logged and identifierQuoteString stays null.
     */
    public static DatabaseConfiguration getDefault()
    {
        DatabaseConfiguration d = new DatabaseConfiguration();
        d.useSQL92syntax = true;
        d.useParenthesiseForJoin = true;
        d.useEscapeEverything = false;
        d.useWhereClause = true;
        d.useOrderBy = true;
        d.useQuoteLowerCase = false;
        d.aliasToken  = " ";
        return d;
    }


    /**
     * Only the effective values are compared. The SetByUser flags, the configuration flag and
     * quiet are ignored, so configurations with different origins can be equal. Two null
     * identifierQuoteStrings count as equal.
     */
    public boolean equals(Object obj)
    {
        if( !(obj instanceof  DatabaseConfiguration)  ) return false;
        DatabaseConfiguration other = (DatabaseConfiguration)obj;
        return (this.useSQL92syntax == other.useSQL92syntax &&
                this.useParenthesiseForJoin == other.useParenthesiseForJoin &&
                this.useEscapeEverything == other.useEscapeEverything &&
                this.useWhereClause == other.useWhereClause &&
                this.useOrderBy == other.useOrderBy &&
                this.useQuoteLowerCase == other.useQuoteLowerCase &&
                this.aliasToken!= null && this.aliasToken.equals(other.aliasToken) &&
                ( (this.identifierQuoteString==null && other.identifierQuoteString==null) ||
                  (this.identifierQuoteString!=null && this.identifierQuoteString.equals(other.identifierQuoteString))  )

           );
    }

    public int hashCode()
    {
        int h = ( useSQL92syntax ? 1 : 0 ) | ( useParenthesiseForJoin ? 2 : 0 ) | ( useEscapeEverything ? 4 : 0 ) | ( useWhereClause ? 8 : 0 )
                | ( useOrderBy ? 16 : 0 ) | ( useQuoteLowerCase ? 32 : 0 );
        h = 31 * h + ( aliasToken == null ? 0 : aliasToken.hashCode() );
        h = 31 * h + ( identifierQuoteString == null ? 0 : identifierQuoteString.hashCode() );
        return h;
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer(200);
        sb.append("supportsSQL92syntax = ").append(this.useSQL92syntax).append('\n');
        sb.append("supportsParenthesiseInJoin = ").append(this.useParenthesiseForJoin).append('\n');
        sb.append("supportsWhere = ").append(this.useWhereClause).append('\n');
        sb.append("supportsOrderBy = ").append(this.useOrderBy).append('\n');
        sb.append("supportsParenthesiseInJoin = ").append(this.useParenthesiseForJoin).append('\n');
        sb.append("quoteLowerCase = ").append(this.useQuoteLowerCase).append('\n');
        sb.append("alias = ").append(this.aliasToken).append('\n');
        sb.append("identifierQuoteString = ").append(this.identifierQuoteString).append('\n');
        return sb.toString();
    }

    /**
     * Callers pass the stored SetByUser flag as variable and the new call's flag as setByUser. An
     * update is skipped only when a user value is already in place and the new call is not from
     * the user. A user call always goes through, and so does any call while no user value is
     * stored.
     */
    static private boolean isUpdateSkipped(boolean variable, boolean setByUser)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        return ( !setByUser && variable );
    }


    public boolean isUseEscapeEverything()
    {
        return useEscapeEverything;
    }

    /**
     * The setters below all follow this pattern: check isUpdateSkipped, store the value and its
     * SetByUser flag, then log.
     */
    public void setUseEscapeEverything(boolean useEscapeEverything, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped(this.useEscapeEverythingSetByUser, set_by_user) ) return;

        this.useEscapeEverything = useEscapeEverything;
        // Once this flag is true it never returns to false, because every later accepted call also
        // passes true.
        this.useEscapeEverythingSetByUser = set_by_user;

        // quiet only silences this log line. The update itself happens either way.
        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setUseEscapeEverything " + useEscapeEverything + " " + set_by_user);
        }
    }


    public boolean isUseOrderBy()
    {
        return useOrderBy;
    }

    public void setUseOrderBy(boolean useOrderBy, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped(this.useOrderBySetByUser, set_by_user) ) return;

        this.useOrderBy = useOrderBy;
        this.useOrderBySetByUser = set_by_user;

        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setUseOrderBy " + useOrderBy + " " + set_by_user);
        }
    }


    public boolean isUseParenthesiseForJoin()
    {
        return useParenthesiseForJoin;
    }

    public void setUseParenthesiseForJoin(boolean useParenthesiseForJoin, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped(this.useParenthesiseForJoinSetByUser, set_by_user) ) return;

        this.useParenthesiseForJoin = useParenthesiseForJoin;
        this.useParenthesiseForJoinSetByUser = set_by_user;

        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setUseParenthesiseForJoin " + useParenthesiseForJoin + " " + set_by_user);
        }
    }


    public boolean isUseQuoteLowerCase()
    {
        return useQuoteLowerCase;
    }

    public void setUseQuoteLowerCase(boolean useQuoteLowerCase, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped(this.useQuoteLowerCaseSetByUser, set_by_user) ) return;

        this.useQuoteLowerCase = useQuoteLowerCase;
        this.useQuoteLowerCaseSetByUser = set_by_user;

        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setUseQuoteLowerCase " + useQuoteLowerCase + " " + set_by_user);
        }
    }


    public boolean isUseSQL92syntax()
    {
        return useSQL92syntax;
    }

    /**
     * setByConfigFile plays no part in the skip check.
     */
    public void setUseSQL92syntax(boolean useSQL92syntax, boolean setByConfigFile, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped(this.useSQL92syntaxSetByUser, set_by_user)) return;

        this. useSQL92syntax = useSQL92syntax;
        // This flag is overwritten on every accepted call, so a later call that is not from a
        // configuration file clears it.
        this.useSQL92syntaxSetByConfiguration = setByConfigFile;
        this.useSQL92syntaxSetByUser = set_by_user;

        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setUseSQL92syntax " + useSQL92syntax + " " + setByConfigFile + " " + set_by_user);
        }
    }

    public boolean isUseSQL92syntax_setByConfiguration()
    {
        return useSQL92syntaxSetByConfiguration;
    }

    public boolean isUseWhereClause()
    {
        return useWhereClause;
    }

    public void setUseWhereClause(boolean useWhereClause, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped(this.useWhereClauseSetByUser, set_by_user) ) return;

        this.useWhereClause = useWhereClause;
        this.useWhereClauseSetByUser = set_by_user;

        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setUseWhereClause " + useWhereClause + " " + set_by_user);
        }
    }

    public String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    /**
     * A null quote string is accepted and stored.
     */
    public void setIdentifierQuoteString(String identifierQuoteString, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped(this.identifierQuoteStringSetByUser, set_by_user)) return;

        this.identifierQuoteString = identifierQuoteString;
        this.identifierQuoteStringSetByUser = set_by_user;

        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setIdentifierQuoteString " + identifierQuoteString + " " + set_by_user);
        }
    }

    public String getAliasToken()
    {
        return aliasToken;
    }

    public void setAliasToken(String aliasToken, boolean set_by_user)
    {
        // Only do the update if
        // the setVariable is explicitly set by user, or the variable is false
        if( isUpdateSkipped( this.aliasTokenSetByUser, set_by_user ) ) return;

        this.aliasToken = aliasToken;
        this.aliasTokenSetByUser = set_by_user;

        if( !quiet && BaseUtils.isDebugEnabled())
        {
            BaseUtils.logDebug("[DatabaseConfiguration]setAliasToken " + aliasToken + " " + set_by_user);
        }
    }

    public boolean isUseSQL92syntax_setByUser()
    {
        return useSQL92syntaxSetByUser;
    }


    /**
     * Object.clone makes a shallow copy. All fields are primitives or Strings, so the copy shares
     * no mutable state with this instance.
     */
    public Object clone() throws CloneNotSupportedException
    {        
        return super.clone();
    }


    /**
     * Affects only the debug logging in the setters.
     */
    public void setQuiet(boolean quiet)
    {
        this.quiet = quiet;
    }
}
