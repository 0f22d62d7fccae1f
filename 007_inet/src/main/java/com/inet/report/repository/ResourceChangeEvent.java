package com.inet.report.repository;

import java.util.Map;

import javax.swing.event.ChangeEvent;

/**
 * Event in Resources.
 * 
 */
public class ResourceChangeEvent extends ChangeEvent
{

    private int type = 0;

    private Map<String,Object> parameters = null;

    /**
     * Creates a new instance of ResourceChangeEvent.
     * 
     * @param source the resource which was changed.
     * @param type the type of the change.
     */
    public ResourceChangeEvent( CCResource source, int type )
    {
        this( source, type, null );
    }

    /**
     * Creates a new instance of ResourceChangeEvent.
     * 
     * @param source the resource which was changed.
     * @param type the type of the change.
     * @param parameters optional parameters or null.
     */
    public ResourceChangeEvent( CCResource source, int type, Map<String,Object> parameters )
    {
        super( source );
        this.type = type;
        // The map is kept as given and may be null.
        this.parameters = parameters;
    }

    /**
     * Returns the resource which has changed.
     * 
     * @return the resource where the change occured.
     */
    public CCResource getResource()
    {
        return (CCResource)super.getSource();
    }

    /**
     * Returns the type of the change event.
     * 
     * @return the type of change for this resource event.
     */
    public int getType()
    {
        return type;
    }

    @Override
    public Object getSource()
    {
        // Returns the source as the CCResource given to the constructor.
        return getResource();
    }

    /**
     * Return optional parameters or null if not set.
     * 
     * @return optional parameters or null.
     */
    public Map<String,Object> getParameters()
    {
        return parameters;
    }
}
