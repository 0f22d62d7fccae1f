package com.inet.report;

/**
 * Holder of the custom data information for the excel export.
 */
public class ExcelCustomData{

    /**
     * -1 means no format has been assigned.
     */
    private int formatId = -1;
    private boolean excelEstimateFormulas = true;
    private int excelPosxAbs;
    private int excelPosx2Abs;
    private int excelColNr;
    private int excelColSpanRight;
    private int excelColNr2;
    private int outlineLevel = -1;
    private boolean hyperlinkAbsolute = true;
	/**
	 * Format ids by value number; the six preset slots hold -1, meaning no format yet. setFormatId
	 * grows the table on demand.
	 */
	private int[] magnitudeFormatsIds = new int[]{-1,-1,-1,-1,-1,-1};
    
    /**
     * Copies the single-value settings; the per-value format table is not copied.
     */
    void copyData( ExcelCustomData source ) {
        setFormatId( source.getFormatId() );
        setExcelEstimateFormulas( source.isFormulasMustBeEvaluated() );
        setExcelPosxAbs( source.getExcelPosxAbs() );
        setExcelPosx2Abs( source.getExcelPosx2Abs() );
        setExcelColNr( source.getExcelColNr() );
        setExcelColNr2( source.getExcelColNr2() );
        setExcelColSpanRight( source.getExcelColSpanRight() );
        setOutlineLevel( source.getOutlineLevel() );
        setHyperlinkAbsolute( source.isHyperlinkAbsolute() );
    }

    void setFormatId( int formatId ) {
        this.formatId = formatId;
    }

    /**
     * @return the format id.
     * @see #setFormatId(int)
     */
    int getFormatId() {
        return formatId;
    }

    void setExcelEstimateFormulas( boolean estimateFormulas ) {
        this.excelEstimateFormulas = estimateFormulas;
    }

    /**
     * @return true if the engine must recalculate the formula in Excel; otherwise, false.
     * @see #setExcelEstimateFormulas(boolean)
     */
    boolean isFormulasMustBeEvaluated() {
        return excelEstimateFormulas;
    }

    void setExcelPosxAbs( int posxAbs ) {
        this.excelPosxAbs = posxAbs;
    }

    /**
     * @return the absolute X position ID (offset).
     * @see #setExcelPosxAbs(int)
     */
    int getExcelPosxAbs() {
        return excelPosxAbs;
    }

    void setExcelPosx2Abs( int posx2Abs ) {
        this.excelPosx2Abs = posx2Abs;
    }

    /**
     * @return the absolute rightmost X position ID (offset). Only valid for cells, which stretch over more than 1 column.
     * @see #setExcelPosx2Abs(int)
     */
    int getExcelPosx2Abs() {
        return excelPosx2Abs;
    }

    void setExcelColNr( int colNr ) {
        this.excelColNr = colNr;
    }

    /**
     * @return the leftmost column ID.
     * @see #setExcelColNr(int)
     */
    int getExcelColNr() {
        return excelColNr;
    }

    void setExcelColSpanRight( int colspanRight ) {
        this.excelColSpanRight = colspanRight;
    }

    /**
     * @return the number of columns the cell stretches over. 1 means to the next column.
     * @see #setExcelColSpanRight(int)
     */
    int getExcelColSpanRight() {
        return excelColSpanRight;
    }
    
    void setExcelColNr2( int excelColNr2 ) {
        this.excelColNr2 = excelColNr2;
    }
   
    /**
     * @return the rightmost column ID.
     * @see #setExcelColNr2(int)
     */
    int getExcelColNr2() {
        return excelColNr2;
    }

    void setOutlineLevel( int outlineLevel ) {
        this.outlineLevel = outlineLevel;
    }

    /**
     * @return the outline level or -1 for no other outline level than the default by group structure.
     * @see #setOutlineLevel(int)
     */
    int getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * @return true if the hyperlink should reference the parent frame, otherwise false if the hyperref should be
     *         <i>('#'+element.getName(),this)</i>.
     * @see #setHyperlinkAbsolute(boolean)
     */
    public boolean isHyperlinkAbsolute() {
        return hyperlinkAbsolute;
    }

    /**
     * @param hyperlinkAbsolute of true if the hyperlink should reference the parent frame, otherwise false if the
     *            hyperref should be <i>('#'+element.getName(),this)</i>.
     * @see #isHyperlinkAbsolute()
     */
    public void setHyperlinkAbsolute( boolean hyperlinkAbsolute ) {
        this.hyperlinkAbsolute = hyperlinkAbsolute;
    }

    /**
	 * Returns an formatid for valueNr.
	 * 
	 * @param valueNr the value nr/precision.
	 * @return a formatid or -1 if not exists
	 */
	int getFormatId(int valueNr) {
		// Numbers past the table give -1 like unset entries; a negative number throws
		// ArrayIndexOutOfBoundsException.
		if(valueNr<magnitudeFormatsIds.length){
			return magnitudeFormatsIds[valueNr];
		}else{
			return -1;
		}
	}
	
	/**
	 * Sets an formatid for valueNr, growing the id table if needed.
	 * 
	 * @param valueNr the value nr/precision.
	 * @param id the format id.
	 */
	void setFormatId(int valueNr, int id) {
		// Grows to exactly valueNr+1 entries and fills the new ones with -1: valueNr 9 on the
		// initial six slots gives ten, slots 6 to 8 stay -1 and slot 9 gets id.
		if(valueNr>=magnitudeFormatsIds.length){
			int[] nMagnitudeFormatsIds = new int[valueNr+1];
			System.arraycopy(magnitudeFormatsIds, 0, nMagnitudeFormatsIds, 0, magnitudeFormatsIds.length);
			for(int ii=magnitudeFormatsIds.length;ii<nMagnitudeFormatsIds.length; ii++){
				nMagnitudeFormatsIds[ii]=-1;
			}
			magnitudeFormatsIds = nMagnitudeFormatsIds;
		}
		magnitudeFormatsIds[valueNr] = id;
	}
}
