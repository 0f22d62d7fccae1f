package com.inet.report.renderer.base;

/**
 * A list of listeners to a page renderer.
 */
public class ListenerChain {

    /**
     * Two listeners.
     */
    private static class ListenerPair implements PageListener {

        /** The first listener, must never be <code>null</code>. */
        private PageListener first;

        /** The second listener, must never be <code>null</code>. */
        private PageListener second;

        /**
         * Creates a new instance, specifying the first and second listener.
         * 
         * @param first the first listener, must not be <code>null</code>.
         * @param second the second listener, must not be <code>null</code>.
         */
        private ListenerPair( PageListener first, PageListener second ) {
            super();
            this.first = first;
            this.second = second;
        }

        /**
         * {@inheritDoc}
         */
        public void onPageEvent( int event ) {
            // First is notified before second, and combine appends to the right, so listeners
            // receive events in the order they were added.
            first.onPageEvent( event );
            second.onPageEvent( event );
        }

        /**
         * Clones this list, skipping <code>listener</code>. Will return <code>this</code> if <code>listener</code> is not
         * part of this list.
         * 
         * @param listener the listener to skip, must not be <code>null</code>.
         * @return a new list without <code>listener</code>.
         */
        private PageListener without( PageListener listener ) {
            // Identity comparison. Only the occurrence found at this level is dropped, so a
            // listener added twice needs one removal per occurrence.
            if( listener == first ) {
                return second;
            }
            if( listener == second ) {
                return first;
            }
            PageListener firstNew = remove( first, listener );
            PageListener secondNew = remove( second, listener );
            // If neither side changed, the same instance is returned instead of a new pair being
            // allocated.
            if( firstNew == first && secondNew == second ) {
                return this;
            }
            // combine collapses a side that became null, so a pair never holds a null listener.
            return combine( firstNew, secondNew );
        }
    }

    /**
     * Null when empty, the listener itself when there is one, otherwise a left-nested tree of
     * ListenerPair nodes.
     */
    private PageListener chain;

    /**
     * Creates a new instance.
     */
    public ListenerChain() {
        super();
    }

    /**
     * Appends <code>pageListener</code> to this chain.
     * 
     * @param pageListener the listener.
     */
    public void addListener( PageListener pageListener ) {
        // Adding null leaves the chain unchanged, because combine returns the other side.
        chain = combine( chain, pageListener );
    }

    /**
     * Removes <code>pageListener</code> from this chain.
     * 
     * @param pageListener the listener.
     */
    public void removeListener( PageListener pageListener ) {
        // Removal matches by identity, not equals; an unknown listener leaves the chain as it is.
        chain = remove( chain, pageListener );
    }

    /**
     * Creates a list from <code>first</code> and <code>second</code>, returning the non-<code>null<code> list if the
     * other list is <code>null</code>.
     * 
     * @param first the list to the left of <code>second</code>.
     * @param second the list to the right of <code>first</code>.
     * @return a list joining the two lists.
     */
    protected static PageListener combine( PageListener first, PageListener second ) {
        if( null == first ) {
            return second;
        } else if( null == second ) {
            return first;
        } else {
            return new ListenerPair( first, second );
        }
    }

    /**
     * Clones the list <code>first</code>, skipping <code>listener</code>. Will return a list equals to <code>first</code>
     * if <code>listener</code> is not part of the <code>first</code>.
     * 
     * @param first the list.
     * @param listener the listener to skip, must not be <code>null</code>.
     * @return a new list without <code>listener</code>.
     */
    protected static PageListener remove( PageListener first, PageListener listener ) {
        // Removing the whole chain or removing from an empty chain both yield null, which means no
        // listeners.
        if( first == listener || first == null ) {
            return null;
        } else if( first instanceof ListenerPair ) {
            // copy the pair without the listener
            return ( (ListenerPair) first ).without( listener );
        } else {
            // a single listener other than the one to remove
            return first;
        }
    }

    /**
     * Passes the event to all listeners of this chain.
     * 
     * @param event the event.
     */
    public void fireEvent( int event ) {
        // The chain is null when no listener was added or all were removed.
        if( null != chain ) {
            chain.onPageEvent( event );
        }
    }
}
