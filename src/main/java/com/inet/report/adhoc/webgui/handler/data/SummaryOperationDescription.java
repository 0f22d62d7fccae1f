package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.report.SummaryField;
import com.inet.report.util.EngineUtils;

/**
 * Description object for a possible summary operation.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class SummaryOperationDescription {

    private int operation;
    private String label;
    private boolean numberOnly;
    private boolean needsSecondField;
    private boolean needsNValue;
    private boolean needsPValue;
    private boolean returnsNumber;

    /**
     * Describes one Summary-Entry.
     *
     * @param operation Summary-Operation, one of the operation constants of {@link SummaryField}
     * @param numberOnly If true, this operation can only be applied to NumberFields.
     * @param needsSecondField If true, this SummaryField needs a second field, to be referred to.
     * @param needsNValue If true, this operation needs a n-Value(maxCount)
     * @param needsPValue If true, this operation needs a p-Value(minPercentage)
     * @param returnsNumber If true, this operation returns a numeric result
     */
    public SummaryOperationDescription( int operation, boolean numberOnly, boolean needsSecondField, boolean needsNValue, boolean needsPValue, boolean returnsNumber ) {
        // Must be one of the operation constants of SummaryField; the label lookup below depends
        // on it.
        this.operation = operation;
        this.returnsNumber = returnsNumber;
        // The label is the localized operation name with the literal "[{0}]" placeholder removed,
        // so the frontend shows the bare name without an argument marker.
        this.label = EngineUtils.CHART_MSG.getMsg( SummaryField.getOperationName( operation ) ).replace( "[{0}]", "" );

        this.numberOnly = numberOnly;
        this.needsSecondField = needsSecondField;
        this.needsNValue = needsNValue;
        this.needsPValue = needsPValue;
    }
}
