package com.inet.report.renderer.base;

/**
 * Simple event manager for event firing and Listener management.
 */
public class RendererEventManager
{

    /**
     * Holds null, a single listener, or a chain of Entry pairs. This avoids allocating a list when
     * there are zero or one listeners.
     */
    private RendererListener listeners;

    /**
     * Add a RendererListener to the renderer.
     * 
     * @param l The listener to add.
     */
    public void addRendererListener( RendererListener l )
    {
        listeners = addInternal( listeners, l );
    }

    /**
     * Remove a RendererListener from the renderer.
     * 
     * @param l The listener to remove.
     */
    public void removeRendererListener( RendererListener l )
    {
        listeners = removeInternal( listeners, l );
    }

    /**
     * Handles the case of listener being used for event firing or event listeners.
     * 
     * @param a The first listener to add.
     * @param b The second listener to add.
     * @return The combined listener.
     */
    protected static RendererListener addInternal( RendererListener a, RendererListener b )
    {
        // Adding to an empty chain returns the listener itself without wrapping. Adding null
        // changes nothing.
        if( a == null )
            return b;
        if( b == null )
            return a;

        return new RendererEventManager.Entry( a, b );
    }

    /**
     * Handles the case of where a listener is used for event firing or event listeners, and is to be removed.
     * 
     * @param l The listener to remove.
     * @param oldl The listener to be removed.
     * @return The combined listener.
     */
    protected static RendererListener removeInternal( RendererListener l, RendererListener oldl )
    {
        // Removal is by identity. If the same listener was added twice, only one of the entries is
        // removed.
        if( l == oldl || l == null )
        {
            return null;
        }
        if( l instanceof RendererEventManager.Entry )
        {
            return ((RendererEventManager.Entry)l).remove( oldl );
        }

        return l; // a single other listener stays unchanged
    }

    /**
     * Fires a state change to all the listeners
     * 
     * @param state state of the RendererListener
     */
    public void fireStateChanged( int state )
    {
        if( listeners != null )
            listeners.stateChanged( state );
    }

    private static class Entry implements RendererListener
    {

        private RendererListener first;

        private RendererListener second;

        private Entry( RendererListener a, RendererListener b )
        {
            first = a;
            second = b;
        }

        private RendererListener remove( RendererListener oldl )
        {
            if( oldl == first )
                return second;
            if( oldl == second )
                return first;

            // Recurses into both branches; each call removes at most one matching instance.
            RendererListener a = RendererEventManager.removeInternal( first, oldl );
            RendererListener b = RendererEventManager.removeInternal( second, oldl );

            // Returns the same instance when nothing changed, so that outer levels can detect that
            // no removal happened.
            if( a == first && b == second )
            {
                return this; // it's not here
            }
            return RendererEventManager.addInternal( a, b );
        }

        @Override
        public void stateChanged( int state )
        {
            first.stateChanged( state );
            second.stateChanged( state );
        }
    }

}
