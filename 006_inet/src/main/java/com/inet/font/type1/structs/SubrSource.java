/*
 * Supplies a dictionary's private subroutine index, or null, for FontSubsetter.writeSubrs.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

public interface SubrSource {
    LocalSubrIndex getPrivateSubrs() throws EOFException;
}
