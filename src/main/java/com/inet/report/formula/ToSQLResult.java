package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;

import java.util.ArrayList;
import java.util.List;

/**
 * A class which holds a SQL representation of this formula alongside with any exceptions that might have occured during SQL generation.
 */
public class ToSQLResult {
    /**
     * Null until the first exception is added; callers must handle a null list.
     */
    private List<ReportException> partExceptions;
    private String sqlResult;
    /**
     * Kept so that callers can match the SQL text to the formula subtree it came from.
     */
    private Evaluable origAST;

    /**
     * Create a new result object for database
     * 
     * @param syntax the SQL syntax, not used
     * @param origAST the origin AST of this statement
     */
    public ToSQLResult( SqlSyntax syntax, Evaluable origAST ) {
        // The syntax is ignored; sqlResult stays null until setSqlResult is called.
        this.origAST = origAST;
    }

    /**
     * @return lazily created list of exceptions for not usable parts of the formula, or null
     */
    public List<ReportException> getPartExceptions() {
        return this.partExceptions;
    }

    /**
     * Add a exception for a not usable SQL operation or function part of the formula
     * 
     * @param e the exception
     */
    public void addPartExceptions( ReportException e ) {
        if( this.partExceptions == null ) {
            this.partExceptions = new ArrayList<ReportException>();
        }
        this.partExceptions.add( e );
    }

    /**
     * Get the SQL result
     * 
     * @return result SQL
     */
    public String getSqlResult() {
        return sqlResult;
    }

    /**
     * Set the SQL result
     * 
     * @param sqlResult SQL
     */
    public void setSqlResult( String sqlResult ) {
        this.sqlResult = sqlResult;
    }

    /**
     * @return true if DB SQL formula is set
     */
    public boolean hasDBpart() {
        // An empty string counts as no database part, the same as null.
        return sqlResult != null && sqlResult.length() > 0;
    }

    /**
     * @return true if an exception for a non DB part was added.
     */
    public boolean hasNonDBPart() {
        // True as soon as one part could not be translated, even if a database part exists too;
        // both flags can be true at once.
        return partExceptions != null && partExceptions.size() > 0;
    }

    /**
     * @return the origin AST of this SQL-statement
     */
    public Evaluable getOrigAST() {
        return origAST;
    }

    @Override
    public String toString() {
        // May return null when no SQL was set.
        return sqlResult;
    }
}
