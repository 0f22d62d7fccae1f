package com.inet.report.formula;

/**
 ** Node that wraps an operand, printed as R(operand).
 */
public final class RangeNode extends ValueType
{

    /**
     * the wrapped operand
     */
    final ValueType operand;

    /**
     * Constructor for RangeNode
     * 
     * @param operand the wrapped operand.
     */
    public RangeNode( ValueType operand ) {
        // The wrapper is created with kind 9; toString shows the wrapped operand as R(operand).
        super( 9 );
        this.operand = operand;
    }

    /**
     * Convert the Node to String returnd by subnode
     */
    @Override
    public String toString() {
        return "R(" + operand + ")";
    }

}
