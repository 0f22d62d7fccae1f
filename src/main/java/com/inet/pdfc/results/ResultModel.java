package com.inet.pdfc.results;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.ObjectSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A model that contains the result of the PDF comparing.
 */
@PublicApi
public class ResultModel implements Closeable, Serializable {

  static {
    // Plugins are set up when the class loads, before any model can ask for plugin-based filters.
    PluginManager.setPluginFilterForAPI();
    PluginManager.initConditionally();
  }

  /**
   * Base data
   */
  private ResultModelData data;

  /**
   * List of all listeneres which get informed if a change in the model is
   * performed.
   */
  private transient List<ResultModelChangeListener> changeListeners;

  /**
   * Container for all relevant settings and enabled states.
   */
  private DefaultSetting settings;

  /**
   * Caches the names of all result Extensions
   */
  private HashSet<String> extensionNames;

  /**
   * All result filters that are used by this <code>ResultModel</code>
   */
  private transient List<ResultFilter> resultFilters;

  /**
   * Internal callback that relays filters visibility changes.
   */
  private transient Consumer<Map<DiffGroup, Set<Modification>>> visibilityChangeConsumer;


  /**
   * Cached start offsets of the pages of the first and the second document,
   * indexed by the page number starting from 0.
   */
  private transient long[] firstPageOffsets, secondPageOffsets;

  /**
   * All group types and the annotation and structure tag highlights start enabled.
   */
  public ResultModel() {
    settings = new DefaultSetting();
    // enable all group types
    for (DiffGroup.GroupType t : DiffGroup.GroupType.values()) {
      settings.setEnabled(true, t);
    }
    // enable the annotation and structure tag highlights
    settings.setEnabled(true, new Painter.HighlightColorSetting("ANNOTATION"));
    settings.setEnabled(true, new Painter.HighlightColorSetting("STRUCTURETAGS"));
    changeListeners = new ArrayList<>(1);
    this.data = new ResultModelData();
    // Filter visibility changes are passed on to listeners as VISIBILITY_CHANGE events.
    visibilityChangeConsumer = map -> notifyListeners(new ChangeInfo(this, map));
  }

  /**
   * Creates a model with the given data.
   *
   * @param data The new data for this model
   */
  public ResultModel(ResultModelData data) {
    // Runs the default setup first so settings, listeners and the relay exist, then replaces the
    // empty data.
    this();
    this.data = data;
  }

  private void initExtensionNames() {
    if (extensionNames != null) {
      return;
    }
    extensionNames = new HashSet<>();
    for (ISortFilterFactory factory : ServerPluginManager.getInstance().get(ISortFilterFactory.class)) {
      extensionNames.add(factory.getExtensionName());
    }
    for (SortFilterVisualization visu : ServerPluginManager.getInstance()
        .get(SortFilterVisualization.class)) {
      extensionNames.add(visu.getExtensionName());
    }
    extensionNames.add("ANNOTATION");
  }

  /**
   * Add a
   * {@link com.inet.pdfc.results.ResultModel.ResultModelChangeListener} which is
   * notified when the model changes
   *
   * @param listener listener to add
   */
  public void addChangeListener(ResultModelChangeListener listener) {
    // The listener list is transient, so it is null after deserialization and has to be rebuilt.
    if (changeListeners == null) {
      changeListeners = new ArrayList<>();
    }
    changeListeners.add(listener);
  }

  /**
   * Remove all data of the model
   */
  public void clear() {
    // Clearing and notifying under the data lock keeps readers from seeing half-cleared data
    // before the event.
    synchronized (data) {
      data.clear(true);
      notifyListeners(new ChangeInfo(STATE_CHANGE_TYPE.CLEARED, null, this, data.getProgress()));
    }
  }

  /**
   * Performs a clear on the model.
   *
   * @see Closeable#close()
   */
  @Override
  public void close() {
    clear();
  }

  static Rectangle computeDiffBounds(DiffGroup group, boolean first, boolean addedInFirst, ResultModelData data) {
    IDiffGroupBounds be = group.getBoundingElements();
    PagedElement before = first ? be.getBeforeFirst() : be.getBeforeSecond();
    PagedElement after = first ? be.getAfterFirst() : be.getAfterSecond();

    List<PagedElement> elements = first ? group.getRemovedElements() : group.getAddedElements();
    // A pure insert or delete with no neighbor elements on this side takes the elements of the
    // other side, so some position can still be computed.
    if (before == null && after == null && elements.isEmpty() && !addedInFirst) {
      elements = first ? group.getAddedElements() : group.getRemovedElements();
    }
    // With no elements on this side the difference is a zero-size marker placed between the
    // neighbors, not a covering rectangle.
    if (elements.isEmpty()) {
      Rectangle diffR = new Rectangle();
      // difference is an added or removed bounds
      // it would be better to mark the entire page, but not realized
      // up to now
      if (before != null || after != null) {
        // Only a following element exists, so the marker goes to its top; when the other side's
        // last element ends on the same line as its neighbor, the marker moves half a line down
        // and right by their horizontal offset.
        if (before == null) {
          PagedElement otherBefore = first ? be.getAfterSecond() : be.getAfterFirst();
          List<PagedElement> otherElements = first ? group.getAddedElements() : group.getRemovedElements();
          diffR.y = data.getPage(after.getPageIndex(), first).getPageOffset() + (int) LocationUtils.getMinY(after.getBounds());
          if (otherBefore != null && otherElements.size() > 0 && otherBefore.getPageIndex() == otherElements
              .get(otherElements.size() - 1).getPageIndex()) {
            PagedElement lastAdd = otherElements.get(otherElements.size() - 1);
            Rectangle b1 = LocationUtils.getBounds(otherBefore);
            Rectangle b2 = LocationUtils.getBounds(lastAdd);
            Point end1 = new Point(b1.x, b1.y + b1.height);
            Point end2 = new Point(b2.x + b2.width, b2.y + b2.height);
            if (end2.y == end1.y) {
              diffR.y += b2.height / 2;
              diffR.x = LocationUtils.getBounds(after).x + (end2.x - end1.x);
            }
          }
        } else if (after == null) {
          PagedElement otherBefore = first ? be.getBeforeSecond() : be.getBeforeFirst();
          List<PagedElement> otherElements = first ? group.getAddedElements() : group.getRemovedElements();
          diffR.y = data.getPage(before.getPageIndex(), first).getPageOffset() + (int) LocationUtils.getMaxY(before.getBounds());
          if (otherBefore != null && otherElements.size() > 0 && otherBefore.getPageIndex() == otherElements.get(0)
              .getPageIndex()) {
            PagedElement firstAdd = otherElements.get(0);
            Rectangle b1 = LocationUtils.getBounds(otherBefore);
            Rectangle b2 = LocationUtils.getBounds(firstAdd);
            Point end1 = new Point(b1.x + b1.width, b1.y + b1.height);
            Point end2 = new Point(b2.x, b2.y + b2.height);
            if (end1.y == end2.y) {
              Rectangle bE = LocationUtils.getBounds(before);
              diffR.y += end2.y - end1.y - b2.height / 2;
              diffR.x = bE.x + bE.width + (end2.x - end1.x);
            }
          }
        } else {
          Rectangle2D bounds1 = LocationUtils.getBounds(before);
          Rectangle2D bounds2 = LocationUtils.getBounds(after);
          // Neighbors whose top edges differ by less than 0.05 count as on one line, and the
          // marker spans the gap between them; for words it sits half a line down.
          if (Math.abs(bounds1.getY() - bounds2.getY()) < 0.05) {
            // on same base line
            boolean textWord =
                before.getType() == ElementType.TextWord || after.getType() == ElementType.TextWord;
            diffR.y = data.getPage(before.getPageIndex(), first).getPageOffset() + (int) (LocationUtils
                .getMinY(bounds1) + (textWord ? Math.abs(bounds1.getHeight()) / 2.0 : 0));
            diffR.x = (int) Math.min(bounds1.getMaxX(), bounds2.getMinX());
            diffR.width = (int) Math.abs(bounds2.getMinX() - bounds1.getMaxX());

            // The gap is shrunk to the width of the inserted content only when both sides have
            // neighbors in the same relative position.
            if (elements.isEmpty() && group.getType() == DiffGroup.GroupType.AddedOrRemoved && hasAlignedBounds(be)) {
              // there is not one diff but an add or remove filter
              // if the new group has a smaller width than the others
              // than adjust the shown with to the new outer rectangle
              List<PagedElement> otherElements = !first ? group.getRemovedElements() : group.getAddedElements();
              Rectangle2D addRemoveBounds = LocationUtils.getJoinedBounds(otherElements);
              if (addRemoveBounds != null && addRemoveBounds.getWidth() < diffR.width) {
                // calculate the difference between right-bottom of start and
                // left-bottom of the end element
                PagedElement before2 = first ? be.getBeforeSecond() : be.getBeforeFirst();
                PagedElement addBoundsStart = otherElements.get(0);
                double xDiff = addBoundsStart.getBounds().getX() - LocationUtils.getMaxX(before2.getBounds());
                double yDiff = LocationUtils.getMaxY(addBoundsStart.getBounds()) - LocationUtils
                    .getMaxY(before2.getBounds());
                diffR.x = (int) (diffR.x + xDiff);
                diffR.y = (int) (diffR.y + yDiff);
              }
            }
          } else {
            PagedElement otherBefore = (!first ? be.getBeforeFirst() : be.getBeforeSecond());
            PagedElement otherAfter = (!first ? be.getAfterFirst() : be.getAfterSecond());
            List<PagedElement> otherElements = !first ? group.getRemovedElements() : group.getAddedElements();
            boolean leftAligned = areBottomsAligned(otherBefore, otherElements.size() > 0 ? otherElements.get(0)
                                                                                          : null);
            boolean rightAligned = areBottomsAligned(otherAfter, otherElements.size() > 0 ? otherElements
                .get(otherElements.size() - 1) : null);
            // Neighbors on different lines: the marker goes after the preceding element if the
            // other side's content starts level with its neighbor, before the following one if it
            // ends level, otherwise halfway between them vertically.
            if (leftAligned) {
              diffR.y = (int) (data.getPage(before.getPageIndex(), first).getPageOffset() + (int) LocationUtils
                  .getMinY(bounds1) + (Math.abs(bounds1.getHeight()) / 2.0));
              diffR.x = (int) bounds1.getMaxX();
            } else if (rightAligned) {
              diffR.y = (int) (data.getPage(after.getPageIndex(), first).getPageOffset() + (int) LocationUtils
                  .getMinY(bounds2) + (Math.abs(bounds2.getHeight()) / 2.0));
              // Placed 3 units left of the following element so the marker does not cover it.
              diffR.x = (int) bounds2.getMinX() - 3;
            } else {
              int pageOffsetBefore = data.getPage(before.getPageIndex(), first).getPageOffset();
              int pageOffsetAfter = data.getPage(after.getPageIndex(), first).getPageOffset();
              int yBefore = pageOffsetBefore + (int) LocationUtils.getMaxY(bounds1);
              int yAfter = pageOffsetAfter + (int) LocationUtils.getMinY(bounds2);
              diffR.y = (yBefore + yAfter) / 2;
            }
          }
        }
      }
      return diffR;
    }

    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    Rectangle diffR = new Rectangle();
    // build the joint bounds for the given group
    for (PagedElement ele : elements) {
      Rectangle r2 = LocationUtils.getBounds(ele);
      ResultPage page = data.getPage(ele.getPageIndex(), first);
      // Elements without bounds or page are logged and skipped; if all are skipped, minY and maxY
      // stay at their extremes and the height overflows.
      if (r2 == null || page == null) {
        // this is not as intended
        PDFCCore.LOGGER_COMPARE.error("An unexpected state! diffR = " + r2 + " page = " + page + " index = " + ele
            .getPageIndex() + " for " + first);
        continue;
      }
      // check if r is within bounds of page, otherwise set it to the pages limits
      if (r2.x < 0 || r2.y < 0 || r2.x + r2.width > page.getWidth() || r2.y + r2.height > page.getHeight()) {
        int rightX = r2.x + r2.width;
        int leftX = r2.x < 0 ? 0 : (r2.x > page.getWidth() ? page.getWidth() : r2.x);
        int rightX2 = rightX < 0 ? 0 : (rightX > page.getWidth() ? page.getWidth() : rightX);
        int bottomY = r2.y + r2.height;
        int topY = r2.y < 0 ? 0 : (r2.y > page.getHeight() ? page.getHeight() : r2.y);
        int bottomY2 = bottomY < 0 ? 0 : (bottomY > page.getHeight() ? page.getHeight() : bottomY);
        r2 = new Rectangle(leftX, topY, (rightX2 - leftX), bottomY2 - topY);
      }
      // The page offset turns page coordinates into model coordinates, stacking all pages of one
      // side vertically.
      int yBase1 = page.getPageOffset() + r2.y;
      int yBottom1 = yBase1 + r2.height;
      minY = Math.min(minY, yBase1);
      maxY = Math.max(maxY, yBottom1);
    }
    // Only the vertical extent is returned; x and width stay 0.
    diffR.y = minY;
    diffR.height = maxY - minY;
    return diffR;
  }

  /**
   * True if the space between neighbors has the same width-to-height ratio in both documents, each
   * side's neighbors lying on one page.
   */
  private static boolean hasAlignedBounds(IDiffGroupBounds be) {
    Rectangle2D rectFirst;
    PagedElement beforeFirst = be.getBeforeFirst();
    PagedElement afterFirst = be.getAfterFirst();
    if (beforeFirst == null || afterFirst == null || beforeFirst.getPageIndex() != afterFirst.getPageIndex()) {
      return false;
    }
    rectFirst = new Rectangle2D.Double(0, 0, afterFirst.getBounds().getX() - beforeFirst.getBounds().getX(),
        LocationUtils.getMaxY(afterFirst.getBounds()) - LocationUtils.getMaxY(beforeFirst.getBounds()));
    PagedElement beforeSecond = be.getBeforeSecond();
    PagedElement afterSecond = be.getAfterSecond();
    if (beforeSecond == null || afterSecond == null || beforeSecond.getPageIndex() != afterSecond.getPageIndex()) {
      return false;
    }
    Rectangle2D rectSecond = new Rectangle2D.Double(0, 0, afterSecond.getBounds().getX() - beforeSecond.getBounds()
        .getX(), LocationUtils.getMaxY(afterSecond.getBounds()) - LocationUtils.getMaxY(beforeSecond.getBounds()));

    // Both height differences near zero mean both pairs are on one line, which counts as aligned.
    if (rectFirst.getHeight() < 0.01 && rectSecond.getHeight() < 0.01) {
      return true;
    }
    // A zero height on one side would divide by zero below.
    if (rectFirst.getHeight() <= 0.01 || rectSecond.getHeight() <= 0.0) {
      return false;
    }
    return Math.abs(rectFirst.getWidth() / rectFirst.getHeight() - rectSecond.getWidth() / rectSecond.getHeight()) < 0.01;
  }

  /**
   * Notify all {@link ResultModelChangeListener} about a model change
   */
  private void notifyListeners(ChangeInfo modelChangeInfo) {
    // The listener list is transient, so it is null after deserialization until a listener is added.
    if (changeListeners == null) {
      return;
    }
    // Notify backwards so that when notified listeners remove themselves
    // it doesn't affect to the iteration
    for (int i = changeListeners.size() - 1; i >= 0; i--) {
      changeListeners.get(i).modelChanged(modelChangeInfo);
    }
  }

  List<ResultModelChangeListener> getChangeListeners() {
    // The listener list is transient, so it is null after deserialization until a listener is added.
    if (changeListeners == null) {
      changeListeners = new ArrayList<>();
    }
    return changeListeners;
  }

  /**
   * Read access to parameters used to create this model
   *
   * @return data which detail how the comparing was created
   */
  public InfoData getComparisonParameters() {
    return data.getInfo();
  }

  /**
   * The differences between the two PDFs.
   *
   * @param filtered whether the filtered differences are requested
   * @return possibly empty list of differences
   * @see DiffGroup
   */
  public List<DiffGroup> getDifferences(boolean filtered) {
    return data.getDiffs(filtered, false);
  }

  /**
   * Returns the number of specified differences
   *
   * @param modificationType type of the differences to count
   * @param filtered         whether the filtered differences are counted
   * @return The number of differences of the specified type
   */
  public int getDifferences(Modification.ModificationType modificationType, boolean filtered) {
    int count = 0;
    for (DiffGroup d : data.getDiffs(filtered, false)) {
      for (Modification modification : d.getModifications()) {
        if (modification.getModificationType() == modificationType) {
          ++count;
        }
      }
    }
    return count;
  }

  /**
   * The difference count comparison.
   *
   * @param filtered whether the filtered differences are counted
   * @return count of differences to show in the result
   */
  public int getDifferencesCount(boolean filtered) {
    int count = 0;
    List<DiffGroup> diffs = data.getDiffs(filtered, false);
    // Filtered counts ask the data, which follows the visible types; unfiltered counts skip sync
    // groups, which only align the documents.
    if (filtered) {
      for (DiffGroup gr : diffs) {
        count += data.getDifferencesCount(gr);
      }
    } else {
      // skip the sync groups
      for (DiffGroup gr : diffs) {
        if (gr.getType() != DiffGroup.GroupType.Sync) {
          count += gr.getDifferencesCount();
        }
      }
    }
    return count;
  }

  /**
   * Get the data of a specific filter
   *
   * @param filterType the type of the desired filter
   * @return the data or null
   */
  public synchronized HighlightData getHighlightData(String filterType) {
    return data.getHighlights().get(filterType);
  }

  /**
   * The results for the given page number.
   *
   * @param page          the index of the page
   * @param firstDocument true for the results of the left document
   * @return the list of highlights, maybe null
   */
  public List<HighlightData.Highlight> getHighlightsForPage(final int page, final boolean firstDocument) {
    Map<String, HighlightData> allData = data.getHighlights();
    if (allData.isEmpty()) {
      return null;
    }
    // check if page exists
    ResultPage resultPage = data.getPage(page, firstDocument);
    if (resultPage == null) {
      return null;
    }
    // With one highlight source its own list is returned directly, without copying it into a new
    // list.
    if (allData.size() == 1) {
      HighlightData d = allData.values().iterator().next();
      final String type = d.getFilterKey();
      if (settings.isEnabled(new Painter.HighlightColorSetting(type))) {
        List<HighlightData.Highlight> highlights = d.getPageHighlights(page, firstDocument);
        if (highlights != null) {
          // Highlights without a type take the key of their filter, so painters can pick the
          // color.
          highlights.forEach(h -> {
            if (h.getType() == null) {
              h.setType(type);
            }
          });
        }
        return highlights;
      }
      return null;
    }
    List<HighlightData.Highlight> highlights = new ArrayList<>();
    for (HighlightData d : allData.values()) {
      final String type = d.getFilterKey();
      if (settings.isEnabled(new Painter.HighlightColorSetting(type))) {
        List<HighlightData.Highlight> htl = d.getPageHighlights(page, firstDocument);
        if (htl != null) {
          htl.forEach(h -> {
            if (h.getType() == null) {
              h.setType(type);
            }
          });
          highlights.addAll(htl);
        }
      }
    }
    // Null instead of an empty list, matching the earlier return when no highlights exist.
    return !highlights.isEmpty() ? highlights : null;
  }

  /**
   * The numbers of pages in the first (on the left side) or right document.
   *
   * @param firstDocument get the count for the first (on the left side) or right
   *                      document
   * @return the numbers of pages
   */
  public int getPageCount(boolean firstDocument) {
    return data.getPageCount(firstDocument);
  }

  /**
   * Get internal data
   *
   * @return data object, never null
   */
  ResultModelData getModelData() {
    return data;
  }

  /**
   * Get the page containing the difference result
   *
   * @param pageIdx       index of the page to get (starts at zero).
   * @param firstDocument get the page from the first (on the left side) or right
   *                      document
   * @return the diff page, maybe null
   */
  public ResultPage getPage(int pageIdx, boolean firstDocument) {
    // Out-of-range indexes give null instead of being passed to the data.
    if (pageIdx < 0 || pageIdx >= data.getPageCount(firstDocument)) {
      return null;
    }
    return getResultPage(pageIdx, firstDocument);
  }

  /**
   * Get the offsets where the pages start. The index of the offset directly corresponds to the page
   * num and contains the Y offset where that page starts.
   *
   * @param left true for the first document (on the left side), otherwise false
   * @return an array of longs with one long per page
   */
  private long @Nonnull [] getPageOffsets(boolean left) {
    // The cache is rebuilt whenever the page count for the side differs from its length, because
    // pages are added while a comparison is still running.
    long[] cache = left ? firstPageOffsets : secondPageOffsets;
    int pagesForSide = data.getPageCount(left);
    if (cache == null || cache.length != pagesForSide) {
      cache = new long[pagesForSide];
      long startOffset = 0;
      for (int i = 0; i < pagesForSide; i++) {
        ResultPage page = data.getPage(i, left);
        if (page != null) {
          // A missing page keeps the previous start offset, so the array stays non-decreasing and
          // binary search on it still works.
          startOffset = page.getPageOffset();
        }
        cache[i] = startOffset;
      }
      if (left) {
        firstPageOffsets = cache;
      } else {
        secondPageOffsets = cache;
      }
    }
    return cache;
  }

  /**
   * Get the page at the given position
   *
   * @param pos  the position in the model space having 0,0 on the top left
   * @param side true if we are interested in the left document
   * @return the page at this position if any
   */
  public ResultPage getPageAt(Point pos, boolean side) {
    // Without pages there is nothing to search, and index 0 would not exist.
    if (data.getPageCount(side) == 0) {
      return null;
    }
    // Positions above the first page map to page 0, because the binary search would give index -1
    // for them.
    if (pos.y < 0) {
      return data.getPage(0, side);
    }
    // Page offsets are ascending, so a binary search finds the page whose start is at or below
    // pos.y; a miss returns -(insertion point)-1, and -index-2 turns that into the page before the
    // insertion point. Example: offsets {0, 800, 1600} and y=1000 give -3, so index 1.
    int index = Arrays.binarySearch(getPageOffsets(side), pos.y);
    if (index < 0) {
      index = -index - 2;
    }
    ResultPage page = data.getPage(index, side);
    // Steps back over zero-height pages that only pad one side, so a position never resolves to an
    // empty page; page index 0 stops the walk.
    while (page != null && !CollapsePagesModelData.isRealPage(page) && page.getHeight() == 0 && page
        .getPageIndex() > 0) {
      // pages with size 0 with one of the sides and without filters are no pages
      page = data.getPage(page.getPageIndex() - 1, side);
    }
    return page;
  }

  /**
   * The cache for the page images.
   *
   * @return the <code>PageImageCache</code> for this <code>ResultModel</code>.
   */
  public PageImageCache getPageImageCache() {
    return data.getPageImageCache();
  }

  /**
   * @param pageIdx       index of result to return.
   * @param firstDocument true for the first document
   * @return result details
   */
  ResultPage getResultPage(int pageIdx, boolean firstDocument) {
    return data.getPage(pageIdx, firstDocument);
  }

  /**
   * Checks whether both documents have no pages.
   *
   * @return is true if no data has been found
   */
  public boolean isEmpty() {
    return data.getPageCount(true) == 0 && data.getPageCount(false) == 0;
  }

  /**
   * Return if the visibility of the given key is enabled.
   *
   * @param key the unique key to check
   * @return true if enabled otherwise false
   */
  public boolean isVisible(VisibilitySetting key) {
    return settings.isEnabled(key);
  }

  /**
   * Removes a {@link com.inet.pdfc.results.ResultModel.ResultModelChangeListener}
   * which listens about model changes
   *
   * @param listener listener to remove
   */
  public void removeChangeListener(ResultModelChangeListener listener) {
    // Creating a list here keeps remove from failing after deserialization, where the transient
    // list is null.
    if (changeListeners == null) {
      changeListeners = new ArrayList<>();
    }
    changeListeners.remove(listener);
  }

  /**
   * The comparison information details add to model
   *
   * @param infoData comparison data
   */
  void applyInfo(InfoData infoData) {
    data.setInfo(infoData);
    // Negative page counts mean the info is not complete yet, so listeners get INIT only when both
    // counts are known.
    if (infoData.getFirstPageCount() >= 0 && infoData.getSecondPageCount() >= 0) {
      notifyListeners(new ChangeInfo(STATE_CHANGE_TYPE.INIT, null, this, data.getProgress()));
    }
  }

  /**
   * Apply the given settings to this model and notify the listeners about the changes
   */
  public void setSetting(Settings setting) {
    if (setting == null) {
      PDFCCore.LOGGER_CORE.warn("new setting should be set, but the settings is null");
      return;
    }
    Map<String, VisibilitySetting> changeMap = new HashMap<>();
    boolean typesFilterChanged = false;

    // Options, export and meta options are treated the same way; color settings among them also
    // have their color compared.
    List<@Nonnull VisibilitySetting> allSettings = new ArrayList<>();
    allSettings.addAll(Arrays.asList(Settings.OPTION.values()));
    allSettings.addAll(Arrays.asList(Settings.EXPORT.values()));
    allSettings.addAll(Arrays.asList(Settings.METAOPTION.values()));
    for (VisibilitySetting change : allSettings) {
      boolean changed = applyVisibilitySetting(change, setting);
      if (changed) {
        changeMap.put(SettingsControl.getKey(change, SettingsControl.PURPOSE.visibility), change);
      }
      if (change instanceof ColorSetting) {
        ColorSetting color = (ColorSetting) change;
        Color newColor = setting.getColor(color);
        Color oldColor = settings.getColor(color);
        if (!Objects.equals(oldColor, newColor)) {
          settings.setColor(newColor, color);
          changeMap.put(SettingsControl.getKey(change, SettingsControl.PURPOSE.color), change);
        }
      }
    }
    if (settings.isEnabled(Settings.OPTION.ONLYPAGESWITHDIFFS)) {
      // Collapsing to pages with differences wraps the current data once; the page offsets are
      // reset because page positions change with the wrapper.
      if (!(data instanceof CollapsePagesModelData)) {
        data = new CollapsePagesModelData(data);
        data.finish();
        typesFilterChanged = true;
        firstPageOffsets = null;
        secondPageOffsets = null;
      }
    } else if (data instanceof CollapsePagesModelData) {
      // Turning the option off goes back to the wrapped data, and the offsets have to be rebuilt
      // for that layout.
      data = ((CollapsePagesModelData) data).getOriginalData();
      typesFilterChanged = true;
      firstPageOffsets = null;
      secondPageOffsets = null;
    }
    for (Modification.ModificationType type : Modification.ModificationType.values()) {
      if (applyVisibilitySetting(type, setting)) {
        changeMap.put(SettingsControl.getKey(type, SettingsControl.PURPOSE.visibility), type);
        typesFilterChanged = true;
      }
      Color newColor = setting.getMarkerColor(type);
      Color oldColor = settings.getMarkerColor(type);
      if (!Objects.equals(oldColor, newColor)) {
        settings.setMarkerColor(newColor, type);
        changeMap.put(SettingsControl.getKey(type, SettingsControl.PURPOSE.marker), type);
      }
      Color newOutlineColor = setting.getOutlineColor(type);
      Color oldOutlineColor = settings.getOutlineColor(type);
      if (!Objects.equals(oldOutlineColor, newOutlineColor)) {
        settings.setColor(newOutlineColor, type);
        changeMap.put(SettingsControl.getKey(type, SettingsControl.PURPOSE.outline), type);
      }
    }
    // Extension names come from the plugins on first use and are cached, so plugins loaded later
    // are not seen.
    initExtensionNames();
    for (String extensionName : extensionNames) {
      Painter.HighlightColorSetting change = new Painter.HighlightColorSetting(extensionName);
      boolean changed = applyVisibilitySetting(change, setting);
      if (changed) {
        changeMap.put(SettingsControl.getKey(change, SettingsControl.PURPOSE.visibility), change);
      }
      changed = applyColorSetting(change, setting);
      if (changed) {
        changeMap.put(SettingsControl.getKey(change, SettingsControl.PURPOSE.color), change);
      }
    }
    for (ObjectSetting objectSetting : setting.getAllObjectSettingNames()) {
      String name = objectSetting.name();
      Object newValue = setting.getSetting(name);
      Object oldValue = settings.getSetting(name);
      if (!Objects.equals(oldValue, newValue)) {
        settings.setSetting(newValue, name);
        changeMap.put(SettingsControl.getKey(objectSetting, SettingsControl.PURPOSE.object), objectSetting);
      }
      // The difference limit is applied to the data even when the stored setting did not change,
      // because the data may be a new wrapper; null means no limit (-1).
      if (objectSetting.getTyp().equals(ResultModelUpdater.DIFF_LIMIT.getTyp()) && data
          .setDifferencesLimit(newValue != null ? ((Number) newValue).intValue() : -1)) {
        changeMap.put(SettingsControl.getKey(objectSetting, SettingsControl.PURPOSE.object), objectSetting);
      }
    }
    // Changing visible types or the page collapsing changes which differences are shown, so the
    // data gets the new type set and every filter is rebound to this model and its current data.
    if (typesFilterChanged) {
      Set<Modification.ModificationType> visibleTypes = Arrays.stream(Modification.ModificationType.values())
          .filter(setting::isEnabled).collect(Collectors.toSet());
      data.setVisibleModTypes(visibleTypes);
      if (resultFilters != null) {
        resultFilters.forEach(r -> r.setResultModel(this));
      }
    }
    // Listeners are only told when at least one key changed, with one FILTER_CHANGE event carrying
    // all changed keys.
    if (changeMap.size() > 0) {
      notifyListeners(new ChangeInfo(this, changeMap, data.getProgress()));
    }
  }

  private boolean applyVisibilitySetting(@Nonnull VisibilitySetting change, @Nonnull Settings settings) {
    boolean oldEnabled = this.settings.isEnabled(change);
    boolean newEnabled = settings.isEnabled(change);
    boolean changed = oldEnabled != newEnabled;
    if (changed) {
      this.settings.setEnabled(settings.isEnabled(change), change);
    }
    return changed;
  }

  private boolean applyColorSetting(@Nonnull ColorSetting change, @Nonnull Settings setting) {
    Color newColor = setting.getColor(change);
    Color oldColor = settings.getColor(change);
    boolean changed = !Objects.equals(newColor, oldColor);
    if (changed) {
      settings.setColor(newColor, change);
    }
    return changed;
  }

  /**
   * Get the setting
   *
   * @return not null
   */
  public @Nonnull Settings getSettings() {
    // Returns a copy, so changes to it do not reach the model without setSetting.
    return settings.copy();
  }

  // ########## ResultFilter #####################

  /**
   * Adds a new {@code ResultFilter} to this <code>ResultModel</code>.
   *
   * @param filter the {@code ResultFilter} to add
   */
  void addResultFilter(ResultFilter filter) {
    if (resultFilters == null) {
      resultFilters = new ArrayList<>();
    }
    // A filter is added only once; it is bound, hooked to the visibility relay and then given all
    // unfiltered differences.
    if (!resultFilters.contains(filter)) {
      resultFilters.add(filter);
      filter.setResultModel(this);
      filter.addChangeListener(visibilityChangeConsumer);
      filter.filterDifferences(getDifferences(false));
    }
  }

  /**
   * Removes an existing {@code ResultFilter} from this <code>ResultModel</code>.
   *
   * @param filter the {@code ResultFilter} to remove
   */
  void removeResultFilter(ResultFilter filter) {
    if (resultFilters == null) {
      return;
    }
    resultFilters.remove(filter);
    // The listener is removed even when the filter was not in the list.
    filter.removeChangeListener(visibilityChangeConsumer);
  }

  /**
   * Returns the current {@code ResultFilter} list.
   *
   * @return the current {@code ResultFilter} list
   */
  List<ResultFilter> getResultFilters() {
    // Returns a copy, so callers cannot change the registered filters.
    return resultFilters != null ? new ArrayList<>(resultFilters) : new ArrayList<>(1);
  }

  private static boolean areBottomsAligned(PagedElement first, PagedElement second) {
    // Bottoms within half a unit count as one base line; missing elements are never aligned.
    return first != null && second != null
        && Math.abs(LocationUtils.getMaxY(first.getBounds()) - LocationUtils.getMaxY(second.getBounds())) < 0.5;
  }

  /**
   * Listener to model updates and events
   */
  public interface ResultModelChangeListener {

    /**
     * Report an error.
     *
     * @param errorExpl the error detail
     * @param isFatal   if the error cancels engine
     * @param source    that cause the error
     * @return true if the error was handled by this callback.
     */
    boolean errorOcurred(ExceptionData errorExpl, boolean isFatal, BasePresenter.ERROR_SOURCE source);

    /**
     * The model has changed
     *
     * @param data details about the model changing
     */
    void modelChanged(ChangeInfo data);
  }

  /**
   * Describes the change of a ResultModel
   */
  public enum STATE_CHANGE_TYPE {
    /*
     * Old contents gone
     */
    CLEARED,
    /*
     * New contents are available (first pdf and session info are set)
     */
    INIT,
    /*
     * New stable partial result is available (diffs)
     */
    INCREMENTAL,
    /*
     * Comparison finished
     */
    COMPLETED,
    /*
     * Filter was applied to diffs.
     */
    FILTER_CHANGE,
    /*
     * Highlights were updated
     */
    HIGHLIGHT_UPDATE,
    /**
     * Change in the progress
     */
    PROGRESS_UPDATE,
    /**
     * A Filter or User triggered a visibility change.
     */
    VISIBILITY_CHANGE
  }

  /**
   * Describes a change of a ResultModel
   */
  public static class ChangeInfo {

    private STATE_CHANGE_TYPE type;

    private int startL = -1;

    private int startR = -1;

    private int endL = -1;

    private int endR = -1;

    private float progress = 0;

    private ResultModel source;

    private Map<String, VisibilitySetting> changedSettings = new HashMap<>();

    private Map<DiffGroup, Set<Modification>> visibilityChanges;

    public ChangeInfo(ResultModel source, Map<DiffGroup, Set<Modification>> visibilityChanged) {
      this.source = source;
      this.type = STATE_CHANGE_TYPE.VISIBILITY_CHANGE;
      this.visibilityChanges = visibilityChanged;
    }

    public ChangeInfo(STATE_CHANGE_TYPE type, ResultModel source, PageReadDone doneChunk, ProgressState progress) {
      this.type = type;
      this.source = source;
      this.progress = progress.calculateProgressValue();
      this.startL = doneChunk.getStart(true);
      this.startR = doneChunk.getStart(false);
      this.endL = doneChunk.getEnd(true);
      this.endR = doneChunk.getEnd(false);
    }

    public ChangeInfo(STATE_CHANGE_TYPE type, ResultModel source, PageFilterDone doneChunk, ProgressState progress) {
      this.type = type;
      this.source = source;
      this.progress = progress.calculateProgressValue();
      // A filter chunk marks only where filtering started or where it ended, so the other pair
      // stays -1.
      if (doneChunk.isFirst()) {
        this.startL = doneChunk.getPageIndex();
        this.startR = doneChunk.getPageIndex();
      } else {
        this.endL = doneChunk.getPageIndex();
        this.endR = doneChunk.getPageIndex();
      }
    }

    public ChangeInfo(ResultModel source, Map<String, VisibilitySetting> changedSettings, ProgressState progress) {
      this.source = source;
      this.changedSettings = changedSettings;
      this.type = STATE_CHANGE_TYPE.FILTER_CHANGE;
      this.progress = progress.calculateProgressValue();
      this.startL = 0;
      this.startR = 0;
      // A settings change affects every page; the larger page count covers both documents.
      int countRem = Math.max(source.getPageCount(true), source.getPageCount(false));
      this.endL = countRem;
      this.endR = countRem;
    }

    public ChangeInfo(ResultModel source, ProgressState progress) {
      this.source = source;
      State id = progress.getId();
      if (id == State.START || id == State.COMPARING) {
        this.type = STATE_CHANGE_TYPE.PROGRESS_UPDATE;
      } else {
        this.type = STATE_CHANGE_TYPE.COMPLETED;
      }
      this.progress = progress.calculateProgressValue();
      this.startL = 0;
      this.startR = 0;
      this.endL = source.getPageCount(true);
      this.endR = source.getPageCount(false);
    }

    public ChangeInfo(STATE_CHANGE_TYPE type, List<@Nonnull ? extends DiffGroup> newDiffs, ResultModel source,
                      ProgressState progress) {
      this.type = type;
      this.source = source;
      this.progress = progress.calculateProgressValue();
      if (newDiffs != null && newDiffs.size() > 0) {
        @Nonnull
        DiffGroup firstGroup = newDiffs.get(0);
        IDiffGroupBounds firstBe = firstGroup.getBoundingElements();
        if (firstGroup.getRemovedElements() != null && firstGroup.getRemovedElements().size() > 0) {
          this.startL = firstGroup.getRemovedElements().get(0).getPageIndex();
        } else if (firstBe.getBeforeFirst() != null) {
          this.startL = firstBe.getBeforeFirst().getPageIndex();
        } else if (firstBe.getAfterFirst() != null) {
          this.startL = firstBe.getAfterFirst().getPageIndex();
        }

        if (firstGroup.getAddedElements() != null && firstGroup.getAddedElements().size() > 0) {
          this.startR = firstGroup.getAddedElements().get(0).getPageIndex();
        } else if (firstBe.getBeforeSecond() != null) {
          this.startR = firstBe.getBeforeSecond().getPageIndex();
        } else if (firstBe.getAfterSecond() != null) {
          this.startR = firstBe.getAfterSecond().getPageIndex();
        }

        DiffGroup lastGroup = newDiffs.get(newDiffs.size() - 1);
        IDiffGroupBounds lastBe = lastGroup.getBoundingElements();
        if (lastGroup.getRemovedElements() != null && !lastGroup.getRemovedElements().isEmpty()) {
          this.endL = lastGroup.getRemovedElements().get(lastGroup.getRemovedElements().size() - 1).getPageIndex();
        } else if (lastBe.getAfterFirst() != null) {
          this.endL = lastBe.getAfterFirst().getPageIndex();
        } else if (lastBe.getBeforeFirst() != null) {
          this.endL = lastBe.getBeforeFirst().getPageIndex();
        }
        if (lastGroup.getAddedElements() != null && !lastGroup.getAddedElements().isEmpty()) {
          this.endR = lastGroup.getAddedElements().get(lastGroup.getAddedElements().size() - 1).getPageIndex();
        } else if (lastBe.getAfterSecond() != null) {
          this.endR = lastBe.getAfterSecond().getPageIndex();
        } else if (lastBe.getBeforeSecond() != null) {
          this.endR = lastBe.getBeforeSecond().getPageIndex();
        }
      }
      // A missing side takes the other side's page range, so both documents refresh together.
      if (this.startL < 0 && this.startR >= 0) {
        this.startL = this.startR;
      }
      if (this.startR < 0 && this.startL >= 0) {
        this.startR = this.startL;
      }
      if (this.endL < 0 && this.endR >= 0) {
        this.endL = this.endR;
      }
      if (this.endR < 0 && this.endL >= 0) {
        this.endR = this.endL;
      }
    }

    /**
     * Filter changes
     *
     * @return changes, not null
     */
    public Map<String, VisibilitySetting> getChangedSettings() {
      return changedSettings;
    }

    /**
     * @return the visibilityChanges
     */
    public Map<DiffGroup, Set<Modification>> getVisibilityChanges() {
      return visibilityChanges;
    }

    public int getStartL() {
      return startL;
    }

    public int getStartR() {
      return startR;
    }

    public int getEndL() {
      return endL;
    }

    public int getEndR() {
      return endR;
    }

    public STATE_CHANGE_TYPE getType() {
      return type;
    }

    public ResultModel getSource() {
      return source;
    }

    public boolean isAffected(int pageNr, boolean firstDoc) {
      int s = firstDoc ? startL : startR;
      int e = firstDoc ? endL : endR;
      // Both bounds unset: no page is affected. End unset: every page from the start onward is
      // affected.
      if (s < 0 && e < 0) {
        return false;
      }
      if (e < 0) {
        return pageNr >= s;
      }
      return pageNr >= s && pageNr <= e;
    }

    public float getProgress() {
      return progress;
    }
  }

}
