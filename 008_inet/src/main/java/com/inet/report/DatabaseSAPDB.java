package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.list.JoinList;

/**
 * This class is needed to provide the functionality to build a correct query for <code>SAPDB</code>. Otherwise the
 * default class <code>DataBase</code> is used.
 * 
 */
public class DatabaseSAPDB extends Database {

    /**
     * standard constructor.
     */
    public DatabaseSAPDB() {
        // The two false arguments are passed together to disable parentheses around joins.
        configuration.setUseParenthesiseForJoin( false, false );
    }

    /**
     * Gets the maximum aliasname length.
     * 
     * @see Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        return 32;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addJoinsToWhere( final StringBuffer where, final JoinList joinList, final DatabaseTables tables )
            throws ReportException {
        // With SQL92 syntax the joins are written in the FROM clause, so nothing is added to
        // WHERE.
        if( configuration.isUseSQL92syntax() ) {
            return;
        }
        // The capacity is only an estimate of 40 characters per join.
        StringBuffer newwhere = new StringBuffer( where.length() + 40 * joinList.size() );
        for( int i = 0; i < joinList.size(); i++ ) {
            if( newwhere.length() != 0 ) {
                newwhere.append( " and " );
            }

            Join join = joinList.get( i );
            int joinType = join.getJoinType();
            // Join type 24 is rejected with an exception because this outer-join WHERE syntax
            // cannot express it.
            if( joinType == 24 ) {
                // full outer join is not supported

                Msg messages = new Msg(); // Default Messages
                throw new ReportException( messages.getMsg( "DisabledFOJ" ), 30 );
            }

            for( int ii = 0; ii < join.getConditionCount(); ii++ ) {
                if( ii != 0 ) {
                    newwhere.append( " and " );
                }

                newwhere.append( join.getSourceAlias() );
                newwhere.append( '.' );
                newwhere.append( getSqlIdentifier( tables, join.getConditionSourceColumn( ii ), false ) );

                if( join.getJoinType() == 22 ) {
                    // For join type 22 the (+) marker goes on the source side, for every link
                    // type; type 23 marks the target side below.
                    newwhere.append( '(' ).append( '+' ).append( ')' );
                }
                switch( join.getConditionLinkType( ii ) ) {
                    case 1 :
                        newwhere.append( '=' );
                        break;
                    case 2 :
                        newwhere.append( '>' );
                        break;
                    case 3 :
                        newwhere.append( ">=" );
                        break;
                    case 4 :
                        newwhere.append( '<' );
                        break;
                    case 5 :
                        newwhere.append( "<=" );
                        break;
                    case 6 :
                        newwhere.append( "<>" );
                        break;
                    default :
                        throw EngineReportExceptionFactory.createReportException( tables.getEngine().getMessages(),
                                "UnknownJoin", String.valueOf( joinType ), join.getSourceAlias(), join.getTargetAlias() );
                }

                newwhere.append( join.getTargetAlias() );
                newwhere.append( '.' );
                newwhere.append( getSqlIdentifier( tables, join.getConditionTargetColumn( ii ), false ) );

                switch( joinType ) {
                    case 23 :
                        newwhere.append( "(+)" );
                        break;
                    default :
                        break;
                }
            }
        }
        // The join conditions come before the existing where text, joined by and only when both
        // are non-empty.
        if( where.length() > 0 && newwhere.length() > 0 ) {
            newwhere.append( " and " );
        }
        newwhere.append( where );
        // clear old string buffer
        where.setLength( 0 ); // Clears this sequence. The capacity is not reduced.
        where.append( newwhere );
    }
}
