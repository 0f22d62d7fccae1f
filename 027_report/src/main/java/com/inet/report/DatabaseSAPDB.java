package com.inet.report;

import com.inet.report.i18n.Msg;

/**
 * This class describes properties of the SapDB/Maxdb database.
 */
public class DatabaseSAPDB extends Database {
    /**
     * Creates a new instance of this class.
     */
    public DatabaseSAPDB() {
        // Join conditions are generated without surrounding parentheses.
        configuration.setUseParenthesiseForJoin( false, false );
    }

    /**
     * This method returns the max len of the alias.
     * 
     * @return the max length of the alias
     */
    public int getMaxAliasNameLength() {
        return 32;
    }

    /**
     * Translate any join into the join where with sap positional oracle join.
     * 
     * @param where          the where statament which has to be extended.
     * @param joinList       the clauses according to the join
     * @param databaseTables the DatabaseTables object with all needed settings
     * @throws ReportException if a full outer join or an unknown link type is found
     */
    final void appendJoinConditions( final StringBuffer where, final com.inet.report.list.JoinList joinList, final DatabaseTables databaseTables ) throws ReportException {
        // When SQL-92 syntax is enabled, nothing is added and where is left as it was.
        if( configuration.isUseSQL92syntax() ) {
            return;
        }

        // The capacity is an estimate: the current where text plus about 40 characters per join.
        final StringBuffer addOn = new StringBuffer( where.length() + joinList.size() * 40 );

        for( int joinCount = 0; joinCount < joinList.size(); joinCount++ ) {
            if( addOn.length() != 0 ) {
                addOn.append( " and " );
            }
            final Join join = joinList.getJoin( joinCount );
            final int joinType = join.getJoinType();

            // full outer joins are not supported
            if( joinType == 24 ) {
                // Join type 24 aborts the translation before any of its conditions are written.
                // The exception carries the DisabledFOJ message and code 30.
                throw new ReportException( new Msg().getMsg( "DisabledFOJ" ), 30 );
            } else {
                // Conditions within one join, and conditions of successive joins, are all joined
                // with " and ".
                for( int conditionCount = 0; conditionCount < join.getConditionCount(); conditionCount++ ) {
                    if( conditionCount != 0 ) {
                        addOn.append( " and " );
                    }

                    addOn.append( join.getSourceAlias() );
                    addOn.append( '.' );
                    addOn.append( getSqlIdentifier( databaseTables, join.getConditionSourceColumn( conditionCount ), false ) );
                    // For join type 22, the (+) marker follows the source column on every link
                    // type. Example: A.x(+)=B.y.
                    if( join.getJoinType() == 22 ) {
                        addOn.append( '(' ).append( '+' ).append( ')' );
                    }
                    switch( join.getConditionLinkType( conditionCount ) ) {
                        case 1:
                            addOn.append( '=');
                            break;
                        case 2:
                            addOn.append( '>' );
                            break;
                        case 3:
                            addOn.append( ">=" );
                            break;
                        case 4:
                            addOn.append( '<' );
                            break;
                        case 5:
                            addOn.append( "<=" );
                            break;
                        case 6:
                            addOn.append( "<>" );
                            break;
                        default:
                            // Any link type outside 1 to 6 aborts the whole translation. The
                            // exception reports the join type and both aliases.
                            throw ReportExceptionFactory.createReportException( databaseTables.report.getEngine(), "UnknownJoin",
                                                                                Integer.toString( joinType ), join.getSourceAlias(), join.getTargetAlias() );
                    }
                    addOn.append( join.getTargetAlias() );
                    addOn.append( '.' );
                    addOn.append( getSqlIdentifier( databaseTables, join.getConditionTargetColumn( conditionCount ), false ) );
                    // For join type 23, the marker follows the target column on every link type.
                    // Example: A.x>=B.y(+).
                    switch( joinType ) {
                        case 23:
                            addOn.append( "(+)" );
                            break;
                    }
                }
            }
        }
        // The join conditions are placed before the existing filter. Joins A.x=B.y and where A.z>1
        // give A.x=B.y and A.z>1. With an empty join list, where is rewritten unchanged.
        if( where.length() > 0 ) {
            if( addOn.length() > 0 ) {
                addOn.append( " and " );
            }
        }
        addOn.append( where );
        where.setLength( 0 );
        where.append( addOn );
    }
}
