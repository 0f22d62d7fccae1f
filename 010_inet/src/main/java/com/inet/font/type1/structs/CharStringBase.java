package com.inet.font.type1.structs;

import java.io.EOFException;

public abstract class CharStringBase extends DataBlock {


    private OperandStack valueStack;
    boolean type2Mode;
    private CharStringDecoder decoder;

    CharStringBase( int offset, int length, CffDataReader reader ) {
        super( offset, length, reader );
        this.valueStack = new OperandStack();
        // The decoder is fixed at construction with dict mode, since type2Mode is false at this
        // point.
        this.type2Mode = false;
        this.decoder = new CharStringDecoder( valueStack, type2Mode );
    }

    /**
     * Reads operands onto the value stack up to the next operator, returning it, or -1 at end.
     */
    int readOp( int end ) throws EOFException {
        CffDataReader fileBuffer = getReader();
        return decoder.readOperators( fileBuffer, end );
    }

    /**
     * return the operand at the given index of the value stack
     * @return
     */
    double getValue(int index) {
        return valueStack.getAt( index );
    }

    /**
     * return the depth of the value stack
     * @return
     */
    int getStackSize() {
        return valueStack.getDepth();
    }

    void clearStack() {
        this.valueStack.reset();
    }



}
