package com.inet.report;

import java.io.Serializable;

/**
 * The class collects some Database specifications.
 * 
 *
 */

public class DatabaseConfiguration implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1240970555557107271L;

    private boolean useEscapeEverything;

    /**
     * Each ...SetByUser flag records that the last accepted value came from the user. While it is
     * true, calls with setByUser false are ignored (see isBlockedBySetting).
     */
    private boolean useEscapeEverythingSetByUser;

    private String aliasToken;

    private boolean aliasTokenSetByUser;

    /**
     * The String used to quote SQL identifiers.
     */
    private String identifierQuoteString;

    private boolean identifierQuoteStringSetByUser;

    private boolean useSQL92syntax;

    private boolean useSQL92syntaxSetByUser;

    /**
     * Replaced on every accepted setUseSQL92syntax call, so a later call with setByConfiguration
     * false clears it.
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
     * Only suppresses debug output and is not compared in equals.
     */
    private boolean quiet;

    /**
     * Constructor. Initialises the quiet, escape and alias token fields. Default values are set with
     * DatabaseConfiguration.getDefault().
     */
    public DatabaseConfiguration()
    {
        // Leaves the SQL92, parenthesis, WHERE and ORDER BY flags false; getDefault sets them
        // true.
        quiet = false;
        useEscapeEverything = false;
        useEscapeEverythingSetByUser = false;
        aliasToken = " ";
        aliasTokenSetByUser = false;
    }

    /**
     * Returns DatabaseConfiguration with default values. <br>
     * Default values are: <br>
     * <ul>
     * <li>UseSQL92syntax = true</li>
     * <li>UseParenthesiseForJoin = true</li>
     * <li>UseEscapEverything = false</li>
     * <li>UseWhereClause = true</li>
     * <li>UseOrderBy = true</li>
     * <li>UseQuoteLowerCase = false</li>
     * <li>AliasToken = " "</li>
     * </ul>
     *
     * @return DatabaseConfiguratation with default values.
     */
    public static DatabaseConfiguration getDefault()
    {
        DatabaseConfiguration dc = new DatabaseConfiguration();
        // Values set here count as not set by the user, so any later setter call may replace them.
        dc.useSQL92syntax = true;
        dc.useParenthesiseForJoin = true;
        dc.useEscapeEverything = false;
        dc.useWhereClause = true;
        dc.useOrderBy = true;
        dc.useQuoteLowerCase = false;
        dc.aliasToken = " ";
        return dc;
    }

    /*
     * @see Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj )
    {
        // Compares values only, not the SetByUser, setByConfiguration or quiet flags. Two null
        // identifierQuoteStrings count as equal.
        if( !( obj instanceof DatabaseConfiguration ) )
        {
            return false;
        }
        DatabaseConfiguration dc = (DatabaseConfiguration)obj;
        return useSQL92syntax == dc.useSQL92syntax && useParenthesiseForJoin == dc.useParenthesiseForJoin
                && useEscapeEverything == dc.useEscapeEverything && useWhereClause == dc.useWhereClause
                && useOrderBy == dc.useOrderBy && useQuoteLowerCase == dc.useQuoteLowerCase && aliasToken != null
                && aliasToken.equals( dc.aliasToken )
                && ( identifierQuoteString == null && dc.identifierQuoteString == null || identifierQuoteString != null
                        && identifierQuoteString.equals( dc.identifierQuoteString ) );
    }

    public int hashCode()
    {
        int h = ( useSQL92syntax ? 1 : 0 ) | ( useParenthesiseForJoin ? 2 : 0 ) | ( useEscapeEverything ? 4 : 0 ) | ( useWhereClause ? 8 : 0 )
                | ( useOrderBy ? 16 : 0 ) | ( useQuoteLowerCase ? 32 : 0 );
        h = 31 * h + ( aliasToken == null ? 0 : aliasToken.hashCode() );
        h = 31 * h + ( identifierQuoteString == null ? 0 : identifierQuoteString.hashCode() );
        return h;
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer( 200 );
        sb.append( "supportsSQL92syntax = " ).append( useSQL92syntax ).append( '\n' );
        sb.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
        sb.append( "supportsWhere = " ).append( useWhereClause ).append( '\n' );
        sb.append( "supportsOrderBy = " ).append( useOrderBy ).append( '\n' );
        sb.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
        sb.append( "quoteLowerCase = " ).append( useQuoteLowerCase ).append( '\n' );
        sb.append( "alias = " ).append( aliasToken ).append( '\n' );
        sb.append( "identifierQuoteString = " ).append( identifierQuoteString ).append( '\n' );
        return sb.toString();
    }

    /**
     * If the flag currValue is <b>TRUE</b> and the flag newValue <b>FALSE</b> it returns <b>TRUE</b>. Otherwise
     * <b>FALSE</b>
     *
     * @param currValue whether the current value was set by the user
     * @param newValue whether the new value is set by the user
     * @return true, if a value set by the user would be overwritten by a value not set by the user.
     */
    private static boolean isBlockedBySetting( boolean currValue, boolean newValue )
    {
        // (user, non-user) is blocked. (user, user), (non-user, user) and (non-user, non-user) all
        // apply, so a user value can only be replaced by another user value.
        return !newValue && currValue;
    }

    /**
     * Return if SQL-Expression are to be quoted.
     *
     * @return Usually <code>false</code>.
     * @see #setUseEscapeEverything
     */
    public boolean isUseEscapeEverything()
    {
        return useEscapeEverything;
    }

    /**
     * Set if SQL-Expressions will be escaped.<br>
     *
     * @param useEscapeEverything True is escape every element.
     * @param setByUser true if the value is set by the user
     */
    public void setUseEscapeEverything( boolean useEscapeEverything, boolean setByUser )
    {
        if( isBlockedBySetting( useEscapeEverythingSetByUser, setByUser ) )
        {
            return;
        }
        this.useEscapeEverything = useEscapeEverything;
        useEscapeEverythingSetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setUseEscapeEverything " + useEscapeEverything + " " + setByUser );
        }

    }

    /**
     * Returns whether the ORDER BY clause is used.
     *
     * @return True if this Database share the SQL 92 syntax for the Order By clause.
     */
    public boolean isUseOrderBy()
    {
        return useOrderBy;
    }

    /**
     * Usually true
     *
     * @param useOrderBy true if the ORDER BY clause is used
     * @param setByUser true if the value is set by the user
     */
    public void setUseOrderBy( boolean useOrderBy, boolean setByUser )
    {
        if( isBlockedBySetting( useOrderBySetByUser, setByUser ) )
        {
            return;
        }
        this.useOrderBy = useOrderBy;
        useOrderBySetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setUseOrderBy " + useOrderBy + " " + setByUser );
        }
    }

    /**
     * Returns whether joins are put in parentheses.
     *
     * @return True if parentheses are used for joins
     */
    public boolean isUseParenthesiseForJoin()
    {
        return useParenthesiseForJoin;
    }

    /**
     * Set this value depends to the used Database. If you are unknown don't set it.
     *
     * @param useParenthesiseForJoin true if parentheses are used for joins
     * @param setByUser true if the value is set by the user
     */
    public void setUseParenthesiseForJoin( boolean useParenthesiseForJoin, boolean setByUser )
    {
        if( isBlockedBySetting( useParenthesiseForJoinSetByUser, setByUser ) )
        {
            return;
        }
        this.useParenthesiseForJoin = useParenthesiseForJoin;
        useParenthesiseForJoinSetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setUseParenthesiseForJoin " + useParenthesiseForJoin + " " + setByUser );
        }
    }

    /**
     * Returns whether table and column names are quoted in lower case.
     *
     * @return True if table and column names are to be quoted in lower case
     */
    public boolean isUseQuoteLowerCase()
    {
        return useQuoteLowerCase;
    }

    /**
     * Sets whether table and column names are quoted in lower case.
     *
     * @param useQuoteLowerCase true if table and column names are to be quoted in lower case
     * @param setByUser true if the value is set by the user
     */
    public void setUseQuoteLowerCase( boolean useQuoteLowerCase, boolean setByUser )
    {
        if( isBlockedBySetting( useQuoteLowerCaseSetByUser, setByUser ) )
        {
            return;
        }
        this.useQuoteLowerCase = useQuoteLowerCase;
        useQuoteLowerCaseSetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setUseQuoteLowerCase " + useQuoteLowerCase + " " + setByUser );
        }
    }

    /**
     * Check whether the Database class support SQL92 syntax for joins
     *
     * @return <code>true</code> if the Datasource support SQL92 joins.
     */
    public boolean isUseSQL92syntax()
    {
        return useSQL92syntax;
    }

    /**
     * Sets the state of the SQL92-Support. If true the SQL building is the SQL-92 standard.
     *
     * @param useSQL92syntax true if the SQL-92 syntax is used
     * @param setByConfiguration true if the value is set via configuration
     * @param setByUser true if the value is set by the user
     */
    public void setUseSQL92syntax( boolean useSQL92syntax, boolean setByConfiguration, boolean setByUser )
    {
        // A blocked call changes nothing, including the setByConfiguration flag.
        if( isBlockedBySetting( useSQL92syntaxSetByUser, setByUser ) )
        {
            return;
        }
        this.useSQL92syntax = useSQL92syntax;
        useSQL92syntaxSetByConfiguration = setByConfiguration;
        useSQL92syntaxSetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setUseSQL92syntax " + useSQL92syntax + " " + setByConfiguration
                    + " " + setByUser );
        }
    }

    /**
     * Checks the useSQL92syntaxSetByConfiguration flag.
     *
     * @return <code>true</code>, if the Value was set via Configuration. <code>false</code> otherwise
     */
    public boolean isUseSQL92syntax_setByConfiguration()
    {
        return useSQL92syntaxSetByConfiguration;
    }

    /**
     * The WHERE clause of an SQL query.
     *
     * @return true if this database support the WHERE clause in the SQL92 syntax.
     */
    public boolean isUseWhereClause()
    {
        return useWhereClause;
    }

    /**
     * set the WHERE cause state.
     *
     * @param useWhereClause true if the WHERE clause is used
     * @param setByUser true if the value is set by the user
     */
    public void setUseWhereClause( boolean useWhereClause, boolean setByUser )
    {
        if( isBlockedBySetting( useWhereClauseSetByUser, setByUser ) )
        {
            return;
        }
        this.useWhereClause = useWhereClause;
        useWhereClauseSetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setUseWhereClause " + useWhereClause + " " + setByUser );
        }
    }

    /**
     * Returns the String used to quote SQL identifiers.
     *
     * @return Quoting character.
     */
    public String getIdentifierQuoteString()
    {
        return identifierQuoteString;
    }

    /**
     * Sets the String used to quote SQL identifiers.
     *
     * @param identifierQuoteString Quoting character.
     * @param setByUser true if the value is set by the user
     */
    public void setIdentifierQuoteString( String identifierQuoteString, boolean setByUser )
    {
        if( isBlockedBySetting( identifierQuoteStringSetByUser, setByUser ) )
        {
            return;
        }
        this.identifierQuoteString = identifierQuoteString;
        identifierQuoteStringSetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setIdentifierQuoteString " + identifierQuoteString + " " + setByUser );
        }
    }

    /**
     * Get the aliasToken of the Datasource
     *
     * @return the alias token
     */
    public String getAliasToken()
    {
        return aliasToken;
    }

    /**
     * Sets the alias token of the Datasource.
     *
     * @param aliasToken the alias token
     * @param setByUser true if the value is set by the user
     */
    public void setAliasToken( String aliasToken, boolean setByUser )
    {
        if( isBlockedBySetting( aliasTokenSetByUser, setByUser ) )
        {
            return;
        }
        this.aliasToken = aliasToken;
        aliasTokenSetByUser = setByUser;
        if( !quiet && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DatabaseConfiguration]setAliasToken " + aliasToken + " " + setByUser );
        }
    }

    /**
     * Checks the useSQL92syntaxSetByUser flag.
     *
     * @return <code>true</code>, if the Value was set setByUser. <code>false</code> otherwise
     */
    public boolean isUseSQL92syntax_setByUser()
    {
        return useSQL92syntaxSetByUser;
    }

    /*
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        try
        {
            // A shallow copy is independent because all fields are primitives or immutable
            // Strings. Since the class implements Cloneable the catch is not reached; it exists
            // only because the checked exception must be handled.
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            return this;
        }
    }

    /**
     * Do not print debug information
     *
     * @param quiet Don't print debug information, if <code>true</code>
     */
    public void setQuiet( boolean quiet )
    {
        this.quiet = quiet;
    }

}
