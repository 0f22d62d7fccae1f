package com.inet.report;

/**
 * Databaseverbindung zur Datenbank, die freigegeben werden muss.
 */
public class DisposableDatabase extends Database
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize( ) throws Throwable
    {
        // Adds nothing beyond the superclass finalize.
        super.finalize( );
    }
}
