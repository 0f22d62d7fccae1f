package com.inet.report.renderer.doc.controller;

import java.util.ArrayList;

/**
 * List of operations with helpers to search it like a stack.
 */
class OperationStack extends ArrayList<Operation> {

    /**
     * Checks if the given operation is the last in this stack.
     *
     * @param operation the operation to check
     * @return true if the operation is the last
     */
    boolean isLast( Operation operation ) {
        // Throws IndexOutOfBoundsException on an empty stack; compares by identity, not equals.
        return get( size() - 1 ) == operation;
    }

    /**
     * Looks backwards for the operation of the class type before the stopper class or an {@link EndPageOperation} is found.
     *
     * @param searchType the operation type to search
     * @param stopper the searches end operation
     * @return true if the search type was found, false if the stopper or an {@link EndPageOperation} was found before it or nothing was found.
     */
    boolean containsBefore( Class<? extends Operation> searchType, Class<? extends Operation> stopper ) {
        // Scans newest to oldest; a search type equal to the stopper returns true because
        // searchType is tested first.
        for( int i = size() - 1; i >= 0; i-- ) {
            Class<? extends Operation> type = get( i ).getClass();
            if( type == searchType ) {
                return true;
            }
            if( type == stopper ) {
                return false;
            }
            // Searches never cross the end of a previous page.
            if( type == EndPageOperation.class ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Searches backwards from the end, skipping finished pages. The classes are compared for identity.
     *
     * @param operationType The type to find
     * @return The index or -1 if not found
     */
    int lastIndexOfType( Class<? extends Operation> operationType ) {
        return indexOfType( operationType, size() );
    }

    /**
     * Searches backwards from the given index, skipping finished pages. The classes are compared for identity.
     *
     * @param operationType The type to find
     * @param indexFrom The index to search for downwards
     * @return The index or -1 if not found
     */
    int indexOfType( Class<? extends Operation> operationType, int indexFrom ) {
        // Exclusive start: indexFrom itself is not examined.
        int i = indexFrom - 1;
        while( i >= 0 ) {
            Operation o = get( i );
            if( o.getClass() == operationType ) {
                return i;
            } else if( o == EndPageOperation.INSTANCE ) {
                i = indexOfType( BeginPageOperation.class, i );
            } else if( o.getClass() == BeginPageOperation.class ) {
                return -1;
            }
            i--;
        }
        return -1;
    }

    /**
     * Removes all objects from the last occurrence of the given one until the end of the list.
     *
     * @param startOperation the operation to start remove at.
     */
    void truncateFrom( Operation startOperation ) {
        // When the operation is absent, lastIndexOf gives -1 and nothing is removed.
        int index = lastIndexOf( startOperation );
        removeFromIndex( index );
    }

    /**
     * Removes all objects from the given index until the end of the list.
     *
     * @param startIndex the index to start remove at.
     */
    void removeFromIndex( int startIndex ) {
        if( startIndex >= 0 ) {
            int i = size() - 1;
            // Removes from the end so no elements shift during deletion.
            while( i >= startIndex ) {
                remove( i );
                i--;
            }
        }
    }

    /**
     * Searches for the o in the list starting at the position index.
     *
     * @param o the object to be search for.
     * @param index the index to start from in the list.
     * @return if nothing is found a negative value is returned.
     */
    public int indexOfFrom( Object o, int index ) {
        // Throws if index is greater than size; equals-based search on the tail view.
        int p = subList( index, size() ).indexOf( o );
        if( p < 0 ) {
            return p;
        }
        return p + index;
    }

}
