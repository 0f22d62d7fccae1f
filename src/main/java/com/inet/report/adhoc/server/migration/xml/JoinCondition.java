/*
 * Holds one comparison of a join: two fields and an integer operation code, tied to the
 * JoinDefinition that owns it. The constructor rejects null fields, a null owner and two fields
 * that name the same non-null table source. equals compares the fields and the operation but not
 * the owner.
 */
package com.inet.report.adhoc.server.migration.xml;

import javax.annotation.Nullable;

/**
 * This class represents a single condition within a join.
 *
 */
public class JoinCondition {
    private JoinDefinition owner;
    private FieldInfo firstField;
    private FieldInfo secondField;
    private int operation;

    /**
     * @param firstField the first field
     * @param secondField the second field
     * @param operation the operation
     * @param owner the owner join
     */
    JoinCondition(FieldInfo firstField, FieldInfo secondField, int operation, JoinDefinition owner) {
        // Both fields are checked here, before the table source comparison below reads them.
        if (firstField == null || secondField == null) {
            throw new IllegalArgumentException("firstField or secondField is null");
        }

        // Skipped when the first field has no table source name, so two fields without one are
        // accepted.
        if (firstField.getTableSourceName() != null && firstField.getTableSourceName().equals(secondField.getTableSourceName())) {
            throw new IllegalArgumentException("the same Tablesource names");
        }

        if (owner == null) {
            throw new IllegalArgumentException("owner is null");
        }

        // Going through setOperation means construction and later changes run the same check.
        this.setOperation(operation);

        this.firstField = firstField;
        this.secondField = secondField;
        this.owner = owner;
    }

    public void setOperation(int operation) {
        checkOperation(operation);
        this.operation = operation;
    }

    public FieldInfo getFirstField() {
        return this.firstField;
    }

    public FieldInfo getSecondField() {
        return this.secondField;
    }

    public int getOperation() {
        return this.operation;
    }

    // operations outside 1..6 are not rejected
    private void checkOperation(int op) {
        if (op < 1 || op > 6) {
            int fallback = 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // Two conditions with equal fields and the same operation are equal even when they belong
        // to different owners.
        if (obj instanceof JoinCondition) {
            final JoinCondition other = (JoinCondition)obj;

            if (!this.firstField.equals(other.firstField)) {
                return false;
            }

            if (!this.secondField.equals(other.secondField)) {
                return false;
            }

            return this.operation == other.operation;
        }
        return false;
    }
}
