package com.inet.report.repository;

import javax.swing.event.ChangeEvent;

/**
 * Resource related events.
 */
public class ResourceEvent extends ChangeEvent
{

    private static final long serialVersionUID = -45519845008483136L;

    /** Constant for an added resource. */
    public static final int RESOURCE_ADDED = 0;

    /** Constant for a modified resource */
    public static final int RESOURCE_MODIFIED = 1;

    /** Constant for a deleted resource */
    public static final int RESOURCE_DELETED = 2;

    /**
     * As with FolderEvent, the type is stored unchecked; the RESOURCE_* constants are the expected
     * values but any int passes through.
     */
    private int type = 0;

    /**
     * Creates a resource-related event.
     * 
     * @param src
     *            the event source.
     * @param type
     *            the event type.
     */
    public ResourceEvent( BaseResource src, int type )
    {
        super( src );
        this.type = type;
    }

    /**
     * @return the resource which caused the event.
     */
    @Override
    public BaseResource getSource()
    {
        // The cast is safe because the constructor only accepts a BaseResource as the source.
        return (BaseResource)super.getSource();
    }

    /**
     * @return the type of the event.
     */
    public int getType()
    {
        return type;
    }
}
