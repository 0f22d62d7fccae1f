package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportRowSource;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.JoinOrder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Der Standard Rowsource Objekt, basierend auf einem zweidimensionalem Array.
 */
public class ArrayRowSource implements RowSource, Serializable {
    private ReportRowSource renderContext;

    /**
     * Rows are nulled out while they move into group trees or lists and are written back by
     * commitRows. Until then entries may be null, and compareRows temporarily reuses indexes 0 and
     * 1.
     */
    private Object[][] data;

    private int currentRow; // z.Zt. gehaltene Zeile

    /**
     * Index of the last row. It is -1 for an empty source after construction, but 0 after
     * removeRows has removed every row.
     */
    private int lastRow;

    /**
     * Counts rows dropped by the filter, by a null group value or as duplicates. commitRows
     * shrinks the data array by this count and then resets it to zero.
     */
    private int groupRemovedCount;


    private int groupCount, sort_count;

    /**
     * Current depth while the group tree is walked. compareValues reads it to pick the sort
     * direction of group keys.
     */
    private int groupLevel;

    /**
     * One entry per row. 0 means the row continues the current groups; otherwise it is the 1-based
     * highest group level that starts at this row. Index 0 is always 1.
     */
    private byte[] rowLevels;

    private boolean filterEnabled;
    
    private int filteredRowCount;
    
    private boolean keepDuplicates;

    private boolean convertNulls;

    private IntList excludedColumns;

    private boolean nullGroupFound;
    /**
     * Wird zur Laufzeit mit den kompletten Row-Level-Informationen aufgebaut. Es wird beim Sortieren benoetigt.
     */
    private IntList rowLevelList;

    /**
     * Erzeugt ein neues Objekt mit den uebergebenen Rohdaten.
     * 
     * @param source Die Rohdaten
     * @param renderContext Der Kontext, der Gruppen, Sortierung und Filter liefert
     */
    public ArrayRowSource(Object[][] source, ReportRowSource renderContext) {
        // A null source, an empty one, or one whose first row is null becomes an empty array, so
        // lastRow ends up -1.
        if (source == null) {
            data = new Object[0][0];
        } else if (source.length == 0 || source[0] == null) {
            data = new Object[0][0];
        } else {
            data = source;
        }

        lastRow = data.length - 1;
        this.renderContext = renderContext;
        currentRow = 0;
        rowLevels = new byte[0];
        // Filtering follows isSorted() and duplicate removal follows hasGroups() of the context,
        // both read once here.
        this.filterEnabled = renderContext.isSorted();
        this.keepDuplicates = renderContext.hasGroups();
        try {
            // If the properties cannot be read, convertNulls stays false and null values are
            // returned as they are.
            convertNulls = renderContext.getEngine().getReportProperties().isConvertNullValuesToDefault();
        } catch (ReportException e) {
            // ignore
        }
    }

    @Override
    public boolean isFirst() {
        return currentRow == 0;
    }

    @Override
    public boolean isLast() {
        return currentRow == lastRow;
    }

    @Override
    public boolean next() {
        // Post-increment: the cursor moves even when false is returned. Example: lastRow 2 and
        // currentRow 2 give false and leave currentRow at 3. The do/while loops below rely on this
        // to visit every row, the last included.
        return currentRow++ < lastRow;
    }

    @Override
    public boolean previous() {
        // The cursor moves even when false is returned, leaving currentRow at -1.
        return 0 < currentRow--;
    }

    @Override
    public void moveToLast() {
        currentRow = lastRow;
    }

    @Override
    public void moveTo(int row) {
        currentRow = row;
    }

    @Override
    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * Die Anzahl der Spalten im Rowsource Objekt.
     */
    @Override
    public int getColumnCount() {
        if (data.length != 0 && data[0] != null) {
            return data[0].length;
        }
        return 0;
    }

    /**
     * Die Anzahl der Zeilen im Rowsource Objekt.
     * 
     * @see com.inet.report.rowsource.RowSource#getRowCount()
     */
    @Override
    public int getRowCount() {
        return data.length;
    }

    /**
     * Liefert ein Objekt basierend auf den Rohdaten und der z. Zt. aktuellen Zeile.
     * 
     * @param index Index der Spalte, fuer die ein Objekt zu liefern ist
     * @return Objekt und aktuellen Zeile
     */
    @Override
    public Object getObject(int index) {
        // Rows and columns out of range yield null instead of an exception.
        if (currentRow < 0 || currentRow >= data.length) {
            return null;
        }
        Object[] row = data[currentRow];
        if (index < 0 || index >= row.length) {
            return null;
        }
        Object value = row[index];
        // Nulls are replaced only for the column types listed; values of all other types stay
        // null.
        if (convertNulls && value == null) {
            switch (renderContext.getColumnType(index)) {
            case 11:
                value = "";
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 6:
            case 7:
                value = 0;
                break;
            case 14:
                value = new byte[0];
                break;
            }
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#init()
     */
    @Override
    public boolean init() throws ReportException, CancelledException {
        if (renderContext == null) {
            BaseUtils.warning("Renderer may not have been initialized");
            return false;
        }
        // An empty source has nothing to group; false tells the caller that no rows were prepared.
        if (data.length == 0) {
            return false;
        }
        // When hasRecords() returns true the run is aborted. The same check is repeated inside
        // every long loop.
        if (renderContext.hasRecords()) {
            throw new CancelledException();
        }
        // Gruppenbloecke initialisieren
        groupCount = renderContext.getGroupCount();
        sort_count = renderContext.getDataEngine().getFields().getSortFieldsCount();
        groupLevel = 0;
        rowLevelList = new IntList(data.length);
        // Columns left out of the duplicate comparison; they are only needed when duplicates are
        // checked.
        if (keepDuplicates) {
            excludedColumns = renderContext.getRowIndexes();
        }

        applyGroups(buildGroupTree());
        // addGroupRows leaves groupLevel at -1 after its final decrement.
        groupLevel = 0;
        return true;
    }

    /**
     * Erzeugt einen Gruppenbaum zur Aufnahme der Rohdaten
     * 
     * @return Wurzel des Gruppenbaums
     */
    private HashMap buildGroupTree() throws ReportException {
        // Without groups applyGroups takes the flat path.
        if (groupCount == 0) {
            return null;
        }
        Object tString;
        HashMap groupTree = new HashMap();
        currentRow = 0;
        // Each row is filed under its group values, level by level. Inner nodes are HashMaps keyed
        // by the value of group i, and the last level maps to an ObjectList holding the rows
        // themselves.
        do {
            if (renderContext.hasRecords()) {
                throw new CancelledException();
            }
            if (filterEnabled ) {
                if (renderContext.isFiltered()) {
                    removeRow(currentRow);
                    // continue inside a do/while still runs next(), so the removed row is skipped,
                    // not retried.
                    continue;
                }
            }
            // Gruppenbaum durchlaufen uebder current Row Werte und gleichzeitig diesen ggf.
            // erzeugen
            HashMap branchPt = groupTree;
            for (int i = 0; i < groupCount; i++) {
                tString = renderContext.getValueAt(false, i);
                // A null group value with group start 3, or with 4 while a selection is active,
                // drops the row. Maps already created for the upper levels can stay empty, which
                // is why nullGroupFound triggers pruning later.
                if (tString == null && (renderContext.getGroupStart(i) == 3 || renderContext.getGroupStart(i) == 4 && renderContext.isSelectionActive())) {
                    groupRemovedCount++;
                    nullGroupFound = true;
                    break;
                }
                Object objTmp = branchPt.get(tString);
                if (objTmp == null) {
                    if (i < groupCount - 1) {
                        objTmp = new HashMap();
                        branchPt.put(tString, objTmp);
                        // Verzweigungsknoten aktualisieren
                        branchPt = (HashMap)objTmp;
                    } else
                    // letzte Ebene erreicht?
                    {
                        ObjectList rows = new ObjectList(1);
                        rows.addElement(data[currentRow]);
                        branchPt.put(tString, rows);
                        break;
                    }
                } else if (objTmp instanceof HashMap) {
                    // Verzweigungsknoten aktualisieren
                    branchPt = (HashMap)objTmp;
                } else {
                    ObjectList detailRows = (ObjectList)objTmp;
                    // Exact same rows are removed
                    if (!keepDuplicates || !isDuplicateRow(currentRow, detailRows)) {
                        detailRows.addElement(data[currentRow]); // Detailzeile ablegen
                    } else {
                        groupRemovedCount++;
                    }
                    break;
                }
            }
            // delete old row
            data[currentRow] = null;
        } while (next());

        currentRow = 0;
        return groupTree;
    }

    /**
     * Uebertraegt die Zeilen gruppiert und sortiert zurueck in das Datenarray und baut die Row-Level-Informationen auf.
     * 
     * @param groupTree Wurzel des Gruppenbaums oder null, wenn es keine Gruppen gibt
     */
    private void applyGroups(HashMap groupTree) throws ReportException {
        currentRow = 0;
        if (groupTree != null) {
            // Pruning is only needed when null group values could have left empty branches behind.
            if (nullGroupFound) {
                pruneEmptyGroups(groupTree);
            }
            if (sort_count != 0) {
                sortGroups(groupTree);
            }

            ObjectList rowBuffer = new ObjectList();
            // level_offset -1 gives the very first row level 0; commitRows forces it to 1 anyway.
            addGroupRows(groupTree, null, -1, null, rowBuffer);
            commitRows(rowBuffer);
            groupTree.clear(); // Memory freigeben
        } else if (!filterEnabled && sort_count == 0 && !keepDuplicates) {
            // return long array containing row and group level indicator
            if (data.length > 0) {
                // With no filter, sort or duplicate check the data stays in place. Every row gets
                // level 0 and only the first row starts a group.
                lastRow = data.length - 1;
            } else {
                lastRow = 0;
            }
            groupRemovedCount = 0;
            rowLevels = new byte[data.length];
            for (int i = 0; i < rowLevels.length; i++) {
                rowLevels[i] = 0;
            }
            // first level is always active
            if (rowLevels.length > 0) {
                rowLevels[0] = (byte)1;
            }
            rowLevelList = null;
        } else {
            // Filtered, sorted or duplicate-checked without groups: all kept rows form one flat
            // list at level 0.
            ObjectList rows = new ObjectList(lastRow + 1);

            do {
                if (renderContext.hasRecords()) {
                    throw new CancelledException();
                }
                // Each row is checked against every row kept so far, so the cost grows with the
                // square of the row count.
                if (filterEnabled && renderContext.isFiltered() || keepDuplicates && isDuplicateRow(currentRow, rows)) {
                    removeRow(currentRow);
                    continue;
                }
                rows.addElement(data[currentRow]);
                // add level information
                rowLevelList.addElement(0);
                // remove row to free memory
                data[currentRow] = null;
            } while (next());

            if (rows.size() > 1 && sort_count != 0) {
                // sortRange needs a copy as scratch space and leaves the sorted order in its
                // second argument.
                sortRange((ObjectList)rows.clone(), rows, 0, rows.size(), 0);
            }
            commitRows(rows);
        }
        currentRow = 0;
    }

    /**
     * Writes the sorted rows back into the data array and builds the row level array.
     * 
     * @param rows The list of sorted rows.
     */
    private void commitRows(ObjectList rows) throws ReportException {
        int counter = 0;
        // Example: 10 rows with 3 removed shrink lastRow from 9 to 6 and data to 7 entries.
        if (groupRemovedCount != 0) {
            if (BaseUtils.isDebug()){
                BaseUtils.debug("[ArrayRowSource] grouping and sorting removes " + groupRemovedCount + " of " + (lastRow+1 ) + " rows. Thereof by filter later " + filteredRowCount + " rows");
            }
            lastRow -= groupRemovedCount;
            data = new Object[lastRow + 1][];
        }
        // Every row must either be in rows or be counted in groupRemovedCount; otherwise the sizes
        // differ and an error is thrown.
        if (data.length != rows.size()) {
            throw ReportExceptionFactory.createReportException(ErrorCode.WrongCountOfSortedRecords, new Object[] { data.length, rows.size() });
        }
        for (int i = 0; i < rows.size(); i++) {
            if (renderContext.hasRecords()) {
                throw new CancelledException();
            }
            data[counter++] = (Object[])rows.getObjectAt(i);
        }
        groupRemovedCount = 0;

        // copy int list to byte array to reduce memory load
        rowLevels = new byte[rowLevelList.size()];
        // Levels are narrowed to bytes to save memory.
        for (int i = 0; i < rowLevelList.size(); i++) {
            rowLevels[i] = (byte)rowLevelList.elementAt(i);
        }
        if (rowLevels.length != 0) {
            // first level is always active
            rowLevels[0] = 1;
        }

        // A later commitRows call needs a fresh rowLevelList from init or groupRows.
        rowLevelList = null;
    }

    /**
     * Removes all branches from the group tree that contain no data.
     * 
     * @param branch Branch with values to prune.
     * @return {@code true} if branch is empty after pruning.
     */
    static boolean pruneEmptyGroups(HashMap branch) {
        // All branches have the same depth, so a single leaf entry means every entry in this map
        // is a row list and nothing is pruned.
        Iterator iter = branch.entrySet().iterator();
        // Keys are collected first and removed after iteration, so the map is not modified while
        // it is being iterated.
        ObjectList toRemove = new ObjectList(branch.size());

        while (iter.hasNext()) {

            Map.Entry branchEntry = (Map.Entry)iter.next();
            if (!(branchEntry.getValue() instanceof HashMap)) {
                // branch contains data, nothing to prune
                return false;
            }
            if (pruneEmptyGroups((HashMap)branchEntry.getValue())) {
                toRemove.addElement(branchEntry.getKey());
            }
        }

        for (int i = 0; i < toRemove.size(); i++) {
            branch.remove(toRemove.elementAt(i));
        }

        // true tells the parent to drop this branch, including branches that became empty only
        // because their children were pruned.
        return branch.isEmpty();
    }


    /**
     * Sortiert Detailzeilen innerhalb der Gruppenknoten
     * 
     * @param branch Der zu sortierende Ast
     */
    private void sortGroups(HashMap branch) throws ReportException {

        // Only the detail rows in the leaf lists are sorted here; group keys are sorted later in
        // addGroupRows.
        Iterator it = branch.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            if (entry.getValue() instanceof HashMap) {
                sortGroups((HashMap)entry.getValue());
            }
            if (entry.getValue() instanceof ObjectList) {
                ObjectList detailRows = (ObjectList)entry.getValue();
                if (detailRows.size() > 1) {
                    sortRange((ObjectList)detailRows.clone(), detailRows, 0, detailRows.size(), 0);
                }
            }
        }
    }

    /**
     * Uebertraegt die Detailzeilen eines Astes sortiert in die Ergebnisliste und baut dabei die Gruppenstruktur und
     * die Row-Level-Informationen auf.
     * 
     * @param branch der zu verarbeitende Ast
     * @param lName Bedingungen der uebergeordneten Gruppen
     * @param level_offset Gruppenebene fuer die erste Zeile dieses Astes
     * @param nodeNames gesammelte Gruppenknoten oder null
     * @param resultRows Ergebnisliste der Zeilen
     */
    private void addGroupRows(HashMap branch, StringBuffer lName, int level_offset, ObjectList nodeNames, ObjectList resultRows)
            throws ReportException {
        if (renderContext.hasRecords()) {
            throw new CancelledException();
        }
        // Shared across the recursion, so a leaf can assign its first row to the group nodes of
        // all levels above it.
        if (nodeNames == null) {
            nodeNames = new ObjectList(renderContext.getGroupCount());
        }

        // Unterknoten der Gruppe nacheinander verarbeiten
        // Vorher die Knoten sortieren
        ObjectList subGroups = new ObjectList(branch.size());
        // Keys are copied into a list so they can be sorted and so branch entries can be removed
        // inside the loop below.
        Iterator keyIterator = branch.keySet().iterator();
        while (keyIterator.hasNext()) {
            subGroups.addElement(keyIterator.next());
        }
        if (subGroups.size() > 1) {
            if (renderContext.isGroupHeaderAt(groupLevel)) {
                GroupValue.prepareKeys(subGroups);
            }
            // compareValues orders the keys in the direction of the group at the current
            // groupLevel.
            sortRange((ObjectList)subGroups.clone(), subGroups, 0, subGroups.size(), 0);
        }

        boolean hasGroupTree = renderContext.hasGroupTree();

        for (int i = 0; i < subGroups.size(); i++) {
            // welchen Bereich hat die Gruppe?
            int rowsStart = resultRows.size();
            // The level recorded for the first row of this subgroup. The first subgroup inherits
            // it from the parent, because its first row also starts the parent group; later
            // subgroups start at this level. Example with groups A/B and rows
            // (a1,b1),(a1,b2),(a2,b1): levels 1, 2, 1.
            int curLevel;
            if (i == 0) {
                curLevel = level_offset;
            } else {
                curLevel = groupLevel;
            }
            StringBuffer tmpSb = new StringBuffer();

            if (hasGroupTree) {
                // fuer Gruppenstruktur in der Dokumentstruktur werden die einzelnen
                // Gruppenobjekte erzeugt
                nodeNames.addElement(renderContext.evaluateGroupKey(subGroups.elementAt(i), groupLevel, tmpSb, lName));
            }
            Object o = branch.get(subGroups.elementAt(i));
            if (o instanceof HashMap) {
                // Interner Asttyp - weiter absteigen
                groupLevel++;
                // The child call ends with groupLevel--, restoring this level for the next key.
                // The finished subtree is then dropped from the map.
                addGroupRows((HashMap)o, tmpSb, curLevel, nodeNames, resultRows);

                // Set to null for improved memory management. Is just a delete on the key.
                branch.remove(subGroups.elementAt(i));
            } else {
                // Datenobjekte schnell in Result speichern
                int startPosInToArray = resultRows.size();
                // The size before adding is the index of this leaf's first row in the final order.
                // The rows are also copied into data at that position, which still has its
                // original length, so group names can be evaluated on them.
                resultRows.addAll((ObjectList)o);
                // data array manipulation: the sorted rows are written into the same data array
                ((ObjectList)o).copyInto(data, startPosInToArray);

                // jetzt muessen noch die entsprechenden GroupTreeNodes gefuellt
                // werden
                if (hasGroupTree) {
                    // Gruppen-Range einmal ermitteln
                    currentRow = startPosInToArray;
                    // currentRow points at the group's first row, so loadName evaluates against
                    // it.
                    for (int grpTreeCount = 0; grpTreeCount < nodeNames.size(); grpTreeCount++) {
                        // Gruppennamen aufloesen
                        GroupTreeNode gTN = (GroupTreeNode)nodeNames.elementAt(grpTreeCount);
                        gTN.setRowNumber(startPosInToArray);
                        gTN.loadName(false);
                    }
                    nodeNames.clear(); // Inhalt wurde mit ref in die Datenstruktur uebertragen
                }

                // add row-level information
                for (int levelCount = 0; levelCount < ((ObjectList)o).size(); levelCount++) {
                    // for the first line the group start needs to be set
                    if (levelCount == 0) {
                        // Stored 1-based, so the top group level is 1.
                        rowLevelList.addElement(curLevel + 1);
                    } else {
                        rowLevelList.addElement(0);
                    }
                }
            }
            if (subGroups.elementAt(i) instanceof XmlWriter) 
            {
                // Only the very first range passes true, together with the final row count.
                // Example: lastRow 9 with 3 removed rows gives 7.
                if (i == 0 && rowsStart == 0) {
                    // die Range speichern
                    renderContext.initRowSource(groupLevel, (XmlWriter)subGroups.elementAt(i), rowsStart, resultRows.size(),
                                                true, lastRow - groupRemovedCount + 1);
                } else {
                    renderContext.initRowSource(groupLevel, (XmlWriter)subGroups.elementAt(i), rowsStart, resultRows.size(),
                                                false, 0);
                }
            }
            // Ranges run from rowsStart up to, but not including, resultRows.size().
            if (subGroups.elementAt(i) instanceof GroupValue) {
                GroupValue cum = (GroupValue)subGroups.elementAt(i);
                renderContext.setRowRange(groupLevel, cum.getValue(), rowsStart, resultRows.size());
            }

        }
        // Balances the increment made by the caller before recursing; the root call leaves -1.
        groupLevel--;
    }

    // ---------------------------- Sortierfunktionen -----------------------------------

    /* Sortiert Zeilen
     */
    private void sortRange(ObjectList dest, ObjectList source, int low, int high, int offset) throws ReportException {
        // Merge sort that uses insertion sort below 7 elements. dest and source swap roles at each
        // level, so both must start with the same elements; the result ends up in source.
        if (high - low < 7) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && compareValues(source.elementAt(j - 1), source.elementAt(j)) > 0; j--) {
                    swapRows(source, j, j - 1);
                }
            }
            return;
        }

        int destLow = low;
        int destHigh = high;
        low += offset;
        high += offset;
        int middle = (low + high) >> 1;
        sortRange(source, dest, low, middle, -offset);
        sortRange(source, dest, middle, high, -offset);

        // Both halves are already in order: copy them without merging.
        if (compareValues(dest.elementAt(middle - 1), dest.elementAt(middle)) <= 0) {
            int p = low;
            for (int i = destLow; i < destHigh; i++) {
                source.setElementAt(dest.elementAt(p++), i);
            }
            return;
        }

        for (int i = destLow, p = low, q = middle; i < destHigh; i++) {
            // <= takes from the left half on ties, which keeps the sort stable.
            if (q >= high || p < middle && compareValues(dest.elementAt(p), dest.elementAt(q)) <= 0) {
                source.setElementAt(dest.elementAt(p++), i);
            } else {
                source.setElementAt(dest.elementAt(q++), i);
            }
        }
    }

    /* Tauscht zwei Zeilen
     */
    private void swapRows(ObjectList vec, int pos1, int pos2) {
        Object tmp = vec.elementAt(pos1);
        vec.setElementAt(vec.elementAt(pos2), pos1);
        vec.setElementAt(tmp, pos2);
    }

    /* Vergleicht zwei Data-Objekte entweder direkt, oder auf current_row- bzwe. row-basierend
     */
    private int compareValues(Object val1, Object val2) throws ReportException {
        // Rows (Object[]) are compared by sort fields; anything else is compared as a group key.
        if (val1 instanceof Object[] || val2 instanceof Object[]) {
            return compareRows((Object[])val1, (Object[])val2);
        }
        // Group keys use the direction of the group at groupLevel, so groupLevel must be set
        // before keys are sorted.
        int orderDir = 1;
        // absteigende Sortierung der aktuellen Gruppenebene
        if (1 == renderContext.getGroupStart(groupLevel)) {
            orderDir = -1;
        }
        return ZoomBox.compare(val1, val2, orderDir);
    }

    /*Vergleicht die Dateninhalte zweier Zeilen
     */
    private int compareRows(Object[] row1, Object[] row2) throws ReportException {
        // The two rows are placed at data[0] and data[1], and currentRow is switched so
        // getRowValue reads them through this source. This overwrites those slots. Sorting happens
        // only after the rows were moved out of data, and data is written anew afterwards. Lists
        // of fewer than two rows are never sorted.
        data[0] = row1;
        data[1] = row2;
        for (int i = 0; i < sort_count; i++) {
            // Sort fields for which getRowNumber returns 2 are skipped; 1 sorts descending.
            if (2 == renderContext.getRowNumber(i)) {
                continue;
            }
            this.currentRow = 0;
            Object val1 = renderContext.getRowValue(i);
            this.currentRow = 1;
            Object val2 = renderContext.getRowValue(i);
            int orderDir = 1;
            if (renderContext.getRowNumber(i) == 1) {
                orderDir = -1;
            }
            int ret = ZoomBox.compare(val1, val2, orderDir);
            if (ret != 0) {
                return ret;
            }
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#removeRows(int[])
     */
    @Override
    public void removeRows(int[] rowsToRemove) {
        // create a new levels array containing less elements
        if (rowLevels.length == rowsToRemove.length) {
            // Removing every row leaves lastRow at 0, not -1.
            data = new Object[0][];
            rowLevels = new byte[0];
            lastRow = 0;
            return;
        }

        // rowsToRemove must be sorted ascending for binarySearch and hold distinct indexes.
        // rowLevels must have one entry per row.
        byte[] newRowLevels = new byte[rowLevels.length - rowsToRemove.length];
        int dataPos = 0;
        for (int i = 0; i < rowLevels.length; i++) {
            if (Arrays.binarySearch(rowsToRemove, i) < 0) {
                newRowLevels[dataPos++] = rowLevels[i];
            }
        }
        rowLevels = newRowLevels;
        // first level is always active
        rowLevels[0] = 1;

        // delete data
        Object[][] newData = new Object[data.length - rowsToRemove.length][data[0].length];
        dataPos = 0;
        for (int i = 0; i < data.length; i++) {
            if (Arrays.binarySearch(rowsToRemove, i) < 0) {
                newData[dataPos++] = data[i];
                // remove row from old target
                data[i] = null;
            }
        }
        data = newData;
        lastRow = data.length - 1;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#getRowLevel()
     */
    @Override
    public byte getRowLevel(int row) {
        // Without level information every row counts as a group start.
        return rowLevels == null || rowLevels.length == 0 ? 1 : rowLevels[row];
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#getRowLevelCount()
     */
    @Override
    public int getRowLevelCount() {
        return rowLevels.length;
    }

    /**
     * This method moves through the data and checks for each row if this row is equal to the
     * last group and if not, which group level is the last group that is equal. The resulting
     * rows are collected row by row.
     * 
     * @throws ReportException if the rows cannot be evaluated
     * @throws CancelledException if the rendering was cancelled
     */
    @Override
    public void groupRows() throws ReportException, CancelledException {
        if (renderContext == null) {
            BaseUtils.warning("Renderer may not have been initialized");
            return;
        }
        if (data.length == 0) {
            BaseUtils.warning("Object[][] data is empty");
            return;
        }
        if (renderContext.hasRecords()) {
            throw new CancelledException();
        }
        // Gruppenbloecke initialisieren
        groupCount = renderContext.getGroupCount();
        sort_count = renderContext.getDataEngine().getFields().getSortFieldsCount();
        rowLevelList = new IntList(data.length);

        // first filter rows
        boolean foundRow = false;
        // Rows are not regrouped here. Each row is compared only with the previous kept row, so a
        // group value that reappears later starts a new group.
        ObjectList rows = new ObjectList(data.length);
        // find first Row that is not filtered
        currentRow = 0;
        // Leading filtered rows are skipped; the first kept row always gets level 1.
        while (!foundRow && currentRow < data.length) {
            if (filterEnabled) {
                if (!renderContext.isFiltered()) {
                    // found first non filtered row, this is a group
                    foundRow = true;
                } else {
                    // remove data to save memory and to avoid reading it
                    removeRow(currentRow);
                    currentRow++;
                    continue;
                }
            } else {
                // no filtering -> first row is group and can be used
                foundRow = true;
            }

            rows.addElement(data[currentRow]);

            // The first kept row opens a group node on every level.
            if (renderContext.hasGroupTree()) {
                // read group values to search for changes
                StringBuffer strBuf = new StringBuffer();
                for (int i = 0; i < groupCount; i++) {

                    Object tString = renderContext.getValueAt(false, i);

                    // append the conditions from above
                    if (strBuf.length() != 0) {
                        strBuf.append(" AND ");
                    }
                    renderContext.appendGroupText(tString, i, strBuf);
                    GroupTreeNode grpTree = renderContext.formatGroupValue(i, strBuf, false, null);
                    grpTree.loadName(false);
                }
            }
        }

        if (rows.size() != 0) {
            // add first relevant row as group
            // does not need change information because this is the group
            rowLevelList.addElement(1);
        }

        int lastNonFilteredRow = currentRow;
        boolean nextLoop = false;

        // a row is removed if an equal row has already been added to the group rows
        if (keepDuplicates) {
            excludedColumns = renderContext.getRowIndexes();
        }

        while (lastNonFilteredRow < data.length - 1) {

            currentRow++;

            // check next value which is not filtered
            while (!nextLoop && (filterEnabled && renderContext.isFiltered() || keepDuplicates && isDuplicateRow(currentRow, rows))) {
                // Removed rows are skipped until a kept row is found. If the last row is removed
                // as well, nextLoop ends the outer loop.
                removeRow(currentRow);
                if (currentRow < data.length - 1) {
                    currentRow++;
                } else {
                    nextLoop = true;
                }
            }

            if (nextLoop) {
                break;
            }

            // add row to temp list with necessary information
            rows.addElement(data[currentRow]);

            // The row is compared with the last kept row, not the previous index, because removed
            // rows are null. The level is 0 when no group value changed.
            int groupBreak = firstDifferingGroup(lastNonFilteredRow, currentRow);
            int groupLevelToAdd = groupBreak > 0 ? groupBreak : -groupBreak;
            rowLevelList.addElement(groupLevelToAdd);

            // dereference old row to free memory
            data[lastNonFilteredRow] = null;
            // The previous row is nulled only after the comparison, which still reads it.
            lastNonFilteredRow = currentRow;
        }

        currentRow = 0;
        commitRows(rows);
    }

    /**
     * Gets the next (higher) group level that has changed. This is the top level that has changed,
     * below groups must have changed too. If no group has changed 0 is returned.
     * Also creates the group structure in doc if group have changed and a group tree exists.
     * 
     * @param rowA Row index of the row that is to be compared with rowB.
     * @param rowB the Row that is to be compared with rowA.
     * @return the 1-based level of the first changed group, or 0 if no group has changed
     */
    private int firstDifferingGroup(int rowA, int rowB) throws ReportException {
        Object item1;
        StringBuffer strA = null;
        int ret = 0;

        // Example with three groups where only the second value differs: the method returns 2.
        for (int i = 0; i < groupCount; i++) {
            ret++;

            // Both rows are read through currentRow, which is left at rowB.
            currentRow = rowA;
            item1 = renderContext.getValueAt(false, i);

            // create string buffer for next group level
            currentRow = rowB;
            Object tString = renderContext.getValueAt(false, i);
            if (renderContext.hasGroupTree()) {
                if (strA == null) {
                    strA = new StringBuffer();
                }

                // append the conditions from above
                if (strA.length() != 0) {
                    strA.append(" AND ");
                }
                renderContext.appendGroupText(tString, i, strA);
            }

            // On a change, all lower levels get new nodes too, because a new upper group also
            // starts new subgroups.
            if (!ZoomBox.equal(item1, tString)) {
                if (renderContext.hasGroupTree()) {
                    // Das in der for-Schleife vorhandene StringBuffer uebergeben
                    renderContext.formatGroupValue(i, strA, false, null).loadName(false);
                    // Die nachfolgenden Gruppenebenen noch anlegen
                    for (int nextGroups = i + 1; nextGroups < groupCount; nextGroups++) {
                        tString = renderContext.getValueAt(false, nextGroups);
                        if (strA == null) {
                            strA = new StringBuffer();
                        }

                        // append the conditions for formatting the last data in GroupTree
                        if (strA.length() != 0) {
                            strA.append(" AND ");
                        }
                        renderContext.appendGroupText(tString, nextGroups, strA);

                        renderContext.formatGroupValue(nextGroups, strA, false, null).loadName(false);
                    }
                }

                return ret;
            }
        }
        return 0;
    }
    
    /**
     * checks if row contains the same values for all columns than any of the rows from columns list but without the
     * excluded columns.
     * 
     * @param row index of the row to check
     * @param columns rows to compare with
     * @return true if an equal row was found
     */
    private boolean isDuplicateRow(int row, ObjectList columns) {
        // if row is null it was a filtered row before
        Object[] rowObject = data[row];
        if (rowObject == null || columns == null || columns.size() == 0) {
            return false;
        }

        boolean isDuplicate = false;
        // Linear scan over all kept rows. excludedColumns must already be set; callers ensure this
        // by checking keepDuplicates first.
        for (int i = 0; i < columns.size(); i++) {
            Object[] row2 = (Object[])columns.elementAt(i);

            // mark as duplicate if a row with all members of the first row is found
            if (row2 != null && row2.length != 0) {
                isDuplicate = true;
                for (int j = 0; j < rowObject.length; j++) {
                    // row2 is indexed up to the length of rowObject, so all rows must have the
                    // same column count.
                    if (!excludedColumns.contains(j) && ZoomBox.compare(rowObject[j], row2[j], 1) != 0) {
                        isDuplicate = false;
                        break;
                    }
                }

                if (isDuplicate) {
                    return true;
                }
            }
        }

        return isDuplicate;
    }

    /**
     * Marks a row as removed: it is counted as filtered and removed and its data is dropped.
     * 
     * @param row The row that is to be removed, data will be {@code null}
     */
    private void removeRow(int row) {
        // Counted in both totals; groupRemovedCount decides how far commitRows shrinks the array.
        filteredRowCount++;
        data[row] = null;
        groupRemovedCount++;
    }

    @Override
    public JoinOrder getRowIndex() {
        return null;
    }
}
