package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;

/**
 *
 * <code>Formula</code> interface.
 * A formula is an expression that can be evaluated in the context of
 * a data object. This may be a database row the formula is defined for.
 *
 * All formulas are compiled into a formula tree. Before a
 * formula is evaluated it has to be type checked.
 *
 */
public interface Formula  {


    /** @exclude */ public static final int NO_RETURN_VALUE     = 0x0000;


    /** @exclude */ public static final int FIELD               = 0x0014;
    /** @exclude */ public static final int OBJECT              = 0x0400;
    /** @exclude */ public static final int UNDEFINED_TYPE      = 0x4000;

    /** @exclude */ public static final int ILLEGAL_VALUE_TYPE  = -1;

    /** @exclude */ public static final int NUMBER              = 0x0006;
    /** @exclude */ public static final int CURRENCY            = 0x0007;

    /** @exclude */ public static final int BOOLEAN             = 0x0008;

    /** @exclude */ public static final int DATE                = 0x0009;

    /** @exclude */ public static final int TIME                = 0x000A;
    /** @exclude */ public static final int STRING              = 0x000B;

    /** @exclude */ public static final int DATETIME            = 0x000F;

    /** @exclude */ public static final int BINARY              = 0x000E;

    /** @exclude */ public static final int RANGE               = 0x0080;
    /** @exclude */ public static final int NUMBER_RANGE        = 0x0086;
    /** @exclude */ public static final int CURRENCY_RANGE      = 0x0087;

    /** @exclude */ public static final int DATE_RANGE          = 0x0089;
    /** @exclude */ public static final int TIME_RANGE          = 0x008A;
    /** @exclude */ public static final int STRING_RANGE        = 0x008B;
    /** @exclude */ public static final int DATETIME_RANGE      = 0x008F;

    /** @exclude */ public static final int ARRAY               = 0x0100;
    /** @exclude */ public static final int NUMBER_ARRAY        = 0x0106;
    /** @exclude */ public static final int CURRENCY_ARRAY      = 0x0107;
    /** @exclude */ public static final int BOOLEAN_ARRAY       = 0x0108;
    /** @exclude */ public static final int DATE_ARRAY          = 0x0109;
    /** @exclude */ public static final int TIME_ARRAY          = 0x010A;
    /** @exclude */ public static final int STRING_ARRAY        = 0x010B;
    /** @exclude */ public static final int DATETIME_ARRAY      = 0x010F;

    /** @exclude */ public static final int RANGE_ARRAY         = 0x0180;
    /** @exclude */ public static final int NUMBER_RANGE_ARRAY  = 0x0186;
    /** @exclude */ public static final int CURRENCY_RANGE_ARRAY= 0x0187;
    /** @exclude */ public static final int DATE_RANGE_ARRAY    = 0x0189;
    /** @exclude */ public static final int TIME_RANGE_ARRAY    = 0x018A;
    /** @exclude */ public static final int STRING_RANGE_ARRAY  = 0x018B;
    /** @exclude */ public static final int DATETIME_RANGE_ARRAY= 0x018F;

    /**
     * Evaluates the formula and returns the resulting value in the current
     * data context.
     *
     * @param ctxt the engine context running the formula.
     * @return the resulting value as an object
     * @throws ReportException if there are problems evaluating the formula.
     */
    public Object eval( EvalContext ctxt ) throws ReportException;

    /**
     * Returns the type of the formula in the current data context.
     *
     * @param ctxt the engine context running the formula.
     * @return the type of the formula or <code>Formula.ILLEGAL_VALUE_TYPE</code>
     * @throws ReportException if there are problems evaluating the type.
     */
    public int getValueType( EvalContext ctxt ) throws ReportException;

    /**
     * Checks the formula tree for any object that may only be available in some
     * context.
     *
     * @param ctxt the formula object containing compiler information
     * @param recurl the level of recursion
     * @throws ReportException if the formula tree contains an invalid field
     * reference.
     */
    public void checkContext( EvalContext ctxt, int recurl ) throws ReportException;

    /**
     * Returns the maximum time needed to evaluate this formula. This is the
     * maximum evaluation time of all sub-expressions.
     *
     * @param ctxt the formula with compiler information
     * @return the maximum evaluation time
     * @throws ReportException if the evaluation time cannot be determined
     */
    public int getEvaluateTime( EvalContext ctxt ) throws ReportException;

    /**
     * Optimizes the formula for evaluation. Any constant expressions are
     * replaced with its constant values. Example:
     * <code>"foo" + (1+2+3)</code> is replaced with <code>"foo"+6</code>
     * on optimization.
     * This method returns <code>this</code> if no optimization could be
     * performed for this node.
     *
     * @param ctxt the formula object containing compiler information
     * @return the optimized formula
     * @throws ReportException if the optimization fails
     */
    public Formula optimize( EvalContext ctxt ) throws ReportException;

    /**
     * Creates a SQL term string for the formula.
     *
     * @param ctxt the context for evaluating the formula
     * @param database the data source which should provide the necessary tables
     * @param qualifiedName determines if qualified names should be used
     * @param isSubReport  <code>true</code> if called for a sub report
     * @return the SQL term
     * @throws ReportException if the formula cannot be transferred.
     */
    public String toSql( EvalContext ctxt, Database database, boolean qualifiedName, boolean isSubReport ) throws ReportException;

    /**
     * Stores reference data in the formula that is needed for formula printing.
     *
     * @param ctxt the formula object containing compiler information
     * @throws ReportException if the reference data cannot be set
     */
    public void setReferencing( EvalContext ctxt ) throws ReportException;
}
