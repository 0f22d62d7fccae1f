package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries information from converting a formula to
 * sql with the eye on supporting partially translatable formulas.
 */
public class ToSQLResult {

    // original AST formula
    private Evaluable origAST;

    // contains the evaluation parts that are to exceute at database
    private String sqlResult;
    // list with errors from translations
    private List<ReportException> partExceptions;

    public ToSQLResult(SqlSyntax ctx, Evaluable aST) {
        origAST = aST;
    }

    /**
     * Gets the collection of exceptions of parts that are not translated.
     * @return The partExceptions list.
     */
    public List<ReportException> getPartExceptions() {
        // Stays null until the first exception is added, so callers must handle null.
        return partExceptions;
    }

    /**
     * Adds an exception the partExceptions list.
     * @param ex The exception to add.
     */
    public void addPartExceptions(ReportException ex) {
        // The list is created lazily on the first failure.
        if (partExceptions == null) {
            partExceptions = new ArrayList<ReportException>();
        }
        this.partExceptions.add(ex);
    }

    /**
     * Gets the translated database query part of the formula.
     * @return String with database query part. May be empty or null
     */
    public String getSqlResult() {
        return sqlResult;
    }

    /**
     * Sets the sql query part for this object's origin formula.
     * @param sql String with sql query part.
     */
    public void setSqlResult(String sql) {
        sqlResult = sql;
    }

    /**
     * Returns true if the translation phase was able to translate some parts of the formula.
     * @return True if it made some progress
     */
    public boolean hasDBpart() {
        // An empty SQL string counts as no database part.
        return sqlResult != null && sqlResult.length() > 0;
    }

    /**
     * Returns true if the translation phase couldn't translate some parts of the formula.
     * @return True if formula can't be translated without a remainder
     */
    public boolean hasNonDBPart() {
        // A null or empty list means the formula translated without a remainder.
        return partExceptions != null && partExceptions.size() > 0;
    }

    /**
     * Returns the original formula AST.
     * @return The source formula AST.
     */
    public Evaluable getOrigAST() {
        return origAST;
    }

    /**
     * toString Method, returns the SQL translation
     */
    @Override
    public String toString() {
        // May return null when nothing was translated.
        return sqlResult;
    }

}
