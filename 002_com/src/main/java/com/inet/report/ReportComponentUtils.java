package com.inet.report;

import javax.annotation.Nonnull;

/**
 * A set of utility methods to avoid making methods in the element classes public that should be private.
 */
public class ReportComponentUtils {

    public static void setCrossTabEnabled( CrossTab crossTab, boolean value ) {
        crossTab.getPropertyListener().setEnabled( value );
    }

    public static void resetCrossTab( CrossTab crossTab ) {
        CrossTabRefresher refresher = crossTab.getPropertyListener();
        // The listener is re-enabled before refresh and update, which undoes any earlier
        // setCrossTabEnabled(false).
        refresher.setEnabled( true );
        refresher.refresh();
        refresher.update();
    }

    /**
     * return the internal width value of the component
     *
     * @param rc the reportcomponent
     * @return the internal width value of the component
     */
    public static int getWidth( ReportComponent rc ) {
        // Returns the stored field value directly, with no conversion.
        return rc.width;
    }

    /**
     * Move the component along the X axis 
     * 
     * @param rc the reportcomponent
     * @param dx the delta step
     */
    public static void moveX( ReportComponent rc, int dx ) {
        rc.x += dx;
        // Line elements also store a second end point. Both ends move together, so x=10 and x2=50
        // with dx 5 become 15 and 55.
        if( rc instanceof AbstractLineElement ) {
            ( (AbstractLineElement)rc ).setX2( ( (AbstractLineElement)rc ).getX2() + dx );
        }
    }

    /**
     * Move the component along the Y axis 
     * 
     * @param rc the reportcomponent
     * @param dy the delta step
     */
    public static void moveY( ReportComponent rc, int dy ) {
        rc.y += dy;
        if( rc instanceof AbstractLineElement ) {
            ( (AbstractLineElement)rc ).setY2( ( (AbstractLineElement)rc ).getY2() + dy );
        }
    }

    /**
     * Set the x position of the component 
     * 
     * @param rc the reportcomponent
     * @param x the new x position
     */
    public static void setX( ReportComponent rc, int x ) {
        // Unlike moveX, this does not move the second end point of a line element, so the line's
        // length changes.
        rc.x = x;
    }

    /**
     * Set the y position of the component 
     * 
     * @param rc the reportcomponent
     * @param y the new y position
     */
    public static void setY( ReportComponent rc, int y ) {
        rc.y = y;
    }

    /**
     * Resize the component width 
     * 
     * @param rc the reportcomponent
     * @param dx the delta step
     */
    public static void resizeWidth( ReportComponent rc, int dx ) {
        // No bounds check is made. A width of 20 with dx -30 becomes -10.
        rc.width += dx;
    }

    /**
     * Resize the component height 
     * 
     * @param rc the reportcomponent
     * @param dy the delta step
     */
    public static void resizeHeight( ReportComponent rc, int dy ) {
        rc.height += dy;
    }

    public static void setSummaryEnabled( SummaryField field, boolean value ) {
        field.setSummaryEnabled( value );
    }

    @Nonnull
    public static Engine getDatasourceEngine( @Nonnull Datasource datasource ) {
        return datasource.getEngine();
    }
}
