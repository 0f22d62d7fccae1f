package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.ConfigurableDataSource;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.DataSource;
import com.inet.pdfc.generator.PageCountListener;
import com.inet.pdfc.generator.comparator.DrawableElementDiffOptimizer;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.ElementDiffRun;
import com.inet.pdfc.generator.comparator.ElementDiffSegment;
import com.inet.pdfc.generator.comparator.ElementDiffToCompareDiffGroups;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.postcompare.PostCompareProcessor;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.resultfilter.DiffGroupMergeFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.Pair;
import com.inet.thread.ThreadPool;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Creates the diff of two element streams step by step while pages are still being added.
 */
public class ContinuousDiffer extends DrawableElementDiffOptimizer implements ConfigurableDataSource
{
  private double timeLimitSeconds = 120;

  @Nonnull
  private IElementComparator comparator;

  @Nonnull
  private List<DrawableElement> leftElements = new ArrayList<DrawableElement>();

  @Nonnull
  private List<DrawableElement> rightElements = new ArrayList<DrawableElement>();

  @Nonnull
  private List<DrawableElement> pendingLeft = new ArrayList<DrawableElement>();

  @Nonnull
  private List<DrawableElement> pendingRight = new ArrayList<DrawableElement>();

  private final PostCompareProcessor postCompare;

  /** Budget flag shared across recursive sub-calls within a single computeGroups() run. */
  private boolean budgeted;

  private int leftBudget;

  private int rightBudget;

  /** Last elements before the remaining lists, passed to the group builder. */
  private DrawableElement lastLeft;

  private DrawableElement lastRight;

  private ContinuousStats stats;

  private boolean finished;

  private transient PageCountListener pageCounts;

  private transient volatile boolean aborted = false;

  private JFrame monitorFrame;

  private int activeCompares;

  private boolean mergeFactorPositive = false;
  
  @Override
  protected @Nonnull List<DrawableElement> getCompareList1() {
    return leftElements;
  }

  @Override
  protected @Nonnull List<DrawableElement> getCompareList2() {
    return rightElements;
  }

  @Override
  protected @Nonnull IElementComparator getPairComparator() {
    return comparator;
  }

  public ContinuousDiffer(@Nonnull IElementComparator comparator, @Nullable PostCompareProcessor postCompare,
                          int maxWindow, boolean hasMergeFactor, @Nullable PageCountListener pageCounts) {
    this.comparator = comparator;
    this.postCompare = postCompare;
    this.pageCounts = pageCounts;
    this.mergeFactorPositive = hasMergeFactor;

    stats = new ContinuousStats(maxWindow);
    // A window of 0 or less marks the source as finished from the start, so getState always
    // reports canCompare.
    finished = maxWindow <= 0;

    // show a monitor window (debug mode)
    if("true".equals(System.getProperty("pdfc.diff.debug"))) {
      createMonitor();
    }
  }

  private void createMonitor() {
    this.monitorFrame = new JFrame("Diff Monitor");
    // Four rows of three cells: a header row, then left, right and state.
    monitorFrame.setLayout(new GridLayout(4, 3));

    JLabel totalLeftLabel = new JLabel("0");
    JLabel windowLeftLabel = new JLabel("0");

    JLabel totalRightLabel = new JLabel("0");
    JLabel windowRightLabel = new JLabel("0");

    JLabel stateLabel = new JLabel("false");
    JLabel activeLabel = new JLabel("-");

    monitorFrame.add(new JLabel(""));
    monitorFrame.add(new JLabel("Total"));
    monitorFrame.add(new JLabel("Window"));

    monitorFrame.add(new JLabel("Left"));
    monitorFrame.add(totalLeftLabel);
    monitorFrame.add(windowLeftLabel);

    monitorFrame.add(new JLabel("right"));
    monitorFrame.add(totalRightLabel);
    monitorFrame.add(windowRightLabel);

    monitorFrame.add(new JLabel("state"));
    monitorFrame.add(stateLabel);
    monitorFrame.add(activeLabel);

    monitorFrame.setBounds(1000, 20, 280, 160);
    monitorFrame.setVisible(true);

    // Polls every 500 ms and ends when interrupted or when finalize clears monitorFrame. It is a
    // daemon thread, so it does not keep the JVM running.
    Thread monitorThread = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          return;
        }
        if(monitorFrame == null) {
          return;
        }

        int detectCountLeft = stats.detectCount(true);
        int detectPendingLeft = stats.getPending(true);
        int detectCountRight = stats.detectCount(false);
        int detectPendingRight = stats.getPending(false);

        totalLeftLabel.setText(Integer.toString(leftElements.size())+" / "+stats.sizeOf(true));
        windowLeftLabel.setText(detectPendingLeft != Integer.MAX_VALUE ? Integer.toString(detectPendingLeft) + " / " + Integer.toString(detectCountLeft) : "undefined");

        totalRightLabel.setText(Integer.toString(rightElements.size())+" / "+stats.sizeOf(false));
        windowRightLabel.setText(detectPendingRight != Integer.MAX_VALUE ? Integer.toString(detectPendingRight) + " / " + Integer.toString(detectCountRight) : "undefined");

        stateLabel.setText(activeCompares > 0 ? "comparing" : "waiting");
        activeLabel.setText(activeCompares > 0 ? Integer.toString(activeCompares) : "-");
      }
    });

    monitorThread.setDaemon(true);
    monitorThread.setName("OND Diff Monitor");
    monitorThread.start();
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();

    // Hides and disposes the monitor window; the cleared field also ends the polling thread.
    if(this.monitorFrame != null) {
      this.monitorFrame.setVisible(false);
      this.monitorFrame.dispose();
      this.monitorFrame = null;
    }
  }

  @Override
  public void initialize(DataGeneratorListener listener, IProfile profile, PageCountListener pageCountListener,
                         PdfcRenderCache renderCache) {
    this.pageCounts = pageCountListener;
    this.comparator.init(profile);
    if (this.postCompare != null) {
      this.postCompare.init(profile);
    }
  }

  /**
   * Wrapper to create a single diff in one step
   */
  public static List<CompareDiffGroup> simpleDiff(List<DrawableElement> list1, List<DrawableElement> list2, @Nonnull IProfile profile, boolean postCompare) {
    PostCompareProcessor postCompareProcessor = postCompare ? new PostCompareProcessor(profile) : null;
    int mergeFactor = profile.getInt(PDFCProperty.DIFF_MERGE_FACTOR);
    // A window of 1 and counts added before any compare make the single final run compare both
    // whole lists.
    ContinuousDiffer differ = new ContinuousDiffer(ElementComparatorFactory.createComparator(profile),
            postCompareProcessor, 1, mergeFactor > 0, null);

    differ.stats.add(list1.size(), true);
    differ.stats.add(list2.size(), false);
    differ.leftElements.addAll(list1);
    differ.rightElements.addAll(list2);

    // true runs computeGroups in final mode, which loops until both lists are used up.
    List<CompareDiffGroup> diffGroups = differ.getDiffGroups(true);

    // Merging is skipped on an empty result.
    if(mergeFactor > 0 && !diffGroups.isEmpty()) {
      diffGroups = new DiffGroupMergeFilter().filterResult(diffGroups, true);
    }

    return diffGroups;
  }
  
  public void addElements(Page pageInstance, boolean left) {
    // The page's element list is read outside the lock; only the counts and lists of this object
    // are guarded.
    List<DrawableElement> list = pageInstance.getElementList().getList();

    // Each page's elements are counted at once, but while a compare runs they go into the pending
    // lists. The compare holds subList views of leftElements and rightElements, and a structural
    // change to a backing ArrayList would make those views throw ConcurrentModificationException.
    synchronized (this) {
      // update the numbers
      stats.add(list.size(), left);

      if (activeCompares > 0) {
        if(left) {
          pendingLeft.addAll(list);
        } else {
          pendingRight.addAll(list);
        }
      } else {
        if(left) {
          leftElements.addAll(list);
        } else {
          rightElements.addAll(list);
        }
      }
    }
  }

  @Override
  public List<CompareDiffGroup> getDiffGroups(boolean finished) {
    this.finished = finished;

    // Partial mode exactly when not finished. A null result becomes an empty list, so callers
    // never get null.
    List<CompareDiffGroup> result = computeGroups(!finished);
    if(result == null) {
      result = new ArrayList<CompareDiffGroup>();
    }

    return result;
  }

  @Override
  public void setTotalPages(int leftTotalPages, int rightTotalPages) {
    // we don't have a fixed count, so ignore
  }

  private void notifyPageIndices() {
    if (pageCounts != null) {
      // report the page of the first remaining element on each side
      int leftIndex = leftElements.size() > 0 ? leftElements.get(0).getPageIndex() : -1;
      int rightIndex = rightElements.size() > 0 ? rightElements.get(0).getPageIndex() : -1;
      pageCounts.onPagesCounted(leftIndex, rightIndex);
    }
  }

  /**
   * Reports -1 for both sides to the page count listener.
   */
  private void notifyPagesReset() {
    if (pageCounts != null) {
      pageCounts.onPagesCounted(-1, -1);
    }
  }

  public List<CompareDiffGroup> computeGroups(boolean isPartial) {
    List<CompareDiffGroup> result = new ArrayList<CompareDiffGroup>();

    try {
      do {
        synchronized (this) {
          activeCompares++;
        }

        // activeCompares is already raised here, so pages that arrive meanwhile wait in the
        // pending lists. The finally block flushes them.
        if(aborted) {
          return result;
        }

        int requiredElements = stats.maxPending();

        int currentMaxLeft = leftElements.size();
        int currentMaxRight = rightElements.size();

        // Windowed run. Only the first maxPending elements of each side are compared, and half of
        // that is the budget of elements that may be settled. For example, a window of 200 gives a
        // budget of 100 per side; the rest is compared again in a later run with more data behind
        // it.
        if(currentMaxLeft >= requiredElements && currentMaxRight >= requiredElements) {
          // the required window is reached - compare with a budget
          budgeted = true;
          currentMaxLeft = requiredElements;
          currentMaxRight = requiredElements;
          leftBudget = requiredElements / 2;
          rightBudget = requiredElements / 2;
        } else if(isPartial) {
          // there are not enough elements yet - return the result gathered so far
          return result.size() > 0 ? result : null;
        } else {
          // not enough elements, but this is the final run - compare all without a budget
          budgeted = false;

          currentMaxLeft = leftElements.size();
          currentMaxRight = rightElements.size();
        }

        // automatically optimize the timeout. we assume an runtime of n^1.18
        timeLimitSeconds = Math.max(30, 3 + Math.pow(Math.max(currentMaxLeft, currentMaxRight), 1.18) / 1000);

        // Views over the window. The whole list is used when the window covers it.
        List<DrawableElement> maxLeft = currentMaxLeft < leftElements.size() ? leftElements.subList(0, currentMaxLeft) : leftElements;
        List<DrawableElement> maxRight = currentMaxRight < rightElements.size() ? rightElements.subList(0, currentMaxRight) : rightElements;

        LinkedList<ElementDiffRun> documentDiff;
        try {
          documentDiff = diffWithTimeout(maxLeft, maxRight);
          checkAborted();
        } catch (DiffAbortedException e) {
          return result;
        }

        reduceResult(documentDiff);
        fixAlignmentMixups(documentDiff);

        LinkedList<ElementDiffSegment> optimized = optimizeResult(documentDiff, true);
        // a trailing difference may still change with more data - drop it
        if(optimized.size() > 1 && !optimized.getLast().isEqual()) {
          optimized.removeLast();
        }

        List<CompareDiffGroup> compareDiffs = ElementDiffToCompareDiffGroups.build(optimized, leftElements, rightElements, lastLeft, lastRight,
                postCompare, mergeFactorPositive,
                ElementDiffToCompareDiffGroups::defaultHyphenationCheck);
        result.addAll(compareDiffs);

        ElementDiffSegment lastGroup = optimized.size() > 0 ? optimized.getLast() : null;
        // Nothing was consumed on either side. Without this return the final loop would repeat the
        // same compare forever.
        if(lastGroup == null || (lastGroup.getEndOffset1() == 0 && lastGroup.getEndOffset2() == 0)) {
          notifyPagesReset();
          return result;
        }

        // Partial runs copy the cut lists, since pages will be appended to them. The final loop
        // keeps the views.
        if(isPartial) {
          applySegment(lastGroup, true);
        } else {
          // remove the processed elements
          applySegment(lastGroup, false);
        }
        notifyPageIndices();
      } while(!isPartial);

      return result;

    } finally {
      synchronized (this) {
        flushPending();
        activeCompares = 0;
      }
    }
  }

  /**
   * Move any pending elements (collected during an active compare) into the main lists.
   */
  private synchronized void flushPending() {
    if(pendingLeft.size() > 0) {
      leftElements.addAll(pendingLeft);
      pendingLeft.clear();
    }
    if(pendingRight.size() > 0) {
      rightElements.addAll(pendingRight);
      pendingRight.clear();
    }
  }

  /**
   * Offsets of the segment refer to the current lists, so lastLeft and lastRight must be read
   * before the lists are cut.
   */
  private void applySegment(ElementDiffSegment lastGroup, boolean retain) {
    int newStart1 = lastGroup.getEndOffset1();
    int newStart2 = lastGroup.getEndOffset2();

    // remove counts from the computation
    stats.removeCounts(newStart1, newStart2);

    // remember the last element compare results for pages compare
    if(newStart1 > 0) {
      // After a difference, the reference element is the one just before the segment, or null if
      // the segment starts the list. After an equal run it is the last element of the run.
      if(!lastGroup.isEqual()) {
        lastLeft = lastGroup.getOffset1() > 0 ? leftElements.get(lastGroup.getOffset1() - 1) : null;
      } else {
        lastLeft = leftElements.get(newStart1 - 1);
      }
    }
    if(newStart2 > 0) {
      if(!lastGroup.isEqual()) {
        lastRight = lastGroup.getOffset2() > 0 ? rightElements.get(lastGroup.getOffset2() - 1) : null;
      } else {
        lastRight = rightElements.get(newStart2 - 1);
      }
    }

    // drop the processed elements
    leftElements = leftElements.subList(newStart1, leftElements.size());
    rightElements = rightElements.subList(newStart2, rightElements.size());

    // The cut lists are subList views of the old lists. The copy detaches them, so the dropped
    // prefix is no longer held and views do not stack up over several runs.
    if(retain) {
      // we changed the lists, copy them to rebase them
      leftElements = new ArrayList<>(leftElements);
      rightElements = new ArrayList<>(rightElements);
    }
  }

  /**
   * Diff with the configured timeout covering the whole recursion.
   */
  private LinkedList<ElementDiffRun> diffWithTimeout(List<DrawableElement> l1, List<DrawableElement> l2) {
    long deadline;
    if (timeLimitSeconds <= 0.0) {
      // Set a deadline far enough in the future.
      deadline = Long.MAX_VALUE;
    } else {
      deadline = System.currentTimeMillis() + (long) (timeLimitSeconds * 1000);
    }
    return diffRange(l1, l2, deadline);
  }

  /**
   * Find the differences between two lists of drawable elements. Strips off common prefix and suffixes (by
   * {@link #comparator}) then delegates to {@link #diffBounded}, which may recurse for sub-ranges.
   */
  private @Nonnull LinkedList<ElementDiffRun> diffRange(List<DrawableElement> text1, List<DrawableElement> text2, long deadline) {
    // Check for null inputs.
    if (text1 == null || text2 == null) {
      throw new IllegalArgumentException("Null inputs. (diff_main)");
    }

    checkAborted();

    // Sizes match here, so the EQUAL run covers the whole of both lists. Two empty lists give an
    // empty diff.
    if (isIdentical(text1, text2)) {
      LinkedList<ElementDiffRun> diffs = new LinkedList<ElementDiffRun>();
      if (text1.size() != 0) {
        diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.EQUAL, Math.max(text1.size(), text2.size())));
      }
      return diffs;
    }

    int commonPrefix = commonPrefixLength(text1, text2);

    // check if the common prefix stays within the budget
    if(budgeted && (commonPrefix > leftBudget || commonPrefix > rightBudget)) {
      // the prefix exceeds the budget - return only the budgeted number of equal elements
      int numEquals = Math.min(leftBudget, rightBudget);
      budgeted = false;
      LinkedList<ElementDiffRun> diffs = new LinkedList<>();
      diffs.addFirst(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.EQUAL, numEquals));
      return diffs;
    }

    List<DrawableElement> commonPrefixList = text1.subList(0, commonPrefix);

    text1 = text1.subList(commonPrefix, text1.size());
    text2 = text2.subList(commonPrefix, text2.size());

    int commonSuffix = commonSuffixLength(text1, text2);
    List<DrawableElement> commonSuffixList = text1.subList(text1.size() - commonSuffix, text1.size());
    text1 = text1.subList(0, text1.size() - commonSuffix);
    text2 = text2.subList(0, text2.size() - commonSuffix);

    // Compute the diff on the middle block.
    boolean wasBudgeted = budgeted;

    // prefix counts to budget (suffixes too late...)
    int numEquals = commonPrefixList.size();
    if(numEquals != 0 && budgeted) {
      leftBudget -= numEquals;
      rightBudget -= numEquals;
    }

    LinkedList<ElementDiffRun> diffs = diffBounded(text1, text2, deadline);

    // Restore the prefix and suffix.
    if (!commonPrefixList.isEmpty()) {
      // The budget ended inside the middle block, so the prefix is given back to the budget.
      if(wasBudgeted && !budgeted) {
        leftBudget += numEquals;
        rightBudget += numEquals;
      }
      diffs.addFirst(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.EQUAL, commonPrefixList.size()));
    }
    // If the budget ended inside the middle block, the runs stop at the cut. A suffix appended
    // there would sit at the wrong offsets, so it is left out.
    if (!commonSuffixList.isEmpty() && (!wasBudgeted || budgeted)) {
      diffs.addLast(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.EQUAL, commonSuffixList.size()));
    }

    return diffs;
  }

  /**
   * Computes the diff between two lists that have no common prefix and suffix. Quick special cases are tried first,
   * then the lists are split at a long common sub list and the parts are compared recursively. Otherwise the middle
   * snake is searched.
   *
   * @return a linked list of diffs
   */
  private @Nonnull LinkedList<ElementDiffRun> diffBounded(List<DrawableElement> text1, List<DrawableElement> text2, long deadline) {
    LinkedList<ElementDiffRun> diffs = new LinkedList<ElementDiffRun>();

    if (text1.size() == 0) {
      diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.INSERT, text2.size()));
      return diffs;
    }

    if (text2.size() == 0) {
      diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.DELETE, text1.size()));
      return diffs;
    }

    List<DrawableElement> longList = text1.size() > text2.size() ? text1 : text2;
    List<DrawableElement> shortList = text1.size() > text2.size() ? text2 : text1;

    int i = indexOfSublist(longList, shortList, 0);
    // Example: text1 [a b c d] and text2 [b c] give DELETE 1, EQUAL 2, DELETE 1.
    if (i != -1) {
      // Shorter text is inside the longer text (speedup).
      ElementDiffRun.ElementDiffOperation op = (text1.size() > text2.size()) ? ElementDiffRun.ElementDiffOperation.DELETE : ElementDiffRun.ElementDiffOperation.INSERT;
      if (i > 0) { // (i == 0) would create an empty diff
        diffs.add(new ElementDiffRun(op, i));
      }

      diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.EQUAL, shortList.size()));

      int j = i + shortList.size();

      if(j < longList.size()) { // (j == longList.size()) would create an empty diff
        diffs.add(new ElementDiffRun(op, longList.size() - j));
      }
      return diffs;
    }

    // Both lists have at least one element, and the single element was not found in the longer
    // list. The lists are then fully different.
    if (shortList.size() == 1) {
      // Single element.
      // After the previous speedup, the element can't be an equality.
      diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.DELETE, text1.size()));
      diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.INSERT, text2.size()));

      return diffs;
    }

    // Check to see if the problem can be split into two.
    List<DrawableElement>[] hm = findSplit(text1, text2);
    if (hm != null) {
      // A split was found.
      // Send both pairs off for separate processing.

      List<DrawableElement> start1 = hm[0];
      List<DrawableElement> end1 = hm[1];
      List<DrawableElement> start2 = hm[2];
      List<DrawableElement> end2 = hm[3];
      List<DrawableElement> common = hm[4];

      // Example with a budget of 100: if start1 and start2 hold 30 elements and the common part
      // 50, then 80 fits and both are reported. If the common part is 80, then 110 does not fit,
      // and only the start parts are reported.
      if(budgeted) {
        // budgeted - only the first part is compared, the end parts are left for a later run
        int numEquals = common.size();
        if(start1.size() + numEquals <= leftBudget && start2.size() + numEquals <= rightBudget) {
          // the first parts and the common part fit into the budget
          budgeted = false;
          LinkedList<ElementDiffRun> diffsStart = diffRange(start1, start2, deadline);
          diffsStart.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.EQUAL, hm[4].size()));
          return diffsStart;
        } else if(start1.size() <= leftBudget && start2.size() <= rightBudget) {
          // only the first parts fit into the budget
          budgeted = false;
          return diffRange(start1, start2, deadline);
        } else {
          // the first parts exceed the budget - compare them; an empty result ends the budget
          LinkedList<ElementDiffRun> diffsStart = diffRange(start1, start2, deadline);
          // An empty diff of the start parts ends the budget.
          if(diffsStart.size() == 0) {
            budgeted = false;
          }
          return diffsStart;
        }
      } else {
        LinkedList<ElementDiffRun> diffsStart = diffRange(start1, start2, deadline);
        LinkedList<ElementDiffRun> diffsEnd = diffRange(end1, end2, deadline);

        diffsStart.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.EQUAL, hm[4].size()));
        diffsStart.addAll(diffsEnd);
        return diffsStart;
      }
    }

    return middleSnake(text1, text2, deadline);
  }

  /**
   * Find the 'middle snake' of a diff, split the problem in two and return the recursively constructed diff.
   *
   * @param text1
   *          Old list to be diffed.
   * @param text2
   *          New list to be diffed.
   * @param deadline
   *          Deadline passed on to the recursive calls.
   * @return LinkedList of Diff objects.
   */
  private @Nonnull LinkedList<ElementDiffRun> middleSnake(List<DrawableElement> text1, List<DrawableElement> text2, long deadline) {
    // Cache the text lengths to prevent multiple calls.
    final int text1_length = text1.size();
    final int text2_length = text2.size();
    // max_d is half the total length, rounded up; v1 and v2 hold the furthest x on each diagonal
    // k, stored at index v_offset + k. For lengths 5 and 3, max_d is 4, v_length 8 and v_offset 4.
    // An entry of -1 means the diagonal was not reached yet.
    final int max_d = (text1_length + text2_length + 1) / 2;
    final int v_offset = max_d;
    final int v_length = 2 * max_d;
    final int v1[] = new int[v_length];
    final int v2[] = new int[v_length];
    for (int x = 0; x < v_length; x++) {
      v1[x] = -1;
      v2[x] = -1;
    }
    v1[v_offset + 1] = 0;
    v2[v_offset + 1] = 0;
    final int delta = text1_length - text2_length;
    // If the total number of elements is odd, then the front path will
    // collide with the reverse path.
    final boolean front = (delta % 2 != 0);
    // Offsets for start and end of k loop.
    // Prevents mapping of space beyond the grid.
    int k1start = 0;
    int k1end = 0;
    int k2start = 0;
    int k2end = 0;
    int cursor = 0;
    for (int d = 0; d < max_d; d++) {
      checkAborted();

      // Bail out if the deadline is reached.
      if (System.currentTimeMillis() > deadline) {
        break;
      }

      // Walk the front path one step.
      for (int k1 = -d + k1start; k1 <= d - k1end; k1 += 2) {
        final int k1_offset = v_offset + k1;
        int x1;
        if (k1 == -d || (k1 != d && v1[k1_offset - 1] < v1[k1_offset + 1])) {
          x1 = v1[k1_offset + 1];
        } else {
          x1 = v1[k1_offset - 1] + 1;
        }
        int y1 = x1 - k1;
        while (x1 < text1_length && y1 < text2_length) {
          checkAbortPeriodically(cursor++);

          if (comparator.isEqual(text1.get(x1), text2.get(y1))) {
            x1++;
            y1++;
          } else
	    break;

        }
        v1[k1_offset] = x1;
        if (x1 > text1_length) {
          // Ran off the right of the graph.
          k1end += 2;
        } else if (y1 > text2_length) {
          // Ran off the bottom of the graph.
          k1start += 2;
        } else if (front) {
          int k2_offset = v_offset + delta - k1;
          if (k2_offset >= 0 && k2_offset < v_length && v2[k2_offset] != -1) {
            // Mirror x2 onto top-left coordinate system.
            int x2 = text1_length - v2[k2_offset];
            if (x1 >= x2) {
              // Overlap detected.
              return diffSplitAt(text1, text2, x1, y1, deadline);
            }
          }
        }
      }

      // Walk the reverse path one step.
      for (int k2 = -d + k2start; k2 <= d - k2end; k2 += 2) {
        final int k2_offset = v_offset + k2;
        int x2;
        if (k2 == -d || (k2 != d && v2[k2_offset - 1] < v2[k2_offset + 1])) {
          x2 = v2[k2_offset + 1];
        } else {
          x2 = v2[k2_offset - 1] + 1;
        }
        int y2 = x2 - k2;
        while (x2 < text1_length && y2 < text2_length) {
          checkAbortPeriodically(cursor++);
          if (comparator.isEqual(text1.get(text1_length - x2 - 1), text2.get(text2_length - y2 - 1))) {
            x2++;
            y2++;
          } else
	    break;
        }
        v2[k2_offset] = x2;
        if (x2 > text1_length) {
          // Ran off the left of the graph.
          k2end += 2;
        } else if (y2 > text2_length) {
          // Ran off the top of the graph.
          k2start += 2;
        } else if (!front) {
          int k1_offset = v_offset + delta - k2;
          if (k1_offset >= 0 && k1_offset < v_length && v1[k1_offset] != -1) {
            int x1 = v1[k1_offset];
            int y1 = v_offset + x1 - k1_offset;
            // Mirror x2 onto top-left coordinate system.
            x2 = text1_length - x2;
            if (x1 >= x2) {
              // Overlap detected.
              return diffSplitAt(text1, text2, x1, y1, deadline);
            }
          }
        }
      }
    }
    // No overlap was found.
    // Return an insert operation for the whole content and a delete operation for the old content
    // The parts will be inefficient but should be correct
    LinkedList<ElementDiffRun> diffs = new LinkedList<ElementDiffRun>();
    diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.DELETE, text1.size()));
    diffs.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.INSERT, text2.size()));
    return diffs;
  }

  private @Nonnull LinkedList<ElementDiffRun> diffSplitAt(List<DrawableElement> text1, List<DrawableElement> text2, int x, int y, long deadline) {
    checkAborted();

    boolean wasBudgeted = budgeted;
    // The split point lies inside the budget, so the recursion below compares without a budget.
    // Only the first half is compared; the second half is left for a later run.
    if(wasBudgeted && x <= leftBudget && y <= rightBudget) {
      budgeted = false;
    }

    // Use the left and right regions to return 2 diff arrays consecutively.
    List<DrawableElement> text1a = text1.subList(0, x);
    List<DrawableElement> text2a = text2.subList(0, y);

    LinkedList<ElementDiffRun> diffsa;
    if(!wasBudgeted) {
      // not budgeted - compare both halves
      List<DrawableElement> text1b = text1.subList(x, text1.size());
      List<DrawableElement> text2b = text2.subList(y, text2.size());

      // for large halves compare the first one in a sub thread to be able to use two CPUs
      if(text1a.size() > 1000 && text2a.size() > 1000 && text1b.size() > 1000 && text2b.size() > 1000) {
        ThreadPool.Work task = ThreadPool.DEFAULT.startSubThread(new DiffTask(text1a, text2a, deadline), PdfcSession.getSession());
        LinkedList<ElementDiffRun> diffsb = diffRange(text1b, text2b, deadline);

        try {
          // DiffTask is a raw Callable, so its result needs a cast.
          diffsa = (LinkedList<ElementDiffRun>)task.get();
        } catch (DiffAbortedException ex) {
          // rethrow abort cause, so the caller can return. Without it, the result could confuse the parent

          throw ex;
        } catch(Exception ex) {
          // rethrow if the compare was aborted
          checkAborted();

          PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.errorWhileComparing, ex));
          // create a really bad result
          diffsa = new LinkedList<ElementDiffRun>();
          diffsa.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.DELETE, text1.size()));
          diffsa.add(new ElementDiffRun(ElementDiffRun.ElementDiffOperation.INSERT, text2.size()));
        }

        diffsa.addAll(diffsb);
        return diffsa;
      } else {
        diffsa = diffRange(text1a, text2a, deadline);
        diffsa.addAll(diffRange(text1b, text2b, deadline));
        return diffsa;
      }
    } else {
      diffsa = diffRange(text1a, text2a, deadline);
      return diffsa;
    }
  }
  
  /**
   * Determine the common prefix length of two lists of drawable elements. For example,
   * <code>commonPrefix('abc', 'xyz')</code> returns <code>0</code>.
   *
   * @param text1
   *          First list.
   * @param text2
   *          Second list.
   * @return The number of elements common to the start of each list.
   */
  private int commonPrefixLength(List<DrawableElement> text1, List<DrawableElement> text2) {
    int commonLength = 0;
    int n = Math.min(text1.size(), text2.size());
    for (int i = 0; i < n; i++) {
      checkAbortPeriodically(i);

      if (!comparator.isEqual(text1.get(i), text2.get(i))) {
        break;
      }
      commonLength++;
    }
    return commonLength;
  }

  /**
   * Determine the common suffix length of two lists of drawable elements. For example,
   * <code>commonSuffix('abc', 'xyz')</code> returns <code>0</code>.
   *
   * @param text1
   *          First list.
   * @param text2
   *          Second list.
   * @return The number of elements common to the end of each list.
   */
  private int commonSuffixLength(List<DrawableElement> text1, List<DrawableElement> text2) {
    int text1_length = text1.size();
    int text2_length = text2.size();

    int n = Math.min(text1_length, text2_length);
    for (int i = 1; i <= n; i++) {
      checkAbortPeriodically(i - 1);

      // Stops at the first mismatch from the end; i - 1 elements matched before it.
      if (!comparator.isEqual(text1.get(text1_length - i), text2.get(text2_length - i))) {
        return i - 1;
      }
    }
    return n;
  }

  /**
   * Are two lists of drawable elements equal element by element?
   *
   * @param l1 first list
   * @param l2 second list
   * @return true if they are identical
   */
  private boolean isIdentical(List<DrawableElement> l1, List<DrawableElement> l2) {
    if(l1.size() != l2.size()) {
      return false;
    }
    for(int i=0; i<l1.size(); i++) {
      checkAbortPeriodically(i);

      if(!comparator.isEqual(l1.get(i), l2.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Does a sub list of the shorter list exist within the longer list such that the sub list is at least half the
   * length of the longer list?
   *
   * @param text1
   *          First list.
   * @param text2
   *          Second list.
   * @return Five element array of lists, containing the prefix of text1, the suffix of text1, the prefix of text2, the
   *         suffix of text2 and the common middle. Or null if there was no match.
   */
  private List<DrawableElement>[] findSplit(List<DrawableElement> text1, List<DrawableElement> text2) {
    checkAborted();

         if (timeLimitSeconds <= 0) {
      // Don't risk returning a non-optimal diff if we have unlimited time.
            return null;
         }
         List<DrawableElement> longtext = text1.size() > text2.size() ? text1 : text2;
         List<DrawableElement> shorttext = text1.size() > text2.size() ? text2 : text1;
         // A split needs a common run of at least half the longer list. It cannot exist when the
         // shorter list is under half the longer one, or when the longer list has fewer than 4
         // elements.
         if (longtext.size() < 4 || shorttext.size() * 2 < longtext.size()) {
            return null;  // Pointless.
         }

         // Check the second quarter and the third quarter as seeds for a half-match.

    List<DrawableElement>[] hm1;
    List<DrawableElement>[] hm2;
    // Seeds start at the second and third quarter. For a longer list of 100, they start at 25 and
    // 50 and are 25 long. With 3000 or more elements in the shorter list, the first seed is
    // searched in a pool thread.
    if(shorttext.size() < 3000) {
      hm1 = findMatchAround(longtext, shorttext, (longtext.size() + 3) / 4);
      hm2 = findMatchAround(longtext, shorttext, (longtext.size() + 1) / 2);
    } else {
      ThreadPool.Work task = ThreadPool.DEFAULT.startSubThread(new SplitTask(longtext, shorttext, (longtext.size() + 3) / 4), PdfcSession.getSession());

      hm2 = findMatchAround(longtext, shorttext, (longtext.size() + 1) / 2);

      try {
        hm1 = (List<DrawableElement>[])task.get();
      } catch(Exception ex) {
        // An abort is rethrown first, then any other runtime exception. A checked failure drops
        // only the first seed's result.
        checkAborted();
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        hm1 = null; // continue with the other result only
      }
    }

    // now both finding operations has run
    final List<DrawableElement>[] hm;
         if (hm1 == null && hm2 == null) {
            return null;
         } else if (hm2 == null) {
            hm = hm1;
         } else if (hm1 == null) {
            hm = hm2;
         } else {
            // Both matched.  Select the longest.
      hm = (hm1[4].size() > hm2[4].size()) ? hm1 : hm2;
         }

         // A half-match was found, sort out the return data.
         if (text1.size() > text2.size()) {
            return hm;
         } else {
            return new List[]{hm[2], hm[3], hm[0], hm[1], hm[4]};
         }
  }

  /**
   * Does a sub list of shorttext exist within longtext such that the sub list is at least half the length of
   * longtext? This speedup can produce non-minimal diffs.
   *
   * @param longtext
   *          Longer list.
   * @param shorttext
   *          Shorter list.
   * @param i
   *          Start index of quarter length sub list within longtext.
   * @return Five element array of lists, containing the prefix of longtext, the suffix of longtext, the prefix of
   *         shorttext, the suffix of shorttext and the common middle. Or null if there was no match.
   */
  private List<DrawableElement>[] findMatchAround(List<DrawableElement> longtext, List<DrawableElement> shorttext, int i) {
    // Start with a 1/4 length sub list at position i as a seed.
    List<DrawableElement> seed = longtext.subList(i, i + longtext.size() / 4);
    int j = -1;
    List<DrawableElement> best_common = new ArrayList<DrawableElement>();
    List<DrawableElement> best_longtext_a = new ArrayList<DrawableElement>(), best_longtext_b = new ArrayList<DrawableElement>();
    List<DrawableElement> best_shorttext_a = new ArrayList<DrawableElement>(), best_shorttext_b = new ArrayList<DrawableElement>();
    // Every occurrence of the seed in shorttext is extended in both directions, and the longest
    // common run wins. The run is taken from shorttext; its elements only compare equal, so they
    // need not be the same objects as in longtext.
    while ((j = indexOfSublist(shorttext, seed, j + 1)) != -1) {
      int prefixLength = commonPrefixLength(longtext.subList(i, longtext.size()), shorttext.subList(j, shorttext.size()));
      int suffixLength = commonSuffixLength(longtext.subList(0, i), shorttext.subList(0, j));
      if (best_common.size() < suffixLength + prefixLength) {
        best_common = shorttext.subList(j - suffixLength, j + prefixLength);
        best_longtext_a = longtext.subList(0, i - suffixLength);
        best_longtext_b = longtext.subList(i + prefixLength, longtext.size());
        best_shorttext_a = shorttext.subList(0, j - suffixLength);
        best_shorttext_b = shorttext.subList(j + prefixLength, shorttext.size());
      }
    }
    // A match shorter than half the longer list is rejected, so the split stays balanced.
    if (best_common.size() * 2 >= longtext.size()) {
      return new List[] { best_longtext_a, best_longtext_b, best_shorttext_a, best_shorttext_b, best_common };
    } else {
      return null;
    }
  }

  /**
   * Finds the position of a sub list of drawable elements.
   *
   * @param haystack list to search in
   * @param needle sublist to search
   * @param fromIndex position to start at
   * @return offset or -1 if not found
   */
  private int indexOfSublist(List<DrawableElement> haystack, List<DrawableElement> needle, int fromIndex) {
    int cursor = 0;

    outer:
    for(int i=fromIndex; i<=haystack.size()-needle.size(); i++) {
      for(int j=0; j<needle.size(); j++) {
        checkAbortPeriodically(cursor++);

        if(!comparator.isEqual(haystack.get(i+j), needle.get(j))) {
          // match failed - continue with the next start position
          continue outer;
        }
      }
      // reached the needle end - match found
      return i;
    }

    return -1;
  }

  private void checkAborted() {
    if(aborted) {
      throw new DiffAbortedException();
    }
  }

  private void checkAbortPeriodically(int cursor) {
    // Checks the abort flag once every 1024 steps, at cursor 0, 1024, 2048 and so on, so
    // comparator loops stay fast.
    if((cursor & 1023) == 0) {
      checkAborted();
    }
  }

  @Override
  public Pair<Integer> getSyncOffsets() {
    // Pages of the first remaining elements; (0, 0) when either side is empty.
    if(leftElements.size() > 0 && rightElements.size() > 0) {
      return new Pair<>(leftElements.get(0).getPageIndex(), rightElements.get(0).getPageIndex());
    }

    return new Pair<>(0, 0);
  }

  @Override
  public synchronized DataSource.SourceState getState() {
    if(finished) {
      return DataSource.SourceState.canCompare;
    }

    int requestLeft = stats.getPending(true);
    int requestRight = stats.getPending(false);

    // Integer.MAX_VALUE from stats.getPending means no window can be given yet for that side.
    if(requestLeft == Integer.MAX_VALUE) {
      return requestRight == Integer.MAX_VALUE ? DataSource.SourceState.insufficentDataBoth : DataSource.SourceState.insufficentDataLeft;
    } else if(requestRight == Integer.MAX_VALUE) {
      return DataSource.SourceState.insufficentDataRight;
    } else {
      // Both sides must reach the larger of the two requests before a compare can run.
      int requestNum = Math.max(requestLeft, requestRight);
      if(leftElements.size() >= requestNum) {
        return rightElements.size() >= requestNum ? DataSource.SourceState.canCompare : DataSource.SourceState.starvingRight;
      } else  if(rightElements.size() >= requestNum) {
        return DataSource.SourceState.starvingLeft;
      }

      return DataSource.SourceState.starvingBoth;
    }
  }

  @Override
  public int getWindowSize(boolean left) {
    return stats.detectCount(left);
  }

  @Override
  public int getStartIndex(boolean left) {
    return stats.detectCountRemoved(left);
  }

  @Override
  public void setFinished(boolean finished) {

  }

  @Override
  public void reset() {
    // Nothing shown here sets aborted back to false. After reset, every later compare stops at
    // once with the groups gathered so far.
    aborted = true;
  }

  @Override
  public void addPage(Object page, boolean left) {
    addElements((Page)page, left);
  }

  /**
   * A task that runs diffRange in a sub thread.
   */
  private class DiffTask implements Callable {
    private List<DrawableElement> left;
    private List<DrawableElement> right;
    private long deadline;

    public DiffTask(List<DrawableElement> left, List<DrawableElement> right, long deadline) {
      this.left = left;
      this.right = right;
      this.deadline = deadline;
    }

    public LinkedList<ElementDiffRun> compute() throws Exception {
      return diffRange(left, right, deadline);
    }

    @Override
    public Object call() throws Exception {
      return compute();
    }
  }


  private class SplitTask implements Callable<List<DrawableElement>[]> {
    private List<DrawableElement> bigger;
    private List<DrawableElement> smaller;
    private int offset;

    public SplitTask(List<DrawableElement> bigger, List<DrawableElement> smaller, int offset) {
      this.bigger = bigger;
      this.smaller = smaller;
      this.offset = offset;
    }

    public List<DrawableElement>[] compute() throws Exception {
      return findMatchAround(bigger, smaller, offset);
    }

    @Override
    public List<DrawableElement>[] call() throws Exception {
      return compute();
    }
  }


  /**
   * Thrown when the diff was aborted by {@link #reset()}.
   */
  public static class DiffAbortedException extends RuntimeException
  {
  }
}
