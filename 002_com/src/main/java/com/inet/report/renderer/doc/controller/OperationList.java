/*
 * List of operations with backward searches that stop at, or skip over, page-end markers.
 */
package com.inet.report.renderer.doc.controller;

import java.util.ArrayList;

/**
 * A list of layout operation
 */
@SuppressWarnings(value = {"serial"})
class OperationList extends ArrayList<WriterKindProvider> {

    // Compares by identity with the last entry; on an empty list get(-1) throws.
    boolean isLast( WriterKindProvider operation ) {
        return get( size() - 1 ) == operation;
    }

    // Scans from the end and returns true if an operation of exactly clazz (subclasses do not
    // count) appears before either the terminator class or a PageEndOperation.
    boolean containsBefore( Class<? extends WriterKindProvider> clazz, Class<? extends WriterKindProvider> terminator ) {
        for( int i = size() - 1; i >= 0; i-- ) {
            WriterKindProvider command = get( i );
            Class<? extends WriterKindProvider> testClass = command.getClass();
            if( testClass == clazz ) {
                return true;
            }
            if( testClass == terminator ) {
                return false;
            }
            if( testClass == PageEndOperation.class ) {
                return false;
            }
        }
        return false;
    }

    int lastIndexOfClass( Class<? extends WriterKindProvider> clazz ) {
        return indexOfBefore( clazz, size() );
    }

    // Scans backward from index-1. At a PageEndOperation it jumps to the preceding
    // SubReportLayout, skipping that whole block including the SubReportLayout; for example, in
    // [A, SubReportLayout, X, PageEnd, Y] a search for A's class jumps from PageEnd to index 1,
    // continues at 0 and returns 0.
    int indexOfBefore( Class<? extends WriterKindProvider> clazz, int index ) {
        for( int i = index - 1; i >= 0; i-- ) {
            WriterKindProvider operation = get( i );
            Class<? extends WriterKindProvider> testClass = operation.getClass();

            if( testClass == clazz ) {
                return i;
            }
            if( operation == PageEndOperation.INSTANCE ) {
                // skip back over the closed block
                i = indexOfBefore( SubReportLayout.class, i );
            }
        }
        return -1;
    }

}
