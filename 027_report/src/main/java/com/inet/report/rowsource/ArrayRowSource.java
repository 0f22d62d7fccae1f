package com.inet.report.rowsource;

import com.inet.report.ChartDataSource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.SortColumn;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is a RowSource that works on an array of Objects.
 */
public final class ArrayRowSource
  implements RowSource, Serializable
{
  private ChartDataSource renderer;
  /**
   * Holds the rows of this row source.
   */
  private Object[][] rows;
  /**
   * The actual row by processing
   */
  private int currentRow;
  /**
   * The highest row index of a row
   */
  private int lastRow;
  /**
   * The number of rows removed by the filter, as duplicates or because of a null group key.
   */
  private int removedRows;
  /**
   * The number of group columns the renderer evaluates.
   */
  private int columnCount;
  /**
   * The number of sort keys this row source must evaluate.
   */
  private int sortKeyCount;
  /**
   * The actual group level
   */
  private int groupLevel = 0;
  /**
   * Holds for every row the group level it starts, or 0 when the row starts no group.
   */
  private byte[] groupStartFlags;
  /**
   * Whether this row source reports its row order as preserved.
   */
  private final boolean retain;
  /**
   * true when a filter to this row source is allowed.
   */
  private final boolean filterable;
  /**
   * Holds the number of rows skipped by the filter or as duplicates.
   */
  private int filteredRows;
  /**
   * true when the row source should eliminate identical rows.
   */
  private final boolean dedupe;
  /**
   * Holds the mask of the columns that are NOT included in comparisons when detecting duplicate rows.
   */
  private IntList excludeMask;
  /**
   * Set true when a row has a null key. This row is not added to the group tree and is removed.
   */
  private boolean hasNullKey;
  /**
   * The list for the setting of the Group flags
   */
  private IntList rowGroupFlags;

  /**
   * Creates new ArrayRowSource
   */
  public ArrayRowSource(Object[][] rows, ChartDataSource renderer, boolean retain)
  {
    // A null or empty array, or one whose first row is null, is replaced by an empty array, so
    // rows is never null.
    if (rows == null || rows.length <= 0 || rows[0] == null) {
      this.rows = new Object[0][0];
    } else {
      this.rows = rows;
    }
    // lastRow is -1 for an empty source. processRow and close return early on that case.
    this.lastRow = this.rows.length - 1;
    this.renderer = renderer;
    this.retain = retain;
    this.currentRow = 0;
    this.groupStartFlags = new byte[0];
    this.filterable = renderer.isFilterable();
    this.dedupe = renderer.isDedupe();
    ReportViewerSupport.logMemory("ArrayRowSource afterFetchingData");
  }

  /**
   * Creates new ArrayRowSource
   */
  public ArrayRowSource(Object[][] rows, ChartDataSource renderer)
  {
    // This constructor always preserves order, never filters and never deduplicates.
    if (rows == null || rows.length <= 0 || rows[0] == null) {
      this.rows = new Object[0][0];
    } else {
      this.rows = rows;
    }
    this.lastRow = this.rows.length - 1;
    this.renderer = renderer;
    this.retain = true;
    this.currentRow = 0;
    this.groupStartFlags = new byte[0];
    this.filterable = false;
    this.dedupe = false;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#isOrderPreserved()
   */
  public final boolean isOrderPreserved()
  {
    return this.retain;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#isBeforeFirst()
   */
  public final boolean isBeforeFirst()
  {
    if (this.currentRow == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#isAfterLast()
   */
  public final boolean isAfterLast()
  {
    if (this.currentRow == this.lastRow) {
      return true;
    }
    return false;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#nextRow()
   */
  public final boolean nextRow()
  {
    // The post-increment moves on even when it returns false. With lastRow 2, the calls go 0->1
    // true, 1->2 true, 2->3 false, which leaves currentRow at lastRow + 1.
    if (this.currentRow++ < this.lastRow) {
      return true;
    }
    return false;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#reset()
   */
  public final void reset()
  {
    // This sets the cursor to the last row, not to the first.
    this.currentRow = this.lastRow;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#moveTo(int)
   */
  public final void moveTo(int index)
  {
    this.currentRow = index;
  }
  
  /**
   * Returns the index of the current row.
   */
  public final int getCurrentRow()
  {
    return this.currentRow;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#getColumnCount()
   */
  public final int getColumnCount()
  {
    if (this.rows.length == 0 || this.rows[0] == null) {
      return 0;
    }
    return this.rows[0].length;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#getRowCount()
   */
  public final int getRowCount()
  {
    return this.rows.length;
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#getValue(int, boolean)
   */
  public final Object getValue(int columnIndex, boolean useDefault) throws ReportException
  {
    if (this.currentRow < 0 || this.currentRow >= this.rows.length) {
      return null;
    }
    // An index out of range, for the row or the column, returns null instead of throwing.
    if (columnIndex < 0 || columnIndex >= this.rows[this.currentRow].length) {
      return null;
    }
    // With useDefault set, a null cell returns an empty value that matches the renderer's data
    // type. Other types keep the null.
    if (useDefault && this.rows[this.currentRow][columnIndex] == null) {
      switch (this.renderer.getDataType(columnIndex))
      {
        case 6: 
          return new Integer(0);
        case 7: 
          return new Integer(0);
        case 8: 
          return Boolean.FALSE;
        case 11: 
          return new String("");
        case 14: 
          return new byte[0];
        default: 
          break;
      }
    }
    return this.rows[this.currentRow][columnIndex];
  }
  
  /**
   * @throws ReportException
   * @see com.inet.report.rowsource.RowSource#processRow()
   */
  public final boolean processRow()
    throws ReportException
  {
    if (this.renderer == null)
    {
      ReportViewerSupport.logError("Renderer may not have been initialized");
      return false;
    }
    if (this.rows.length == 0) {
      return false;
    }
    // The counts are read again from the renderer on every call. groupLevel must start at 0
    // because buildGroups and compareValues use it as the tree depth.
    this.columnCount = this.renderer.getColumnCount();
    this.sortKeyCount = this.renderer.getSortKeyCount();
    this.groupLevel = 0;
    this.rowGroupFlags = new IntList(this.rows.length);
    if (this.dedupe) {
      excludeMask = renderer.getExcludeMask();
    }
    // Grouping moves every row into the tree and clears its slot in rows. finishGroups then writes
    // the rows back in sorted order.
    HashMap map = buildGroupTree();
    finishGroups(map);
    this.groupLevel = 0;
    return true;
  }
  
  /**
   * Adds all rows to a tree of group values and returns it, or null when there are no group columns.
   * 
   * @throws ReportException
   */
  private HashMap buildGroupTree()
    throws ReportException
  {
    // No group columns means no tree, and finishGroups takes its flat path.
    if (this.columnCount == 0) {
      return null;
    }
    HashMap map = new HashMap();
    this.currentRow = 0;
    // do/while runs the body at least once. processRow has already made sure rows is not empty.
    do
    {
      if (this.filterable && this.renderer.isRowFiltered()) {
        skipRow(this.currentRow);
      } else {
        HashMap map2 = map;
        for (int level = 0; level < this.columnCount; level++)
        {
          Object row_value;
          // A null key under sort mode 3, or under mode 4 when null keys are allowed, drops the
          // row. Maps created for its earlier levels can be left empty, and removeEmptyBranches
          // clears them later.
          if ((row_value = this.renderer.getColumnValue(false, level)) == null && (this.renderer.getSortMode(level) == 3 || this.renderer.getSortMode(level) == 4 && this.renderer.isNullKeyAllowed())) {
            this.removedRows += 1;
            this.hasNullKey = true;
            break;
          }
          Object obj;
          if ((obj = map2.get(row_value)) != null)
          {
            // An ObjectList is found only at the deepest level. It holds the rows that share all
            // the group values.
            if ((obj instanceof ObjectList))
            {
              ObjectList olist = (ObjectList)obj;
              if (this.dedupe && containsDuplicate(this.currentRow, olist))
              {
                this.removedRows += 1;
                break;
              }
              olist.add((Object)this.rows[this.currentRow]);
              break;
            }
            map2 = (HashMap)obj;
          }
          else
          {
            if (level == this.columnCount - 1)
            {
              ObjectList ol = new ObjectList(1);
              ol.add((Object)this.rows[this.currentRow]);
              map2.put(row_value, ol);
              break;
            }
            HashMap level_map = new HashMap();
            map2.put(row_value, level_map);
            map2 = level_map;
          }
        }
        // The row now lives in the tree, so its slot is cleared. compareRows later reuses slots 0
        // and 1 as scratch space.
        this.rows[this.currentRow] = null;
      }
    }
    while (nextRow());
    this.currentRow = 0;
    return map;
  }
  
  /**
   * Sort the rows. This is to be called after the grouping.
   */
  private void finishGroups(HashMap map)
    throws ReportException
  {
    this.currentRow = 0;
    if (map != null)
    {
      if (this.hasNullKey) {
        removeEmptyBranches(map);
      }
      if (this.sortKeyCount != 0) {
        sortGroups(map);
      }
      ObjectList rowList = new ObjectList();
      buildGroups(map, null, -1, null, rowList);
      applySortedRows(rowList);
      map.clear();
    }
    else
    {
      // Fast path with no filter, sort or dedupe: rows stay in place and only the first row is
      // marked as starting a group.
      if (!this.filterable && this.sortKeyCount == 0 && !this.dedupe)
      {
        if (this.rows.length > 0) {
          this.lastRow = (this.rows.length - 1);
        } else {
          this.lastRow = 0;
        }
        this.removedRows = 0;
        this.groupStartFlags = new byte[this.rows.length];
        for (int i = 0; i < this.groupStartFlags.length; i++) {
          this.groupStartFlags[i] = 0;
        }
        if (this.groupStartFlags.length > 0) {
          this.groupStartFlags[0] = 1;
        }
        this.rowGroupFlags = null;
      }
      else
      {
        // Rows are collected in order. Duplicates are checked against the rows already kept, so
        // the first occurrence wins.
        ObjectList list = new ObjectList(this.lastRow + 1);
        do
        {
          if ((this.filterable) && (this.renderer.isRowFiltered()) || (this.dedupe) && (containsDuplicate(this.currentRow, list)))
          {
            skipRow(this.currentRow);
          }
          else
          {
            list.add((Object)this.rows[this.currentRow]);
            this.rowGroupFlags.add(0);
            this.rows[this.currentRow] = null;
          }
        } while (nextRow());
        if (list.size() > 1 && this.sortKeyCount != 0) {
          // The clone is the helper copy for mergeSort, and list receives the sorted result.
          mergeSort((ObjectList)list.clone(), list, 0, list.size(), 0);
        }
        applySortedRows(list);
      }
    }
    this.currentRow = 0;
  }
  
  /**
   * Set the rows from a sorted ObjectList
   */
  private void applySortedRows(ObjectList rowList)
    throws ReportException
  {
    int rowcount = 0;
    if (this.removedRows != 0)
    {
      if (ReportViewerSupport.isDetailEnabled()) {
        ReportViewerSupport.logDebug((Object)("[ArrayRowSource] grouping and sorting removes " + this.removedRows + " of " + (this.lastRow + 1) + " rows. Thereof by filter later " + this.filteredRows + " rows"));
      }
      // The array shrinks by the number of removed rows. For example, 10 rows with 3 removed gives
      // lastRow 6 and 7 slots, which must match rowList.size().
      this.lastRow -= this.removedRows;
      this.rows = new Object[this.lastRow + 1][];
    }
    if (this.rows.length != rowList.size()) {
      throw ReportExceptionFactory.createReportException(renderer.getRendererName(), "Wrong count of sorted records. Excepted " + this.rows.length + ", but was " + rowList.size());
    }
    for (int i = 0; i < rowList.size(); i++) {
      this.rows[(rowcount++)] = ((Object[])rowList.elementAt(i));
    }
    this.removedRows = 0;
    this.groupStartFlags = new byte[this.rowGroupFlags.size()];
    for (int i = 0; i < this.rowGroupFlags.size(); i++) {
      this.groupStartFlags[i] = ((byte)this.rowGroupFlags.get(i));
    }
    if (this.groupStartFlags.length != 0) {
      // The first row always starts a group, whatever flag it was given.
      this.groupStartFlags[0] = 1;
    }
    this.rowGroupFlags = null;
  }
  
  /**
   * Removes the empty branches that rows with a null key left in the group map. Returns true when the given map is
   * empty afterwards.
   */
  static boolean removeEmptyBranches(HashMap map)
  {
    Iterator it = map.keySet().iterator();
    ObjectList hasNullKeys = new ObjectList(map.size());
    while (it.hasNext())
    {
      Object item;
      // Reaching a leaf list means this branch holds rows, so it is not empty and the walk stops
      // here with false.
      if (!((map.get(item = it.next()) instanceof HashMap))) {
        return false;
      }
      // Empty child maps are collected first and removed after the loop, so the key set is not
      // changed while it is being iterated.
      if (removeEmptyBranches((HashMap)map.get(item))) {
        hasNullKeys.add(item);
      }
    }
    for (int i = 0; i < hasNullKeys.size(); i++) {
      map.remove(hasNullKeys.get(i));
    }
    if (map.isEmpty()) {
      return true;
    }
    return false;
  }
  
  /**
   * Sorts the row lists in all leaves of the group tree.
   */
  private void sortGroups(HashMap map)
    throws ReportException
  {
    Iterator it = map.keySet().iterator();
    Object item;
    ObjectList list;
    while (it.hasNext()) {
      if ((map.get(item = it.next()) instanceof HashMap)) {
        sortGroups((HashMap)map.get(item));
      }
      if ((map.get(item) instanceof ObjectList))
      {
        list = (ObjectList)map.get(item);
        if (list.size() > 1) {
          mergeSort((ObjectList)list.clone(), list, 0, list.size(), 0);
        }
      }
    }
  }
  
  /**
   * Walks the group tree in sorted key order, appends the rows to rowList and reports summaries and hierarchies to
   * the renderer.
   */
  private void buildGroups(HashMap map, StringBuffer actualText, int actualLevel, ObjectList datas, ObjectList rowList)
    throws ReportException
  {
    ObjectList sortedKeys;
    if (datas == null) {
      datas = new ObjectList(this.renderer.getColumnCount());
    }
    sortedKeys = new ObjectList(map.size());
    Iterator it = map.keySet().iterator();
    while (it.hasNext()) {
      sortedKeys.add(it.next());
    }
    if (sortedKeys.size() > 1)
    {
      if (this.renderer.isHierarchical(this.groupLevel)) {
        // Hierarchical levels link their keys before sorting, so the sort order follows the
        // hierarchy.
        HierarchicalSortKey.linkHierarchy(sortedKeys);
      }
      mergeSort((ObjectList)sortedKeys.clone(), sortedKeys, 0, sortedKeys.size(), 0);
    }
    for (int i = 0; i < sortedKeys.size(); i++)
    {
      int groupStart = rowList.size();
      if (i != 0) {
        // For siblings after the first, the flag level resets to the current depth. The first
        // child inherits the level of the outermost group that starts at that row.
        actualLevel = groupLevel;
      }
      StringBuffer formula = new StringBuffer();
      if (this.renderer.isBuildFormula()) {
        datas.add(this.renderer.getGroupText(sortedKeys.get(i), this.groupLevel, formula, actualText));
      }
      Object o;
      if ((o = map.get(sortedKeys.get(i))) instanceof HashMap)
      {
        this.groupLevel += 1;
        buildGroups((HashMap)o, formula, actualLevel, datas, rowList);
        map.remove(sortedKeys.get(i));
      }
      else
      {
        int rowlen = rowList.size();
        rowList.addAll((ObjectList)o);
        ((ObjectList)o).addRange(this.rows, rowlen);
        if (this.renderer.isBuildFormula())
        {
          this.currentRow = rowlen;
          for (int i1 = 0; i1 < datas.size(); i1++)
          {
            SortColumn col;
            (col = (SortColumn)datas.get(i1)).setRowIndex(rowlen);
            col.setActive(false);
          }
          datas.clear();
        }
        for (int i1 = 0; i1 < ((ObjectList)o).size(); i1++) {
          // Only the first row of a leaf starts a group, flagged with its depth + 1. The other
          // rows of the leaf get 0.
          if (i1 == 0) {
            this.rowGroupFlags.add(actualLevel + 1);
          } else {
            this.rowGroupFlags.add(0);
          }
        }
      }
      if ((sortedKeys.get(i) instanceof GroupSummaryKey)) {
        // Only the very first group receives the total row count after removals, lastRow -
        // removedRows + 1.
        if ((i == 0) && (groupStart == 0)) {
          this.renderer.addSummary(this.groupLevel, (GroupSummaryKey)sortedKeys.get(i), groupStart, rowList.size(), true, this.lastRow - this.removedRows + 1);
        } else {
          this.renderer.addSummary(this.groupLevel, (GroupSummaryKey)sortedKeys.get(i), groupStart, rowList.size(), false, 0);
        }
      }
      if ((sortedKeys.get(i) instanceof HierarchicalSortKey))
      {
        HierarchicalSortKey hsk = (HierarchicalSortKey)sortedKeys.get(i);
        this.renderer.addHierarchy(this.groupLevel, hsk.size(), groupStart, rowList.size());
      }
    }
    this.groupLevel -= 1;
  }
  
  /**
   * Sorts dest from low to high with src as helper copy; off shifts the indexes in src.
   */
  private void mergeSort(ObjectList src, ObjectList dest, int low, int high, int off)
    throws ReportException
  {
    int length;
    // Ranges shorter than 7 elements use insertion sort directly in dest.
    if ((length = high - low) < 7)
    {
      for (int i = low; i < high; i++) {
        for (int j = i; (j > low) && (compareValues(dest.get(j - 1), dest.get(j)) > 0); j--) {
          swap(dest, j, j - 1);
        }
      }
      return;
    }
    int destLow = low;
    int destHigh = high;
    int low1 = low + off;
    int high1 = high + off;
    
    int mid = low1 + high1 >> 1;
    
    mergeSort(dest, src, low1, mid, -off);
    mergeSort(dest, src, mid, high1, -off);
    // If the two sorted halves are already in order, they are copied across without merging.
    if (compareValues(src.get(mid - 1), src.get(mid)) <= 0)
    {
      for (int i = low1, j = destLow; j < destHigh; j++) {
        dest.set(src.get(i++), j);
      }
    }
    else
    {
      int p = low1;
      int q = mid;
      for (int i = destLow; i < destHigh; i++) {
        // Using <= takes the left element on ties, which keeps the sort stable.
        if ((q >= high1) || (p < mid) && (compareValues(src.get(p), src.get(q)) <= 0)) {
          dest.set(src.get(p++), i);
        } else {
          dest.set(src.get(q++), i);
        }
      }
    }
  }
  
  private static void swap(ObjectList x, int a, int b)
  {
    Object t = x.get(a);
    x.set(x.get(b), a);
    x.set(t, b);
  }
  
  /**
   * Compare two values by asc or desc way of the sort. If you wish a value before in the list, then it must compared
   * negative in this index. This method can compare values or rows.
   * 
   * @param a
   *          a row as Object[] or a group value
   * @param b
   *          the same as a
   * @throws ReportException
   */
  private int compareValues(Object a, Object b)
    throws ReportException
  {
    // Rows are compared by sort keys. Group values are compared by the sort mode of the current
    // groupLevel, where mode 1 reverses the order.
    if (((a instanceof Object[])) || ((b instanceof Object[])))
    {
      return compareRows((Object[])a, (Object[])b);
    }
    int direction = 1;
    int sign;
    if ((sign = this.renderer.getSortMode(this.groupLevel)) == 1) {
      direction = -1;
    }
    return direction * ValueComparator.compareValues(a, b);
  }
  
  /**
   * Compare two data rows.
   * 
   * @throws ReportException
   */
  private int compareRows(Object[] a, Object[] b)
    throws ReportException
  {
    // The renderer reads values through currentRow, so the two rows are placed in slots 0 and 1
    // for the comparison. This needs at least two slots, and the slots must hold no rows still
    // needed.
    this.rows[0] = a;
    this.rows[1] = b;
    for (int key = 0; key < this.sortKeyCount; key++) {
      // Keys with direction 2 are skipped. Direction 1 reverses the order. The first key that
      // differs decides the result.
      if (this.renderer.getSortDirection(key) != 2)
      {
        this.currentRow = 0;
        Object _a = this.renderer.getRowValue(key);
        
        this.currentRow = 1;
        Object _b = this.renderer.getRowValue(key);
        int direction = 1;
        if (this.renderer.getSortDirection(key) == 1) {
          direction = -1;
        }
        int sign;
        if ((sign = ValueComparator.compareValues(_a, _b)) != 0) {
          return direction * sign;
        }
      }
    }
    return 0;
  }
  
  /**
   * Remove a List of filtered rows from this row source.
   * 
   * @param filterRow
   *          the IntList holds the indexed of rows that disabled
   */
  public final void setFilter(IntList filterRow)
  {
    // If every row is filtered, the source becomes empty. filterRow must not contain duplicate
    // indexes, or the new array sizes come out wrong.
    if (this.groupStartFlags.length == filterRow.size())
    {
      this.rows = new Object[0][];
      this.groupStartFlags = new byte[0];
      this.lastRow = 0;
      return;
    }
    byte[] newGroupStart = new byte[this.groupStartFlags.length - filterRow.size()];
    int k = 0;
    for (int i = 0; i < this.groupStartFlags.length; i++) {
      if (!filterRow.contains(i)) {
        newGroupStart[(k++)] = this.groupStartFlags[i];
      }
    }
    this.groupStartFlags = newGroupStart;
    // The first remaining row always starts a group.
    this.groupStartFlags[0] = 1;
    Object[][] newArray = new Object[this.rows.length - filterRow.size()][this.rows[0].length];
    k = 0;
    for (int i = 0; i < this.rows.length; i++) {
      if (!filterRow.contains(i))
      {
        newArray[(k++)] = this.rows[i];
        this.rows[i] = null;
      }
    }
    this.rows = newArray;
    this.lastRow = (this.rows.length - 1);
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#getRowStatus(int)
   */
  public final byte getRowStatus(int rowIndex)
  {
    // Without flags, every row counts as starting a group.
    if ((this.groupStartFlags == null) || (this.groupStartFlags.length == 0)) {
      return 1;
    }
    return this.groupStartFlags[rowIndex];
  }
  
  /**
   * @see com.inet.report.rowsource.RowSource#getLevel()
   */
  public final int getLevel()
  {
    // Returns the length of the flag array, which is the number of rows after grouping.
    return this.groupStartFlags.length;
  }
  
  /**
   * Takes the rows in their current order, skips filtered and duplicate rows and sets the group flags from the first
   * differing group column. When the renderer builds formulas, they are built too.
   * 
   * @throws ReportException
   */
  public final void close()
    throws ReportException
  {
    if (this.renderer == null)
    {
      ReportViewerSupport.logError("Renderer may not have been initialized");
      return;
    }
    if (this.rows.length == 0)
    {
      ReportViewerSupport.logError("Object[][] data is empty");
      return;
    }
    this.columnCount = this.renderer.getColumnCount();
    this.sortKeyCount = this.renderer.getSortKeyCount();
    this.rowGroupFlags = new IntList(this.rows.length);
    ObjectList list = new ObjectList(this.rows.length);
    this.currentRow = 0;
    boolean finish = false;
    // Skips leading filtered rows until the first kept row. That row starts the first group and
    // builds the first formula.
    while ((!finish) && (this.currentRow < this.rows.length)) {
      if ((this.filterable) && (this.renderer.isRowFiltered()))
      {
        skipRow(this.currentRow);
        this.currentRow += 1;
      }
      else
      {
        finish = true;
        list.add((Object)this.rows[this.currentRow]);
        if (this.renderer.isBuildFormula())
        {
          StringBuffer formel = new StringBuffer();
          for (int column = 0; column < this.columnCount; column++)
          {
            Object value = this.renderer.getColumnValue(false, column);
            if (formel.length() != 0) {
              formel.append(" AND ");
            }
            this.renderer.appendFormula(value, column, formel);
            this.renderer.getSummaryKey(column, formel, false, null).setActive(false);
          }
        }
      }
    }
    if (list.size() != 0) {
      this.rowGroupFlags.add(1);
    }
    boolean lastRowReached = false;
    if (this.dedupe) {
      excludeMask = renderer.getExcludeMask();
    }
    int previousRow;
    while ((previousRow = this.currentRow) < this.rows.length - 1)
    {
      this.currentRow += 1;
      // Skips filtered and duplicate rows that follow. lastRowReached stops the walk on the final
      // row so the index never passes the end.
      while ((!lastRowReached) && ((filterable && renderer.isRowFiltered()) || (dedupe && containsDuplicate(currentRow, list))))
      {
        skipRow(this.currentRow);
        if (this.currentRow < this.rows.length - 1) {
          this.currentRow += 1;
        } else {
          lastRowReached = true;
        }
      }
      if (lastRowReached) {
        break;
      }
      list.add((Object)this.rows[this.currentRow]);
      
      int lastGroupStart = findFirstDifference(previousRow, this.currentRow);
      // The value is 1-based, so 0 means the same group as the previous row.
      this.rowGroupFlags.add(lastGroupStart > 0 ? lastGroupStart : -lastGroupStart);
      
      // The previous row is already in list, so its slot can be cleared.
      this.rows[previousRow] = null;
    }
    this.currentRow = 0;
    applySortedRows(list);
  }
  
  /**
   * Returns the 1-based number of the first group column in which the two rows differ, or 0 when they are equal.
   */
  private int findFirstDifference(int previousRow, int currentRow)
    throws ReportException
  {
    Object value1;
    boolean equal;
    int buffer = 0;
    
    StringBuffer formel = null;
    int count = 0;
    // count is the 1-based column number. For example, if the rows differ first in column index 1,
    // the method returns 2.
    for (int i = 0; i < this.columnCount; i++)
    {
      count++;
      this.currentRow = previousRow;
      value1 = this.renderer.getColumnValue(false, i);
      this.currentRow = currentRow;
      Object value2 = this.renderer.getColumnValue(false, i);
      if (this.renderer.isBuildFormula())
      {
        if (formel == null) {
          formel = new StringBuffer();
        }
        if (formel.length() != 0) {
          formel.append(" AND ");
        }
        this.renderer.appendFormula(value2, i, formel);
      }
      // At the first difference, summary keys are marked for that column and for every deeper
      // column, because all of those groups restart here.
      if (!(equal = ValueComparator.valuesEqual(value1, value2)))
      {
        if (this.renderer.isBuildFormula())
        {
          this.renderer.getSummaryKey(i, formel, false, null).setActive(false);
          for (int j = i + 1; j < this.columnCount; j++)
          {
            Object value = this.renderer.getColumnValue(false, j);
            if (formel == null) {
              formel = new StringBuffer();
            }
            if (formel.length() != 0) {
              formel.append(" AND ");
            }
            this.renderer.appendFormula(value, j, formel);
            this.renderer.getSummaryKey(j, formel, false, null).setActive(false);
          }
        }
        buffer = count;
        
        break;
      }
    }
    return buffer;
  }
  
  /**
   * Detect the same record is to find in the list.
   * 
   * @param rowIndex
   *          record of this index should be search in the list
   * @param recordList
   *          the list with the records, in where the row should find. Is null does nothing
   * @return return true when the row is, else false
   */
  private boolean containsDuplicate(int rowIndex, ObjectList recordList)
  {
    int i;
    Object[] fields;
    int j;
    // A cleared row, a null list or an empty list never counts as a duplicate.
    if ((this.rows[rowIndex] == null) || (recordList == null) || (recordList.size() == 0)) {
      return false;
    }
    boolean contains = false;
    for (i = 0; i < recordList.size(); i++) {
      if (((fields = (Object[])recordList.get(i)) != null) && (fields.length != 0))
      {
        contains = true;
        for (j = 0; j < this.rows[rowIndex].length; j++) {
          // Columns in excludeMask are left out of the comparison. excludeMask must be set
          // whenever dedupe is on.
          if (!this.excludeMask.contains(j)) {
            if (ValueComparator.compareValues(this.rows[rowIndex][j], fields[j]) != 0)
            {
              contains = false;
              break;
            }
          }
        }
        if (contains) {
          break;
        }
      }
    }
    return contains;
  }
  
  /**
   * Disable a row
   * 
   * @param rowIndex
   *          the index of the row
   */
  private void skipRow(int rowIndex)
  {
    // Every skipped row counts as both filtered and removed. applySortedRows later shrinks the
    // array by removedRows.
    this.filteredRows += 1;
    this.rows[rowIndex] = null;
    this.removedRows += 1;
  }
}
