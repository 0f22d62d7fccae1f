package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EncodedPicture;
import com.inet.report.i18n.Msg;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.LineElementEntry;
import com.inet.report.renderer.base.LineElementState;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import com.inet.report.renderer.doc.BorderDefinition;
import com.inet.shared.utils.MemoryStream;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Renders a report for the Excel export.
 */
class XlsExportWriter extends ReportContext implements CrossTabLayoutFactory
{

    class SpanCell extends CellElement
    {

        SpanCell(CellFormat cellFormat, int backColor, int foreColor, int rotation, CellRow startRow, CellRow endRow,
                 String url, boolean visible)
        {
            super(cellFormat, backColor, foreColor, rotation, startRow, endRow, 2, url, visible);
        }

        SpanCell(CellFormat cellFormat, int backColor, int foreColor, int rotation, int startRow, int endRow)
        {
            // This cell has no URL and is not visible.
            super(cellFormat, backColor, foreColor, rotation, startRow, endRow, 2, null, false);
        }

    }

    class CellFormat
    {

        private int fontId;

        private int alignment;

        private int alignment2;

        private int bottomEdge;

        private boolean wrapText;

        CellFormat(AbstractFontElement fontElement, int sqlType, int alternateAlignment, int precision)
        {
            bottomEdge = ReportElementIo.resolveTextRotation((TextProperties)fontElement);
            alignment2 = alternateAlignment;
            fontId = getFontIndex(fontElement);
            // Type 11 gets format index 0 without a lookup.
            alignment = sqlType == 11 ? 0 : getFormatIndex((AbstractValueElement)fontElement, sqlType, precision);
        }

        CellFormat(int alignment2b, int bottomEdge, int fontId, int alignment)
        {
            this.bottomEdge = bottomEdge;
            this.alignment2 = alignment2b;
            this.fontId = fontId;
            this.alignment = alignment;
        }

    }

    class BorderLine extends CellElement
    {

        private int lineWidth;

        private boolean horizontal = true;

        BorderLine(int color, int width, int style, int rotation, CellRow startRow, CellRow endRow)
        {
            super(null, color, style, rotation, startRow, endRow, 3, null, false);
            lineWidth = width;
        }

    }

    static class CellState
    {
        private CellElement anchorCell;

        private ArrayList<ValueCell> cellValues;

        private boolean dirty = false;

        private boolean connected = true;

        private int lastIndex = -1;

        private void refresh()
        {
            anchorCell = null;
            dirty = false;
            connected = true;
            lastIndex = -1;
            cellValues = null;
        }

    }

    static class MergeState
    {

        private int count = 0;

        private int index = -1;

        private int step = 1;

        private boolean active = false;

        private void refresh()
        {
            count = 0;
            index = -1;
            step = 1;
            active = false;
        }

        /**
         * @return true if a count and an index are set
         */
        private boolean hasBounds()
        {
            // A count of 0 or an index of -1 means the bounds are unset.
            return count != 0 && index != -1;
        }

    }

    static class CellBuffer
    {
        private boolean initialized = false;

        private boolean colFlag = false;

        /**
         * the size of the row arrays
         */
        private int cellCount;

        private int[] cellIndexes;

        private int[] cellXfIndexes;

        private int[] cellFlags;

        private int[] bottomY;

        private int cursor;

        private int colIndex;

        private int lastA;

        private int lastB;

        private void init(int numberofcells)
        {
            // Arrays are reallocated only when too small. Otherwise just the first numberofcells
            // entries are reset, and cellCount holds that logical size. For example, arrays of
            // length 10 with init(4) stay at 10, and entries 0 to 3 are reset.
            if (cellIndexes == null || cellIndexes.length < numberofcells)
            {
                cellIndexes = new int[numberofcells];
                cellXfIndexes = new int[numberofcells];
                cellFlags = new int[numberofcells];
                bottomY = new int[numberofcells];
            }
            for (int i = 0; i < numberofcells; i++)
            {
                cellIndexes[i] = 0;
                cellXfIndexes[i] = -1;
                cellFlags[i] = 0;
                bottomY[i] = -1;
            }
            cellCount = numberofcells;

        }
    }

    private static class RowBand
    {
        private CellRow startLevel;

        private CellRow bottomLine;

        private int level;

        private Vector<ColumnSpan> cells;

        private int depth;

        private Vector<ValueCell> bandRows;

        RowBand(CellRow startRow, CellRow endRow)
        {
            startLevel = startRow;
            bottomLine = endRow;
            cells = new Vector<ColumnSpan>();
        }

    }

    private static class ColumnSpan
    {

        private int start = -1;

        private int end;

        private int minValue;

        private int maxValue;

        ColumnSpan(int startX, int endX)
        {
            start = startX;
            end = endX;
        }

    }

	private String layoutMode = "staticlayout";

    private List<LineElementEntry> extendedLines;

	private boolean keepFirstRows;

    private int columnBase;

    boolean needsRotation;

	private int baseColumn;

	private ObjectList footerRows = null;

    private int sectionOffset;

    private boolean keepSubreportOnPage;

	private Hashtable<ReportComponent, CellBorderSet> cellFormats;

	private Hashtable<ReportComponent, CellBorderSet> cellBorders;

	private transient ElementWriterHelper cellRenderer;

	private int currentRow = -1;

	private int currentColumn = -1;

	private int subreportLevel = 0;

	private int columnIndex;

	private ObjectList[] cellRows = new ObjectList[3];

	private transient CellRow currentRow2;

	private transient CellRow currentRow3;

	private transient BorderPainter borderRenderer;

	private transient SpanCell activeSubreport;

	private int baseOffset;

	private boolean flushDeferred2 = false;

	/**
	 * the image inside of a cell
	 */
	private transient Image pendingImage;

	private boolean waterMarkActive = false;

	private int remainingHeight;

	private void processSection(RenderCell s)
	{
	    Section section = s.getSection();
		if (id == 0)
		{
			if (getDataSize() != 0)
			{
				if (startsNewPage(section) && getReportProperties().pageBreaks) {
					flushDeferred2 = true;
				}
				else if (s.isKeepTogether())
				{
				    flushDeferred2 = true;
					int h = s.getSection().getHeight();
					// A keep-together section raises the remaining height to at least its own
					// height, so the rows are held back until the whole section fits.
					if (remainingHeight < h)
					{
						remainingHeight = h;
					}
				}
				else
				{
					int h = s.getSection().getHeight();
					// Other sections use up the remaining height. For example, 300 left minus a
					// 120 section leaves 180. A following 200 section is not smaller than 180, so
					// the counter drops to 0 and the held-back rows are flushed.
					if (remainingHeight > h)
					{
						remainingHeight -= h;
					}
					else
					{
						remainingHeight = 0;
						flushDeferred2 = false;
						flushSection(true);
					}
				}
			}
			else
			{
				int h = s.getSection().getHeight();
				if (remainingHeight > h)
				{
					remainingHeight -= h;
				}
				if (needsRotation && section.type == 31)
				{
					if (keepFirstRows && section.getNestingLevel() < 2)
					{
						return;
					}

					// Only the low three bits of baseColumn (0 to 7) are compared with columnBase.
					if (((baseColumn & 0x07) < columnBase))
					{
						ExcelCell ec = createExcelCell(0, -1, null);
						ec.y = baseOffset;
						ec.yPos = baseOffset + section.getHeight();
						// The list is reused between calls and cleared, so it holds exactly the
						// one new footer cell when flushed.
						if (footerRows == null) footerRows = new ObjectList();
						else footerRows.clear();
                        final int i = getBaseColumn();
                        ec.setOutlineLevel(i);
						footerRows.addElement(ec);
						flushFooterRows(footerRows.size(), true);
					}
				}
			}
		}
		else
		{
			if (currentRow2 == null)
			{
				// The main renderer must be an XlsExportWriter. The row is looked up lazily, and
				// only while the main writer's open subreport cell has an index.
				XlsExportWriter rct = (XlsExportWriter)getMainRenderer();
				if (rct.activeSubreport != null && rct.activeSubreport.index != -1)
				{
					int pos = sectionOffset + getCurrentPageY() + section.getHeight();
					currentRow2 = findLayout(pos, 2);
				}
			}
			// currentRow3 keeps the lowest row (largest y) reached so far in this writer.
			if (currentRow2 != null && (currentRow3 == null || currentRow3.y < currentRow2.y))
			{
				currentRow3 = currentRow2;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	protected void prepareSubreport(ReportContext sub, Subreport subreport)
	{
		super.prepareSubreport(sub, subreport);
		XlsExportWriter subSubWriter = (XlsExportWriter)sub;
		subSubWriter.currentRow = currentColumn;
		subSubWriter.setHeaderElementMap(cellFormats);
		subSubWriter.setFooterElementMap(cellBorders);
		if (subSubWriter.currentRow != -1) subSubWriter.subreportLevel = 1;
		
        // Only collapsible subreports with collapse mode 0 are kept on one page, and only when no
        // subreport layout applies or its mode is not positive.
        if( subreport.collapsible && subreport.collapseMode == 0) {
		    if( !hasSubreportLayout || getReportProperties().subreportLayoutMode <= 0 ) {
		        subSubWriter.keepSubreportOnPage = true;
		    }
		}
		
		// This must be set before createSubreportCell, which receives it. Each call replaces
		// activeSubreport, and finishSubreport clears it.
		subSubWriter.sectionOffset = (baseOffset + subreport.y);
		activeSubreport = createSubreportCell(subreport, subSubWriter.sectionOffset, 2);
		subSubWriter.layoutMode = layoutMode;
	}

    @Override
	protected void finishSubreport(ReportContext subReportRenderer, Subreport subreport, int heightNeeded, boolean imageError,
			byte[] imageData) throws ReportException
	{
		XlsExportWriter child = (XlsExportWriter) subReportRenderer;
		if (subreport.onDemand)
		{
			// An on-demand subreport becomes a text placeholder and returns before merging, so no
			// child rows are taken over. subreport.customData must be a CrossTabFormat here.
			Text onDmd = createSubreportText(subreport);
			onDmd.customData = new CrossTabFormat();
			((CrossTabFormat) onDmd.customData).setBorderBottom(((CrossTabFormat) subreport.customData).getBorderBottom());
			((CrossTabFormat) onDmd.customData).setBorderLeft(((CrossTabFormat) subreport.customData).getBorderLeft());
			((CrossTabFormat) onDmd.customData).setVisible(true);
			renderText(onDmd, subreport.getHeight());
			return;
		}

        mergeSubreportRows(child, subreport);
	}

    private void mergeSubreportRows(XlsExportWriter child, Subreport subreport)
    {
        int h = subreport.getHeight();
		// All three child row lists are appended to the parent's list 2. The child lists are
		// cleared so that reusing the child writer does not emit them twice.
		for (int i = 0; i < child.cellRows.length; i++)
		{
			ObjectList src = child.cellRows[i];
			if (src != null)
			{
				if (cellRows[2] == null)
				{
					cellRows[2] = new ObjectList();
				}
				for (int j = 0; j < src.size(); j++)
				{
					cellRows[2].addElement(src.elementAt(j));
				}
				src.clear();
			}
		}
		if (activeSubreport != null)
		{
			int maxExtent;
			{
				maxExtent = child.getMaxHeight();
				// The subreport cell always spans at least one column past the child's widest
				// extent.
				if (activeSubreport.endCol <= maxExtent)
				{
					activeSubreport.endCol = maxExtent + 1;
				}
			}
			int d = activeSubreport.startLine.y + h;
			if (child.currentRow3 == null)
			{
				BaseUtils.warning("no rows found in sub " + child.id);
				child.currentRow3 = findLayout(d, 2);
				activeSubreport.endLine = child.currentRow3;
			}
			else
			{
				// The end row is looked up again when the child ended on the start row, or when
				// the subreport's bottom lies more than 100 units below the child's last row.
				if (child.currentRow3 == activeSubreport.startLine || d > (child.currentRow3.y + 100))
				{
					child.currentRow3 = findLayout(d, 2);
				}
				activeSubreport.endLine = child.currentRow3;
				if (activeSubreport.format != null)
				{
					addElementBorders(activeSubreport);
				}
			}
			activeSubreport = null;
		}
		// The parent keeps whichever of its own last row and the child's last row lies lower.
		if (currentRow2 == null ||
			(child.currentRow3 != null && currentRow2.y < child.currentRow3.y)) {
			currentRow2 = child.currentRow3;
		}
		// This is reset so the next subreport run through this child starts without an end row.
		child.currentRow3 = null;
		if (child.extendedLines != null)
		{
			for (LineElementEntry entry : child.extendedLines)
			{
				// The extension flag on the child's lines is cleared and the list emptied so they
				// are not extended again.
				entry.getLine().setExtended(false);
			}
			child.extendedLines.clear();
		}    
    }

	private void initFonts()
	{
		// Paper height is set to the largest int, so no finite section height exceeds it.
		getReportProperties().setPaperHeight(Integer.MAX_VALUE);
	}

    @Override
	protected void addLine(int ll, int hl, int h2, int offsetXandY, Line b, boolean skipRow)
	{
		// The left border style is used first, then the top style. A line with neither style, or
		// with colour -1, produces nothing.
		int style = BorderRenderUtils.getLeftBorderStyle(b);
		if (style == 0)
		{
			style = BorderRenderUtils.getTopBorderStyle(b);
			if (style == 0) return;
		}

		int xlsLineStyle = mapLineStyle(style, BorderRenderUtils.getLineWidth2(b));
		int xlsLineColor = BorderRenderUtils.getForeColor(b);
		if (xlsLineColor == -1) return;

		CellRow startRow;
		CellRow endRow;
		boolean verticalLine = false;
		// When the two x values are equal the line is vertical, and a zero-length one is dropped.
		// Lines that are neither vertical nor horizontal are warned about and skipped.
		if (ll == h2)
		{
			if (offsetXandY == hl) return;
			verticalLine = true;
		}
		else if (offsetXandY != hl)
		{
			BaseUtils.warning("excel export writes  only horizontal or vertical lines");
			return;
		}

		CellBorderSet bs = findBorderSet(b, true);
		// Without a border set, b.customData must be a CrossTabFormat.
		int ci = (bs != null)
				? bs.lookup(currentRow, currentColumn, columnIndex)
				: ((CrossTabFormat) b.customData).getBorderBottom();
		int rotation;
		if (bs != null)
		{
			// A second lookup goes through the footer map. A missing entry gives 0.
			bs = (CellBorderSet) getFooterElementMap().get(b);
			rotation = bs == null ? 0 : bs.lookup(currentRow, currentColumn, columnIndex);
		}
		else
		{
			rotation = ((CrossTabFormat) b.customData).getPadding();
		}
		// Writers with a non-zero id are shifted by the sectionOffset that prepareSubreport
		// assigned.
		if (id != 0)
		{
			hl += sectionOffset;
			offsetXandY += sectionOffset;
		}
		startRow = findLayout(hl, 1);
		if (verticalLine)
		{
			endRow = findLayout(offsetXandY, 2);
		}
		else
		{
			endRow = startRow;
		}
		BorderLine borderLine = new BorderLine(xlsLineColor, xlsLineStyle, ci, rotation, startRow, endRow);
		borderLine.horizontal = verticalLine;
		// skipRow puts the cell into list 1, otherwise into list 2.
		addCellByType(borderLine, skipRow ? 1 : 2);
	}

    @Override
	protected int addDatabasePicture(RenderElement cell, int offsetX)
    throws ReportException
	{
		AbstractPictureElement pictureElement = (AbstractPictureElement) cell.getElement();
		registerElement(pictureElement);
		Object o = null;
		try
		{
			// A failed field read is treated like no data. It leads to a null decoder and a return
			// of 0.
			o = getReportData().getFieldValue(false, pictureElement.getField());
		}
		catch (ReportException e)
		{
			// no data
		}
		EncodedPicture decoder = DecoderFactory.getDecoder(o);
		if (decoder == null)
		{
			return 0;
		}
		Image image = decoder.getImage(pictureElement.getWidth() / 15, pictureElement.getHeight() / 15);
		cell.setDecoder(decoder);
		// Data that cannot be decoded is shown as an error image of the same size and logged, so
		// the cell is still rendered.
		if (image == null)
		{
			String msg = Msg.getMsg("UnknownBlobData");
            image = DecoderFactory.getErrorImage(msg, pictureElement.getWidth() / 15, pictureElement.getHeight() / 15);
			BaseUtils.error(msg);
		}
		return renderPicture(image, cell);
	}

    @Override
	protected void addLineElement(int ll, int hl, int h2, int offsetXandY, AbstractLineElement b, boolean skipRow)
	{
		boolean verticalLine = true;
		// The flag is true only when the line belongs to the current section.
		if (currentSection != b.parentSection)
		{
			verticalLine = false;
		}
		addBorderLines(ll, hl, h2, offsetXandY, b, verticalLine, true, skipRow);
	}

	private void addBorderLines(int ll, int hl, int h2, int offsetXandY, BorderProperties b, boolean horizontalLine,
                   boolean expectsTopBorder, boolean skipRow)
	{
		if (BorderRenderUtils.getLineWidth2(b) == 0)
		{
			int lineStyle = 10;
		}
		if (ll == h2)
		{
			return;
		}

		int style = BorderRenderUtils.getLeftBorderStyle(b);
		if (style == 0)
		{
			style = BorderRenderUtils.getTopBorderStyle(b);
		}

		int backcolor = BorderRenderUtils.getBackColor(b);
		int xlsLineColor = BorderRenderUtils.getForeColor(b);
		// Nothing is written when there is neither a border style nor a back colour.
		if (style == 0 && backcolor == -1 ) return;

		if (id != 0)
		{
			hl += sectionOffset;
			offsetXandY += sectionOffset;
		}

		int top, bottom;
		CellBorderSet bs = findBorderSet(b, true);
		top = (bs != null) ? bs.lookup(currentRow, currentColumn, columnIndex)
			: ((CrossTabFormat) ((Element) b).customData).getBorderBottom();
		if (bs != null)
		{
			bs = (CellBorderSet) getFooterElementMap().get(b);
			bottom = bs == null ? 0 : bs.lookup(currentRow, currentColumn, columnIndex);
		}
		else
		{
			bottom = ((CrossTabFormat) ((Element) b).customData).getPadding();
		}

		CellRow startRow = findLayout(hl, 1);
		CellRow endRow = findLayout(offsetXandY, 2);

		CellFormat format = null;
		if (style != 0 && xlsLineColor != -1)
		{
			borderRenderer.setUniformBorders(style, style, style, style, xlsLineColor, BorderRenderUtils.getLineWidth2(b));
			addBorderSegments(borderRenderer, top, bottom, startRow, endRow, false, horizontalLine, expectsTopBorder, skipRow);
		}
		// A span within a single row gets only its borders, never a fill or link cell.
		if (startRow == endRow)
		{
			return;
		}

		CrossTabFormat crossTabFormat = (CrossTabFormat) ((Element) b).customData;
		// A fill cell is added for a back colour or for a hyperlink that is not blank.
		if (backcolor != -1 || (((Element) b).hyperlink != null && ((Element) b).hyperlink.trim().length() != 0))
		{
			addCellByType(new SpanCell(format, backcolor, top, bottom, startRow, endRow,
					RenderingHelper.getHyperlinkUrl((Element) b), crossTabFormat.isVisible()), skipRow ? 1 : 2);
		}
	}

    @Override
	protected int addPicture(RenderElement element, int offsetX)
	{
		Picture picture = (Picture) element.getElement();
		Image image = PictureUtil.createPictureImage(picture);
		element.setDecoder(PictureUtil.getEmbeddedDecoder(picture));
		return renderPicture(image, element);
	}

    @Override
	protected int addChart(Chart2 pc)
	{
		Image image = renderChartImage(pc);
		registerElement(pc);
		if (image != null)
		{
			drawImageCell(image, pc.xPosition, pc.y, pc.getWidth(), pc.getHeight(), pc,
					RenderingHelper.getToolTipsText(pc), false, true);
		}
		// The chart's bottom is returned even when no image could be rendered.
		return pc.y + pc.getHeight();
	}

	/**
	 * converts a width to the xls column width unit
	 * 
	 * @param pts the width, 100 is used if negative
	 */
	static int toColumnWidth(int pts)
	{
		if (pts < 0)
		{
			pts = 100;
		}
		// Rounds to the nearest unit: the +52 is half of the divisor 104 and the result is in
		// 1/256 steps. For example, 104 gives 26676 / 104 = 256, and a negative width becomes 100,
		// giving 25652 / 104 = 246. Widths above about 8.3 million overflow the int product.
		return (int) ((((pts * 256) + 52) / 104));
	}

    static class SaveState extends LineElementState
    {
        int textLength;
    }

    @Override
	protected LineElementState createSaveState()
	{
		return new SaveState();
	}

    @Override
	protected void saveState(LineElementState c)
	{
		((SaveState)c).textLength = pageStream.size();
	}

    @Override
	protected void restoreState(LineElementState c)
	{
        SaveState saveState = (SaveState) c;
        // The stream can only be cut back to the saved length. If it is already shorter, bytes
        // written before the save are gone and cannot be restored, so this fails instead of
        // padding.
        if( saveState.textLength  > pageStream.size())
        {
            throw new RuntimeException("restore impossible, data lost");
        }
        pageStream.setLength(saveState.textLength);
	}

    @Override
	protected boolean usesTreeLayout()
	{
		return false;
	}

    @Override
	public boolean hasGroupTree()
	{
		return false;
	}

    @Override
	boolean acceptsValue(AbstractValueElement formula)
	{
		return true;
	}

    /**
     * {@inheritDoc}
	 */
    @Override
    protected boolean supportsSubreportCopy()
    {
        return true;
    }

    @Override
    protected void onLoad(MemoryStream stream)
    {
        waterMarkActive = true;
    }

    @Override
    protected void onSave(MemoryStream stream)
    {
    }

    /**
     * Creates the cell that shows the water mark of the license.
     * 
     * @return
     *        a new ExcelCell instance.
     */
	private ExcelCell createWaterMark()
	{
		String waterMarkText = LicenseKeyInfo.getCurrent().getWaterMark();

		int stringWidth = 0;
		try
		{
		    // The text is measured in bold Courier New at size 20 * 14. If measuring fails for any
		    // reason, each character is estimated at 280 units.
		    java.awt.FontMetrics met = com.inet.font.FontManager.getFontMetrics( com.inet.font.FontManager.getFont( com.inet.font.FontUtils.toGenericFamily("Courier New"), java.awt.Font.BOLD, 20 * 14));
		    stringWidth = met.stringWidth(waterMarkText);
		}
		catch( Throwable t)
		{
		    BaseUtils.warning("Excel export: font metrics not defined");
		    stringWidth = waterMarkText.length() * 20 * 14;
		}
        
		int fontid = getCellModel().findOrAddFont(0, "Courier New", 0, false, java.awt.Font.BOLD, 20 * 14);

        int endCol = 1;
        
		if (getRowSpanInfo() == null)
		{
		    setRowSpanInfo(new SortedIntList());
		}
		// With no entries yet, 0 is added and the span is doubled width / 800, at least 1. For
		// example, width 2000 gives 4000 / 800 = 5.
		if (getRowSpanInfo().size() == 0)
		{
            getRowSpanInfo().addValue(0);
            endCol = Math.max(1, (stringWidth * 2) / 800);
		}
		else if (getRowSpanInfo().size() == 1)
		{
		    // With a single entry, the doubled width is added only when it lies beyond that entry.
		    if (getRowSpanInfo().elementAt(0) < (stringWidth * 2))
			{
			    getRowSpanInfo().addValue(stringWidth * 2);
                endCol = getRowSpanInfo().elementAt(0) == 0 ? 1 : 2;
			}
			else
			{
				endCol = 1;
			}
		}
		else
		{
		    int min = 0, max = 0;
			for (int i = 0; i < getRowSpanInfo().size(); i++)
			{
				if (min == 0)
				{
					if ((stringWidth * 3) / 2 < getRowSpanInfo().elementAt(i))
					{
						min = i;
					}
				}
				else
				{
					if ((stringWidth * 2) < getRowSpanInfo().elementAt(i))
					{
						max = i;
						break;
					}
				}
			}
			if (min == 0)
			{
			    getRowSpanInfo().addValue(stringWidth * 2);
			    endCol = getRowSpanInfo().size() - 1;
			}
			else
			{
				if (max == 0)
				{
					max = getRowSpanInfo().size() - 1;
				}
				endCol = max;
			}
		}

		int[] xf = getXfIndexes(0, 0, 11, 1, false, true, true, fontid, 0, 0, 0xffffff, 0x01, 0x01, 0x01, 0x01, endCol);
		ExcelCell ec = new ExcelCell(-1, 20 * 14, xf, 11, waterMarkText);
		ec.act = 0;
        // The watermark cell repeats across endCol cells.
        ec.repeatCount = endCol - 1;
        return ec;
	}

	private int getCrossTabWidth(CrossTab crossTab)
	{
	    // Without any columns 800 is used, otherwise the width of the last column.
	    int width = 800;
	    CrossTabHeaderList ctl = crossTab.getColumns();
	    int s = ctl.size();
	    if (s > 0)
		{
	        width = ctl.get(s - 1).getWidth();
		}
		return width;
	}

    /**
     * Adds a value cell for a field element together with its borders.
     * 
     * @param anchorTop the first column of the cell
     * @param outerSize the width of the cell in columns
     * @param formatElement the field element, can be null
     * @param wraped a flag, set to true, if the cell should wrap.
     */
	void exportValue(int anchorTop, int outerSize, int anchorLeft, AbstractValueElement formatElement, int bgc,
                     BorderDefinition cellFormat, int xlsLineColor, int top, boolean wraped, CellRow cellTop,
                     CellRow cellBottom)
	{
		BorderPainter bp = new BorderPainter(cellFormat);

		int rotation = 0;
        int textColor = -1;
        int font = 0;
        int type = 21;
        int precission = 0;
        int halign = 0;
        Object cellValue = null;
		if (formatElement != null)
		{
			rotation = ReportElementIo.resolveTextRotation((TextProperties) formatElement);
            textColor = BorderRenderUtils.getBackColor((BorderProperties)formatElement);
			// The element's back colour is used, with bgc as the fallback when it is -1.
			if (textColor == -1) textColor = bgc;
            font = getFontIndex((AbstractFontElement) formatElement);

			try
			{
				cellValue = getReportData().getFieldValue(false, formatElement.getField());
                cellValue = FormulaEvaluator.evaluateWithDefault(formatElement.getManualFormatFormula(), cellValue, formatElement.getField());
			}
			catch (ReportException e1)
			{
				BaseUtils.printStackTrace(e1);
				getEngine().setErrorMsg(String.valueOf(e1.getMessage()));
				cellValue = null;
			}

			if (cellValue == null)
			{
			    Field field = formatElement.getField();
			    if( field != null) {
			        try
			        {
			            cellValue = field.getValue();
                    }
			        catch (ReportException e1)
			        {
			            // no value
                    }
			    }
			}
			
			if (cellValue != null)
			{
				halign = RenderingHelper.getHorAlign(formatElement);
				type = getFieldType(formatElement.getField(), cellValue);
				
				int precision = 0;
				switch (type)
				{
				case 6:
				    if (usesThousandsSeparator(formatElement)){
					    precision = countThousandsGroups((Number) cellValue);
					}
					// Numbers with default alignment 0 are set to alignment 3.
					if(halign == 0 && cellValue instanceof Number){
					    halign = 3;
					}
                    precission = getFormatIndex(formatElement, type, precision);
                    break;
				case 9:
				case 10:
				case 15:
				    precission = getFormatIndex(formatElement, type, precision);
					break;
				case 11:
				    // An empty value becomes an empty string. A blank string is then written as
				    // type 21.
				    if (cellValue.getClass().equals(com.inet.report.rowsource.EmptyValue.class))
					{
						cellValue = "";
					}
					if (cellValue instanceof String)
					{
						if (((String) cellValue).trim().length() == 0)
						{
							type = 21;
						}
						else
						{
							// Interpretation 3 renders the text as an image cell spanning
							// anchorTop to anchorTop + outerSize and returns without a value cell.
							// Without an image, or on an exception, the break leaves the string
							// unconverted.
							if (3 == TextInterpretationUtil.resolveTextInterpretation((FieldElement) formatElement, this))
							{
								boolean scaled = true;
								try
								{
									cellRenderer.layoutElement(formatElement, top, scaled);
									cellRenderer.paintElement(formatElement);
									if (pendingImage == null)
									{
										break;
									}
									int x = formatElement.xPosition;
									int y = formatElement.y;
									int width = formatElement.getWidth();
									formatElement.getHeight();
									String toolTip = null;
									boolean linked = false;
									int height = top;
									CrossTabFormat crossTabFormat = new CrossTabFormat();
									crossTabFormat.setBorderBottom(anchorTop);
									crossTabFormat.setBorderRight(anchorTop + outerSize);
									formatElement.setCustomData(crossTabFormat);
									drawImageCell(pendingImage, x, y, width, height, formatElement, toolTip, linked, false);
									pendingImage = null;
									return;
								}
								catch (Exception e)
								{
									BaseUtils.printStackTrace(e);
									break;
								}
							}
							
							String text = toCellText((String) cellValue);
							if (text != null)
							{
								cellValue = text;
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
		else
		{
			textColor = bgc;
		}
		CellFormat format = new CellFormat(halign, rotation, font, precission);
        format.wrapText = wraped;
        int backColor = -1;
        String url = "";
		boolean visible = true;
		if (formatElement != null)
		{
			url = RenderingHelper.getHyperlinkUrl(formatElement);
		}
		
		// The value cell and its borders both span from anchorTop to anchorTop + outerSize + 1.
		ValueCell valueCell = new ValueCell(format, cellValue, type, backColor, textColor,
											anchorTop, anchorTop + outerSize + 1,
                                            cellTop, cellBottom, url, visible);
		valueCell.selected = true;
		
        addCellByType(valueCell, 2);
		addBorders(bp, anchorTop, anchorTop + outerSize + 1, valueCell.startLine, valueCell.endLine, true);
	}
}
