/*
 * Turns a renderer's layout calls into absolutely positioned HTML held in in-memory streams, with
 * positions, sizes, adornments, fonts and paragraphs turned into CSS classes by a
 * CssStyleCollector. Frames, lines and images go to elementStream, which starts as the content
 * stream and is switched to a table's stream while a table is built. Text chunks are first
 * buffered as spans in textStream, and finishParagraph moves them into elementStream inside a <p>.
 * Report containers form a chain through their parent links: startReport adds a level and
 * endSubreport returns to the parent. startPage must run before anything is drawn, because it
 * creates the style collector that every frame needs, and writeStyles then emits the classes
 * collected while the content was written.
 */
package com.inet.report.renderer.html;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseKeyChecker;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.JavaFontLayout;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.HtmlLayout;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.html.containers.ColumnContainerHtml;
import com.inet.report.renderer.html.containers.MultiColumnContainerHtml;
import com.inet.report.renderer.html.containers.SingleColumnContainerHtml;
import com.inet.report.renderer.html.tree.GroupPart;
import com.inet.report.renderer.html.tree.GroupProperty;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class layouts the content of the report to HTML stream.<br> It is always absolut-positioned.
 */
public class HtmlStyledLayout implements StyledLayout, HtmlLayout {

  /**
   * this flag can be used to enable row heights.
   */
  public static final boolean IGNORE_ROW_HEIGHT = false;

  /**
   * use &nbsp;-char for non-wrapping elements
   */
  static final boolean WRITE_NON_BREAK = true;

  static final boolean CORRECT_EMPTY_PAR = true;

  static final boolean ROUND_ROW_HEIGHTS = true;

  static final boolean ROUND_CELL_BORDERS = true;

  /**
   * Enables the one-pixel padding that startPositionsFrame adds inside each bordered side of a
   * padded frame.
   */
  static final boolean ROUND_INSETS = true;

  /**
   * CSS class put on every outer positioning div; the position selector from the style collector
   * is written after it in the same class attribute.
   */
  static final String LOCATION = "loc";

  /**
   * Class written first on every section div by SectionHtml.start, followed by the selector for
   * the section's width, minimum height and color.
   */
  private static final String SEC = "section";

  /**
   * Appended to the size selector of frames that clip or pad their content; writeGeneralStyles
   * writes its overflow:hidden rule.
   */
  private static final String OVERFLOW_HIDDEN_SELECTOR = "ofh";
  /**
   * Indexed directly by the alignment value that drawChunk passes to writeAlign: 1 is left, 2
   * center, 3 right, 4 justify; a value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] ALIGNMENTS = new String[] {"none", "left", "center", "right", "justify"};

  /**
   * Root output buffer made by the constructor; elementStream refers to it whenever no table
   * stream is active.
   */
  private MemoryStream contentStream;

  /**
   * this is the main stream currently in use.
   */
  private MemoryStream elementStream;

  /**
   * Holds the spans of the current paragraph until finishParagraph copies them into elementStream
   * and resets it.
   */
  private MemoryStream textStream = new MemoryStream();

  /**
   * Table being built after writeStartTable; the cell and row methods forward to it.
   */
  private HtmlTable table;
  /**
   * Paragraph-properties class of the paragraph finishParagraph is closing; set back to null at
   * its end.
   */
  private String ppClassId;
  /**
   * Supplies page size, margins, max page height, image sources and the group tree.
   */
  private HtmlDocumentWriter writer;
  /**
   * Set by getRotationSelector the first time a rotation class is used, so writeGeneralStyles
   * writes only the rotation rules the content refers to.
   */
  private boolean rot90;
  private boolean rot180;
  private boolean rot270;
  /**
   * Set by startURL and cleared by finishURL; endTextBox uses it to close the link opened for the
   * box.
   */
  private boolean isTextBoxUrl;

  /**
   * the text style-ID we found last
   */
  private String lastTextStyleId;

  /**
   * Scratch buffer in which processLineBreak2 builds the bytes it inserts into the previous span.
   */
  private MemoryStream tmp = new MemoryStream();

  /**
   * this object takes care of all styles we need
   */
  private CssStyleCollector styleCollector;


  /**
   * Innermost open report; startReport makes a new one with this one as parent, endSubreport goes
   * back to the parent.
   */
  private ReportContainerHtml currentReportContainer;
  /**
   * True from startExtBox until the first line break chunk of the box; while true, word-wrap
   * breaks are not joined into earlier text and a later-line break adds no <br>.
   */
  private boolean isNewElement;

  /**
   * This object stores paragraph properties for next text content, if needed for
   * the first text of a paragraph or next to the closed LineBreakChunk.
   */
  private ParagraphInfo parInfo = new ParagraphInfo();
  /**
   * Properties of the last paragraph written; finishTag reuses them when text is pending but no
   * line break has set properties yet.
   */
  private ParagraphInfo lastParInfo = new ParagraphInfo();

  /**
   * flag indicated if joining of two next text chunks with the same font content is possible.
   * It is set after writing a '</span>' tag and reset when a new element starts or an empty text is processed.
   */
  private boolean canAppendNextText;

  /**
   * Layout not empty.
   */
  private boolean layoutNotEmpty;

  /**
   * True when the license checker reports a watermark, kept current by the listener in the static
   * block. Then the content is wrapped in an extra relative div and sections at 0,0 after the
   * first are placed absolutely.
   */
  private static boolean IS_DEVELOPER_EDITION;

  /**
   * set if a rotated textbox got an additional wrapping box which must be closed at the end of the textbox.
   */
  private boolean setWrappingBox;

  /**
   * for inclined text the textbox rotation is treated and localized and converted into Div-rotation
   */
  private int currentGlyphOrientation;

  /**
   * true while a textbox rotated by 90 or 270 degrees is written
   */
  private boolean textBoxIsRotated90or270;

  /**
   * Largest bottom edge (posY + height) of a top-level container seen while page heights
   * accumulate, in twips and including earlier pages.
   */
  private int maxContentHeightTwips;

  /**
   * True between an opening and a closing list chunk unless the list is centered or right aligned;
   * while true, paragraphs get no <p> tags and the list tag gets inline alignment.
   */
  private boolean isBulletList = false;

  /**
   * is increased when a beginning ListChunk is written and decreased after an ending ListChunk
   */
  private int bulletListLevel;

  /**
   * is increased by each non-tab IndentChunk written as list indent.
   * After LineBreakChunk this count is set to 0.
   */
  private int bulletListIndentCount;

  /**
   * Switched on by calculateContentHeight; then top-level containers are shifted down by
   * sumOfPreviousPageHeights so pages follow each other. Example: earlier pages ending at 15000
   * twips put a section at posY 300 at 15300.
   */
  private boolean accumulatePageHeight;
  /**
   * Copied from maxContentHeightTwips by updateSumOfPreviousPageHeights and used as the offset for
   * the next page's top-level containers.
   */
  private int sumOfPreviousPageHeights;
  /**
   * Starts true; setWriteGroupMarksAfterPageBreakAllowed may clear it and repeatGroupHeaders sets
   * it again.
   */
  private boolean writingGroupMarksAfterPageBreakAllowed = true;

  /**
   * Holds the active group parts and the group properties queued by startGroup.
   */
  private HtmlGroupHandler groupController = new HtmlGroupHandler();
  /**
   * Y position of the first top-level group part, -1 until set; setGroupSizeAndPosition gives it
   * as distance to every top-level part until resetContainers sets it back to -1.
   */
  private int offsetOfMainGroup = -1;

  static {
    // The listener keeps the flag in line with later license changes; it is then called once with
    // a null event to set the first value, which works because stateChanged does not read its
    // event.
    LicenseKeyChecker ins = LicenseKeyChecker.getInstance();
    ChangeListener listener = new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent ev) {
        IS_DEVELOPER_EDITION = LicenseKeyChecker.getInstance().getWaterMark() != null;
      }

    };
    ins.addChangeListener(listener);
    listener.stateChanged(null);
  }

  /**
   * Creates the layout and starts the root report container.
   */
  public HtmlStyledLayout(HtmlDocumentWriter writer) {
    this.writer = writer;

    // Both fields refer to one buffer, so until a table switches elementStream everything drawn
    // lands in the content stream.
    this.elementStream = contentStream = new MemoryStream();
    // The div opened here is closed by closeExternalContainer, which checks the same flag.
    if (IS_DEVELOPER_EDITION) {
      startExternalContainer(contentStream);
    }
    // The root report gets zero geometry and no parent, so its start writes nothing.
    startReport(0, 0, 0, 0, null, contentStream, null);
  }

  @Override
  public void startBand(int bandType, int[] sectionHeights) throws ReportException {
    // nothing to do by HTML
  }

  @Override
  public void endBand() throws ReportException {
    // nothing to do by HTML
  }

  /**
   * writes a section background as box
   */
  public void writeSectionBgAsBox(int posX, int posY, int width, int height, int foreColor) {
    // startExtBox with setDoBorders false keeps the frame inside the given size by shrinking it by
    // its borders, and adds no padding. The frame's two divs stay open after this call.
    startExtBox(posX, posY, width, height, false, new Adornment(foreColor), 0, null, null, false, false, false);
  }

  @Override
  public void startContainer(int posX, int posY, int width, int height, int bgColor, boolean maximizeLayout) {
    // Only top-level containers are shifted when page heights accumulate; subreport sections keep
    // coordinates relative to their own report.
    if (accumulatePageHeight && currentReportContainer.getParent() == null) {
      posY += sumOfPreviousPageHeights;
      if (maxContentHeightTwips < posY + height) {
        maxContentHeightTwips = posY + height;
      }
    }
    currentReportContainer.addSection(posX, posY, width, height, bgColor, maximizeLayout);
  }

  @Override
  public void endContainer() {
    HtmlDocumentWriter.trace(null, "end Container");
    currentReportContainer.endSection();
  }

  void closeWrappingSection() {
    currentReportContainer.getColumnContainer().getCurrentSingleColumnContainer().closeUnderlayedRegion();
  }

  @Override
  public void startSubreport(int posX, int posY, int width, int height, Adornment adornment, String contentType) {
    currentReportContainer.getColumnContainer().getCurrentSingleColumnContainer().addSubreport(posX, posY, width, height, adornment, contentType, currentReportContainer);
  }

  @Override
  public void endSubreport() {
    // close finishes the subreport's content before the parent becomes current again; for the root
    // report close writes nothing and currentReportContainer becomes null.
    ReportContainerHtml parent=currentReportContainer.getParent();
    currentReportContainer.close();
    currentReportContainer = parent;
  }

  private void startExternalContainer(MemoryStream contentStream) {
    contentStream.writeASCII("<div style=\"position:relative;margin-top:0;margin-left:0\">");
  }

  /**
   * starts a report, may be the root-report or a subreport. For a root report, the coordinates are all with value 0.
   */
  public void startReport(int left, int top, int width, int height, Adornment adornment, MemoryStream mainStream, String tooltip) {
    // The current container becomes the parent of the new one; its start opens a transparent frame
    // with the adornment and tooltip only when there is a parent, so the root writes nothing.
    currentReportContainer = new ReportContainerHtml(this, left, top, width, height, -1, adornment, mainStream, tooltip, currentReportContainer);
    currentReportContainer.start(this,0);
  }

  @Override
  public void drawLine(int xPos, int yPos, int width, int height, Adornment adornment) {
    // A zero width sets isHorizontal and a zero height sets isVertical; a negative extent is
    // turned positive by moving the start back, e.g. xPos 100 with width -40 becomes xPos 60 with
    // width 40.
    boolean isVertical = false;
    boolean isHorizontal = false;
    if (width == 0) {
      isHorizontal = true;
    } else if (width < 0) {
      xPos += width;
      width = -width;
    }
    if (height == 0) {
      isVertical = true;
    } else if (height < 0) {
      yPos += height;
      height = -height;
    }
    // With both extents zero there is nothing to draw.
    if (isHorizontal && isVertical) {
      return;
    }
    // The passed adornment is changed in place: with zero height only the top border stays, taking
    // the bottom style if the top is unset; with zero width only the left border stays, taking the
    // right style. Right and bottom are always cleared.
    if (isVertical) {
      if (adornment.getTopStyle() == 0) {
        adornment.setTopStyle(adornment.getBottomStyle());
      }
      adornment.setLeftStyle(0);
    }
    if (isHorizontal) {
      if (adornment.getLeftStyle() == 0) {
        adornment.setLeftStyle(adornment.getRightStyle());
      }
      adornment.setTopStyle(0);
    }
    adornment.setRightStyle(0);
    adornment.setBottomStyle(0);
    int borderColorValue = adornment.getBorderColor();

    // startPositionsFrame below (doBorders false) moves the frame left and up by its left and top
    // border widths; the shift here moves it back for a visible line, on x unless height is zero
    // and on y unless width is zero. Example: a 30-twip top border gives shiftY 30, so the line
    // lands at yPos.
    int lineWidth = getBorderWidth(adornment.getLineWidth(), adornment.getLineStyle(isVertical));
    int shiftX = 0;
    int shiftY = 0;
    if (lineWidth != 0 && ColorUtils.getAlpha(borderColorValue) != 0) {
      if (!isVertical) {
        shiftX = lineWidth;
      }
      if (!isHorizontal) {
        shiftY = lineWidth;
      }
    }
    // The current report's section shift is added to y, and both divs are closed at once since a
    // line has no content.
    startPositionsFrame(xPos + shiftX, yPos + shiftY + currentReportContainer.getSectionShiftY(), width, height, false, adornment, 0, elementStream, false, false, null, false, false);
    finishPositionsFrame();
  }

  @Override
  public void startTextBox(int posX, int posY, int width, int height, boolean transparent, Adornment adornment, int rotation, int glyphOrientation, String url, String tooltip, boolean allowAdornmentPadding) {
    // Orientation 0 is treated as 4, the value processText writes without any glyph rotation.
    if (glyphOrientation == 0) {
      glyphOrientation = 4; // no glyph rotation
    }
    // Each text box starts outside any list nesting, so list indents from an earlier box do not
    // carry over.
    bulletListLevel = 0;
    currentGlyphOrientation = glyphOrientation;
    // Any rotation other than 0 and 180 marks the box, so processInclinedText swaps glyph width
    // and height until endTextBox clears the flag.
    if (rotation != 0 && rotation != 180) {
      textBoxIsRotated90or270 = true;
      // The outer frame gets the given position and a copy of the adornment, and the inner box is
      // placed at 0,0 inside it with an adornment made from -1; endTextBox closes the outer frame
      // when setWrappingBox is set.
      if (width > height) { // a rotated textbox wider than high gets a separate wrapping box
        startExtBox(posX, posY, width, height, transparent, adornment.clone(), 0, null, null, true, false, false);
        posX = 0;
        posY = 0;
        adornment = new Adornment(-1);
        setWrappingBox = true;
      }
    }
    // setDoBorders true makes the box keep its outer size, move outward by its borders and one
    // pixel of padding per bordered side, and clip its content.
    startExtBox(posX, posY, width, height, transparent, adornment, rotation, url, tooltip, true, allowAdornmentPadding, false);
  }

  private void startExtBox(int posX, int posY, int width, int height, boolean transparent, Adornment adornment, int rotation, String url, String tooltip,
                           boolean setDoBorders, boolean isPadding, boolean isTableCell) {

    // The anchor opens before the frame, so it wraps the frame; endTextBox closes the frame first
    // and the anchor after it.
    if (url != null) {
      startURL(url, elementStream);
    }
    // setDoBorders reaches startPositionsFrame inverted as doBorders and unchanged as isPadding,
    // isPadding becomes overflowHidden and isTableCell becomes ignoreTopBorder.
    startPositionsFrame(posX, posY + currentReportContainer.getSectionShiftY(), width, height, transparent, adornment, rotation, elementStream, !setDoBorders, setDoBorders, tooltip, isPadding, isTableCell);
    isNewElement = true;
    canAppendNextText = false;
  }

  /**
   * Opens the two nested divs of a positioned element from twip coordinates: an outer loc div with
   * a position selector and an inner div with size, adornment and optional rotation classes. The
   * caller closes them with finishPositionsFrame.
   */
  private void startPositionsFrame(int posX, int posY, int width, int height, boolean transparent, Adornment adornment, int rotation, MemoryStream mainStream, boolean doBorders, boolean isPadding, String tooltip, boolean overflowHidden, boolean ignoreTopBorder) {
    int borderLeftWidth = 0;
    int borderTopWidth = 0;
    int borderRightWidth = 0;
    int borderBottomWidth = 0;

    if (adornment != null) {
      int adornmentLineWidthTwips = adornment.getLineWidth();
      // Borders thinner than 15 twips (one pixel) become one-pixel lines: if any side has a style,
      // the adornment is replaced by one with width 15 and its border color passed through
      // ColorUtils.setMinTransparenceLevel with HtmlUtils.HAIR_LINE_ALPHA.
      if (adornmentLineWidthTwips < 15) {
        //check for hairline style
        if (adornment.getLeftStyle()!=0 || adornment.getTopStyle()!=0 || adornment.getRightStyle()!=0||
                adornment.getBottomStyle()!=0) {
          adornment = adornment.createAdornmentwithModifiedLineColorAndLineWidth(
                  ColorUtils.setMinTransparenceLevel(adornment.getBorderColor(), HtmlUtils.HAIR_LINE_ALPHA),
                  15);
        }
      }
      // The line width is rounded to whole pixels and multiplied back by 15, and getBorderWidth
      // gives each side its width, zero for a side without a style.
      int adornmentLineWidthPixel = HtmlUtils.twipsToPixel(adornmentLineWidthTwips) * 15;
      borderLeftWidth = getBorderWidth(adornmentLineWidthPixel, adornment.getLeftStyle());
      borderTopWidth = getBorderWidth(adornmentLineWidthPixel, adornment.getTopStyle());
      borderRightWidth = getBorderWidth(adornmentLineWidthPixel, adornment.getRightStyle());
      borderBottomWidth = getBorderWidth(adornmentLineWidthPixel, adornment.getBottomStyle());
    }
    int paddingLeft = 0;
    int paddingRight = 0;
    int paddingTop = 0;
    int paddingBottom = 0;
    // With isPadding each side that has a border gets one pixel of padding.
    if (ROUND_INSETS && isPadding) {
      if (borderLeftWidth != 0) {
        paddingLeft = 1;
      }
      if (borderTopWidth != 0) {
        paddingTop = 1;
      }
      if (borderRightWidth != 0) {
        paddingRight = 1;
      }
      if (borderBottomWidth != 0) {
        paddingBottom = 1;
      }
    }

    // if borders are drawn at all, we have to shrink the size:
    if (doBorders) {
      width -= borderLeftWidth + borderRightWidth;
      height -= borderTopWidth + borderBottomWidth;
    } else {
      posX -= paddingLeft * 15 + borderLeftWidth;
      if (!ignoreTopBorder) {
        posY -= borderTopWidth + paddingTop * 15;
      }
    }

    // A clipping frame always gets a size style with transparent false.
    if (overflowHidden) {
      transparent = false;
    }
    ElementSize size = new ElementSize(width, height, rotation, borderLeftWidth, borderTopWidth, borderRightWidth, borderBottomWidth, transparent);
    ElPosition position = new ElPosition(posX, posY, size);

    // Both selectors come from styleCollector, which is null until startPage has run.
    String positionSelectorName = styleCollector.getSelector(position);
    String sizeSelectorName = styleCollector.getSelector(size);
    if (overflowHidden || isPadding) {
      sizeSelectorName += " " + OVERFLOW_HIDDEN_SELECTOR;
    }

    // Border widths were taken above from the unrotated sides; only the styles and shadow used for
    // the adornment class are remapped.
    if (rotation != 0) {
      if (adornment != null) {
        // map the border styles and shadow for the rotation
        adornment = getAdornmentBeforeRotation(adornment, rotation);
      }
    }

    int shadeStyle = 0;
    // Padding is set on the adornment object itself before its style id is looked up, so an
    // adornment passed in by the caller is changed unless it was replaced above.
    if (adornment != null) {
      if (paddingLeft != 0) {
        adornment.setLeftPadding(paddingLeft);
      }
      if (paddingTop != 0) {
        adornment.setTopPadding(paddingTop);
      }
      if (paddingRight != 0) {
        adornment.setRightPadding(paddingRight);
      }
      if (paddingBottom != 0) {
        adornment.setBottomPadding(paddingBottom);
      }
      shadeStyle = adornment.getShadowStyle();
    }

    String rotationClassName = null;
    if (rotation != 0) {
      rotationClassName = getRotationSelector(rotation);
    }

    // The shadow is written as separate markup into mainStream before the frame, sized to the
    // outer box including borders, and the frame itself takes the style of a copy without shadow.
    if (adornment != null && adornment.hasMsoShadows()) {
      Adornment adornmentWoMsoShadow = adornment.createShadelessCopy();
      String styleName = styleCollector.getAdornmentStyleID(adornmentWoMsoShadow);
      MsoBoxShadowWriter writer = new MsoBoxShadowWriter(this);
      writer.drawEmulatedShadow(adornmentWoMsoShadow, posX, posY, width + borderRightWidth + borderLeftWidth, height + borderTopWidth + borderBottomWidth, shadeStyle, mainStream);
      writeStartingDivsWithLocationAndSize(positionSelectorName, sizeSelectorName, styleName, rotationClassName, mainStream, tooltip);
    } else {
      writeStartingDivsWithLocationAndSize(positionSelectorName, sizeSelectorName, styleCollector.getAdornmentStyleID(adornment), rotationClassName, mainStream, tooltip);
    }
  }

  /**
   * Closes only one div, such as the single loc div of a table container.
   */
  void finishSinglePositionsFrame() {
    elementStream.writeASCII("</div>");
  }

  /**
   * Closes the outer and inner div written by writeStartingDivsWithLocationAndSize.
   */
  void finishPositionsFrame() {
    elementStream.writeASCII("</div></div>");
  }

  public void closeTableConrainer() {
    elementStream.writeASCII("</div>");
  }

  /**
   * Writes only the outer loc div at the given position with a zero size style;
   * closeTableConrainer closes it.
   */
  void startTableContainer(int posX, int posY) {
    ElPosition p = new ElPosition(posX, posY, new ElementSize(0, 0, 0, 0, 0, 0, 0, false));
    String name = getSelector(p);

    elementStream.writeASCII("<div class=\"" + LOCATION + " " + name + "\">");
  }

  @Override
  public void endTextBox() {
    // The pending paragraph is flushed first, then the frame, the anchor and the wrapping frame
    // are closed in reverse of the order in which startTextBox opened them.
    finishParagraph(false);
    finishPositionsFrame();
    if (isTextBoxUrl) {
      finishURL(elementStream);
    }
    if (setWrappingBox) {
      setWrappingBox = false;
      finishPositionsFrame();
    }
    textBoxIsRotated90or270=false;
  }

  @Override
  public void drawChunk(Chunk ch, int width, int height, int alignment) {

    // Text and tab chunks go to textStream, while bullets, list tags and list indents go straight
    // to elementStream after finishTag flushes pending text, so the markup keeps the chunk order.
    switch (ch.getChunkType()) {
      case 1: // text
        String text = ((TextChunk) ch).getText();
        FontContext fontContext = ((TextChunk) ch).getFontContext();
        // The logical font mapping runs before the font reaches parInfo, so the paragraph class
        // also uses the mapped font.
        fontContext = processLogicalFont(fontContext);
        parInfo.setFontContext(fontContext);
        // processText returns null for rotated glyphs, so a later word-wrap break is never joined
        // into those spans.
        lastTextStyleId = processText(text, fontContext, textStream);
        break;

      case 2: // line break
        processLineBreak2((LineBreakChunk) ch, alignment);
        // After a line break the next text cannot join the last span, and counting of list indents
        // restarts for the new line.
        lastTextStyleId = null;
        bulletListIndentCount = 0;
        break;

      case 3: // bullet
        // Writes the list item number as given, e.g. value 3 gives <li value=3>.
        int value = ((BulletChunk) ch).getValue();
        finishTag();
        elementStream.writeASCII("<li value=");
        elementStream.writeIntAsString(value);
        elementStream.write('>');
        break;

      case 4: // list
        int listType = ((ListChunk) ch).getListType();
        finishTag();
        // A closing chunk writes </ul> or </ol> and lowers the list level; an opening one raises
        // it.
        if (!((ListChunk) ch).isBeginningTag()) {
          writeClosingListTag(listType, elementStream);
          isBulletList = false;
          bulletListLevel--;
        } else {
          isBulletList = true;
          // Centered (2) and right (3) lists keep isBulletList false, so their text still gets <p>
          // tags and the list tag gets no inline alignment.
          if (alignment == 2 || alignment == 3) {
            isBulletList = false;
          }
          writeOpeningListTag(listType, alignment, elementStream);
          bulletListLevel++;
        }
        lastTextStyleId = null;
        break;

      case 5: // indent or tab
        // Tabs become fixed-width spans in textStream; non-tab indents may open list markup, see
        // processIndent.
        IndentChunk ich = (IndentChunk) ch;
        int indendWidth = ich.getWidth();
        processIndent(indendWidth, textStream, ich.isTab());
        break;

      case 6: // image
        processImageChunk((ImageChunk) ch);
        break;

      default:
    }
  }

  /**
   * List types 0 to 2 close a <ul>; every other type closes an <ol>.
   */
  private void writeClosingListTag(int listType, MemoryStream mainStream) {
    mainStream.write('<');
    mainStream.write('/');
    switch (listType) {
      case 0:
      case 1:
      case 2:
        mainStream.writeASCII("ul>");
        break;

      default:
        mainStream.writeASCII("ol>");
    }
  }

  /**
   * Types 0, 1 and 2 are disc, square and circle bullets; 5 is decimal, 6 and 7 upper and lower
   * roman, 8 and 9 upper and lower letters; any other type gives a plain <ul>.
   */
  private void writeOpeningListTag(int listType, int alignment, MemoryStream mainStream) {
    mainStream.write('<');
    switch (listType) {
      case 0:
        mainStream.writeASCII("ul type=disc");
        break;
      case 1:
        mainStream.writeASCII("ul type=square");
        break;
      case 2:
        mainStream.writeASCII("ul type=circle");
        break;
      case 5:
        mainStream.writeASCII("ol type=1");
        break;
      case 6:
        mainStream.writeASCII("ol type=I");
        break;
      case 7:
        mainStream.writeASCII("ol type=i");
        break;
      case 8:
        mainStream.writeASCII("ol type=A");
        break;
      case 9:
        mainStream.writeASCII("ol type=a");
        break;

      default:
        mainStream.writeASCII("ul");
    }

    if (isBulletList) {
      mainStream.writeASCII(" class=\"hclip\"");
      writeAlign(alignment, mainStream);
      mainStream.write('>');
    } else {
      mainStream.writeASCII(" class=\"hclip\">");
    }
  }

  /**
   * alignment indexes ALIGNMENTS, e.g. 4 writes style="text-align:justify; word-wrap:break-word".
   */
  private void writeAlign(int alignment, MemoryStream mainStream) {

    mainStream.writeASCII(" style=\"");
    mainStream.writeASCII("text-align:");
    mainStream.writeASCII(ALIGNMENTS[alignment]);
    mainStream.writeASCII("; word-wrap:break-word");
    mainStream.writeASCII("\"");
  }


  @Override
  public void endCell() {
    // Flushes the cell's last paragraph into the table stream before the table closes the cell.
    finishParagraph(false);
    table.finishCell();
  }

  @Override
  public void endRow() {
    table.finishRow();
  }

  @Override
  public void endTable() {
    // finishTable runs first so the column container receives the completed table.
    table.finishTable();
    getCurrentReportContainer().getColumnContainer().getCurrentSingleColumnContainer().endTable(table);
  }

  @Override
  public void startCell(int row, int col, int width, int height, CellAdornment cellAdornment, Adornment adornment, Insets padding, int maxRowheight, int rowHeight, String classNameTable, String tooltip) {
    table.beginCell(row, col, width, height, cellAdornment, adornment, padding, maxRowheight, rowHeight, classNameTable, tooltip);
  }

  @Override
  public void startRow() {
    table.beginRow();
  }

  @Override
  public void startTable(int posX, int posY, int[] pixelWidths, int[] pixelHeights, Adornment adornment, String classNameTable, String tooltip) {
    // The table is placed higher by the adornment's top border size, so the top border lies above
    // posY.
    int adjustedPosY = posY - adornment.getTopBorderSize();
    getCurrentReportContainer().getColumnContainer().getCurrentSingleColumnContainer().startTable(posX, adjustedPosY, pixelWidths, pixelHeights, adornment, classNameTable, tooltip);
  }

  public void writeStartTable(int posX, int posY, int[] pixelWidths, int[] pixelHeights,
          Adornment adornment, String classNameTable, String tooltip) {
    // The loc div is written to the stream in use before the switch below; after it, elementStream
    // is the stream the table hands out, so frames and text of the cells go into the table.
    ElPosition p = new ElPosition(posX, posY, new ElementSize(0, 0, 0, 0, 0, 0, 0, false));
    String name = getSelector(p);

    elementStream.writeASCII("<div class=\"" + LOCATION + " " + name + "\">");
    // Each table gets a fresh buffer.
    MemoryStream myStream = new MemoryStream();
    table = new HtmlTable(this, myStream, pixelWidths, pixelHeights, adornment, true, classNameTable, tooltip, 0);

    setElementStream(table.getTableStream());
  }

  @Override
  public Graphics2D createGraphics(int posX, int posY, int width, int height, Adornment adornment, String imageKey, String mapName) {
    // This layout offers no drawing surface and always returns null.
    return null;
  }

  @Override
  public byte[] drawImage(Image image, byte[] imageData, String imageKey, Rectangle bounds, Rectangle clip, Adornment adornment, String id, String url, String mapName) {
    // mapName is passed where the tooltip goes, so it becomes the title of the frame and, in
    // drawImageData, of the image.
    startPositionsFrame(bounds.x, bounds.y + currentReportContainer.getSectionShiftY(), bounds.width, bounds.height, false,
            adornment, 0, elementStream, false, false, mapName, false, false);
    if (url != null) {
      startURL(url, elementStream);
    }
    // The clip's offset from the bounds and its size are turned into pixels by integer division by
    // 15, e.g. clip.x 300 with bounds.x 150 gives a shift of 10 pixels; the image is drawn at the
    // clip size.
    byte[] rv = drawImageData(image, imageData, (clip.x - bounds.x) / 15, (clip.y - bounds.y) / 15, clip.width / 15, clip.height / 15, id, mapName, imageKey);
    finishPositionsFrame();
    if (url != null) {
      finishURL(elementStream);
    }
    return rv;

  }

  private byte[] drawImageData(Image image, byte[] imageData, int shiftLeft, int shiftTop, int width, int height, String id, String mapName, String imageKey) {
    // The source comes from the writer by image key; src, alt and title are attribute-encoded, and
    // width and height are written in pixels.
    String url = writer.getImageSource(imageKey, image);
    elementStream.writeASCII("<img src=\"");
    elementStream.writeUTF8(encodeAttributeValue(url));
    elementStream.writeASCII("\" width=\"");
    elementStream.writeIntAsString(width);
    elementStream.write(HtmlUtils.PXL);
    elementStream.writeASCII("\" height=\"");
    elementStream.writeIntAsString(height);
    elementStream.write(HtmlUtils.PXL);
    elementStream.write('"');
    if (shiftLeft != 0 || shiftTop != 0) {
      elementStream.writeASCII(" style=\"");
      if (shiftLeft != 0) {
        HtmlStyleWriter.writeIntegerStyleAttribute("margin-left", shiftLeft, true, elementStream, true);
      }
      if (shiftTop != 0) {
        HtmlStyleWriter.writeIntegerStyleAttribute("margin-top", shiftTop, true, elementStream, true);
      }
      elementStream.write('"');
    }
    elementStream.writeASCII(" align=\"top\"");
    // A null id gives an empty alt attribute; imageData is returned unchanged.
    if (id == null) {
      id = "";
    }
    elementStream.writeASCII(" alt=\"");
    elementStream.writeUTF8(encodeAttributeValue(id));
    elementStream.write('"');
    if (mapName != null) {
      addTooltipAttribute(mapName, elementStream);
    }
    elementStream.write('/');
    elementStream.write('>');
    return imageData;
  }

  String getAdornmentStyleID(Adornment adornment) {
    return styleCollector.getAdornmentStyleID(adornment);
  }

  void writeAdornmentStyleTable(MemoryStream stream) {
    styleCollector.writeAdornmentStyleTable(stream);
  }

  void writePositionsStyleTable(MemoryStream stream) {
    styleCollector.writePositionsStyleTable(stream);
  }

  /**
   * static styles, like text style
   */
  void writeGeneralStyles(MemoryStream mainStream) {

    // two decimal places
    int precision = 2;

    // @page
    mainStream.writeASCII("@page {");
    HtmlDocumentWriter.makeNewLine(mainStream);

    // properties
    float width = writer.getPageWidth() / 566.92914f; // Twip2CM
    // Page size goes from twips to centimetres at 566.92914 twips per cm (1440 per inch over
    // 2.54), e.g. 11906 twips gives 21.00cm.
    float height = writer.getPageHeight() / 566.92914f; // Twip2CM
    mainStream.writeASCII("size: ");
    mainStream.writeDoubleAsString(width, precision, true);
    mainStream.writeASCII("cm ");
    mainStream.writeDoubleAsString(height, precision, true);
    mainStream.writeASCII("cm;");
    mainStream.writeASCII(" margin: 0;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    //box-model for all elements is border-box
    mainStream.writeASCII("body { box-sizing: border-box; -moz-box-sizing: border-box; }");
    HtmlDocumentWriter.makeNewLine(mainStream);


    // @body
    mainStream.writeASCII("body {");
    // Page margins become body padding in pixels (15 twips each) for the screen and in centimetres
    // for print, while the body margin itself is forced to 0.
    HtmlDocumentWriter.makeNewLine(mainStream);

    // margin
    writeMarginValue("left", writer.getLeftMargin(), 15f, mainStream);
    writeMarginValue("top", writer.getTopMargin(), 15f, mainStream);
    writeMarginValue("right", writer.getRightMargin(), 15f, mainStream);
    writeMarginValue("bottom", writer.getBottomMargin(), 15f, mainStream);
    HtmlDocumentWriter.makeNewLine(mainStream);

    // size (needed if there are absolute positioned elements)
    mainStream.writeASCII("margin: 0 !important;");//!important is needed for table content
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("width: ");
    // Width is the page width in pixels, e.g. 11906 / 15 rounds to 794px.
    mainStream.writeIntAsString(Math.round(writer.getPageWidth() / 15f));
    mainStream.writeASCII("px;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("height: ");
    // Screen height uses the writer's max page height, while the print block below uses the page
    // height.
    mainStream.writeIntAsString(Math.round(writer.getMaxPageHeight() / 15f));
    mainStream.writeASCII("px;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    // @body for print
    mainStream.writeASCII("@media print {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("body {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    // margin

    writeMarginValue("left", writer.getLeftMargin(), 566.92914f, mainStream);
    writeMarginValue("top", writer.getTopMargin(), 566.92914f, mainStream);
    writeMarginValue("right", writer.getRightMargin(), 566.92914f, mainStream);
    writeMarginValue("bottom", writer.getBottomMargin(), 566.92914f, mainStream);
    HtmlDocumentWriter.makeNewLine(mainStream);

    // size (needed if there are absolute positioned elements)

    mainStream.writeASCII("width: ");
    mainStream.writeDoubleAsString(writer.getPageWidth() / 566.92914f, precision, true);
    mainStream.writeASCII("cm;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("height: ");
    mainStream.writeDoubleAsString(writer.getPageHeight() / 566.92914f, precision, true);
    mainStream.writeASCII("cm;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    HtmlDocumentWriter.makeNewLine(mainStream);

    // end 'body', print
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    // text style
    mainStream.writeASCII("p {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("margin: 0px;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("padding: 0px;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("word-wrap:break-word");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    // table style
    mainStream.writeASCII("table {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("line-height: 1;");
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    // clr style
    mainStream.write('.');
    mainStream.writeASCII("clear {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("clear: both;");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    // additional styles for rotated text
    if (rot270) {
      writeRotationStyles(270, mainStream, false);
      writeRotationStyles(270, styleCollector.getIEStyleStream(), true);
    }

    if (rot180) {
      writeRotationStyles(180, mainStream, false);
      writeRotationStyles(180, styleCollector.getIEStyleStream(), true);
    }

    if (rot90) {
      writeRotationStyles(90, mainStream, false);
      writeRotationStyles(90, styleCollector.getIEStyleStream(), true);
    }


    // 'HCLIP' style is needed for oversized text.
    mainStream.write('.');
    mainStream.writeASCII("hclip {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("word-break:break-word;overflow:hidden;");
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    // 'OFH' style - overflow hidden
    mainStream.write('.');
    // Used by startPositionsFrame for frames that clip or pad.
    mainStream.writeASCII(OVERFLOW_HIDDEN_SELECTOR + " {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("overflow:hidden;");
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);

    // 'OH' style - overflow hidden
    mainStream.write('.');
    // Same rule as ofh under a second class name.
    mainStream.writeASCII("oh {");
    HtmlDocumentWriter.makeNewLine(mainStream);
    mainStream.writeASCII("overflow:hidden;");
    mainStream.write('}');
    HtmlDocumentWriter.makeNewLine(mainStream);
  }

  void writeMainSectionPropStyles(MemoryStream stream) {
    styleCollector.writeMainSectionPropStyles(stream);
  }

  void writeParagraphPropertyTable(MemoryStream stream) {
    styleCollector.writeParagraphPropertyTable(stream);
  }

  void writeTextPropertyTable(MemoryStream stream) {
    styleCollector.writeTextPropertyTable(stream);
  }

  MemoryStream getContentStream() {
    return contentStream;
  }

  private void processLineBreak2(LineBreakChunk lineBreak, int alignment) {
    // A word-wrap break inside an element puts back the text lost at the wrap (wordWrapDiff); any
    // other break ends or starts a paragraph.
    if (lineBreak.isWordWrapLineBreak() && !isNewElement) {
      FontContext diffFontContext = lineBreak.getWordWrapDiffFontContext();
      String wordWrapDiff = lineBreak.getWordWrapDiff();
      if (wordWrapDiff.length() != 0) {
        String styleID = styleCollector.getTextStyleId(diffFontContext);
        // With the same style as the last span and nothing written after it, the diff is inserted
        // just before that span's closing tag, e.g. <span class="t1">foo</span> plus a blank
        // becomes <span class="t1">foo </span>.
        if (styleID.equals(lastTextStyleId) && canAppendNextText) { // if style is for both lines the same, and no opening of xml-tag was between two lines, append lastLine with new Line
          tmp.reset();
          // Glyph orientations 1 and 2 rotate the glyphs by -90 and 90 degrees. A lone blank is
          // written as &nbsp; there so it keeps its width.
          if (" ".equals(wordWrapDiff) && (currentGlyphOrientation == 2 || currentGlyphOrientation == 1)) {
            tmp.writeASCII("&nbsp;");
          } else {
            tmp.writeUTF8(wordWrapDiff);
          }

          textStream.insertBytes(textStream.size() - "</span>".length(), tmp);
        } else {
          // Otherwise the diff becomes a new span, and its style is the one the next diff is
          // compared with.
          processText2(wordWrapDiff, styleID, textStream, null);
          lastTextStyleId = styleID;
        }
      }
    } else {
      // A first line keeps its first-line indent and writes a <br> directly unless the chunk is
      // only a line break; a later line finishes the buffered paragraph, ending it with <br> when
      // the chunk is more than a line break and the box already had a break.
      int firstLineIntend = 0;
      if (lineBreak.isFirstLine()) {
        firstLineIntend = lineBreak.getFirstLineIndent();
        if (!lineBreak.isOnlyLineBreak()) {
          elementStream.writeASCII("<br>"); //fix for dummy <p>
        }
      } else {
        boolean writeBr = false;
        if (!lineBreak.isOnlyLineBreak()) {
          if (!isNewElement) {
            writeBr = true;
          }
        }
        finishParagraph(writeBr);
      }
      // The break's indents, line spacing and alignment become the properties of the next
      // paragraph; the first-line indent is 0 except on a first line.
      parInfo.setParagraphProperties(lineBreak, firstLineIntend, alignment);
      isNewElement = false;
    }
  }

  private void finishParagraph(boolean closeWithLineBreak) {
    // Does nothing until a line break has set paragraph properties; then writes <p> with the
    // paragraph class and the style of the largest font, e.g. <p class="pp1 t2">, unless inside a
    // bullet list.
    if (parInfo.isInitialized()) {
      ppClassId = styleCollector.getParagraphPropertiesClassId(parInfo);
      String styleID = parInfo.fontContext != null ? styleCollector.getTextStyleId(parInfo.fontContext) : null;

      if (!isBulletList) {
        elementStream.writeASCII("<p");
        if (ppClassId != null || styleID != null) {
          elementStream.writeASCII(" class=\"");
          if (ppClassId != null) {
            elementStream.writeASCII(ppClassId);
          }
          if (styleID != null) {
            if (ppClassId != null) {
              elementStream.write(' '); // stlye classes devides by space
            }
            elementStream.writeASCII(styleID);
          }
          elementStream.write('"');
        }
        elementStream.write('>');
      }
      // An empty paragraph is written as &nbsp;.
      if (textStream.size() == 0) {
        elementStream.writeASCII("&nbsp;");
      } else {
        textStream.writeTo(elementStream);
        textStream.reset();
      }
      if (!isBulletList) {
        elementStream.writeASCII("</p>");
      }
      // if we must force a line break at the end, it has do be done here.
      if (closeWithLineBreak) {
        elementStream.writeASCII("<br>");
      }
      ppClassId = null;
      // The properties are kept in lastParInfo for finishTag, and parInfo is cleared so the next
      // paragraph starts unset.
      lastParInfo.setProperties(parInfo);
      parInfo.clear();
    }
  }

  String getTextStyleId(FontContext ctx) {
    return styleCollector.getTextStyleId(ctx);
  }

  /**
   * if style is not yet known it must be created
   */
  private String processText(String text, FontContext fontContext, MemoryStream stream) {
    // we found a text and its font context,
    // now we have to find a style for this font
    String fontContextStyleId = styleCollector.getTextStyleId(fontContext);
    // Orientation 4 writes one plain span and 3 adds the 180-degree class; 1 and 2 rotate each
    // character by -90 or 90 degrees via processInclinedText. Only orientation 4 returns the style
    // id. Any other value leaves the angle at 0, which getRotationSelector rejects with
    // IllegalArgumentException.
    int rotationDegree = 0;
    switch (currentGlyphOrientation) {
      case 4:
        processText2(text, fontContextStyleId, stream, fontContext);
        return fontContextStyleId;
      case 1:
        rotationDegree = -90;
        break;
      case 2:
        rotationDegree = 90;
        break;
      case 3:
        String rotationSelector180 = getRotationSelector(180);
        processText2(text, fontContextStyleId + " " + rotationSelector180, stream, fontContext);
        return null;
    }
    processInclinedText(text, fontContextStyleId, rotationDegree, fontContext, stream);
    return null;
  }

  private FontContext processLogicalFont(FontContext fontContext) {
    // With a mapping for the lower-cased font name, the context is rebuilt with a Java font of the
    // mapped name, keeping style, point and twip size, color and ccStyle; otherwise it is returned
    // unchanged.
    String mappedLogicalFontName = HtmlFontMapper.getMappingFontName(fontContext.getFontLayout().getName().toLowerCase());
    if (mappedLogicalFontName != null) {
      FontLayout fontLayout = fontContext.getFontLayout();
      Font fontJava = new Font(mappedLogicalFontName, fontLayout.getStyle(), fontLayout.getSizePoints());
      FontLayout fontLayoutMapped = new JavaFontLayout(fontJava, mappedLogicalFontName, fontLayout.getSizeTwips());
      fontContext = new FontContext(fontLayoutMapped, fontContext.getColor(), fontContext.getCcStyle());
    }
    return fontContext;
  }

  private void processText2(String text, String styleID, MemoryStream stream, FontContext originalFontContext) {
    processText(text, 0, text.length(), styleID, stream, originalFontContext);
  }

  private void processText(String text, int start, int end, String styleID, MemoryStream stream, FontContext originalFontContext) {
    // we need a flag if last character was a blank
    boolean lastCharWasBlank = false;
    // now we have to ensure that evenry blank will be displayed
    boolean wroteNbspForThisBLank = false;

    // An empty text writes nothing and forbids joining, since there is no span to insert into.
    int textLength = text.length();
    if (textLength == 0) {
      canAppendNextText = false;
      return;
    }

    // start must lie inside the text and end may be at most its length, otherwise
    // IllegalArgumentException; start >= end is only logged and skipped.
    if (start < 0 || start >= text.length()) {
      throw new IllegalArgumentException("start position:" + start + "; text length:" + textLength);
    }
    if (end < 0 || end > text.length()) {
      throw new IllegalArgumentException("end position:" + end + "; text length:" + textLength);
    }
    if (start >= end) {
      BaseUtils.error("invalid start- or end position: " + start + ' ' + end);
      return;
    }

    // Only a font named exactly Wingdings has its characters looked up in HtmlWingdings.
    boolean isTextWingding = false;
    if (originalFontContext != null) {
      String fontName = originalFontContext.getFontLayout().getName();
      if (fontName.equals("Wingdings")) {
        isTextWingding = true;
      }
    }
    //write '<span class> and text:
    stream.writeASCII("<span class=\"");
    stream.writeASCII(styleID);
    stream.write('"');
    stream.write('>');
    // Blanks are deferred. A single blank between words is written as a plain space. From the
    // second blank in a row, every blank becomes &nbsp;, including the deferred first one. For
    // example, "a␣␣␣b" gives "a&nbsp;&nbsp;&nbsp;b", and "a␣b" gives "a b".
    for (int i = start; i < end; i++) {
      char currentChar = text.charAt(i);
      if (currentChar == ' ') {
        if (lastCharWasBlank) {
          if (!wroteNbspForThisBLank) {
            writeNBSP(stream);
            wroteNbspForThisBLank = true;
          }
          writeNBSP(stream);
        } else {
          lastCharWasBlank = true;
        }
      } else {
        if (lastCharWasBlank && !wroteNbspForThisBLank) {
          stream.write(32);
        }
        lastCharWasBlank = false;
        wroteNbspForThisBLank = false;
        switch (currentChar) {
          // &, < and > are written as the numeric references &#38;, &#60; and &#62;; all other
          // characters are written as UTF-8.
          case '&':
            stream.write('&');
            stream.write('#');
            stream.write('3');
            stream.write('8');
            stream.write(';');
            break;
          case '<':
            stream.write('&');
            stream.write('#');
            stream.write('6');
            stream.write('0');
            stream.write(';');
            break;
          case '>':
            stream.write('&');
            stream.write('#');
            stream.write('6');
            stream.write('2');
            stream.write(';');
            break;
          default:
            if (isTextWingding) {
              String wingding = HtmlWingdings.getUnicode(new Integer(currentChar));
              if (wingding != null) {
                stream.writeASCII(wingding);
              } else {
                stream.writeCharUtf8(currentChar);
              }
            } else {
              stream.writeCharUtf8(currentChar);
            }
            break;
        }
      }
    }
    // last character was space
    if (lastCharWasBlank && !wroteNbspForThisBLank) {
      stream.write(32);
    }
    //we need a '</span>' at the end
    stream.writeASCII("</span>");
    // The span is now the last thing in the stream, which lets processLineBreak2 insert a wrap
    // diff into it.
    canAppendNextText = true;
  }

  private void writeNBSP(MemoryStream stream) {
    stream.write('&');
    stream.write('n');
    stream.write('b');
    stream.write('s');
    stream.write('p');
    stream.write(';');
  }

  /**
   * display as TABs, or bullets etc
   *
   * @param indentWidthTw if the Chunk is first on line - paragraph indent else TAB width
   * @param stream        the current stream to use to write
   */
  private void processIndent(int indentWidthTw, MemoryStream stream, boolean setTabTrue) {
    // Tabs become an empty inline-block span of the width in pixels. A non-tab indent does nothing
    // while bulletListLevel exceeds the indents counted on this line; otherwise an even count
    // opens <ul> in elementStream and raises the level, an odd count opens an unmarked <li>.
    // Example from level 0: first indent <ul> (level 1, count 1), second <li> (count 2), third
    // <ul> (level 2).
    if (setTabTrue) {
      stream.writeASCII("<span style=\"display:inline-block;width:");
      stream.writeIntAsString(HtmlUtils.twipsToPixel(indentWidthTw));
      stream.writeASCII("px;\"></span>");
      HtmlDocumentWriter.makeNewLine(stream);
    } else if (bulletListLevel > bulletListIndentCount) {
      return; //nothing to do
    } else {
      if (bulletListIndentCount % 2 == 0) { // wrap first IndentChunk in html
        elementStream.writeASCII("<ul>");
        bulletListLevel++;
      } else {
        elementStream.writeASCII("<li style=\"list-style-type: none\">");
      }
      bulletListIndentCount++;
    }
  }

  @Override
  public void startGroup(int level, String previousGroupValue, String headerValue) {
    // Adds a node to the writer's group tree under the current page id and queues a GroupProperty
    // with the returned id; nothing is written here.
    String previousPartId = writer.getPageIdForGroupTree();
    String id = writer.getGroupTree().addNode(level, previousPartId, previousGroupValue, headerValue);
    GroupProperty groupProperty = new GroupProperty(id, level);
    this.groupController.addDelayedGroupProperty(groupProperty, false);
  }

  @Override
  public void endGroup() throws IllegalStateException {
    // An active part is taken off, closed by the column container and given a style when it asks
    // for a selector; a parent whose height must be set explicitly takes the child's bottom as its
    // y2.
    GroupPart inactiveGroupPart = this.groupController.takeCurrentGroupPart();
    if (inactiveGroupPart != null) {
      HtmlDocumentWriter.trace("End group part", inactiveGroupPart.getPartId());
      currentReportContainer.getColumnContainer().endGroup(inactiveGroupPart);
      if (inactiveGroupPart.isWriteSelector()) {
        styleCollector.addGroupStyle(inactiveGroupPart);
      }
      GroupPart parentPart = groupController.getCurrentGroupPart();
      if (parentPart != null) {
        if (parentPart.isHeightMustBeSetExplicitly()) {
          int posY2 = inactiveGroupPart.getPosY2();
          parentPart.setY2(posY2);
        }
      }
    } else {
      // Without an active part, the last queued property is dropped; with neither, the call fails
      // with IllegalStateException.
      GroupProperty lastGroupProperty = this.groupController.takeLastDelayedGroupProperty();
      if (lastGroupProperty == null) {
        throw new IllegalStateException("attempt to close not exisiting group");
      }
    }
  }

  public void setElementStream(MemoryStream element) {
    this.elementStream = element;
  }

  /**
   * Maps the border styles and the shadow of the adornment for the given rotation.
   */
  static Adornment getAdornmentBeforeRotation(Adornment adornment, int rotation) {
    // The shadow start value is 1 when the adornment has a shadow and 0 otherwise; line width,
    // colors and rounding are copied unchanged.
    int leftStyle = 0;
    int topStyle = 0;
    int rightStyle = 0;
    int bottomStyle = 0;
    int lineWidth = adornment.getLineWidth();
    int borderColor = adornment.getBorderColor();
    int backColor = adornment.getBackColor();
    int shadowStyle = adornment.isShadow() ? 1 : 0;
    int roundingWidth = adornment.getRoundingWidth();
    int roundingHeight = adornment.getRoundingHeight();
    int roundingPosition = adornment.getRoundingPosition();

    // At 90 degrees the side styles stay; at 180 left takes bottom, bottom right, right top and
    // top left; at 270 left takes right, bottom top, right left and top bottom.
    switch (rotation) {
      case 90:
        leftStyle = adornment.getLeftStyle();
        bottomStyle = adornment.getBottomStyle();
        rightStyle = adornment.getRightStyle();
        topStyle = adornment.getTopStyle();
        // Shadow directions 1 to 4 step on by one per 90 degrees, e.g. 1 becomes 2 at 90, 3 at 180
        // and 4 at 270; 0 stays 0.
        switch (shadowStyle) {
          case 1:
            shadowStyle = 2;
            break;
          case 2:
            shadowStyle = 3;
            break;
          case 3:
            shadowStyle = 4;
            break;
          case 4:
            shadowStyle = 1;
            break;
          default:
        }
        break;
      case 180:
        leftStyle = adornment.getBottomStyle();
        bottomStyle = adornment.getRightStyle();
        rightStyle = adornment.getTopStyle();
        topStyle = adornment.getLeftStyle();
        switch (shadowStyle) {
          case 1:
            shadowStyle = 3;
            break;
          case 2:
            shadowStyle = 4;
            break;
          case 3:
            shadowStyle = 1;
            break;
          case 4:
            shadowStyle = 2;
            break;
          default:
        }
        break;
      case 270:
        leftStyle = adornment.getRightStyle();
        bottomStyle = adornment.getTopStyle();
        rightStyle = adornment.getLeftStyle();
        topStyle = adornment.getBottomStyle();
        switch (shadowStyle) {
          case 1:
            shadowStyle = 4;
            break;
          case 2:
            shadowStyle = 1;
            break;
          case 3:
            shadowStyle = 2;
            break;
          case 4:
            shadowStyle = 3;
            break;
          default:
        }
        break;
      // Any other angle is logged when warnings are on, and the adornment is returned unchanged.
      default:
        if (BaseUtils.isWarning()) {
          BaseUtils.warning("rotation on " + rotation + " degrees is not implemented");
        }
        return adornment;
    }
    return new Adornment(
            leftStyle, bottomStyle, rightStyle, topStyle,
            lineWidth, borderColor, backColor, shadowStyle,
            roundingWidth, roundingHeight, roundingPosition);
  }

  /**
   * calculates border width shift of element position needed to display the element with border in box-sizing: border-box;
   *
   * @return border width in Twip
   */
  static int getBorderWidth(int lineWidth, int lineStyle) {
    // Styles 1, 3 and 4 take the line width, at least 15 twips; style 2 takes three times that,
    // e.g. width 10 gives 3 * 15 = 45; every other style, including 0, has no border.
    switch (lineStyle) {
      case 1:
      case 3:
      case 4:
        return lineWidth < 15 ? 15 : lineWidth;
      case 2: // double line
        return 3 * (lineWidth < 15 ? 15 : lineWidth);

      default:
        return 0;
    }
  }

  MemoryStream getIEStyleTable() {
    return styleCollector.getIEStyleStream();
  }

  /**
   * display an image chunk
   *
   * @param imageChunk the image chunk
   */
  private void processImageChunk(ImageChunk imageChunk) {
    // Draws the chunk's image inline at its own size with no shift, an empty alt, no title and a
    // null image key.
    byte[] imageData = null;
    int shiftLeft = 0;
    int shiftTop = 0;
    String imageID = null;
    String href = null;
    drawImageData(imageChunk.getImage(), imageData, shiftLeft, shiftTop, imageChunk.getWidth(), imageChunk.getHeight(), imageID, href, null);
  }

  String getSelector(ElPosition pos) {
    return styleCollector.getSelector(pos);
  }

  private String getRotationSelector(int rotation) {
    // Returns the class for a rotation and records that its rules must be written; -90 shares the
    // 270 class, and 0 or any other angle throws IllegalArgumentException.
    switch (rotation) {
      case 0:
        throw new IllegalArgumentException("invalid rotation degree: " + rotation);
      case -90:
      case 270:
        rot270 = true;
        return "rot270";
      case 90:
        rot90 = true;
        return "rot90";
      case 180:
        rot180 = true;
        return "rot180";
      default:
        throw new IllegalArgumentException("invalid rotation degree: " + rotation);
    }
  }

  void writeStartingDivsWithLocationAndSize(String locClass, String sizeClass, String adornClass, String rotClass, MemoryStream stream, String tooltip) {
    writeStartingLocationDiv(LOCATION, locClass, stream);
    writeStartingElemDiv(sizeClass, adornClass, rotClass, stream, tooltip);
  }

  /**
   * Writes the starting of a div element with the "loc" class and the given positionsClass
   *
   * @param stream the stream to write to
   */
  private void writeStartingLocationDiv(String locClass, String positionsClass, MemoryStream stream) {
    // Writes a form such as <div class="loc p3">, or a bare <div> when both classes are null.
    stream.writeASCII("<div");
    if (locClass != null || positionsClass != null) {
      stream.writeASCII(" class=\"");
      if (locClass != null) {
        stream.writeASCII(locClass);
      }
      if (positionsClass != null) {
        if (locClass != null) {
          stream.write(' ');
        }
        stream.writeASCII(positionsClass);
      }
      stream.write('"');
    }
    stream.write('>');
    HtmlDocumentWriter.makeNewLine(stream);
  }

  /**
   * Writes the starting of the element div with the given sizeClass, adornClass and rotClass combined.
   * sizeClass, adornClass and rotClass must be the class names previously created
   *
   * @param sizeClass   Class name for width and height
   * @param adornClass  Class name for adornment style
   * @param rotClass    may be null if there is no rotation
   * @param stream      the stream to write to
   * @param tooltipText Tooltip text
   */
  private void writeStartingElemDiv(String sizeClass, String adornClass, String rotClass, MemoryStream stream, String tooltipText) {
    // The size class is always written; null or empty adornment and rotation classes are left out.
    stream.writeASCII("<div class=\"");
    stream.writeASCII(sizeClass);
    if (adornClass != null && adornClass.length() != 0) {
      stream.write(' ');
      stream.writeASCII(adornClass);
    }
    if (rotClass != null && rotClass.length() != 0) {
      stream.write(' ');
      stream.writeASCII(rotClass);
    }
    stream.write('"');
    addTooltipAttribute(tooltipText, stream);
    stream.write('>');
    HtmlDocumentWriter.makeNewLine(stream);
  }

  /**
   * One report level with its section shift, column container and parent link. The column
   * container is made lazily as a single-column container starting at prevSectionBottomPos and is
   * replaced when a multi-column region starts.
   */
  public static class ReportContainerHtml extends AbstractContainerHtml {
    private int sectionShiftY;
    private String tooltip;
    private ColumnContainerHtml columnContainer;
    private ReportContainerHtml parent; // null for root-Report
    private HtmlStyledLayout layout;
    /**
     * Start position the column container reported after the last section; a multi-column region
     * started later begins there.
     */
    private int nextLayoutStartPos;
    private int prevSectionBottomPos;

    /**
     * Makes a container without a parent, as for the root report.
     */
    ReportContainerHtml(HtmlStyledLayout layout, int posX, int posY, int width, int commitHeight, int color, Adornment adornment, MemoryStream mainStream, String tooltip) {
      this(layout, posX, posY, width, commitHeight, color, adornment, mainStream, tooltip, null);
    }

    public ReportContainerHtml(HtmlStyledLayout layout, int posX, int posY, int width, int commitHeight, int color, Adornment adornment, MemoryStream mainStream, String tooltip, ReportContainerHtml parent) {
      super(posX, posY, width, commitHeight, color, adornment, mainStream);
      this.tooltip = tooltip;
      this.parent = parent;
      this.layout = layout;
    }

    /**
     * closes a section, this means it adds a closing div tag.
     */
    public void endSection() {
      columnContainer.getCurrentSingleColumnContainer().endSection();
    }

    /**
     * initialize section relative to top of previous section
     */
    public void addSection(int posX, int posY, int width, int height, int backColor, boolean maximizeLayout) {
      ColumnContainerHtml columnLayout = getColumnContainer();
      columnLayout.startSection(posX, posY, width, height, backColor, maximizeLayout);
      nextLayoutStartPos = columnLayout.getNextStartPos();
    }

    @Override
    void start(HtmlStyledLayout layout,int level) {
      // The frame's two divs stay open until the subreport's content is closed.
      if (parent != null) {
        layout.startPositionsFrame(getX(), getY(), getWidth(), getMinHeight(), true, getAdornment(), 0,
                getMainStream(), false, false, tooltip, false, false);
      }
    }

    /**
     * set the shift value for current report
     *
     * @param sectionShiftY the shift value
     */
    public void setSectionShiftY(int sectionShiftY) {
      HtmlDocumentWriter.trace("ReportContainerHtml", "getSectionShiftY: " + sectionShiftY);
      this.sectionShiftY = sectionShiftY;
    }


    private int getSectionShiftY() {
      return sectionShiftY;
    }

    /**
     * Gets the column layout, a single column layout is created if none is set.
     */
    public ColumnContainerHtml getColumnContainer() {
      // A null container, at first or after a multi-column region ended, is created here as a
      // single-column one at the previous section's bottom.
      if (columnContainer == null) {
        columnContainer = new SingleColumnContainerHtml(layout, getPrevSectionBottomPos(), getMainStream());
      }

      return columnContainer;
    }

    private void setColumnLayout(ColumnContainerHtml columnLayout) {
      // The old container is finished before the new one takes over, so its markup is complete
      // first.
      if (columnContainer != null) {
        columnContainer.finish();
      }
      columnContainer = columnLayout;
    }

    public int getPrevSectionBottomPos() {
      return prevSectionBottomPos;
    }

    public void setPrevSectionBottomPos(int prevSectionBottomPos) {
      this.prevSectionBottomPos = prevSectionBottomPos;
    }

    @Nullable public ReportContainerHtml getParent() {
      return parent;
    }

    private void startMulticolumnRegion(int[] spaceWidths) {
      setColumnLayout(new MultiColumnContainerHtml(spaceWidths, nextLayoutStartPos, layout, getMainStream()));
    }

    public void endMultiSectionRegion() {
      // After finishing, columnContainer is null, so the next getColumnContainer call creates a
      // fresh single-column container; outside a multi-column region the call throws
      // IllegalStateException.
      if (columnContainer instanceof MultiColumnContainerHtml) {
        ((MultiColumnContainerHtml) columnContainer).finish();
        columnContainer = null;
      } else {
        throw new IllegalStateException("invalid multicolumn page layout");
      }
    }

    void close() {
      // The root report writes nothing on close; a subreport finishes its content and closes its
      // underlaid region.
      if (parent!=null) {
        getColumnContainer().getCurrentSingleColumnContainer().finishSubreport();
        getColumnContainer().closeUnderlayedRegion();
      }
    }
  }

  /**
   * A section div whose width, minimum height and background color are turned into one
   * SectionProps selector by the style collector.
   */
  public static class SectionHtml extends AbstractContainerHtml {

    private boolean isTopPosition;

    private boolean isNotTheFirstSection;

    public SectionHtml(int posX, int posY, int width, int minHeight, int bgColorValue, Adornment adornment, MemoryStream mainStream, boolean isNotTheFirstSection) {
      super(posX, posY, width, minHeight, bgColorValue, adornment, mainStream);
      this.isNotTheFirstSection=isNotTheFirstSection;
      // isTopPosition is set only for a section at 0,0.
      if (posX==0&&posY==0){
        isTopPosition=true;
      }
    }

    @Override
    public void start(HtmlStyledLayout layout,int level) {
      SectionProps p = new SectionProps(getWidth(), getMinHeight(), getBGColorValue());
      String sectionPropSelector = layout.styleCollector.getSelector(p);
      MemoryStream mainStream = getMainStream();
      mainStream.writeASCII("<div class=\"");
      mainStream.writeASCII(SEC);
      mainStream.write(' ');
      mainStream.writeASCII(sectionPropSelector);
      mainStream.write('"');
      // Nested levels, level other than 0, get the section's x as a left margin in pixels.
      if (level!=0) {
        int margin = HtmlUtils.twipsToPixel(getX());
        mainStream.writeASCII(" style=\"");
        HtmlStyleWriter.writeIntegerStyleAttribute("margin-left", margin, true, mainStream, false);
        mainStream.write('"');
      }
      // With the watermark flag set, a section at 0,0 that is not the first is placed absolutely
      // at the top left.
      if (IS_DEVELOPER_EDITION){
        if (isTopPosition&&isNotTheFirstSection){
          mainStream.writeASCII(" style=\"position:absolute;top:0;left:0\"");
        }
      }
      mainStream.write('>');
      HtmlDocumentWriter.makeNewLine(mainStream);
    }
  }

  /**
   * Geometry, color, adornment and output stream shared by containers; the constructor is private,
   * so only the classes nested here can extend it.
   */
  private abstract static class AbstractContainerHtml {

    private int x; //marginLeft
    private int y; //marginTop
    private int width;
    private int minHeight;
    private int bgColorValue;
    private Adornment adornment;
    private MemoryStream mainStream;
    static final boolean CONTAINER_CAN_GROW = true;
    static final int CONTAINER_ROTATION = 0;

    private AbstractContainerHtml(int x, int y, int commitWidth, int commitHeight, int bgColorValue, Adornment adornment, MemoryStream mainStream) {
      this.x = x;
      this.y = y;
      this.width = commitWidth;
      this.minHeight = commitHeight;
      this.bgColorValue = bgColorValue;
      this.adornment = adornment;
      this.mainStream = mainStream;
    }

    abstract void start(HtmlStyledLayout layout,int level);

    /**
     * Writes a clearing div and closes the section div on the given stream.
     */
    public void closeSection(MemoryStream mainStream) {
      // The clear div, styled clear:both in writeGeneralStyles, lets the section enclose floated
      // content before it closes.
      mainStream.writeASCII("<div class=\"clear\"></div>");
      HtmlDocumentWriter.makeNewLine(mainStream);
      mainStream.writeASCII("</div>");
      HtmlDocumentWriter.makeNewLine(mainStream);
    }

    public MemoryStream getMainStream() {
      return mainStream;
    }

    public int getX() {
      return x;
    }
    public int getY() {
      return y;
    }

    int getWidth() {
      return width;
    }

    public int getMinHeight() {
      return minHeight;
    }

    Adornment getAdornment() {
      return adornment;
    }

    int getBGColorValue() {
      return bgColorValue;
    }
  }

  private void writeRotationStyles(int rotation, MemoryStream stream, boolean ieStyle) {
    // The selector is looked up again only for its name, as the rotation flag is already set; the
    // IE stream gets the IE8 variant of the rules.
    String selector = getRotationSelector(rotation);
    stream.write('.');
    stream.writeASCII(selector);
    stream.write('{');
    HtmlDocumentWriter.makeNewLine(stream);
    if (ieStyle) {
      HtmlStyleWriter.writeRotationStylesIE8(rotation, stream);
    } else {
      HtmlStyleWriter.writeRotationStyles(rotation, stream);
    }
    stream.write('}');
    HtmlDocumentWriter.makeNewLine(stream);
  }

  void startURL(String url, MemoryStream stream) {
    // Opens a link in a new window without underline and sets isTextBoxUrl; a null url writes
    // nothing and leaves the flag as it was.
    if (url != null) {
      isTextBoxUrl = true;
      stream.writeASCII("<a");
      stream.writeASCII(" href=\"");
      stream.writeUTF8(encodeAttributeValue(url));
      stream.write('"');
      stream.writeASCII(" target=\"_blank\"");
      stream.writeASCII(" style=\"text-decoration:none\"");
      stream.write('>');
    }
  }

  void addTooltipAttribute(String tooltipText, MemoryStream stream) {
    // A null tooltip writes no attribute.
    if (tooltipText != null) {
      stream.writeASCII(" title=\"");
      stream.writeUTF8(encodeAttributeValue(tooltipText));
      stream.write('"');
    }
  }

  /**
   * Encodes the characters with a special meaning in a quoted HTML attribute value.
   */
  private static String encodeAttributeValue(String value) {
    if (value == null) {
      return "";
    }
    // null gives an empty string; e.g. a "b" & c becomes a &quot;b&quot; &amp; c.
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  void finishURL(MemoryStream stream) {
    // Writes </a> without checking isTextBoxUrl, then clears the flag.
    stream.writeASCII("</a>");
    isTextBoxUrl = false;
  }

  private void writeMarginValue(String selector, int margin, float scale, MemoryStream stream) {

    /* 1 Twip = (2.54)/1440 cm = 1/566.93 cm
     * must convert by cm to see on print-preview the same size.
     */
    float Twip2CM = 566.92914f;

    // Margins are written as padding, since the body margin is forced to 0 in writeGeneralStyles.
    stream.writeASCII("padding");
    if (selector != null) {
      stream.write('-');
      stream.writeASCII(selector);
    }
    stream.write(':');
    stream.write(' ');
    // The cm scale gives two decimals with cm; other scales are rounded, with px for 15, pt for 20
    // and no unit otherwise. Example: a 1440-twip margin gives 96px on screen and 2.54cm in print.
    if (scale == Twip2CM) {
      stream.writeDoubleAsString(margin / scale, 2, true);  // print cm
      stream.writeASCII("cm");
    } else {
      stream.writeIntAsString(Math.round(margin / scale));
      if (scale == 15f) {
        stream.writeASCII("px");
      } else if (scale == 20f) {
        stream.writeASCII("pt");
      }
    }
    stream.write(';');
    HtmlDocumentWriter.makeNewLine(stream);
  }


  String getHeightClass(int height) {
    return styleCollector.getHeightStyleID(height);
  }

  public String getCellAdornmentStyleID(CellAdornment adornment) {
    return styleCollector.getCellAdornmentStyleID(adornment);
  }

  /**
   * Writes all styles used by this layout.
   */
  public void writeStyles(MemoryStream str) {
    // General rules come first, then each table of collected classes; all of them need
    // styleCollector, so startPage must have run.
    writeGeneralStyles(str);

    //section style
    writeMainSectionPropStyles(str);
    //adornment style
    styleCollector.writeAdornmentStyleTable(str);
    //cell adornment style
    styleCollector.writeCellAdornmentStyleTable(str);
    //location style
    styleCollector.writePositionsStyleTable(str);
    //element size style
    styleCollector.writeElemSizeStyleTable(str);
    //paragraph properties style
    styleCollector.writeParagraphPropertyTable(str);
    //text style
    styleCollector.writeTextPropertyTable(str);
    //row height style
    styleCollector.writeRowHeightStyleTable(str);
    //glyphs styles
    styleCollector.writeGlyphProperties(str);
    //group properties
    styleCollector.writeGroupProperties(str);
  }

  CssStyleCollector getStyleCollector() {
    return styleCollector;
  }

  @Override
  public void startMulticolumnRegion(int[] spaceWidths, boolean startNewPage) {
    currentReportContainer.startMulticolumnRegion(spaceWidths);
  }

  @Override
  public void endMulticolumnRegion() {
    currentReportContainer.endMultiSectionRegion();
  }

  void refresh() {
    // Sets the previous section's bottom back to 0, so a column container created afterwards
    // starts at the top.
    if(currentReportContainer != null) {
      currentReportContainer.setPrevSectionBottomPos(0);
    }
  }

  /**
   * Collects a paragraph's indents, line spacing, alignment and largest font for finishParagraph;
   * it counts as set only after setParagraphProperties.
   */
  public static class ParagraphInfo {
    private int leftIntend;
    private int rightIntend;
    private int lineSpacingAbsolute;
    private double lineSpacingRelative;
    private int firstLineIndent;
    private int alignment;

    private FontContext fontContext;
    private int fontHeight;
    private boolean initialized;
    private boolean setNoBreak;

    private void setParagraphProperties(LineBreakChunk lineBreak, int firstLineIntend, int alignment) {
      setParagraphProperties(lineBreak.getLeftIndent(), lineBreak.getRightIndent(),
              lineBreak.getLineSpacingAbsolute(), lineBreak.getLineSpacingRelative(), firstLineIntend, alignment, lineBreak.isLastLine());
    }

    public void setParagraphProperties(int leftIntend, int rightIntend, int lineSpacingAbsolute, double lineSpacingRelative, int firstLineIndent, int alignment, boolean isLastLine) {
      this.leftIntend = leftIntend;
      this.rightIntend = rightIntend;
      this.lineSpacingAbsolute = lineSpacingAbsolute;
      this.lineSpacingRelative = lineSpacingRelative;
      this.firstLineIndent = firstLineIndent;
      this.alignment = alignment;
      // A last line is stored as setNoBreak.
      setNoBreak = isLastLine;
      initialized = true;
    }

    void setFontContext(FontContext fontContext) {
      // Keeps the font with the largest line height (ascent + descent + leading), the first one on
      // a tie, with its ccStyle set to 0; null is ignored.
      if (fontContext != null) {
        int height = getFontHeight(fontContext);
        if (this.fontContext == null || this.fontHeight < height) {
          this.fontContext = getPlainFontContext(fontContext);
          this.fontHeight = height;
        }
      }
    }

    FontContext getPlainFontContext(FontContext fc) {
      if (fc.getCcStyle() != 0) {
        fc = new FontContext(fc.getFontLayout(), fc.getColor(), 0);
      }
      return fc;
    }

    private int getFontHeight(FontContext fontContext) {
      FontLayout fontLayout = fontContext.getFontLayout();
      return fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
    }

    public int getLineSpacingAbsolute() {
      return lineSpacingAbsolute;
    }

    public double getLineSpacingRelative() {
      return lineSpacingRelative;
    }

    public int getLeftIntend() {
      return leftIntend;
    }

    public int getRightIntend() {
      return rightIntend;
    }

    public int getFirstLineIntend() {
      return firstLineIndent;
    }

    public int getAlignment() {
      return alignment;
    }

    /**
     * Only the set flag and the font are reset; the numbers stay until the next
     * setParagraphProperties.
     */
    void clear() {
      initialized = false;
      fontContext = null;
    }

    private boolean isInitialized() {
      return initialized;
    }

    public boolean isSetNoBreak() {
      return setNoBreak;
    }

    void setProperties(ParagraphInfo info) {
      // Copies the numbers and marks this info as set; the font is not copied.
      setParagraphProperties(info.leftIntend, info.rightIntend, info.lineSpacingAbsolute, info.lineSpacingRelative, info.firstLineIndent, info.alignment, info.setNoBreak);
    }
  }

  @Override
  public void drawHtml(String html, FontContext font, int offset) {
    // if html-text contains logical fonts, replace them be mapped text
    html = HtmlFontMapper.replaceLogicalFontsInHtmlFormula(html);

    // The HTML is written as given inside a clipping div; a nonzero offset pulls it up by offset /
    // 15 pixels, e.g. 45 twips gives margin-top:-3px.
    elementStream.writeASCII("<div class=\"hclip\"");
    if (offset != 0) {
      elementStream.writeASCII(" style=\"margin-top:-");
      elementStream.writeIntAsString(offset / 15);
      elementStream.writeASCII("px;\"");
    }
    elementStream.write('>');
    elementStream.writeUTF8(html);
    elementStream.writeASCII("</div>");
  }

  void closeExternalContainer() {
    if (IS_DEVELOPER_EDITION){
      contentStream.writeASCII("</div>");
    }
  }

  void resetLayoutNotEmptyFlag() {
    setLayoutNotEmpty(false);
  }

  @Override
  public void drawBox(int posX, int posY, int width, int height, Adornment adornment, String link, String tooltip, boolean nodoRounding) throws ReportException {
    // Unless nodoRounding is set, rounding larger than the box is clamped to the box size, e.g. a
    // rounding width of 500 on a 300-twip box becomes 300.
    if (!nodoRounding) {
      boolean modified = false;
      int rw = adornment.getRoundingWidth();
      int rh = adornment.getRoundingHeight();
      if (rw != 0 && rw > width) {
        rw = width;
        modified = true;
      }
      if (rh != 0 && rh > height) {
        rh = height;
        modified = true;
      }
      if (modified) {
        adornment = adornment.createAdornmentwithModifiedRounding(rw, rh);
      }
    }
    // The box keeps its borders inside its size and is closed at once, with the link anchor
    // wrapped around it.
    startExtBox(posX, posY, width, height, false, adornment, 0, link, tooltip, false, false, false);
    finishPositionsFrame();
  }

  private void processInclinedText(String text, String styleID, int angle, FontContext originalFontContext, MemoryStream stream) {
    // Each character gets its own span with the text style, rotation class and glyph box class.
    FontLayout fontLayout = originalFontContext.getFontLayout();
    int lineHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
    int glyphWidthTwips = lineHeight;
    int glyphHeightTwips = (int) (lineHeight * 0.9);

    if (textBoxIsRotated90or270) {
      glyphWidthTwips = glyphHeightTwips;
      glyphHeightTwips = lineHeight;
    }

    // The glyph box is one line height wide and 90 percent of it high, swapped in a box rotated by
    // 90 or 270 degrees; e.g. a 300-twip line gives width 300 and height 270, or 270 and 300.
    String glyphStyle = styleCollector.getGlyphStyle(glyphHeightTwips, glyphWidthTwips);
    String classSelectors = styleID + ' ' + getRotationSelector(angle) + ' ' + glyphStyle;
    for (int i = 0; i < text.length(); i++) {
      processText(text, i, i + 1, classSelectors, stream, originalFontContext);
    }
  }

  private void finishTag() {
    // Pending text is flushed before list or bullet markup; without properties from a line break
    // the last paragraph's properties are reused, so the text still becomes a paragraph.
    if (textStream.size() != 0) {
      if (!parInfo.isInitialized()) {
        parInfo.setProperties(lastParInfo);
      }
      finishParagraph(false);
    }
  }

  @Override
  public void startSignature(int posX, int posY, int width, int height, Adornment adornment, CertificateInfo certificateInfo) throws ReportException {
    // Signatures and form fields are rejected with a ReportException.
    throw new ReportException("Feature not supported for this format", 0);
  }

  @Override
  public void endSignature() throws ReportException {
    throw new ReportException("Feature not supported for this format", 0);
  }

  @Override
  public void drawFormField(int posX, int posY, int width, int height, Adornment adornment, int ofType, String[] options, FontContext fontContext, String fieldName) throws ReportException {
    throw new ReportException("Feature not supported for this format", 0);
  }

  @Override
  public void drawSorting(int x, int y, int width, int height, Adornment adornment, String url, String tooltip, boolean drilldown, boolean directionUp) throws ReportException {
    // The arrow image has the box size in pixels (integer division by 15), the adornment's fore
    // color and the direction from drilldown and directionUp, and is embedded as a data URL; if
    // image creation fails, the stack trace is printed and nothing is written.
    int widthPixel = width / 15;
    int heightPixel = height / 15;
    byte[] dataURL;
    try {
      dataURL = ImageUtils.getDataURL(ImageUtils.getArrow(widthPixel, heightPixel, RDC.toJavaColor(adornment.getForeColor()), drilldown, directionUp));
    } catch (IOException e) {
      BaseUtils.printStackTrace(e);
      return;
    }
    startPositionsFrame(x, y + currentReportContainer.getSectionShiftY(), width, height, false, adornment, 0, elementStream, false, false, tooltip, false, false);
    startURL(url, elementStream);
    //insert image
    elementStream.writeASCII("<img src=\"");
    //append the image as data URL
    elementStream.write(dataURL);
    elementStream.writeASCII("\" width=\"");
    elementStream.writeIntAsString(widthPixel);
    elementStream.write(HtmlUtils.PXL);
    elementStream.writeASCII("\" height=\"");
    elementStream.writeIntAsString(heightPixel);
    elementStream.write(HtmlUtils.PXL);
    elementStream.write('"');
    elementStream.write('/');
    elementStream.write('>');

    finishPositionsFrame();
    finishURL(elementStream);
  }

  @Override
  public void removeGraphics(Graphics2D g2, Exception ex) {
    // not used by HTML
  }

  public ReportContainerHtml getCurrentReportContainer(){
    return currentReportContainer;
  }

  public boolean isLayoutNotEmpty() {
    return layoutNotEmpty;
  }

  public void setLayoutNotEmpty(boolean layoutNotEmpty) {
    this.layoutNotEmpty = layoutNotEmpty;
  }

  void startTextBoxInCell(int posX, int posY, int width, int height, Adornment adornment, int rotation, int glyphOrientation, String url, String tooltip) {
    // Same orientation default and list reset as startTextBox, but without a wrapping frame or the
    // 90/270 flag; the frame is padded and clipped like a text box, and its top edge is not moved
    // up by its border.
    if (glyphOrientation == 0) {
      glyphOrientation = 4; // no glyph rotation
    }
    bulletListLevel = 0;
    currentGlyphOrientation = glyphOrientation;
    startExtBox(posX, posY, width, height, false, adornment, rotation, url, tooltip, true,false, true);
  }

  int getMaxContantHeight() {
    return maxContentHeightTwips;
  }

  void calculateContentHeight() {
    // From now on top-level containers are stacked below the earlier pages.
    accumulatePageHeight = true;
  }

  void updateSumOfPreviousPageHeights() {
    sumOfPreviousPageHeights = maxContentHeightTwips;
  }

  public void writeDelayedGroupHeaders(MemoryStream mainStream, boolean inRow) {
    groupController.writeDelayedGroupHeaders(mainStream, inRow);
  }

  void resetContainers() {
    // The appender and the previous section bottom are reset only when a column container exists;
    // the main group offset is reset in any case, so the next top-level group part sets it anew.
    if (currentReportContainer.columnContainer != null) {
      currentReportContainer.columnContainer.setAppender(null);
      currentReportContainer.prevSectionBottomPos = 0;
    }
    offsetOfMainGroup = -1;
  }

  public boolean isWritingeGroupMarksAfterPageBreakAllowed() {
    return writingGroupMarksAfterPageBreakAllowed;
  }

  void setWriteGroupMarksAfterPageBreakAllowed(boolean writingGroupMarksAfterPageBreakAllowed) {
    this.writingGroupMarksAfterPageBreakAllowed = writingGroupMarksAfterPageBreakAllowed;
  }

  public void setGroupSizeAndPosition(int y, int width, int y2) {
    GroupPart groupPart = groupController.getCurrentGroupPart();
    if (groupPart != null) {
      // The first call for a part (posY -1) sets its y. A first child either gives an unpositioned
      // parent the same y or, when below it, records the distance on both, e.g. parent at 1000 and
      // child at 1400 give 400.
      if (groupPart.getPosY() == -1) {
        groupPart.setPosY(y);
        GroupPart parentGroupPart = groupPart.getParentPart();
        if (parentGroupPart != null) {
          GroupPart lastGroupChild = parentGroupPart.getLastChildPart();
          if (lastGroupChild == null) {
            int parentGroupOldY = parentGroupPart.getPosY();
            if (parentGroupOldY == -1) {
              parentGroupPart.setPosY(y);
            } else {
              int childDistance = y - parentGroupOldY;
              if (childDistance > 0) {
                groupPart.setDistance(childDistance);
                parentGroupPart.setChildDistance(childDistance);
              }
            }
          } else { //it is the second child of the same parent
            // A later child of the same parent takes the distance recorded by the first child.
            int distance = parentGroupPart.getChilddistance();
            groupPart.setDistance(distance);
          }
          parentGroupPart.setLastChildPart(groupPart);
        } else { //only main group must be shifted down
          // The first top-level part sets offsetOfMainGroup to its own y, and every top-level part
          // uses it as its distance.
          if (offsetOfMainGroup == -1) {
            offsetOfMainGroup = groupPart.getPosY();
          }
          groupPart.setDistance(offsetOfMainGroup);
        }
      }
      // y2 is updated on every call, and the width only when the part asks for it.
      groupPart.setY2(y2);
      if (groupPart.isWidthMustBeSetExplicitly()) {
        groupPart.setWidth(width);
      }
    }
  }

  /**
   * Allows writing the group marks again after a page break, so that the group headers are repeated.
   */
  @Override
  public void repeatGroupHeaders() {
    setWriteGroupMarksAfterPageBreakAllowed(true);
  }

  public void handleGroupBreak(MemoryStream workStream, boolean inRow, boolean isHorizontalLayout) {
    // The style collector is passed only when inRow is true, null otherwise.
    groupController.closeOpenedGroupsAndSaveThemAsDelayed(workStream, inRow ? styleCollector : null, isHorizontalLayout);
  }

  public int getSectionShiftRelativeGroup(int shiftValue) {
    GroupPart currentGroupPart = groupController.getCurrentGroupPart();
    // Makes a shift relative to the current positioned group part: with a last child it subtracts
    // the child's bottom and adds the child distance, e.g. 2000 - 1800 + 100 = 300; without one it
    // subtracts the part's y. Otherwise the value is returned unchanged.
    if (currentGroupPart != null && currentGroupPart.getPosY() != -1) {
      GroupPart lastChildPart = currentGroupPart.getLastChildPart();
      if (lastChildPart != null) {
        shiftValue = shiftValue - lastChildPart.getPosY2() + currentGroupPart.getChilddistance();
      } else {
        int parentY = currentGroupPart.getPosY();
        shiftValue = shiftValue - parentY;
      }
    }

    return shiftValue;
  }

  public void startPage() {
    // The first page creates the style collector and later pages refresh its tables; every frame
    // drawn needs it to exist.
    if (styleCollector == null) {
      styleCollector = CssStyleCollector.getCssStyleClass();
    } else {
      styleCollector.refreshTables();
    }
  }
}
