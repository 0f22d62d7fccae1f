package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * An interface for CFF Dict structures that hold the {@link CFFSubroutinesIndex}.
 *
 * @see CFFTopDict
 */
public interface CFFSubrsIndexHolder
{
    /**
     * A {@link CFFSubroutinesIndex}.
     *
     * @return A {@link CFFSubroutinesIndex}
     * @throws EOFException
     */
    public CFFSubroutinesIndex getSubrsIndex() throws EOFException;
}
