/*
 * Turns the report's laid-out elements into a flow of document commands by grouping text, images,
 * graphics and lists into line buffers keyed by baseline. The layout framework calls beginBand,
 * then adds elements and layout chunks, then calls flushBand. flushBand writes the buffered lines
 * in baseline order to the shared CommandList and fills the gaps between them with empty lines.
 * While buffering is on, chunks go straight to the output, and endBuffering then moves each table
 * from that stretch into a line of its own. Subreport bands are stacked through offsetX and
 * offsetY and stay in the line list until a band outside a subreport is flushed.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.GroupContainer;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.ReportServerSetup;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextLayouter;
import com.inet.report.TextLayoutState;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesHelper;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.LayoutRenderer;

import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.Position;

/**
 * A controller layer for laying out the document contents.
 */
class ContentLayoutController extends Layer {

  /**
   * Supplies the default border info for inline graphics; it is also handed to the text layouter
   * and scanned for sections when the controller is built.
   */
  private final DocumentRenderController context;
  /**
   * Lays out each element's text; addElement compares the output size before and after writeText
   * to see what was appended.
   */
  private final TextLayouter layoutEngine;
  /**
   * Command list shared with later stages; setOutput must assign it before any band starts.
   */
  private CommandList output;
  /**
   * Pending lines, kept sorted by ascending baseline (getOffset) so that findOffsetIndex can
   * binary-search them.
   */
  private final ArrayList<LineBuffer> lines = new ArrayList<LineBuffer>();
  /**
   * Output size when the band began; truncateOutput cuts back to it, and endBuffering only looks
   * for tables at or after it.
   */
  private int outputStart;
  /**
   * Horizontal bounds of the element being written, used to compute alignX when a line break
   * arrives.
   */
  private int elementLeft, elementRight;
  /**
   * alignX and alignment choose the ElementGroup that the following text chunks join; lineOffset
   * is the baseline of the last flushed line, relative to the current band.
   */
  private int alignX, alignment, lineOffset;
  /**
   * Height of the previously spaced line; addSpacing sizes blank lines from it and uses 240 while
   * it is not positive.
   */
  private int defaultHeight;
  private AbstractFontLayout defaultFont;
  /**
   * Location of the current subreport; offsetY also grows with each flushed subreport band, so the
   * subreport's bands stack.
   */
  private int offsetX, offsetY;
  private boolean inSubreport;
  /**
   * True between beginBuffering and endBuffering; chunks and images then go directly to the output
   * instead of into lines.
   */
  private boolean buffering;
  /**
   * Open line that collects a list; while it is set, every chunk and line break goes to it until
   * the outermost list ends.
   */
  private LineBuffer currentLine;
  /**
   * Number of list beginnings minus list ends seen in currentLine.
   */
  private int nestingDepth;
  /**
   * The color passed on to draw text layouts, -1 if none.
   */
  private int borderColor;
  /**
   * defaultBackColor applies outside subreports and backColor inside them; subreportBackColor is
   * the fallback for subreport sections that have no color of their own.
   */
  private int defaultBackColor, subreportBackColor, backColor;
  /**
   * Value kept by saveBackColor for restoreBackColor; it is only meaningful while backColorSaved
   * is true.
   */
  private int savedBackColor;
  private boolean backColorSaved;

  /**
   * Every section, including those of subreports, is prepared before any layout begins.
   */
  ContentLayoutController(DocumentRenderController context) {
    this.context = context;
    layoutEngine = TextLayouter.createWithState(context, new TextLayoutState(false, false));
    prepareSections(context);
  }

  /**
   * Runs prepareSection on each section of the container, in order.
   */
  private static void prepareSections(GroupContainer container) {
    ArrayList<Section> sections = container.getSections();
    int length = sections.size();
    for (int i = 0; i < length; ++i) {
      prepareSection(sections.get(i));
    }
  }

  /**
   * Clears text rotation and glyph orientation, both the values and their formulas, on every text
   * element of the section. It recurses into elements of type 39, which are handled as Subreports,
   * so nested reports are flattened the same way.
   */
  private static void prepareSection(Section section) {
    int count = section.getReportElementsCount();
    for (int i = 0; i < count; ++i) {
      Element element = section.getReportElement(i);
      if (element instanceof TextProperties) {
        TextProperties textProps = (TextProperties)element;
        textProps.setTextRotation(0);
        textProps.setTextRotationFormula(null);
        textProps.setGlyphOrientation(0);
        textProps.setGlyphOrientationFormula(null);
      }
      // the sections of subreports are prepared as well
      switch (element.getType()) {
        case 39: {
          Subreport subreport = (Subreport)element;
          prepareSections(ReportServerSetup.getEngineContext(subreport.getEngine()));
          break;
        }
        default:
          break;
      }
    }
  }

  @Override
  void setOutput(@Nonnull CommandList output) {
    this.output = output;
  }

  @Override
  void onLayoutStart() {
    // nothing to do
  }

  @Override
  void onRowStart(ListCheckpoint checkpoint) {
    // nothing to do
  }

  @Override
  void onRowEnd(ListCheckpoint checkpoint) {
    // nothing to do
  }

  @Override
  void onSpacing(int x, int y, int height) {
    // nothing to do
  }

  @Override
  void onFlush() {
    // nothing to do
  }

  @Override
  void truncateOutput() {
    // Drops every command added since the current band began.
    output.truncate(outputStart);
  }

  @Override
  void onLayoutEnd() {
    // nothing to do
  }

  @Override
  void beginBand(com.inet.report.renderer.base.Band band, int bandHeight) {
    outputStart = output.size();
    int bg = band.getSection().getBackColor();
    // Outside a subreport the section's color becomes the default; inside one, the subreport's
    // color is used when the section reports -1.
    if (!inSubreport) {
      defaultBackColor = bg;
    } else {
      // without an own back color the back color of the subreport is used
      if (bg == -1) {
        backColor = subreportBackColor;
      } else {
        backColor = bg;
      }
    }
  }

  @Override
  void endBand(com.inet.report.renderer.base.Band band, int bandHeight, int spaceBelow) {
    // nothing to do
  }

  @Override
  void flushBand(com.inet.report.renderer.base.Band band, int bandHeight) {
    // An open list line has to be finished before its offset and height can be used.
    if (currentLine != null) {
      currentLine.finishLine();
      currentLine = null;
    }
    // Subreport bands are not written yet: raising offsetY places the next band below this one,
    // and their lines stay in the list.
    if (inSubreport) {
      offsetY += bandHeight;
    } else {
      // Lines are written from top to bottom. Each line gets spacing from the previous baseline
      // down to its top, then its loose elements, then each group's moveTo followed by that
      // group's items, then a line break.
      for (int i = 0; i < lines.size(); ++i) {
        LineBuffer content = lines.get(i);
        int height = content.getHeight();
        addSpacing(content.getY() - lineOffset, height, content.getFont());
        content.flushTo(output);
        for (ElementGroup group: content.getGroups()) {
          output.add(group);
          ArrayList<LayoutElementItem> items = group.getItems();
          output.addAll(items);
        }
        output.add(LineBreakCommand.lineBreak);
        lineOffset = content.getOffset();
      }
      // Makes lineOffset relative to the next band; for example, a last baseline of 900 in a band
      // of height 1000 gives -100, so a following line whose top is at 140 gets 240 of spacing.
      lineOffset -= bandHeight;
      lines.clear();
    }
  }

  /**
   * Defines the line spacing on the page as needed for a section.
   *
   * @param top
   *          The spacing above the new line.
   * @param height
   *          The line height; it becomes the default height for the next spacing.
   * @param font
   *          The font to use to lay out the spacing.
   */
  private void addSpacing(int top, int height, AbstractFontLayout font) {
    if (defaultHeight <= 0) {
      defaultHeight = 240;
    }
    int min = Math.min(height, defaultHeight);
    // The font is the given one, else the previous default, else a SansSerifLayout whose line
    // height equals min(height, defaultHeight).
    if (font == null) {
      if (defaultFont != null) {
        font = defaultFont;
      } else {
        font = new SansSerifLayout(min);
      }
    }
    int lineHeight = font.getAscent() + font.getDescent() + font.getLeading();
    // A previous default font with a smaller line height replaces the chosen one, so blank lines
    // use the tighter height.
    if (defaultFont != null) {
      int defaultHeight = defaultFont.getAscent() + defaultFont.getDescent() + defaultFont.getLeading();
      if (defaultHeight < lineHeight) {
        lineHeight = defaultHeight;
        font = defaultFont;
      }
    }
    // Emits one empty text line per lineHeight while more than half a line remains; with top 600
    // and lineHeight 240 it writes two lines (at 600 and 360) and stops at 120.
    while (top > lineHeight / 2) {
      output.add(new LayoutElementItem(new TextChunk("", new TextStyle(font, 0, 0)), 0, 0, 0, -1));
      output.add(LineBreakCommand.lineBreak);
      top -= lineHeight;
    }
    // This line's height and font become the defaults for the next spacing call.
    defaultHeight = height;
    defaultFont = font;
  }

  @Override
  void beginBuffering() {
    buffering = true;
  }

  @Override
  void endBuffering() {
    buffering = false;
    // Any back color saved for the buffered content is put back first.
    restoreBackColor();

    // move each buffered table into a line of its own
    int pos = output.lastIndexOfType(StartTable.class);
    while (pos >= outputStart) {
      StartTable start = (StartTable)output.get(pos);
      int top = start.getY();
      int[] rows = start.getRowHeights();
      int height = 0;
      for (int val: rows) {
        height += val;
      }
      LineBuffer line = createLine(top + height, height);
      start.setY(0);
      for (int i = pos; i < output.size(); ++i) {
        line.addElement(output.get(i));
      }
      // Removing the moved commands makes the next search find only earlier tables.
      output.truncate(pos);

      pos = output.lastIndexOfType(StartTable.class);
    }
  }

  @Override
  void onLineElement(int x, int y, int width, int height, AbstractLineElement element, boolean visible) {
    // nothing to do
  }

  @Override
  void onTextLine(
      @Nonnull com.inet.report.renderer.base.TextLine textLine,
      int x,
      int y,
      int width,
      int height,
      @Nonnull AbstractLineElement element)
          throws ReportException {
    // nothing to do
  }

  @Override
  void onLine(int x, int y, int width, int height, @Nonnull Line element, boolean visible) {
    // nothing to do
  }

  @Override
  void beginSubreport(Subreport subreport) {
    // This subreport's chunks are shifted by its location.
    offsetX = subreport.getX();
    offsetY = subreport.getY();
    inSubreport = true;
    subreportBackColor = RendererUtils.getBackColor(subreport);
    // 0xFFFFFFFF equals -1 as an int, the no-color value, so a subreport without its own color
    // inherits the main default.
    if (subreportBackColor == 0xFFFFFFFF) {
      subreportBackColor = defaultBackColor;
    }
  }

  @Override
  void resetSubreport(int numberOfCopies) {
    // Returns to main-report coordinates and colors, as endSubreport does.
    offsetX = 0;
    offsetY = 0;
    inSubreport = false;
  }

  @Override
  void endSubreport() {
    offsetX = 0;
    offsetY = 0;
    inSubreport = false;
  }

  @Override
  int addElement(com.inet.report.renderer.base.ElementState<? extends Element> elementState, int paragraphIndent, ElementOp startOp)
      throws ReportException {
    // close a possibly open list line first
    if (currentLine != null) {
      currentLine.finishLine();
      currentLine = null;
    }
    // The start op comes before the element's commands, and an EndCellCommand closes it
    // afterwards.
    if (startOp != null) {
      output.add(startOp);
    }
    Element element = elementState.getElement();
    int height = layoutEngine.layoutElement(element, paragraphIndent, true);
    // A height of 0 or less means nothing was laid out, so no text is written.
    if (height > 0) {
      int override = RendererUtils.getBackColor((BorderProperties)element);
      // -1 if none is set
      if (override == -1) {
        // Without an element color, the start op's context color is tried. Only when that is also
        // -1 does the text get the current back color; otherwise borderColor is set to -1.
        override = startOp != null ? startOp.getContext().getBackColor() : -1;
        borderColor = override == -1 ? currentBackColor() : -1;
      } else {
        borderColor = override;
      }
      elementLeft = element.getX();
      elementRight = elementLeft + element.getWidth();
      int startPos = output.size();
      layoutEngine.writeText(element);

      // check whether an element has been placed as a single command
      GraphicsDrawCommand gcmd = null;
      // Exactly one new command that is a graphics command means the element was drawn as a
      // picture, so it is moved into a line.
      if (startPos == output.size() - 1) {
        DocumentKindProvider cmd = output.get(startPos);
        if (cmd instanceof GraphicsDrawCommand) {
          gcmd = (GraphicsDrawCommand)cmd;
        }
      }
      if (gcmd != null) {
        // a single graphics command is placed inline into a line
        placeInline(gcmd, element, height);
      }
      // Reset so that chunks added outside an element carry no color.
      borderColor = -1;
    }
    if (startOp != null) {
      output.add(EndCellCommand.endCell);
    }
    return height;
  }

  @Override
  void placeInline(@Nonnull GraphicsDrawCommand graphicsCommand, @Nonnull Element element, int height) {
    // Expects graphicsCommand to be the last output entry. The command gets coordinates relative
    // to the top of the line found at the element's y (height 240), along with the element's
    // rotation and default border. It is then moved from the output into that line.
    Adornment borderInfo = context.createDefaultBorderInfo((BorderProperties)element);
    int rotation = (element instanceof TextProperties) ? TextPropertiesHelper.getTextRotationValue((TextProperties)element) : 0;
    LineBuffer line = findOrCreateLine(element.getY(), 240);
    graphicsCommand.update(
        element.getX() + offsetX,
        element.getY() + offsetY - line.getY(),
        element.getWidth(),
        height,
        borderInfo,
        rotation,
        null,
        null);
    output.remove(output.size() - 1);
    line.addElement(graphicsCommand);
  }

  @Override
  int addElement(com.inet.report.renderer.base.ElementItem elementItem, int paragraphIndent, ElementOp startOp) throws ReportException {
    // Delegates to the ElementState variant by casting the item.
    return addElement((com.inet.report.renderer.base.ElementState)elementItem, paragraphIndent, startOp);
  }

  @Override
  void addLayoutElement(@Nonnull LayoutChunk layoutElement, int x, int y, int align) {
    if (buffering) {
      // In buffering mode, chunks go into the output in order with absolute coordinates.
      output.add(new LayoutElementItem(layoutElement, x + offsetX, y + offsetY, align, borderColor));
    } else {
      switch (layoutElement.getType()) {
        case 1: // text line
          if (currentLine != null) {
            currentLine.addElement(new LayoutElementItem(layoutElement, x + offsetX, y + offsetY, align, borderColor));
          } else {
            // A text chunk outside a list joins the line that matches its baseline and font
            // height, and the line grows to its tallest font. Within the line, the chunk goes into
            // the group at the alignX set by the last line break.
            TextChunk text = (TextChunk)layoutElement;
            AbstractFontLayout font = text.getFontMetrics();
            int height = font.getAscent() + font.getDescent() + font.getLeading();
            LineBuffer line = findOrCreateLine(y, height);
            line.updateFont(height, font);
            ElementGroup group = line.getOrCreateGroup(alignX, alignment);
            LayoutElementItem element = new LayoutElementItem(text, x + offsetX, y + offsetY, align, borderColor);
            group.addItem(element);
          }
          return;

        case 2: // line break
          if (currentLine != null) {
            currentLine.addElement(LineBreakCommand.lineBreak);
          } else {
            // Alignments 0, 1 and 4 anchor at the element's left edge, 2 at its center and 3 at
            // its right edge; for example, left 100, right 500, offsetX 0 and align 2 give alignX
            // 300.
            alignment = align;
            switch (align) {
              case 0:
              case 1:
              case 4:
                alignX = elementLeft + offsetX;
                break;
              case 2:
                alignX = (elementLeft + elementRight) / 2 + offsetX;
                break;
              case 3:
                alignX = elementRight + offsetX;
                break;
            }
          }
          return;

        default:
          // Chunks of other types that arrive outside a list are dropped.
          if (currentLine == null) {
            // only the start of a list opens a new buffer for the list
            if (layoutElement.getType() != 4) {
              return;
            }
            // The list line's height is y capped at defaultHeight (240 if unset); a y of 0 or less
            // makes LineBuffer throw.
            int h = Math.min(y, defaultHeight <= 0 ? 240 : defaultHeight);
            currentLine = createLine(y, h);
            ElementGroup group = new ElementGroup(x + offsetX, align);
            currentLine.addElement(group);
          }
          // pass to list buffer + keep track of list nesting
          currentLine.addElement(new LayoutElementItem(layoutElement, x + offsetX, y + offsetY, align, borderColor));
          // Each beginning list chunk raises the depth and every other list chunk lowers it; at 0
          // the line is finished and released.
          if (layoutElement.getType() == 4) {
            ListChunk listElement = (ListChunk)layoutElement;
            if (listElement.isBeginning()) {
              ++nestingDepth;
            } else {
              --nestingDepth;
              if (nestingDepth == 0) {
                currentLine.finishLine();
                currentLine = null;
              }
            }
          }
      }
    }
  }

  @Override
  void addImage(
      Image image,
      byte[] imageData,
      String contentType,
      Rectangle objectBounds,
      Rectangle imageBounds,
      Adornment border,
      String href,
      String bookmark) {
    DrawImageCommand imageCmd =
        new DrawImageCommand(image, imageData, contentType, imageBounds, imageBounds, border, href, bookmark);
    if (buffering) {
      output.add(imageCmd);
    } else {
      // Outside buffering, the image goes into a line whose baseline is 240 below the image's top.
      // Its bounds are shifted by the subreport offset and made relative to the line's top.
      LineBuffer line = findOrCreateLine(imageBounds.y + 240, 240);
      imageBounds.x += offsetX;
      imageBounds.y -= line.getY() - offsetY;
      line.addElement(imageCmd);
    }
  }

  @Override
  GraphicsDrawCommand addGraphics(
      int x,
      int y,
      int width,
      int height,
      Adornment border,
      BufferedGraphics2D graphics,
      String href,
      String bookmark) {
    // Graphics are placed the same way: in a line of height 240 that starts at y, with the
    // command's y relative to that line's top.
    LineBuffer line = findOrCreateLine(y + 240, 240);
    y -= line.getY() - offsetY;
    GraphicsDrawCommand graphicsCommand =
        new GraphicsDrawCommand(x + offsetX, y, width, height, border, graphics, href, bookmark);
    line.addElement(graphicsCommand);
    return graphicsCommand;
  }

  @Override
  void addLink(int x, int y, int width, int height, String href, String bookmark) {
    // nothing to do
  }

  /**
   * Creates a new empty line at the given position and height.
   *
   * @param y
   *          The text baseline.
   * @param height
   *          The height to reserve for the line.
   * @return The new line.
   */
  LineBuffer createLine(int y, int height) {
    // Inserts a closed line in baseline order, before any line with the same baseline. Closed
    // lines report coverage 0, so findOrCreateLine reuses them only on an exact baseline match.
    y += offsetY;
    int pos = findOffsetIndex(lines, y);
    if (pos < 0) {
      pos = -pos - 1;
    }
    LineBuffer line = new LineBuffer(y, height);
    line.close();
    lines.add(pos, line);
    return line;
  }

  /**
   * Finds the line that was created for the given position and height or creates the new line if no line could be
   * found.
   *
   * @param y
   *          The baseline of the text.
   * @param height
   *          The height to reserve for the line.
   * @return The located or created line.
   */
  @Nonnull
  LineBuffer findOrCreateLine(int y, int height) {
    // adjust y to band system first
    y += offsetY;

    // is a line pre-existing?
    int pos = findOffsetIndex(lines, y);
    // An exact baseline match is returned even when that line is closed.
    if (pos >= 0) {
      return lines.get(pos);
    }
    pos = -pos - 1;

    // coverage of next/previous lines
    LineBuffer nextLine = null, prevLine = null;
    float nc, pc;
    if (pos < lines.size()) {
      nextLine = lines.get(pos);
      nc = nextLine.coverage(y, height);
    } else {
      nc = 0f; // prevent nextLine == null -> nc != 0
    }
    if (pos > 0 && pos <= lines.size()) {
      prevLine = lines.get(pos - 1);
      pc = prevLine.coverage(y, height);
    } else {
      pc = 0f; // prevent prevLine == null -> pc != 0
    }

    // return an existing line that covers more than half of the range
    if (nc > 0.5f) {
      return nextLine;
    }
    if (pc > 0.5f) {
      return prevLine;
    }

    // insert new line otherwise
    LineBuffer line = new LineBuffer(y, height);
    lines.add(pos, line);
    return line;
  }

  /**
   * Binary search by getOffset over a list sorted in ascending order; it returns the index of a
   * match or -(insertion point + 1), so -1 means insert at 0.
   */
  static final int findOffsetIndex(List<? extends Position> l, int x) {
    int low = 0;
    int high = l.size() - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      Position midVal = l.get(mid);
      int midX = midVal.getOffset();

      if (midX < x)
        low = mid + 1;
      else if (midX > x)
        high = mid - 1;
      else
        return mid; // key found
    }
    return -(low + 1); // key not found
  }

  /**
   * Pairs a chunk with its x (as the offset) and y; writing it draws the chunk with its alignment
   * and border color.
   */
  static class LayoutElementItem extends EditableWriterTask implements Position {

    private int offset, y, alignment, borderColor;

    private LayoutChunk element;

    LayoutElementItem(@Nonnull LayoutChunk chunk, int x, int y, int alignment, int borderColor) {
      this.element = chunk;
      this.offset = x;
      this.y = y;
      this.alignment = alignment;
      this.borderColor = borderColor;
    }

    @Override
    public int getOffset() {
      return offset;
    }

    LayoutChunk getElement() {
      return element;
    }

    @Override
    void write(@Nonnull LayoutRenderer r) throws ReportException {
      r.drawLayout(element, alignment, borderColor);
    }

    public int getY() {
      return y;
    }

  }

  /**
   * Anchor at x with an alignment; writing it only moves the renderer there, and flushBand writes
   * the group's items right after it.
   */
  static class ElementGroup extends EditableWriterTask implements Position {

    private int offset, alignment;

    private ArrayList<LayoutElementItem> items;

    ElementGroup(int x, int alignment) {
      items = new ArrayList<LayoutElementItem>();
      offset = x;
      this.alignment = alignment;
    }

    @Override
    public int getOffset() {
      return offset;
    }

    @Override
    void write(@Nonnull LayoutRenderer r) throws ReportException {
      r.moveTo(offset, alignment);
    }

    void addItem(LayoutElementItem item) {
      items.add(item);
    }

    ArrayList<LayoutElementItem> getItems() {
      return items;
    }


  }

  /**
   * Line identified by its baseline (offset) and height, so it spans offset - height to offset; it
   * holds loose commands and a list of groups sorted by x.
   */
  static class LineBuffer implements Position {

    private int offset, height;

    private ArrayList<ElementGroup> groups = new ArrayList<ElementGroup>();

    private ArrayList<DocumentKindProvider> elements;
    private AbstractFontLayout font;

    LineBuffer(int y, int height) {
      offset = y;
      this.height = height;
      // Heights of zero or less are rejected.
      if (height <= 0) {
        throw new IllegalStateException("height: " + height);
      }
    }

    void updateFont(int height, @Nonnull AbstractFontLayout font) {
      // The first font is always adopted; after that, only a taller one replaces it.
      if (this.font == null || height > this.height) {
        this.font = font;
        this.height = height;
      }
    }

    @Nullable
    AbstractFontLayout getFont() {
      return font;
    }

    void addElement(@Nonnull DocumentKindProvider element) {
      // Created on first use, so flushTo writes nothing for a line without loose elements.
      if (elements == null) {
        elements = new ArrayList<DocumentKindProvider>();
      }
      elements.add(element);
    }

    void flushTo(CommandList output) {
      if (elements != null) {
        output.addAll(elements);
      }
    }

    /**
     * Update the offset and height.
     */
    void finishLine() {
      // The baseline moves to the y of the last LayoutElementItem in list order (0 if there is
      // none), and the top becomes the old baseline minus the font height. For example, offset
      // 500, last y 1200 and font height 240 give height 940 and offset 1200, so the top is 260.
      // The elements list must exist.
      int lowest = 0;
      for (DocumentKindProvider e: elements) {
        if ((e instanceof LayoutElementItem)) {
          LayoutElementItem item = (LayoutElementItem)e;
          if ((font == null) && (item.getElement().getType() == 1)) {
            TextChunk text = (TextChunk)item.getElement();
            font = text.getFontMetrics();
          }
          lowest = item.getY();
        }
      }
      int defaultHeight = font != null ? font.getAscent() + font.getDescent() + font.getLeading() : 240;
      height = lowest - offset + defaultHeight;
      offset = lowest;
    }

    /**
     * Calculates the coverage of the given space with this line. The coverage is determined by the part of the given
     * range that is overlapped by the line.
     *
     * @param y
     *          The baseline.
     * @param height
     *          The height of the range (allowed for this line).
     * @return The coverage as a value in the range [0..1] or 0 if the line is closed.
     */
    float coverage(int y, int height) {
      if (closed) {
        return 0f;
      }
      // Ranges that do not overlap give a negative difference and so 0; a range lying fully inside
      // the line gives 1.
      int top = Math.max(y - height, this.offset - this.height);
      int bottom = Math.min(y, this.offset);
      int coverage = bottom - top;
      if (coverage >= 0) {
        return coverage / (float)height;
      }
      return 0f;
    }

    /**
     * A closed line doesn't allow to append text/elements.
     */
    private boolean closed;

    public void close() {
      closed = true;
    }

    public ArrayList<ElementGroup> getGroups() {
      return groups;
    }

    ElementGroup getOrCreateGroup(int x, int alignment) {
      int pos = findOffsetIndex(groups, x);
      if (pos >= 0) {
        return groups.get(pos);
      } else {
        ElementGroup group = new ElementGroup(x, alignment);
        groups.add(-pos - 1, group);
        return group;
      }
    }

    @Override
    public int getOffset() {
      return offset;
    }

    /**
     * Calculates the y position (upper left corner of the line).
     *
     * @return y position.
     */
    public int getY() {
      return offset - height;
    }

    public int getHeight() {
      return height;
    }

  }

  static class LineBreakCommand extends EditableWriterTask {

    /**
     * One shared stateless instance serves every break.
     */
    final static LineBreakCommand lineBreak = new LineBreakCommand();

    @Override
    void write(@Nonnull LayoutRenderer r) throws ReportException {
      r.finishLayout();
    }

  }

  static class SansSerifLayout extends AbstractFontLayout {

    SansSerifLayout(int size) {
      // Font with zero widths whose ascent equals its size, so its line height is exactly that
      // size; addSpacing uses it when no font is known.
      super("SansSerif", Font.PLAIN, size);
    }

    @Override
    public int textWidth(String text) {
      return 0;
    }

    @Override
    public int charWidth(int ch) {
      return 0;
    }

    @Override
    public int getAscent() {
      return getSize();
    }

    @Override
    public int getDescent() {
      return 0;
    }

    @Override
    public int getLeading() {
      return 0;
    }

  }

  @Override
  void saveBackColor(int backColor) {
    // Keeps only one level: a second save before a restore overwrites the first saved value.
    savedBackColor = currentBackColor();
    setBackColor(backColor);
    backColorSaved = true;
  }

  void restoreBackColor() {
    // Acts only after a save, then clears the flag.
    if (backColorSaved) {
      setBackColor(savedBackColor);
      savedBackColor = -1;
      backColorSaved = false;
    }
  }

  int currentBackColor() {
    // Inside a subreport this is the subreport's band color; otherwise it is the main default.
    return inSubreport ? backColor : defaultBackColor;
  }

  void setBackColor(int backColor) {
    if (inSubreport) {
      this.backColor = backColor;
    } else {
      defaultBackColor = backColor;
    }
  }

}
