package com.inet.lib.util;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.FastStringReader;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Class to store a list of T objects which have a mapper function in a tree.
 * 
 * @param <T> the type of the stored values
 */
@InternalApi
public class ReaderSearchTree<T> {

    /**
     * Nodes store 1-based indexes into this list, so it is copied here and never changed after
     * construction.
     */
    @Nonnull
    private final ArrayList<T> values;

    /**
     * Array structure:
     * Storage of keyLetter, child reference, value index (1 based, 0 for none):
     * 3* nodeCount
     */
    @Nonnull
    private final int[] nodes;

    /**
     * Create a tree optimized for fast "startWith" search.
     * 
     * @param values list of objects
     * @param valueMapper map the object to search string
     */
    public ReaderSearchTree( @Nonnull Collection<T> values,
                             @Nonnull Function<T, String> valueMapper )
    {
        this.values = new ArrayList<>( values );
        int size = this.values.size();
        // Each character adds at most one node triple plus one end-marker triple (6 ints); the
        // extra 1 covers the root list's marker. For "ab" and "ac", nodeCount is 5 and 30 ints are
        // reserved.
        int nodeCount = 1;
        int index = size;
        while( index > 0 ) {
            nodeCount += valueMapper.apply( this.values.get( --index ) ).length();
        }
        int[] nodes = new int[nodeCount * 6];
        // The root sibling list starts at 0 and is empty. -1 never equals a char, so it ends every
        // sibling list.
        nodes[0] = -1;
        // The first free slot, right after the root's end marker.
        int nodesIndex = 3;
        // Values are inserted last to first, so for duplicate keys the earliest value in the
        // collection is the one kept. An empty key stores nothing.
        index = size;
        while( index > 0 ) {
            index--;
            String currentValue = valueMapper.apply( this.values.get( index ) );
            int currentValueLength = currentValue.length();
            // A child reference of 0 means no children, since 0 is the root list and is never a
            // child.
            int nodesReference = 0;
            for( int i = 0; i < currentValueLength; i++ ) {
                char currentChar = currentValue.charAt( i );
                search:
                while( true ) {
                    int current = nodes[nodesReference];
                    if( current != -1 ) {
                        if( current == currentChar ) {
                            if( i == currentValueLength - 1 ) {
                                // This is the key's last char, so store its 1-based index and
                                // replace any earlier one.
                                warnDuplicate( nodes[nodesReference + 2], index + 1, valueMapper );
                                nodes[nodesReference + 2] = index + 1;
                            } else {
                                // Link to the children.
                                if( nodes[nodesReference + 1] == 0 ) {
                                    // An empty child list, only an end marker, is opened at the
                                    // free end; the next char is inserted into it.
                                    nodes[nodesReference + 1] = nodesIndex;
                                    nodesReference = nodesIndex;
                                    nodes[nodesIndex] = -1;
                                    nodesIndex += 3;
                                } else {
                                    nodesReference = nodes[nodesReference + 1];
                                }
                            }
                            break search;
                        }
                        // Move to right.
                        nodesReference += 3;
                    } else {
                        // End.
                        System.arraycopy( nodes, nodesReference, nodes, nodesReference + 3, nodesIndex - nodesReference );
                        // The copy moved the end marker and all later triples right by one triple,
                        // so child references past this slot must follow. A reference equal to
                        // nodesReference stays, because the new node now heads that list.
                        nodesIndex += 3;
                        for( int i2 = 1; i2 < nodesIndex; i2 += 3 ) {
                            if( nodes[i2] > nodesReference ) {
                                nodes[i2] += 3;
                            }
                        }
                        // Set current value to new position.
                        nodes[nodesReference] = currentChar;
                        if( i == currentValueLength - 1 ) {
                            warnDuplicate( nodes[nodesReference + 2], index + 1, valueMapper );
                            nodes[nodesReference + 2] = index + 1;
                        } else {
                            // The remaining chars need no search. They form a chain of one-node
                            // lists at the free end, each node followed by its end marker.
                            nodes[nodesReference + 1] = nodesIndex;
                            // Fill with new elements.
                            for( i = i + 1; i < currentValueLength; i++ ) {
                                nodes[nodesIndex] = currentValue.charAt( i );
                                if( i == currentValueLength - 1 ) {
                                    warnDuplicate( nodes[nodesReference + 2], index + 1, valueMapper );
                                    nodes[nodesIndex + 2] = index + 1;
                                } else {
                                    // This node's child list starts after its own end marker, 6
                                    // ints on.
                                    nodes[nodesIndex + 1] = nodesIndex + 6;
                                }
                                // End marker of the child list.
                                nodes[nodesIndex + 3] = -1;
                                // Move to next element.
                                nodesIndex += 6;
                            }
                            // Last Block, so we can break.
                            break search;
                        }
                        break search;
                    }
                }
            }
        }
        // Trims the unused capacity.
        this.nodes = Arrays.copyOf( nodes, nodesIndex );
    }

    /**
     * Find a identifier for a given path.
     *
     * @param path the path to search for
     * @return T the identifier
     */
    public T findPath( String path )
    {
        int[] nodes = this.nodes;

        // A null path throws; an empty path returns null.
        int pathLength = path.length();
        int nodesReference = 0;
        T result = null;
        for( int i = 0; i < pathLength; i++ ) {
            char currentChar = path.charAt( i );
            search:
            while( true ) {
                int current = nodes[nodesReference];
                if( current != -1 ) {
                    // Search the node with the current char
                    if( current == currentChar ) {
                        // A key matches only at a segment boundary: the end of the path, a key
                        // ending in '/', or a '/' next in the path. Key "/api" matches "/api" and
                        // "/api/x" but not "/apix". The deepest such key wins.
                        if( nodes[nodesReference + 2] != 0 ) {
                            if( i == pathLength - 1
                                || currentChar == '/'
                                || path.charAt( i + 1 ) == '/' ) {
                                result = this.values.get( nodes[nodesReference + 2] - 1 );
                            }
                        }
                        nodesReference = nodes[nodesReference + 1];
                        // With no children, no longer key can match.
                        if( nodesReference == 0 ) {
                            return result;
                        }
                        break search;
                    }
                    // Move to right.
                    nodesReference += 3;
                } else {
                    // End.
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Find a identifier for a given char buffer.
     *
     * @param reader the char buffer to search for
     * @return T the identifier
     */
    public T find( @Nonnull FastStringReader reader )
    {
        int[] nodes = this.nodes;
        int nodesReference = 0;
        T result = null;
        // The longest stored key that prefixes the input wins, with no boundary rule. No character
        // is given back to the reader, including one that failed to match.
        while( true ) {
            int currentChar = reader.read();
            if( currentChar == -1 ) {
                return result;
            }
            search:
            while( true ) {
                int current = nodes[nodesReference];
                if( current != -1 ) {
                    // Search the node with the current char
                    if( current == currentChar ) {
                        if( nodes[nodesReference + 2] != 0 ) {
                            result = this.values.get( nodes[nodesReference + 2] - 1 );
                        }
                        nodesReference = nodes[nodesReference + 1];
                        if( nodesReference == 0 ) {
                            return result;
                        }
                        break search;
                    }
                    // Move to right.
                    nodesReference += 3;
                } else {
                    // End.
                    return result;
                }
            }
        }
    }

    private void warnDuplicate( int indexA, int indexB, @Nonnull Function<T, String> valueMapper )
    {
        // Both indexes are 1-based; 0 means the slot held no value yet.
        if( indexA == 0 ) {
            return;
        }
        logDuplicateMessage( this.values.get( indexA - 1 ), this.values.get( indexB - 1 ), valueMapper );
    }

    /**
     * Log the message when we found a duplicate entry.
     * 
     * @param oldValue the existing entry
     * @param newValue the new entry
     * @param valueMapper mapper for the output
     */
    protected void logDuplicateMessage( @Nonnull T oldValue,
                                        @Nonnull T newValue,
                                        @Nonnull Function<T, String> valueMapper )
    {
        LogManager.getConfigLogger().warn(
            "Duplicate Value for value '" + valueMapper.apply( newValue ) + "' " + newValue.getClass() + ", " + oldValue.getClass() );
    }
}
