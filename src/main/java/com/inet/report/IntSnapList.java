/*
 * Keeps a growable array of ints in ascending order, in which a new value that lies close to a
 * stored value collapses onto that stored value. addWithTolerance and addOrSnap search linearly
 * and insert at the sorted position. append adds at the end without checking, so the ordering that
 * indexOf and findIndexAtOrBelow rely on holds only if appended values do not decrease. Storage
 * starts with two slots and doubles whenever it is full.
 */
package com.inet.report;

import java.io.Serializable;

public class IntSnapList implements Serializable {
  private int[] values;
  private int count = 0;

  public int size() {
    return count;
  }

  /**
   * Returns an existing value that lies within the tolerance of the given value, otherwise inserts the value in
   * sorted order and returns it.
   */
  public int addWithTolerance(int value, int tolerance) {
    int existing;
    int index;
    int newCount;
    if (this.values == null) {
      this.values = new int[2];
      this.values[0] = value;
      this.count = 1;
      return value;
    } else {
      // Smaller values are skipped and the first value within tolerance is returned; with [10,20]
      // and tolerance 2, adding 21 returns 20, while adding 15 inserts it at index 1 to give
      // [10,15,20].
      for (index = 0; index < this.count; ++index) {
        existing = this.values[index];
        if (value > existing + tolerance) {
          continue;
        } else if (value < existing - tolerance) {
          break;
        } else {
          return existing;
        }
      }

      // When the array is full it is copied into a larger one with a gap left at index; otherwise
      // the tail is shifted one slot right in place.
      if ((newCount = this.count + 1) > this.values.length) {
        int[] grown = new int[Math.max(this.values.length << 1, newCount)];
        System.arraycopy(this.values, 0, grown, 0, index);
        if (index < this.count) {
          System.arraycopy(this.values, index, grown, index + 1, this.count - index);
        }

        this.values = grown;
      } else if (index < this.count) {
        System.arraycopy(this.values, index, this.values, index + 1, this.count - index);
      }

      this.values[index] = value;
      ++this.count;
      return value;
    }
  }

  private void insertAt(int index, int value) {
    int newCount;
    if (this.values == null) {
      this.values = new int[2];
    }
    if ((newCount = this.count + 1) > this.values.length) {
      int[] grown = new int[Math.max(this.values.length << 1, newCount)];
      System.arraycopy(this.values, 0, grown, 0, index);
      if (index < this.count) {
        System.arraycopy(this.values, index, grown, index + 1, this.count - index);
      }

      this.values = grown;
    } else if (index < this.count) {
      System.arraycopy(this.values, index, this.values, index + 1, this.count - index);
    }

    this.values[index] = value;
    ++this.count;
  }

  /**
   * Adds a value that is at least minDistance above the given previous value, snapping to an existing value after
   * the previous one if it lies within the tolerance.
   */
  int addOrSnap(int value, int previous, int minDistance, int tolerance) {
    // If previous is not stored, indexOf returns -1 and the snap search starts at index 0.
    int previousIndex = this.indexOf(previous);
    // The value is raised to at least previous + minDistance, e.g. previous 100, minDistance 10
    // and value 104 give 110.
    if (value < previous + minDistance) {
      value = previous + minDistance;
    }

    int index;
    // Only values after previous can be snapped to; with [100,111] and tolerance 2, a value of 110
    // returns 111.
    for (index = previousIndex + 1; index < this.count; ++index) {
      if (value > this.values[index] + tolerance) {
        continue;
      } else if (value < this.values[index] - tolerance) {
        break;
      } else {
        return this.values[index];
      }
    }

    this.insertAt(index, value);
    return value;
  }

  /**
   * Exact match only; the search stops at the first larger value, since the list is sorted.
   */
  int indexOf(int value) {
    if (this.values != null) {
      for (int index = 0; index < this.count; ++index) {
        if (value == this.values[index]) {
          return index;
        }

        if (value < this.values[index]) {
          return -1;
        }
      }

      return -1;
    } else {
      return -1;
    }
  }

  public void append(int value) {
    if (this.values == null) {
      this.values = new int[2];
      this.values[0] = value;
      this.count = 1;
    } else {
      int newCount;
      if ((newCount = this.count + 1) > this.values.length) {
        int[] grown = new int[Math.max(this.values.length << 1, newCount)];
        System.arraycopy(this.values, 0, grown, 0, this.count);
        this.values = grown;
      }

      this.values[this.count] = value;
      ++this.count;
    }
  }

  public int get(int index) {
    if (index >= 0 && index < this.count) {
      return this.values[index];
    } else {
      // Also rejects indexes between count and the array length, which hold no live values.
      throw new RuntimeException("index out the bounds: " + index);
    }
  }

  /**
   * Returns the index of the last value that is at most the given value, or -1 when the list is
   * empty or every value is larger; e.g. [10,20,30] with 25 stops at index 2 and returns 1.
   */
  int findIndexAtOrBelow(int value) {
    int index = -1;
    if (this.values != null) {
      for (index = 0; index < this.count && value >= this.values[index]; ++index) {
      }

      --index;
    }

    return index;
  }

  int getLast() {
    // An empty list returns 0, which looks the same as a stored 0.
    return this.count > 0 ? this.values[this.count - 1] : 0;
  }
}
