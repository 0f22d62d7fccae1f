package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Field;
import com.inet.report.SummaryField;

/**
 * A dataset of stock charts: each item has an open, a high, a low and a close value, each a summary
 * of a field.
 */
@PublicApi
public interface StockDataset extends BaseDataset {

    /**
     * Returns the summary field of the open values.
     *
     * @return the open field, or null if not set
     */
    public SummaryField getOpenField();

    /**
     * Returns the summary field of the high values.
     *
     * @return the high field, or null if not set
     */
    public SummaryField getHighField();

    /**
     * Returns the summary field of the low values.
     *
     * @return the low field, or null if not set
     */
    public SummaryField getLowField();

    /**
     * Returns the summary field of the close values.
     *
     * @return the close field, or null if not set
     */
    public SummaryField getCloseField();

    /**
     * Sets the summary field of the open values.
     *
     * @param summaryOperation the summary operation
     * @param field the summarized field
     * @param secondField the second field of the operations that need one, else null
     * @param nth the n of the nth operations
     */
    public void setOpenField( int summaryOperation, Field field, Field secondField, int nth );

    /**
     * Sets the summary field of the high values.
     *
     * @param summaryOperation the summary operation
     * @param field the summarized field
     * @param secondField the second field of the operations that need one, else null
     * @param nth the n of the nth operations
     */
    public void setHighField( int summaryOperation, Field field, Field secondField, int nth );

    /**
     * Sets the summary field of the close values.
     *
     * @param summaryOperation the summary operation
     * @param field the summarized field
     * @param secondField the second field of the operations that need one, else null
     * @param nth the n of the nth operations
     */
    public void setCloseField( int summaryOperation, Field field, Field secondField, int nth );
}
