package com.inet.report;

import java.io.Serializable;

/**
 * An array of integers which is kept sorted.<br>
 */
public class SortArray implements Serializable {

    private static final long serialVersionUID = -2483760155508190440L;

    /**
     * the array of integers.
     */
    private int[] buf;

    /**
     * store count elements in buffer, so we don't need to always resize
     * the buffer if the caller needs only a smaller size.
     */
    private int count = 0;

    public int size() {
        return this.count;
    }

    /**
     * Shrinking keeps the buffer and only lowers count. Growing fills the new slots with 0.
     */
    public void setSize(int size) {
        if (size <= 0) {
            count = 0;
            return;
        }
        if (buf == null || size > buf.length) {
            int[] nb = new int[size];
            if (buf != null) {
                System.arraycopy(buf, 0, nb, 0, count);
            }
            buf = nb;
        }
        if (size > count) {
            for (int i = count; i < size; i++) {
                buf[i] = 0;
            }
        }
        count = size;
    }

    /**
     * Keeps buf ascending. A value within fuzz of an existing entry is not inserted, and that
     * existing entry is returned instead. For example, with [10, 20] and fuzz 2, inserting 21
     * returns 20.
     */
    public int insert(int value, int fuzz) {
        if (buf == null) {
            // buf is null, no elements stored so this is very fast
            buf = new int[2];
            buf[0] = value;
            count = 1;
            return value;
        }
        int i;
        for (i = 0; i < count; i++) {
            int a = buf[i];
            if (value > a + fuzz) {
                continue;
            }
            if (value >= a - fuzz) {
                // value is already in array
                return a;
            }
            break;
        }
        // free index find
        if (count + 1 > buf.length) {
            // the buffer is too small, make a bigger buffer
            int[] nb = new int[Math.max(buf.length << 1, count + 1)];
            System.arraycopy(buf, 0, nb, 0, i);
            if (i < count) {
                System.arraycopy(buf, i, nb, i + 1, (count - i));
            }
            buf = nb;
        } else {
            // the buffer is big enogh, copy values one position up
            if (i < count) {
                System.arraycopy(buf, i, buf, i + 1, count - i);
            }
        }
        buf[i] = value;
        ++count;
        return value;
    }

    /**
     * insert a new value into the array of values
     *
     * @param pos the position of the new value in this array
     */
    private void setInBuffer(int pos, int value) {
        if (buf == null) {
            buf = new int[2];
        }
        if (count + 1 > buf.length) {
            // the buffer is too small, make a bigger buffer
            int[] nb = new int[Math.max(buf.length << 1, count + 1)];
            System.arraycopy(buf, 0, nb, 0, pos);
            if (pos < count) {
                System.arraycopy(buf, pos, nb, pos + 1, (count - pos));
            }
            buf = nb;
        } else {
            // the buffer is big enough, copy values one position up
            if (pos < count) {
                System.arraycopy(buf, pos, buf, pos + 1, (count - pos));
            }
        }
        buf[pos] = value;
        ++count;
    }

    /**
     * Tries to insert a value after a minValue in the array. Should be
     * used to avoid elements overlapping each other in a row.
     *
     * @param value The value to be inserted into the array.
     * @param minVal The minimal value which must be less then
     *               value. If the minVal is not found in the array
     *               the search starts at the beginning.
     * @param minValSize a size which shouldn't be overlapped by
     *                   value.
     * @param fuzz The tolerance within which values count as equal.
     * @return The inserted value.
     */
    int insertAfter(int value, int minVal, int minValSize, int fuzz) {
        int start = 0;
        int i = 0;
        int a;
        start = indexInArray(minVal);

        // The value is pushed to at least minVal + minValSize, so it does not fall inside the
        // minVal span. For example, minVal 10 and size 5 turn a value of 12 into 15.
        if (value < minVal + minValSize) {
            value = minVal + minValSize;
        }
        // The search starts just past minVal. If minVal is absent, start is -1 and the scan begins
        // at index 0.
        for (i = start + 1; i < count; i++) {
            a = buf[i];
            if (value > a + fuzz) {
                continue;
            }
            if (value >= a - fuzz) {
                // value is already in array
                return a;
            }
            break;
        }
        setInBuffer(i, value);
        return value;
    }

    /**
     * A linear scan that stops early because buf is sorted. It returns -1 when there is no buffer
     * or no exact match.
     */
    int indexInArray(int x) {
        if (buf == null) {
            return -1;
        }

        int i;
        for (i = 0; i < count; i++) {
            if (x == buf[i]) {
                return i;
            }
            if (x < buf[i]) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Appends without keeping the order. Callers must add values in ascending order, or later
     * searches that assume sorting will be wrong.
     */
    public void addValue(int val) {
        if (buf == null) {
            buf = new int[2];
            buf[0] = val;
            count = 1;
            return;
        }
        if (count + 1 > buf.length) {
            // the buffer is too small, make a bigger buffer
            int[] nb = new int[Math.max(buf.length << 1, count + 1)];
            System.arraycopy(buf, 0, nb, 0, count);
            buf = nb;
        }
        buf[count] = val;
        ++count;
    }

    /**
     * Copies the contents of this array to the specified array.
     *
     * @param ary This array will be used as a destination of the
     *            copy, and the counter and the size of the array will be adjusted.
     */
    void copyTo(SortArray ary) {
        if (count == 0) {
            ary.setSize(0);
            return;
        }
        // The destination buffer is reused if it is large enough. Slots past count keep their old
        // contents.
        if (ary.buf == null || ary.buf.length < count) {
            ary.buf = new int[count];
        }
        System.arraycopy(buf, 0, ary.buf, 0, count);
        ary.count = count;
    }

    public int elementAt(int index) {
        if (index < 0 || index >= count) {
            throw new RuntimeException("index out the bounds: " + index); //NON-NLS
        }
        return buf[index];
    }

    /**
     * Returns the index of the last value that is not greater than value. It returns -1 if the
     * first element is already greater or if the array is empty.
     */
    int indexOfValueLessThen(int value) {
        int right = -1;
        if (buf != null) {
            for (int i = 0; i < count; i++) {
                if (value < buf[i]) {
                    return i - 1;
                }
                right++;
            }
        }
        return right;
    }

    /**
     * An empty array yields 0, which cannot be told apart from a stored 0.
     */
    int getValueOfLastElement() {
        return count > 0 ? buf[count - 1] : 0;
    }

    int deleteValueAt(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException("index out the bounds: " + index);
        }
        int value = buf[index];
        for (int i = index + 1; i < count; i++) {
            buf[i - 1] = buf[i];
        }
        // The freed tail slot is zeroed so that a later setSize growth sees 0 there.
        buf[--count] = 0;
        return value;
    }
}
