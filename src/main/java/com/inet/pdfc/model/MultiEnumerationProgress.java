package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for combining multiple EnumerationProgress instances.
 * Iterates over all elements of the underlying EnumerationProgress
 * and combines them to one final set of elements, in order to
 * allow discontinuous page ranges.
 * Elements from the underlying EnumerationProgress are added
 * in the order in which the EnumerationProgress is added.
 *
 */
@InternalApi
public class MultiEnumerationProgress implements EnumerationProgress {

  /**
   * Underlying enumerations in the order they were added; nextElement drains each one fully before
   * moving to the next.
   */
  private List<EnumerationProgress> list = new ArrayList<>();

  /**
   * Sum of the page counts passed to addSource, used only as the denominator of getProgress.
   */
  private int totalCount = 0;

  /**
   * Count of emitted elements
   */
  private int emittedCount = 0;

  /**
   * This flag is required, for handling empty progresses otherwise
   * we would not return a Page (or the NoPages Placeholder).
   *
   * Once the flag is set, no placeholder page is returned anymore.
   */
  private boolean fallbackReturned = false;

  private MultiEnumerationProgress() {
  }

  private void addSource(EnumerationProgress ep, int total) {
    list.add(ep);
    this.totalCount += total;
  }

  @Override
  public double getProgress() {
    // With no sources totalCount is 0, so the division yields NaN or infinity; min caps overshoot
    // at 1 when sources deliver more pages than announced.
    return Math.min(1, emittedCount / (double) totalCount);
  }

  @Override
  public boolean hasMoreElements() {
    // Asking hasMoreElements also arms the flag, so after any source reports a page the
    // placeholder page can no longer be produced.
    for (EnumerationProgress enm : list) {
      if (enm.hasMoreElements()) {
        fallbackReturned = true; // avoid adding fallback if we have pages
        return true;
      }
    }
    // True exactly once for an enumeration without any pages, so that the single placeholder page
    // is handed out.
    return !fallbackReturned;
  }

  @Override
  public Page nextElement() throws PdfcException, NoSuchElementException {
    for (EnumerationProgress enm : list) {
      if (enm.hasMoreElements()) {
        // Pages are renumbered consecutively from 0 across all sources, independent of their index
        // in the source document.
        return new PageWrapper(enm.nextElement(), emittedCount++);
      }
    }
    // No more elements, but never returned a page yet: create fallback page
    if (!fallbackReturned) {
      fallbackReturned = true;
      return new NoPagesPage();
    }
    throw new NoSuchElementException("No more elements available");
  }

  /**
   * Combines the given page range filter to a single EnumerationProgress.
   *
   * @param doc       the document to enumerate
   * @param pageRange the filter on the pages of the document
   * @return an enumeration for the PageRanges of the document
   */
  public static EnumerationProgress getPages(Document doc, List<Pair<Integer>> pageRange) {
    // An offset of 0 means no pages are skipped.
    return getPages(doc, pageRange, 0);
  }

  /**
   * Combines the given page range filter to a single EnumerationProgress.
   *
   * @param doc       the document to enumerate
   * @param pageRange the filter on the pages of the document. Pages are
   *                  indexed starting at 1 (i.e., first page is 1!)
   * @param startPage the offset (0-based) from which the page ranges will
   *                  be enumerated
   * @return an enumeration for the PageRanges of the document
   */
  public static EnumerationProgress getPages(Document doc, List<Pair<Integer>> pageRange, int startPage) {
    // depending on the number of page ranges use different approaches:
    if (pageRange.isEmpty()) {
      // An empty filter enumerates the whole document from the offset on, with -1 as the count.
      return doc.getPages(null, startPage, -1);
    } else if (pageRange.size() == 1) {
      int rangeStartPage = pageRange.get(0).get(true);
      int rangeEndPage = pageRange.get(0).get(false);

      // Number of pages in the inclusive range, e.g. 3..5 gives 3.
      var rangeEndPageNr = rangeEndPage - rangeStartPage + 1;
      if (rangeEndPageNr <= 0 || rangeEndPage < 0) {
        // The given range is invalid => enumerate all pages from the offset on
        return doc.getPages(null, startPage, -1);
      }
      if (rangeStartPage == 0) {
        rangeStartPage = 1;// whatever input: pages are 1-indexed (both the first page and missing range start start at page 1)
        rangeEndPageNr = rangeEndPage - rangeStartPage + 1;
      }
      // The offset shifts the range start and shortens the count, e.g. range 3..5 with startPage 1
      // starts at page 4 with 2 pages.
      if (startPage > 0) {
        rangeStartPage = rangeStartPage + startPage; // startPage is 0 - this means - skip 0 pages, 1 means - skip page 1 aso.
        rangeEndPageNr = Math.max(rangeEndPageNr - startPage, 0);
      }
      // limit the page count to the estimated number of pages of the document
      rangeEndPageNr = Math.min(rangeEndPageNr, doc.getEstimatedPageNum());
      // A wrapper is used even for one range so the progress is measured against the limited page
      // count.
      MultiEnumerationProgress quick = new MultiEnumerationProgress();
      // The document expects a 0-based start index, hence the minus 1.
      quick.addSource(doc.getPages(null, rangeStartPage - 1, rangeEndPageNr), rangeEndPageNr);
      return quick;
    }

    MultiEnumerationProgress progress = new MultiEnumerationProgress();
    for (Pair<Integer> pair : pageRange) {
      int rangeStartPage = pair.get(true);
      int rangeEndPage = pair.get(false);

      // Unlike the single range case, a range with start 0 is not moved to page 1 here.
      int rangeEndPageNum = rangeEndPage - rangeStartPage + 1;
      if (startPage > 0) {
        // The offset is consumed across ranges in order, e.g. startPage 4 over ranges of 3 and 5
        // pages skips the first range and one page of the second.
        if (startPage >= rangeEndPageNum) {
          // this range is skipped completely
          startPage -= rangeEndPageNum;
          // as we do not have pages, exit this iteration, i.e. continue the for loop.
          continue;
        }
        rangeStartPage += startPage;
        rangeEndPageNum -= startPage;
        // the offset is consumed completely by this range
        startPage = 0;
      }
      // A count of 0 (start one past end) is still added as an empty source; only negative counts
      // are dropped.
      if (rangeEndPageNum < 0) {
        PDFCCore.LOGGER_COMPARE.warn("The page range filter has invalid values! Start page was " + rangeStartPage + " endPageNr page was " + rangeEndPage);
      } else {
        progress.addSource(doc.getPages(null, rangeStartPage - 1, rangeEndPageNum), rangeEndPageNum);
      }
    }
    return progress;
  }


  /**
   * Wrapper for the Page class.
   * Uses a specific PageIndex.
   */
  private class PageWrapper extends Page {

    private Page wrapped;
    private IndexedElementList indexedList;

    private PageWrapper(final Page page, final int index) {
      // Keeps the size and rotation of the wrapped page but replaces its index with the
      // consecutive one.
      super(index, page.getWidth(), page.getHeight(), page.getRotation());
      wrapped = page;
      // The element list gets the new index so elements added through it are re-tagged.
      indexedList = new IndexedElementList(getPageIndex(), page.getElementList());
    }

    @Override
    public BufferedImage getImage(final int width, final int height, @Nullable final Rectangle2D clip, final boolean drawbg, final boolean wait) {
      return wrapped.getImage(width, height, clip, drawbg, wait);
    }

    @Override
    public Exception getRecentError() {
      return wrapped.getRecentError();
    }

    @Override
    public void releaseResources() {
      wrapped.releaseResources();
    }

    @Override
    public void renderPage(@Nonnull Graphics2D g, Rectangle2D imgBounds) {
      wrapped.renderPage(g, imgBounds);
    }

    @Override
    public ElementList getElementList() {
      return indexedList;
    }

    @Override
    public ElementType getType() {
      return wrapped.getType();
    }

    @Override
    public AffineTransform getInitialTransform(final double imageWidth, final double imageHeight, final Rectangle2D clip) {
      return wrapped.getInitialTransform(imageWidth, imageHeight, clip);
    }

    @Override
    public Rectangle2D getBounds() {
      return wrapped.getBounds();
    }

    @Override
    public Rectangle2D getPageBounds(PageBoundaries box) {
      return wrapped.getPageBounds(box);
    }

    @Override
    public int getPageIndex() {
      // Returns the renumbered index, not the index of the wrapped page.
      return super.getPageIndex();
    }
  }

  /**
   * Wrapper class for ElementList, in order to ensure that
   * the resulting DrawableElements have the correct pageIndex.
   */
  private class IndexedElementList extends ElementList {

    private final int pageIndex;

    private final ElementList delegate;

    public IndexedElementList(final int pageIndex, @Nonnull final ElementList delegate) {
      // Elements are stored in the delegate, so this list's own storage stays unused.
      super(pageIndex);
      this.pageIndex = pageIndex;
      this.delegate = delegate;
    }

    @Override
    public List<DrawableElement> getList() {
      return delegate.getList();
    }

    @Override
    public void setElements(final List<DrawableElement> list) {
      delegate.setElements(list);
      // Each element is re-tagged after it is stored so it reports the renumbered page.
      list.forEach(de -> de.setPageIndex(pageIndex));
    }

    @Override
    public void addDrawableElement(final DrawableElement elem) {
      delegate.addDrawableElement(elem);
      elem.setPageIndex(pageIndex);
    }

    @Override
    public ArrayList<DrawableElement> getListOfVisibleElements() {
      return delegate.getListOfVisibleElements();
    }
  }

  /**
   * Page that shows some information while no Pages have been selected in the UI.
   */
  private static class NoPagesPage extends Page {

    /**
     * Identity transform, anti-aliased with fractional metrics; shared by all layout measurements.
     */
    private static FontRenderContext fontContext = new FontRenderContext(new AffineTransform(), true, true);

    public NoPagesPage() {
      // DIN A4 dimensions
      super(0, 595, 842, 0);
    }

    @Override
    public BufferedImage getImage(final int width, final int height, @Nullable final Rectangle2D clip, final boolean drawbg, final boolean wait) {
      BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = (Graphics2D) img.getGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, width, height);
      g.setColor(Color.RED);
      // Font size scales inversely with image height; at 842 pixels it is 30. Integer division, so
      // heights above 25260 give size 0.
      int fontSize = 30 /*desired size*/ * 842 /*relation: default height*/ / height;
      g.setFont(new Font("Sans Serif", Font.PLAIN, fontSize));

      String text = PDFCCorePlugin.MSG.getMsg("error.nopages.export");

      Rectangle2D textSize = g.getFontMetrics().getStringBounds(text, g);

      int left = (int) ((width - textSize.getWidth()) / 2);
      // Baseline placed so the text box is roughly centred vertically.
      int bottom = (int) ((height + textSize.getHeight()) / 2);

      g.drawString(text, left, bottom);

      return img;
    }

    @Override
    public void renderPage(@Nonnull Graphics2D g, Rectangle2D imgBounds) {
      double width = imgBounds.getWidth();
      double height = imgBounds.getHeight();
      g.setClip(imgBounds);
      g.setColor(Color.WHITE);
      g.fill(imgBounds);
      g.setColor(Color.RED);
      // Same scaling as getImage, computed in double and truncated.
      int fontSize = (int) (30 /*desired size*/ * 842 /*relation: default height*/ / height);
      g.setFont(new Font("Sans Serif", Font.PLAIN, fontSize));

      String text = PDFCCorePlugin.MSG.getMsg("error.nopages.export");

      Rectangle2D textSize = g.getFontMetrics().getStringBounds(text, g);

      int left = (int) ((width - textSize.getWidth()) / 2);
      int bottom = (int) ((height + textSize.getHeight()) / 2);

      g.drawString(text, left, bottom);
    }

    @Override
    public ElementList getElementList() {
      ElementList list = new ElementList(0);
      String text = PDFCCorePlugin.MSG.getMsg("error.nopages.export");
      Font font = new Font("Sans Serif", Font.PLAIN, 30);
      Rectangle2D textSize = font.getStringBounds(text, fontContext);
      // Centres the text on an A4 page of 595 x 842 pt at size 30.
      Point2D location = new Point2D.Double((int) ((595 - textSize.getWidth()) / 2), (int) ((842 - textSize.getHeight()) / 2));
      List<DrawableElement> elements = layoutText(text, font, location);
      elements.forEach(list::addDrawableElement);
      return list;
    }

    /**
     * Creates Text Elements for the given input String.
     *
     * @param text the input
     * @return List of DrawableElements for the given input string.
     */
    private static List<DrawableElement> layoutText(String text, Font font, Point2D location) {
      List<DrawableElement> result = new ArrayList<>();

      BreakIterator it = BreakIterator.getWordInstance();
      it.setText(text);
      int begin = it.first();

      double left = location.getX();
      double top = location.getY();

      LineMetrics spaceFontMetrics = font.getLineMetrics(" ", fontContext);

      ElementID lastID = new ElementID(false, 0, 0);
      // Walks word boundaries; whitespace segments only advance the x position.
      for (int end = it.next(); end != BreakIterator.DONE; begin = end, end = it.next()) {
        String source = text.substring(begin, end);
        if (source.contains("\n")) {
          // we do not render multiple lines correctly
          left = 0;
          top += spaceFontMetrics.getHeight();
        }
        Rectangle2D bounds = font.getStringBounds(source, fontContext);

        String word = source.trim();
        if (word.length() == 0) {
          left += bounds.getWidth();
          continue;
        }
        // IDs are assigned consecutively only to non-blank words.
        result.add(createWord(word, left, top, font, lastID));

        lastID = lastID.getNext();
        left += bounds.getWidth();
      }
      return result;
    }

    private static WordElement createWord(String word, double left, double top, Font font, ElementID id) {
      AWTFontInfo awtMapping = new AWTFontInfo(font);
      Rectangle2D bounds = font.getStringBounds(word, fontContext);

      TextStyle style = new TextStyle(0, font.getSize2D(), awtMapping);

      double[] charWidth = new double[word.length()];
      // Character widths are the average word width, not real glyph advances.
      Arrays.fill(charWidth, bounds.getWidth() / word.length());
      return new WordElement(word, new Rectangle2D.Double(left, top, bounds.getWidth(), bounds.getHeight()), charWidth, 0, style, id);
    }

    @Override
    public Exception getRecentError() {
      // Always reports the no-pages condition, so callers can show the message.
      return new NoPagesException();
    }

    @Override
    public void releaseResources() {
    }
  }

  /**
   * Static Exception for signalizing the user that no pages were selected for
   * this operation.
   */
  public static class NoPagesException extends Exception {

    @Override
    public @Nullable String getMessage() {
      return PDFCCorePlugin.MSG.getMsg("error.nopages");
    }
  }

  /**
   * Helper class of page range mapper (original to generated and in backward direction)
   */
  @InternalApi
  public static class PageMapper {

    /**
     * Represents a single Range. Holds the start and end
     * index of the range and the "pageNr" of the mapped document.
     */
    private static class Segment {
      /**
       * Inclusive 0-based first page in the source document.
       */
      final int start;      // Inklusiver Start (0-basiert)
      final int end;        // Inklusives Ende
      /**
       * Index in the generated document of the page at start.
       */
      final int mappedStart; // Start im Zieldokument

      Segment(int start, int end, int mappedStart) {
        this.start = start;
        this.end = end;
        this.mappedStart = mappedStart;
      }

      int length() {
        return end - start + 1;
      }
    }

    private List<Segment> segments = new ArrayList<>();
    private int mappedCount = 0;
    /**
     * Identity mapping passes indices through unchanged and skips all range checks.
     */
    private boolean identity = false;

    /**
     * Creates a new page Mapper for the given Range.
     *
     * @param exportPageRanges the pageRanges of the original document
     */
    public PageMapper(List<Pair<Integer>> exportPageRanges) {
      if (exportPageRanges == null || exportPageRanges.isEmpty()) {
        identity = true;
        return;
      }
      if (exportPageRanges.size() == 1) {
        int rangeStartPage = exportPageRanges.get(0).get(true);
        int rangeEndPage = exportPageRanges.get(0).get(false);
        // Same invalid single range test as getPages, which then enumerates all pages.
        if (rangeEndPage - rangeStartPage + 1 <= 0 || rangeEndPage < 0) {
          identity = true;
          return;
        }
      }

      int currentPageIndex = 0;

      for (Pair<Integer> rangeFilter : exportPageRanges) {
        // Pages are counted starting at index 1 in the GUI
        int start = rangeFilter.get(true) - 1;
        if (start == -1 && exportPageRanges.size() == 1) {
          start = 0; // a single range starting at 0 starts at page 1, as in getPages
        }
        int end = rangeFilter.get(false) - 1;
        // Reversed ranges are skipped, as getPages enumerates no pages for them.
        if (start > end) {
          continue;
        }
        if ((end - start + 1) <= 0) {
          continue;
        }
        // Segments are laid out back to back, e.g. ranges 2..3 and 7..7 map source 1,2,6 to 0,1,2.
        segments.add(new Segment(start, end, currentPageIndex));
        currentPageIndex += (end - start + 1);
      }
      mappedCount = currentPageIndex;
    }

    /**
     * Map a page from the source document to the pageNumber in the generated
     * document.
     *
     * @param originalPage index of the page in the source document
     * @return the index of the page in the generated document
     */
    public int originalToMapped(int originalPage) {
      if (identity) {
        return originalPage;
      }
      // First matching segment wins when ranges overlap.
      for (Segment seg : segments) {
        if (originalPage >= seg.start && originalPage <= seg.end) {
          return seg.mappedStart + (originalPage - seg.start);
        }
      }
      throw new IllegalArgumentException(
          "Seite " + originalPage + " liegt in keinem definierten Bereich");
    }

    /**
     * Map a page from the generated document to the pageNumber in the source
     * document.
     *
     * @param mappedPage index of the page in the generated document
     * @return the index of the page in the source document
     */
    public int mappedToOriginal(int mappedPage) {
      if (identity) {
        return mappedPage;
      }
      if (mappedPage < 0 || mappedPage >= mappedCount) {
        throw new IllegalArgumentException("Invalid mapped page index" + mappedPage + " (valid is: 0–" + (mappedCount - 1) + ")");
      }
      for (Segment seg : segments) {
        int mappedEnd = seg.mappedStart + seg.length() - 1;
        if (mappedPage >= seg.mappedStart && mappedPage <= mappedEnd) {
          return seg.start + (mappedPage - seg.mappedStart);
        }
      }
      throw new IllegalArgumentException("Interner Fehler bei mappedToOriginal(" + mappedPage + ")");
    }

    @Override
    public int hashCode() {
      // mappedCount is not part of equality; it follows from the segments.
      return Objects.hash(identity, segments);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof PageMapper other) {
        return identity == other.identity && Objects.equals(segments, other.segments);
      }
      return false;
    }
  }
}
