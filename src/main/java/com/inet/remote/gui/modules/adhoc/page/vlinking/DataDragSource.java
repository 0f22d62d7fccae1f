package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.remote.gui.echo2.DoubleClickDragSource;

import nextapp.echo2.app.Component;

/**
 * A special double click drag source for the various draggable components on the Adhoc page. The "user data" object can
 * be used to identify the drag source.
 */
public class DataDragSource extends DoubleClickDragSource
{

    /**
     * Identifies the drag source to whoever receives it; may be null, and setUserData can replace
     * it at any time after construction.
     */
    private Object userData;

    /**
     * Creates a new drag source.
     *
     * @param component The underlying component (e.g. a panel)
     * @param userData An optional user data object to store information about the underlying component
     */
    public DataDragSource( Component component, Object userData )
    {
        super( component );
        this.userData = userData;
    }

    /**
     * Sets the user data.
     *
     * @param userData The new user data
     */
    public void setUserData( Object userData )
    {
        this.userData = userData;
    }

    /**
     * Returns the user data.
     *
     * @return user data. May be <code>null</code>.
     */
    public Object getUserData()
    {
        return userData;
    }

}
