package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;

/**
 * A node of a formula tree. Its value type codes are the constants below.
 */
public interface Evaluable {

    /**
     * These codes lie outside the scalar, range and array combinations. OBJECT, CONSTANT_NULL and
     * UNDEFINED_TYPE each use a bit above ARRAY.
     */
    public final static int NO_RETURN_VALUE      = 0;
    public final static int FIELD                = 20;
    public final static int OBJECT               = 1024;
    public final static int CONSTANT_NULL        = 1024 * 2;
    public final static int UNDEFINED_TYPE       = 1024 * 16;
    public final static int ILLEGAL_VALUE_TYPE   = -1;

    public final static int NUMBER               = 6;
    public final static int CURRENCY             = 7;
    public final static int BOOLEAN              = 8;
    public final static int DATE                 = 9;
    public final static int TIME                 = 10;
    public final static int STRING               = 11;
    public final static int DATETIME             = 15;
    /**
     * BINARY has no range or array variant here. BOOLEAN has an array variant but no range
     * variant.
     */
    public final static int BINARY               = 14;

    /**
     * The scalar codes are all below 128, so adding RANGE sets a distinct bit. For example,
     * NUMBER_RANGE is 6 + 128 = 134.
     */
    public final static int RANGE                = 128;
    public final static int NUMBER_RANGE         = NUMBER + RANGE;
    public final static int CURRENCY_RANGE       = CURRENCY + RANGE;
    public final static int DATE_RANGE           = DATE + RANGE;
    public final static int TIME_RANGE           = TIME + RANGE;
    public final static int STRING_RANGE         = STRING + RANGE;
    public final static int DATETIME_RANGE       = DATETIME + RANGE;

    /**
     * ARRAY is another separate bit above RANGE. For example, STRING_ARRAY is 11 + 256 = 267.
     */
    public final static int ARRAY                = 256;
    public final static int NUMBER_ARRAY         = NUMBER + ARRAY;
    public final static int CURRENCY_ARRAY       = CURRENCY + ARRAY;
    public final static int BOOLEAN_ARRAY        = BOOLEAN + ARRAY;
    public final static int DATE_ARRAY           = DATE + ARRAY;
    public final static int TIME_ARRAY           = TIME + ARRAY;
    public final static int STRING_ARRAY         = STRING + ARRAY;
    public final static int DATETIME_ARRAY       = DATETIME + ARRAY;

    /**
     * RANGE_ARRAY combines both bits into 384, so DATE_RANGE_ARRAY is 9 + 384 = 393.
     */
    public final static int RANGE_ARRAY          = ARRAY + RANGE;
    public final static int NUMBER_RANGE_ARRAY   = NUMBER + RANGE_ARRAY;
    public final static int CURRENCY_RANGE_ARRAY = CURRENCY + RANGE_ARRAY;
    public final static int DATE_RANGE_ARRAY     = DATE + RANGE_ARRAY;
    public final static int TIME_RANGE_ARRAY     = TIME + RANGE_ARRAY;
    public final static int STRING_RANGE_ARRAY   = STRING + RANGE_ARRAY;
    public final static int DATETIME_RANGE_ARRAY = DATETIME + RANGE_ARRAY;

    /**
     * Method that calculates the value of the ast node.
     * 
     * @param frr Runner that contains all required objects (fields, ...) to execute the formula
     * @return the value of the evaluable.
     * @throws ReportException
     */
    public Object eval( IFormulaRunner frr ) throws ReportException;

    /**
     * Returns the information about type of the evaluated result. It is used to check whether node is legal within a tree. The type must match the types
     * of the parent and siblings.
     * 
     * @param frr Runner that contains all required objects (fields, ...) to execute the formula
     * @return type of the evaluated result.
     */
    public int getValueType( IFormulaRunner frr ) throws ReportException;

    /**
     * Checks whether the function can be used in the current context
     * 
     * @param frr Runner that contains all required objects (fields, ...) to execute the formula
     * @param expected the expected valuetype
     * @throws ReportException will be thrown if not valid in context
     */
    public void checkContext( IFormulaRunner frr, int expected ) throws ReportException;

    /**
     * Returns the information when this node should be evaluate.
     * 
     * @param frr Runner that contains all required objects (fields, ...) to execute the formula
     * @return when to evaluate this node (Field#EVAL_TIME_...)
     */
    public int getEvaluateTime( IFormulaRunner frr ) throws ReportException;

    /**
     * Optimizes the evaluable.
     * 
     * @param frr Runner that contains all required objects (fields, ...) to execute the formula
     * @return Evaluable the new evaluable or this (so not optimized since this is the same object)
     */
    public Evaluable optimize( IFormulaRunner frr ) throws ReportException;

    /**
     * Writes the SQL command for this object.
     * 
     * @param frr Runner that contains all required objects (fields, ...) to execute the formula
     * @param sqlSyntax
     * @param notNode true if we need to negative the node result
     * @param brackets true if we need brackets around the sql query
     * @return the SQL command
     * @throws ReportException
     */
    public String toSql( IFormulaRunner frr, SqlSyntax sqlSyntax, boolean notNode, boolean brackets ) throws ReportException;

    /**
     * Sets the reference objects to the holder. The holder is accessible via {@link IFormulaRunner#getCurrentFmField()}.
     * <p>
     * Fields, Groups or other references are used in the formula. Must be set so that the formula is recalculated if the referred field, only in some cases 
     * (reference with * and MINUS), this is not necessary.
     * </p>
     * @param frr Runner that contains all required objects (fields, ...) to execute the formula
     * @throws ReportException
     */
    public void setReferencing( IFormulaRunner frr ) throws ReportException; 
}
