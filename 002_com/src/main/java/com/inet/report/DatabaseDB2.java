package com.inet.report;

import com.inet.report.database.QueryExecutor;
import com.inet.report.database.ResultSetReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Implementation of database access for IBM/DB2
 */
public class DatabaseDB2 extends Database {

    /**
     * IBMs ADD opertor
     */
    @Override
    public String getAddOp() {
        return " concat ";
    }

    /**
     * sqlConcat uses concat operator if one operand is a string value.
     *
     * @param op1 the first operand
     * @param op2 the second operand
     * @return the sqlstatement: the two operands with an concat operator between.
     */
    @Override
    public String sqlConcat(Object op1, Object op2) {
        if (op1 instanceof String || op2 instanceof String) {
            //do concat
            String concat = " concat ";
            StringBuffer returnValue = new StringBuffer();
            returnValue.append(op1);
            returnValue.append(concat);
            returnValue.append(op2);
            return returnValue.toString();

        } else {

            return super.sqlConcat(op1, op2);

        }

    }

    /**
     * Uses the database function char when to cast to a string.
     *
     * @param expr the expression to cast
     * @return a valid sql expression that casts the given expression to a string
     */
    @Override
    public String convertToString(String expr) {
        return "char(" + expr + ")";
    }

    /**
     * Uses the database function int when cast to an int.
     *
     * @param expr the expression to cast
     * @return a valid sql expression that casts the given expression to an integer value
     */
    @Override
    public String convertToInt(String expr) {
        return "int( " + expr + ")";
    }

    /**
     * Uses the database function double when cast to an double.
     *
     * @param expr the expression to cast
     * @return a valid sql expression that casts the given expression to an double
     */
    @Override
    public String convertToDouble(String expr) {
        return "double( " + expr + ")";
    }

    /**
     * Uses the database function date when converting to a date.
     *
     * @param in1 the string to cast to a datetime object
     * @return "date(" + in1 + ")"
     * @throws ReportException
     */
    @Override
    public String convertToDate(String in1) throws ReportException {
        return "date( " + in1 + " )";
    }

    /**
     * Not supported.
     *
     * @param in1
     * @param in2
     * @param in3
     * @return throws execption
     * @throws ReportException Not implemented
     */
    @Override
    public String convertToDate(String in1, String in2, String in3) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * Not Supported.
     *
     * @param in1
     * @param in2
     * @param in3
     * @return never returns
     * @throws ReportException Not implemented.
     */
    @Override
    public String convertToTime(String in1, String in2, String in3) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * Not supported.
     *
     * @return never returns
     * @throws ReportException Not implemented.
     */
    @Override
    public String convertToTime(String in1) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * timestamp is used as dabase function when casting to date-time values.
     *
     * @param in1
     * @param in2
     * @param in3
     * @param in4
     * @param in5
     * @param in6
     */
    @Override
    public String convertToTimeStamp(String in1, String in2, String in3, String in4, String in5, String in6) {
        return "timestamp(char(" + in1 + ") concat '-' concat char(" + in2 + ") concat '-' concat" + " char(" + in3 + ") concat" + " '-' concat char(" + in4 + ") concat '.' concat char(" + in5 + ") concat" + " '.' concat char(" + in6 + "))";
    }

    /**
     * Return 128 for IBM/DB2
     */
    @Override
    public int getMaxAliasNameLength() {
        return 128;
    }
    
    @Override
    protected void findColumnLabels(TableSource theSource) {
        try {
            if (theSource.getType() != 1) {
                return;
            }
            Connection con = theSource.getDatasource().getConnection();
            String owner = "";
            String tab = theSource.getDatabaseIdentifier();


            if (tab.indexOf('.') != -1) {
                owner = tab.substring(0, tab.indexOf('.'));
                tab = tab.substring(tab.lastIndexOf('.') + 1, tab.length());
            }
            if (owner.length() == 0) {
                owner = theSource.getDatasource().getUsername();
            }

            String sql = "SELECT TABNAME,COLNAME,REMARKS "
                            + "FROM SYSCAT.COLUMNS "
                            + "WHERE TABNAME =  '" + tab.replace("'", "''") + "'";
            boolean hasOwner = owner != null && owner.length() > 0;
            if (hasOwner) {
                sql += " AND UPPER(TABSCHEMA) = UPPER(?)";
            }
            PreparedStatement st = con.prepareStatement(sql);
            try {
            if (hasOwner) {
                st.setString(1, owner);
            }
            ResultSetReader rs = new ResultSetReader(QueryExecutor.executeQuery(st, sql, st));

            if (BaseUtils.isDebug()) {
                BaseUtils.debug("search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS");
            }
            while (rs.next()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(rs.getString(1) + "\t\t" + rs.getString(2) + "\t\t" + rs.getString(3));
                }

                DatabaseField field = theSource.getDatabaseField(rs.getString(2));
                if (field != null) {
                    field.setColumnLabel(rs.getString(3));
                }

            }
            } finally {
                st.close();
            }
        } catch (Exception e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String toSQL92(String oldFunction, Field oldParam) throws ReportException {
        if ("DAYOFMONTH".equals(oldFunction)) {
            oldFunction = "DAY";
        }
        return super.toSQL92(oldFunction, oldParam);
    }
}
