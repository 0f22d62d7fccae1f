/*
 * Guards elements inside a crosstab by throwing PropertyVetoException. Every x_position or
 * y_position change is refused. A width change on an element whose parent has type 51, or a height
 * change under type 52, is refused when applying it to the first row or column would shrink that
 * below the description section's minimum size. Other properties pass unchecked.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.Serializable;

/**
 * This class is for protecting restricted moves within the crosstab and also
 * protecting width and height of descriptionSection inside the crosstab
 *
 */
final class CrossTabVetoListener implements VetoableChangeListener,Serializable{

  private CrossTab crossTab;

  public CrossTabVetoListener(CrossTab crossTab) {
    this.crossTab = crossTab;
  }

  /**
   * Method for check if property change are veoable or not
   */
  public final void vetoableChange(final PropertyChangeEvent event) throws PropertyVetoException {
    if(!(event.getPropertyName().equals("x_position") || event.getPropertyName().equals(
      "y_position"))) {
      if(event.getPropertyName().equals("width")) {
        Element source = (Element)event.getSource();
        if(source.parentElement.getType() == 51) {
          // The change is applied as a delta to rows[0]'s width. An element going from 100 to 80
          // gives -20, so a 150 wide row becomes 130, which is vetoed if the minimum width is 140.
          int valueDifference =
            (((Integer)event.getNewValue()).intValue() - ((Integer)event.getOldValue()).intValue());
          int columnNewWidth = crossTab.rows[0].getWidth() + valueDifference;
          if(columnNewWidth < crossTab.getDescriptionSection().getMinimumSize().width) {
            throw new PropertyVetoException("Target width is smaller than Minimum width of CrosstabDescriptionSection",
              event);
          }
        }
      } else if(event.getPropertyName().equals("height")) {
        Element source = (Element)event.getSource();
        if(source.parentElement.getType() == 52) {
          int valueDifference =
            (((Integer)event.getNewValue()).intValue() - ((Integer)event.getOldValue()).intValue());
          // Same delta rule, checked against columns[0] and the minimum height.
          int rowNewHeight = crossTab.columns[0].getHeight() + valueDifference;
          if(rowNewHeight < crossTab.getDescriptionSection().getMinimumSize().height) {

            throw new PropertyVetoException("Target height is smaller than Minimum height of CrosstabDescriptionSection",
              event);
          }
        }
      }
    } else {
      throw new PropertyVetoException("Cant move element inside Crosstab", event);
    }
  }

}
