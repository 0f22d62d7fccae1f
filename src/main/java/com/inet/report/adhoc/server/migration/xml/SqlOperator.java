/*
 * Defines a closed set of nineteen operator instances with ids 0 to 18, covering boolean joins,
 * comparisons, containment, lists, null checks and constants. fromId maps an id back to its shared
 * constant and getSymbol maps it to its text, so both switches must list the same ids. Equality
 * and hash code depend only on the id. The static arrays group subsets of the constants for
 * callers.
 */
package com.inet.report.adhoc.server.migration.xml;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton Operator
 *
 */
public class SqlOperator implements OperatorType {

    /**
     * Boolean OR
     */
    public static final SqlOperator OR = new SqlOperator(0);
    /**
     * Boolean And
     */
    public static final SqlOperator AND = new SqlOperator(1);
    /**
     * Compare Equal
     */
    public static final SqlOperator EQUAL = new SqlOperator(2);
    /**
     * Compare Not Equal
     */
    public static final SqlOperator NOT_EQUAL = new SqlOperator(3);
    /**
     * Compare Greater
     */
    public static final SqlOperator GREATER = new SqlOperator(4);
    /**
     * Compare Greater Or Equal
     */
    public static final SqlOperator GREATER_EQUAL = new SqlOperator(5);
    /**
     * Compare Less
     */
    public static final SqlOperator LESS = new SqlOperator(6);
    /**
     * Compare Less Or Equal
     */
    public static final SqlOperator LESS_EQUAL = new SqlOperator(7);
    /**
     * Contains
     */
    public static final SqlOperator CONTAINS = new SqlOperator(8);
    /**
     * Contains
     */
    public static final SqlOperator CONTAINS_ALT = new SqlOperator(9);
    /**
     * In List
     */
    public static final SqlOperator IN = new SqlOperator(10);
    /**
     * Is Null
     */
    public static final SqlOperator IS_NULL = new SqlOperator(11);
    /**
     * Is Not Null
     */
    public static final SqlOperator IS_NOT_NULL = new SqlOperator(12);
    /**
     * Instring anywhere
     */
    public static final SqlOperator INSTR_ANY = new SqlOperator(13);
    /**
     * Instring anywhere
     */
    public static final SqlOperator INSTR_ANY_ALT = new SqlOperator(14);
    /**
     * Instring Reverse
     */
    public static final SqlOperator INSTR_REVERSE = new SqlOperator(15);
    /**
     * Instring Reverse
     */
    public static final SqlOperator INSTR_REVERSE_ALT = new SqlOperator(16);
    /**
     * True
     */
    public static final SqlOperator TRUE = new SqlOperator(17);
    /**
     * False
     */
    public static final SqlOperator FALSE = new SqlOperator(18);

    /**
     * Compare Operators
     */
    public static final SqlOperator[] comparisonOps =
    {
        EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, CONTAINS, CONTAINS_ALT, INSTR_ANY, INSTR_ANY_ALT,
        INSTR_REVERSE, INSTR_REVERSE_ALT, IS_NULL, IS_NOT_NULL
    };
    /**
     * Null check Operators
     */
    public static final SqlOperator[] nullOps = {IS_NULL, IS_NOT_NULL};

    /**
     * Constant and null check Operators
     */
    public static final SqlOperator[] constantOps = {TRUE, FALSE, IS_NULL, IS_NOT_NULL};

    /**
     * Compare Operators including IN
     */
    public static final SqlOperator[] inOps = {EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, IN, IS_NULL, IS_NOT_NULL};

    /**
     * The id alone identifies an operator; it drives getSymbol, equals and hashCode.
     */
    private final int opId;

    /**
     * Private, so the only instances are the constants declared in this class.
     */
    private SqlOperator(int id) {
        opId = id;
    }

    /**
     * Passing this value to fromId returns this same constant.
     */
    @Override
    public int getId() {
        return opId;
    }

    @Override
    public String getSymbol() {
        // Several ids share one symbol, so a symbol cannot be mapped back to a single operator.
        switch (opId) {
            case 0:
                return "OR"; //$NON-NLS-1$
            case 1:
                return "AND"; //$NON-NLS-1$
            case 2:
                return "="; //$NON-NLS-1$
            case 3:
                return "<>"; //$NON-NLS-1$
            case 4:
                return ">"; //$NON-NLS-1$
            case 5:
                return ">="; //$NON-NLS-1$
            case 6:
                return "<"; //$NON-NLS-1$
            case 7:
                return "<="; //$NON-NLS-1$
            // Ids 8, 9, 13 and 14 all render as INSTR, so CONTAINS and INSTR_ANY print the same.
            case 8: // -fall through-
            case 9: // -fall through-
            case 13: // -fall through-
            case 14:
                return "INSTR"; //$NON-NLS-1$
            case 10:
                return "IN"; //$NON-NLS-1$
            case 11:
                return "ISNULL"; //$NON-NLS-1$
            case 12:
                return "NOT ISNULL"; //$NON-NLS-1$
            // Ids 15 and 16 both render as INSTRREV.
            case 15: // -fall through-
            case 16:
                return "INSTRREV"; //$NON-NLS-1$
            case 17:
                return "TRUE"; //$NON-NLS-1$
            case 18:
                return "FALSE"; //$NON-NLS-1$
        }
        // Reached only for an id outside 0 to 18, and none of the declared constants has such an
        // id.
        throw new IllegalArgumentException("unknown Op id: " + opId);
    }

    /**
     * returns the Operator for a id
     *
     * @param id The id of the operator
     * @return the Operator
     */
    public static SqlOperator fromId(int id) {
        // Returns the shared constant rather than a new instance. For example, fromId(7) is
        // LESS_EQUAL, so == also works between results.
        switch (id) {
            case 0:
                return OR;
            case 1:
                return AND;
            case 2:
                return EQUAL;
            case 3:
                return NOT_EQUAL;
            case 4:
                return GREATER;
            case 5:
                return GREATER_EQUAL;
            case 6:
                return LESS;
            case 7:
                return LESS_EQUAL;
            case 8:
                return CONTAINS;
            case 9:
                return CONTAINS_ALT;
            case 10:
                return IN;
            case 11:
                return IS_NULL;
            case 12:
                return IS_NOT_NULL;
            case 13:
                return INSTR_ANY;
            case 14:
                return INSTR_ANY_ALT;
            case 15:
                return INSTR_REVERSE;
            case 16:
                return INSTR_REVERSE_ALT;
            case 17:
                return TRUE;
            case 18:
                return FALSE;

        }
        // Ids outside 0 to 18 are rejected rather than mapped to a default.
        throw new IllegalArgumentException("unknown Op id: " + id);

    }

    /**
     * Compares ids only, matching hashCode, so CONTAINS and CONTAINS_ALT are unequal even though
     * their symbols match.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof SqlOperator && ((SqlOperator)o).getId() == opId;
    }

    @Override
    public int hashCode() {
        return opId;
    }

    /**
     * Shows the symbol, so toString output is not unique across operators.
     */
    @Override
    public @Nonnull String toString() {
        return getSymbol();
    }

}
