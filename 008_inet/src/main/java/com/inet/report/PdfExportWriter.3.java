package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.layout.SoftInternTable;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.PdfBuffer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class PdfExportWriter extends ReportContext {

	private boolean							firstPass				= true;
	private boolean							newPage					= true;
	private boolean							started;
	private String							title;
	private boolean							finished;
	private boolean							closed;
	private BooleanPropertyDefaults			signAnnotation;
	private transient PdfObject				contentListener;
	private transient PdfObject				catalogObject;
	/**
	 * List lengths used as rollback points: footerSize for catalogObject, contentCount for
	 * contentListener, contentSize for contentStream, fontRefCount for colorSpaceStream,
	 * annotCount for annotStream, linkCount for patternObject, savedAnnotCount for annotsObject.
	 */
	private int								footerSize;
	private int								contentCount;
	private int								lastGraphicsIndex		= -1;
	private int								lastSavedIndex			= -1;
	private boolean							inTransparencyGroup;
	private transient ExportState			exportState;
	private boolean							pushPdf14Op;
	private ArrayList						imageList				= null;
	private int								fillColor				= -1;
	private int								strokeColor				= -1;
	private GraphicsState					graphicsState;
	private GraphicsState					savedGraphicsState;
	private ObjectList						pageObjects;
	private PdfObject						currentNode;
	private PdfBuffer						buffer;
	private int								startOffset;
	private PdfObject						rootCatalog;
	private PdfObject						pagesObject;
	private PdfObject						groupNode;
	private PdfObject						acroFormObject;
	private transient PdfObject				pendingObject;
	private int								pageHeight;
	private int								pageWidth;
	private PdfObject						pageObject;
	private PdfObject						currentStream;
	private PdfObject						contentsObject;
	private PdfObject						contentStream;
	private PdfObject						fillState;
	private PdfObject						annotsObject;
	private PdfObject						colorSpaceStream;
	private PdfObject						annotStream;
	private PdfObject						patternObject;
	private PDFElement						currentElement;
	private int								contentSize;
	private transient boolean				encryptionPending;
	private ObjectList						fontList;
	private transient SoftInternTable		imageCache;
	private transient Hashtable				bookmarkTable;
	private transient PdfResource			currentFont;
	private transient PdfResource			savedFont;
	private transient int					fontSize				= 0;
	private transient int					savedFontSize;
	private transient FontMetrics			fontMetrics;
	private transient FontMetrics			savedFontMetrics;
	private int								imageCount;
	private int								lastBorderStyle			= -1;
	private int								lastFontSizeIndex		= -1;
	private int								charSpacing				= -1;
	private int								lastLineWidth			= -1;
	private float[]							colorComponents			= new float[3];
	private IntObjectMap					gsStrokeMap;
	private IntObjectMap					gsFillMap;
	private PDFElement						cachedElement;
	private int								fontRefCount;
	private int								savedAnnotCount;
	private int								annotCount;
	private int								linkCount;
	private boolean							clipped;
	private PDFElement						lastElement;
	private boolean							subreportDrawn;
	private int								horizontalScale;
	private int								lastY;
	private int								textRenderMode			= 0;
	private int								savedRenderMode			= 0;
	private int[]							borderCoords			= new int[4];
	private PageTotal						currentRun				= null;
	private PageTotal						savedFontObjectBackup	= null;
	private int								pageObjectCount;
	private PdfBuffer						annotBuffer				= new PdfBuffer();
	private int								fontDepth				= 0;

	/**
	 * <p>
	 * PDF exporter's graphics state.
	 * </p>
	 */
	private class GraphicsState implements Serializable {

		private Paint fillPaint;
		private int fillAlpha = 255;
		private Paint strokePaint;
		private int strokeAlpha = 255;
		private BasicStroke stroke;
		private Composite composite = AlphaComposite.SrcOver;
		private SimpleGraphicsState simpleState = new SimpleGraphicsState();

		/**
		 * Copies the current colors of the writer into the simple state.
		 */
		private void syncToState() {
			simpleState.strokeColor = PdfExportWriter.this.strokeColor;
			simpleState.fillColor = PdfExportWriter.this.fillColor;
			simpleState.lastBorderStyle = lastBorderStyle;
			simpleState.charSpacing = charSpacing;
		}
		
		/**
		 * Applies the simple state.
		 */
		private void applyState() {
			simpleState.apply();
		}
		
		/**
		 * Resets the state.
		 */
		private void reset() {
			// Returns to the field defaults, with alpha 255 and SrcOver. simpleState is left
			// unchanged.
			setStroke(null);
			strokePaint = null;
			strokeAlpha = 255;
			fillPaint = null;
			fillAlpha = 255;
			composite = AlphaComposite.SrcOver;
		}

		/**
		 * @param stroke New BasicStroke for graphics.
		 */
		private void setStroke(BasicStroke stroke) {
			this.stroke = stroke;
		}

		/**
		 * @return Return BasicStroke for graphics.
		 */
		private BasicStroke getStroke() {
			return stroke;
		}
	}

	@Override
	void positionSubreport(ReportContext2 context, Subreport subreport) {
		subreportDrawn = false;
		resetPageState();

		// position
		super.positionSubreport(context, subreport);
		PdfExportWriter target = (PdfExportWriter)context;

		// copy the page and font state to the subreport writer
		target.pageHeight = pageHeight;
		target.pageWidth = pageWidth;
		target.currentFont = currentFont;
		target.fontSize = fontSize;
		target.fontMetrics = fontMetrics;
		target.textRenderMode = textRenderMode;
		target.refreshState();
		target.annotsObject = annotsObject;
		// The target gets three fresh child lists. renderSubreport appends them to contentStream
		// and then empties them.
		target.contentStream = createChildObject(5, pageObject, true, 1);
		target.contentListener = createChildObject(5, pageObject, true, 1);
		target.catalogObject = createChildObject(5, pageObject, true, 1);
		target.fillState = fillState;
		target.pageObject = pageObject;
		target.contentsObject = contentsObject;
		target.currentStream = currentStream;
		target.colorSpaceStream = colorSpaceStream;
		target.currentElement = currentElement;
		target.imageCount = imageCount;
		target.graphicsState = graphicsState;

		lastElement = null;
		target.imageCache = imageCache;
		target.bookmarkTable = bookmarkTable;

		int bg = subreport.getBackColor(this);
		int backgroundTransparency = ColorUtil.getTransparency(bg);

		int border = subreport.getBorderColor(this);
		int borderTransparency = ColorUtil.getTransparency(border);

		// A transparency of 0 counts as not painted.
		boolean backUsed = backgroundTransparency != 0;
		boolean borderUsed = borderTransparency != 0
					&& (subreport.getTopLineStyle(this)!=0
					|| subreport.getLeftLineStyle(this)!=0
					|| subreport.getBottomLineStyle(this)!=0
					|| subreport.getRightLineStyle(this)!=0);
		boolean arrowUsed = subreport.hasArrow(this) && borderTransparency != 0;

		// Only background or border creates the element. The arrow is drawn later on lastElement,
		// so it needs one of them.
		if (backUsed || borderUsed || arrowUsed) {
			if (backUsed || borderUsed) {
				// create an own element so that it can be removed later
				currentElement = new PDFElement(3, null);
				if (backUsed) {
					// The mask drops the alpha byte, so 0x80FF0000 becomes 0xFF0000.
					subreportDrawn = applyPaint(backgroundTransparency, bg & 0xffffff, subreportDrawn, false);
					if (!subreportDrawn) {
						target.fillColor = bg & 0xffffff;
					}
				}
				if (borderUsed) {
					subreportDrawn = applyPaint(borderTransparency, border & 0xffffff, subreportDrawn, true);
				}
				// Kept aside and cleared, so subreport content is not written into this element.
				lastElement = currentElement;
				currentElement = null;
			}
		}
	}

	@Override
	void renderSubreport(ReportContext2 context, Subreport subreport, int currentSectionY, boolean hasfixedY,
						 byte[] sectiondata) throws ReportException {
		// check if on demand
		if (subreport.onDemand) {
			// just use a text fields appearence
			if (getCurrentBuffer() == null) {
				currentElement = new PDFElement(1, null);
				setElementData(currentElement.data);
			}
			Text t = createSubreportText(subreport);
			t.url = buildSubreportUrl("pdf", subreport);
			layoutText(t, subreport.contentWidth);
			return;
		}

		// write own content
		PdfExportWriter target = (PdfExportWriter)context;
		// append to parent elements
		contentStream.addAllElements(target.catalogObject);
		contentStream.addAllElements(target.contentListener);
		// Emptied after merging, so a later render does not append the same elements again.
		target.contentListener.reset(); // to avoid double extries
		contentStream.addAllElements(target.contentStream);
		target.contentStream.reset();
		target.catalogObject.reset();

		// update the parent to the positions of the subreport
		currentFont = target.currentFont;
		fontSize = target.fontSize;
		textRenderMode = target.textRenderMode;
		fontMetrics = target.fontMetrics;

		imageCount = target.imageCount;

		// Absolute position, computed the same way as in onElementDrawBuffer and the oval methods.
		int y = subreport.posY + currentY + getTotalPages() + offsetY;
		int x = subreport.posX + currentX + createWatermarkRenderer() + offsetX;

		if (lastElement != null) {

			placeSubreport(subreport, lastElement, x, y, subreport.bounds, currentSectionY, subreport.getBorderColor(this) != -1);

			int border = subreport.getBorderColor(this);
			int borderTransparency = ColorUtil.getTransparency(border);

			int b = (border & 0xffffff);
			if (subreport.hasArrow(this) && (borderTransparency != 0)) {
				subreportDrawn = drawArrowHead(borderTransparency, b, subreportDrawn, borderCoords);
			}
		}

		// restore the parent to the own settings
		refreshState();
		currentElement = target.currentElement;
		graphicsState = target.graphicsState;
		
		// subreportDrawn can only be true when lastElement was set, so lastElement is non-null
		// here.
		if (subreportDrawn) {
			writeElementData(lastElement.data);
			closeElement();
		}
	}

	/**
	 * Ends a section. Until the last part of the section has been ended, the page state is reset to the saved
	 * values.
	 * 
	 * @param isLastInSection
	 *            Indicates if this is the last part of the section.
	 * @throws ReportException
	 *             in case of exception during generation of report
	 */
	@Override
	void endSection(Section section, boolean isLastInSection) throws ReportException {
		super.endSection(section, isLastInSection);
		clipped = false;
		
		// While the flag is clear, every part of a section flushes back to the saved lengths.
		// After the last part the flag is set, and later calls skip the flush while it stays set.
		if (!encryptionPending) {
			flushPageState();
			if (!isLastInSection) {
				return;
			}
			encryptionPending = true;
		}
	}

	/**
	 * Truncates the content, catalog, listener and annotation lists back to the lengths stored in
	 * the fields. A current element that is missing or past the cut is dropped first.
	 */
	private void flushPageState() {
		if (contentStream.elements != null) {
			if (currentElement != null) {
				int index = contentStream.elements.indexOf(currentElement);
				if (index==-1 || index >= contentSize) {
					// invalid current element
					currentElement = null;
				}
			}
			contentStream.elements.setSize(contentSize);
		}
		
		restoreSavedState();

		if (catalogObject.elements != null) {
			catalogObject.elements.setSize(footerSize);
		}
		
		if (contentListener != null) {
			contentListener.elements.setSize(contentCount);
		}
		
		if (annotsObject != null && annotsObject.elements != null) {
			clearAnnotationsFrom(savedAnnotCount);
		}
	}

	private void restoreSavedState() {
		currentRun = savedFontObjectBackup;
		currentFont = savedFont;
		fontSize = savedFontSize;
		fontMetrics = savedFontMetrics;
		textRenderMode = savedRenderMode;
		// The saved values live in lastFontSizeIndex and lastLineWidth. These are the fields to
		// keep in step when adding state.
		lastBorderStyle = lastFontSizeIndex;
		charSpacing = lastLineWidth;
		fillColor = -1;
		strokeColor = -1;
		lastGraphicsIndex = lastSavedIndex;

		if (colorSpaceStream.elements != null) {
			colorSpaceStream.elements.setSize(fontRefCount);
		}

		clearAnnotationsFrom(savedAnnotCount);

		if (annotStream != null) {
			annotStream.elements.setSize(annotCount);
		}

		if (patternObject != null) {
			patternObject.elements.setSize(linkCount);
		}
		cachedElement = null;

		if (getPendingElements() != null) {
			getPendingElements().setSize(pageObjectCount);
		}
	}
	
	/**
	 * Write a link annotation.
	 * @param x0 the left position
	 * @param y0 the lower position
	 * @param x1 the right position
	 * @param y1 the upper position
	 * @param link the link to write into the PDF stream as URI
	 */
	private void writeLinkAnnotation(int x0, int y0, int x1, int y1, String link) {
		// Added to annotsObject, so clearAnnotationsFrom can drop it on rollback.
		PdfObject annot = createObject(11, annotsObject, false, (int)0);
		annotsObject.addElement(annot);
		PdfBuffer buffer = annot.buffer;
		buffer.write(PdfConstants.annotStart);
		// link annotation
		buffer.write(PdfConstants.linkSubtype);
		buffer.write(PdfConstants.rectKey);
		buffer.writeTwips(x0);
		buffer.write(' ');
		buffer.writeTwips(y0);
		buffer.write(' ');
		buffer.writeTwips(x1);
		buffer.write(' ');
		buffer.writeTwips(y1);
		buffer.write(PdfConstants.rectEnd);
		// write link
		buffer.write(PdfConstants.actionStart);
		buffer.write(PdfConstants.uriAction);
		buffer.write(BaseUtils.toBytes(link));
		buffer.write(PdfConstants.uriEnd);
		buffer.write(PdfConstants.dictEndObj);
	}

	/**
	 * The values are written as given, without twips conversion.
	 */
	private static void writeRectangle(PdfBuffer buffer, int x0, int y0, int x1, int y1) {
		buffer.write(PdfConstants.rectKey);
		buffer.writeInt(x0);
		buffer.write(' ');
		buffer.writeInt(y0);
		buffer.write(' ');
		buffer.writeInt(x1);
		buffer.write(' ');
		buffer.writeInt(y1);
		buffer.write(']');
	}

	/**
	 * A null array writes nothing at all, while an empty array writes "()".
	 */
	static void writeEscapedBytes(byte[] string, PdfBuffer stream) {
		
		if (string != null) {
			stream.write('(');
			for (int i = 0; i < string.length; i++) {
				writeEscapedByte(string[i], stream);
			}
			stream.write(')');
		}
	}

	@Override
	void onElementDrawBuffer(int x, int y, int width, int height, Element e, PdfBuffer buffer) {
		String alink = e.getHyperlinkUrl(this);
		// Blank or null URLs produce no annotation.
		if (alink != null && alink.trim().length() != 0) {
			// write link annotation
			y = y + currentY + getTotalPages() + offsetY;
			x = x + currentX + createWatermarkRenderer() + offsetX;
			writeLinkAnnotation(x, toPdfY(y), x + width, toPdfY(y + height), alink);
		}
	}

	@Override
	int layoutField(FieldElement fieldElement, int contentWidth)
				throws com.inet.report.permissions.PathPermissionException {
		return layoutField(fieldElement, auxBuffer, contentWidth);
	}

	/**
	 * The info object is created once and its dictionary opened once. Both the info and date
	 * writers rely on this.
	 */
	private void ensureInfoObject() {
		if (this.currentNode != null) {
			return;
		}
		this.currentNode = createObject(15, null, false, (int)0);
		this.currentNode.writeBytes(PdfConstants.dictOpen);
	}

	private void writeCreationDate(Date time) {
		ensureInfoObject();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(time);
		DecimalFormat intFormat2 = new DecimalFormat("00");
		// In this branch the whole date string is built in its own buffer and handed to
		// writeEncodedString. The other branch writes the same characters as a literal directly
		// into the info object.
		if (needsPromptRerun()) {
			PdfBuffer bytes = new PdfBuffer();
			bytes.write(BaseUtils.toBytes("D:"));

			// year
			bytes.writeInt(cal.get(Calendar.YEAR));
			// month
			bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.MONTH) + 1)));
			// day
			bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.DAY_OF_MONTH))));
			// hour
			bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.HOUR_OF_DAY))));
			// minute
			bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.MINUTE))));
			// second
			bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.SECOND))));

			// time zone, the sign is written separately
			int zoneMillisecs = cal.get(Calendar.ZONE_OFFSET);
			// Example: an offset of -19800000 ms gives hour 5 and minute 30, written "-05'30".
			// ZONE_OFFSET is the raw offset without daylight saving.
			int zoneHour = Math.abs(zoneMillisecs) / 3600000;
			int zoneMin = (Math.abs(zoneMillisecs) % 3600000) / 60000;
			if (zoneMillisecs > 0) {
				bytes.write('+');
			} else if (zoneMillisecs < 0) {
				bytes.write('-');
			} else {
				// A zero offset writes zToken instead of a sign.
				bytes.write(PdfConstants.zToken);
			}
			bytes.write(BaseUtils.toBytes(intFormat2.format(zoneHour)));
			bytes.write('\'');
			bytes.write(BaseUtils.toBytes(intFormat2.format(zoneMin)));

			writeEncodedString(bytes.toByteArray(), this.currentNode.buffer, this.currentNode, 0);
			try {
				bytes.close();
			} catch (Throwable t) {
			}
		} else {
			this.currentNode.writeBytes(BaseUtils.toBytes("(D:"));
			// year
			this.currentNode.writeNumber(cal.get(Calendar.YEAR));
			// month
			String month = intFormat2.format(cal.get(Calendar.MONTH) + 1);
			this.currentNode.writeBytes(BaseUtils.toBytes(month));
			// day
			this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.DAY_OF_MONTH))));
			// hour
			this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.HOUR_OF_DAY))));
			// minute
			this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.MINUTE))));
			// second
			this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.SECOND))));

			// time zone, the sign is written separately
			int zoneMillisecs = cal.get(Calendar.ZONE_OFFSET);
			int zoneHour = Math.abs(zoneMillisecs) / 3600000;
			int zoneMin = (Math.abs(zoneMillisecs) % 3600000) / 60000;
			if (zoneMillisecs > 0) {
				this.currentNode.writeByte((byte)'+');
			} else if (zoneMillisecs < 0) {
				this.currentNode.writeByte((byte)'-');
			} else {
				this.currentNode.writeBytes(PdfConstants.zToken);
			}
			this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(zoneHour)));
			this.currentNode.writeByte((byte)'\'');
			this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(zoneMin)));
			this.currentNode.writeBytes(PdfConstants.parenClose);
		}
	}

	/**
	 * Write the PDF document info dictionary and the reference to it.
	 */
	private void writeInfoDictionary() {
		ensureInfoObject();
		String author = summaryInfo.getAuthor();
		if (author != null && author.length() > 0) {
			// Author
			this.currentNode.writeBytes(PdfConstants.authorKey);
			writeEncodedString(BaseUtils.toBytes(author), this.currentNode.buffer, this.currentNode, 0);
		}
		// Producer
		if (producer != null && producer.length() > 0) {
			this.currentNode.writeBytes(PdfConstants.producerKey);
			writeEncodedString(BaseUtils.toBytes(producer), this.currentNode.buffer, this.currentNode, 0);
		}
		// creationDate
		if (summaryInfo.getCreated() != null) {
			this.currentNode.writeBytes(PdfConstants.creationDateKey);
			writeCreationDate(summaryInfo.getCreated());
		}
		// modDate
		this.currentNode.writeBytes(PdfConstants.modDateKey);
		writeCreationDate(getCreationDate());
		// Title
		String reportTitle = summaryInfo.getReportTitle();
		if (reportTitle != null && reportTitle.length() > 0) {
			this.currentNode.writeBytes(PdfConstants.titleKey);
			writeEncodedString(BaseUtils.toBytes(reportTitle), this.currentNode.buffer, this.currentNode, 0);
		}
		// end dictionary
		this.currentNode.writeBytes(PdfConstants.dictEndObj);
		// reference to the info dictionary
		this.buffer = new PdfBuffer();
		this.buffer.write(PdfConstants.infoKey);
		this.buffer.writeInt(this.currentNode.objNum);
		this.buffer.write(PdfConstants.refSuffix);
	}

	@Override
	int layoutCrossTab(CrossTab crossTab, int y)
				throws com.inet.report.permissions.PathPermissionException {
		// Each crosstab starts with a new index list.
		this.crossTabIndexes = new IntList();
		int r = super.layoutCrossTab(crossTab, y);
		return r;
	}

	@Override
	int layoutText(Text element, int contentWidth) throws com.inet.report.permissions.PathPermissionException {
		// Cleared before each text layout, so nothing carries over from the previous text.
		annotBuffer.setLength(0);
		return layoutText(element, auxBuffer, contentWidth);
	}

	/**
	 * Draws a box line inset by 5 with the current color, if a color is set.
	 * 
	 * @param x
	 *            the x-position
	 * @param y
	 *            the y-position
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	private void drawArcClipped(int x, int y, int width, int height) {
		// A colorValue of -1 means no color, so nothing is drawn.
		if (colorValue != -1) {
			x += 5;
			y += 5;
			drawBoxLine(x, y, x + width - 10 - 10, y + height - 10 - 10, colorValue, colorValue);
		}
	}

	/**
	 * The fill is -1, so only the outline is drawn, over a full 0 to 360 sweep.
	 */
	public void renderDescription(int x, int y, int width, int height) {
		drawArc(x + createWatermarkRenderer() + offsetX + currentX, this.toPdfY(y + getTotalPages() + offsetY + currentY),
					width, height, 0, 360, colorValue, -1, 1, 20, true);
	}

	public void fillOval(int x, int y, int width, int height) {
		drawArc(x + createWatermarkRenderer() + offsetX + currentX, this.toPdfY(y + getTotalPages() + offsetY + currentY),
					width, height, 0, 360, colorValue, colorValue, 1, 20, true);
	}

	/**
	 * Prepare all fonts so that they do not modify the state while writing.
	 */
	private void prepareFonts() {
		// Null entries and failing fonts are only logged, so the remaining fonts are still
		// prepared.
		for (int i = 0; i < fontList.size(); i++) {
			PdfResource f = (PdfResource)fontList.elementAt(i);
			if (f == null) {
				BaseUtils.logError("prepare fonts f=null");
			} else {
				try {
					f.prepare(this);
				} catch (Throwable t) {
					BaseUtils.logError(t.getMessage());
				}
			}
		}
	}
	
	/**
	 * Prepare Font Subset tag. Each call will create new unqiue font family name.
	 * 
	 * @return new family name z.B. KULRQN+ with only upper case letters
	 */
	String prepareData() {
		// create unique Tag
		char[] chars = new char[7];
		// Each call yields a new tag. The counter becomes six base-6 digits written as 'A' to 'F',
		// with the least significant digit last. The first call gives "AAAAAB+" and the seventh
		// gives "AAAABB+". Tags repeat after 46656 calls, because higher digits are dropped.
		int extra = ++fontDepth;
		for (int i = 5; i >= 0; i--) {
			chars[i] = (char)('A' + extra % 6);
			extra = extra / 6;
		}
		chars[6] = '+';
		return new String(chars);
	}

	/**
	 * Only the control bytes 8, 9, 10, 12 and 13 get escape sequences. Every other byte is copied.
	 */
	static void writeEscapedByte(byte b, PdfBuffer stream) {
		switch (b) {
			case 8:
				//encoded 0x08
				stream.write('\\');
				stream.write('b');
				break;
			case '\t':
				//encoded 0x09
				stream.write('\\');
				stream.write('t');
				break;
			case '\n':
				//encoded 0x0a
				stream.write('\\');
				stream.write('n');
				break;
			case 12:
				//encoded 0x0c
				stream.write('\\');
				stream.write('f');
				break;
			case '\r':
				//encoded 0x0d
				stream.write('\\');
				stream.write('r');
				break;
			default:
				// write the value
				stream.write(b);
				break;
		}
	}

	/**
	 * Snapshot of the writer's list lengths and text and graphics state, read back by
	 * restoreState.
	 */
	static class RendererPDFSavePoint extends ReportContext2.RendererSavePoint {

		PageTotal				run;
		PdfResource				font;
		int						fontSize;
		FontMetrics				fontMetrics;
		int						savedTextRiseRef;
		int						fillColor;
		int						savedResourceCount;
		int						lastGraphicsIndex;
		int						lastFillColor;
		int						lastStrokeColor;
		int						contentSize;
		int						footerSize;
		int						headerSize;
		int						colorSpaceCount;
		int						savedShadingLength;
		int						elementCount2;
		GraphicsState			graphicsState;
		int						annotCount;
		int						linkCount;
		int						savedPosition;
		GraphicsState			parentGraphicsState;
	}

	@Override
	ReportContext2.RendererSavePoint createSavePoint() {
		return new RendererPDFSavePoint();
	}

	@Override
	void saveState(ReportContext2.RendererSavePoint save) {
		prepareSavePoint();
		saveState((RendererPDFSavePoint)save);
	}
	
	@Override
	void restoreState(ReportContext2.RendererSavePoint save) {
		restoreState((RendererPDFSavePoint)save);
	}
	
	/**
	 * Rolls every tracked list back to the lengths in the save point. Some names do not match:
	 * textRenderMode comes from savedTextRiseRef, lastBorderStyle from lastFillColor, charSpacing
	 * from lastStrokeColor, and annotations are cut at savedShadingLength.
	 */
	private void restoreState(RendererPDFSavePoint save) {
		if (contentStream.elements != null) {
			// Invalidate the current element if it has disappeared.
			if (currentElement != null) {
				// The element must be checked before truncation, so later writes never go to an
				// element that was cut away.
				int index = contentStream.elements.indexOf(currentElement);
				if (index==-1 || index >= save.contentSize) {
					// invalid current element
					currentElement = null;
				}
			}
			contentStream.elements.setSize(save.contentSize);
		}
		catalogObject.elements.setSize(save.footerSize);
		if (contentListener != null && contentListener.elements != null) {
			contentListener.elements.setSize(save.headerSize);
		}
		this.currentRun = save.run;
		this.currentFont = save.font;
		this.fontSize = save.fontSize;
		this.fontMetrics = save.fontMetrics;
		this.textRenderMode = save.savedTextRiseRef;
		this.lastBorderStyle = save.lastFillColor;
		this.charSpacing = save.lastStrokeColor;
		// Reset to -1, the value both fields start with, so no color counts as set.
		this.fillColor = -1;
		this.strokeColor = -1;
		this.lastGraphicsIndex = save.lastGraphicsIndex;

		if (colorSpaceStream.elements != null) {
			colorSpaceStream.elements.setSize(save.colorSpaceCount);
		}
		
		if (annotsObject.elements != null) {
			clearAnnotationsFrom(save.savedShadingLength);
		}

		if (annotStream != null && annotStream.elements != null) {
			annotStream.elements.setSize(save.annotCount);
		}

		if (patternObject != null && patternObject.elements != null) {
			patternObject.elements.setSize(save.linkCount);
		}
		cachedElement = null;

		this.pageObjectCount = save.elementCount2;
		if (getPendingElements() != null) {
			getPendingElements().setSize(pageObjectCount);
		}

		// The restored states are put in place before setStackLevel and applyGraphicsState, so
		// those calls act on the restored state.
		this.graphicsState = save.graphicsState;
		this.savedGraphicsState = save.parentGraphicsState;
		
		setStackLevel(save.savedPosition);
		applyGraphicsState();

		clipped = false;
	}

	/**
	 * Releases every annotation from index "from" onward, then truncates the list. A type 144
	 * entry must be the same object as signAnnotation, otherwise an IllegalStateException is
	 * thrown. The list is untouched when annotsObject or its elements are null.
	 */
	private void clearAnnotationsFrom(int from) {
		if (annotsObject != null && annotsObject.elements != null) {
			for (int i = from; i < annotsObject.elements.size(); i++) {
				PdfObject annotObj = (PdfObject)annotsObject.elements.elementAt(i);
				// 144 marks the signature annotation
				if (annotObj.type == 144) {
					BooleanPropertyDefaults sigAnnotObj = (BooleanPropertyDefaults)annotObj;
					//We found an object. Make sure it is the signature field we used
					if (this.signAnnotation == null) {
						throw new IllegalStateException("sign annotation field not found");
					}
					//Sanity check
					if (!this.signAnnotation.equals(sigAnnotObj)) {
						throw new IllegalStateException("sign annotation already set");
					}

					this.signAnnotation.finishArray(true);
				} else {
					annotObj.writeXrefEntry();
				}
			}
			annotsObject.elements.setSize(from);
		}
	}
	
	@Override
	boolean canRestore() {
		return true;
	}

	/**
	 * Writes the catalog dictionary: the Pages reference, then Outlines and page mode when there
	 * is an outline root, then AcroForm when one is given.
	 */
	private static void writeNamedDestination(PdfObject catalogObject, PdfObject pagesObject, PdfObject groupNode,
				PdfObject acroForm, String mode) {
		PdfBuffer catalog = catalogObject.buffer;
		catalog.write(PdfConstants.catalogStart);
		catalog.writeInt(pagesObject.objNum);
		catalog.write(PdfConstants.refSuffix);

		if (groupNode != null) {
			catalog.write(PdfConstants.outlinesKey);
			catalog.writeInt(groupNode.objNum);
			catalog.write(PdfConstants.refSuffix);

			// Any other mode writes no page mode.
			if ("bookmarks".equals(mode)) {
				catalog.write(PdfConstants.useOutlinesMode);
			} else if ("pages".equals(mode)) {
				catalog.write(PdfConstants.useThumbsMode);
			}
		}

		if (acroForm != null) {
			// Acroform
			catalog.write(BaseUtils.toBytes("/AcroForm "));
			catalog.write(acroForm.reference);
		}

		catalog.write(PdfConstants.dictEndObj);
	}

	/**
	 * Write the pages node with its kids and the page size.
	 */
	private static void writeArray(PdfObject pageObject, int width, int height) {
		PdfBuffer pg = pageObject.buffer;
		pg.write(PdfConstants.pagesStart);

		// Count equals the number of kids, so pageObject.elements must be non-null.
		int len = pageObject.elements.size();
		pg.writeInt(len);

		pg.write(PdfConstants.kidsStart);
		for (int i = 0; i < len; i++) {
			pg.writeInt(((PdfObject)pageObject.elements.elementAt(i)).objNum);
			pg.write(PdfConstants.refSuffix);
		}
		pg.write(']');

		writeIntPair(pg, width, height);
		pg.write(PdfConstants.dictEndObj);
	}

	private void writeCatalog() {
		prepareCatalog();
		writeObjectTree(groupNode, null, null);
	}

	/**
	 * Write all bookmarks recursively.
	 * 
	 * @param node
	 *            the bookmark node.
	 * @param previous
	 *            the previous sibling or null.
	 * @param next
	 *            the next sibling or null.
	 */
	private void writeObjectTree(PdfObject node, PdfObject previous, PdfObject next) {
		if (node == null) {
			return;
		}
		PdfBuffer bm = node.buffer;
		int count;
		if (node.elements == null) {
			count = 0;
		} else {
			count = node.elements.size();
		}
		// Extra 0 holding 0 marks the outline root, which gets a positive count. Other nodes with
		// kids get a negative count, which PDF reads as a closed entry.
		if (((Integer)node.getExtra(0)).intValue() == 0) {
			bm.write(PdfConstants.outlinesStart);
			bm.writeInt(count);
		} else if (count == 0) {
			// simple no count leaf node
			bm.write(PdfConstants.dictOpen);
		} else {
			// category node with count
			bm.write(PdfConstants.countStart);
			bm.writeInt(-count);
		}
		node.writeOutline(previous, next);
		PdfObject last = null;

		// The next sibling is read one step ahead, so each child gets both neighbours for its
		// Prev/Next links.
		PdfObject following = count == 0 ? null : (PdfObject)node.elements.elementAt(0);
		for (int i = 0; i < count; i++) {
			PdfObject current = following;
			following = i < (count - 1) ? (PdfObject)node.elements.elementAt(i + 1) : null;
			writeObjectTree(current, last, following);
			last = current;
		}
	}

	/**
	 * Convert y position from absolute to PDF position, using a twentieth of the page height.
	 * 
	 * @param y
	 *            absolute y
	 * @return y position in PDF coordinate system.
	 */
	private int toPdfYFromPixelsHalf(int y) {
		// Example: a pageHeight of 16840 gives 842 - y. The division truncates.
		return this.pageHeight / 20 - y;
	}

	/**
	 * Convert y position from absolute to PDF position.
	 * 
	 * @param y
	 *            absolute y
	 * @return y position in PDF coordinate system.
	 */
	private int toPdfY(int y) {
		// PDF y grows upward. With pageHeight 16840, y 1000 becomes 15840.
		return this.pageHeight - y;
	}
	
	void renderReport() {
		horizontalScale = 0;
		lastY = 0;
	}

	/**
	 * Td takes offsets from the previous position. Example: from (100,200) to (150,180) it writes
	 * 50 and -20 before twips conversion. renderReport zeroes the start point.
	 */
	private void writeRelativeMove(int x2, int y2, PdfBuffer out) {
		// TDx TDy Td
		out.writeTwips(x2-horizontalScale);
		out.write(' ');
		out.writeTwips(y2 - lastY);
		out.write(PdfConstants.moveText);
		horizontalScale = x2;
		lastY = y2;
	}

	private void writeColorRgb(PdfBuffer out) {
		for (int i = 0; i < 3; i++) {
			out.writeFloat(colorComponents[i]);
			out.write(' ');
		}
		out.write(PdfConstants.setFillRgb);
	}

	private void writeFillColor(PdfBuffer out) {
		setFillColor(this.fillColor);
		for (int i = 0; i < 3; i++) {
			out.writeFloat(colorComponents[i]);
			out.write(' ');
		}
		out.write(PdfConstants.setFillRgb);
	}

	/**
	 * Adds an ExtGState for the given alpha (0 to 255) and writes "<tag> gs" to out. Nested
	 * writers read and store the parent's maps and annotStream, so all writers on a page share one
	 * state per alpha and direction.
	 */
	void writeExtGState(int charspace, PdfBuffer out, boolean stroke) {
		// map for the gstates on the current page resource
		// nested writers use the map of the parent
		PdfObject storedstate = null;
		IntObjectMap gsStrokeMap;
		if (stroke) {
			if (nestLevel != 0) {
				gsStrokeMap = ((PdfExportWriter)getParent()).gsStrokeMap;
			} else {
				gsStrokeMap = this.gsStrokeMap;
			}
		} else {
			if (nestLevel != 0) {
				gsStrokeMap = ((PdfExportWriter)getParent()).gsFillMap;
			} else {
				gsStrokeMap = this.gsFillMap;
			}
		}
		if (gsStrokeMap == null) {
			gsStrokeMap = new IntObjectMap();
			if (stroke) {
				if (nestLevel != 0) {
					((PdfExportWriter)getParent()).gsStrokeMap = gsStrokeMap;
				} else {
					this.gsStrokeMap = gsStrokeMap;
				}
			} else {
				if (nestLevel != 0) {
					((PdfExportWriter)getParent()).gsFillMap = gsStrokeMap;
				} else {
					this.gsFillMap = gsStrokeMap;
				}
			}
		} else {
			storedstate = (PdfObject)gsStrokeMap.get(charspace);
		}
		byte[] tag;
		if (storedstate == null) {
			storedstate = createObject(24, null, false, 1);
			PdfBuffer strokeStream = storedstate.buffer;
			strokeStream.write(BaseUtils.toBytes("<< /Type /ExtGState"));
			if (stroke) {
				strokeStream.write(PdfConstants.caKey);
			} else {
				strokeStream.write(PdfConstants.caLowerKey);
			}
			// Alpha is scaled to 0..1, so 128 gives about 0.502.
			strokeStream.writeFloat(charspace / 255f);
			strokeStream.write(PdfConstants.dictEndObj);
			// The tag number is the map size before insertion, so the states are numbered 0, 1, 2
			// and so on. Stroke and fill use separate maps and prefixes, so GSS0 and GSF0 can
			// coexist.
			int engeWeite = gsStrokeMap.size();
			if (stroke) {
				tag = BaseUtils.toBytes(
							"/GSS" + engeWeite);
			} else {
				tag = BaseUtils.toBytes("/GSF" + engeWeite);
			}
			storedstate.setExtra(0, tag);
			gsStrokeMap.put(charspace, storedstate);
		} else {
			tag = (byte[])storedstate.getExtra(0);
		}
		PdfObject shadeData = nestLevel != 0 ? ((PdfExportWriter)getParent()).annotStream : this.annotStream;
		if (shadeData == null) {
			shadeData = createObject(24, null, false, 1);
		}
		if (nestLevel != 0) {
			((PdfExportWriter)getParent()).annotStream = shadeData;
		}
		this.annotStream = shadeData;
		// Added uniquely, so reusing a cached state does not list it twice.
		this.annotStream.addElementUnique((Object)storedstate);
		out.write(tag);
		out.write(BaseUtils.toBytes(" gs "));
		if (charspace != 255) {
			sortData(true);
		}
	}
}
