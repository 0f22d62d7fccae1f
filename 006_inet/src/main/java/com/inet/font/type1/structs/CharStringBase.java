package com.inet.font.type1.structs;

import java.io.EOFException;

/** 
 * Base of Cff Glyph (data location) and Type1 CharString (with its location)
 * It provides decoding infos
 */
public abstract class CharStringBase extends Block
{

    private OperandStack stack = new OperandStack();

    /**
     * isType2 is still false when the decoder field is initialized, so this decoder always uses
     * dictionary number rules.
     */
    boolean isType2 = false;

    private CharStringDecoder decoder = new CharStringDecoder( stack, isType2);

    CharStringBase(int beginOfBuffer, int length, DataBuffer2 data) 
    {
        super(beginOfBuffer, length, data);
    }

    /**
     * Decode the operands in given block.
     * Note the operands can be accessed with the method {@link #getOperand(int)} before calling this method again, or before calling {@link #clearOperands()}.
     * 
     * @param lastPos the end position of the block to decode
     * @return the operator OR -1 if the end of the block was reached.
     * @throws EOFException
     */
    int decodeTo(int lastPos) throws EOFException
    {
        // Operands gather on the shared stack until clearOperands is called; callers must clear it
        // after each operator.
        return decoder.decodeUntil(getData(), lastPos);
    }

    /**
     * return the given operand
     * @param idx
     * @return the operand
     */
    double getOperand( int idx )
    {
        return stack.get( idx );
    }
    
    /**
     * return the count of operands
     * @return the count
     */
    int getOperandCount()
    {
        return stack.size();
    }
    
    /**
     * clear all operands
     */
    void clearOperands()
    {
        stack.reset();
    }

}
