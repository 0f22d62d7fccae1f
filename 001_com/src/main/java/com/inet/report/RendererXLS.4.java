package com.inet.report;
import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.config.font.FontPool;
import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.rowsource.NullComparable;
import java.awt.Image;
import java.sql.Date;
import java.sql.Time;
import java.util.Arrays;

class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory
{

	private IntArrayList                               CTxidMappings;
	/**
	 * Border of the current element: the styles left, top, right and bottom (0-3), their colors (4-7)
	 * and the line width (8).
	 */
	private int[]                                      borderAdornment = new int[9];
	private int                                        minFreeColumnID = -1;
	private int                                        maxFreeColumnID;
	private StringList                                 textsList       = new StringList();
	private StringList                                 txtList;
	private IntList                                    fontsList;
	private XLSBiffDoc                                 biff;
	private transient RichTextLayouter                 textElementLayouter;
	private transient int                              currBackgroundColor;
	private transient Image                            htmlImage;

	class CellAttribute
	{
		private int halign;
		private int rotation;
		private int fontID;
		private int formatID;
		private boolean wrap;

		CellAttribute(AbstractFontElement afe, int valueType, int halign, int magnitudeType)
		{
			this.rotation = TextPropertiesUtils.evalTextRotation((TextProperties) afe);
			this.halign = halign;
			this.fontID = getFontID(afe);
			// Text values (11) always get format 0.
			this.formatID = (valueType == 11) ? 0 : getFormatID((AbstractValueElement) afe, valueType,
					magnitudeType);
		}

		CellAttribute(int halign, int rotation, int fontID, int formatID)
		{
			this.rotation = rotation;
			this.halign = halign;
			this.fontID = fontID;
			this.formatID = formatID;
		}

	}

	private transient int horz_span         = 0;
	private transient int xlsColumnId;

	private static int    LINE_STYLE_SIMPLE    = 1;

	private static int LINE_STYLE_SIMPLE_THICK         = 2;
	private static int LINE_STYLE_DASHED               = 3;
	private static int LINE_STYLE_DASHED_THICK         = 4;
	private static int LINE_STYLE_SIMPLE_VERY_THICK    = 5;
	private static int LINE_STYLE_DOUBLE               = 6;
	private static int LINE_STYLE_DOTTED               = 7;
	private static int LINE_STYLE_DASHED_VERY_THICK    = 8;

	private XLSCellContent createWaterMarkCells()
	{
		// The watermark is a label cell starting in the first column and spanning the columns its text needs.

		String watermark = LicenseKeyChecker.getInstance().getWaterMark();

		int width = 0;
		int xfId;
		int col_span;

		try
		{
			width = FontPool.getFontMetrics(FontPool.getFont(FontUtils.getFontMapping("Courier New"), 1, 280))
					.stringWidth(watermark);
		}
		catch (Throwable e)
		{
			BaseUtils.warning("Excel export: font metrics not defined");
			// Fallback estimate of 280 units per character, the same size requested from the font.
			width = watermark.length() * 280;
		}
		xfId = getBiff().getFontID(0, "Courier New", 0, false, 1, 280);

		col_span = 1;
		if (getXposs() == null)
		{
			setXposs(new SortArray());
		}
		if (getXposs().size() == 0)
		{
			getXposs().addValue(0);
			// With no columns yet, the span is twice the text width in units of 800, at least 1.
			// Width 1000 gives 2000 / 800 = 2.
			col_span = Math.max(1, (2 * width) / 800);
		}
		else if (getXposs().size() != 1)
		{
			int start_txt = 0;
			int end_txt = 0;
			for (int i = 0; i < getXposs().size(); i++)
			{
				// start_txt is the first column past 1.5 times the text width, and end_txt the
				// next one past twice the width. 0 means not found.
				if (start_txt == 0)
				{
					if ((width * 3 / 2) < getXposs().elementAt(i))
					{
						start_txt = i;
					}
				}
				else
				{
					if ((width * 2) < getXposs().elementAt(i))
					{
						end_txt = i;
						break;
					}
				}
			}
			if (start_txt == 0)
			{
				// No column reaches far enough, so a boundary at twice the width is added and the
				// text spans every column.
				getXposs().addValue(2 * width);
				col_span = getXposs().size() - 1;
			}
			else
			{
				if (end_txt == 0)
				{
					end_txt = getXposs().size() - 1;
				}
				col_span = end_txt;
			}
		}
		else
		{
			if (getXposs().elementAt(0) < (2 * width))
			{
				getXposs().addValue(2 * width);
				// A span of 2 is used only when the single existing boundary is not at 0.
				if (getXposs().elementAt(0) != 0)
				{
					col_span = 2;
				}
			}
		}

		int[] xfArr = getXFArr(0, 0, 11, 1, false, true, true, xfId, 0, 0, 0xFFFFFF, 1, 1, 1, 1, col_span);
		XLSCellContent labelCell = new XLSCellContent(-1, 280, xfArr, 11, watermark);
		labelCell.colind = 0;
		// The label's col_span counts the extra columns beyond the first, so it is one less than
		// the span used for the XF record.
		labelCell.col_span = col_span - 1;
		return labelCell;
	}

	private int getGeneralCellWidth(CrossTab ct)
	{
		if (ct.getColumnCount() > 0)
		{
			// The last column's width is used. 800 is the fallback when the crosstab has no
			// columns.
			return ct.getColumn(ct.getColumnCount() - 1).getWidth();
		}
		else
		{
			return 800;
		}
	}

	void writeCTField(int colStart, int colSpan, int measureId, AbstractValueElement afe, int colorBackground,
			CellAdornment cellAdo, int xlsCellWidth, int cellHeight, boolean wrap, SectionRow top, SectionRow bottom)
	{

		BorderAdornment adornments = new BorderAdornment(cellAdo);

		int horAlign;
		Object value;

		int rotation = 0;
		int fontID;
		int valueType;
		int magnitudeType;
		int formatID;
		int colorFont = -1;
		int colorBack;

		horAlign = 0;
		fontID = 0;
		valueType = 21;
		value = null;
		formatID = 0;

		if (afe != null)
		{
			rotation = TextPropertiesUtils.evalTextRotation((TextProperties) afe);
			colorBack = BorderPropertiesUtils.evalBackColor((BorderProperties) afe);
			if (colorBack == -1)
			{
				colorBack = colorBackground;
			}
			fontID = getFontID(afe);

			try
			{
				Object dbValue = getDataProvider().getFieldValueByField(false, afe.getField());
				value = PropertiesUtils.evalObjectPropertyWithNullPossible(afe.getManualFormatFormula(), dbValue,
						afe.getField());
			}
			catch (ReportException e)
			{
				BaseUtils.printStackTrace(e);
				getEngine().setErrorMsg(String.valueOf(e.getMessage()));
				value = null;
			}
			// The field's own value is the fallback when the format formula yields null or fails.
			if (value == null)
			{
				Field field = afe.getField();
				if (field != null)
				{
					try
					{
						value = field.getValue();
					}
					catch (ReportException e)
					{
						// nothing allowed because ReportExceptions are handled by the ErrorHandler
					}
				}
			}

			if (value != null)
			{
				horAlign = GeneralPropertiesUtils.evalHorAlign(afe);
				valueType = getValueType(afe.getField(), value);

				magnitudeType = 0; // no magnitude

				switch (valueType)
				{
					case 6:
						if (isEstimateMagnitudeType(afe))
						{
							magnitudeType = getMagnitudeType((Number) value);
						}
						// Numbers with no alignment set (0) default to alignment 3.
						if ((horAlign == 0) && (value instanceof Number))
						{
							horAlign = 3;
						}
						formatID = getFormatID(afe, valueType, magnitudeType);
						break;
					case 9:
					case 10:
					case 15:
						formatID = getFormatID(afe, valueType, magnitudeType);
						break;
					case 11:
						// NullComparable becomes "" so the blank test below turns it into an empty
						// cell (21).
						if (value.getClass().equals(NullComparable.class))
						{
							value = "";
						}

						if (value instanceof String)
						{
							if (((String) value).trim().length() == 0)
							{
								valueType = 21;
							}
							else
							{
								if (3 == TextInterpretationPropertiesUtils.evalTextInterpretation((FieldElement) afe, this))
								{

									boolean full_width_text = true;

									try
									{
										textElementLayouter.computeHeight(afe, cellHeight, full_width_text);
										textElementLayouter.writeTextElement(afe);
										// Without an image, the break leaves the cell as plain
										// text and skips the line-end handling below.
										if (htmlImage == null)
										{
											break;
										}
										// the rendered HTML text is written as an image over the cell's columns
										int image_x = afe.x;
										int image_y = afe.y;
										int width = afe.getWidth();
										int height = afe.getHeight();
										height = cellHeight;
										String name = null;
										boolean absolute = false;
										ExcelCustomData customData = new ExcelCustomData();
										customData.setExcelColNr(colStart);
										customData.setExcelColNr2(colStart + colSpan);
										afe.setCustomData(customData);
										writeImage(htmlImage, image_x, image_y, width, height, afe, name, absolute, false);
										htmlImage = null;
										return;
									}
									catch (Exception e)
									{
										BaseUtils.printStackTrace(e);
										break;
									}
								}

								String newValue = proceedEndOfLineCharactersInText((String) value);
								if (newValue != null)
								{
									value = newValue;
								}
							}
						}
						break;
				}
			}
		}
		else
		{
			colorBack = colorBackground;
		}
		
		CellAttribute ca = new CellAttribute(horAlign, rotation, fontID, formatID);

		ca.wrap = wrap;
		int valueId = -1;
		String link = "";
		boolean pagewrite = true;
		if (afe != null)
		{
			link = GeneralPropertiesUtils.evalHyperlinkURL(afe);
		}
		// The range passed is colStart to colStart + colSpan + 1; with colStart 2 and colSpan 1
		// that is 2 to 4.
		VCell vcell = new VCell(ca, value, valueType, valueId, colorBack, colStart, colStart + colSpan + 1, top, bottom, link,
				pagewrite);
		vcell.variableHeight = true;
		saveVCell(vcell, 2);
		saveBorder(adornments, colStart, colStart + colSpan + 1, vcell.top, vcell.bottom, true);

	}

	void writeCTLabel(int colStart, int colSpan, Text text, int colorBackground, CellAdornment cellAdo, int xlsCellWidth, int y,
			boolean wrap, SectionRow top, SectionRow bottom)
	{
		// fontsList and txtList are reused between labels and only emptied, not reallocated.
		if (fontsList == null)
		{
			fontsList = new IntList();
		}
		else
		{
			fontsList.setSize(0);
		}
		if (txtList == null)
		{
			txtList = new StringList();
		}
		else
		{
			txtList.setSize(0);
		}

		BorderAdornment adornments = new BorderAdornment(cellAdo);

		boolean saveFont = false;
		int valueType = 51;
		int rotation = 0;
		int fontID = 0;
		int halign = 0;
		int colorBack = -1;

		if (text == null)
		{
			valueType = 21;
			colorBack = colorBackground;
		}
		else
		{
			int colorBg = BorderPropertiesUtils.evalBackColor(text);
			if (colorBg != -1)
			{
				colorBackground = colorBg;
			}
			rotation = text.getTextRotation();

			// empty paragraphs before a text become leading line breaks of that text
			int numberOfLeadingEmptytextElements = 0;
			
			Paragraph[] paragraphs = text.elements;
			for (int y1 = 0; y1 < paragraphs.length; y1++)
			{
				Paragraph paragraph = paragraphs[y1];
				if (paragraph == null || paragraph.elements == null || paragraph.elements.length == 0)
				{
					numberOfLeadingEmptytextElements++;
					continue;
				}
				halign = paragraph.align;

				boolean isbegin = true;

				for (int je = 0; je < paragraph.elements.length; je++)
				{
					AbstractFontElement afe = paragraph.elements[je];
					if ((afe == null) || (afe.text == null) || (afe.text.length() == 0))
					{
						if (isbegin)
						{
							numberOfLeadingEmptytextElements++;
							isbegin = false;
						}
						continue;
					}
					resetCellBuffers();
					String form = afe.text;
					// The first run of a later paragraph gets one more line break than the count
					// of empty paragraphs or runs before it. For paragraphs [A], [empty], [B], B
					// is stored as "\n\nB".
					if ((y1 > 0) && (isbegin))
					{
						char[] strPart = new char[numberOfLeadingEmptytextElements + 1];
						Arrays.fill(strPart, '\n');
						numberOfLeadingEmptytextElements = 0;
						form = new String(strPart) + form;
					}
					isbegin = false;
					txtList.addElement(form);
					fontID = getFontID(afe);

					
					// The cell takes the background of the last non-empty run, falling back to the
					// text's background or the given one.
					colorBack = afe.getBackColor();
					
					if (colorBack == -1)
					{
						colorBack = colorBackground;
					}
					// Only the run at position 0 of paragraph 0 is left out of fontsList. fontID
					// itself ends as the font of the last run.
					if ((je != 0) || (y1 != 0))
					{
						fontsList.addElement(fontID);
					}
				}
			}
		}

		// An empty font list is passed as null.
		IntList fontListId = (fontsList.size() != 0) ? fontsList : null;
		int valueId = saveStaticTexts(txtList, fontListId, saveFont);

		int formatID = getTextFormat(txtList);
		
		CellAttribute ca = new CellAttribute(halign, rotation, fontID, formatID);
		ca.wrap = wrap;
		Object value = null;
		String link = "";
		boolean pagewrite = true;
		if (text != null)
		{
			link = GeneralPropertiesUtils.evalHyperlinkURL(text);
		}
		VCell vcell = new VCell(ca, value, valueType, valueId, colorBack, colStart, colStart + colSpan + 1, top, bottom, link,
				pagewrite);
		vcell.variableHeight = true;
		saveVCell(vcell, 2);
		saveBorder(adornments, colStart, colStart + colSpan + 1, vcell.top, vcell.bottom, true);

	}

	/**
	 * Maps a crosstab column index to a sheet column. An index past the end of the mapping
	 * continues one column per step from the last entry. With mapping {0, 2, 5, 10} (ln = 3),
	 * index 5 gives 10 + 2 = 12. An empty mapping makes ln -1 and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	int ct2xlsId(int ctID, int[] xlsMapping)
	{
		int result;
		int ln = xlsMapping.length - 1;
		if (ctID > ln)
		{
			result = xlsMapping[ln] + (ctID - ln);
		}
		else
		{
			result = xlsMapping[ctID];
		}
		return result;
	}

	private int getValueType(Field f, Object value)
	{
		boolean estimateFormat = false;

		int valueType = 11;

		// Field type 7 counts as a number even when the value is not a Number. estimateFormat is
		// always false here, so it never blocks this branch.
		if (((value instanceof Number) || (f.valueType == 7)) && !estimateFormat)
		{
			valueType = 6; // number
		}
		else if (value instanceof Date)
		{
			valueType = 9; // date
		}
		else if (value instanceof Time)
		{
			valueType = 10; // time
		}
		else if (value instanceof java.util.Date)
		{
			valueType = 15; // timestamp
		}
		else if (value instanceof Boolean)
		{
			valueType = 8; // boolean
		}
		return valueType;
	}

	int getMinFreeColumnID()
	{
		// Child renderers read and update the free column range of their parent, so all of them
		// share one range.
		return (getParent() != null) ? ((RendererXLS) getParent()).minFreeColumnID : minFreeColumnID;
	}

	int getMaxFreeColumnID()
	{
		return (getParent() != null) ? ((RendererXLS) getParent()).maxFreeColumnID : maxFreeColumnID;
	}

	void setMaxFreeColumnID(int newVal)
	{
		if (getParent() != null)
		{
			((RendererXLS) getParent()).setMaxFreeColumnID(newVal);
		}
		else if (newVal > maxFreeColumnID)
		{
			maxFreeColumnID = newVal;
		}
	}

	int[] getCT2XLSMapping(int crossTabId)
	{
		// Any renderer with id other than 0 reads the crosstab mappings of its parent.
		if (id != 0)
		{
			return ((RendererXLS) getParent()).CTxidMappings.elementAt(crossTabId);
		}
		return CTxidMappings.elementAt(crossTabId);
	}

	/**
	 * @param style the line style
	 * @param weight the line width
	 * @return the XLS border line style
	 */

	private int getExcelLineStyle(int style, int weight)
	{
		int xlsLineStyle = LINE_STYLE_SIMPLE;
		switch (style)
		{
			case 0:
				xlsLineStyle = 0;
				break;
			case 1:
				// Widths up to 20 map to a thin line, up to 40 to a thick line, and above that to
				// a very thick line. Width 30 gives LINE_STYLE_SIMPLE_THICK.
				if (weight <= 20)
				{
					xlsLineStyle = LINE_STYLE_SIMPLE;
				}
				else if (weight <= 2 * 20)
				{
					xlsLineStyle = LINE_STYLE_SIMPLE_THICK;
				}
				else
				{ // if more thick
					xlsLineStyle = LINE_STYLE_SIMPLE_VERY_THICK;
				}
				break;
			case 2:
				xlsLineStyle = LINE_STYLE_DOUBLE;
				break;
			case 3:
				if (weight <= 20)
				{
					xlsLineStyle = LINE_STYLE_DASHED;
				}
				else if (weight <= 2 * 20)
				{
					xlsLineStyle = LINE_STYLE_DASHED_THICK;
				}
				else
				{ // if more thick
					xlsLineStyle = LINE_STYLE_DASHED_VERY_THICK;
				}
				break;
			case 4:
				xlsLineStyle = LINE_STYLE_DOTTED;
				break;
			default:
				// Styles other than 0 to 4 are logged and then throw.
				BaseUtils.error("XLS-Export: unknown line style " + style);
				throw new RuntimeException("line  ... style");
		}
		return xlsLineStyle;
	}

	/**
	 * @return XLS color id
	 */
	int getXLSColValAdornment(int colorAdornment, boolean left_right)
	{
		int cl = biff.getColorIndex(colorAdornment, true);
		// A color index of 0 is replaced by 0x40.
		if (cl == 0)
		{
			cl = 0x40; // default color
		}
		// Left and right colors are shifted 7 bits; index 0x40 becomes 0x2000.
		return left_right ? cl << 7 : cl;
	}

	void insertElementPositionInML(ReportComponent el, int xOffset, boolean first, MPositions p, int xOffsetCT)
	{
		MPositions poss;
		// The first pass copies the given positions. The second pass starts from the copy the
		// first pass stored for the element.
		if (first)
		{
			poss = p.copy();
		}
		else
		{
			poss = ((MPositions) getMLElementsPossFirst().get(el)).copy();
			if (poss == null)
			{
				BaseUtils.error("xls export: not in array: el=" + el + " el.type=" + el.type);
			}
		}
		if (el.type == 49)
		{
			insertCTinMLSection((CrossTab) el, xOffsetCT, poss, xOffset);
			// After a crosstab is placed, its own offset is already applied, so the element
			// positions are inserted without xOffset.
			xOffset = 0;
		}

		switch (poss.depth + poss.depthCT)
		{
			case 0:
				if (first)
				{
					((ExcelCustomData) el.customData).setExcelPosxAbs(getXposs().insert(xOffset + poss.pos0,
							160));
				}
				else
				{
					((ExcelCustomData) el.customData).setExcelPosx2Abs(getXposs().insert(xOffset + poss.pos0,
							160));
				}
				// Depth 0 keeps only the absolute column on the custom data and stores no
				// positions in the maps.
				return;
			case 1:
				if (poss.pos1.length == 0)
				{
					throw new RuntimeException("array not defined");
				}
				for (int ix = 0; ix < poss.pos1.length; ix++)
				{
					poss.pos1[ix] = getXposs().insert(xOffset + poss.pos1[ix], 160);
				}
				((ExcelCustomData) el.customData).setExcelPosxAbs(poss.pos1[0]);
				break;
			case 2:
				if ((poss.pos2.length == 0) || poss.pos2[0].length == 0)
				{
					throw new RuntimeException("array not defined");
				}
				for (int iy = 0; iy < poss.pos2.length; iy++)
				{
					for (int ix = 0; ix < poss.pos2[iy].length; ix++)
					{
						poss.pos2[iy][ix] = getXposs().insert(xOffset + poss.pos2[iy][ix], 160);
					}
				}
				((ExcelCustomData) el.customData).setExcelPosxAbs(poss.pos2[0][0]);
				break;
			case 3:
				for (int iz = 0; iz < poss.pos3.length; iz++)
				{
					for (int iy = 0; iy < poss.pos3[iz].length; iy++)
					{
						for (int ix = 0; ix < poss.pos3[iz][iy].length; ix++)
						{
							poss.pos3[iz][iy][ix] = getXposs().insert(xOffset + poss.pos3[iz][iy][ix], 160);
						}
					}
				}
				break;
			default:
				throw new RuntimeException("depth not supported: " + p.depth);
		}
		if (first)
		{
			getMLElementsPossFirst().put(el, poss);
		}
		else
		{
			getMLElementsPossSecond().put(el, poss);
		}
	}

	@Override
	public FontLayout getFontLayout(String fontName, int style, int size, String ffam)
	{
		// only the bold and italic bits of the style are kept
		int XLSStyle = style & 3;
		fontName = mapXlsFonts(fontName);
		return FontCacheLocator.get().getFontCache().getFontLayout(fontName, XLSStyle, size, false);
	}

	private void setCurrContext()
	{
		BorderProperties bp = (BorderProperties) getCurrentElement();
		borderAdornment[0] = BorderPropertiesUtils.evalBdrStyleLeft(bp);
		borderAdornment[1] = BorderPropertiesUtils.evalBdrStyleTop(bp);
		borderAdornment[2] = BorderPropertiesUtils.evalBdrStyleRight(bp);
		borderAdornment[3] = BorderPropertiesUtils.evalBdrStyleBottom(bp);
		for (int i = 0; i < 4; i++)
		{
			// Sides without a border style get color -1 instead of the element's fore color.
			borderAdornment[i + 4] = (borderAdornment[i] != 0) ? BorderPropertiesUtils.evalForeColor(bp) : -1;
		}
		borderAdornment[8] = BorderPropertiesUtils.getLineWidth(bp);
		xlsColumnId = ((ExcelCustomData) getCurrentElement().customData).getExcelColNr();
		horz_span = ((ExcelCustomData) getCurrentElement().customData).getExcelColSpanRight();

		currBackgroundColor = BorderPropertiesUtils.evalBackColor(bp);
	}

	private void clearCurrContext()
	{
		textsList.setSize(0);
		if (fontsList != null)
		{
			fontsList.setSize(0);
		}
		else
		{
			// fontsList is created here on first use, so later code can clear it without a null
			// check.
			fontsList = new IntList();
		}
		resetCellBuffers();
	}

}
