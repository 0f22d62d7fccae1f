package com.inet.report.renderer.doc.controller;

import java.util.ArrayList;

/**
 * {@link ArrayList} of {@link Operation Operations} that provides helper methods.
 */
class OperationStack extends ArrayList<Operation> {

  /**
   * @param operationName the operation to test.
   * @return true, if it is the last operation.
   */
  boolean isLast( Operation operationName ) {
    // Throws IndexOutOfBoundsException on an empty stack; compares by identity, not equals.
    return get( size() - 1 ) == operationName;
  }

  /**
   * @param type the Type to look for.
   * @param stopType the Type to stop looking for.
   * @return true, if the type is found from the end before the stop type or an {@link EndGroupOperation}.
   */
  boolean containsBefore( Class<? extends Operation> type, Class<? extends Operation> stopType ) {
    // Scans backwards and stops at the nearest stop type or closed group.
    for( int i = size() - 1; i >= 0; i-- ) {
      Class<? extends Operation> checkType = get( i ).getClass();
      // Matches the exact class only; subclasses of type do not match.
      if( checkType == type ) {
        return true;
      }
      if( checkType == stopType ) {
        return false;
      }
      if( checkType == EndGroupOperation.class ) {
        return false;
      }
    }
    return false;
  }

  /**
   * Finds the index of the last {@link Operation} of the given type, skipping closed groups.
   *
   * @param type the Type to look for.
   * @return the index of the last {@link Operation} or -1
   */
  int lastIndexOfOperation( Class<? extends Operation> type ) {
    return indexOfOperationBefore( type, size() );
  }

  /**
   * Just like {@link #lastIndexOfOperation(Class)} but before the given index.
   * <p>
   * Returns -1 if the given operation is found but behind a {@link StartGroupOperation}.
   *
   * @param type the Type to look for.
   * @param index the max index to search before.
   * @return the index of the last {@link Operation} or -1
   */
  int indexOfOperationBefore( Class<? extends Operation> type, int index ) {
    // The loop includes index 0, so an operation at position 0 is found as well.
    for( index--; index >= 0; index-- ) {
      Operation operation = get( index );
      Class<?> clazz = operation.getClass();
      if( clazz == type ) {
        return index;
      }
      // A closed group is skipped by jumping to its start; if no start is found index becomes -1
      // and the loop ends.
      if( operation == EndGroupOperation.INSTANCE ) {
        index = indexOfOperationBefore( StartGroupOperation.class, index );
        continue;
      }
      // Reaching a group start means the search would leave the enclosing group, so nothing is
      // found.
      if( clazz == StartGroupOperation.class ) {
        //the StartGroupOperation is after the given operation.
        return -1;
      }
    }
    return -1;
  }

  /**
   * @param operation the {@link Operation} to remove.
   */
  void removeOperation( Operation operation ) {
    // indexOf uses equals; if the operation is absent it returns -1 and nothing is removed.
    int indexOf = indexOf( operation );
    removeFromIndex( indexOf );
  }

  /**
   * Removes all {@link Operation Operations} from the given index to the end, including the operation at the index.
   *
   * @param index the start index for the removing.
   */
  void removeFromIndex( int index ) {
    if( index >= 0 ) {
      // Removes from the end so no elements shift during the loop.
      for( int i = size() - 1; i >= index; i-- ) {
        remove( i );
      }
    }
  }
}
