package com.inet.taskplanner.server.api.action;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the definition of the result action that prints the print results.
 */
public class PrintResultActionBuilder
{
    /** the extension name of the action */
    public static final String EXTENSION_NAME = "result.print";

    private PrintResultActionBuilder()
    {
        // static only
    }

    /**
     * @param printerName the name of the printer or null for the default printer
     * @return the definition
     */
    @Nonnull
    public static ResultActionDefinition create( @Nullable String printerName )
    {
        ResultActionDefinition definition = new ResultActionDefinition( EXTENSION_NAME );
        definition.setProperty( "printer", printerName );
        return definition;
    }
}
