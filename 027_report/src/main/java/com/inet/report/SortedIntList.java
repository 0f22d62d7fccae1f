/*
 * Keeps ints in ascending order in a growable array in which only the first count slots are live.
 * addWithTolerance and reserveNear insert a value unless an existing value lies within the
 * tolerance, in which case that existing value is returned instead. Insertion shifts the tail up
 * one slot and doubles capacity when full. append2 adds at the end without checking order, so
 * callers must keep values ascending for indexOf and floorIndex, which scan from the front and
 * stop early.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * This class keeps a sorted array of ints.  When a new int is inserted,
 * it is placed based on a sorted order and any higher indexed items are
 * copied up an index.
 *
 */
public final class SortedIntList implements Serializable {


  /**
   * Capacity may exceed count; slots from count upward are not live.
   */
  private int[]  values;

  private int count = 0;


  /**
   * The Current count of elements in the set
   * @return int the size
   */
  final int size() {
    return this.count;
  }


  final void setSize(int length) {
    if (length <= 0) {
      this.count = 0;
    } else {
      if ((values == null) || (length > values.length)) {
        int[] grown = new int[length];
        if (values != null) {
          System.arraycopy(values, 0, grown, 0, count);
        }
        values = grown;
      }
      if (length > count) {
        // New slots are zeroed so that growing after a shrink does not expose old values.
        for (int i = count; i < length; i++) {
          values[i] = 0;
        }
      }
      count = length;
    }
  }


  final int addWithTolerance(int aValue, int aTolerance) {
    int i;
    if (values == null) {
      values = new int[2];
      values[0] = aValue;
      count = 1;
      return aValue;
    } else {
      // With values {10, 20} and tolerance 2, adding 21 skips 10, then matches 20 and returns 20;
      // adding 15 breaks at 20 with i = 1 and is inserted between them.
      for (i = 0; i < count; i++) {
        int existing = values[i];
        if (aValue > existing + aTolerance) {
          continue;
        }
        if (aValue < existing - aTolerance) {
          break;
        }
        return existing;
      }
      int newLen = count + 1;
      if (newLen > values.length) {
        // The copy is split around i so slot i is left free for the new value.
        int[] grown = new int[Math.max(values.length * 2, newLen)];
        System.arraycopy(values, 0, grown, 0, i);
        if (i < count) {
          System.arraycopy(values, i, grown, i + 1, count - i);
        }
        values = grown;
      } else if (i < count) {
        System.arraycopy(values, i, values, i + 1, count - i);
      }
      values[i] = aValue;
      ++count;
      return aValue;
    }
  }


  private void insertAt(int index, int val) {
    if (values == null) {
      values = new int[2];
    }
    int newLen = count + 1;
    if (newLen > values.length) {
      int[] temp = new int[Math.max(values.length * 2, newLen)];
      System.arraycopy(values, 0, temp, 0, index);
      if (index < count) {
        System.arraycopy(values, index, temp, index + 1, count - index);
      }
      values = temp;
    } else if (index < count) {
      System.arraycopy(values, index, values, index + 1, count - index);
    }
    values[index] = val;
    ++count;
  }


  final int reserveNear(int aValue, int aPos, int aIncrement, int aTolerance) {
    // i is -1 when aPos is not present, so the search below then starts at index 0.
    int i = indexOf(aPos);
    // The reserved value is raised to at least aPos + aIncrement.
    if (aValue < aPos + aIncrement) {
      aValue = aPos + aIncrement;
    }
    for (i++; i < count; i++) {
      if (aValue > values[i] + aTolerance) {
        continue;
      }
      if (aValue < values[i] - aTolerance) {
        break;
      }
      return values[i];
    }
    insertAt(i, aValue);
    return aValue;
  }


  final int indexOf(int val) {
    if (values == null) {
      return -1;
    }
    for (int i = 0; i < count; i++) {
      if (val == values[i]) {
        return i;
      }
      // Stopping early here relies on the values being ascending.
      if (val < values[i]) {
        return -1;
      }
    }
    return -1;
  }


  final void append2(int value) {
    if (values == null) {
      values = new int[2];
      values[0] = value;
      count = 1;
      return;
    }
    int newLen = count + 1;
    if (newLen > values.length) {
      int[] temp2 = new int[Math.max(values.length * 2, newLen)];
      System.arraycopy(values, 0, temp2, 0, count);
      values = temp2;
    }
    values[count] = value;
    ++count;
  }


  final void copyTo(SortedIntList destList) {
    if (count == 0) {
      destList.setSize(0);
    } else {
      // The destination array is reused when it is already large enough.
      if ((destList.values == null) || (destList.values.length < count)) {
        destList.values = new int[count];
      }
      System.arraycopy(values, 0, destList.values, 0, count);
      destList.count = count;
    }
  }


  final int get(int idx) {
    if (idx < 0 || idx >= count) {
      throw new RuntimeException("index out the bounds: " + idx);
    } else {
      return values[idx];
    }
  }


  final int floorIndex(int aY) {
    if (values == null) {
      return -1;
    }
    int i = 0;
    // With values {0, 100, 200}, aY = 150 stops at i = 2 and returns 1; an aY below the first
    // value returns -1.
    while (i < count && aY >= values[i]) {
      i++;
    }
    return --i;
  }


}
