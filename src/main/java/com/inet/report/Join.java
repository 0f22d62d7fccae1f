package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class represents a join combination of two tablesources.
 * By default, a join is an inner join, you can change this using the joinType
 * attribute.
 * You can specify how the two datasources are linked by using the
 * addCondition method. This method takes two database fields and a link
 * type as parameters.
 * The first database source is connected via the first database field with
 * the second data source via the second database field. The link type
 * describes the operator used between these two database fields.
 * You can have more than one link condition.
 */
public class Join implements Serializable, ReferenceHolder, NodeParser {

    private static final long serialVersionUID = 7022909081767483848L;

    /**
     * @sereal.type EQUAL_JOIN
     */
    private final static int EQUAL_JOIN = 3;

    /**
     * @sereal.type LEFT_OUTER_JOIN
     */
    private final static int LEFT_OUTER_JOIN = 4;

    /**
     * @sereal.type RIGHT_OUTER_JOIN
     */
    private final static int RIGHT_OUTER_JOIN = 5;

    /**
     * @sereal.type GREATER_JOIN
     */
    private final static int GREATER_JOIN = 7;

    /**
     * @sereal.type LESSER_JOIN
     */
    private final static int LESSER_JOIN = 8;

    /**
     * @sereal.type GREATER_OR_EQUAL_JOIN
     */
    private final static int GREATER_OR_EQUAL_JOIN = 9;

    /**
     * @sereal.type LESSER_OR_EQUAL_JOIN
     */
    private final static int LESSER_OR_EQUAL_JOIN = 10;

    /**
     * @sereal.type NOT_EQUAL_JOIN
     */
    private final static int NOT_EQUAL_JOIN = 11;

    /**
     * @sereal.type TableSource
     */
    private TableSource sourceTable = null;
    /**
     * @sereal.type TableSource
     */
    private TableSource targetTable = null;

    /**
     * @sereal.type DatabaseField array
     */
    private DatabaseFieldList sourceColumns = new DatabaseFieldList(1);

    /**
     * @sereal.type DatabaseField array
     */
    private DatabaseFieldList targetColumns = new DatabaseFieldList(1);

    /**
     * @sereal.type array
     */
    private int[] linkTypes = new int[0];
    /**
     * @sereal.type JoinType
     */
    private int joinType = 21;

    /**
     * This reference is needed to remove the ReferenceHolder from the database
     * fields if the join is deleted
     * @sereal.default null
     */
    private RendererBase renderer = null;

    /**
     * @sereal.type DefaultReferenceHolder
     */
    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder(
            this);

    /**
     * Creates a new Join object for the tablesources with the given aliases.
     * @param engine the renderer the tablesources belong to
     * @param joinType the join type
     * @param sourceAlias alias of the first tablesource
     * @param targetAlias alias of the second tablesource
     * @throws ReportException if a tablesource belongs to another report
     */
    Join(RendererBase engine, int joinType, String sourceAlias,
            String targetAlias) throws ReportException {
        this(engine, joinType, engine.getDbTables().getTablesource(sourceAlias),
                engine.getDbTables().getTablesource(targetAlias));
    }

    /**
     * Creates a new Join object.
     * @param engine the renderer the tablesources belong to
     * @param joinType the join type
     * @param sourceTable the first tablesource
     * @param targetTable the second tablesource
     * @throws ReportException if a tablesource belongs to another report
     */
    Join(RendererBase engine, int joinType, TableSource sourceTable,
            TableSource targetTable) throws ReportException {
        // Duplicates are allowed because the same column may appear in several conditions, and
        // both lists must keep one entry per condition at the same index.
        sourceColumns.setAllowDuplicatedEntries(true);
        targetColumns.setAllowDuplicatedEntries(true);
        // Both tablesources must belong to the same engine as the renderer; a foreign one is
        // rejected before any field of this join is set.
        if (sourceTable.getDatasource().getEngine() != engine.getEngine()) {
            throw ReportExceptionFactory
                    .createReportException(ErrorCode.TSFromOtherReport,
                            sourceTable);
        }
        if (targetTable.getDatasource().getEngine() != engine.getEngine()) {
            throw ReportExceptionFactory
                    .createReportException(ErrorCode.TSFromOtherReport,
                            targetTable);
        }
        // setJoinType runs while linkTypes is still empty, so a legacy type given here only sets
        // the join type and changes no link types.
        this.setJoinType(joinType);
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.renderer = engine;
    }

    /**
     * This method returns the current join type for this join object.
     * @return int the joinType the current join type for this join object
     * @see Join#setJoinType(int)
     */
    public int getJoinType() {
        return joinType;
    }

    /**
     * This method sets the join type of this join object. Legacy join types
     * which combine the join type with a link type are converted into the
     * join type and the link type of all conditions.
     * @param joinType the new join type used for this object
     * @see Join#getJoinType()
     */
    public void setJoinType(int joinType) {
        // 21 = inner join, 22 = right outer join, 23 = left outer join
        // link types: 1 = equal, 2 = greater, 3 = greater or equal, 4 = lesser, 5 = lesser or equal, 6 = not equal
        switch (joinType) {
        case EQUAL_JOIN:
            joinType = 21;
            setLinktypeForAllCols(1);
            break;
        case GREATER_JOIN:
            joinType = 21;
            setLinktypeForAllCols(2);
            break;
        case LESSER_JOIN:
            joinType = 21;
            setLinktypeForAllCols(4);
            break;
        case GREATER_OR_EQUAL_JOIN:
            joinType = 21;
            setLinktypeForAllCols(3);
            break;
        case LESSER_OR_EQUAL_JOIN:
            joinType = 21;
            setLinktypeForAllCols(5);
            break;
        case NOT_EQUAL_JOIN:
            joinType = 21;
            setLinktypeForAllCols(6);
            break;
        case LEFT_OUTER_JOIN:
            joinType = 23;
            setLinktypeForAllCols(1);
            break;
        case RIGHT_OUTER_JOIN:
            joinType = 22;
            setLinktypeForAllCols(1);
            break;
        default:
            break;
        }
        this.joinType = joinType;
    }

    private void setLinktypeForAllCols(int linktype) {
        // Only conditions already present are changed; conditions added later keep their own link
        // type.
        for (int i = 0; linkTypes != null && i < linkTypes.length; i++) {
            linkTypes[i] = linktype;

        }
    }

    /**
     * Returns the alias of the <I>first</I> table.
     * @return String the alias of the first table
     */
    public String getSourceAlias() {
        return sourceTable.getAlias();
    }

    /**
     * Returns the <I>first</I> tablesource, which is used for this join
     * objects.
     * @return TableSource the <I>first</I> tablesource, which is used for this
     *         join objects.
     */
    public TableSource getSourceTableSource() {
        return this.sourceTable;
    }

    /**
     * Returns the alias of the <I>second</I> table in the join condition.
     * @return String the alias of the <I>second</I> table.
     */
    public String getTargetAlias() {
        return targetTable.getAlias();
    }

    /**
     * Returns the <I>second</I> tablesource, which is used for this join
     * objects.
     * @return TableSource the <I>second</I> tablesource, which is used for this
     *         join objects.
     */
    public TableSource getTargetTableSource() {
        return this.targetTable;
    }

    /**
     * Adds a condition to the Join , where you can specify the database
     * columns of the first and second table which should be linked and the type
     * of link used (e.g. =, &lt; or &gt;).
     * @param sourceColumn name of the column of the first table
     * @param targetColumn name of the column of the second table
     * @param linkType the link type
     */
    public void addCondition(String sourceColumn, String targetColumn,
            int linkType) {
        DatabaseField source = sourceTable.getDatabaseField(sourceColumn);
        DatabaseField target = targetTable.getDatabaseField(targetColumn);
        if (source == null) {
            throw new IllegalArgumentException(
                    "Could not find a DatabaseField for sourceColumn \""
                            + sourceColumn + "\"");
        }
        if (target == null) {
            throw new IllegalArgumentException(
                    "Could not find a DatabaseField for targetColumn \""
                            + targetColumn + "\"");
        }
        addCondition(source, target, linkType);
    }

    /**
     * Adds a condition to the Join , where you can specify the database
     * columns of the first and second table which should be linked and the type
     * of link used (e.g. =, &lt; or &gt;).
     * @param sourceColumn Database column to link from this table
     * @param targetColumn Database column to link from the destination table
     * @param linkType the link type
     */
    public void addCondition(DatabaseField sourceColumn,
            DatabaseField targetColumn, int linkType) {
        // Old join maybe not have a duptest
        for (int i = 0; i < sourceColumns.size(); i++) {
            // Duplicate check compares short names of both columns of a pair; a pair matching an
            // existing condition is dropped silently, with no change to the link type.
            if (sourceColumn != null && targetColumn != null
                    && sourceColumns.elementAt(i).getShortName().equals(sourceColumn.getShortName())
                    && targetColumns.elementAt(i).getShortName()
                            .equals(targetColumn.getShortName())) {
                return;
            }
        }
        // The link type is appended before the null checks, so a null column makes linkTypes
        // longer than the column lists and the indices of the three no longer line up.
        int[] nLinkTypes = new int[linkTypes.length + 1];
        System.arraycopy(linkTypes, 0, nLinkTypes, 0, linkTypes.length);
        linkTypes = nLinkTypes;
        linkTypes[linkTypes.length - 1] = linkType;

        if (targetColumn != null) {
            targetColumns.addElement(targetColumn);
            // Registering this join as reference holder lets the field know it is still in use and
            // be unlinked when the condition is removed.
            targetColumn.addReferenceHolder(this);
        }
        if (sourceColumn != null) {
            sourceColumns.addElement(sourceColumn);
            sourceColumn.addReferenceHolder(this);
        }
    }

    /**
     * Removes a condition from the data link. Enter the ordinal number of the
     * condition to be removed.
     * @param index index
     */
    public void removeCondition(int index) {
        if (index >= 0 && index < sourceColumns.size()) {
            DatabaseField target = targetColumns.elementAt(index);
            DatabaseField source = sourceColumns.elementAt(index);
            target.removeReferenceHolder(this);
            source.removeReferenceHolder(this);
            // Removed by index, since with duplicates allowed a field may appear more than once.
            targetColumns.removeElementAt(index);
            sourceColumns.removeElementAt(index);
            // linkTypes is rebuilt without the removed index so it stays parallel to the column
            // lists, e.g. length 3 removing index 1 copies entry 0 and entry 2.
            int[] nLinkTypes = new int[linkTypes.length - 1];
            System.arraycopy(linkTypes, 0, nLinkTypes, 0, index);
            System.arraycopy(linkTypes, index + 1, nLinkTypes, index,
                    linkTypes.length - index - 1);
            linkTypes = nLinkTypes;
        } else {
            // An index outside the conditions throws, and nothing is changed.
            throw new ArrayIndexOutOfBoundsException("" + index);
        }
    }

    /**
     * Returns the count of conditions which are used for the join.
     * @return int The count of conditions
     */
    public int getConditionCount() {
        return sourceColumns.size();
    }

    /**
     * Returns the first database column used in the condition with the index
     * <B>index<B>
     * @param index index
     * @return String The first database column used in the condition with the
     *         index <B>index<B>
     */
    public String getConditionSourceColumn(int index) {
        return (sourceColumns.elementAt(index).getShortName());
    }

    /**
     * Returns the second database column used in the condition with the index
     * <B>index<B>
     * @param index index
     * @return String The second database column used in the condition with the
     *         index <B>index<B>
     */
    public String getConditionTargetColumn(int index) {
        return (targetColumns.elementAt(index).getShortName());
    }

    /**
     * Returns the link type, which is used in the condition with the index
     * <B>index<B>
     * @param index index
     * @return int The link type, which is used in the condition with the index
     *         <B>index<B>
     */
    public int getConditionLinkType(int index) {
        // The index is not checked here, so an index outside the conditions throws
        // ArrayIndexOutOfBoundsException.
        return (linkTypes[index]);
    }

    /**
     * Returns all database columns, which are used for the first table.
     * @return String The database columns, which are used for the first table.
     */
    public String[] getConditionSourceColumns() {
        String[] ret = new String[sourceColumns.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = sourceColumns.elementAt(i).getShortName();
        }
        return ret;
    }

    /**
     * Returns all database columns, which are used for the first table.
     * @return DatabaseField[] The database columns, which are used for the
     *         first table.
     */
    public DatabaseField[] getConditionSourceFields() {
        return sourceColumns.toArray();
    }

    /**
     * Returns all database columns, which are used for the second table.
     * @return DatabaseField[] The database columns, which are used for the
     *         second table.
     */
    public DatabaseField[] getConditionTargetFields() {
        return targetColumns.toArray();
    }

    /**
     * Returns all database columns, which are used for the second table.
     * @return String The database columns, which are used for the second table.
     */
    public String[] getConditionTargetColumns() {
        String[] ret = new String[targetColumns.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = targetColumns.elementAt(i).getShortName();
        }
        return ret;
    }

    /**
     * Returns  all linktypes which is used for this object.
     * @return int  all linktypes.
     */
    public int[] getConditionLinkTypes() {
        // A copy is returned so callers cannot change the stored link types.
        int[] arr = new int[linkTypes.length];
        System.arraycopy(linkTypes, 0, arr, 0, linkTypes.length);
        return arr;
    }

    /*
     * Returns a string describing the join type, the tables and the conditions.
     */
    public String paramString() {
        // Conditions are printed as source->target pairs in order; link types are not part of the
        // string.
        StringBuilder sb = new StringBuilder();
        sb.append("Join[");
        sb.append(joinType);
        sb.append(',');
        sb.append(sourceTable.getAlias());
        sb.append(',');
        sb.append(targetTable.getAlias());
        for (int i = 0; i < sourceColumns.size(); i++) {
            sb.append(',');
            sb.append(sourceColumns.elementAt(i).getShortName());
            sb.append("->");
            sb.append(targetColumns.elementAt(i).getShortName());
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Swaps the two tables of this join. The link types and the outer join
     * direction are mirrored accordingly.
     */
    void swapJoin() {
        TableSource h = this.sourceTable;
        this.sourceTable = this.targetTable;
        this.targetTable = h;
        for (int i = 0; i < sourceColumns.size(); i++) {
            DatabaseField hc = sourceColumns.elementAt(i);
            sourceColumns.setElementAt(targetColumns.elementAt(i), i);
            targetColumns.setElementAt(hc, i);
            // Swapping the sides mirrors ordered comparisons, e.g. a greater b becomes b lesser a;
            // equal and not equal stay as they are.
            switch (linkTypes[i]) {
            case 4: // lesser
                linkTypes[i] = 2;
                break;
            case 2: // greater
                linkTypes[i] = 4;
                break;
            case 3: // greater or equal
                linkTypes[i] = 5;
                break;
            case 5: // lesser or equal
                linkTypes[i] = 3;
                break;
            default:
                break;
            }
        }
        // Outer direction follows the tables, so left and right outer swap; inner joins stay
        // unchanged.
        switch (joinType) {
        case 23: // left outer join
            joinType = 22;
            break;
        case 22: // right outer join
            joinType = 23;
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM(Node node, Map<String, Object> map) throws FatalParserException {
    }

    private enum JoinAttributes {
        Link;
    }

    @Override
    public NodeParser parseElement(XMLTag tag, String name, Attributes attributes, Map<String, Object> map) throws FatalParserException {
        // valueOf throws IllegalArgumentException for any child element name other than Link.
        switch (JoinAttributes.valueOf(name)) {
        case Link:
            // An unknown from or to column makes addCondition throw IllegalArgumentException.
            addCondition(attributes.getValue("from"), attributes.getValue("to"), DatabaseTables.getJoinLinkType(attributes.getValue("type")));
            break;
        default:
            break;
        }
        // Returning null means the Link element has no parser for its own children.
        return null;
    }

    @Override
    public void parseEndElement(XMLTag tag, String name, Map<String, Object> map) throws FatalParserException {
    }

    @Override
    public void parseText(String value, Map<String, Object> map) {
    }

    public final void addReferencedObject(ReferencedObject obj) {
        defaultHolder.addReferencedObject(obj);
    }

    public final void removeReferencedObject(ReferencedObject obj) {
        defaultHolder.removeReferencedObject(obj);
    }

    public final int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    public final int getReferencedObjectCount() {
        // The reference count returned is the same as the real count.
        return defaultHolder.getRealReferencedObjectCount();
    }

    public final ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    public final void setReferences() {
        // Without a renderer attached to an engine, the column fields are not registered with this
        // join.
        if (renderer == null || renderer.getEngine() == null) {
            return;
        }
        for (int i = 0; i < targetColumns.size(); i++) {
            targetColumns.elementAt(i).addReferenceHolder(this);
        }
        for (int i = 0; i < sourceColumns.size(); i++) {
            sourceColumns.elementAt(i).addReferenceHolder(this);
        }
    }

    public final void resetReferences() {
        defaultHolder.resetReferences();
    }

}
