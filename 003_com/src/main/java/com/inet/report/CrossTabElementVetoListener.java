/*
 * Vetoes changes to elements placed in one cross tab: moving in x or y is always refused, and
 * width or height changes are refused, for elements whose parent has one certain type, when they
 * would leave the table's first row or first column smaller than the description section's minimum
 * size.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.Serializable;

class CrossTabElementVetoListener implements VetoableChangeListener, Serializable {
    private static final long serialVersionUID = -1399269883561172677L;
    private CrossTab table;

    public CrossTabElementVetoListener(CrossTab crossTab) {
        this.table = crossTab;
    }

    @Override // java.beans.VetoableChangeListener
    public void vetoableChange(PropertyChangeEvent propertyChangeEvent) throws PropertyVetoException {
        if (propertyChangeEvent.getPropertyName().equals("x_position") || propertyChangeEvent.getPropertyName().equals("y_position")) {
            throw new PropertyVetoException("Cant move element inside Crosstab", propertyChangeEvent);
        }
        if (propertyChangeEvent.getPropertyName().equals("width")) {
            if (((Element) propertyChangeEvent.getSource()).parentElement.getType() == 51) {
                // The row's width plus the change is compared; e.g. a width going from 100 to 80
                // gives -20, so a first row of 150 becomes 130 and is vetoed if the minimum width
                // exceeds 130.
                int intValue = ((Integer) propertyChangeEvent.getNewValue()).intValue() - ((Integer) propertyChangeEvent.getOldValue()).intValue();
                if (this.table.rows[0].getWidth() + intValue < this.table.getDescriptionSection().getMinimumSize().width) {
                    throw new PropertyVetoException("Target width is smaller than Minimum width of CrosstabDescriptionSection", propertyChangeEvent);
                }
                return;
            }
            // A width change under a parent of any other type is accepted here, without reaching
            // the height check.
            return;
        }
        if (propertyChangeEvent.getPropertyName().equals("height") && ((Element) propertyChangeEvent.getSource()).parentElement.getType() == 52) {
            int intValue2 = ((Integer) propertyChangeEvent.getNewValue()).intValue() - ((Integer) propertyChangeEvent.getOldValue()).intValue();
            if (this.table.columns[0].getHeight() + intValue2 < this.table.getDescriptionSection().getMinimumSize().height) {
                throw new PropertyVetoException("Target height '" + (this.table.columns[0].getHeight() + intValue2) + "' is smaller than Minimum height '" + this.table.getDescriptionSection().getMinimumSize().height + "' of CrosstabDescriptionSection", propertyChangeEvent);
            }
        }
    }
}
