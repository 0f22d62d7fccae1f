package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Field;
import com.inet.report.SummaryField;

/**
 * A dataset of XY charts (scatter and bubble): each item has an x and a y value, bubbles also a
 * size. Each value is a summary of a field.
 */
@PublicApi
public interface XYDataset extends BaseDataset {

    /**
     * Returns the summary field of the x values.
     *
     * @return the x field, or null if not set
     */
    public SummaryField getXField();

    /**
     * Returns the summary field of the y values.
     *
     * @return the y field, or null if not set
     */
    public SummaryField getYField();

    /**
     * Returns the summary field of the bubble sizes.
     *
     * @return the size field, or null if not set
     */
    public SummaryField getSizeField();

    /**
     * Sets the summary field of the y values.
     *
     * @param summaryOperation the summary operation
     * @param field the summarized field
     * @param secondField the second field of the operations that need one, else null
     * @param nth the n of the nth operations
     */
    public void setYField( int summaryOperation, Field field, Field secondField, int nth );

    /**
     * Sets the summary field of the bubble sizes.
     *
     * @param summaryOperation the summary operation
     * @param field the summarized field
     * @param secondField the second field of the operations that need one, else null
     * @param nth the n of the nth operations
     */
    public void setSizeField( int summaryOperation, Field field, Field secondField, int nth );
}
