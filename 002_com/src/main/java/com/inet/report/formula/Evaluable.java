package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;

/**
 * <tt>Evaluable</tt> is the basic Interface of the AST nodes.
 */
public interface Evaluable {

    // value types:

    /**
     * formula syntax type: formula has no return value marked as an empty value
     */
    int NO_RETURN_VALUE = 0;
    /**
     * formula syntax type: value is a field with no known value in BASIC syntax
     */
    int FIELD = 20;
    /**
     * formula syntax type: A basic object
     */
    int OBJECT = 0x0400;
    /**
     * formula syntax type: the constant null value
     */
    int CONSTANT_NULL = 0x0800;
    /**
     * formula syntax type: A type is defined, but it's not determinable, it will changes in runtime
     */
    int UNDEFINED_TYPE = 1 << 14;

    /**
     * value type for an illegal value
     */
    int ILLEGAL_VALUE_TYPE = -1;

    /**
     * Base value types. They stay below RANGE (128), so OR-ing in RANGE or ARRAY keeps the base
     * type recoverable from the low bits.
     */
    int NUMBER = 6;
    int CURRENCY = 7;
    int BOOLEAN = 8;
    int DATE = 9;
    int TIME = 10;
    int STRING = 11;
    /**
     * The type for a combine date and time value
     */
    int DATETIME = 15;
    /**
     * The type for a binary data value
     */
    int BINARY = 14;
    // Range types

    int RANGE = 1 << 7;
    /**
     * Range types set bit 128 over a base type, e.g. NUMBER_RANGE = 128 | 6 = 134. No range
     * constant is declared for BOOLEAN or BINARY.
     */
    int NUMBER_RANGE = RANGE | NUMBER;
    int CURRENCY_RANGE = RANGE | CURRENCY;
    int DATE_RANGE = RANGE | DATE;
    int TIME_RANGE = RANGE | TIME;
    int STRING_RANGE = RANGE | STRING;
    int DATETIME_RANGE = RANGE | DATETIME;

    // Array types

    int ARRAY = 1 << 8;
    /**
     * Array types set bit 256 over a base type, e.g. STRING_ARRAY = 256 | 11 = 267. No array
     * constant is declared for BINARY.
     */
    int NUMBER_ARRAY = ARRAY | NUMBER;
    int CURRENCY_ARRAY = ARRAY | CURRENCY;
    int BOOLEAN_ARRAY = ARRAY | BOOLEAN;
    int DATE_ARRAY = ARRAY | DATE;
    int TIME_ARRAY = ARRAY | TIME;
    int STRING_ARRAY = ARRAY | STRING;
    int DATETIME_ARRAY = ARRAY | DATETIME;

    // Range Array types

    int RANGE_ARRAY = RANGE | ARRAY;
    /**
     * Range arrays set both bits, e.g. NUMBER_RANGE_ARRAY = 128 | 256 | 6 = 390. Testing (type &
     * ARRAY) != 0 is therefore also true for these.
     */
    int NUMBER_RANGE_ARRAY = RANGE_ARRAY | NUMBER;
    int CURRENCY_RANGE_ARRAY = RANGE_ARRAY | CURRENCY;
    int DATE_RANGE_ARRAY = RANGE_ARRAY | DATE;
    int TIME_RANGE_ARRAY = RANGE_ARRAY | TIME;
    int STRING_RANGE_ARRAY = RANGE_ARRAY | STRING;
    int DATETIME_RANGE_ARRAY = RANGE_ARRAY | DATETIME;

    /**
     * Evaluates this node and returns the resulting value
     * @param context The evaluation context for this node.
     * @return An Object containing the evaluation result
     * @throws ReportException if an error occurred during formula evaluation. Most of this cases are not
     * related to any software bug, but to the resault of a general or specific problem within this formula.
     */
    Object eval(EvalContext context) throws ReportException;

    /**
     * Returns the value type of this node. The return value is one of the value type constants of this
     * interface or a combination of them.
     *
     * @param context The evaluation context for this node.
     * @return The value type of this node
     * @throws ReportException if an error occurred during formula evaluation. Most of this cases are not
     * related to any software bug, but to the resault of a general or specific problem within this formula.
     */
    int getValueType(EvalContext context) throws ReportException;

    /**
     * Checks this node against the context of the given formula type.
     *
     * @param context The evaluation context for this node.
     * @param formulaType the type of the formula that contains this node
     * @throws ReportException if the node can't be used in this context
     */
    void checkContext(EvalContext context, int formulaType) throws ReportException;

    /**
     * Returns the evaluation time of this expression.
     *
     * @param context The evaluation context for this node.
     * @return This Expression's evaluation time
     * @throws ReportException  if an error occurred during formula evaluation. Most of this cases are not
     * related to any software bug, but to the resault of a general or specific problem within this formula.
     */
    int getEvaluateTime(EvalContext context) throws ReportException;

    /**
     * Will be called on every formula node to initiate an formula optimisation functionality.
     *
     * @param context The evaluation context for this node.
     * @return Returns the result of an optimisation process. This can be this node itself.
     * @throws ReportException if an error occurred during node evaluation.
     */
    Evaluable optimize(EvalContext context) throws ReportException;

    /**
     * Converts this AST object in a sql query fragment.
     * @param context The evaluation context for this node.
     * @param renderer The sql syntax used for the query fragment.
     * @param skipNodesWithUnkownType whether nodes with an unknown type are skipped
     * @param splitUntranslateableAttachments Add translated fragments to a separate list so that they so they can be applied to partial
     *  expressions
     * @return An query fraqment (no validation is done) for this node.
     * @throws ReportException if this node can't be translated.
     */
    String toSql(EvalContext context, SqlSyntax renderer, boolean skipNodesWithUnkownType, boolean splitUntranslateableAttachments) throws ReportException;

    /**
     * Sets the references of this node.
     * @param context The evaluation context for this node.
     * @throws ReportException if an error occurred while setting the references
     */
    void setReferencing(EvalContext context) throws ReportException;
}
