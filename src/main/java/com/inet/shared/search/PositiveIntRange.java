package com.inet.shared.search;

/**
 * This class is used to define a range in positive integers. Such a range can be used to extract a substring out of a
 * string, in  a circumstance where only certain areas of the string are relevant.
 *
 *
 */
public class PositiveIntRange {

    private static final String INVALID_VALUES_MSG = "Values should not be lower than 0 and left value has to be lower than right.";

    private int left;
    private int right;

    /**
     * @param left value, Integer has to be 0 or positive.
     * @param right value, Integer has to be bigger than {@literal <}left{@literal >}.
     * @throws IllegalArgumentException if parameters are not in correct range
     */
    public PositiveIntRange( int left, int right ) throws IllegalArgumentException {
        if( left < 0 || right < 0 || left >= right ) {
            throw new IllegalArgumentException( INVALID_VALUES_MSG );
        } else {
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Get the left value of the range.
     *
     * @return smaller value defined in the constructor
     */
    public int getLeft() {
        return this.left;
    }

    /**
     * Get the right value of the range.
     *
     * @return bigger value defined in the constructor
     */
    public int getRight() {
        return this.right;
    }

    /**
     * Get length of range.
     *
     * @return range length
     */
    public int getLength() {
        return this.right - this.left;
    }

}
