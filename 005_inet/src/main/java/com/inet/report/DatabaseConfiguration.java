package com.inet.report;

import java.io.Serializable;

/**
 * This class is a container for the runtime configuration of a Database connection.
 */
public class DatabaseConfiguration implements Serializable, Cloneable
{

    private boolean useEscapeEverything = false;

    /**
     * Each Override flag records that its value was set with override=true, which blocks later
     * changes made without override.
     */
    private boolean useEscapeEverythingOverride = false;

    /**
     * Defaults to a single space, so aliases are written as "expr alias".
     */
    private String aliasToken = " ";

    private boolean aliasTokenOverride = false;

    private String identifierQuoteString;

    private boolean identifierQuoteStringOverride;

    private boolean useSQL92syntax;

    private boolean useSQL92syntaxOverride;

    private boolean useSQL92extra;

    private boolean useParenthesiseForJoin;

    private boolean useParenthesiseForJoinOverride;

    private boolean useWhereClause;

    private boolean useWhereClauseOverride;

    private boolean useOrderBy;

    private boolean useOrderByOverride;

    private boolean useQuoteLowerCase;

    private boolean useQuoteLowerCaseOverride;

    /**
     * This flag only silences the debug output of the setters; it is not part of equals.
     */
    private boolean debugSuppressed = false;

    /**
     * Creates a default database configuration instance.
     *
     * @return a new default configuration
     */
    public static DatabaseConfiguration createDefault()
    {
        DatabaseConfiguration config = new DatabaseConfiguration();
        // Values not set here, such as identifierQuoteString and the override flags, keep their
        // Java defaults of null or false.
        config.useSQL92syntax = true;
        config.useParenthesiseForJoin = true;
        config.useEscapeEverything = false;
        config.useWhereClause = true;
        config.useOrderBy = true;
        config.useQuoteLowerCase = false;
        config.aliasToken = " ";
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof DatabaseConfiguration ) )
        {
            return false;
        }
        DatabaseConfiguration config = ( DatabaseConfiguration )o;
        // Override flags, useSQL92extra and debugSuppressed are not compared. A null aliasToken
        // makes the result false even when compared with itself.
        return useSQL92syntax == config.useSQL92syntax && useParenthesiseForJoin == config.useParenthesiseForJoin
            && useEscapeEverything == config.useEscapeEverything && useWhereClause == config.useWhereClause
            && useOrderBy == config.useOrderBy && useQuoteLowerCase == config.useQuoteLowerCase
            && aliasToken != null && aliasToken.equals( config.aliasToken )
            && ( identifierQuoteString == null && config.identifierQuoteString == null
                || identifierQuoteString != null && identifierQuoteString
                    .equals( config.identifierQuoteString ) );
    }

    @Override
    public int hashCode()
    {
        int h = ( useSQL92syntax ? 1 : 0 ) | ( useParenthesiseForJoin ? 2 : 0 ) | ( useEscapeEverything ? 4 : 0 ) | ( useWhereClause ? 8 : 0 )
                | ( useOrderBy ? 16 : 0 ) | ( useQuoteLowerCase ? 32 : 0 );
        h = 31 * h + ( aliasToken == null ? 0 : aliasToken.hashCode() );
        h = 31 * h + ( identifierQuoteString == null ? 0 : identifierQuoteString.hashCode() );
        return h;
    }

    /**
     * {@inheritDoc} Returns the content of the configuration as a string.
     */
    @Override
    public String toString()
    {
        StringBuffer out = new StringBuffer( 200 );
        out.append( "supportsSQL92syntax = " ).append( useSQL92syntax ).append( '\n' );
        out.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
        out.append( "supportsWhere = " ).append( useWhereClause ).append( '\n' );
        out.append( "supportsOrderBy = " ).append( useOrderBy ).append( '\n' );
        // This line repeats the parenthesise entry; useEscapeEverything is not printed.
        out.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
        out.append( "quoteLowerCase = " ).append( useQuoteLowerCase ).append( '\n' );
        out.append( "alias = " ).append( aliasToken ).append( '\n' );
        out.append( "identifierQuoteString = " ).append( identifierQuoteString ).append( '\n' );
        return out.toString();
    }

    /**
     * Overridden values may only be changed by another overriding call.
     *
     * @param originalVal the current override flag
     * @param overriddenVal the override flag of the new call
     * @return true if the change is blocked by an earlier override
     */
    private static boolean isChangeAllowed( boolean originalVal, boolean overriddenVal )
    {
        // Returns true when the change is blocked: a value set with override can be changed only
        // by a later call that also passes override.
        return !overriddenVal && originalVal;
    }

    /**
     * Defines if all tablenames and columnnames should be escaped in sql
     *
     * @return true if all names should be escaped
     */
    public boolean isUseEscapeEverything()
    {
        return useEscapeEverything;
    }

    /**
     * Sets the escape everything flag.
     *
     * @param value true if all names should be escaped
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setUseEscapeEverything( boolean value, boolean override )
    {
        // Worked case: after (true, override=true), a call (false, false) is ignored, while
        // (false, true) is applied.
        if( !isChangeAllowed( useEscapeEverythingOverride, override ) )
        {
            this.useEscapeEverything = value;
            this.useEscapeEverythingOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setUseEscapeEverything " + value + " " + override );
            }
        }
    }

    /**
     * Defines if the configuration should generate order by if escpecially required.
     *
     * @return usage of order by
     */
    public boolean isUseOrderBy()
    {
        return useOrderBy;
    }

    /**
     * Sets the order by flag
     *
     * @param value true if order by should be generated if possible at all
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setUseOrderBy( boolean value, boolean override )
    {
        if( !isChangeAllowed( useOrderByOverride, override ) )
        {
            this.useOrderBy = value;
            this.useOrderByOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setUseOrderBy " + value + " " + override );
            }
        }
    }

    /**
     * Defines if in the join part the parenthesise should used for a second (and more) join.
     *
     * @return <code>true</code> if parenthesise should be used
     */
    public boolean isUseParenthesiseForJoin()
    {
        return useParenthesiseForJoin;
    }

    /**
     * Sets the flag for parenthesise in join
     *
     * @param value flag to be set
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setUseParenthesiseForJoin( boolean value, boolean override )
    {
        if( !isChangeAllowed( useParenthesiseForJoinOverride, override ) )
        {
            this.useParenthesiseForJoin = value;
            this.useParenthesiseForJoinOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setUseParenthesiseForJoin " + value + " " + override );
            }
        }
    }

    /**
     * Defines if lower case are allowed to be quoted or should be written as upper case only. Default should
     * be <code>false</code>.
     *
     * @return <code>true</code> the given lower cases should be quoted to be allowed
     */
    public boolean isUseQuoteLowerCase()
    {
        return useQuoteLowerCase;
    }

    /**
     * Sets the flag for quoteLowerCase
     *
     * @param value flag to be set
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setUseQuoteLowerCase( boolean value, boolean override )
    {
        if( !isChangeAllowed( useQuoteLowerCaseOverride, override ) )
        {
            this.useQuoteLowerCase = value;
            this.useQuoteLowerCaseOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setUseQuoteLowerCase " + value + " " + override );
            }
        }
    }

    /**
     * Defines if basic SQL-92 syntax should used instead of application specific
     *
     * @return syntaxhandling
     */
    public boolean isUseSQL92syntax()
    {
        return useSQL92syntax;
    }

    /**
     * Sets the flag for useSQL92syntax
     *
     * @param value flag 1 to set
     * @param iso flag 2 to set
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setUseSQL92syntax( boolean value, boolean iso, boolean override )
    {
        if( !isChangeAllowed( useSQL92syntaxOverride, override ) )
        {
            this.useSQL92syntax = value;
            // The iso flag is stored together with the value and shares the same override flag.
            this.useSQL92extra = iso;
            this.useSQL92syntaxOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setUseSQL92syntax " + value + " " + iso + " " + override );
            }
        }
    }

    /**
     * Indicates whether a where clause is required.
     *
     * @return <code>true</code> if a where clause is supported
     */
    public boolean isUseWhereClause()
    {
        return useWhereClause;
    }

    /**
     * @param value flag to set
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setUseWhereClause( boolean value, boolean override )
    {
        if( !isChangeAllowed( useWhereClauseOverride, override ) )
        {
            this.useWhereClause = value;
            this.useWhereClauseOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setUseWhereClause " + value + " " + override );
            }
        }
    }

    /**
     * Gets the string what character is used to quote table and column names.
     *
     * @return QuoteString of default configuration
     */
    public String getIdentifierQuoteString()
    {
        return identifierQuoteString;
    }

    /**
     * @param value string to set
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setIdentifierQuoteString( String value, boolean override )
    {
        if( !isChangeAllowed( identifierQuoteStringOverride, override ) )
        {
            this.identifierQuoteString = value;
            this.identifierQuoteStringOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setIdentifierQuoteString " + value + " " + override );
            }
        }
    }

    /**
     * Getter for the alias token.
     *
     * @return the alias token
     */
    public String getAliasToken()
    {
        return aliasToken;
    }

    /**
     * Sets the alias token.
     *
     * @param value token to set
     * @param override if {@code true} the override values can not changed from custompgs
     */
    public void setAliasToken( String value, boolean override )
    {
        if( !isChangeAllowed( aliasTokenOverride, override ) )
        {
            this.aliasToken = value;
            this.aliasTokenOverride = override;
            if( !debugSuppressed && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DatabaseConfiguration]setAliasToken " + value + " " + override );
            }
        }
    }

    /**
     * Fast direct copy of base configuration.
     *
     * @return copy of a configurationsource
     */
    @Override
    public Object clone()
    {
        try
        {
            // This is a shallow copy; the String fields are immutable, so sharing them is
            // harmless.
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // Cannot happen because the class implements Cloneable; if it did, the same instance
            // would be returned and not a copy.
            return this;
        }
    }

    /**
     * When no Debug-Messages should be printed into the Console,this must be set to true.
     *
     * @param debugSuppressed
     */
    public void setDebugSuppressed( boolean debugSuppressed )
    {
        this.debugSuppressed = debugSuppressed;
    }
}
