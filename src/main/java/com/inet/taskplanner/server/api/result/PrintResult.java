package com.inet.taskplanner.server.api.result;

import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A result of the flavor {@link ResultFlavor#PRINT}: pages that a print action sends to a printer.
 */
public interface PrintResult extends Result, Printable
{
    /**
     * {@inheritDoc}
     * @return {@link ResultFlavor#PRINT}
     */
    @Override
    default @Nonnull List<ResultFlavor> getFlavors()
    {
        return Collections.singletonList( ResultFlavor.PRINT );
    }

    /**
     * Called by the print action before printing: set the attributes the result needs, e.g. the page format.
     * @param job the printer job
     * @param attributes the attributes of the request
     */
    void updateAttributes( @Nonnull PrinterJob job, @Nonnull PrintRequestAttributeSet attributes );
}
