package com.inet.report.renderer.base;

/**
 * A chain of {@link IntListener} objects to simplify client code.
 * <ul>
 * <li>This class have no synchronization and therefore is not thread safe.
 * <li>The listeners are not sorted or grouped in any way.
 * </ul>
 */
public class ListenerChain
{

    /**
     * A toplevel composite or single listener.
     */
    private IntListener listener;

    /**
     * Add a listener. The same listener can added multiple times.
     *
     * @param newListener a non-null listener
     */
    public void addListener( IntListener newListener )
    {
        // combine keeps the existing chain as the first branch, so listeners are notified in the
        // order they were added. Adding a listener twice notifies it twice.
        this.listener = combine( this.listener, newListener );
    }

    /**
     * Remove the given listener or composite. The combination is considered as one unit and can with only removed as
     * whole.<br>
     * To remove a listener multiple times, test the listener before.<br>
     * To remove a composite, keep a reference to the top listener object and compare with it, before calling this method.
     *
     * @param oldListener a non-null listener or composite
     */
    public void removeListener( IntListener oldListener )
    {
        // Matching is by identity, never by equals.
        this.listener = removeFrom( this.listener, oldListener );
    }

    /**
     * Combine two listeners to add.
     *
     * @param first a listener, can be null
     * @param second a listener, can be null
     * @return a combination of listers, if both listeners are non-null, otherwise one listener
     */
    protected static IntListener combine( IntListener first, IntListener second )
    {
        if( first == null )
        {
            return second;
        }
        if( second == null )
        {
            return first;
        }
        return new CompositeListener( first, second );
    }

    /**
     * Remove a listener from a combined listener.<br>
     * This will also match if the top listeners are not equal.
     *
     * @param chain the combined listener, can be null
     * @param target the listener to remove, can be null
     * @return the collection without the target listener
     */
    protected static IntListener removeFrom( IntListener chain, IntListener target )
    {
        // An identity match on the whole chain removes everything at once, and a null chain stays
        // empty.
        if( chain == target || chain == null )
        {
            return null;
        }
        if( chain instanceof CompositeListener )
        {
            return ( (CompositeListener)chain ).without( target );
        }
        // It is a single listener and it is not the target
        return chain;
    }

    /**
     * Notify all listeners
     *
     * @param value the state
     */
    public void notifyListeners( int value )
    {
        if( this.listener != null )
        {
            this.listener.handle( value );
        }
    }

    /**
     * A listeners that combines multiple listeners to notify.
     */
    private static class CompositeListener implements IntListener
    {

        /**
         * Both are non-null: combine only builds a composite from two non-null listeners, and
         * without collapses to a single branch instead of storing null.
         */
        private IntListener first;
        private IntListener second;

        private CompositeListener( IntListener first, IntListener second )
        {
            this.first = first;
            this.second = second;
        }

        private IntListener without( IntListener target )
        {
            // A direct child match removes only that branch. A listener added twice therefore
            // loses only its most recently added occurrence.
            if( target == this.first )
            {
                return this.second;
            }
            if( target == this.second )
            {
                return this.first;
            }
            // Otherwise both branches are searched, and matches nested in either branch are
            // removed.
            IntListener f = removeFrom( this.first, target );
            IntListener s = removeFrom( this.second, target );
            // Returning this when nothing matched keeps the instance unchanged, so callers can
            // compare top-level references.
            if( f == this.first && s == this.second )
            {
                return this;
            }
            return combine( f, s );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handle( int value )
        {
            // The first branch runs before the second, so notification is depth-first in insertion
            // order.
            this.first.handle( value );
            this.second.handle( value );
        }
    }

}
