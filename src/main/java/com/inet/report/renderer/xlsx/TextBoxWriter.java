/*
 * Turns a sequence of layout chunks into DrawingML text-box XML for an XLSX sheet drawing through
 * a SheetXmlWriter. Callers add chunks with addEntry, each with its position and alignment, may
 * set grouping, anchor and tool tip, and then call writeTextBody, which walks the entries in order
 * and opens and closes paragraphs, runs, bullet lists, nested text shapes and pictures. Font,
 * paragraph, list and picture state lives in fields that carry over from one entry to the next, so
 * the order of entries decides the output. The static helpers flatten chunks to plain text or test
 * them for visible text.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.layout.FontLayout;
import com.inet.report.layout.FontContext;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.ListStyles;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.rtf.RtfColorTable;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Holds one text box's chunks and writer state; it is filled through addEntry and written by
 * writeTextBody, which clears only a few of these fields at its start.
 */
class TextBoxWriter {
	private SheetXmlWriter writer;
	private int listId;
	private int currentPage;
	/**
	 * Stays true until a text run or picture chunk is processed; writeTextBody then adds an empty
	 * paragraph at the end for a box that had neither.
	 */
	private boolean needsEmptyParagraph;
	/**
	 * When true, text after a picture or after a closed paragraph goes into a new nested xdr:sp
	 * shape, and a picture first ends the current text body.
	 */
	private boolean groupingUsed;
	private boolean textWritten;
	/**
	 * True right after a picture was written; its xdr:pic is already closed at that point, so no
	 * text body is open and later closing steps are skipped.
	 */
	private boolean imageOpen;
	private int shift;
	private String lang;
	private String language;
	private int rotation;
	private int vertMode;
	private String toolTip;
	private String anchorName;
	private int anchorId;
	private List<ElementEntry> entries;
	private String fontName;
	private int fontColor;
	private int fontSize;
	/**
	 * Metrics of the last applied font, used for the nested shape height and for line spacing.
	 */
	private int ascent;
	private int descent;
	private int leading;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private boolean strike;
	private boolean paraStart;
	private boolean paraEnd;
	/**
	 * Last line break seen; the three fields below take its isFirstLine, isWordWrapLineBreak and
	 * isOnlyLineBreak flags, in that order.
	 */
	private LineBreakChunk currentLine;
	private boolean lineEnd;
	private boolean lineEmpty;
	private boolean paraOpen;
	private String lineText;
	/**
	 * Set when a list start is refused (level 9 or negative) or a negative level is closed, so the
	 * next list end tag is swallowed instead of lowering the level.
	 */
	private boolean skipListEnd;
	private int listLevel;
	private boolean inList;
	/**
	 * A bullet waits here until the next paragraph start, where it is written into a:pPr and then
	 * cleared.
	 */
	private boolean pendingBullet;
	private int bulletType;
	private BulletList list;
	private BulletChunk bullet;
	/**
	 * Sum of indent chunk widths since the last paragraph start; applied as marL only above 300
	 * and reset at each paragraph start.
	 */
	private int indent;
	/**
	 * Factor applied to the font's line height; the value 1.0 writes no a:lnSpc element.
	 */
	private double lineSpacing;

	/**
	 * Constructor
	 *
	 * @param listId   the list id, also used as horizontal position
	 * @param shift    the horizontal shift
	 * @param rotation the text rotation in degrees
	 * @param vertMode the vertical text mode
	 * @param writer   the xml writer
	 */
	TextBoxWriter(int listId, int shift, int rotation, int vertMode, SheetXmlWriter writer) {
		// Font defaults hold until the first text chunk's font is applied; 1100 is 11 points in
		// hundredths of a point, the same unit applyFont produces.
		currentPage = -1;
		fontName = "Arial";
		fontSize = 1100;
		paraStart = false;
		paraEnd = false;
		currentLine = null;
		lineEnd = false;
		lineEmpty = false;
		paraOpen = false;
		lineText = "";
		lineSpacing = 1.0;
		skipListEnd = false;
		listLevel = 0;
		inList = false;
		pendingBullet = false;
		bulletType = 0;
		this.listId = listId;
		this.shift = shift;
		this.writer = writer;
		// Both language codes come from the writer: lang is written into every run, while language
		// decides complex-script font entries.
		lang = writer.getLang();
		language = writer.getLanguage();
		this.rotation = rotation;
		this.vertMode = vertMode;
		currentPage = writer.getCurrentPage();
		// True until something is written, so an empty box still gets a paragraph.
		needsEmptyParagraph = true;
		groupingUsed = false;
		textWritten = false;
		imageOpen = false;
		entries = new ArrayList<ElementEntry>();
		listLevel = 0;
		list = null;
		anchorName = null;
		anchorId = -1;
	}

	/**
	 * Write paragraphs for a list of layout elements.
	 *
	 * @param elements list of layout elements
	 * @param writer   xml writer
	 * @throws ReportException if something is wrong
	 */
	static void writeParagraphs(ArrayList<Chunk> elements, SheetXmlWriter writer) throws ReportException {
		// Null or empty input still writes an empty character string rather than nothing.
		if (elements == null || elements.isEmpty()) {
			writer.writeCharacters("");
			return;
		}
		int count = 0;
		int count2 = 0;
		String text = "";
		// Flattens to plain text: text chunks are appended, word-wrap breaks become a space, other
		// breaks add a newline unless flagged first line and a second one unless flagged the only
		// break; e.g. "a", a hard break with neither flag, "b" gives "a\n\nb". Other chunk types
		// are ignored.
		for (Chunk element : elements) {
			switch (element.getChunkType()) {
				case 1:
					TextChunk chunk = (TextChunk) element;
					text += chunk.getText();
					break;
				case 2:
					LineBreakChunk paragraphBreak = (LineBreakChunk) element;
					if (paragraphBreak.isWordWrapLineBreak()) {
						text += " ";
					} else {
						boolean keepTogether = paragraphBreak.isFirstLine();
						boolean singleBreak = paragraphBreak.isOnlyLineBreak();
						if (!keepTogether) {
							text = text + "\n";
							if (!singleBreak) {
								text += "\n";
							}
						}
					}
			}
		}
		writer.writeCharacters(text);
	}

	/**
	 * Check if a list of layout elements has non-empty text
	 *
	 * @param elements the list of layout elements
	 * @return true if text found, false otherwise
	 */
	static boolean hasText(ArrayList<Chunk> elements) {
		if (elements == null || elements.isEmpty()) {
			return false;
		}
		String s = "";
		// Returns true at the first text chunk whose text is not blank after trim; whitespace-only
		// text and every other chunk type count as empty.
		for (Chunk element : elements) {
			switch (element.getChunkType()) {
				case 1:
					String text = ((TextChunk) element).getText();
					String trim = text.trim();
					if (trim.length() > 0) {
						return true;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Check if entries has LayoutElements with bullet points.
	 *
	 * @return true if yes, false otherwise
	 */
	boolean hasBullets() {
		if (entries == null || entries.isEmpty()) {
			return false;
		}
		// Type 3 entries are the ones writeTextBody casts to BulletChunk.
		for (ElementEntry entry : entries) {
			switch (entry.element.getChunkType()) {
				case 3:
					return true;
			}
		}
		return false;
	}

	/**
	 * Check if entries has LayoutElements with images.
	 *
	 * @return true if yes, false otherwise
	 */
	boolean hasImages() {
		if (entries == null || entries.isEmpty()) {
			return false;
		}
		// Type 6 entries are the ones writeTextBody writes as pictures.
		for (ElementEntry entry : entries) {
			switch (entry.element.getChunkType()) {
				case 6:
					return true;
			}
		}
		return false;
	}

	/**
	 * Write the body of the text box.
	 *
	 * @param left client position x
	 * @param top  client position y
	 * @throws ReportException if something is wrong
	 */
	void writeTextBody(int left, int top) throws ReportException {
		// Insets are in EMU, 12700 per point in DrawingML, so left and right get 1 point, top half
		// a point and bottom none; overflow is clipped both ways.
		writer.writeStartElement("xdr:txBody");
		writer.writeEmptyElement("a:bodyPr");
		writer.writeAttribute("lIns", "12700");
		writer.writeAttribute("tIns", "6350");
		writer.writeAttribute("rIns", "12700");
		writer.writeAttribute("bIns", "0");
		writer.writeAttribute("vertOverflow", "clip");
		writer.writeAttribute("horzOverflow", "clip");
		// Text anchors to the top unless a 270-degree rotation with vertical mode 1 or 2 moves it
		// to the bottom; rot is in 60000ths of a degree, so 10800000 turns the body 180 degrees,
		// and rotations other than 90, 180 and 270 add nothing.
		String anchor = "t";
		if (rotation != 0) {
			String vert = "vert270";
			int rotationAngle;
			switch (rotation) {
				case 90:
					// vertMode 2 adds the 180-degree turn and uses wordArtVertRtl, 1 uses
					// wordArtVert, and any other value keeps vert270.
					if (vertMode == 2) {
						anchor = "t";
						rotationAngle = 10800000;
						writer.writeAttribute("rot", String.valueOf(rotationAngle));
						vert = "wordArtVertRtl";
					} else if (vertMode == 1) {
						anchor = "t";
						vert = "wordArtVert";
					}
					writer.writeAttribute("vert", vert);
					break;
				case 180:
					rotationAngle = 10800000;
					writer.writeAttribute("rot", String.valueOf(rotationAngle));
					break;
				case 270:
					// At 270 the default is vert; here mode 1 rather than mode 2 gets the
					// 180-degree turn, the reverse of the 90 case.
					vert = "vert";
					if (vertMode == 2) {
						anchor = "b";
						vert = "wordArtVertRtl";
					} else if (vertMode == 1) {
						anchor = "b";
						rotationAngle = 10800000;
						writer.writeAttribute("rot", String.valueOf(rotationAngle));
						vert = "wordArtVert";
					}
					writer.writeAttribute("vert", vert);
					break;
			}
		}
		writer.writeAttribute("wrap", "square");
		writer.writeAttribute("rtlCol", "0");
		writer.writeAttribute("anchor", anchor);
		writer.writeEmptyElement("a:lstStyle");
		// Per-write flags are cleared so each call starts with no paragraph or picture open; list,
		// bullet, indent and font fields carry over.
		lineEnd = false;
		paraStart = false;
		paraEnd = false;
		textWritten = false;
		imageOpen = false;
		// Entries are processed strictly in insertion order: bullets and indents set state that
		// the next paragraph start consumes, and line breaks set spacing and flags for the text
		// that follows.
		for (ElementEntry entry : entries) {
			switch (entry.element.getChunkType()) {
				case 1: {
					TextChunk chunk = (TextChunk) entry.element;
					// The font is applied before the shape geometry below because the height uses
					// this chunk's ascent, descent and leading.
					applyFont(chunk);
					paraStart = chunk.isFirst();
					paraEnd = chunk.getIsLast();
					// A nested text shape starts only with grouping on, at a paragraph start,
					// right after a picture or after a closed paragraph once something was
					// written; unless a picture already closed them, the current txBody and sp are
					// ended first.
					if (groupingUsed && (imageOpen || (!paraOpen && !needsEmptyParagraph)) && paraStart) {
						if (!paraOpen && !imageOpen) {
							writer.writeEndElement();
							writer.writeEndElement();
						}
						imageOpen = false;
						paraOpen = true;
						// Size of the nested shape: its width runs from the box's horizontal
						// position (listId minus shift) to left, and its height from the chunk's
						// baseline back up to top plus ascent, descent and leading.
						int boxWidth = left - listId + shift;
						int boxHeight = top - entry.top + ascent + descent + leading;
						// Multiplying by 635 turns twips into EMU, e.g. 1440 twips become 914400
						// EMU, one inch.
						String cx = String.valueOf(((listId - shift) * 635L));
						String cy = String.valueOf((long) ((entry.top - (ascent + descent + leading)) * 635));
						String width = String.valueOf((long) (boxWidth * 635));
						String height = String.valueOf((long) (boxHeight * 635));
						writer.writeStartElement("xdr:sp");
						writer.writeAttribute("textlink", "");
						writer.writeAttribute("macro", "");
						writer.writeStartElement("xdr:nvSpPr");
						writer.writeStartElement("xdr:cNvPr");
						// Name and id both draw on the writer's shape counter.
						writer.writeAttribute("name", "text field " + writer.nextShapeId());
						writer.writeAttribute("id", String.valueOf(writer.nextShapeId()));
						writer.writeEndElement();
						writer.writeEmptyElement("xdr:cNvSpPr");
						writer.writeAttribute("txBox", "1");
						writer.writeEndElement();
						writer.writeStartElement("xdr:spPr");
						writer.writeStartElement("a:xfrm");
						writer.writeEmptyElement("a:off");
						writer.writeAttribute("x", cx);
						writer.writeAttribute("y", cy);
						writer.writeEmptyElement("a:ext");
						writer.writeAttribute("cx", width);
						writer.writeAttribute("cy", height);
						writer.writeEndElement();
						writer.writeStartElement("a:prstGeom");
						writer.writeAttribute("prst", XlsxShape.ShapeKind.rect.name());
						writer.writeEmptyElement("a:avLst");
						writer.writeEndElement();
						writer.writeEndElement();
						writer.writeStartElement("xdr:txBody");
						writer.writeEmptyElement("a:bodyPr");
						writer.writeAttribute("vertOverflow", "clip");
						writer.writeAttribute("horzOverflow", "clip");
						String anchor2 = "t";
						writer.writeAttribute("wrap", "square");
						writer.writeAttribute("rtlCol", "0");
						writer.writeAttribute("anchor", anchor2);
						writer.writeEmptyElement("a:lstStyle");
					}
					// Alignment 2, 3 and 4 map to centered, right and justified; any other value
					// writes left.
					if (paraStart) {
						writer.writeStartElement("a:p");
						writer.writeStartElement("a:pPr");
						String value = "l";
						switch (entry.alignment) {
							case 2:
								value = "ctr";
								break;
							case 3:
								value = "r";
								break;
							case 4:
								value = "just";
								break;
						}
						writer.writeAttribute("algn", value);
						// Accumulated indent becomes a left margin only above 300, e.g. 400 gives
						// marL 254000; smaller totals are dropped, and the total is cleared either
						// way.
						if (indent > 300) {
							writer.writeAttribute("marL", String.valueOf(indent * 635));
						}
						indent = 0;
						// A waiting bullet is written with a hanging indent of 190500 EMU (15
						// points) and then cleared so it appears on one paragraph only.
						if (pendingBullet && bullet != null) {
							writer.writeAttribute("lvl", String.valueOf(listLevel));
							writer.writeAttribute("indent", String.valueOf(-190500));
							writeBullet(bullet, listLevel, fontColor);
							bullet = null;
							pendingBullet = false;
						}
						// Spacing is written as an exact size in hundredths of a point: factor
						// times font size plus leading times 100, e.g. 1.2 × (1100 + 2 × 100) =
						// 1560.
						if (lineSpacing != 1.0) {
							int spacingPoints = (int) (lineSpacing * (fontSize + leading * 100));
							writer.writeStartElement("a:lnSpc");
							writer.writeEmptyElement("a:spcPts");
							writer.writeAttribute("val", String.valueOf(spacingPoints));
							writer.writeEndElement();
						}
						writer.writeEndElement();
					}
					// Each text chunk becomes one run that carries the full current font; sz is in
					// hundredths of a point.
					writer.writeStartElement("a:r");
					writer.writeStartElement("a:rPr");
					writer.writeAttribute("sz", String.valueOf(fontSize));
					if (bold) {
						writer.writeAttribute("b", "1");
					}
					if (italic) {
						writer.writeAttribute("i", "1");
					}
					if (underline) {
						writer.writeAttribute("u", "sng");
					}
					if (strike) {
						writer.writeAttribute("strike", "sngStrike");
						writer.writeAttribute("baseline", "0");
					}
					writer.writeAttribute("lang", lang);
					// Alpha is read before the mask strips it, so the fill gets the 24-bit RGB and
					// the alpha separately.
					int alpha = ColorUtils.getAlpha(fontColor);
					fontColor &= 0xFFFFFF;
					XlsxDrawingStyles.writeSolidFill(fontColor, alpha, writer);
					writer.writeEmptyElement("a:latin");
					writer.writeAttribute("typeface", fontName);
					// Complex-script languages get an a:cs font entry, all others an a:ea entry,
					// both with the run's typeface.
					if (isComplexScript()) {
						writer.writeEmptyElement("a:cs");
						writer.writeAttribute("charset", "1");
						writer.writeAttribute("pitchFamily", "66");
						writer.writeAttribute("typeface", fontName);
					} else {
						writer.writeEmptyElement("a:ea");
						writer.writeAttribute("pitchFamily", "66");
						writer.writeAttribute("typeface", fontName);
					}
					writer.writeEndElement();
					String text = chunk.getText();
					// Marking text as written suppresses both the final empty paragraph and the
					// filler paragraph before a grouped picture.
					textWritten = true;
					needsEmptyParagraph = false;
					writer.writeStartElement("a:t");
					writer.writeCharacters(text);
					writer.writeEndElement();
					writer.writeEndElement();
					// A paragraph ends only on a chunk flagged last, so one a:p can span many
					// chunks and line breaks.
					if (paraEnd) {
						writer.writeEndElement();
					}
					paraStart = false;
					break;
				}
				case 2: {
					// Every line break resets spacing to 1.0 and recomputes it; word-wrap breaks
					// stop after that and write nothing.
					currentLine = (LineBreakChunk) entry.element;
					lineSpacing = 1.0;
					lineEnd = currentLine.isFirstLine();
					lineEmpty = currentLine.isWordWrapLineBreak();
					paraOpen = currentLine.isOnlyLineBreak();
					lineText = currentLine.getWordWrapDiff();
					int lineSpacingAbsolute = currentLine.getLineSpacingAbsolute();
					// Absolute values of zero or below, other than Integer.MIN_VALUE, keep the
					// reset factor of 1.0.
					if (lineSpacingAbsolute == Integer.MIN_VALUE) {
						lineSpacing = currentLine.getLineSpacingRelative();
					} else if (lineSpacingAbsolute > 0) {
						// An absolute spacing in twips is turned into a factor of the current font
						// size in hundredths of a point (1 twip = 5 hundredths), e.g. 264 at font
						// size 1100 gives 1.2; Integer.MIN_VALUE means use the relative value instead.
						lineSpacing = lineSpacingAbsolute * 5.0 / fontSize;
					}
					if (lineEmpty) {
						break;
					}
					// Without grouping, a break not flagged as the only one writes an empty
					// paragraph; a lone break between runs writes a paragraph holding only end
					// properties at the current size.
					if (!paraOpen && !groupingUsed) {
						writer.writeEmptyElement("a:p");
					}
					if (paraOpen && !imageOpen && !lineEnd && !paraStart && !paraEnd) {
						writer.writeStartElement("a:p");
						writer.writeStartElement("a:endParaRPr");
						writer.writeAttribute("sz", String.valueOf(fontSize));
						writer.writeEndElement();
						writer.writeEndElement();
					}
					paraEnd = false;
					break;
				}
				case 3: {
					// The bullet is held for the next paragraph start; the first bullet looks up
					// the list and takes the level for its left position (-1 becoming 1), and
					// later bullets update the level at their position.
					bullet = (BulletChunk) entry.element;
					bulletType = bullet.getBulletType();
					pendingBullet = true;
					indent = 0;
					if (list == null) {
						// Without a list for this box a warning is logged and the bullet stays
						// pending without a level.
						list = writer.findList(listId);
						if (list == null) {
							if (BaseUtils.isWarning()) {
								BaseUtils.warning(" New Page - bullets: List not found");
							}
							break;
						}
						listLevel = list.findLevel(entry.left);
						if (listLevel == -1) {
							listLevel = 1;
						}
						inList = true;
						break;
					}
					list.updateLevel(entry.left, listLevel);
					inList = true;
					break;
				}
				case 4: {
					ListChunk listBreak = (ListChunk) entry.element;
					boolean listStart = listBreak.isBeginningTag();
					// An end tag closes the open element first only when a list is active, no
					// paragraph end was just written and no bullet is waiting.
					if (inList && !listStart && !paraEnd && !pendingBullet) {
						writer.writeEndElement();
					}
					if (listStart) {
						// A begin tag reuses a found list only when it was made on another page,
						// continuing its level; a list from this page is dropped and the level
						// starts at 0.
						if (list == null) {
							listLevel = 0;
							list = writer.findList(listId);
							if (list != null) {
								if (list.getPage() != currentPage) {
									listLevel = list.getLevel();
									if (listLevel == -1) {
										listLevel = 1;
									}
								} else {
									list = null;
								}
							}
						}
						// Level 9 is the deepest accepted; at 9 or below 0 the start is refused
						// and its matching end tag will be skipped.
						if (listLevel == 9) {
							skipListEnd = true;
							break;
						}
						if (listLevel < 0) {
							skipListEnd = true;
							break;
						}
						inList = true;
						// Opening raises the level; reaching level 1 creates a fresh list for this
						// box and page, e.g. a start at level 0 gives level 1 and a new list.
						++listLevel;
						if (listLevel == 1) {
							list = writer.createList(listId, currentPage);
						}
						list.addLevel(listBreak.getListType(), listLevel);
						break;
					}
					// End tag: with no list yet, the list is looked up and its stored level taken,
					// closing the open element if a level is active and no paragraph end was
					// written.
					inList = false;
					if (list == null) {
						list = writer.findList(listId);
						if (list == null) {
							if (BaseUtils.isWarning()) {
								BaseUtils.warning(" New Page - bullets: List not found");
							}
							break;
						}
						listLevel = list.getLevel();
						if (listLevel == -1) {
							listLevel = 1;
						}
						if (listLevel > 0 && !listStart && !paraEnd) {
							writer.writeEndElement();
						}
					}
					// A refused start consumes its end tag here without changing the level.
					if (skipListEnd) {
						skipListEnd = false;
						break;
					}
					// At -1 one element is closed, the level drops to -2 and the next end tag is
					// skipped; levels below -1 do nothing.
					if (listLevel < 0) {
						if (listLevel < -1) {
							break;
						}
						writer.writeEndElement();
						--listLevel;
						skipListEnd = true;
						break;
					}
					// Closing the outermost level marks the list closed and removes it from the
					// writer's active lists, so the next begin tag starts a new one.
					--listLevel;
					if (listLevel == 0) {
						list.setClosed(true);
						writer.getActiveLists().remove(list);
						list = null;
						break;
					}
					break;
				}
				case 5: {
					IndentChunk tabElement = (IndentChunk) entry.element;
					// Widths add up until a paragraph start uses them.
					indent += tabElement.getWidth();
					break;
				}
				case 6: {
					// A picture chunk counts as content even when no picture is found for it, so
					// no empty paragraph is added at the end.
					needsEmptyParagraph = false;
					// The picture is looked up by the entry's vertical position; with no match the
					// entry is skipped.
					PictureInfo pictureInfo = writer.getPicture(entry.top);
					if (pictureInfo == null) {
						break;
					}
					Rectangle rectangle = pictureInfo.getBounds();
					// Bounds use the same factor of 635 as the nested text shape geometry.
					String x = String.valueOf((long) (rectangle.x * 635));
					String y = String.valueOf((long) (rectangle.y * 635));
					String cx = String.valueOf((long) (rectangle.width * 635));
					String cy = String.valueOf((long) (rectangle.height * 635));
					// With grouping the open text body is ended before the picture: an empty
					// paragraph is added if it has no content yet, then txBody and sp are closed
					// unless a previous picture already closed them.
					if (groupingUsed) {
						if (!textWritten && !imageOpen) {
							writer.writeStartElement("a:p");
							writer.writeEmptyElement("a:endParaRPr");
							writer.writeEndElement();
						}
						if (!imageOpen) {
							writer.writeEndElement();
							writer.writeEndElement();
						}
						textWritten = true;
					}
					// Once written the picture element is fully closed, so imageOpen tells later
					// steps that no text body is open.
					imageOpen = true;
					XlsxShape xlsxShape = new XlsxShape(writer);
					xlsxShape.setShape(XlsxShape.ShapeKind.image);
					xlsxShape.setPicture(pictureInfo);
					xlsxShape.setGroup(this);
					writer.writeStartElement("xdr:pic");
					xlsxShape.writePicture();
					writer.writeStartElement("xdr:spPr");
					writer.writeStartElement("a:xfrm");
					writer.writeEmptyElement("a:off");
					writer.writeAttribute("x", x);
					writer.writeAttribute("y", y);
					writer.writeEmptyElement("a:ext");
					writer.writeAttribute("cx", cx);
					writer.writeAttribute("cy", cy);
					writer.writeEndElement();
					writer.writeStartElement("a:prstGeom");
					writer.writeAttribute("prst", XlsxShape.ShapeKind.rect.name());
					writer.writeEmptyElement("a:avLst");
					writer.writeEndElement();
					writer.writeEndElement();
					writer.writeEndElement();
					break;
				}
			}
		}
		// Final closing: with grouping or no entries, an empty paragraph is added if nothing was
		// written, and with grouping the last nested shape is ended unless a picture closed it.
		if (groupingUsed || entries.isEmpty()) {
			if (!textWritten) {
				writer.writeStartElement("a:p");
				writer.writeEmptyElement("a:endParaRPr");
				writer.writeEndElement();
			}
			if (!imageOpen && !entries.isEmpty()) {
				writer.writeEndElement();
			}
		}
		// Still true only when no text run or picture chunk was processed.
		if (needsEmptyParagraph) {
			writer.writeStartElement("a:p");
			writer.writeEmptyElement("a:endParaRPr");
			writer.writeEndElement();
		}
		// The outer txBody is closed only when the last processed content was not a picture.
		if (!imageOpen) {
			writer.writeEndElement();
		}
	}

	/**
	 * Set the grouping mode
	 *
	 * @param newValue new value
	 */
	public void setGroupingUsed(boolean newValue) {
		groupingUsed = newValue;
	}

	/**
	 * Get the grouping mode
	 *
	 * @return true if grouping is used, false otherwise
	 */
	public boolean isGroupingUsed() {
		return groupingUsed;
	}

	/**
	 * Apply font information of text chunk.
	 *
	 * @param chunk the chunk
	 */
	private void applyFont(TextChunk chunk) {
		// Metrics and style go into fields shared with writeTextBody; the name is resolved through
		// XlsxFont, style bit 1 means bold and bit 2 italic, and size becomes hundredths of a
		// point, e.g. 12 points gives 1200.
		FontLayout lf = chunk.getFontLayout();
		ascent = lf.getAscent();
		descent = lf.getDescent();
		leading = lf.getLeading();
		FontContext styledFont = chunk.getFontContext();
		fontName = lf.getName();
		fontName = XlsxFont.resolveFontName(fontName);
		fontColor = RtfColorTable.toOpaqueRgb(styledFont.getColor());
		int style = styledFont.getCcStyle();
		bold = (style & 1) != 0;
		italic = (style & 2) != 0;
		fontSize = lf.getSizePoints() * 100;
		underline = styledFont.isUnderline();
		strike = styledFont.isStrikethrough();
	}

	/**
	 * Add a layout element
	 *
	 * @param element    the layout element
	 * @param left       the x position
	 * @param top        the y position
	 * @param alignment  the alignment
	 */
	void addEntry(Chunk element, int left, int top, int alignment) {
		// Entries keep insertion order, which is the order writeTextBody processes them in.
		ElementEntry entry = new ElementEntry();
		entry.element = element;
		entry.left = left;
		entry.top = top;
		entry.alignment = alignment;
		entries.add(entry);
	}

	/**
	 * Get all layout elements
	 *
	 * @return the layout elements
	 */
	public ArrayList<Chunk> getElements() {
		// Returns a new list holding only the chunks, in entry order; changing it leaves the
		// entries as they are.
		ArrayList<Chunk> layoutElementList = new ArrayList<Chunk>();
		if (entries != null) {
			for (ElementEntry entry : entries) {
				layoutElementList.add(entry.element);
			}
		}
		return layoutElementList;
	}

	/**
	 * Get all entries.
	 *
	 * @return the entries
	 */
	public ArrayList<ElementEntry> getEntries() {
		// The cast holds because the constructor creates entries as an ArrayList; the live list is
		// returned, so callers' changes affect later writes.
		return (ArrayList<ElementEntry>) entries;
	}

	/**
	 * Represents a layout element.
	 */
	public class ElementEntry {
		private Chunk element;
		private int left;
		private int top;
		private int alignment;

		public Chunk getElement() {
			return element;
		}

		public int getAlignment() {
			return alignment;
		}
	}

	/**
	 * Set the anchor name
	 *
	 * @param anchorName the anchor name
	 */
	void setAnchorName(String anchorName) {
		// The name is stored even when blank, but only a non-blank name with a writer is
		// registered for the current page; otherwise anchorId stays -1.
		this.anchorName = anchorName;
		if (anchorName == null || anchorName.trim().length() == 0) {
			return;
		}
		if (writer != null) {
			anchorId = writer.registerAnchor(anchorName, writer.getCurrentPage());
		}
	}

	/**
	 * Get the anchor name for this text box
	 *
	 * @return the anchor name or null
	 */
	public String getAnchorName() {
		return anchorName;
	}

	/**
	 * Get the anchor id for this text box
	 *
	 * @return the anchor id or -1
	 */
	public int getAnchorId() {
		return anchorId;
	}

	/**
	 * Check if the current language is an complex script language
	 *
	 * @return true if yes, false otherwise
	 */
	private boolean isComplexScript() {
		// Matches the writer's language code exactly against the Arabic, Hebrew, Hindi, Mongolian
		// and Thai codes.
		return language.equals("ar") || language.equals("he") || language.equals("hi") || language.equals("mn") || language.equals("th");
	}

	/**
	 * Write the bullet
	 *
	 * @param bullet the bullet
	 * @param level the level
	 * @param fontColor the font color of text in bullet
	 */
	void writeBullet(BulletChunk bullet, int level, int fontColor) throws ReportException {
		// Bullet color is written only when it differs from the run color; alpha below 255 becomes
		// whole percent times 1000, e.g. 128 gives 50 and then 50000.
		int bulletColor = RtfColorTable.toOpaqueRgb(bullet.getFontContext().getColor());
		if (bulletColor != fontColor) {
			int alpha = ColorUtils.getAlpha(bulletColor);
			int color = bulletColor & 0xffffff;
			writer.writeStartElement("a:buClr");
			writer.writeStartElement("a:srgbClr");
			writer.writeAttribute("val", XlsxDrawingStyles.colorToHex(color));
			if (alpha != 255) {
				writer.writeEmptyElement("a:alpha");
				writer.writeAttribute("val", String.valueOf((int) (alpha / 255.0 * 100.0) * 1000));
			}
			writer.writeEndElement();
			writer.writeEndElement();
		}
		// Types 0 to 4 become auto-numbering, where a positive value sets startAt except for the
		// two letter styles; other types pick a bullet character with its own font.
		int numberType = ListStyles.toNumberType(bullet.getBulletType());
		if (isAutoNumberType(numberType)) {
			writer.writeEmptyElement("a:buAutoNum");
			if (numberType != 3 && numberType != 4 && bullet.getValue() > 0) {
				writer.writeAttribute("startAt", String.valueOf(bullet.getValue()));
			}
			switch (numberType) {
				case 0: {
					writer.writeAttribute("type", "arabicPeriod");
					break;
				}
				case 1: {
					writer.writeAttribute("type", "romanUcPeriod");
					break;
				}
				case 2: {
					writer.writeAttribute("type", "romanLcPeriod");
					break;
				}
				case 3: {
					writer.writeAttribute("type", "alphaUcPeriod");
					break;
				}
				case 4: {
					writer.writeAttribute("type", "alphaLcPeriod");
					break;
				}
			}
		} else {
			// Types -2 and 18 get their own font and character; every other type falls back to the
			// Arial bullet.
			switch (numberType) {
				case -2: {
					writer.writeEmptyElement("a:buFont");
					writer.writeAttribute("charset", "2");
					writer.writeAttribute("pitchFamily", "2");
					writer.writeAttribute("typeface", "Wingdings");
					writer.writeEmptyElement("a:buChar");
					writer.writeAttribute("char", "\u00a7");
					break;
				}
				case 18: {
					writer.writeEmptyElement("a:buFont");
					writer.writeAttribute("charset", "0");
					writer.writeAttribute("pitchFamily", "49");
					writer.writeAttribute("typeface", "Courier New");
					writer.writeEmptyElement("a:buChar");
					writer.writeAttribute("char", "o");
					break;
				}
				default: {
					writer.writeEmptyElement("a:buFont");
					writer.writeAttribute("charset", "0");
					writer.writeAttribute("pitchFamily", "34");
					writer.writeAttribute("typeface", "Arial");
					writer.writeEmptyElement("a:buChar");
					writer.writeAttribute("char", "\u2022");
					break;
				}
			}
		}
	}

	/**
	 * Check if numbering is an automatic type.
	 *
	 * @param type the number type
	 * @return true if yes, false otherwise
	 */
	private static boolean isAutoNumberType(int type) {
		// Only number types 0 to 4 count as automatic; writeBullet maps exactly these to arabic,
		// roman and letter numbering.
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the tool tip text for text element
	 *
	 * @param toolTip tool tip text
	 */
	public void setToolTip(@Nullable String toolTip) {
		// Stored as given; null is allowed.
		this.toolTip = toolTip;
	}

	/**
	 * Get the tool tip text for text element
	 *
	 * @return tool tip text
	 */
	@Nullable
	public String getToolTip() {
		return toolTip;
	}
}
