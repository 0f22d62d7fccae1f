package com.inet.report.adhoc.designer.events;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.adhoc.designer.DesignElementTracker;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a collection of {@link DesignEvent}, that will be executed in order
 */
public class CompositeEvent implements DesignEvent
{

    /**
     * The list is kept as passed, not copied, so changes by the caller show up in later
     * executions.
     */
    @Nonnull
    private List<@Nonnull DesignEvent> events;

    /**
     * Creates a new {@link CompositeEvent}
     *
     * @param events a {@link List} of {@link DesignEvent}
     */
    public CompositeEvent( @Nonnull List<@Nonnull DesignEvent> events )
    {
        super();
        this.events = events;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( @Nonnull Engine engine, @Nonnull DesignElementTracker designElementTracker ) throws ReportException
    {
        // Runs in list order and stops at the first exception, leaving earlier events applied.
        for( DesignEvent event : this.events )
        {
            event.execute( engine, designElementTracker );
        }
    }

}
