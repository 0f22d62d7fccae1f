package com.inet.report;

import java.io.Serializable;

/**
 * Represent the configuration for a database. With this configuration the
 * dialect can be controlled.
 * 
 */
public class DatabaseConfiguration implements Serializable, Cloneable {
    /**
     * Each setting has a lock flag. A setter call with system true locks the setting; after that,
     * only calls with system true can change it.
     */
    private boolean useEscapeEverything = false;
    private boolean escapeEverythingLocked = false;
    /**
     * Written between a table or expression and its alias; the default is a single space.
     */
    private String  aliasToken          = " ";
    private boolean aliasTokenLocked    = false;
    private String  identifierQuoteString;
    private boolean identifierQuoteStringLocked;

    private boolean useSQL92syntax;
    private boolean useSQL92syntaxSetByUser;
    private boolean useSQL92syntaxSetByConfiguration;
    private boolean useParenthesiseForJoin;
    private boolean useParenthesiseForJoinLocked;
    private boolean useWhereClause;
    private boolean useWhereClauseLocked;
    private boolean useOrderBy;
    private boolean useOrderByLocked;
    private boolean useQuoteLowerCase;
    private boolean useQuoteLowerCaseLocked;

    /**
     * An object with the default configuration. @return the default
     */
    public static DatabaseConfiguration getDefault() {
        // Fields are set directly, bypassing the setters, so nothing is locked and nothing is
        // logged. A plain constructor instead leaves every boolean false and the quote string
        // null. The default also keeps the quote string null.
        DatabaseConfiguration cfg = new DatabaseConfiguration();
        cfg.useSQL92syntax = true;
        cfg.useParenthesiseForJoin = true;
        cfg.useEscapeEverything = false;
        cfg.useWhereClause = true;
        cfg.useOrderBy = true;
        cfg.useQuoteLowerCase = false;
        cfg.aliasToken = " ";
        return cfg;
    }

    @Override
    public boolean equals( Object o ) {
        // Only the six boolean settings, aliasToken and identifierQuoteString are compared. The
        // lock flags and the SQL 92 origin flags are ignored.
        if( !( o instanceof DatabaseConfiguration ) ) {
            return false;
        }
        DatabaseConfiguration db = (DatabaseConfiguration)o;
        // first check primitives
        if( this.useSQL92syntax != db.useSQL92syntax || this.useParenthesiseForJoin != db.useParenthesiseForJoin || this.useEscapeEverything != db.useEscapeEverything || this.useWhereClause != db.useWhereClause
                || this.useOrderBy != db.useOrderBy || this.useQuoteLowerCase != db.useQuoteLowerCase ) {
            return false;
        }
        // and now the other
        if( aliasToken == null || !aliasToken.equals( db.aliasToken ) ) {
            return false;
        }
        // Two null quote strings count as equal; null against non-null does not.
        if( identifierQuoteString != null || db.identifierQuoteString != null ) {
            if( identifierQuoteString == null ) {
                return false;
            }
            if( !identifierQuoteString.equals( db.identifierQuoteString ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = ( useSQL92syntax ? 1 : 0 ) | ( useParenthesiseForJoin ? 2 : 0 ) | ( useEscapeEverything ? 4 : 0 ) | ( useWhereClause ? 8 : 0 )
                | ( useOrderBy ? 16 : 0 ) | ( useQuoteLowerCase ? 32 : 0 );
        h = 31 * h + ( aliasToken == null ? 0 : aliasToken.hashCode() );
        h = 31 * h + ( identifierQuoteString == null ? 0 : identifierQuoteString.hashCode() );
        return h;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer( 200 );
        str.append( "supportsSQL92syntax = " ).append( useSQL92syntax ).append( '\n' );
        str.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
        str.append( "supportsWhere = " ).append( useWhereClause ).append( '\n' );
        str.append( "supportsOrderBy = " ).append( useOrderBy ).append( '\n' );
        str.append( "supportsParenthesiseInJoin = " ).append( useParenthesiseForJoin ).append( '\n' );
        str.append( "quoteLowerCase = " ).append( useQuoteLowerCase ).append( '\n' );
        str.append( "alias = " ).append( aliasToken ).append( '\n' );
        str.append( "identifierQuoteString = " ).append( identifierQuoteString ).append( '\n' );
        return str.toString();
    }

    /**
     * A change is blocked only when the setting is locked and this call would not lock it. Locked
     * with system false: the call is ignored. Locked with system true: the value is applied and
     * stays locked. Unlocked: the value is always applied.
     */
    private static boolean isChangeBlocked( boolean wasLocked, boolean locked ) {
        if( !locked && wasLocked ) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether escaping is used for everything. Default value is <code>false</code>.
     * 
     * @return if true, a escape sequence is used for all parts of the SQL
     *         statement. False, if only parts should have a escape sequence.
     */
    public boolean isUseEscapeEverything() {
        return this.useEscapeEverything;
    }

    /**
     * This method set new settings if the old settings are not locked.
     * 
     * @param useEscapeEverything The new value to set
     * @param system Lock the settings, make immutable
     */
    public void setUseEscapeEverything( boolean useEscapeEverything, boolean system ) {
        if( !isChangeBlocked( escapeEverythingLocked, system ) ) {
            this.useEscapeEverything = useEscapeEverything;
            escapeEverythingLocked = system;
            // The debug message is built only when detail logging is on.
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setUseEscapeEverything " ).append( useEscapeEverything ).append( " " ).append( system ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns if the <code>ORDER BY</code> clause should be used.
     * 
     * @return if the order should be used.
     */
    public boolean isUseOrderBy() {
        return useOrderBy;
    }

    /**
     * This method set new settings if the old settings are not locked.
     * <code>ORDER BY</code> clause should be used by default.
     * 
     * @param useOrderBy the new value to set.
     * @param system Lock the settings, make immutable.
     */
    public void setUseOrderBy( boolean useOrderBy, boolean system ) {
        if( !isChangeBlocked( useOrderByLocked, system ) ) {
            this.useOrderBy = useOrderBy;
            useOrderByLocked = system;
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setUseOrderBy " ).append( useOrderBy ).append( " " ).append( system ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Use default if parenthesis should be used for a join.
     * Parenthesis should be used by default.
     * 
     * @return if parenthesis should be used.
     */
    public boolean isUseParenthesiseForJoin() {
        return useParenthesiseForJoin;
    }

    /**
     * This method set new settings if the old settings are not locked.
     * Parenthesis should be used by default.
     * 
     * @param useParenthesiseForJoin Use by default if parenthesis should be
     *            set.
     * @param system Lock the settings, make immutable.
     */
    public void setUseParenthesiseForJoin( boolean useParenthesiseForJoin, boolean system ) {
        if( !isChangeBlocked( useParenthesiseForJoinLocked, system ) ) {
            this.useParenthesiseForJoin = useParenthesiseForJoin;
            useParenthesiseForJoinLocked = system;
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setUseParenthesiseForJoin " ).append( useParenthesiseForJoin ).append( " " ).append( system ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Use default if names should set in lower case.
     * 
     * @return true if lower case should be used.
     */
    public boolean isUseQuoteLowerCase() {
        return useQuoteLowerCase;
    }

    /**
     * This method set new settings if the old settings are not locked.
     * 
     * @param useQuoteLowerCase Use default if names should set in lower case.
     * @param system Lock the settings, make immutable.
     */
    public void setUseQuoteLowerCase( boolean useQuoteLowerCase, boolean system ) {
        if( !isChangeBlocked( useQuoteLowerCaseLocked, system ) ) {
            this.useQuoteLowerCase = useQuoteLowerCase;
            useQuoteLowerCaseLocked = system;
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setUseQuoteLowerCase " ).append( useQuoteLowerCase ).append( " " ).append( system ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns whether SQL 92 syntax is used.
     * 
     * @return if the SQL statement are supported according to SQL 92
     */
    public boolean isUseSQL92syntax() {
        return useSQL92syntax;
    }

    /**
     * This method set new settings if the old settings are not locked.
     * 
     * @param useSQL92syntax set to <code>true</code> if the syntax should be
     *            SQL 92. A <code>false</code> value uses the default syntax.
     * @param system set to <code>true</code> if the value comes from the configuration.
     * @param user Lock the settings, make immutable.
     */
    public void setUseSQL92syntax( boolean useSQL92syntax, boolean system, boolean user ) {
        // SQL 92 works differently from the other settings. The user flag is the lock, while
        // system only records that the value came from the configuration. Both flags are
        // overwritten on every accepted call, so an unlocked call clears an earlier
        // set-by-configuration mark. E.g. (true, false, true) locks the setting, and a later
        // (false, true, false) is ignored.
        if( !isChangeBlocked( useSQL92syntaxSetByUser, user ) ) {
            this.useSQL92syntax = useSQL92syntax;
            useSQL92syntaxSetByConfiguration = system;
            useSQL92syntaxSetByUser = user;
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setUseSQL92syntax " ).append( useSQL92syntax ).append( " " ).append( system ).append( " " ).append( user ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Return <code>true</code> if the SQL 92 setting was set by the configuration.
     * 
     * @return Return <code>true</code> if the SQL 92 setting was set by the configuration.
     */
    public boolean isUseSQL92syntax_setByConfiguration() {
        return useSQL92syntaxSetByConfiguration;
    }

    /**
     * Returns if the where clause should be added to the SQL statement.
     * 
     * @return If the where clause should be used.
     */
    public boolean isUseWhereClause() {
        return useWhereClause;
    }

    /**
     * This method set new settings if the old settings are not locked.
     * The where clause should be used by default.
     * 
     * @param useWhereClause If the where clause should be used.
     * @param system Lock the settings, make immutable.
     */
    public void setUseWhereClause( boolean useWhereClause, boolean system ) {
        if( !isChangeBlocked( useWhereClauseLocked, system ) ) {
            this.useWhereClause = useWhereClause;
            useWhereClauseLocked = system;
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setUseWhereClause " ).append( useWhereClause ).append( " " ).append( system ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns the <code>String</code> used to quote SQL identifiers.
     * 
     * @return the quoting string
     */
    public String getIdentifierQuoteString() {
        // Null unless set; getDefault does not set it either.
        return identifierQuoteString;
    }

    /**
     * This method is used to set the SQL identifier quoting string.
     * 
     * @param identifierQuoteString The new value to set
     * @param system Lock the settings, make immutable
     */
    public void setIdentifierQuoteString( String identifierQuoteString, boolean system ) {
        if( !isChangeBlocked( identifierQuoteStringLocked, system ) ) {
            this.identifierQuoteString = identifierQuoteString;
            identifierQuoteStringLocked = system;
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setIdentifierQuoteString " ).append( identifierQuoteString ).append( " " ).append( system ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * The token to specify the alias of a table or expression.
     * The default alias token is just <code>" "</code>.
     * 
     * @return the token that should be appended to the name string.
     */
    public String getAliasToken() {
        return aliasToken;
    }

    /**
     * Set the new token to specify the alias of a table or expression.
     * 
     * @param aliasToken the token that should be appended to the name string.
     * @param system true tells the system that no changes are permitted.
     */
    public void setAliasToken( String aliasToken, boolean system ) {
        if( !isChangeBlocked( aliasTokenLocked, system ) ) {
            this.aliasToken = aliasToken;
            aliasTokenLocked = system;
            if( ReportUtils.isDetailEnabled() ) {
                ReportUtils.logDebug( (Object)new StringBuffer().append( "[DatabaseConfiguration]setAliasToken " ).append( aliasToken ).append( " " ).append( system ).toString() ); //$NON-NLS-1$
            }
        }
    }

    /**
     * This method return <code>true</code> if there are changes setted from an user.
     * 
     * @return Returns <code>true</code> if there are changes setted from an user.
     */
    public boolean isUseSQL92syntax_setByUser() {
        return useSQL92syntaxSetByUser;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies share the String fields. Strings are immutable, so changing a setting on one copy
        // does not affect the other.
        Object clone = super.clone();
        // DatabaseConfiguration has no object member for a deep clone
        return clone;
    }

}
