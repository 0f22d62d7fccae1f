package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.JoinList;

/**
 * Database engine implementation for the SAPDB database.
 */
public class DatabaseSAPDB extends Database {

    private static final long serialVersionUID = -4235680421910613162L;

    /**
     * creates a new <code>DatabaseSAPDB</code> Object. It disables
     * the parenthesis around joins.
     */
    public DatabaseSAPDB() {
        super();
        // Parentheses around joins are turned off.
        this.configuration.setUseParenthesiseForJoin(false, false);
    }

    /**
     * Gets the maximum number of characters in an alias name.
     *
     * @return The maximum length of the alias column names.
     * @see com.inet.report.Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        return 32;
    }

    /**
     * Adds the joins for a particular source to the WHERE clause StringBuffer.
     * Outer joins are written with the theta-Join syntax (+).
     *
     * @param where The base WHERE clause to add the joins to.
     * @param joins The joins to add to this structure.
     * @param tables The the tables.
     * @exception ReportException An Exception was thrown trying to add the joins.
     */
    @Override
    protected void addJoinsToWhere(StringBuffer where, JoinList joins, DatabaseTables tables)
            throws ReportException {
        // With SQL92 syntax the joins go into the FROM clause, so the WHERE clause is left
        // untouched.
        if (this.configuration.isUseSQL92syntax()) {
            return;
        }
        String sourceAlias, targetAlias;
        StringBuffer joinStr = new StringBuffer(where.length() + joins.size() * 40);
        Join join;
        int conLinkType;
        for (int i = 0; i < joins.size(); i++) {
            if (joinStr.length() != 0) {
                joinStr.append(" and ");// $NON-NLS$
            }
            join = joins.getJoin(i);
            sourceAlias = join.getSourceAlias();
            targetAlias = join.getTargetAlias();

            // Join type codes: 22 and 23 get the (+) marker on the source or target side; 24
            // cannot be written and fails.
            int joinType = join.getJoinType();
            // full outer joins can not be written in the WHERE clause
            if (joinType == 24) {
                throw ReportExceptionFactory.createReportException(ErrorCode.DisabledFOJ);
            }

            for (int h = 0; h < join.getConditionCount(); h++) {
                if (h != 0) {
                    joinStr.append(" and ");// $NON-NLS$
                }
                joinStr.append(sourceAlias);
                joinStr.append('.');
                joinStr.append(getSqlIdentifier(tables, join.getConditionSourceColumn(h), false));
                // The (+) marker for join type 22 is added for every link type.
                if (joinType == 22) {
                    joinStr.append('(').append('+').append(')');// $NON-NLS$
                }
                conLinkType = join.getConditionLinkType(h);
                switch (conLinkType) {
                case 1:
                    joinStr.append('=');
                    break;

                case 2:
                    joinStr.append('>');
                    break;

                case 3:
                    joinStr.append(">=");// $NON-NLS$
                    break;

                case 4:
                    joinStr.append('<');
                    break;

                case 5:
                    joinStr.append("<=");// $NON-NLS$
                    break;

                case 6:
                    joinStr.append("<>");// $NON-NLS$
                    break;

                default:
                    Object[] messageArguments = new Object[] { String.valueOf(joinType), join.getSourceAlias(),
                            join.getTargetAlias() };
                    throw ReportExceptionFactory.createReportException(ErrorCode.UnknownJoin, messageArguments);
                }
                joinStr.append(targetAlias);
                joinStr.append('.');
                joinStr.append(getSqlIdentifier(tables, join.getConditionTargetColumn(h), false));
                // The (+) marker goes after every condition's target column, whatever its
                // operator.
                switch (joinType) {
                case 23:
                    joinStr.append("(+)");// $NON-NLS$
                    break;
                default:
                    break;
                }
            }
        }
        // The join conditions come first, followed by the original WHERE text, and the result
        // replaces the buffer's contents.
        if (where.length() > 0 && joinStr.length() > 0) {
            joinStr.append(" and ");// $NON-NLS$
        }
        joinStr.append(where);
        where.setLength(0);
        where.append(joinStr);
    }

}
