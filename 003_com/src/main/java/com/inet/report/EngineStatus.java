/*
 * Collects EngineError entries in insertion order in one ArrayList. Public callers can only read
 * the count and get entries by index, while package code adds, removes, clears, tests and copies
 * them out.
 */
package com.inet.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * EngineStatus is a list of EngineError instances plus simplified accession methods to retrieve information from all
 * occurred errors.
 *
 */
public class EngineStatus implements Serializable
{
    /** internal storage. */
    private final ArrayList<EngineError> errors = new ArrayList<EngineError>();

    /** internal usage. */
    EngineStatus()
    {
    }

    /**
     * @return the number of entries.
     */
    public int getErrorCount()
    {
        return errors.size();
    }

    /**
     * An index outside 0 to getErrorCount()-1 throws IndexOutOfBoundsException from the list.
     */
    public EngineError getError( int index )
    {
        return errors.get( index );
    }

    boolean addError( EngineError e )
    {
        return errors.add( e );
    }

    boolean addAll( Collection<? extends EngineError> c )
    {
        return errors.addAll( c );
    }

    void clear()
    {
        errors.clear();
    }

    boolean containsError( EngineError e )
    {
        // Membership and removal by object use EngineError's equals.
        return errors.contains( e );
    }

    boolean isEmpty()
    {
        return errors.isEmpty();
    }

    Iterator<EngineError> iterator()
    {
        return errors.iterator();
    }

    EngineError removeErrorAt( int index )
    {
        // Removing shifts later entries down by one index.
        return errors.remove( index );
    }

    boolean removeError( EngineError e )
    {
        return errors.remove( e );
    }

    EngineError[] toErrorArray()
    {
        // Returns a new array of exactly the current size, so later list changes do not reach it.
        return errors.toArray( new EngineError[errors.size()] );
    }
}
