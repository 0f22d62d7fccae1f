/*
 * Vetoes property changes on crosstab elements. Any x or y position change is rejected. A width or
 * height change is rejected only when the element's parent has the matching type and applying the
 * change to the crosstab's first row or column would drop it below the description section's
 * minimum size. All other properties pass unchanged.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.Serializable;

/**
 * Veto listener that prevents moving elements inside a crosstab and shrinking
 * its row and column areas below the size of the description section.
 */
class CrossTabVetoListener implements VetoableChangeListener, Serializable {

  /**
   * The crosstab whose first row width, first column height and description section size bound the
   * allowed changes.
   */
  private CrossTab crossTab;

  public CrossTabVetoListener( CrossTab crossTab ) {
    this.crossTab = crossTab;

  }

  @Override
  public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException {
    if( evt.getPropertyName().equals( "x_position" ) || evt.getPropertyName().equals( "y_position" ) ) {
      throw new PropertyVetoException( "Cant move element inside Crosstab", evt );
    } else if( evt.getPropertyName().equals( "width" ) ) {
      Element el = (Element)evt.getSource();
      // row area of the crosstab
      if( el.parent.getType() == 51 ) {
        // The change is applied as a delta to the first row, not taken as a new width: old 100,
        // new 80 gives -20, so a first row of 120 is checked as 100 against the minimum.
        int width_diff = ( (Integer)evt.getNewValue() ).intValue()
                         - ( (Integer)evt.getOldValue() ).intValue();
        if( crossTab.rows[0].getWidth() + width_diff < crossTab.getDescriptionSection().getMinimumSize().width ) {
          throw new PropertyVetoException( "Target width is smaller than Minimum width of CrosstabDescriptionSection", evt );
        } else {
          return;
        }

      }
    } else if( evt.getPropertyName().equals( "height" ) ) {
      Element el = (Element)evt.getSource();
      // column area of the crosstab
      if( el.parent.getType() == 52 ) {
        // Same delta rule as for width, applied to the first column's height, so the element's own
        // height is never compared directly.
        int height_diff = ( (Integer)evt.getNewValue() ).intValue()
                          - ( (Integer)evt.getOldValue() ).intValue();
        if( crossTab.columns[0].getHeight() + height_diff < crossTab.getDescriptionSection().getMinimumSize().height ) {
          throw new PropertyVetoException( "Target height is smaller than Minimum height of CrosstabDescriptionSection", evt );
        } else {
          return;
        }

      }
    }
  }

}
