package com.inet.report.renderer.doc.controller;

import java.util.ArrayList;

/**
 * Allows various queries of the current operation list.
 *
 */
class OperationList extends ArrayList<DocumentOperation> {

    /**
     * Returns true if the supplied operation is the last operation in the list, otherwise returns false.
     * @param operation the operation to check if it is the last operation.
     * @return true if the supplied operation is the last operation in the list.
     */
    boolean isLastOperation(DocumentOperation operation) {
        // Throws an exception when the list is empty, because get(-1) is out of range.
        return get(size() - 1) == operation;
    }

    /**
     * Returns true if there is at least one operation of the class op1Class between the end of the list and the first
     * occurrence of an operation of type op2Class or the beginning of the list.
     * @param op1Class first check if operations will first hit an operation of this class before hitting an operation
     *                 of type op2Class or the beginning of the list.
     * @param op2Class the operation class that stops the search
     * @return true if there is at least one operation of the class op1Class between the end of the list and the first
     *              occurrence of an operation of type op2Class
     */
    boolean isLastOp1AfterOp2(Class<? extends DocumentOperation> op1Class, Class<? extends DocumentOperation> op2Class ) {
        // Scans backwards from the newest operation and stops at the first op1, op2 or
        // EndSubReport found. An EndSubReport stops the search so that nothing inside a nested
        // subreport is counted.
        for (int x = size() - 1; x >= 0; x--) {
            Class<?> clazz = get(x).getClass();
            // Classes must match exactly; subclasses of op1Class or op2Class are not matched.
            if (clazz == op1Class) {
                return true;
            } else if ( clazz == op2Class ) {
                return false;
            } else if ( clazz == EndSubReport.class ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the index of the most recently added operation of the specified type, or -1 if no such operation can be
     * found.  Does not look up subreports.
     *
     * @param searchFor the operation class to search for
     * @return the index of the most recently added operation of the specified type.
     */
    int lastIndexOfClassSkipSubreports( Class<? extends DocumentOperation> searchFor ) {
        return lastIndexOfClassSkipSubreports( searchFor, size() );
    }

    /**
     * Returns the index of the most recently added operation of the specified type, or -1 if no such operation can be
     * found, starting with the specified index.  Does not look up subreports.  Operations between an
     * {@link EndSubReport} and its {@link StartSubReport} are skipped.
     *
     * @param searchFor the operation's class
     * @param fromIndex the index from which to start searching
     * @return the index of the most recently added operation of the specified type, or -1 if no such
     * operation can be found, starting with the specified index.
     */
    int lastIndexOfClassSkipSubreports( Class<? extends DocumentOperation> searchFor, int fromIndex ) {
        // The loop goes down to index 0, so an operation at index 0 is found too.
        for (int x = fromIndex - 1; x >= 0 ; x--) {
            DocumentOperation operation = get( x );
            if (operation.getClass() == searchFor) {
                return x;
            } else if (operation == EndSubReport.INSTANCE) {
                // Jumps to the matching StartSubReport; the x-- in the loop then moves past it. If
                // none is found, x becomes -1 and the loop ends.
                x = lastIndexOfClassSkipSubreports( StartSubReport.class, x);
            }
        }
        return -1;
    }

    /**
     * Removes all operations from the supplied operation from the operation list.  The supplied
     * operation will also be removed.
     *
     *
     * @param operation the first operation to be removed
     */
    void removeAllOperationsFrom(DocumentOperation operation )
    {
      // When the operation is not in the list, indexOf returns -1 and nothing is removed. Objects
      // are matched with equals.
      removeAllOperationsFrom( indexOf( operation ) );
    }

    /**
     * Removes all operations from the specified index to the end of the list.
     *
     *
     * @param fromIndex The index of the first operation to be removed.
     */
    void removeAllOperationsFrom(int fromIndex )
    {
      if ( fromIndex >= 0 ) {
          int x= size() - 1;
          // Removes from the end of the list so that no remaining elements need to be shifted.
          while ( x >= fromIndex ) {
              remove( x );
              x--;
          }
      }
    }
}
