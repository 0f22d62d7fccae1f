package com.inet.report.repository;

import javax.swing.event.ChangeEvent;

/**
 * Simple extension of ChangeEvent with {@link CCResource} as source and the type of the change of the resource.
 * 
 */
public class ResourceChangeEvent extends ChangeEvent
{
    private int type = 0;

    /**
     * Create a new Repository {@link ResourceChangeEvent}.
     * 
     * @param source The source of the event.
     * @param type The change type of the source
     */
    public ResourceChangeEvent( CCResource source, int type )
    {
        // The source is always a CCResource, which the cast in getResource depends on.
        super( source );
        this.type = type;
    }

    /**
     * Gets the affected resource
     * 
     * @return the affected resource
     */
    public CCResource getResource()
    {
        return (CCResource)super.getSource();
    }

    /**
     * Gets the type of change
     * 
     * @return the change type
     */
    public int getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getSource()
    {
        return getResource();
    }
}
