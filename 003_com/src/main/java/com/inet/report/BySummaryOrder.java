package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.FieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.rowsource.GroupSortKey;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * This holds the summary fields and the sort settings of a group that is ordered by summary values. The rows can be
 * sorted completely or reduced to Top N, Bottom N and their percentage variants; the remaining rows are discarded or
 * collected in an others group.
 */
public class BySummaryOrder implements NodeParser, Serializable {

    private static final long serialVersionUID = -8309322004246225265L;

    public static final String DEFAULT_OTHER_NAME = "Other";

    public static final int GROUP_SORT_ALL = 51;

    public static final int GROUP_SORT_TOP_N = 52;

    public static final int GROUP_SORT_BOTTOM_N = 53;

    public static final int GROUP_SORT_TOP_N_PERCENTAGE = 54;

    public static final int GROUP_SORT_BOTTOM_N_PERCENTAGE = 55;

    private int sortType = GROUP_SORT_ALL;

    public static final int SORT_ASCENDING_ORDER = 1;

    public static final int SORT_DESCENDING_ORDER = 2;

    private int sortDirection = SORT_ASCENDING_ORDER;

    public static final int OTHER_RECORDS_GROUP_TO_OTHERS = 0;

    public static final int OTHER_RECORDS_DISCARD = 1;

    /** discard is default */
    private int otherMode = OTHER_RECORDS_DISCARD;

    private String otherName = DEFAULT_OTHER_NAME;

    private int n = 5;

    private FieldList summaryFields = null; // SummaryField[]

    private boolean percentMode = false;

    private GroupSource rowCursor;

    private Group group;

    static final int OTHERS_GROUP_NAME = 372;

    static final int OTHERS = 373;

    static final String OTHERS_GROUP_NAME_SYMBOL = "bysummary others group name";

    static final String OTHERS_SYMBOL = "bysummary others";

    static final int FIRST_N_ELEMENTS = 374;

    static final int SORT_DIRECTION = 375;

    static final int SORT_TYPE = 376;

    /** The symbol for n elements for summary order */
    static final String FIRST_N_ELEMENTS_SYMBOL = "FirstNElements";

    /** The symbol for sort direction for summary order */
    static final String SORT_DIRECTION_SYMBOL = "SortDirection";

    /** The symbol for sort type using summary order */
    static final String SORT_TYPE_SYMBOL = "SumSortType";

    private Object[] results;

    /**
     * Return the results of the preceding call to groupRows(). For each row the array contains the Integer group
     * number of the row, or, if sortType is not GROUP_SORT_ALL and the row is not in the first n groups, a String
     * condition that describes the remaining groups.
     */
    Object[] getResults() {
        return results;
    }

    void setResults(Object[] results) {
        this.results = results;
    }

    void setRowCursor(GroupSource rowCursor) {
        this.rowCursor = rowCursor;
    }

    static void registerKeys(StringIntMap keys) {
        keys.put(FIRST_N_ELEMENTS_SYMBOL, FIRST_N_ELEMENTS);
        keys.put(SORT_DIRECTION_SYMBOL, SORT_DIRECTION);
        keys.put(SORT_TYPE_SYMBOL, SORT_TYPE);
        keys.put(OTHERS_GROUP_NAME_SYMBOL, OTHERS_GROUP_NAME);
        keys.put(OTHERS_SYMBOL, OTHERS);
    }

    /**
     * Set the type of sorting Values: GROUP_SORT_ALL GROUP_SORT_TOP_N GROUP_SORT_BOTTOM_N
     * GROUP_SORT_TOP_N_PERCENTAGE GROUP_SORT_BOTTOM_N_PERCENTAGE
     * 
     * @param sortType
     *            int
     */
    public void setSortType(int sortType) {
        // Top and bottom modes also fix the sort direction and the percent mode.
        this.sortType = sortType;
        // Top modes sort descending so the largest summaries come first, and Bottom modes sort
        // ascending. Any other value, GROUP_SORT_ALL included, keeps the earlier direction and
        // percent mode.
        if (sortType == GROUP_SORT_TOP_N) {
            sortDirection = SORT_DESCENDING_ORDER;
            percentMode = false;
        }
        if (sortType == GROUP_SORT_TOP_N_PERCENTAGE) {
            sortDirection = SORT_DESCENDING_ORDER;
            percentMode = true;
        }
        if (sortType == GROUP_SORT_BOTTOM_N) {
            sortDirection = SORT_ASCENDING_ORDER;
            percentMode = false;
        }
        if (sortType == GROUP_SORT_BOTTOM_N_PERCENTAGE) {
            sortDirection = SORT_ASCENDING_ORDER;
            percentMode = true;
        }
    }

    /**
     * Return the type of sorting Values: GROUP_SORT_ALL GROUP_SORT_TOP_N GROUP_SORT_BOTTOM_N
     * GROUP_SORT_TOP_N_PERCENTAGE GROUP_SORT_BOTTOM_N_PERCENTAGE
     * 
     * @return int
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * Return the name of the others group. Only used when the other records are grouped to others.
     *
     * @return String
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * Set the count for the top and bottom sort types.
     * 
     * @param n
     *            int
     */
    public void setN(int n) {
        if (n < 0) {
            throw ErrorFactory.createIllegalArgument(n, "N", null);
        }
        this.n = n;
    }

    /**
     * Return the count
     *
     * @return int
     */
    public int getN() {
        return n;
    }

    /**
     * Set the name of others.
     * 
     * @param otherName
     *            String
     */
    public void setOtherName(String otherName) {
        if (otherName != null && otherName.length() != 0) {
            this.otherName = otherName;
        } else {
            throw ErrorFactory.createIllegalArgument((Object) otherName, "otherName", (ErrorCode) null);
        }
    }

    /**
     * Return the mode for other/discard
     *
     * @return int
     */
    public int getOther() {
        return otherMode;
    }

    /**
     * Set the mode for other/discard
     * 
     * @param other
     *            int
     */
    public void setOther(int other) {
        otherMode = other;
    }

    void setGroup(Group parent) {
        group = parent;
    }

    /**
     * return the <code>index</code> element of the list of summary fields.
     * 
     * @param index
     *            int
     * @return SummaryField
     */
    public SummaryField getSummaryField(int index) {
        if (summaryFields == null) {
            return null;
        }
        if ((index >= 0) && (index < summaryFields.size())) {
            return (SummaryField) summaryFields.getField(index);
        }
        throw new IndexOutOfBoundsException("getSummaryField(" + index + ")");
    }

    /**
     * Return the number of summary fields.
     *
     * @return int
     */
    public int getSummaryFieldCount() {
        return summaryFields != null ? summaryFields.size() : 0;
    }

    /**
     * Add a summaryfield to the list of fields.
     * 
     * @param summaryField
     *            SummaryField
     */
    public void addSummaryField(SummaryField summaryField) {
        if (summaryFields == null) {
            summaryFields = new FieldList();
        }
        if (summaryField == null) {
            throw ErrorFactory.createIllegalArgument((Object) null, "summaryField", (ErrorCode) null);
        }
        summaryFields.add(summaryField);

        // Group references depend on the summary fields, so they are rebuilt after each change to
        // the list.
        if (group != null) {
            group.resetReferences();
            group.setReferences();
        }
    }

    /**
     * Remove the summary field at the given index.
     * 
     * @param elementToRemove
     *            int
     */
    public void removeSummaryField(int elementToRemove) {
        if ((summaryFields == null) || (elementToRemove >= summaryFields.size()) || (elementToRemove < 0)) {
            throw new IndexOutOfBoundsException("Index out of bounds or summary fields list is null");
        }
        summaryFields.removeAt(elementToRemove);
        if (group != null) {
            group.resetReferences();
            group.setReferences();
        }
    }

    /**
     * Return the sortDirection Values: SORT_ASCENDING_ORDER SORT_DESCENDING_ORDER
     *
     * @return int
     */
    public int getSortDirection() {
        return sortDirection;
    }

    /**
     * Set the sortDirection Values: SORT_ASCENDING_ORDER SORT_DESCENDING_ORDER This value is only used with
     * GROUP_SORT_ALL.
     * 
     * @param sortDirection
     *            int
     */
    public void setSortDirection(int sortDirection) {
        // For Top and Bottom modes the direction is set by setSortType, so this call is ignored
        // for those types.
        if (sortType == GROUP_SORT_ALL) {
            this.sortDirection = sortDirection;
        }
    }

    /**
     * This groups the Rows on the Level. If a sortType is used, the rows are sorted and the structure in results is
     * build.
     *
     * @param level
     *            int
     * @throws ReportException any error
     */
    void groupRows(int level) throws ReportException {
        if (summaryFields == null) {
            throw ErrorFactory.createIllegalState("BySummaryOrder: list of SummaryFields", null);
        }

        // Group levels in the cursor are one higher than the level passed in, so the comparisons
        // below work with the incremented value.
        level++;
        int k = rowCursor.getRowCount();
        results = new Object[k];
        int i = 0;
        int x = rowCursor.getGroupLevels().getLength();
        int l;
        byte b;
        int jj = 0;
        i = 0;
        // Counts the group headers at or above the target level across all rows; this total is the
        // base for percentage modes, so with jj = 20 and n = 25 the first five groups are kept.
        l = x;
        while (i < l) {
            b = rowCursor.getGroupLevels().getGroupLevel(i++);
            if (b != 0) {
                if (b <= level) {
                    jj++;
                }
            }
        }
        i = 0;
        l = x;
        int j;

        // Splits the rows into runs that share one parent group: a run ends just before the next
        // row whose group level is set and lower than level. Each run is ordered and cut to Top N
        // independently.
        while (i < l) {
            j = i + 1;
            if (j < l) {
                b = rowCursor.getGroupLevels().getGroupLevel(j);
                // A level of 0 marks a row that opens no group, and levels at or above the target
                // belong inside the current parent, so both extend the run.
                while (b == 0 || b >= level) {
                    j++;
                    if (j >= l) {
                        break;
                    }
                    b = rowCursor.getGroupLevels().getGroupLevel(j);
                }
            }

            assignGroup(i, j, level, jj);
            i = j;
        }

    }

    private void assignGroup(int start, int end, int level, int k) throws ReportException {
        int lll = end - start;
        IntList items;

        items = new IntList(lll);

        for (int i = start; i < end; i++) {
            items.addElement(i);
        }

        if (lll > 1) {
            // The merge sort needs a second buffer with the same content; the clone is the scratch
            // list and items receives the sorted order.
            sortRows((IntList) items.clone(), items, 0, items.size(), 0);
        }
        int j = 0;

        if (this.sortType != GROUP_SORT_ALL) {
            if (n >= 0) {
                if (this.percentMode) {
                    // The percentage is taken of k, the group count over all parents, not of lll,
                    // the rows of this run. Integer division rounds down, so with k = 7 and n = 10
                    // the result is 0 and no group is kept by name.
                    j = (k * n) / 100; // n percent of k
                } else {
                    // Caps the count at the rows of this run; the loop below also stops at the end
                    // of the list.
                    j = (n > lll) ? lll : n; // j = top n items, but not more than lll
                }
            } else {
                // With a negative n every row counts as kept, but setN rejects negative values, so
                // this branch is only reached by a value set some other way.
                j = rowCursor.getRowCount();
            }

        } else {
            j = rowCursor.getRowCount();
        }
        int pos = 0;
        StringBuffer topNGroups = new StringBuffer();
        // The loop moves the cursor to read group values; the original pointer is put back after
        // the others condition is complete.
        int tempRowPointer = rowCursor.getRecordPointer();
        while ((j > 0) && (pos < items.size())) {
            // Every row of one kept group gets the same Integer, the position in sorted order of
            // that group's first row.
            results[items.elementAt(pos)] = new Integer(pos);
            int next = pos + 1;
            // Rows following a group header with level 0 or a deeper level are members of that
            // group and share its number.
            while ((next < items.size()) &&
                    ((rowCursor.getGroupLevels().getGroupLevel(items.elementAt(next)) == 0) ||
                            (rowCursor.getGroupLevels().getGroupLevel(items.elementAt(next)) > level))) {
                results[items.elementAt(next)] = new Integer(pos);
                next++;
            }
            j--;

            // For Top and Bottom modes the conditions of all kept groups are joined with AND into
            // one formula text. Rows beyond the kept groups get this text in place of a group
            // number.
            if (this.sortType != GROUP_SORT_ALL) {
                if (topNGroups.length() > 0) {
                    topNGroups.append(" AND ");
                }
                Field fld;

                fld = group.getField();
                // the record pointer of the cursor is one-based
                rowCursor.setRecordPointer(items.elementAt(pos) + 1);

                Object value = rowCursor.getFieldValue(false, fld);

                // A null group value cannot go into a range condition, so an IsNull test on the
                // group field is written instead.
                if (value == null) {
                    topNGroups.append("Not IsNull({");
                    topNGroups.append(group.getField().getRefName());
                    topNGroups.append("})");
                } else {
                    topNGroups.append(this.group.buildRangeCondition(false, value));
                }

            }
            pos = next;

        }
        if (this.sortType != GROUP_SORT_ALL) {
            // Restored only in the Top or Bottom branch, because only that branch moves the cursor
            // in this loop.
            rowCursor.setRecordPointer(tempRowPointer);
            String groupCondition = topNGroups.toString();
            // Goes up to lll, the list size, so every remaining row of this run gets the shared
            // others condition.
            for (int idx = pos; idx < lll; idx++) {
                results[items.elementAt(idx)] = groupCondition;
            }
        }
    }

    /**
     * Fills the result entries from lower (inclusive) to upper (exclusive) with either the others
     * name or the group number of the key. The results array must already be allocated.
     */
    void fillResults(GroupSortKey key, int lower, int upper) {
        Object cr;
        if (key.isOtherFlag()) {
            cr = key.getSummaryName();
        } else {
            cr = new Integer(key.getNumber());
        }
        int idx = lower;
        while (idx < upper) {
            results[idx++] = cr;
        }
    }

    /**
     * Sorts the row indexes by the values of the summary fields with a merge sort.
     * 
     * @param src
     *            IntList
     * @param dest
     *            IntList
     * @param lower
     *            int
     * @param upper
     *            int
     * @param offset
     *            int
     * @throws ReportException
     *             any error
     */
    private void sortRows(IntList src, IntList dest, int lower, int upper, int offset) throws ReportException {
        // Short ranges are sorted in place by insertion sort; larger ranges fall through to the
        // merge step.
        if (upper - lower < 7) {
            for (int i = lower; i < upper; i++) {
                for (int j = i; (j > lower) && compareRows(dest.elementAt(j - 1), dest.elementAt(j)) > 0; j--) {
                    int t = dest.elementAt(j);
                    dest.setElementAt(dest.elementAt(j - 1), j);
                    dest.setElementAt(t, j - 1);
                }
            }
            return;
        }
        int destLower = lower;
        int destUpper = upper;
        // src and dest alternate in each recursion level, and the offset moves the source range
        // relative to the destination. The sign flips in each recursive call so both lists stay in
        // step.
        lower += offset;
        upper += offset;

        int mid = (lower + upper) >> 1;

        sortRows(dest, src, lower, mid, -offset);
        sortRows(dest, src, mid, upper, -offset);

        // If both halves are already in order across the middle, a plain copy replaces the merge.
        if (compareRows(src.elementAt(mid - 1), src.elementAt(mid)) <= 0) {
            for (int i = destLower, j = lower; i < destUpper; i++) {
                dest.setElementAt(src.elementAt(j++), i);
            }
            return;
        }

        for (int i = destLower, p = lower, q = mid; i < destUpper; i++) {
            // Taking the left element on equal values keeps the sort stable, so rows with equal
            // summaries stay in row order.
            if ((q >= upper) || (p < mid && compareRows(src.elementAt(p), src.elementAt(q)) <= 0)) {
                dest.setElementAt(src.elementAt(p++), i);
            } else {
                dest.setElementAt(src.elementAt(q++), i);
            }
        }
    }

    /**
     * Compares two rows by the values of the summary fields in the current sort direction.
     * 
     * @param g1
     *            int
     * @param g2
     *            int
     * @return int
     * @throws ReportException
     *             any error
     */
    private int compareRows(int g1, int g2) throws ReportException {
        int dir = 1;
        // Comparing reads values by moving the shared cursor, so the previous pointer is restored
        // on every return path.
        int ptr = rowCursor.getRecordPointer();
        if (sortDirection == SORT_DESCENDING_ORDER) {
            dir = -1;
        }
        int i = 0;
        Object fieldValue1;
        Object fieldValue2;
        while (i < summaryFields.size()) {
            // the record pointer of the cursor is one-based
            rowCursor.setRecordPointer(g1 + 1);
            fieldValue1 = rowCursor.getFieldValue(false, summaryFields.getField(i));
            rowCursor.setRecordPointer(g2 + 1);
            fieldValue2 = rowCursor.getFieldValue(false, summaryFields.getField(i));
            // Summary fields are compared in list order; a later field only decides when all
            // earlier ones are equal. Descending order negates the result.
            int score = dir * FormulaCalendar.compareValues(fieldValue1, fieldValue2);
            if (score != 0) {
                rowCursor.setRecordPointer(ptr);
                return score;
            }
            i++;
        }
        rowCursor.setRecordPointer(ptr);
        return 0;
    }

    String parseChildren(org.w3c.dom.Element e) {
        NodeList children = e.getChildNodes();
        org.w3c.dom.Element el;
        String name, value;

        String moreAttributes = "";

        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof org.w3c.dom.Element) {
                el = (org.w3c.dom.Element) children.item(i);
                name = el.getNodeName();
                if (name.equals("Reference")) {
                    value = el.getAttribute("refname");
                    if (value.length() == 0) {
                        value = el.getAttribute("value");
                    }

                    // the normal case
                    if (value.length() > 0) {
                        // If more than one reference is present, the last one that is not empty is
                        // returned.
                        moreAttributes = value;
                    }

                } else if (name.equals("Attribute")) {
                    name = el.getAttribute("name");

                    // additional information for special fields
                    if (name.length() > 0) {

                        if (name.equals(FIRST_N_ELEMENTS_SYMBOL)) {
                            value = el.getAttribute("value");
                            if (value.length() > 0) {
                                // A value that is not a number throws NumberFormatException out of
                                // this method. Negative values are dropped without an error.
                                int val = Integer.parseInt(value);
                                if (val >= 0) {
                                    try {
                                        setN(val);
                                    } catch (Exception e1) {
                                        n = 0;
                                    }
                                }
                            }
                        } else if (name.equals(SORT_DIRECTION_SYMBOL)) {
                            value = el.getAttribute("value");
                            if (value.length() > 0) {
                                int val = Integer.parseInt(value);
                                // A sort direction is only taken while the sort type is
                                // GROUP_SORT_ALL, so the type is reset first. A later SumSortType
                                // element can still replace both values.
                                setSortType(GROUP_SORT_ALL);
                                setSortDirection(val);
                            }
                        } else if (name.equals(SORT_TYPE_SYMBOL)) {
                            value = el.getAttribute("value");
                            if (value.length() > 0) {
                                setSortType(Integer.parseInt(value));

                            }
                        } else if (name.equals(OTHERS_SYMBOL)) {
                            value = el.getAttribute("value");
                            if (value.length() > 0) {
                                setOther(Integer.parseInt(value));
                            }
                        } else if (name.equals(OTHERS_GROUP_NAME_SYMBOL)) {
                            value = el.getAttribute("value");
                            if (value != null && value.length() != 0) {
                                try {
                                    setOtherName(value);
                                } catch (Exception e1) {
                                    // Stores an empty name, which setOtherName itself would
                                    // reject.
                                    otherName = "";
                                }
                            }
                        }
                    }
                } else {
                    value = el.getAttribute("value");
                    applyAttribute(el.getNodeName(), value);
                }

            }
        }

        return moreAttributes;
    }

    /**
     * Returns a String that represents the value of this object.
     * 
     * @return a string representation of this object.
     */
    public String paramString() {
        StringBuffer retValue = new StringBuffer();

        retValue.append("SummaryField: ");
        for (int i = 0; (summaryFields != null) && (i < summaryFields.size()); i++) {
            retValue.append(summaryFields.getField(i));
            retValue.append(" | ");
        }

        switch (sortType) {
        case GROUP_SORT_ALL:
            retValue.append("All");
            break;
        case GROUP_SORT_TOP_N:
            retValue.append("Top_N: " + n);
            break;
        case GROUP_SORT_BOTTOM_N:
            retValue.append("Bottom_N: " + n);
            break;
        case GROUP_SORT_TOP_N_PERCENTAGE:
            retValue.append("Top_N_Percentage: " + n);
            break;
        case GROUP_SORT_BOTTOM_N_PERCENTAGE:
            retValue.append("Bottom_N_Percentage: " + n);
            break;
        default:
            retValue.append(sortType);
            break;
        }
        retValue.append(" | ");
        switch (sortDirection) {
        case SORT_ASCENDING_ORDER:
            retValue.append("asc");
            break;
        case SORT_DESCENDING_ORDER:
            retValue.append("desc");
            break;
        default:
            retValue.append(sortDirection);
        }

        retValue.append(" | ");
        retValue.append(otherMode == OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null);

        return retValue.toString();
    }

    /**
     * returns true if the properties of this BySummaryOrder are equal to the given one.
     * 
     * @param o1
     *            the compared object, only BySummaryOrder objects are admissible
     * @return true if the two BySummaryOrder objects are equal
     */
    @Override
    public boolean equals(Object o1) {
        if (!(o1 instanceof BySummaryOrder)) {
            return false;
        }
        BySummaryOrder bySummaryOrder = (BySummaryOrder) o1;

        if (this.getSortType() != bySummaryOrder.getSortType()) {
            return false;
        }
        if (this.getSortDirection() != bySummaryOrder.getSortDirection()) {
            return false;
        }

        // Only the first summary field takes part in the comparison; a missing or empty list
        // counts as null.
        if (!ChartUtils.isEqual(this.getSummaryFieldCount() > 0 ? this.getSummaryField(0) : null, bySummaryOrder.getSummaryFieldCount() > 0 ? bySummaryOrder.getSummaryField(0) : null)) {
            return false;
        }

        if (this.getN() != bySummaryOrder.getN()) {
            return false;
        }
        if (this.getOther() != bySummaryOrder.getOther()) {
            return false;
        }
        // The others name only counts when rows are grouped to others.
        if (this.getOther() == OTHER_RECORDS_GROUP_TO_OTHERS &&
                !this.getOtherName().equals(bySummaryOrder.getOtherName())) {
            return false;
        }

        return true;
    }

    enum SummaryAttribute {
        DefaultAttribute,
        Reference,
        FirstNElements,
        SortDirection,
        SumSortType,
        BySummaryOthers,
        BySummaryOthersGroupName
    }

    /**
     * {@inheritDoc}
     */
    public NodeParser parseElement(ReportElementType childType, String name, Attributes attributes,
            Map<String, Object> reportObjects) throws FatalParserException {
        NodeParser retvalue = null;

        SummaryAttribute summaryAttribute = SummaryAttribute.DefaultAttribute;
        try {
            // Element names are matched to the enum constants by their exact spelling, so they
            // must match the names that writeXml emits.
            summaryAttribute = SummaryAttribute.valueOf(name);
        } catch (IllegalArgumentException e) {
            // unknown names keep DefaultAttribute
        }

        switch (summaryAttribute) {
        case Reference:
            String value = attributes.getValue("value");
            // A missing value attribute is fatal. An empty value is skipped without an error, and
            // a reference that fails to resolve is only logged.
            if (value == null) {
                throw new FatalParserException(name, attributes, "Reference: value is empty ", 0);
            }

            // the normal case
            if (value.length() > 0) {
                try {
                    Field field = Fields.parseFieldReference(attributes, rowCursor.getEngine());

                    if (field != null) {
                        addSummaryField((SummaryField) field);
                    }
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);
                }
            }
            break;

        default:
            try {
                // The applyAttribute call can throw NumberFormatException, and here that is
                // swallowed, so a bad number leaves the earlier setting unchanged.
                applyAttribute(name, attributes.getValue("value"));
            } catch (Exception e) {
                // invalid values are ignored
            }
            break;
        }

        return retvalue;
    }

    /**
     * {@inheritDoc}
     */
    public void parseText(String text, Map<String, Object> reportObjects) {
        // ignored
    }

    /**
     * {@inheritDoc}
     */
    public void parseEndElement(ReportElementType childType, String name, Map<String, Object> reportObjects)
            throws FatalParserException {
        // ignored
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDOMParser() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void parseDOM(Node node, Map<String, Object> reportObjects) throws FatalParserException {
        // ignored
    }

    void writeXml(StringBuffer sb, int indent) {
        String space = BaseUtils.getSpaces(indent);
        sb.append(space).append("<").append(ReportElementType.GroupBySummary.name()).append(">\n").append("\n");
        indent++;
        if (summaryFields != null && summaryFields.size() > 0) {
            for (int i = 0; i < summaryFields.size(); i++) {
                ReportXmlWriter.appendFieldReference(sb, indent, summaryFields.getField(i), "id");
            }
        }

        // The element names are the enum constant names, which parseElement and applyAttribute
        // read back. SortDirection is written before SumSortType, because reading SortDirection
        // resets the type to GROUP_SORT_ALL.
        ReportXmlWriter.appendValueElement(sb, indent, SummaryAttribute.FirstNElements.name(),
                ReportXmlWriter.intToString(n));
        ReportXmlWriter.appendValueElement(sb, indent, SummaryAttribute.SortDirection.name(),
                ReportXmlWriter.intToString(sortDirection));
        ReportXmlWriter.appendValueElement(sb, indent, SummaryAttribute.SumSortType.name(),
                ReportXmlWriter.intToString(sortType));
        ReportXmlWriter.appendValueElement(sb, indent, SummaryAttribute.BySummaryOthers.name(),
                ReportXmlWriter.intToString(otherMode));
        ReportXmlWriter.appendValueElement(sb, indent, SummaryAttribute.BySummaryOthersGroupName.name(), otherName);

        indent--;
        sb.append(space).append("<").append("/").append(ReportElementType.GroupBySummary.name()).append(">\n")
                .append("\n");
    }

    private void applyAttribute(String name, String value) {
        if (value == null) {
            return;
        }

        SummaryAttribute summaryAttribute = SummaryAttribute.DefaultAttribute;
        try {
            summaryAttribute = SummaryAttribute.valueOf(name);
        } catch (IllegalArgumentException e) {
            // unknown names keep DefaultAttribute
        }

        switch (summaryAttribute) {
        case FirstNElements:
            int val = Integer.parseInt(value);
            if (val >= 0) {
                try {
                    setN(val);
                } catch (Exception e) {
                    n = 0;
                }
            }

            break;
        case SortDirection:
            int val2 = Integer.parseInt(value);
            setSortType(GROUP_SORT_ALL);
            setSortDirection(val2);

            break;
        case SumSortType:
            setSortType(Integer.parseInt(value));

            break;
        case BySummaryOthers:
            setOther(Integer.parseInt(value));

            break;
        case BySummaryOthersGroupName:
            try {
                setOtherName(value);
            } catch (Exception e) {
                otherName = "";
            }
            break;
        default:
            break;
        }
    }
}
