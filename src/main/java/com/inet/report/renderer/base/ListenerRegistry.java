package com.inet.report.renderer.base;

/**
 * Listener register for {@link UpdateListener}.
 */
public class ListenerRegistry
{

    /**
     * Use {@link #addListener(UpdateListener)}
     */
    private UpdateListener listeners;

    /**
     * Add a listener to the update listeners.
     *
     * @param listener the listener to add.
     */
    public void addListener( UpdateListener listener )
    {
        // Listeners form a binary tree of composites. A new listener becomes the right child, so
        // fireUpdate calls listeners in the order they were added.
        listeners = combine( listeners, listener );
    }

    /**
     * Remove a listener from the update listeners.
     *
     * @param listener the listener to remove.
     */
    public void removeListener( UpdateListener listener )
    {
        listeners = remove( listeners, listener );
    }

    protected static UpdateListener combine( UpdateListener a, UpdateListener b )
    {
        // With one side null no composite is made, so a single listener is stored directly.
        if( a == null )
        {
            return b;
        }
        if( b == null )
        {
            return a;
        }
        return new CompositeListener( a, b );
    }

    protected static UpdateListener remove( UpdateListener l, UpdateListener c )
    {
        // Comparison is by identity. A single listener that does not match is kept.
        if( l == c || l == null )
        {
            return null;
        }
        else if( l instanceof CompositeListener )
        {
            return ((CompositeListener)l).excluding( c );
        }
        else
        {
            return l;
        }
    }

    /**
     * Sends the update to the listeners.
     *
     * @param progress the progress to send to the listeners
     */
    public void fireUpdate( int progress )
    {
        if( listeners != null )
        {
            listeners.onUpdate( progress );
        }
    }

    /**
     * This composite of two update listener will be send the update sequential to the two update listener
     *
     */
    private static class CompositeListener implements UpdateListener
    {

        private UpdateListener a;
        private UpdateListener b;

        private CompositeListener( UpdateListener a, UpdateListener b )
        {
            this.a = a;
            this.b = b;
        }

        private UpdateListener excluding( UpdateListener c )
        {
            // A direct child is dropped without searching the other child. Otherwise both branches
            // are searched.
            if( c == a )
            {
                return b;
            }
            else if( c == b )
            {
                return a;
            }
            else
            {
                UpdateListener na = ListenerRegistry.remove( a, c );
                UpdateListener nb = ListenerRegistry.remove( b, c );
                if( na == a && nb == b )
                {
                    // Returning this when nothing changed avoids rebuilding the tree.
                    return this;
                }
                else
                {
                    return ListenerRegistry.combine( na, nb );
                }
            }
        }

        @Override
        public void onUpdate( int progress )
        {
            // a runs before b, so an exception thrown by a keeps b from being called.
            a.onUpdate( progress );
            b.onUpdate( progress );
        }
    }

}
