/*
 * Turns the records of the report's row source into the cell objects of a crosstab's data area.
 * populateCrossTab reads every record once. It builds a nested map tree of row group values whose
 * deepest maps hold, per concatenated column key, one value list per data field, plus a separate
 * tree of the distinct column values. computeSummaries then turns each value list into a summary,
 * and sortedKeys, collectRowHeaders and collectRowLabels flatten both trees into ordered header
 * lists; the rest of populateCrossTab fills a [field][row][column] cube with subtotals and totals,
 * drops empty columns and rows on request and emits the cells. The header lists, keys, counts and
 * cells are passed between these steps through fields of the shared ExportRenderer and through
 * rowLabels, so the steps only work in that order; in the level lists a value below 10 is a group
 * level and a value of 10 or more is ten times the level of a subtotal entry.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.i18n.ErrorCode;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * All methods work on one CrossTab whose rows and columns arrays are read from index 1 as groups,
 * while index 0 only supplies the header height and left position; a length of 1 therefore means
 * that axis has no groups.
 */
public class CrossTabPopulator {

    /**
     * Full column keys rebuilt from the column tree, one per column entry coded below 10 and in
     * header order, in the same "@@@"-marked form the record loop uses for the row leaf maps;
     * populateCrossTab pairs them with the column codes to find each column's value holder.
     */
    protected ObjectList rowLabels;
    /**
     * Supplies the row source, groups, summary calculator and formatting, and receives the
     * results: columnBuffer (row level codes), rowIndexes (column level codes), rowKeys,
     * columnKeys, columnCount and footerList.
     */
    private final ExportRenderer context;

    CrossTabPopulator(ExportRenderer context) {
        this.context = context;
    }

    /**
     * Walks the row tree depth first; any value that is not a map is a leaf holder with one list
     * per data field, and each of those lists is replaced in place by a three-element list:
     * summary, values array, second-values array (null without a second field). populateCrossTab
     * reads leaves back in exactly that layout, so this must run after the record loop and before
     * the cube is filled.
     */
    private void computeSummaries(CrossTab crosstab, HashMap parent, int fieldCount) {
        // The keys are copied to an array first, so the loop can put the holder back into the same
        // map while iterating.
        Object[] keys = parent.keySet().toArray();
        for (Object key2 : keys) {
            Object value = parent.get(key2);
            if (value instanceof HashMap) {
                computeSummaries(crosstab, (HashMap) value, fieldCount);
            } else {
                ObjectList fieldList = (ObjectList) value;
                for (int fc = 0; fc < fieldCount; fc++) {
                    //calculate summary
                    SummaryField sf = (SummaryField)crosstab.getCell(0).getFieldElement(fc).field;
                    int summaryType = sf.summaryType;
                    int summaryParameter = sf.summaryParameter;
                    // Raw values of data field fc, in record order; with a second field they are
                    // still interleaved as value, second value.
                    Object[] dataArray = ((ObjectList) fieldList.elementAt(fc)).toArray();
                    Object[] secondDataArray = null;
                    //split the collected values into the values and the values of the second field
                    if(crosstab.getCell(0).getFieldElement(fc).field.type==11 &&
                            ((SummaryField)crosstab.getCell(0).getFieldElement(fc).field).secondField!=null) {
                        // The record loop appended each value together with its second value, so
                        // even positions hold values and odd positions their second values; for
                        // example [a, x, b, y] splits into [a, b] and [x, y].
                        Object[] a1 = new Object[dataArray.length/2];
                        Object[] a2 = new Object[dataArray.length/2];
                        for(int i=0; i<dataArray.length; i+=2) {
                            a1[i/2] = dataArray[i];
                            a2[i/2] = dataArray[i+1];
                        }
                        dataArray = a1;
                        secondDataArray = a2;
                    }
                    //test if all fields have the value null
                    Object value2 = null;
                    // An empty list or one holding only nulls gets a null summary instead of a
                    // calculator call.
                    boolean fullNull = true;
                    for (Object element : dataArray) {
                        if (element != null) {
                            fullNull = false;
                            break;
                        }
                    }
                    if (!fullNull) {
                        // The calculator summarizes the whole range, from 0 to the length, with
                        // the field's summary type and parameter, passing the second values
                        // alongside.
                        value2 = context.getSummaryEngine().getCalculator().calculate(summaryType, dataArray, secondDataArray, 0, dataArray.length, summaryParameter);
                    }
                    // The raw arrays are kept next to the summary because subtotals and totals are
                    // computed later by merging raw values, not by combining summaries.
                    ObjectList ov = new ObjectList();
                    ov.addElement(value2);
                    ov.addElement(dataArray);
                    ov.addElement(secondDataArray);
                    fieldList.setElementAt(ov, fc);
                }
                parent.put(key2, fieldList);
            }
        }
    }

    /**
     * Flattens the row tree into header order, depth first: for each key it first recurses into
     * that key's children and then appends the key itself to vector2, with its level code appended
     * to context.columnBuffer. vector receives, at the position each last-level row will take,
     * that row's leaf map; every other position keeps an Integer placeholder.
     */
    protected void collectRowHeaders(CrossTab crosstab, HashMap parent, Object[] keys, int colIndex, ObjectList vector, ObjectList vector2) {
        for (int rc = 0; rc < keys.length; rc++) {
            // One placeholder per visited key keeps vector at least as long as
            // context.columnBuffer; the caller trims the surplus with setSize.
            vector.addElement(new Integer(0));
            Object value = parent.get(keys[rc]);
            if (!(value instanceof HashMap)) {
                // A non-map value means parent is the row's leaf map (column key to value holder).
                // It is stored at the index the row under construction will get, since that row's
                // code is only appended after this recursion returns, and the remaining keys of
                // the leaf map are not visited.
                vector.setElementAt(parent, context.columnBuffer.size());
                return;
            }
            //find the right sort sequence
            int sort = 0;
            // Children of level colIndex are ordered by the sort of the next row group; below the
            // last row group the column keys of the leaf map are ordered with sort 0.
            if (colIndex + 1 < crosstab.rows.length) {
                sort = crosstab.rows[colIndex + 1].fieldElement.field.getGroup().getSort();
            }
            Object[] oKeys2;
            oKeys2 = new Object[((HashMap)value).size()];
            oKeys2 = sortedKeys((HashMap)value, sort);

            collectRowHeaders(crosstab, (HashMap)value, oKeys2, colIndex + 1, vector, vector2);
            // The key comes after all rows of its subtree, so a parent level becomes a trailing
            // subtotal row. With two row groups, parent A with children a1 and a2 gives the keys
            // a1, a2, A and the codes 2, 2, 10.
            vector2.addElement(keys[rc]);
            Integer aInteger = new Integer(colIndex);
            // Only the last row group keeps its plain level; every level above it is stored as ten
            // times its level.
            if (colIndex < crosstab.rows.length - 1) {
                aInteger = new Integer(10 * colIndex);
            }
            context.columnBuffer.addElement(aInteger);
        }
    }

    /**
     * Flattens the column tree like collectRowHeaders: children first, then the key itself into
     * vector2 with its code in context.rowIndexes, while key carries the concatenated parent keys
     * used to build the rowLabels entries.
     */
    protected void collectRowLabels(CrossTab crosstab, HashMap parent, Object[] keys, int colIndex, String key, ObjectList vector2) {
        // The code for this level is colIndex, or 10*colIndex when the level has a text element
        // with a positive height; the last column group always keeps colIndex, and a missing text
        // element also leaves colIndex.
        Integer aInteger = new Integer(colIndex);
        Element fieldElem = crosstab.columns[colIndex].textElement;
        if (fieldElem != null) {
            if (fieldElem.height > 0) {
                aInteger = new Integer(10 * colIndex);
            }
            if (colIndex == crosstab.columns.length - 1) {
                aInteger = new Integer(colIndex);
            }
        }
        for (int rc = 0; rc < keys.length; rc++) {
            Object OVTEMP = parent.get(keys[rc]);
            // Only levels above the last column group hold maps, because the record loop stores
            // each last-level key mapped to itself; so colIndex + 1 exists whenever a map is
            // found.
            if (OVTEMP instanceof HashMap) {
                // The array allocated here is replaced at once by the sorted keys.
                Object[] oKeys2 = new Object[((HashMap)OVTEMP).size()];
                //find the right sort sequence
                int sort = crosstab.columns[colIndex + 1].fieldElement.field.getGroup().getSort();
                //as sorted as we need it
                oKeys2 = sortedKeys((HashMap)OVTEMP, sort);
                //test if the current key a number
                if(oKeys2[0] instanceof Number) {
                    collectRowLabels(crosstab, (HashMap)OVTEMP, oKeys2, colIndex + 1, key + keys[rc].toString()+"@@@", vector2);
                }else {
                    collectRowLabels(crosstab, (HashMap) OVTEMP, oKeys2, colIndex + 1, key + keys[rc].toString(), vector2);
                }
            }
            // Labels are only made for entries coded below 10, in the same order as those codes
            // appear in context.rowIndexes, so populateCrossTab can match them by counting. A key
            // whose text is blank is stored alone, without the parent prefix.
            if (aInteger.intValue() < 10) {
                if(keys[rc].toString().trim().length()==0) {
                    rowLabels.addElement(keys[rc]);
                }else {
                    rowLabels.addElement(key + keys[rc]);
                }
            }
            // Appended after the subtree, so a parent column follows all of its children, just as
            // parent rows do.
            vector2.addElement(keys[rc]);
            context.rowIndexes.addElement(aInteger);
        }
    }

    /**
     * Returns the keys of the map sorted with the summary comparator. An empty key is put at the end if it maps to an
     * empty string, otherwise at the beginning.
     *
     * @param map the map whose keys are sorted
     * @param sort 1 for a reversed order
     * @return the sorted keys
     */
    protected Object[] sortedKeys(HashMap map, int sort) {
        // hasEmptyRow records an empty key mapped to an empty string, hasEmptyData an empty key
        // mapped to anything else; both keys are kept out of the sort.
        boolean hasEmptyRow = false, hasEmptyData = false;

        ObjectList keyList = new ObjectList();
        Object[] keys, aoKeysValue;
        for (Object o : map.keySet()) {
            // Keys are compared by identity with the "" literal. In the column tree a last-level
            // key maps to itself, so such a key lands at the end; in the row tree the "" key
            // stored for null row values maps to a submap and lands at the front.
            if (o == "" && map.get(o) == "") {
                hasEmptyRow = true;
            } else if (o == "" && map.get(o) != "") {
                hasEmptyData = true;
            } else {
                keyList.addElement(o);
            }
        }

        // generating the sorted array
        keys = keyList.toArray();

        // The summary calculator serves as the Comparator, so the order of mixed key types such as
        // numbers, strings, dates and the null placeholder follows its rules.
        Arrays.sort(keys, context.getSummaryEngine().getCalculator());

        //add the removed empty key again after the sorting
        if (hasEmptyRow || hasEmptyData) {
            aoKeysValue = new Object[keys.length + 1];
            if (hasEmptyRow) {
                // Empty key mapped to an empty string: appended after the sorted keys.
                System.arraycopy(keys, 0, aoKeysValue, 0, keys.length);
                aoKeysValue[keys.length] = "";
            } else {
                // Empty key mapped to other data: the sorted keys shift one position right and the
                // empty key goes first.
                System.arraycopy(keys, 0, aoKeysValue, 1, keys.length);
                aoKeysValue[0] = "";
            }
            keys = aoKeysValue;
        }
        // reverse sort
        if (sort == 1) {
            aoKeysValue = new Object[keys.length];
            for (int a = 0; a < keys.length; a++) {
                aoKeysValue[a] = keys[keys.length - a - 1];
            }
            keys = aoKeysValue;
        }
        return keys;
    }

    /**
     * Column key stored for records whose column value is null; after the column headers are
     * collected it is shown as an empty header.
     */
    private final String nullPlaceholder = "??$$null$$??";


    /**
     *This Method fills the datapart of the crosstabs.
     * @param crosstab the crosstab to fill
     * @param sortRowKey not used
     * @throws ReportException if the crosstab exceeds the configured cell limit
     */
    void populateCrossTab(CrossTab crosstab, int[][] sortRowKey) throws ReportException {
        // The row source is switched inactive for the whole computation and always switched back
        // in the finally block.
        ReportRowSource rowSource = context.getRowSource();
        try {
            rowSource.setActive(false);
            Object[][][] oCube = null;
            Object[][][] oCubeTemp = null;
            // This maps are the first entrance to the data
            HashMap groupTreeMap = new HashMap();
            // Column tree: nested maps per column group except the last, whose keys map to
            // themselves; every node of this tree counts as one column entry in
            // context.columnCount.
            HashMap columnTreeMap = new HashMap();
            // A temporary buffer to hold keys
            ObjectList rowHeaderKeys = new ObjectList();
            ObjectList columnHeaderKeys = new ObjectList();
            // Per header row, the row's leaf map for last-level rows, otherwise an Integer
            // placeholder.
            ObjectList rowMaps = new ObjectList();
            boolean iFirstRecord = true;
            // The renderer's result lists are recreated on every call, so nothing from an earlier
            // crosstab carries over.
            context.columnBuffer = new ObjectList();
            context.rowIndexes = new IntList();
            context.footerList = new ObjectList();
            //Retrieve the data fields of the cell and their second fields
            Field[] fields = new Field[crosstab.getCell(0).getFieldElementCount()];
            Field[] secondFields = new Field[crosstab.getCell(0).getFieldElementCount()];
            final int fieldsCount = fields.length;
            for (int i = 0; i < fieldsCount; i++) {
                Field field = crosstab.getCell(0).getFieldElement(i).field;
                fields[i] = field.getField();
                // Only fields of type 11 are cast to SummaryField to read a second field; for them
                // the record loop collects two values per record.
                if(field.type==11) {
                    secondFields[i] = ((SummaryField)field).secondField;
                }
            }

            //collect the current values of the groups up to the group of the crosstab section.
            //Only records with these values are used for the crosstab.
            ObjectList testfields = new ObjectList();
            // While the layout is pending no values are captured, so every record is used.
            if(!crosstab.layoutPending){
                // The group of the area containing the crosstab's section; capturing stops after
                // that group, and groups without a field are passed over. If it is never met,
                // every group with a field is captured.
                Group c = ((Area)((Section)crosstab.getParent()).getParent()).getGroup();
                for(int i=0; i< context.getGroups().length; i++){
                    Group group = context.getGroups()[i];
                    if(group.getField() != null){
                        Object value = rowSource.fetchValue(false, group.getField());
                        testfields.addElement(group.getField());
                        testfields.addElement(value);
                        if(group == c){
                            break;
                        }
                    }
                }
            }

            // Clear all CustomizeProperty properties.
            for (int i = 1; i < crosstab.rows.length; i++) {
                crosstab.rows[i].propertyMap = null;
            }
            // do this for the columns too
            for (int i = 1; i < crosstab.columns.length; i++) {
                crosstab.columns[i].propertyMap = null;
            }

            // Incremented once per new node of the column tree during the record loop.
            context.columnCount = 0;
            // The current row index is remembered and restored after the loop, and reading starts
            // at index 0.
            int recordIndex = rowSource.getRowIndex();
            rowSource.setRowIndex(0);
            // Full column keys in the order first seen; used as column labels when rowLabels is
            // empty, and its first key decides the "@@@" start of the labels.
            ObjectList aOrderedColumn = new ObjectList();
            NextRow:
            while (rowSource.getCursor().next()) {
                //build the row key tree for the current record

                HashMap actMap1 = groupTreeMap;
                HashMap searchMap = groupTreeMap;
                HashMap columnMap = columnTreeMap;
                Object searchColumnMap = columnTreeMap;
                Object keyObject1 = null;

                for (int i = 1; i < crosstab.rows.length; i++) {
                    // A record whose current value of a captured group field is null or differs
                    // from the captured value is skipped as a whole, before it adds any key or
                    // value.
                    if (testfields.size() > 0) {
                        for (int j = 0; j < testfields.size(); j += 2) {
                            Object value = rowSource.fetchValue(false, (Field)testfields.elementAt(j));
                            if (value == null || !value.equals(testfields.elementAt(j + 1))) {
                                continue NextRow;
                            }
                        }
                    }

                    CrossTabRow crossTabRow = crosstab.rows[i];
                    Field field = crossTabRow.field;
                    Group group = crossTabRow.fieldElement.field.getGroup();
                    // For a date group the key is fetched from a period formula built from the
                    // field element instead of the raw field.
                    if (group.isDate()) {
                        field = group.createDatePeriodFormula(crossTabRow.fieldElement);
                    }
                    //remember the value of the specified group name field for the key which is used as title (CustomizeProperty)
                    if (crossTabRow.fieldElement.field != null && crossTabRow.fieldElement.field.getGroup().customizeGroupNameField > 0) {
                        // The group value is the key and the value of the field element's own
                        // field is kept as that key's title; a key that is already present keeps
                        // the title from its first record.
                        keyObject1 = rowSource.fetchValue(false, field);
                        if (keyObject1 == null) {
                            keyObject1 = "";
                        }
                        if (crossTabRow.propertyMap == null) {
                            crossTabRow.propertyMap = new HashMap();
                        }
                        if (!crossTabRow.propertyMap.containsKey(keyObject1)) {
                            Object groupName = rowSource.fetchValue(false, crossTabRow.fieldElement.field);
                            if (groupName == null) {
                                groupName = "";
                            }
                            crossTabRow.propertyMap.put(keyObject1, groupName);
                        }
                    } else {
                        keyObject1 = rowSource.fetchValue(false, field);
                        // convert String format MM/yyyy to Date format
                        if (keyObject1 != null && group.isDate() && ((FormulaField) field).getFormula().contains("MM/yyyy")) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
                            dateFormat.setLenient(false);
                            Date dt = dateFormat.parse(((String) keyObject1).trim(), new ParsePosition(0));
                            if (dt != null) {
                                keyObject1 = dt;
                            }
                        }
                    }


                    // Null row values are stored under the "" literal, which sortedKeys moves to
                    // the front of its level.
                    if (keyObject1 == null) {
                        keyObject1 = "";
                    }

                    // Find or create the child map for this key, so equal group values share one
                    // subtree.
                    searchMap = (HashMap) actMap1.get(keyObject1);
                    if (searchMap == null) {
                        searchMap = new HashMap();
                        actMap1.put(keyObject1, searchMap);
                    }
                    actMap1 = searchMap;
                }
                //If the crosstab has no row groups the record is tested against the group values here
                if (crosstab.rows.length == 1 && testfields.size() > 0) {
                    for (int j = 0; j < testfields.size(); j += 2) {
                        Object value = rowSource.fetchValue(false, (Field)testfields.elementAt(j));
                        if (value == null || !value.equals(testfields.elementAt(j + 1))) {
                            continue NextRow;
                        }
                    }
                }
                if (crosstab.rows.length == 1) {
                    // Without row groups all records share the single pseudo row key "norow".
                    keyObject1 = "norow";
                    searchMap = (HashMap) actMap1.get(keyObject1);
                    if (searchMap == null) {
                        searchMap = new HashMap();
                        actMap1.put(keyObject1, searchMap);
                    }
                    actMap1 = searchMap;
                }

                // Search the right column of the Crosstab for write into the key
                ObjectList temporaryVector = null;
                Object oKeyValue = null;
                Object oCollectKey = null;
                // Concatenation of all column values of the record; it is the key of the holder in
                // the row leaf map.
                String columnKey = "";
                for (int i = 1; i < crosstab.columns.length; i++) {
                    CrossTabColumn col = crosstab.columns[i];
                    Field field = col.field;
                    Group group = col.fieldElement.field.getGroup();
                    if (group.isDate()) {
                        field = group.createDatePeriodFormula(col.fieldElement);
                    }
                    // For a date group the key comes from the period formula, as for rows.
                    oCollectKey = rowSource.fetchValue(false, field);

                    //Handle the null value
                    if (oCollectKey == null) {
                        oCollectKey = nullPlaceholder;
                    }

                    //convert String format MM/yyyy to Date format
                    if (crosstab.columns[i].fieldElement.field != null && group.isDate() &&
                        ((FormulaField) field).getFormula().contains("MM/yyyy")) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
                        dateFormat.setLenient(false);
                        Date dt = dateFormat.parse(((String) oCollectKey).trim(), new ParsePosition(0));
                        if (dt != null) {
                            oCollectKey = dt;
                        }
                    }
                    //remember the value of the specified group name field for the key which is used as title (CustomizeProperty)
                    if (crosstab.columns[i].fieldElement.field != null && crosstab.columns[i].fieldElement.field.getGroup().customizeGroupNameField > 0) {
                        if (crosstab.columns[i].propertyMap == null) {
                            crosstab.columns[i].propertyMap = new HashMap();
                        }
                        if (!crosstab.columns[i].propertyMap.containsKey(oCollectKey)) {
                            oKeyValue = rowSource.fetchValue(false, crosstab.columns[i].fieldElement.field);
                            if (oKeyValue == null) {
                                oKeyValue = "";
                            }
                            crosstab.columns[i].propertyMap.put(oCollectKey, oKeyValue);
                        }
                    }

                    //build the collectKey from the collecting object
                    String element = oCollectKey.toString();
                    //test if object a number
                    if (oCollectKey instanceof Number) {

                        element = "@@@" + element;

                    }
                    columnKey = columnKey + element;
                    // try to find the generated collectKey in the map
                    temporaryVector = (ObjectList) actMap1.get(columnKey);
                    //If not exists a collectKey with this name for the last column we generate now one
                    //Then generate a result holder object in that the results.
                    if (temporaryVector == null && i == crosstab.columns.length - 1) {
                        //Create record holder and generate here the data array for
                        //the appropriate crosstab element
                        temporaryVector = (ObjectList) actMap1.get(columnKey);
                        if (temporaryVector != null) { // A test for saftyness.
                            searchColumnMap = columnMap;
                            break;
                        }

                        // The holder is created on the first record of this row and column
                        // combination, with one empty list per data field.
                        temporaryVector = new ObjectList();
                        for (int j = 0; j < fieldsCount; j++) {
                            temporaryVector.addElement(new ObjectList());
                        }
                        actMap1.put(columnKey, temporaryVector);
                        // Each full key is recorded only once, in first-seen order.
                        if (!aOrderedColumn.contains(columnKey)) {
                            aOrderedColumn.addElement(columnKey);
                        }
                    }
                    //try to realize the referenced to the next column map by
                    //a new search in the next deep of the depth map
                    actMap1 = searchMap;
                    searchColumnMap = columnMap.get(oCollectKey);
                    // At the last level searchColumnMap is set to the parent map, where the last
                    // key is added after the values are collected.
                    if (i >= crosstab.columns.length - 1) {
                        searchColumnMap = columnMap;
                        break;
                    }
                    //if no map hit bevor that the next entrance for the columns will created
                    if (searchColumnMap == null) {
                        HashMap newColumnMap = new HashMap();
                        searchColumnMap = newColumnMap;
                        columnMap.put(oCollectKey, searchColumnMap);
                        columnMap = newColumnMap;
                        context.columnCount++;
                    } else //Have entries and descript the next deep
                    {
                        if (searchColumnMap instanceof HashMap) {
                            columnMap = (HashMap) searchColumnMap;
                        }
                    }
                }
                //Without column groups the values are held under the key "nocol".
                if (crosstab.columns.length == 1) {
                    oCollectKey = "nocol";
                    // columnKey is still empty here, so the key put is exactly "nocol" and matches
                    // the lookup.
                    String collectKeyAndValueKey = columnKey + oCollectKey.toString();
                    temporaryVector = (ObjectList) actMap1.get(oCollectKey);

                    if (temporaryVector == null) {
                        temporaryVector = new ObjectList();
                        for (int j = 0; j < fieldsCount; j++) {
                            temporaryVector.addElement(new ObjectList());
                        }
                        actMap1.put(collectKeyAndValueKey, temporaryVector);
                        if (!aOrderedColumn.contains(collectKeyAndValueKey)) {
                            aOrderedColumn.addElement(collectKeyAndValueKey);
                        }
                    }
                }

                // Data collecting loop
                for (int j = 0; j < fieldsCount; j++) {
                    // Values are appended in record order; with a second field the second value
                    // follows at once, which is the pairing computeSummaries relies on.
                    oKeyValue = rowSource.fetchValue(false, fields[j]);
                    ObjectList holder = (ObjectList) temporaryVector.elementAt(j);
                    holder.addElement(oKeyValue);
                    if(secondFields[j]!=null) {
                        Object oKeyValue2 = rowSource.fetchValue(false, secondFields[j]);
                        holder = (ObjectList) temporaryVector.elementAt(j);
                        holder.addElement(oKeyValue2);
                    }
                }

                //If the collectKey not exists in the last level of the column map we must add it.
                if (!oCollectKey.equals("nocol") && !(((HashMap) searchColumnMap).containsKey(oCollectKey))) {
                    ((HashMap) searchColumnMap).put(oCollectKey, oCollectKey);
                    context.columnCount++;
                }


            } //end while
            // Restores the row position that was current before the loop.
            rowSource.setRowIndex(recordIndex);


            //compute the summaries of all collected values
            computeSummaries(crosstab, groupTreeMap, fieldsCount);

            //now generate a sorted row key list
            if (crosstab.rows.length > 1) {
                // The first row group's sort orders the top level; collectRowHeaders then fills
                // rowMaps, rowHeaderKeys and context.columnBuffer in one pass.
                context.rowKeys = sortedKeys(groupTreeMap, crosstab.rows[1].fieldElement.field.getGroup().getSort());
                collectRowHeaders(crosstab, groupTreeMap, context.rowKeys, 1, rowMaps, rowHeaderKeys);

                int contextValue = 0;
                while (contextValue < context.columnBuffer.size() &&
                    ((Integer)context.columnBuffer.elementAt(contextValue)).intValue()
                        <= 9) {
                    contextValue++;
                }

            } else {
                // Without row groups there is one header row, "norow", with level code 0.
                rowMaps.addElement(groupTreeMap.get("norow"));
                rowHeaderKeys.addElement("norow");

                context.columnBuffer.addElement(new Integer(0));
            }


            //generate the datetime formatted String instead this we have a Date object in the list...
            for (int i = 0; i < context.columnBuffer.size(); i++) {
                Object ob = rowHeaderKeys.getObjectAt(i);
                if (ob instanceof Date) {
                    int index = ((Integer) context.columnBuffer.getObjectAt(i));
                    if (index >= 10) {
                        index /= 10;
                    }
                    FieldElement fe = crosstab.rows[index].getFieldElement();
                    //reset an invalid date order and set missing separators
                    if ((fe.getDateOrder() != 0) && (fe.getDateOrder() != 1) && (fe.getDateOrder() != 2)) {
                        fe.setDateOrder(0);
                    }
                    if (fe.getDateFirstSeparator() == null) {
                        fe.setDateFirstSeparator("-");
                    }

                    if (fe.getDateSecondSeparator() == null) {
                        fe.setDateSecondSeparator("-");
                    }

                    if (fe.getDatePrefixSeparator() == null) {
                        fe.setDatePrefixSeparator(" ");
                    }

                    if (fe.getDateSuffixSeparator() == null) {
                        fe.setDateSuffixSeparator(" ");
                    }

                    if (fe.getDayOfWeekSeparator() == null) {
                        fe.setDayOfWeekSeparator(" ");
                    }
                    rowHeaderKeys.setElementAt(fe.formatDate(crosstab.report, rowHeaderKeys.getObjectAt(i)), i);
                }
            }
            // Row keys in header order, including subtotal rows, now with formatted dates.
            context.rowKeys = rowHeaderKeys.toArray();

            if (crosstab.rows.length == 1) {
                // Without row groups there are no row keys; the cube then has a single row 0,
                // which holds the "norow" values and is also where the total row is indexed.
                context.rowKeys = new Object[0];
            }
            // Trims the surplus placeholders, so that rowMaps has exactly one entry per header
            // row.
            rowMaps.setSize(context.columnBuffer.size());

            //
            // Now the same as before for columns
            //
            if (crosstab.columns.length > 1) {
                // Top-level column keys ordered by the first column group's sort.
                context.columnKeys = sortedKeys(columnTreeMap, crosstab.columns[1].fieldElement.field.getGroup().getSort());
                rowLabels = new ObjectList();
                String myColumnKey = "";
                // The labels start with "@@@" when the first recorded full column key starts with
                // it, that is when the first column value of the first stored key was a number.
                if (aOrderedColumn.size() > 0 && ((String) aOrderedColumn.elementAt(0)).startsWith("@@@")) {
                    myColumnKey = "@@@";
                }
                // Fills columnHeaderKeys, rowLabels and context.rowIndexes; each column tree node
                // gives one entry, so there are context.columnCount of them.
                collectRowLabels(crosstab, columnTreeMap, context.columnKeys, 1, myColumnKey, columnHeaderKeys);
                ObjectList list = new ObjectList();

                // replace the NULL placeholder with an empty string
                for (int i = 0; i < columnHeaderKeys.size(); i++) {
                    if (columnHeaderKeys.elementAt(i).equals(nullPlaceholder)) {
                        list.addElement("");
                    } else {
                        list.addElement(columnHeaderKeys.elementAt(i));
                    }
                }
                columnHeaderKeys = list;

                //format the date column headers or use the group name of the key
                for (int i = 0; i < context.rowIndexes.size(); i++) {
                    Object ob = columnHeaderKeys.getObjectAt(i);
                    if (ob instanceof Date) {
                        int index = ((Integer) context.rowIndexes.getObjectAt(i));
                        if (index >= 10) {
                            index /= 10;
                        }
                        if (crosstab.columns[index].propertyMap==null ||  crosstab.columns[index].propertyMap.size()<=0 ||
                            !crosstab.columns[index].propertyMap.containsKey(columnHeaderKeys.getObjectAt(i))){
                            FieldElement fe1 = (FieldElement)crosstab.columns[index].getFieldElement();
                            if (fe1.getDateFirstSeparator() == null) {
                                fe1.setDateFirstSeparator("-");
                            }

                            if (fe1.getDateSecondSeparator() == null) {
                                fe1.setDateSecondSeparator("-");
                            }

                            if (fe1.getDatePrefixSeparator() == null) {
                                fe1.setDatePrefixSeparator(" ");
                            }

                            if (fe1.getDateSuffixSeparator() == null) {
                                fe1.setDateSuffixSeparator(" ");
                            }

                            if (fe1.getDayOfWeekSeparator() == null) {
                                fe1.setDayOfWeekSeparator(" ");
                            }
                            columnHeaderKeys.setElementAt(fe1.formatDate(crosstab.report, columnHeaderKeys.getObjectAt(i)), i);
                        }else {
                            columnHeaderKeys.setElementAt(crosstab.columns[index].propertyMap.get(columnHeaderKeys.getObjectAt(i)), i);
                        }
                    }
                }

                // The array has one slot per column tree node, which matches the number of
                // collected column headers.
                context.columnKeys = new Object[context.columnCount];
                columnHeaderKeys.copyInto(context.columnKeys);
            } else {
                // Without column groups there is one column, "nocol", with level code 0.
                context.columnKeys = new Object[1];
                context.columnKeys[0] = "nocol";
                columnHeaderKeys.addElement("nocol");
                context.rowIndexes.addElement(0);
            }


            // Labels rebuilt from the column tree are preferred; otherwise the full keys in
            // first-seen order are used, which without column groups is just "nocol".
            Object[] oColumnKeys2 = null;
            if (rowLabels != null && rowLabels.size() > 0) {
                oColumnKeys2 = rowLabels.toArray();
            } else {
                oColumnKeys2 = aOrderedColumn.toArray();
            }
            int dcount = 0;
            ObjectList list = new ObjectList();

            // Each column entry coded below 10 takes the next label in order, and every subtotal
            // column gets "###". For example, codes 2, 2, 10 with labels k1 and k2 give k1, k2,
            // "###".
            if (oColumnKeys2 != null && oColumnKeys2.length > 0) {
                for (int i = 0; i < context.rowIndexes.size(); i++) {
                    if (((Integer)context.rowIndexes.elementAt(i)).intValue() < 10) {
                        list.addElement(oColumnKeys2[dcount++]);
                    } else {
                        list.addElement("###");
                    }
                }
            }
            Object[] rows = list.toArray();
            //The array rows contains the keys of the columns and "###" for the subtotal columns

            //get an array with the crosstab cell elements in current oder
            int[][] crosstabCellArray = new int[crosstab.rows.length][crosstab.columns.length];
            for (int i = 0; i < crosstab.getCellCount(); i++) {
                crosstabCellArray[crosstab.indexOfRow(crosstab.getCell(i).row)][crosstab.indexOfColumn(crosstab.getCell(i).column)] = i;
            }

            //generate again an array with the same direction as the data
            int[][] sByArray = new int[context.rowKeys.length + 1][context.columnCount + 1];
            // Temporary level 0 entries make the extra total row and total column use level 0.
            context.columnBuffer.addElement(new Integer(0));
            context.rowIndexes.addElement(0);

            for (int i = 0; i < context.rowKeys.length + 1; i++) {
                int iStart = ((Integer)context.columnBuffer.elementAt(i)).intValue();
                if (iStart > 9) {
                    iStart /= 10;
                }

                for (int j = 0; j < context.columnCount + 1; j++) {
                    int jStart = ((Integer)context.rowIndexes.elementAt(j)).intValue();
                    if (jStart > 9) {
                        jStart /= 10;
                    }

                    sByArray[i][j] = crosstabCellArray[iStart][jStart];
                }
            }
            // remove the temporarily added entry of the grand total row
            context.columnBuffer.removeElementAt(context.columnBuffer.size() - 1);
            // Number of cube rows: every header row plus the total row.
            int hy1 = context.rowKeys.length + 1;

            // store the header data at the crosstab
            crosstab.columnBuffer = context.columnBuffer;
            crosstab.rowIndexes = context.rowIndexes;
            crosstab.cellIndexMap = columnTreeMap;

            Configuration config = ConfigurationManager.getInstance().getCurrent();
            int cellLimit = 0;
            try {
                cellLimit = Integer.parseInt(config.get("crosstabCellLimit", "0"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A configured limit of 0, the default, or an unreadable value turns the check off.
            // Otherwise header rows times column codes is compared with it; for example, 40 rows
            // times 30 columns is 1200, which exceeds a limit of 1000 and is reported as a
            // ReportException.
            if(cellLimit>0 && context.columnBuffer.size()* context.rowIndexes.size()>cellLimit) {
                throw new CrossTabLimitException(context.columnBuffer.size(), context.rowIndexes.size(), cellLimit);
            }

            // The header height plus, for every cube row, the height of the template cell of its
            // first column; rows removed later as empty are still counted here.
            int height = crosstab.columns[0].height;
            for (int i = 0; i < hy1; i++) {
                int cellIndex = sByArray[i][0];
                CrossTabCell cell = crosstab.getCell(cellIndex);
                height += cell.height;
            }
            crosstab.height = height;

            oCube = null;
            // oCubeTemp holds summaries, oCubeTemp2 the raw value arrays behind them and
            // oCubeTemp3 the second-value arrays; each is indexed [field][row][column], where the
            // last column is the row total.
            oCubeTemp = new Object[fieldsCount][hy1][context.columnCount + 1];
            Object[][][] oCubeTemp2 = new Object[fieldsCount][hy1][context.columnCount + 1];
            Object[][][] oCubeTemp3 = null;
            //if the second dimension exists create  an additional cube
            for(int fc=0; fc<fieldsCount; fc++) {
                // The cube for second values is only created when at least one data field has a
                // second field.
                if(((SummaryField)crosstab.getCell(0).getFieldElement(fc).field).secondField!=null) {
                    oCubeTemp3 = new Object[fieldsCount][hy1][context.columnCount + 1];
                    break;
                }
            }
            ObjectList doubleOV0 = new ObjectList();
            ObjectList doubleOV = null;
            Object dataTemp = null;
            // Only header rows are filled here; the total row is computed in the subtotal pass.
            int tempHight = context.rowKeys.length;
            //without row groups the "norow" entry is processed too
            if(crosstab.rows.length==1) {
                tempHight += 1; 
            }
             for (int x = 0; x < tempHight; x++) {
                ObjectList tempSubVector;
                // Only last-level rows hold a leaf map; subtotal rows keep their placeholder here
                // and are filled by the subtotal pass.
                if (rowMaps.elementAt(x) instanceof HashMap) {
                    for (int y = 0; y < fieldsCount; y++) {
                        //get a reference to a valid crosstab cell and calulate
                        //with the local values
                        SummaryField sf = (SummaryField)crosstab.getCell(0).getFieldElement(y).field;
                        int summaryType = sf.summaryType;
                        int summaryParameter = sf.summaryParameter;
                        HashMap tempHashMap = (HashMap) rowMaps.elementAt(x);
                        ObjectList oVMergeArray = new ObjectList();
                        ObjectList secondDimensionVector = new ObjectList();
                        Object[] oMergeArray = new Object[context.columnCount];
                        //every data container has a list with 3 objects: the summary, the values and the second values
                        Object key;

                        // rows has one key or "###" per column code, so z runs over every column
                        // except the row total.
                        for (int z = 0; z < rows.length; z++) {
                            key = rows[z];
                            //now test if this key exists
                            if (tempHashMap.containsKey(key)) {
                                tempSubVector = (ObjectList) tempHashMap.get(key);
                                oCubeTemp[y][x][z] = ((ObjectList) tempSubVector.elementAt(y)).elementAt(0);
                                if(crosstab.columns.length>=1) {
                                    // Non-null values of key columns are merged for the row total;
                                    // subtotal columns never add to it, so no value is counted
                                    // twice.
                                    oCubeTemp2[y][x][z] = ((ObjectList) tempSubVector.elementAt(y)).elementAt(1);
                                    if(oCubeTemp2[y][x][z]!=null) {
                                        Object[] array = (Object[])oCubeTemp2[y][x][z];
                                        for (Object o : array) {
                                            if (o != null) {
                                                oVMergeArray.addElement(o);
                                            }
                                        }
                                    }
                                    // Second values are only kept when their own value is not
                                    // null, so the merged second values stay aligned with the
                                    // merged values.
                                    if(oCubeTemp3!=null) {
                                        oCubeTemp3[y][x][z] = ((ObjectList) tempSubVector.elementAt(y)).elementAt(2);
                                        if(oCubeTemp3[y][x][z]!=null) {
                                            Object[] arr = (Object[])oCubeTemp3[y][x][z];
                                            Object[] vals = (Object[])oCubeTemp2[y][x][z];
                                            for (int k = 0; k < arr.length; k++) {
                                                // The second values of null values are left out too.
                                                if (vals == null || vals[k] != null) {
                                                    secondDimensionVector.addElement(arr[k]);
                                                }
                                            }
                                        }
                                    }
                                }
                                
                            } else {
                                //If we have a dummy object instead a real key
                                //we assign the empty cell the parameter null or the array
                                if (key.equals("###")) {
                                    doubleOV0 = new ObjectList();
                                    if(oCubeTemp3!=null) {
                                        doubleOV = new ObjectList();
                                    }
                                    //referenz the dest cell and calculate the last left element which not the same as
                                    //the destObject as the upper left field
                                    int destObject = sByArray[x][z];
                                    int secondObject;
                                    if ((z - 1) >= 0) {
                                        secondObject = sByArray[x][z - 1];
                                    } else {
                                        secondObject = 0;
                                    }
                                    //now get all values from the subrowfields
                                    for (int cCount = z - 1; cCount >= 0; cCount--) {
                                        if (destObject != sByArray[x][cCount]) {
                                            break;
                                        }
                                        if (secondObject == sByArray[x][cCount]) {
                                            if (oCubeTemp2[y][x][cCount]!=null) {
                                                Object[] array = (Object[])oCubeTemp2[y][x][cCount];
                                                for(int fin=array.length-1; fin>=0; fin--) {
                                                    doubleOV0.insertElementAt(array[fin], 0);
                                                }
                                            }
                                            if(oCubeTemp3!=null && oCubeTemp3[y][x][cCount]!=null) {
                                                    Object[] arr = (Object[])oCubeTemp3[y][x][cCount];
                                                    for(int fin=arr.length-1; fin>=0; fin--) {
                                                        doubleOV.insertElementAt(arr[fin], 0);
                                                    }
                                            }
                                        }
                                    }
                                    //Now it must refilled in the higher subcell cube if collected object (ob0) exists
                                    if (!doubleOV0.isEmpty()) {
                                        Object[] ob0 = doubleOV0.toArray();
                                        oCubeTemp2[y][x][z] = ob0;
                                        Object[] ob1 = null;
                                        if(oCubeTemp3!=null) {
                                            if (oCubeTemp3 == null) {
                                                oCubeTemp3 = new Object[1][1][1];
                                            }
                                            if (doubleOV.size() > 0) {
                                                ob1 = doubleOV.toArray();
                                                oCubeTemp3[y][x][z] = ob1;
                                            }
                                        }
                                        boolean isNullOnly = true;
                                        for (Object element : ob0) {
                                            if (element != null) {
                                                isNullOnly = false;
                                                break;
                                            }
                                        }
                                        if (isNullOnly) {
                                            oCubeTemp[y][x][z] = null;
                                        } else {
                                            oCubeTemp[y][x][z] = context.getSummaryEngine().getCalculator().calculate(summaryType, ob0, ob1, 0, ob0.length, summaryParameter);
                                        }
                                    } else {// Set as empty cell if the collectObject is empty
                                        oCubeTemp[y][x][z] = null;
                                    }
                                } else {
                                    // No key Object found, set as an empty cell
                                    oCubeTemp[y][x][z] = null;
                                    if(crosstab.getCell(0).getFieldElement(y).field.valueType==11) {
                                        oCubeTemp[y][x][z] = "";
                                    }

                                }
                            }
                        }
                        //calculate the grand total of the row only if column groups exist
                        if(crosstab.columns.length>1) {
                            // The row total column sits at index context.columnCount; without
                            // column groups that index is the single data column itself, so it is
                            // not overwritten.
                            if (oVMergeArray.isEmpty()) {
                                oCubeTemp[y][x][context.columnCount] = null;
                            } else {
                                oCubeTemp2[y][x][context.columnCount] = oVMergeArray.toArray();
                                Object[] subSummaryObjets2 =null;
                                if(oCubeTemp3!=null) {
                                    if (oCubeTemp3 == null) {
                                        oCubeTemp3 = new Object[1][1][1];
                                    }
                                    subSummaryObjets2 = secondDimensionVector.toArray();
                                    oCubeTemp3[y][x][context.columnCount] = subSummaryObjets2;
                                }
                                oCubeTemp[y][x][context.columnCount] = context.getSummaryEngine().getCalculator().calculate(
                                        summaryType, (Object[])oCubeTemp2[y][x][context.columnCount], subSummaryObjets2, 0, oVMergeArray.size(),
                                        summaryParameter);
                            }
                        }
                    }
                }
            }
            //calculate the subtotal and grand total rows if row groups exist
            if (crosstab.rows.length > 1) {
                Object oMergeObj = null;
                for (int fc = 0; fc < fieldsCount; fc++) {
                    SummaryField sf = (SummaryField)crosstab.getCell(0).getFieldElement(fc).field;
                    int summaryType = sf.summaryType;
                    int valueType = sf.valueType;
                    int summaryParameter = sf.summaryParameter;
                    //the index context.columnCount contains the row total value
                    for (int y = 0; y < context.columnCount + 1; y++) {
                        // This instance hold all processing filed in this cell.
                        ObjectList analyzedV = new ObjectList();
                        ObjectList secondDimensionVector = new ObjectList();
                        for (int x = 0; x < context.rowKeys.length; x++) {
                            // Only a non-empty cell of the last row group feeds the total row,
                            // which keeps subtotal values from being counted twice.
                            if (oCubeTemp[fc][x][y] != null) {
                                // Testing the row kind.
                                int temp = ((Integer)context.columnBuffer.elementAt(x)).intValue();
                                //if the row belongs to the last row group
                                if (temp < 10 && temp == crosstab.rows.length - 1) {
                                    if(oCubeTemp2[fc][x][y]!=null) {
                                        Object[] array = (Object[])oCubeTemp2[fc][x][y];
                                        for (Object o : array) {
                                            analyzedV.addElement(o);
                                        }
                                    }
                                    if(oCubeTemp3!=null && oCubeTemp3[fc][x][y]!=null) {
                                        Object[] array = (Object[])oCubeTemp3[fc][x][y];
                                        for (Object o : array) {
                                            secondDimensionVector.addElement(o);
                                        }
                                    }
                                }
                            } else {
                                int temp = ((Integer)context.columnBuffer.elementAt(x)).intValue();
                                //Testing now the row type
                                if (temp < 10 && temp == crosstab.rows.length - 1) {
                                    oCubeTemp[fc][x][y] = null;
                                    if (crosstab.getCell(0).getFieldElement(fc).field.getValueType() == 11) {
                                        oCubeTemp[fc][x][y] = "";
                                    }
                                } //for a subtotal row the data of the rows above are collected
                                else {
                                    doubleOV0 = new ObjectList();
                                    if(oCubeTemp3!=null) {
                                        doubleOV = new ObjectList();
                                    }
                                    //Collect from this cell on the top the merge data array and summize it with the right value array
                                    int destObject = sByArray[x][y];
                                    int secondObject;
                                    //determinate the upper cell in the upper row
                                    if ((x - 1) >= 0) {
                                        secondObject = sByArray[x - 1][y];
                                    } else {
                                        secondObject = 0;
                                    }
                                    for (int cCount = x - 1; cCount >= 0; cCount--) {
                                        //test if we check to high?
                                        if (destObject != sByArray[cCount][y]) {
                                            break;
                                        }
                                        //collect if equals to the matrix object from the upper cell
                                        if (secondObject == sByArray[cCount][y]) {
                                            if (oCubeTemp2[fc][cCount][y]!=null) {
                                                Object[] array = (Object[])oCubeTemp2[fc][cCount][y];
                                                for(int fin=array.length-1; fin>=0; fin--) {
                                                    doubleOV0.insertElementAt(array[fin], 0);
                                                }
                                            }
                                            if(oCubeTemp3!=null && oCubeTemp3[fc][cCount][y]!=null) {
                                                Object[] arr = (Object[])oCubeTemp3[fc][cCount][y];
                                                for(int fin=arr.length-1; fin>=0; fin--) {
                                                    doubleOV.insertElementAt(arr[fin], 0);
                                                }
                                            }
                                        }
                                    }
                                    //Now it must refilled in the higher subcell cube if ob0 exists
                                    if (!doubleOV0.isEmpty()) {
                                        Object[] ob_temp = doubleOV0.toArray();
                                        oCubeTemp2[fc][x][y] = ob_temp;

                                        Object[] ob_temp1 =null;
                                        if(oCubeTemp3!=null) {
                                            if (oCubeTemp3 == null) {
                                                oCubeTemp3 = new Object[1][1][1];
                                            }
                                            if (doubleOV.size() > 0) {
                                                ob_temp1 = doubleOV.toArray();
                                                oCubeTemp3[fc][x][y] = ob_temp1;
                                            }
                                        }
                                        //
                                        // For value type 11 numbers are replaced by empty strings.
                                        //
                                        if (valueType == 11) {
                                            for (int z = 0; z < ob_temp.length; z++) {
                                                if (ob_temp[z] instanceof Number) {
                                                    ob_temp[z] = "";
                                                }
                                            }
                                        }


                                        boolean isNullOnly = true;

                                        for (Object element : ob_temp) {
                                            if (element != null) {
                                                isNullOnly = false;
                                                break;
                                            }
                                        }

                                        if (isNullOnly) {
                                            oCubeTemp[fc][x][y] = null;
                                        } else {
                                            oCubeTemp[fc][x][y] = context.getSummaryEngine().getCalculator().calculate(
                                                    summaryType, ob_temp, ob_temp1, 0, ob_temp.length, summaryParameter);
                                        }
                                    } else {// Set as empty cell if the collectObject is empty
                                        oCubeTemp[fc][x][y] = null;
                                    }
                                }
                            }
                        }

                        // Now the grand total row is set in the cube.
                        // Without collected values of the last row group the last merged values are used.
                        Object[] temp_ob2 =null;
                        Object[] temp_ob1;
                        // doubleOV0 is the list most recently built by a subtotal merge; no second
                        // values are passed in that case.
                        if (analyzedV.size() == 0) {
                            temp_ob1 = doubleOV0.toArray();
                        } else {
                            temp_ob1 = analyzedV.toArray();
                            oCubeTemp2[fc][context.rowKeys.length][y] = temp_ob1;
                            if(oCubeTemp3!=null) {
                                if (oCubeTemp3 == null) {
                                    oCubeTemp3 = new Object[1][1][1];
                                }
                                temp_ob2 = secondDimensionVector.toArray();
                                oCubeTemp3[fc][context.rowKeys.length][y] = temp_ob2;


                            }
                        }
                        //
                        // For value type 11 numbers are replaced by empty strings.
                        //
                        if (valueType == 11) {
                            for (int z = 0; z < temp_ob1.length; z++) {
                                if (temp_ob1[z] instanceof Number) {
                                    temp_ob1[z] = "";
                                }
                            }
                        }

                        boolean isNullOnly = true;

                        for (Object element : temp_ob1) {
                            if (element != null) {
                                isNullOnly = false;
                                break;
                            }
                        }

                        if (isNullOnly) {
                            oCubeTemp[fc][context.rowKeys.length][y] = null;
                        } else {
                            oCubeTemp[fc][context.rowKeys.length][y] = context.getSummaryEngine().getCalculator().calculate(
                                    summaryType, temp_ob1, temp_ob2, 0, temp_ob1.length, summaryParameter);
                        }
                    }
                }
            }
            //data are ready now.
            Object[][] SFld = null;
            Object[][] SFldTemp = null;
            int xCount = 0;
            // Template cell index of the first cube cell, used as the starting value when the rows
            // are scanned below.
            int xPrecursor = sByArray[0][0];
            int xLocPrecursor = xPrecursor;
            // Top of the data area: the crosstab's top plus the header height.
            int yLoc = crosstab.y + crosstab.columns[0].height;
            int tempColumnCount = context.columnCount;
            ObjectList tempIndexes = new ObjectList();
            // remove the empty columns if they are suppressed
            if (crosstab.isSuppressEmptyColumns(context) && (context.rowKeys.length > 0 || (context.rowKeys.length == 0 && context.columnCount > 0))) {
                int offset = 0;
                int columnCount = context.columnCount;
                for (int y = offset; y < columnCount; y++) {
                    boolean isAllZero = true;
                    for (int cCount = 0; cCount < fieldsCount; cCount++) {
                        for (int x = 0; x < context.rowKeys.length; x++) {
                            if (oCubeTemp[cCount][x][y] instanceof Number && ((Number)oCubeTemp[cCount][x][y]).doubleValue() != 0.0d) {
                                isAllZero = false;
                                break;
                            }
                            if (oCubeTemp[cCount][x][y] instanceof String && ((String)oCubeTemp[cCount][x][y]).trim().length() != 0) {
                                isAllZero = false;
                                break;
                            }
                        }
                    }
                    // Without row keys the loop above checks nothing; with a single field a
                    // non-zero grand total keeps the column, unless row grand totals are
                    // suppressed.
                    if (context.rowKeys.length == 0 && fieldsCount == 1) {
                        if (!crosstab.isSuppressRowGrandTotals(context) && oCubeTemp[0][0][y] instanceof Number) {
                            if (((Number)oCubeTemp[0][0][y]).doubleValue() != 0.0d) {
                                isAllZero = false;
                            }
                        }
                    }
                    if (isAllZero) {
                        tempIndexes.addElement(new Integer(y));
                    }
                }

                // Copies the runs of columns between removed indexes into narrower arrays. For
                // example, with 5 columns plus the total and columns 1 and 3 removed, it copies
                // column 0, then column 2, then columns 4 and the total, so context.columnCount
                // drops to 3.
                if (tempIndexes.size() != 0) {
                    //create the array builds by using the real elemnet indexes
                    int[][] iCube = new int[context.rowKeys.length + 1][context.columnCount + 1 - tempIndexes.size()];
                    Object[][][] oCube2 = new Object[fieldsCount][hy1][context.columnCount + 1 - tempIndexes.size()];
                    int iBack = 0;
                    int iDest = 0;
                    int iAlt2 = 0;
                    for (int x = 0; x < tempIndexes.size(); x++) {
                        int iAlt = ((Number)tempIndexes.elementAt(x)).intValue();

                        int iLength = iAlt - iAlt2;

                        if (iLength > 0) {
                            for (int i = 0; i < context.rowKeys.length + 1; i++) {
                                System.arraycopy(sByArray[i], iAlt - iLength, iCube[i], iDest, iLength);
                                for (int fc = 0; fc < fieldsCount; fc++) {
                                    System.arraycopy(oCubeTemp[fc][i], iAlt - iLength, oCube2[fc][i], iDest, iLength);
                                }
                            }
                            iDest += iLength;
                        }

                        iAlt2 = iAlt + 1;
                        iBack = iAlt - iBack;
                        context.columnCount--;
                    }

                    int iSource = iAlt2;
                    int length = sByArray[0].length - iAlt2;
                    if (length > 0) {
                        for (int i = 0; i < context.rowKeys.length + 1; i++) {
                            System.arraycopy(sByArray[i], iSource, iCube[i], iDest, length);
                            for (int fc = 0; fc < fieldsCount; fc++) {
                                System.arraycopy(oCubeTemp[fc][i], iSource, oCube2[fc][i], iDest, length);
                            }
                        }
                    }
                    sByArray = iCube;
                    oCubeTemp = oCube2;

                    //Remove all null entries in the header information to keep this array in syncron with the data array.
                    for (int x = tempIndexes.size() - 1; x >= 0; x--) {
                        int iAlt = ((Number)tempIndexes.elementAt(x)).intValue();
                        context.rowIndexes.removeElementAt(iAlt);
                        columnHeaderKeys.removeElementAt(iAlt);
                    }
                    context.columnKeys = columnHeaderKeys.toArray();
                }
            }


            //create the cells; empty rows are collected for removing
            tempIndexes = new ObjectList();
            for (int x = 0; x < context.rowKeys.length + 1; x++) {
                // Template cell index of this row's first column; its field element offsets give
                // the vertical position of every cell in the row.
                int tempyLoc = sByArray[x][0];
                if (tempyLoc != xLocPrecursor) {
                    xLocPrecursor = tempyLoc;
                }
                int tx = x;
                // Is it a subtotal row?
                if (x < context.rowKeys.length) {
                    int temp = ((Integer)context.columnBuffer.elementAt(tx)).intValue();
                    if (temp > 9) {
                        temp = temp / 10;

                        if (crosstab.rows[temp].isSubTotalSuppressed(context)) {
                            // If Suppress the SubHeader do nothing for this line.
                            for (int y = 0; y < context.columnCount + 1; y++) {
                                for (int i = 0; i < fieldsCount; i++) {
                                    context.footerList.addElement("<>");
                                }
                            }
                            continue;
                        }
                    }
                }

                // The total row gets only "<>" markers when column grand totals are suppressed.
                if (x == context.rowKeys.length &&
                    crosstab.isSuppressColumnGrandTotals(context)) {
                    for (int y = 0; y < context.columnCount + 1; y++) {
                        for (int i = 0; i < fieldsCount; i++) {
                            context.footerList.addElement("<>");
                        }
                    }
                } else {
                    // The emptiness test also looks at the row total column unless column grand
                    // totals are suppressed.
                    int columnCount = context.columnCount;
                    if (!crosstab.isSuppressColumnGrandTotals(context)) {
                        columnCount++;
                    }

                    //Watch if the row has no data and deleated the value.
                    if (crosstab.isSuppressEmptyRows(context) &&
                        columnCount > 0) {
                        boolean isAllZero = true;
                        for (int cCount = 0; cCount < fieldsCount; cCount++) {
                            for (int y = 0; y < columnCount; y++) {
                                if (oCubeTemp[cCount][x][y] instanceof Number && ((Number)oCubeTemp[cCount][x][y]).doubleValue() != 0.0d) {
                                    isAllZero = false;
                                    break;
                                }
                                if (oCubeTemp[cCount][x][y] instanceof String && ((String)oCubeTemp[cCount][x][y]).trim().length() != 0) {
                                    isAllZero = false;
                                    break;
                                }
                            }

                        }

                        if (isAllZero) {
                            // all data cells are empty
                            if (x != context.columnBuffer.size() && ((Number)context.columnBuffer.elementAt(x)).intValue() <= 9) {
                                tempIndexes.addElement(new Integer(x));
                                continue;
                            }

                            // The row is a subtotal or grand total row
                            boolean bAllCellsEmptied = true;
                            // The total row stays unless every header row was marked for removal.
                            if (x == context.columnBuffer.size() && (tempIndexes.isEmpty() || tempIndexes.size() < context.columnBuffer.size())) {
                                bAllCellsEmptied = false;
                            }
                            // A subtotal row is emptied only when every row since the previous row
                            // with the same code is already marked for removal. For example, with
                            // code 10 at rows 2 and 5, row 5 is emptied only if rows 3 and 4 are
                            // both marked.
                            if (context.columnBuffer.size() > 0 &&
                                x < context.columnBuffer.size()) {
                                // Test if all rows of this group block are removed
                                ObjectList rowList = new ObjectList();
                                Object object = context.columnBuffer.elementAt(x);
                                for (int prevRow = x - 1; prevRow >= 0; --prevRow) {
                                    Object entry = context.columnBuffer.elementAt(prevRow);
                                    //finish if other group row inserted
                                    if (object.equals(entry)) {
                                        break;
                                    }
                                    rowList.addElement(new Integer(prevRow));
                                }
                                if (!rowList.isEmpty()) {
                                    // Deleate all Elements from the testlist which containd in the order list of rows.
                                    for (int i = rowList.size() - 1; i >= 0; i--) {
                                        if (tempIndexes.contains(rowList.elementAt(i))) {
                                            rowList.removeElementAt(i);
                                        }
                                    }
                                    if (!rowList.isEmpty()) {
                                        bAllCellsEmptied = false;
                                    }
                                }
                            }
                            if (bAllCellsEmptied) {
                                for (int y = 0; y < columnCount; y++) {
                                    for (int i = 0; i < fieldsCount; i++) {
                                        context.footerList.addElement("<>");
                                    }
                                }
                                continue;
                            }
                        }
                    }

                    //create the data cells of this row
                    int xLoc = crosstab.rows[0].x;
                    for (int y = 0; y < context.columnCount; y++) {
                        int temp = ((Integer)context.rowIndexes.elementAt(y)).intValue();
                        if (temp > 9) {
                            temp = temp / 10;
                            // Subtotal columns of a column group with suppressed subtotals get one
                            // "<>" marker per field instead of cells.
                            if (crosstab.columns[temp].isSubTotalSuppressed(context)) {
                                // Supress the SubHeader does nothing for this column.
                                for (int i = 0; i < fieldsCount; i++) {
                                    context.footerList.addElement("<>");
                                }
                                continue;
                            }
                        }
                        xPrecursor = sByArray[x][y];
                        CrossTabCell CTC = crosstab.getCell(xPrecursor);
                        for (int dCount = 0; dCount < fieldsCount; dCount++) {
                            // Only fields of value type 6 with hideZero set: a zero value becomes
                            // a cell holding just a PromptField element with the template
                            // element's height.
                            if (crosstab.getCell(0).getFieldElement(dCount).field.valueType == 6) {
                                if (CTC.getFieldElement(dCount).hideZero && oCubeTemp[dCount][x][y] != null && ((Number)oCubeTemp[dCount][x][y]).doubleValue() == 0.0d) {
                                    // Object has value == 0, so leave a space in the view
                                    CrossTabCell ctc2 = new CrossTabCell(context, context.cellStyle,null);
                                    FieldElement FE2 = new FieldElement(context, context.cellStyle);
                                    FE2.field = new PromptField(context);
                                    FE2.setHeight(CTC.getFieldElement(dCount).getHeight());
                                    ctc2.addFieldElement(FE2);
                                    context.footerList.addElement(ctc2);
                                    continue;
                                }

                            }

                            // Each shown value gets an invisible cell carrying the template's id
                            // and the template's field element for this data field.
                            CrossTabCell ctc2 = new CrossTabCell(context, context.cellStyle,null);
                            ctc2.visible = false;
                            ctc2.id = CTC.id;

                            context.footerList.addElement(ctc2);

                            ctc2.addFieldElement(CTC.getFieldElement(dCount));
                            // The horizontal offset comes from the template's first field element,
                            // while the vertical offset comes from element dCount of the template
                            // cell found for the row's first column.
                            ctc2.x = xLoc + (CTC.getFieldElement(0).x - CTC.x);
                            ctc2.y = yLoc + (crosstab.getCell(tempyLoc).getFieldElement(dCount).y - crosstab.getCell(tempyLoc).y);
                            // columnSpan receives the 1-based cube row number and rowSpan the
                            // 1-based column number; format receives the formatted row key or
                            // "Total", and text the formatted column key.
                            ctc2.columnSpan = x + 1;
                            ctc2.rowSpan = y + 1;
                            if (x == context.rowKeys.length) {
                                ctc2.format = "Total";
                            } else {
                                ctc2.format = (String)context.formatObject(context.rowKeys[x]);
                            }

                            ctc2.text = (String)context.formatObject(context.columnKeys[y]);
                            ctc2.value = oCubeTemp[dCount][x][y];
                        }
                    }

                    //For the last elements add only the Rowtotal Value
                    xPrecursor = sByArray[x][context.columnCount];

                    for (int dCount = 0; dCount < fieldsCount; dCount++) {
                        // One "<>" marker per field replaces the row total cells when row grand
                        // totals are suppressed.
                        if (crosstab.isSuppressRowGrandTotals(context)) {
                            context.footerList.addElement("<>");
                        } else {
                            CrossTabCell ctc2 = new CrossTabCell(context, null,null);
                            ctc2.id = crosstab.getCell(xPrecursor).id;

                            context.footerList.addElement(ctc2);
                            ctc2.addFieldElement(crosstab.getCell(xPrecursor).getFieldElement(dCount));
                            ctc2.x = xLoc + crosstab.getCell(xPrecursor).getFieldElement(0).x - crosstab.getCell(xPrecursor).x;

                            ctc2.y = yLoc + (crosstab.getCell(xPrecursor).getFieldElement(dCount).y - crosstab.getCell(xPrecursor).y);
                            ctc2.columnSpan = x + 1;
                            ctc2.rowSpan = context.columnCount + 1;
                            if (x == context.rowKeys.length) {
                                ctc2.format = "Total";
                            } else {
                                ctc2.format = (String)context.formatObject(context.rowKeys[x]);
                            }
                            ctc2.text = "Total";
                            ctc2.value = oCubeTemp[dCount][x][context.columnCount];
                        }
                    }
                }
            }
            //
            //    Delete all entries which stay in the tempIndexes-Vektor
            //

            if (tempIndexes.size() != 0) {
                int offset = 0;

                // hy1 drops by one for each removed row.
                for (int i = 0; i < tempIndexes.size(); i++) {
                    int index = ((Number)tempIndexes.elementAt(i)).intValue();
                    offset = index - offset;

                    hy1--;

                }

                // Walks the marked rows from the highest index down, so lower indexes stay valid
                // while entries are removed.
                for (int i = tempIndexes.size() - 1; i >= 0; i--) {
                    int index = ((Number)tempIndexes.elementAt(i)).intValue();

                    if (context.columnBuffer.isEmpty()) {
                        break;
                    }
                    //Testing if the removed Element not belong to a group wich still exists
                    boolean bDelete = true;
                    // A row with a code above 9 is removed from the header lists only if none of
                    // the rows since the previous row with the same code survived.
                    if (((Number)context.columnBuffer.elementAt(index)).intValue() > 9) {
                        // Check if an element above this exists not in this emptyList
                        ObjectList rowList = new ObjectList();
                        Object object = context.columnBuffer.elementAt(index);
                        for (int i2 = index - 1; i2 >= 0; --i2) {
                            Object entry = context.columnBuffer.elementAt(i2);
                            //finish if other group row inserted
                            if (object.equals(entry)) {
                                break;
                            }
                            rowList.addElement(new Integer(i2));
                        }
                        if (!rowList.isEmpty()) {
                            // Deleate all Elements from the testlist which containd in the order list of rows.
                            for (int i2 = rowList.size() - 1; i2 >= 0; i2--) {
                                if (tempIndexes.contains(rowList.elementAt(i2))) {
                                    rowList.removeElementAt(i2);
                                }
                            }
                            if (!rowList.isEmpty()) {
                                bDelete = false;
                            }
                        }
                    }

                    if (bDelete) {
                        context.columnBuffer.removeElementAt(index);
                        rowHeaderKeys.removeElementAt(index);
                    }
                }
                // Row keys without the removed rows.
                context.rowKeys = rowHeaderKeys.toArray();
                // Cut the removed rows from the cell index array.
                int[][] temp = new int[context.rowKeys.length + 1][context.columnCount + 1];

                // Copy the remaining rows.
                for (int x = 0, index = 0; x < sByArray.length;) {
                    boolean delete = false;
                    for (int i2 = 0; i2 < tempIndexes.size(); i2++) {
                        int index1 = ((Number)tempIndexes.elementAt(i2)).intValue();
                        if (index1 == x) {
                            delete = true;
                            tempIndexes.removeElementAt(i2);
                            break;
                        }
                    }
                    if (!delete) {
                        System.arraycopy(sByArray[x], 0, temp[index], 0, context.columnCount + 1);
                        index++;
                    }
                    x++;
                }

                sByArray = temp;
            }
            // The cells and "<>" markers are stored on the crosstab in row order.
            crosstab.footerList = context.footerList;

            oCubeTemp2 = null;
            oCube = null;
        } catch (ReportException e1) {
            // Any other ReportException is printed and the method returns normally, leaving the
            // crosstab as far as it was filled.
            BaseUtils.printStackTrace(e1);
        } catch (CrossTabLimitException e) {
            // The cell limit case leaves the method as a ReportException; the finally block still
            // reactivates the row source.
            throw e.toReportException();
        } finally {
            rowSource.setActive(true);
        }
    }

    /**
     * Exception if the crosstab has too many cells to compute.
     */
    public class CrossTabLimitException extends RuntimeException {

        /**
         * Number of row level entries when the limit was exceeded.
         */
        private int rowCount;
        /**
         * Number of column level entries, including the total column.
         */
        private int columnCount;
        /**
         * The positive limit from the configuration that was exceeded.
         */
        private int cellLimit;

        public CrossTabLimitException(int rowCount, int columnCount, int cellLimit) {
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            this.cellLimit = cellLimit;
        }

        /**
         * Wraps the three numbers in a ReportException with the crosstab cell limit error code.
         */
        private ReportException toReportException() {
            return ReportExceptionFactory.createReportException(ErrorCode.CrosstabCellLimit,
                    rowCount, columnCount, cellLimit);
        }

    }
}
