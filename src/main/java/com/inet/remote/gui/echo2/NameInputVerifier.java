package com.inet.remote.gui.echo2;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Checks a name entered in an {@link InputDialog}: the name must not be one of the existing names.
 */
public class NameInputVerifier implements Serializable
{

    private static final long serialVersionUID = 1L;

    private final String[]    existingNames;

    private final String      errorMessage;

    private final boolean     ignoreCase;

    /**
     * Creates a verifier.
     *
     * @param existingNames the names that are already used
     * @param errorMessage the message if the name is already used
     * @param ignoreCase true if names that differ only in case are the same
     */
    public NameInputVerifier( String[] existingNames, String errorMessage, boolean ignoreCase )
    {
        this.existingNames = existingNames == null ? new String[0] : existingNames;
        this.errorMessage = errorMessage;
        this.ignoreCase = ignoreCase;
    }

    /**
     * Checks the name.
     *
     * @param name the entered name
     * @return null if the name is valid, else the error message
     */
    @Nullable
    public String verify( String name )
    {
        if( name == null )
        {
            return null;
        }
        for( String existing : existingNames )
        {
            if( ignoreCase ? existing.equalsIgnoreCase( name ) : existing.equals( name ) )
            {
                return errorMessage;
            }
        }
        return null;
    }
}
