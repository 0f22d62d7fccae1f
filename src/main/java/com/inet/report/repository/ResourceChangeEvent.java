package com.inet.report.repository;

import java.util.Map;

import javax.swing.event.ChangeEvent;

/**
 * This class is used as event for a change of a {@link CCResource}.
 *
 */
public class ResourceChangeEvent extends ChangeEvent
{
    private int changeType = 0;
    private Map<String, Object> parameters = null;

    /**
     * Constructor of this class.
     *
     * @param resource The resource, which is subject of the change.
     * @param changeType The change type.
     * @param parameters Some parameters, which are used by specific change types. It can be null
     */
    public ResourceChangeEvent(CCResource resource, int changeType, Map<String, Object> parameters)
    {
        // EventObject rejects a null source with IllegalArgumentException, so resource must not be
        // null.
        super(resource);
        this.changeType = changeType;
        this.parameters = parameters;
    }

    /**
     *
     * @return The subject of the change as {@link CCResource}. Same as getSource().
     */
    public CCResource getResource()
    {
        // The cast always succeeds because the constructor accepts only a CCResource. This must
        // call super.getSource(), since getSource() itself delegates here and would recurse.
        return (CCResource)super.getSource();
    }

    /**
     *
     * @return The specific change type.
     */
    public int getChangeType()
    {
        return changeType;
    }

    /**
     * The method may return parameters, which depends on the {@link #getChangeType() type} of the event.
     *
     * @return The parameters for the ResourceChangeEvent. It can be null
     */
    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    /**
     * Returns the source of this event. Same as {@link #getResource()}
     *
     * @return the source or null
     */
    @Override
    public Object getSource()
    {
        return getResource();
    }
}
