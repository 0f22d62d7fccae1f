package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.config.ConfigKey;
import com.inet.report.layout.LineOfFormattedChunks;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.crosstab.CrosstabModelWriter;
import com.inet.report.renderer.crosstab.CrosstabPageWriter;
import com.inet.report.renderer.doc.CellAdornment;
import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory
{

    class CellAttribute{
        private int formatID;
        private int fontID;
        private boolean wrap;
        private int rotation;
        private int halign;
        
        CellAttribute( AbstractFontElement element, int excelDatatype, int halign, int ct_cellType ){
            this.rotation = TextPropertiesUtils.evalTextRotation( ( TextProperties ) element );
            this.halign = halign;
            this.fontID = getFontID( element );
            // Type 11 skips getFormatID, so for it the element need not be an
            // AbstractValueElement.
            this.formatID = excelDatatype == 11 ? 0 : getFormatID( ( AbstractValueElement ) element, excelDatatype, ct_cellType );
        }

        CellAttribute( int halign, int rotation, int fontID, int formatID ){
            this.rotation = rotation;
            this.halign = halign;
            this.fontID = fontID;
            this.formatID = formatID;
        }
    }
    
    
    private int defaultCurrencyFractionDigits;
    private String defaultCurrency = "";
    private int defaultCurrencyPosition = 3;
    private int defaultNegativeType = 1;


    class BGCell extends ElementCell{
        BGCell( CellAttribute cellAtt, int cgApplyColor, int colind1, int colind2, SectionRow top3, SectionRow bottom3, String currentBookmarkDest, boolean bForwardRefTop3 ) {
            super( cellAtt, cgApplyColor, colind1, colind2, top3, bottom3, 2 , currentBookmarkDest, bForwardRefTop3 );
        }

        BGCell( CellAttribute cellAtt, int cgApplyColor, int colind1, int colind2, int py, int py2 ){
            super( cellAtt, cgApplyColor, colind1, colind2, py, py2, 2, null, false );
        }
    }
    

    private static String defaultValueOfTextModeProperty;
    private String textDistribution = "staticlayout";
    private boolean writeTextInSingleRow;
    private boolean writeAdornmentInSingleRow;
    private boolean writeTextInSingleColumn;
    
    private ObjectList crossTabList;

    private int currSectionBg = -1;

    private transient StringBuilder StringBuilder;
    
    private ObjectList sectionRows;
    
    private int currSectionYPos;
    private List<ElementCell> elementCells;

    private CrossTab currentCrossTab;
    
    
    private static class ExpendingZone
    {
        private Vector<Segment> segments;
        private int extraHeight;
        private SectionRow row1, row2;
        private int rowCount;
        private Vector<VCell> elementsToCheckHeight;
        
        ExpendingZone( SectionRow row1, SectionRow row2) {
            this.row1 = row1;
            this.row2 = row2;
            this.segments = new Vector<Segment>();
        }
    }
    
    
    private static class Segment{
        private int indexOfInsertAreaStartRow = -1;
        private int insertAreaStartPos, insertAreaEndPos;
        
        private int countToInsert;
        
        Segment( int indexOfInsertAreaStartRow, int insertAreaStartPos ){
            this.indexOfInsertAreaStartRow = indexOfInsertAreaStartRow;
            this.insertAreaStartPos = insertAreaStartPos;
        }
        
    }
    
    /**
     * Drops * ? / \ ' : and turns square brackets into parentheses. Other characters pass through
     * unchanged.
     */
    private String readSheetName( String sheetNameStr ) {
        StringBuilder output = new StringBuilder();
        for( int i=0; i<sheetNameStr.length(); i++ ) {
            char c = sheetNameStr.charAt( i );
            switch( c ) {
            case '*' :
            case '?' :
            case '/' :
            case '\\' :
            case '\'' :
            case ':' :
                break;
            case '[' :
                output.append( '(' );
                break;
            case ']' :
                output.append( ')' );
                break;
            default :
                output.append( c );
                break;
            }
        }
        return output.toString();
    }
    
    int getDefaultCurrencyFractionDigits() {
    	return defaultCurrencyFractionDigits;
    }
    
    String getDefaultCurrency() {
        return defaultCurrency;
    }

    int getDefaultCurrencyPosition() {
        return defaultCurrencyPosition;
    }
    
    int getDefaultNegativeType() {
        return defaultNegativeType;
    }
    
    private void expandTextsWithExtraRows() {
        
        Vector<ExpendingZone> ezVector = getExpandingTextZones();
        
        devideZonesInSegments( ezVector );
        
        
        // Zones are handled from last to first, because inserting rows for a zone shifts every
        // later index in sectionRows. Going backwards keeps the stored segment indices of the
        // zones still to come valid.
        for(int z = ezVector.size() - 1; z >= 0; z--){
            ExpendingZone ez = ezVector.elementAt(z);
            
            int currentHeight = ez.row2.y - ez.row1.y - ez.extraHeight;
            int targetNumberOfRows = (currentHeight + 127) / 255;
            // a remainder of more than 40 twips counts as an additional row
            int adjustmentFactor = ((currentHeight % 255) > 40) ? 1 : 0;
            
            // This value is the one used. With a height of 600, 600 / 255 = 2 and the remainder 90
            // is over 40, so the target is 3 rows.
            targetNumberOfRows = (currentHeight / 255) + adjustmentFactor;
            
            int delta = targetNumberOfRows - ez.rowCount;
            if(delta > 0){
                int numberOfExtraLines = delta;
                int size = ez.segments.size();
                int areaSum = 0;
                
            	for(int s = 0; s < size; s++){
                    Segment segment = ez.segments.elementAt(s);

            		int areaSize1 = segment.insertAreaEndPos - segment.insertAreaStartPos;
            		
                    areaSum += areaSize1;
            	}

            	// areaSum now holds the average height per extra line. Two segments of 400 and 200
            	// with 3 extra lines give 600 / 3 = 200.
            	areaSum /= numberOfExtraLines; 
                
                int sum = 0;
            	for(int s = 0; s < size && sum < numberOfExtraLines; s++){
                    Segment segment = ez.segments.elementAt(s);

                    int areaSize = segment.insertAreaEndPos - segment.insertAreaStartPos;
                    // Rounds the segment's share to the nearest whole line. A 500 area with an
                    // average of 300 gives (500 + 150) / 300 = 2.
                    int countToInsert = (areaSize + (areaSum / 2)) / areaSum;
            		
                    // Caps the share so the total over all segments never exceeds
                    // numberOfExtraLines.
                    if(countToInsert + sum > numberOfExtraLines){
            			countToInsert = numberOfExtraLines - sum;
            		}
            		
                    segment.countToInsert = countToInsert;
            		sum += countToInsert;            	
            	}
            	
            	// Rounding can leave lines over. Each segment, from the first on, gets at most one
            	// of the remaining lines.
            	if(sum != numberOfExtraLines){

            		numberOfExtraLines -= sum;
            		
                    int s = 0;
            		while(s < size && (numberOfExtraLines > 0)){
                        Segment segment = ez.segments.elementAt(s);

                        segment.countToInsert = segment.countToInsert + 1;
            			
            			s++;
                        numberOfExtraLines--;
            		}
            	}
            	
                
	            // Segments are inserted from last to first, so rows added after a later start row
	            // do not shift the start index of an earlier segment.
	            for(int s = size - 1; s >= 0; s--){
                    Segment segment = ez.segments.elementAt(s);

	            	if(segment.countToInsert >  0){
                        int areaSize = segment.insertAreaEndPos - segment.insertAreaStartPos;
                        // Spreads the new rows evenly inside the area. A 600 area with 2 rows
                        // gives a step of 200, so the rows go at start + 200 and start + 400.
                        int stepSize = areaSize / (segment.countToInsert + 1);
                        
	        			for(int extraRowCounter = 1; extraRowCounter <= segment.countToInsert; extraRowCounter++){
	        				int extraRowYPos = segment.insertAreaStartPos + (stepSize * extraRowCounter);
	        				SectionRow sectionRow = new SectionRow(extraRowYPos);
	        				sectionRows.insertElementAt(sectionRow, segment.indexOfInsertAreaStartRow + extraRowCounter);
	        			}
	            	}
        		}
        		
        		// rowCount must include the new rows, because the height correction below
        		// subtracts 255 for each row of a zone.
        		ez.rowCount += delta;
        	}
        }

        for(int e = 0; e < elementCells.size(); e++){
            ElementCell elementCell = elementCells.get( e );
            
        	if(elementCell.layoutType == 1){
        		int heightToSubtract = 0;
        		
                for(int i = 0; i < ezVector.size(); i++){
                    ExpendingZone ez = ezVector.elementAt(i);

                    // Zones are in y order, so the first zone ending below the cell's bottom ends
                    // the scan.
                    if(elementCell.bottom.y < ez.row2.y){
        			break;
        		}
        		
                	// Only zones that start at or below the cell's top are inside it and are
                	// removed from its height.
                	if(elementCell.top.y <= ez.row1.y){
        			
                		heightToSubtract += ez.extraHeight + (ez.rowCount * 255);        			
        		}
        		
        	}
        		
                // A cell that starts and ends on the same row keeps its own height.
                if(elementCell.bottom != elementCell.top){
                	((VCell)elementCell).heightDiff = (elementCell.bottom.y - elementCell.top.y) - heightToSubtract;
        	}
        	else{
                    ((VCell)elementCell).heightDiff = elementCell.height;                
        	}
        	
        }
        
        }
    }


    
    private Vector<ExpendingZone> getExpandingTextZones(){
        
        SectionRow currentSectionRow = null, nextSectionRow;
        
        Vector<ExpendingZone> ezVector = new Vector<ExpendingZone>();
        Vector<SectionRow> currentMainRowList = new Vector<SectionRow>();
        
        for(int e = 0; e < elementCells.size(); e++){
            ElementCell elementCell = elementCells.get( e );

            if(elementCell.layoutType == 1){
                
                VCell vCell = (VCell)elementCell;

        	if(vCell.getSumOfLineHeights() != 0){
        			insertRow(vCell.top, currentMainRowList, true);
        			insertRow(vCell.bottom, currentMainRowList, false);
        	}
        	}
        }
        
        // Running sum of bottomCount over the sorted rows. It must never go below zero. When it
        // returns to zero the chain is closed, so the next row starts a new chain and does not
        // make a zone across the gap.
        int numberOfLines = 0;
        
        for(int r = 0; r < currentMainRowList.size(); r++) {
            nextSectionRow = (SectionRow)currentMainRowList.elementAt(r);
        	
            // The first row of a chain. The sum has to be zero here.
            if(currentSectionRow == null){
        		if(numberOfLines != 0){
                    throw new RuntimeException("xls: invalid row count: " + numberOfLines);
        		}
                
                numberOfLines += nextSectionRow.bottomCount;
				currentSectionRow = nextSectionRow;
        	}
        	else{
                // One zone for each pair of neighbouring rows within a chain.
                ExpendingZone ez = new ExpendingZone(currentSectionRow, nextSectionRow);
                ezVector.add( ez );
                
                numberOfLines += nextSectionRow.bottomCount;

                if(numberOfLines < 0){
                    throw new RuntimeException("invalid count " + numberOfLines);
				}
                
				if(numberOfLines == 0){
					currentSectionRow = null;
				}
				else{
					currentSectionRow = nextSectionRow;
				}
        	}
        }
        
        return ezVector;
        
    }

    
    
    /**
     * Walks sectionRows once and matches the zones in list order. The zones must follow the row
     * order, and row1 and row2 are matched by identity. rowCount counts the rows from row1 up to
     * row2, not counting row2.
     */
    private void devideZonesInSegments(List<ExpendingZone> ezVector) {
     
        if(ezVector.size() == 0){
            return;
        }
     
        int zoneIndex = 0;

        ExpendingZone ez = ezVector.get( zoneIndex );
        Segment segment = null;

        boolean zoneIsActive = false;
        
        int numberOfRowsInZone = 0;            
        
        for(int r = 0; r < sectionRows.size(); r++){
            SectionRow sectionRow = (SectionRow)sectionRows.elementAt(r);
            
            if(zoneIsActive){

                // A segment covers the gap from its start row to the next row, so it is closed at
                // that row's y.
                if((segment != null) && (r == (segment.indexOfInsertAreaStartRow + 1))){
            		segment.insertAreaEndPos = sectionRow.y;
            		segment = null;
            	}

                if(sectionRow == ez.row2){
                    
                    ez.rowCount = numberOfRowsInZone;
                    numberOfRowsInZone = 0;

                    zoneIsActive = false;
                    
            		zoneIndex++;
                    if(zoneIndex < ezVector.size()){
                        ez = (ExpendingZone)ezVector.get(zoneIndex);
            		}
            	}
            }

            // Checked after the row2 test, so a row that ends one zone and starts the next is
            // counted in the next zone.
            if(sectionRow == ez.row1){
                zoneIsActive = true;                
            }
            
            if(zoneIsActive){
                numberOfRowsInZone++;
                
                // A row already registered as a segment start in this zone is not added again.
                boolean segmentAlreadyExists = false;

                for(int s = 0; s < ez.segments.size(); s++){
                    Segment segment2 = (Segment)ez.segments.elementAt(s);
                    
                    if( segment2.indexOfInsertAreaStartRow == r && segment2.insertAreaStartPos == sectionRow.y){
                        segmentAlreadyExists = true;
                		break;
                	}
                }
                
                if(!segmentAlreadyExists){
                    segment = new Segment(r, sectionRow.y);
                    ez.segments.add( segment );
                }
            }
        }
    }

    /**
     * Without a marker, returns the index of the last line whose summed height still fits in Y.
     * Heights 100, 100, 100 with Y = 250 give 1. If the first line does not fit it returns 0. If
     * every line fits, or there are no lines, it returns -1. With a marker it returns
     * markerSectionRow - 1 when that row is below the line count, else -1.
     */
    private int getMaxRowIndex( boolean markerSectionExists, int markerSectionRow, LineCollector collector, int Y ) {
    	int rowIdx = -1;
    	
    	List lines = collector.getLines();
    	
        if( !markerSectionExists ) {
            int y = 0;
            boolean cliped = true;
            for( int i=0; i<lines.size(); i++ ) {
                y += ( ( LineOfFormattedChunks )lines.get( i ) ).getHeight();
	            		
                if( y <= Y ) {
                    rowIdx = i;
	            }
                else{
                    if( rowIdx == -1 ) {
                        rowIdx = 0;
                    }
                    cliped = false;
	                  break;
	             }
	        }
        
	        if(cliped){
	          rowIdx = -1;
	        }
        	}
        	else{        	
        		if( markerSectionRow < lines.size() ){
        		    rowIdx = markerSectionRow - 1;
        		}
        	}
        
        return rowIdx;
        }
    
    private void setTextProperties( String textmode ) {
        // Only "singlecell" turns the flags on. Other modes leave them as they are.
        if( "singlecell".equals( textmode ) ) {
            writeTextInSingleRow = true;
            writeAdornmentInSingleRow = true;
            writeTextInSingleColumn = true;
        }
    }
    
    boolean isSingleColumnText() {
        return writeTextInSingleColumn;
    }

    private static void loadDefaultTextModeProperty(){
        defaultValueOfTextModeProperty = Utils.PROPERTIES.get( ConfigKey.XLS_CELLDISTRIBUTION.getKey(), "staticlayout" );
    }
    
    /**
     * Starts from the static default, so loadDefaultTextModeProperty has to run first. An unknown
     * value or a failed read is logged and the default is kept.
     */
    private void readTextModeProperty() {
        textDistribution = defaultValueOfTextModeProperty;
        try{
            Properties userProperties = getEngine().getUserProperties();

            if(userProperties != null){
                String textDist = userProperties.getProperty("celldistribution");
                
            	if(textDist != null){
            		if("mergecells".equalsIgnoreCase(textDist)){
                        textDistribution = "mergecells";
            		}
            		else if("multicells".equalsIgnoreCase(textDist)){
            		    textDistribution = "multicells";
            		}
            		else if( "oneline".equalsIgnoreCase( textDist ) ) {
            		    textDistribution = "oneline";
            		}
            		else if( "singlecell".equalsIgnoreCase( textDist ) ) {
            		    textDistribution = "singlecell";
            		}
            		else if("staticlayout".equalsIgnoreCase( textDist)){
            		    textDistribution = "staticlayout";
            		}
            		else if( "linebreak".equalsIgnoreCase( textDist ) ) {
            		    textDistribution = "linebreak";
            		}
            		else{
            		    BaseUtils.error(" invalid value of text mode property: " + textDist );
            		}
            	}
            }
        }
        catch( Throwable t ) {
            BaseUtils.error( "xls export : can't read user properties " + t.getMessage() );
        }
    }

    /**
     * True only when the thousands separator is on and its symbol is neither "." nor ",".
     */
    private boolean isEstimateMagnitudeType( AbstractValueElement avElement ) {
        boolean isEstimateMagnitudeType = false;
        
        boolean useThousandsSeparator = PropertiesUtils.evalBooleanProperty( avElement.getUseThousandsSeparatorFormula(), avElement.getUseThousandsSeparator(), avElement.getField() );
        if(useThousandsSeparator){
            String thousandsSeparatorSymbol = PropertiesUtils.evalStringProperty( avElement.getThousandsSeparatorSymbolFormula(), avElement.getThousandsSeparatorSymbol(), avElement.getField() );
            if( !".".equals( thousandsSeparatorSymbol ) && !",".equals( thousandsSeparatorSymbol ) ) {
                isEstimateMagnitudeType = true;
            }
        }
        
        return isEstimateMagnitudeType;
    }
    
    /**
     * Counts the groups of thousands in the integer part: 1,234,567 gives 2. Values at or beyond
     * Long.MAX_VALUE, and NaN, give 0, because longValue would be clamped.
     */
    private int getMagnitudeType( Number value ) {
        int magnitudeType = 0;
        if( Math.abs( value.doubleValue() ) < Long.MAX_VALUE ) {
        long longValue = Math.abs( value.longValue() );
        while( longValue >= 1000 ) {
                longValue /= 1000;
                magnitudeType++;
            }
        }
        
        return magnitudeType;
    }

    /**
     * Shifts the instant by the gap between the client's and the server's zone offsets at that
     * date. A reading in the server zone then shows the client's wall-clock time. With the server
     * on UTC and the client on UTC+2, the time moves forward by 2 hours. Types other than 9, 10
     * and 15, or a null client zone, leave the date unchanged.
     */
    private java.util.Date calculateClientDate( java.util.Date date, int excelDataType ) {
        final TimeZone clientTimeZone = getTimeZone();
        if( clientTimeZone != null ) {
            final TimeZone serverTimeZone = TimeZone.getDefault();
            final Calendar serverCal = new GregorianCalendar( serverTimeZone );
            serverCal.setTime( date );
            final int serverOffsetMillisec = getTimeOffsetMillisec( serverCal );
            final Calendar clientCal = new GregorianCalendar( clientTimeZone );
            clientCal.setTime( date );
            final int clientOffsetMillisec = getTimeOffsetMillisec( clientCal );
            long clientTime = date.getTime() - (clientOffsetMillisec - serverOffsetMillisec);
            switch( excelDataType ) {
                case 9:
                    date = new Date( clientTime );
                    break;
                case 10:
                    date = new Time( clientTime );
                    break;
                case 15:
                    date = new java.util.Date( clientTime );
                    break;
                default:
                    break;
            }
        }
        return date;
    }

    /**
     * Returns the total offset, DST included, negated.
     */
    private static int getTimeOffsetMillisec( final Calendar cal ) {
        return -cal.get( Calendar.ZONE_OFFSET ) - cal.get( Calendar.DST_OFFSET );
    }

	private static int getTextFormat( StringList textChunks ) {
        int totalLength = 0;
        
        for( int i=0; i<textChunks.size(); i++ ) {
            totalLength += ((String) textChunks.elementAt(i)).length();
        }
        
        // The format depends only on whether the joined chunks exceed 256 characters.
        return totalLength > 256 ? 0 : 49;
    }
    
    @Override
    protected boolean isFixedCurrencySupported() {
        return false;
    }

    @Override
    public boolean usesFractionalMetricsForHTML() {
        return false;
    }
    
    @Override
    public CrosstabModelIterator createCrosstabModelIterator( CrossTab cm, CrosstabModel model, AdornmentProperties adorproper ) {
        CrossTabHeaderList rows = cm.getRows();
        int rowHeaders = rows.getIndentLabel() ? 1 : getLableCount( rows );
        int columnHeaders = getLableCount( cm.getColumns() ); 
        
        
        XLSCrosstabWriter xlsCrosstabWriter = new XLSCrosstabWriter( this, rowHeaders, columnHeaders );
        CrosstabModelWriter crosstabModelWriter = new CrosstabModelWriter( cm, model, xlsCrosstabWriter );
        
        return crosstabModelWriter;
    }
    
    /**
     * Counts the groups whose label and total are not both suppressed, then drops one when more
     * than one is left. Three groups with one fully suppressed give 1.
     */
    private int getLableCount( final CrossTabHeaderList rows ) {
    
        int lables = rows.size();            
        for( int i = 0; i < rows.size(); i++ ) {
            CrossTabHeader group = rows.get( i );
            
            if( group.getSuppressGroupLabel() && group.getSuppressTotal() ) {
                lables--;
            }
        }                

        if( lables > 1 ) {
            lables--;
        }
        
        return lables;
    }
    
    @Override
    protected int writeCrossTab( final CrossTabState startState, int flags ) throws ReportException {
        CrosstabPageWriter cpw = new CrosstabPageWriter();
        // Set before writing, so getCurrentCT2XLSMapping can find the crosstab being written.
        currentCrossTab = startState.getModel();
        int result = cpw.writeCrossTab( startState, flags, this, this, new AdornmentProperties() {
            @Override
            public boolean isIgnoreCrosstabGridLineWidth() {
                return false;
            }

            @Override
            public boolean isMixBackgroundColor() {
                return true;
            }

            @Override
            public int getBorderThickness( int thickness, boolean z ) {
                return BorderUtils.getBottomBorderHeight( thickness, z );
            }
        } );
        return result;
    }
    
    /**
     * Null when no crosstab is being written or it is not in crossTabList.
     */
    int[] getCurrentCT2XLSMapping() {
        if( currentCrossTab != null && crossTabList != null ){
            int index = crossTabList.indexOf( currentCrossTab );
        if( index != -1 ){
                return getCT2XLSMapping( index );
        }
        }
        return null;
    }
    
    int getCurrSectionYPos() {
        return currSectionYPos;
    }
    
 
    void writeCrossTabBg ( final int col_ind, final int col_cnt, int top_ypos, final int bottom_ypos, final int bg, final CellAdornment ca,
        final int bl_cnt, final int br_cnt, final SectionRow top2, final SectionRow bottom2) {
        BGCell cell;
        // -1 means the cell takes the current section background. A background cell is written
        // only if a colour results, but the border is always saved.
        int color =  -1 == bg ? currSectionBg : bg;
        BorderAdornment neu = new BorderAdornment(ca);
        CellAttribute borderCellAtt = null;
        if( color != -1 ) {
            cell = new BGCell( borderCellAtt, color, col_ind, col_ind + col_cnt + 1, top2, bottom2, null, false);
            cell.variableHeight = true;
            saveVCell( cell, 2 );
        }

        saveBorder(neu, col_ind, col_ind + col_cnt + 1, top2, bottom2, true );
        
    }  

    /**
     * A non-main renderer uses its parent's row list. Among the rows strictly between the cell's
     * top and its bottom y, the first row that starts a type 1 cell whose first column lies in
     * this cell's column range becomes the bottom. Otherwise the row at the bottom y is used.
     */
    private SectionRow getBottomRow( ElementCell topCell, int layoutType) {
        int bottom_y = topCell.y_pos + topCell.height;
        SectionRow top = topCell.top;
        SectionRow bottom = null;
        ObjectList sortedRows = isMain() ? sectionRows : ((RendererXLS) getParent()).sectionRows;
        
        if(sortedRows != null) {
            for( int i=0 ; i<sortedRows.size(); i++ ) {
                SectionRow section = (SectionRow)sortedRows.elementAt(i);
                if(section.getY() > top.getY()) {
                    if(section.getY() >= bottom_y) {
                        break;
                    }
                    
                    SectionRow main = (SectionRow)sortedRows.elementAt(i);
                    
                    if(main.servesAsTopRow()) {
                        ElementCell elc = main.topElement;
                        for(; elc != null; elc = elc.next) {
                            if(elc.getCellType() == 1
                                    && elc.colind1 >= topCell.colind1 && elc.colind1 < topCell.colind2) {
                                bottom = getSectionRow(main.getY(), 0);
                                break;
                            }
                        }
                        if(elc != null) {
                            break;
                        }
                    }
                    
                }
            }
        }
        
        // The layout type is added only to a row found by the search that differs from the top
        // row. getSectionRow receives it otherwise.
        if(bottom != null && bottom != top) {
            bottom.rowTarget |= layoutType;
        } else {
            bottom = getSectionRow(bottom_y, layoutType);
        }
        return bottom;
    }
    
    
}
