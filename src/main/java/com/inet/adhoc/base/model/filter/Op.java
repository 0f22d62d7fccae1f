package com.inet.adhoc.base.model.filter;

/**
 * This class encapsulated the values of an operation in a expression. The operations can be applied for different field
 * types.
 */
public class Op implements Evaluable {

    /**
     * For concatenating expressions.
     */
    public static final int OR = 0;

    /**
     * For concatenating expressions.
     */
    public static final int AND = 1;

    /**
     * Is exact equal to.
     */
    public static final int EQUAL = 2;

    /**
     * Is not equal to.
     */
    public static final int NOT_EQUAL = 3;

    /**
     * Greater than.
     */
    public static final int GREATER = 4;

    /**
     * Greater than or equal.
     */
    public static final int GREATER_THAN = 5;

    /**
     * Less than.
     */
    public static final int LESS = 6;

    /**
     * Less than or equal.
     */
    public static final int LESS_THAN = 7;

    /**
     * Contains.
     */
    public static final int CONTAINS = 8;

    /**
     * Not contained.
     */
    public static final int CONTAINS_NOT = 9;

    /**
     * Between two values. (range)
     */
    public static final int BETWEEN = 10;

    /**
     * If the given value is null.
     */
    public static final int NULL = 11;

    /**
     * If the given value is not null.
     */
    public static final int NOT_NULL = 12;

    /**
     * If the given String starts with the given subString
     */
    public static final int STARTS_WITH = 13;

    /**
     * If the given String not starts with the given subString
     */
    public static final int STARTS_WITH_NOT = 14;

    /**
     * If the given String ends with the given subString
     */
    public static final int ENDS_WITH = 15;

    /**
     * If the given String not ends with the given subString
     */
    public static final int ENDS_WITH_NOT = 16;

    /**
     * If the given value is of type boolean and true.
     */
    public static final int TRUE = 17;

    /**
     * If the given value is of type boolean and false.
     */
    public static final int FALSE = 18;

    /**
     * Logical OR for concatenating expressions.
     */
    public static final Op OP_OR = new Op( OR );

    /**
     * Logical AND for concatenating expressions.
     */
    public static final Op OP_AND = new Op( AND );

    /**
     * Logical exact equal.
     */
    public static final Op OP_EQUAL = new Op( EQUAL );

    /**
     * Logical not equal.
     */
    public static final Op OP_NOT_EQUAL = new Op( NOT_EQUAL );

    /**
     * Logical greater.
     */
    public static final Op OP_GREATER = new Op( GREATER );

    /**
     * Logical greater than (or equal).
     */
    public static final Op OP_GREATER_THAN = new Op( GREATER_THAN );

    /**
     * Logical less.
     */
    public static final Op OP_LESS = new Op( LESS );

    /**
     * Logical less than (or equal).
     */
    public static final Op OP_LESS_THAN = new Op( LESS_THAN );

    /**
     * Contains.
     */
    public static final Op OP_CONTAINS = new Op( CONTAINS );

    /**
     * contains not.
     */
    public static final Op OP_CONTAINS_NOT = new Op( CONTAINS_NOT );

    /**
     * Between.
     */
    public static final Op OP_BETWEEN = new Op( BETWEEN );

    /**
     * Is null.
     */
    public static final Op OP_NULL = new Op( NULL );

    /**
     * Is not null.
     */
    public static final Op OP_NOT_NULL = new Op( NOT_NULL );

    /**
     * Starts with.
     */
    public static final Op OP_STARTS_WITH = new Op( STARTS_WITH );

    /**
     * Starts with not.
     */
    public static final Op OP_STARTS_WITH_NOT = new Op( STARTS_WITH_NOT );

    /**
     * Ends with.
     */
    public static final Op OP_ENDS_WITH = new Op( ENDS_WITH );

    /**
     * Ends with not.
     */
    public static final Op OP_ENDS_WITH_NOT = new Op( ENDS_WITH_NOT );

    /**
     * Is true.
     */
    public static final Op OP_TRUE = new Op( TRUE );

    /**
     * Is false.
     */
    public static final Op OP_FALSE = new Op( FALSE );

    /**
     * List of operators for Strings.
     */
    public static final Op[] STRING_OPS = new Op[]{ OP_EQUAL, OP_NOT_EQUAL, OP_GREATER, OP_GREATER_THAN, OP_LESS, OP_LESS_THAN,
                                             OP_CONTAINS, OP_CONTAINS_NOT, OP_STARTS_WITH, OP_STARTS_WITH_NOT,
                                             OP_ENDS_WITH, OP_ENDS_WITH_NOT, OP_NULL, OP_NOT_NULL };

    /**
     * List of operators for binary values.
     */
    public static final Op[] BINARY_OPS = new Op[]{ OP_NULL, OP_NOT_NULL };

    /**
     * List of operators for Boolean values.
     */
    public static final Op[] BOOLEAN_OPS = new Op[]{ OP_TRUE, OP_FALSE, OP_NULL, OP_NOT_NULL };

    /**
     * List of operators for numeric values.
     */
    public static final Op[] NUMBER_OPS = new Op[]{ OP_EQUAL, OP_NOT_EQUAL, OP_GREATER, OP_GREATER_THAN, OP_LESS, OP_LESS_THAN,
                                             OP_BETWEEN, OP_NULL, OP_NOT_NULL };

    /**
     * One of the int constants above; equality and hashCode depend only on this code.
     */
    private final int opCode;

    /**
     * Create a Op object. The object cannot be instantiated outside of this class. Use one of the predefined
     * <code>OP_xyz</code> constants.
     *
     * @param opCode The operator to create.
     */
    private Op( int opCode ) {
        this.opCode = opCode;
    }

    /**
     * @return The id of the operator.
     */
    public int getId() {
        return opCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String eval() {
        switch( opCode ) {
            case OR:
                return "OR";
            case AND:
                return "AND";
            case EQUAL:
                return "=";
            case NOT_EQUAL:
                return "<>";
            case GREATER:
                return ">";
            case GREATER_THAN:
                return ">=";
            case LESS:
                return "<";
            case LESS_THAN:
                return "<=";
            case BETWEEN:
                // BETWEEN's IN text is not what Expr writes, since Expr expands BETWEEN to two
                // bounds.
                return "IN";
            case STARTS_WITH:
                // Starts-with, contains and their negations all share INSTR. Expr tells them apart
                // by the position test it appends.
                return "INSTR";
            case STARTS_WITH_NOT:
                return "INSTR";
            case ENDS_WITH:
                // Both ends-with operators use INSTRREV, and Expr computes the expected position
                // from lengths.
                return "INSTRREV";
            case ENDS_WITH_NOT:
                return "INSTRREV";
            case TRUE:
                return "TRUE";
            case FALSE:
                return "FALSE";
            case NULL:
                return "ISNULL";
            case NOT_NULL:
                // Two words, so Expr's ISNULL (field) form becomes NOT ISNULL (field).
                return "NOT ISNULL";
            case CONTAINS:
                return "INSTR";
            case CONTAINS_NOT:
                return "INSTR";
        }
        // Codes outside 0..18 cannot come from the private constructor, so this only guards
        // against bad ids.
        throw new IllegalArgumentException( "unknown Op id: " + opCode );
    }

    /**
     * Returns the operator object used in e.g. XML serialization. Note, that operator objects are fixed constants,
     * therefore this method will return always the same objects, e.g. for the OP_AND operator the object OP_AND will be
     * returned.
     *
     * @param opcode The operator number.
     * @return The operator object (OP_xyz).
     */
    public static Op getInstance( int opcode ) {
        // Returns the shared constants, so identity comparisons such as op == Op.OP_NULL in Expr
        // also work for ops read from XML.
        switch( opcode ) {
            case OR:
                return OP_OR;
            case AND:
                return OP_AND;
            case EQUAL:
                return OP_EQUAL;
            case NOT_EQUAL:
                return OP_NOT_EQUAL;
            case GREATER:
                return OP_GREATER;
            case GREATER_THAN:
                return OP_GREATER_THAN;
            case LESS:
                return OP_LESS;
            case LESS_THAN:
                return OP_LESS_THAN;
            case BETWEEN:
                return OP_BETWEEN;
            case STARTS_WITH:
                return OP_STARTS_WITH;
            case STARTS_WITH_NOT:
                return OP_STARTS_WITH_NOT;
            case ENDS_WITH:
                return OP_ENDS_WITH;
            case ENDS_WITH_NOT:
                return OP_ENDS_WITH_NOT;
            case TRUE:
                return OP_TRUE;
            case FALSE:
                return OP_FALSE;
            case NULL:
                return OP_NULL;
            case NOT_NULL:
                return OP_NOT_NULL;
            case CONTAINS:
                return OP_CONTAINS;
            case CONTAINS_NOT:
                return OP_CONTAINS_NOT;
        }
        // Saved XML with an id outside 0..18 fails here while reading.
        throw new IllegalArgumentException( "unknown Op id: " + opcode );
    }

    /**
     * Get the list of Operators available for a given field type.
     *
     * @param fieldType The field type to get the operators for.
     * @return The list of Operators as an array.
     */
    public static Op[] getOperators( int fieldType ) {
        // Type 1 is string, 6 boolean and 7 binary. Every other type, dates included, gets the
        // numeric operator list.
        switch( fieldType ) {
            case 1:
                return STRING_OPS;

            case 6:
                return BOOLEAN_OPS;

            case 7:
                return BINARY_OPS;

            default:
                return NUMBER_OPS;
        }
    }

    /**
     * Get the number of values required for this operation.
     *
     * @return the number of values required for this operation: 0..2.
     */
    public int getRequiredValueCount() {
        // OR and AND also report 1, though they are only used as connectors.
        switch( opCode ) {
            case NOT_NULL:
                return 0;
            case NULL:
                return 0;
            case TRUE:
                return 0;
            case FALSE:
                return 0;
            case BETWEEN:
                return 2;
        }
        // Any other operator, including the connectors, expects one value.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        // Compares ids, so it stays correct even for a non-canonical instance.
        return ( o instanceof Op ) && ( ( (Op)o ).getId() == opCode );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return opCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return eval();
    }
}
