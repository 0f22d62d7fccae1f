package com.inet.taskplanner.server.api.error;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The settings of a definition are not valid. Holds one localized message for each problem.
 */
public class ValidationException extends Exception
{
    private final List<String> messages;

    /**
     * @param messages the localized messages, one for each problem
     */
    public ValidationException( @Nonnull String... messages )
    {
        super( String.join( "\n", messages ) );
        this.messages = Arrays.asList( messages );
    }

    /**
     * @param messages the localized messages, one for each problem
     */
    public ValidationException( @Nonnull List<String> messages )
    {
        this( messages.toArray( new String[0] ) );
    }

    /**
     * @return the localized messages, one for each problem
     */
    @Nonnull
    public List<String> getMessages()
    {
        return messages;
    }
}
