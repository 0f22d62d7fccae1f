package com.inet.report.formula;

/**
 ** Node that wraps an operand, printed as A(operand).
 */
public final class AddressNode extends ValueType
{

    /**
     * the wrapped operand
     */
    final ValueType operand;

    /**
     * Constructor for AddressNode
     * 
     * @param operand the wrapped operand.
     */
    public AddressNode( ValueType operand ) {
        // The wrapper is created with kind 10; toString shows the wrapped operand as A(operand).
        super( 10 );
        this.operand = operand;
    }

    /**
     * Convert the Node to String returnd by subnode
     */
    @Override
    public String toString() {
        return "A(" + operand.toString() + ")";
    }

}
