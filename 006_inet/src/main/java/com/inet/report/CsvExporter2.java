package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.layout.BorderSpec;
import com.inet.report.renderer.base.DrawingInfo;
import com.inet.report.renderer.base.ImageInfo;
import com.inet.report.renderer.base.PageTransaction;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.csv.CsvCell;
import com.inet.report.renderer.csv.CsvFieldData;
import com.inet.report.renderer.csv.CsvLayout;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Exports field values as delimited text, one line per data row. Cells of the current row are
 * written into rowBuffer and then appended as a whole line to output2, which finishEngine hands
 * over as page 0.
 */
public class CsvExporter2 extends AbstractReportEngine {
	
	private List<Section> sections;
	
	private CsvLayout layout;
	
	private Section currentSection3;
	
	/**
	 * Output line separator
	 */
	private byte[] lineSeparator = "\r\n".getBytes();

	/**
	 * Line oriented rendering, widths of fixed column layout.
	 */
	private List<Integer> columnWidths;
	
	private List<Integer> fittedWidths;
	
	private List<CsvCell> csvCells = new ArrayList<CsvCell>();
	
	/**
	 * Index of the current Row that is rendered.
	 */
	private int currentRow;
	
	private boolean rowActive;
	
	/**
	 * Index in {@link #sections} of last render callback.
	 */
	private int lastSectionIndex = -1;
	
	/**
	 * Watermark should be exported in the first row. So we have to cache
	 * the watermark rendering.
	 */
	private boolean watermarkPending = false;

	/**
	 * The quote character for the field value.
	 */
	private char quoteChar = '\"';
	
	/**
	 * Set if quoting of field values enabled.
	 */
	private boolean quoteEnabled = true;

	/**
	 * The delimiter character for the values.
	 */
	private char delimiter = ',';
	
	private MemoryStream output2 = new MemoryStream();
	
	private MemoryStream rowBuffer = new MemoryStream();
	
	/**
	 * Set if the current row buffer has content that must be written.
	 */
	private boolean hasContent;
	
	/**
	 * Set if a first row with column names should be exported.
	 */
	private boolean columnNamesEnabled = true;
	
	/**
	 * Encoding object for code conversion.
	 */
	private transient CharEncoding encoder;
	
	private CsvExporter2( AbstractReportEngine parent ) {
		super( parent );
	}

	/**
	 * Create a new engine by the engine.
	 * 
	 * @param engine the engine to export
	 */
	public CsvExporter2( Engine engine ) {
		initEngine( engine );
	}
	
	/**
	 * fittedWidths exists only when colswidth was given. The layout fills it during build, and
	 * mergeWidths then uses it to fill the -1 gaps of the user widths.
	 */
	private void initLayout() {
		if( columnWidths != null ) {
			fittedWidths = new ArrayList<Integer>();
		}
		layout = new CsvLayout(this, csvCells, getLayoutSource(), fittedWidths);
		layout.build();
		sections = layout.getSections();
		if( columnWidths != null ) {
			mergeWidths(columnWidths, fittedWidths);
		}
	}
	
	@Override
	protected void beginSection( RenderState state, int ypos) throws AccessDeniedException, ReportException {
		super.beginSection(state, ypos);
		Section section = state.getSection();
		int sectionIndex = sectionIndex(section);
		// Fields of sections that are not part of the layout are ignored, because renderField
		// checks rowActive.
		if( sectionIndex == -1 ) {
			rowActive = false;
			return;
		}
		int dataRow = getDataEngine().getCurrentRow();
		int firstRow = lastRowIndex();
		// A higher data row means a new record has started. The previous one is flushed only when
		// this section index is not after the last one (the layout has started over) and a row was
		// already begun; otherwise the buffered row is discarded.
		if( dataRow > currentRow ) {
			if( currentRow != 0 && sectionIndex <= this.lastSectionIndex) {
				flushRows(firstRow);
			}
			this.currentRow = dataRow;
			this.rowBuffer.reset();
		}
		this.rowActive = true;
		this.lastSectionIndex = sectionIndex;
		this.currentSection3 = section;
		lastCellIndex = 0;
		
		// In partial output, anything past 100000 buffered bytes is handed to addPage as page 0
		// and the buffer is reset, so memory stays bounded.
		if( isPartialOutput() && output2.size() > 100000 ) {
			addPage(output2, 0);
			output2.reset();
		}
	}
	
	@Override
	protected void fillSectionArea( RenderState state, int yStart, int yEnd) {
	}

	@Override
	protected void endSection( RenderState state, int ypos) {
	}
	
	private int sectionIndex(Section section) {
		return sections.indexOf(section);
	}
	
	@Override
	protected void onDataReady() throws ReportException {
		setPlainExport(true);
		setRenderMode( 1 );
		setUnlimitedPaper();

		// Encoding and layout are initialised only when cacheState is 0. initEncoding must run
		// before any row is written, because it may put the UTF-8 byte order mark at the start of
		// output2.
		if(cacheState == 0){
			initEncoding();
		}
		try {
			if( getEngine().getUserProperties() != null ) {
				String value = getEngine().getUserProperties().getProperty( "delimiter" );
				if( value != null ) {
					// An empty delimiter property selects a space, while an empty quotechar
					// property turns quoting off.
					if( value.length() != 0 ) {
						setDelimiter( value.charAt( 0 ) );
					} else {
						setDelimiter( ' ' );
					}
				}
				value = getEngine().getUserProperties().getProperty( "quotechar" );
				if( value != null ) {
					if( value.length() != 0 ) {
						setQuoteChar( value.charAt( 0 ) );
					} else {
						quoteEnabled = false; // no quote char defined
					}
				}
				String lineSeparatorString = getEngine().getUserProperties().getProperty( "line.separator", "\r\n");
				lineSeparator = lineSeparatorString.getBytes();
				if( "false".equals( getEngine().getUserProperties().getProperty( "columnnames" ) ) ) {
					columnNamesEnabled = false;
				}
				String columnWidthString = getEngine().getUserProperties().getProperty("colswidth");
				if(columnWidthString != null) {
					// Blank or unparsable tokens and negative widths become -1, meaning "use the
					// fitted width". For example, "10,,abc,-3" gives [10, -1, -1, -1].
					String[] columnWidthArray = columnWidthString.split(",");
					int length = columnWidthArray.length;
					columnWidths = new ArrayList<Integer>( length );
					for( int i = 0; i < length; i++ ) {
						String token = columnWidthArray[i].trim();
						if( token.length() == 0 ) {
							columnWidths.add( -1 );
						} else {
							try {
								int width = Integer.parseInt(token);
								if(width < 0) {
									if( BaseUtils.isError() ) {
										BaseUtils.error( "data export: default width can not be negative: " + width );
									}
									width = -1;
								}
			                    columnWidths.add(width);
		                    } catch (NumberFormatException e) {
			                    if( BaseUtils.isError() ) {
									BaseUtils.error( "csv export: default width can not be determined: " + e.getMessage() );
								}
			                    columnWidths.add(-1);
		                    }
						}
					}
				}
			} else {
				BaseUtils.warning( "data export: user properties has not been set" );
			}
		} catch( Throwable t ) {
			BaseUtils.warning( "data export properties could not set" );
			BaseUtils.printStackTrace( t );
		}
		if( columnWidths != null ) {
			int[] len = new int[columnWidths.size()];
			for( int i = 0; i < columnWidths.size(); i++ ) {
				len[i] = columnWidths.get( i );
			}
			CsvExporter.checkTotalWidth(len);
		}
		if(cacheState == 0) {
			initLayout();
		}
		
		// The watermark goes into its own line ahead of the header row.
		if( watermarkPending ) {
			writeValue(rowBuffer, LicenseKeyInfo.getCurrent().getWaterMark(), -1);
			flushRow();
		}
		if( columnNamesEnabled ) {
			writeHeaderRow();
		}
	}
	
	@Override
	protected void prepareRendering() throws ReportException {
	}

	/**
	 * Sets the paper size to the maximum.
	 * 
	 * @throws ReportException
	 */
	private void setUnlimitedPaper() throws ReportException {
		getReportProperties().setPaperWidth( Integer.MAX_VALUE );
		getReportProperties().setPaperHeight( Integer.MAX_VALUE );
	}
	
	@Override
	protected boolean isOnDemandPaging() {
		return true;
	}
	
	@Override
	public boolean hasGroupTree() {
		return false;
	}
	
	@Override
	protected boolean acceptsValueElement(AbstractValueElement element) {
		return true;
	}
	
	@Override
	protected void onStreamFinish(MemoryStream obj) {
		// no actions
	}

	@Override
	protected int measureDrawing(DrawingInfo drawing, int pos) {
		return 0;
	}
	
	/**
	 * Writes the column names to the output as header row.
	 */
	private void writeHeaderRow() {
		if( !columnNamesEnabled ) {
			return;
		}
		for( int i = 0; i < csvCells.size(); i++ ) {
			CsvCell cell = csvCells.get(i);
			int width;
			if( columnWidths != null ) {
				// Type 11 is not listed in mapFieldType, so a header column without a user or
				// fitted width gets the default width 8.
				width = columnWidth(i, 11);
			} else {
				width = -1;
			}
			writeCell(cell, true, width);
		}
		flushRow();
	}
	
	void writeCell(CsvCell cell, boolean header, int width) {
		String value;
		if( header ) {
			value = cell.getColumnName();
			if( value == null ) {
				value = "";
			} else {
				hasContent = true;
			}
			// Dots in column names become underscores, for example "Orders.Id" becomes
			// "Orders_Id".
			value = value.replace('.', '_');
		} else {
			boolean spanned = false;
			// A cell last filled in an earlier row that belongs to the current group is written
			// empty rather than repeated.
			if( cell.getRow() < this.currentRow ) {
				List<?> elements = cell.getElements();
				if( elements.size() > 0 ) {
					Object customData = ((FieldElement)elements.get(0)).getCustomData();
					if( customData instanceof CsvFieldData ) {
						if( ((CsvFieldData)customData).getGroup() == layout.getCurrentGroup() ) {
							spanned = true;
						}
					}
				}
			}
			if( spanned ) {
				value = "";
			} else {
				value = cell.getValue();
			}
		}
		writeValue(rowBuffer, value, width);
	}
	
	/**
	 * Writes this value to the buffer.
	 * 
	 * @param buf the buffer
	 * @param value the value to put in
	 * @param fixedWidth fixed width if set.
	 */
	private void writeValue(MemoryStream buf, String value, int fixedWidth) {
		if( columnWidths != null && fixedWidth != -1 ) {
			value = padOrTruncate(value, fixedWidth);
		}
		// A null or empty value gets no quotes and does not set hasContent, but its delimiter is
		// still written, so column positions are kept.
		if( value != null && value.length() != 0 ) {
			if( quoteEnabled && (columnWidths == null) ) {
				// no quoting in fixed width mode
				buf.write(quoteChar); // opening quoting
			}
			writeEscaped(buf, value);
			if( quoteEnabled && (columnWidths == null) ) {
				// no quoting in fixed width mode
				buf.write(quoteChar); // closing quoting
			}
			hasContent = true;
		}
		
		// writes the delimiter
		if( columnWidths == null ) {
			// not in fixed width mode
			buf.write(delimiter);
		}
	}
	
	/**
	 * Writes the given string to the buffer with escaping quotes and newlines.
	 * 
	 * @param stream to write bytes.
	 * @param value string to be written.
	 */
	private void writeEscaped(MemoryStream stream, String value) {
	    if (value == null) {
	        return;
	    }
	    int len = value.length();
	    for (int i = 0; i < len; i++) {
	        int codepoint = value.charAt(i);
	        switch (codepoint) {
	            // Line breaks inside a value become spaces, so each record stays on one output
	            // line.
	            case '\n':
	            case '\r':
	                stream.write(' ');
	                break;
	                
	            case '"':
	                // Writes an extra '"' and then falls through to write the character itself, so
	                // a"b becomes a""b.
	                stream.write('"');
	                //$FALL-THROUGH$ 
	            default:
	                // When values are quoted, a set quote char other than '"' is written twice too.
	                if (quoteEnabled && columnWidths == null && codepoint == quoteChar && codepoint != '"') {
	                    stream.write(quoteChar);
	                }
	                // Combine a high surrogate with the following char (codepoints > Unicode BMP 0xFFFF)
	                if (codepoint >= 0xD800 && codepoint <= 0xDBFF && i + 1 < len) {
	                    i++;
	                    // Joins a surrogate pair into one code point. For example, 0xD83D followed
	                    // by 0xDE00 gives ((0x03D << 10) | 0x200) + 0x10000 = 0x1F600. The low
	                    // surrogate is consumed by the i++ above.
	                    codepoint = ((codepoint & 0x3FF) << 10 | value.charAt(i) & 0x3FF) + 0x10000;
	                }
	                stream.write(encoder.get(codepoint));
	                break;
	        }
	    }
	}
	
	private void initEncoding() {
		if( encoder != null ) {
			return;
		}
		Properties props = getEngine().getUserProperties();

		// if no charset is specified, use the JVM setting (file.encoding)
		String defaultCharset = System.getProperty("file.encoding");

		// check if the standard charset parameter is specified
		String charsetName = defaultCharset;

		if(props != null) {
			charsetName = props.getProperty("encoding", defaultCharset);
		}
		try {
			encoder = new CharEncoding(charsetName);
		} catch (Exception e) {
			BaseUtils.error( "csv export: code page is not supported: " + charsetName);
			try {
				encoder = new CharEncoding(defaultCharset);
			} catch (Exception e2) {
				BaseUtils.error( "csv export: code page is not supported: " + defaultCharset);
				try {
					encoder = new CharEncoding("Cp1252");
				} catch (Exception e3) {
					throw new IllegalArgumentException("default code page Cp1252 id not supported");
				}
			}
		}
		String charsetNameFinal = encoder.getCodepage();
		// A UTF-8 target gets the byte order mark EF BB BF as the first bytes of the output.
		if( "UTF-8".equalsIgnoreCase(charsetNameFinal) || "UTF8".equalsIgnoreCase(charsetNameFinal)) {
			output2.write( 0xEF );
			output2.write( 0xBB );
			output2.write( 0xBF );
		}
		if (BaseUtils.isInfo(  )) {
			BaseUtils.info("csv export: code page = " + charsetNameFinal);
		}
	}
	
	/**
	 * Writes the current data row to the output. The cells from the given index on
	 * are updated first.
	 * 
	 * @param fieldStartIndex the field start index
	 * @throws AccessDeniedException 
	 */
	void flushRows(int fieldStartIndex) throws AccessDeniedException {
		rowBuffer.reset();
		
		DataResult engine = getDataEngine();
		// With no data rows, no cells are written, but a line separator is still appended.
		if( engine.getRowCount() != 0 ) {
			// we can not resolve values if no data is available.
			int saveRow  = engine.getCurrentRow();
			// we reset this row for updating the values of this column
			engine.setCurrentRow(currentRow);
			rowActive = true;
			
			for( int i = fieldStartIndex; i < csvCells.size(); i++ ) {
				CsvCell cell = csvCells.get(i);
				updateCell(cell);
			}
			
			for( int i = 0; i < csvCells.size(); i++ ) {
				CsvCell cell = csvCells.get(i);
				int width = -1;
				if( columnWidths != null ) {
					width = columnWidths.get(i);
				}
				writeCell(cell, false, width);
			}
			
			engine.setCurrentRow(saveRow);
		}
		
		trimTrailingDelimiter(rowBuffer);
		
		rowBuffer.writeTo(output2);
		output2.write(lineSeparator);
	}

	/**
	 * Removes the trailing delimiter of the stream.
	 * @param stream the stream
	 */
	private void trimTrailingDelimiter(MemoryStream stream) {
		if(stream == null){
			return;
		}
		if(stream.size() == 0) {
			return;
		}
		byte[] buffer = stream.getBuffer();
		// Removes the single delimiter that writeValue appended after the last value, so "a,b,"
		// becomes "a,b".
		if(buffer[stream.size()-1] == delimiter) {
			stream.setLength(stream.size() - 1);
		}
	}

	/**
	 * Updates the cell of the field element for the current row.
	 */
	@Override
	protected int renderField( FieldElement fieldElement, int minHeight ) throws AccessDeniedException {
		// While cacheState is above 0, fields are not evaluated.
		if( cacheState > 0 ) {
			return 0;
		}
		if( !rowActive )
			return 0;
		
		CsvFieldData customData = (CsvFieldData) fieldElement.getCustomData();
		if( customData.isIgnored() ) {
			return 0;
		}
		int cellIndex = customData.getCellIndex();
		
		CsvCell cell = csvCells.get(cellIndex);
		// A cell already filled for this row is not evaluated again.
		if( cell.getRow() == currentRow ) {
			return 0;
		}
		updateCell(cell);
		lastCellIndex = cellIndex;
		return 0;
	}
	
	/**
	 * Updates one field element if a new row is begins.
	 * 
	 * @param fieldElement the field element.
	 * @param cell the cell value to update.
	 * @throws AccessDeniedException 
	 */
	private void fillCell(FieldElement fieldElement, CsvCell cell) throws AccessDeniedException {
		String dataString = null;
		Object valueData = null;
        try {
            Field field = fieldElement.getField();
            if (!fieldElement.hasFixedValue) {
                Object data = getDataEngine().getValue(false, field);
                valueData = FormulaFormatter.applyFormatFormula(fieldElement.getManualFormatFormula(), data, fieldElement.getField());
                if (valueData == null) {
                    dataString = null;
                } else {
                    if (valueData instanceof String) {
                        dataString = (String) valueData;
                    } else {
                        dataString = fieldElement.formatValue(this, valueData);
                    }
                }
            } else {
                dataString = fieldElement.fixedValue;
                valueData = dataString;
            }
        } catch( AccessDeniedException t ) {
            throw t;
        } catch( Throwable t ) {
        	BaseUtils.printStackTrace( t );
            valueData = dataString = String.valueOf(t.getMessage());
            getEngine().setErrorMsg(dataString);
        }
        cell.setValue(dataString, valueData);
        cell.setRow(currentRow);
	}
	
	@Override
	public AbstractReportEngine createChildEngine() {
		return new CsvExporter2(this);
	}
	
	@Override
	protected void writePage(boolean recalc) throws ReportException {
		if( !isPartialOutput() ) {
			addPage(new MemoryStream(), getPageIndex());
		}
	}
	
	@Override
	protected void finishEngine() throws ReportException {
		if( cacheState != 0 ) {
			return;
		}
		flushRows(lastRowIndex());
		
		// An export without any rows still produces one line separator.
		if( output2.size() == 0 ) {
			output2.write(lineSeparator);
		}
		addPage(output2, 0);
		// finishEngine must be the last call; output2 is null afterwards.
		output2 = null;
	}
	
	@Override
	protected void renderSubreport( AbstractReportEngine subEngine, Subreport subReport,
			int shiftY, boolean sideBySide, byte[] section ) {
		return;
	}
	
	@Override
	protected int renderImage( ImageInfo imageElement, int minHeight ) {
		return 0;
	}
	
	@Override
	protected void renderLineElement( int nLine, int yPos, int nCurrentRow,
			int nTargetRow, AbstractLineElement lineElement,
			boolean firstInRow ) {
		return;
	}

	@Override
	protected int renderText( Text text, int minHeight ) {
		return 0;
	}

	@Override
	protected void renderLine( int nLine, int yPos, int nCurrentRow,
			int nTargetRow, Line drawingLine, boolean firstInRow ) {
		return;
	}

	@Override
	protected int renderEmbeddedImage( ImageInfo imageDrawing, int minHeight ) {
		return 0;
	}

	@Override
	protected int renderChart( Chart2 chartElement ) {
		return 0;
	}
	
	/**
	 * Remembers the length of the export stream for a later restore.
	 */
	static class ExportState extends PageTransaction {
		private int savedSize;
	}
	
	@Override
	protected PageTransaction createPageTransaction() {
		return new ExportState();
	}
	
	@Override
	protected void writeTransaction(PageTransaction transaction) {
		ExportState exportState = (ExportState) transaction;
		exportState.savedSize = exportStream.size();
	}
	
	@Override
	protected void applyTransaction(PageTransaction transaction) {
		ExportState exportState = (ExportState) transaction;
		// A transaction can only shrink exportStream back to its saved size, never grow it.
		if(exportState.savedSize > exportStream.size()) {
			throw new RuntimeException("restore impossible, data lost");
		}
		exportStream.setLength(exportState.savedSize);

	}
	
	/**
	 * No restore operation are needed.
	 */
	@Override
	protected boolean canRestore() {
		return false;
	}
	
	/**
	 * Sets the delimiter char.
	 * 
	 * @param ch the charater
	 */
	private void setDelimiter(char ch) {
		this.delimiter = ch;
	}

	/**
	 * Sets the char for quoting the field values.
	 * 
	 * @param ch the charater
	 */
	private void setQuoteChar(char ch) {
		this.quoteChar = ch;
	}
	
	@Override
	protected void enableWatermark(MemoryStream watermarkStream) {
		watermarkPending = true;
	}
	
	@Override
	public void renderBorder(BorderSpec border, int x1, int y1,
			int x2) {
		return; // No border output.
	}
	
	/**
	 * Keeps user widths other than -1 and appends the extra fitted ones. For example, user [10,
	 * -1] with fitted [5, 7, 9] gives [10, 7, 9].
	 */
	private void mergeWidths(List<Integer> userWidths, List<Integer> fittingWidth) {
		int len = Math.min(userWidths.size(), fittingWidth.size());
		for( int i = 0; i < len; i++ ) {
			Integer fw = fittingWidth.get(i);
			if( userWidths.get(i) == null || userWidths.get(i) == -1 ) {
				userWidths.set(i, fw);
			}
		}
		for( int i = len; i < fittingWidth.size(); i++ ) {
			userWidths.add(fittingWidth.get(i));
		}
	}
	
	private int columnWidth(int index, int type) {
		if( index < columnWidths.size() ) {
			int len = columnWidths.get(index);
			if( len != -1 ) {
				return len;
			}
		}
		return mapFieldType(type);
	}
	
	/**
	 * Adds or truncates space to fit the given length
	 * 
	 * @param value the value String
	 * @param width the desired with
	 * @return the adjusted string.
	 */
	private String padOrTruncate( String value, int width ) {
	    // Avoid null pointer exceptions.
	    int len = (value != null) ? value.length() : 0;

	    if( width > len ) {
	        StringBuilder sb;
	        if( value != null ) {
	            sb = new StringBuilder( value );
	        } else {
	            sb = new StringBuilder();
	        }
	        for( int i = 0; i < width - len; ++i ) {
	            sb.append( ' ' );
	        }
	        return sb.toString();
	    } else if( width < len ) {
	        return value.substring( 0, width );
	    } else {
	        // opt for no change
	        return value;
	    }
	}

	/**
	 * The next row should be started if there was any content till the last row.
	 */
	private void flushRow() {
		// A buffered row without any non-empty value writes no line.
		if( rowBuffer != null && rowBuffer.size() > 0 && hasContent ) {
			
			trimTrailingDelimiter(rowBuffer);
			
			rowBuffer.writeTo(output2);
			rowBuffer.setLength(0);
			output2.write(lineSeparator);
		}
		this.hasContent = false;
	}

	public static int mapFieldType(int inetType) {
		switch( inetType ) {
			case 6 :
				return 10;
			case 7 :
				return 11;
			case 8 :
				return 6;
			case 9 :
				return 11;
			case 10 :
				return 9;
			case 15 :
				return 21;
			default :
				return 8;
		}
	}
	
	/**
	 * Updates the value of one field in this row.
	 * 
	 * 
	 * @param cell the cell
	 * @throws AccessDeniedException 
	 */
	private void updateCell(CsvCell cell) throws AccessDeniedException {
		// An empty or null value is stored as "", and the cell is marked as filled for currentRow
		// either way.
		if( cell.getRow() == this.currentRow ) {
			return;
		}
		List<?> vec = cell.getElements();
		String value = null;
		if( vec.size() > 0 ) {
			fillCell((FieldElement)vec.get(0), cell);
			value = cell.getValue();
		}
		if( value == null || value.length() == 0 ) {
			cell.setRow(this.currentRow);
			cell.setValue("", value);
		}
		cell.setRow(this.currentRow);
	}

	@Override
	protected boolean hasDataFields() {
		return false;
	}
	
	private int lastCellIndex;
	
	/**
	 * Returns the first cell index that must be flushed.
	 * 
	 * @return the column index
	 */
	private int lastRowIndex() {
		// The smaller of the current section's first cell index and one past the last updated
		// cell. For example, 3 and 5 give 3; with no section it is 0.
		return Math.min(currentSection3 != null ? layout.getFirstCellIndex(currentSection3) : 0, lastCellIndex+1);
	}
}
