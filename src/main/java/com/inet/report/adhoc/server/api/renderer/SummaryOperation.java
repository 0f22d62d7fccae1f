package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Data class for Summary column data.
 */
@JsonData
public class SummaryOperation {

    /**
     * The meaning of the default 20 and of other codes is defined by the consumer of getSumOp.
     */
    private int sumOp = 20;

    /**
     * The default of 0 is kept for operations that use no second operand.
     */
    private int sumNth = 0;

    @Nullable // null for operations without 2nd operand
    private String field2nd = null;

    private SummaryOperation() {
        // just for JSon deserialization
    }

    /**
     * Create new instance.
     *
     * @param sumOp the summary operation
     * @param sumNth index 2nd operand
     * @param field2nd name of 2nd field
     */
    public SummaryOperation(int sumOp, int sumNth, @Nullable String field2nd) {
        this.sumOp = sumOp;
        this.sumNth = sumNth;
        this.field2nd = field2nd;
    }

    /**
     * This method checks whether a sum operation will always return a numeric value.
     *
     * @param valueType the value type to produce
     * @return true if the value type or the operation produces numbers
     */
    public boolean producesNumericValue(int valueType) {
        // value types 6 and 7, or operations 6 and 9, give numeric results
        return valueType == 6 || valueType == 7 ||
               switch (sumOp) {
                   case 6 -> true;
                   case 9 -> true;
                   default -> false;
               };
    }

    /**
     * Get the aggregation function.
     *
     * @return the function
     */
    public int getSumOp() {
        return sumOp;
    }

    /**
     * Get the number of the 2nd field if it is an operation with 2 operands.
     *
     * @return the number of the 2nd field
     */
    public int getSumNth() {
        return sumNth;
    }

    /**
     * Get the second field name, if used.
     *
     * @return field name or null
     */
    public @Nullable String getField2nd() {
        return field2nd;
    }

    @Override
    public int hashCode() {
        // hashCode uses the same three fields as equals, so equal operations always hash alike.
        return Objects.hash(field2nd, sumNth, sumOp);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SummaryOperation other = (SummaryOperation)obj;
        return Objects.equals(field2nd, other.field2nd) && sumNth == other.sumNth && sumOp == other.sumOp;
    }
}
