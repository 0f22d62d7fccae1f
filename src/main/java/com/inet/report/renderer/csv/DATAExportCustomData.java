package com.inet.report.renderer.csv;

/**
 * Additional data of a field element that uses the DATA renderer.
 */
public class DATAExportCustomData {

    private int valueType;

    private int indexInSection;

    private int indexInRecord;

    /** If true the element will be skipped */
    private boolean skip;

    /**
     * Ordering key for the field elements that share one FieldInfo; DataCleaner sets it from the
     * group position and area.
     */
    private int rang;

    /**
     * Constructor.
     *
     * @param indexInRecord index in all fields of the data record
     * @param rang the rang of the element in the section/group
     */
    public DATAExportCustomData(int indexInRecord, int rang ) {
        this.indexInRecord = indexInRecord;
        this.rang = rang;
    }

    public int getValueType() {
        return valueType;
    }

    public int getIndexInSection() {
        return indexInSection;
    }

    /**
     * @return index in all fields of the data record
     */
    public int getIndexInRecord() {
        return indexInRecord;
    }

    public void setSkip( boolean skip ) {
        this.skip = skip;
    }

    public boolean isSkip() {
        return skip;
    }

    /**
     * rang of FieldElement of the data record
     * @return int
     */
    public int getRang() {
        return rang;
    }
}
