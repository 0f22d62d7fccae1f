package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * Supplies a local subroutine index, which callers check for null.
 */
public interface SubrSource
{
    public SubroutineIndex getSubrs()throws EOFException ;

}
