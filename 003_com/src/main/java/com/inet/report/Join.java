package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParseHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * <p>
 * Specifies a join between a source and a target table source with a list of join conditions.
 * </p>
 */
public class Join implements ReferenceHolder, NodeParser, Serializable
{
    private static final long serialVersionUID = 7022909081767483848L;

    /**
     * The equal join type.
     */
    private final static int EQUAL_JOIN = 3;

    /**
     * The left outer join type.
     */
    private final static int LEFT_OUTER_JOIN = 4;

    /**
     * The right outer join type.
     */
    private final static int RIGHT_OUTER_JOIN = 5;

    /**
     * The great join type.
     */
    private final static int GREATER_JOIN = 7;

    /**
     * The lesser join type.
     */
    private final static int LESSER_JOIN = 8;

    /**
     * The great or equal join type.
     */
    private final static int GREATER_OR_EQUAL_JOIN = 9;

    /**
     * The lesser or equal join type.
     */
    private final static int LESSER_OR_EQUAL_JOIN = 10;

    /**
     * The not equal join type.
     */
    private final static int NOT_EQUAL_JOIN = 11;

    /**
     * Type of join.
     */
    private int joinType = 21;

    /**
     * The source table.
     */
    private TableSource sourceTable = null;

    /**
     * The target table.
     */
    private TableSource targetTable = null;

    /**
     * The list with all source fields used in this join.
     */
    private DatabaseFieldList sourceFields = new DatabaseFieldList(1);

    /**
     * The list with all target fields used in this join.
     */
    private DatabaseFieldList targetFields = new DatabaseFieldList(1);

    /**
     * The list with all link types used in this join
     */
    private int[] linkTypes = new int[0];

    /**
     * Stores the report who have created this join.
     */
    private ReportRenderer report = null;

    /**
     * Reference counts of all objects referencing this join.
     */
    private final HashMap referencedObjects = new HashMap();

    /**
     * Creates a join between two tables.
     *
     * @param report
     *            the report comming from
     * @param joinType
     *            the join type.
     * @param sourceTableAlias
     *            the name of the source table.
     * @param targetTableAlias
     *            the name of the target table.
     * @throws ReportException
     *             if the join can not be created.
     */
    Join(final ReportRenderer report, int joinType, final String sourceTableAlias, final String targetTableAlias) throws ReportException
    {
        // Unknown aliases are passed straight on; a null table source then fails on its first
        // dereference in the other constructor.
        this(report, joinType, report.getDatabaseTables().getTablesource(sourceTableAlias),
            report.getDatabaseTables().getTablesource(targetTableAlias));
    }

    /**
     * Creates a join between two table sources.
     *
     * @param report the report comming from
     * @param joinType the join type.
     * @param sourceTable the source table.
     * @param targetTable the target table.
     * @throws ReportException
     *             if one of the tables belongs to another report.
     */
    Join(final ReportRenderer report, int joinType, final TableSource sourceTable, final TableSource targetTable) throws ReportException
    {
        // Both lists accept duplicates, so a field used in several conditions is appended each
        // time and the lists stay aligned with linkTypes. addCondition refuses an identical
        // source/target pair up front.
        sourceFields.setAllowDuplicates(true); // allow duplicates
        targetFields.setAllowDuplicates(true); // allow duplicates
        // The engine is compared by identity, so a table source from another report is rejected
        // even if it is an equal copy.
        if (sourceTable.getDatasource().getEngine() != report.getEngine())
        {
            throw ReportExceptionFactory.createReportException(ErrorCode.TSFromOtherReport, sourceTable);
        }
        if (targetTable.getDatasource().getEngine() != report.getEngine())
        {
            throw ReportExceptionFactory.createReportException(ErrorCode.TSFromOtherReport, targetTable);
        }
        // The join type is set before the tables. An old type rewrites link types, but linkTypes
        // is still empty here, so only the mapping to the 21/22/23 family takes effect.
        setJoinType(joinType);
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.report = report;
    }

    /**
     * Returns the join type.
     *
     * @return the join type.
     */
    public int getJoinType()
    {
        return joinType;
    }

    /**
     * Specifies the join type.
     *
     * @param joinType
     *            the join type.
     */
    public void setJoinType(int joinType)
    {
        // Values of 20 and above are stored unchanged. Values below 20 that are not one of the old
        // constants listed are also stored unchanged.
        if (joinType < 20)
        {
            switch (joinType)
            {
                // old join types are set as old links and some convenient join
                // type
                case EQUAL_JOIN:
                    // An old type becomes a plain type plus a link type for every condition.
                    // EQUAL_JOIN (3), for example, becomes join 21 with link type 1 on each
                    // existing condition.
                    joinType = 21;
                    setAllLinkTypes(1);
                    break;
                case GREATER_JOIN:
                    joinType = 21;
                    setAllLinkTypes(2);
                    break;
                case LESSER_JOIN:
                    joinType = 21;
                    setAllLinkTypes(4);
                    break;
                // LEFT_OUTER_JOIN maps to 23 and RIGHT_OUTER_JOIN to 22. swapSourceAndTarget
                // depends on this pairing when it exchanges the two.
                case LEFT_OUTER_JOIN:
                    joinType = 23;
                    setAllLinkTypes(1);
                    break;
                case RIGHT_OUTER_JOIN:
                    joinType = 22;
                    setAllLinkTypes(1);
                    break;
                case GREATER_OR_EQUAL_JOIN:
                    joinType = 21;
                    setAllLinkTypes(3);
                    break;
                case LESSER_OR_EQUAL_JOIN:
                    joinType = 21;
                    setAllLinkTypes(5);
                    break;
                case NOT_EQUAL_JOIN:
                    joinType = 21;
                    setAllLinkTypes(6);
                    break;
            }
        }
        this.joinType = joinType;
    }

    /**
     * Sets the given link type for all join conditions. Only in use for old join types.
     *
     * @param linkType The new linktype.
     */
    private void setAllLinkTypes(int linkType)
    {
        // Only existing conditions are changed. Conditions added later keep whatever link type
        // they are given.
        for (int i = 0; linkTypes != null && i < linkTypes.length; i++)
            linkTypes[i] = linkType;
    }

    /**
     * Returns the alias name of the source table.
     *
     * @return the alias name of the source table.
     */
    public String getSourceAlias()
    {
        return sourceTable.getAlias();
    }

    /**
     * Returns the source table.
     *
     * @return the source table.
     */
    public TableSource getSourceTableSource()
    {
        return sourceTable;
    }

    /**
     * Returns the alias name of the target table.
     *
     * @return the alias name of the target table.
     */
    public String getTargetAlias()
    {
        return targetTable.getAlias();
    }

    /**
     * Returns the target table.
     *
     * @return the target table.
     */
    public TableSource getTargetTableSource()
    {
        return targetTable;
    }

    /**
     * Adds a jon condition to this join. Example: Customer.Country is equal to Orders.Ship_Country.
     * The sourceColumn and targetColumn must be in the source and target tables.
     *
     * @param sourceColumn the column of the source table.
     * @param targetColumn the column of the target table.
     * @param linkType the link type.
     * @throws IllegalArgumentException if a column is not found in its table.
     */
    public void addCondition(final String sourceColumn, final String targetColumn, int linkType)
    {
        // Both lookups run before either null check, so nothing is added unless both columns
        // resolve.
        DatabaseField sourceField = sourceTable.getDatabaseField( sourceColumn );
        DatabaseField targetField = targetTable.getDatabaseField( targetColumn );

        if( sourceField == null )
            throw new IllegalArgumentException( "Could not find a DatabaseField for sourceColumn \"" + sourceColumn + "\"" );
        if( targetField == null )
            throw new IllegalArgumentException( "Could not find a DatabaseField for targetColumn \"" + targetColumn + "\"" );

        addCondition( sourceField, targetField, linkType );
    }

    /**
     * Adds a join condition to this join. Example: Customer.Country is equal to Orders.Ship_Country
     *
     * @param sourceField the DatabaseField to add as source.
     * @param targetField the DatabaseField to add as target.
     * @param linkType the link type.
     */
    public void addCondition(final DatabaseField sourceField, final DatabaseField targetField, int linkType)
    {
        // we do not allow for the same SourceField the same target.
        for( int i=0; i<sourceFields.size(); i++ )
        {
            // This skips only an exact pair that already exists. The same source field with a
            // different target is allowed and is appended again.
            if( sourceFields.getField(i).equals(sourceField)
                  && targetFields.getField(i).equals(targetField) )
                return;
        }
        // The array grows by one on each add, so index i in linkTypes matches index i in the two
        // field lists.
        int[] nlinkTypes = new int[linkTypes.length+1];
        System.arraycopy(linkTypes, 0, nlinkTypes, 0, linkTypes.length);
        linkTypes = nlinkTypes;
        linkTypes[linkTypes.length-1] = linkType;
        // A null field still gets a link type slot but no list entry, which would leave linkTypes
        // longer than the field lists.
        if(targetField != null)
        {
            targetFields.add(targetField);
            targetField.addReferenceHolder( this );
        }
        if(sourceField != null)
        {
            sourceFields.add(sourceField);
            sourceField.addReferenceHolder( this );
        }
    }

    /**
     * Removes a join condition from this join. If no condition with the specified index exists
     * an ArrayIndexOutOfBoundsException is thrown.
     *
     * @param index the index of the condition to remove.
     * @exception ArrayIndexOutOfBoundsException If selected column <code>index</code> is less than 0 or >= {@link #getConditionCount()}.
     */
    public void removeCondition(int index)
    {
        // Bounds are checked against sourceFields, so the error comes before any reference holder
        // is removed.
        if(index < 0 || index >= sourceFields.size())
            throw new ArrayIndexOutOfBoundsException(index+"");
        DatabaseField targetField = targetFields.getField(index);
        DatabaseField sourceField = sourceFields.getField(index);
        // The reference holders are released before the fields leave the lists, while the field
        // objects are still at hand.
        targetField.removeReferenceHolder( this );
        sourceField.removeReferenceHolder( this );
        // Removal is by index, since a field may appear more than once.
        targetFields.removeAt(index);
        sourceFields.removeAt(index);
        // The element at index is dropped and the tail moves left. For length 3 and index 1,
        // element 0 is kept and element 2 moves to position 1.
        int[] nlinkTypes = new int[linkTypes.length-1];
        System.arraycopy(linkTypes, 0, nlinkTypes, 0, index);
        System.arraycopy(linkTypes, index+1, nlinkTypes, index, linkTypes.length-index-1);
        linkTypes = nlinkTypes;
    }

    /**
     * Returns the count of conditions in this Join.
     *
     * @return the count of conditions in this Join.
     */
    public int getConditionCount()
    {
        return sourceFields.size();
    }

    /**
     * Returns the source column name of the selected condition.
     *
     * @param index the index of the condition.
     * @return the source column name of the selected condition.
     */
    public String getConditionSourceColumn(int index)
    {
        return sourceFields.getField(index).getShortName();
    }

    /**
     * Returns the target column name of the selected condition.
     *
     * @param index the index of the condition.
     * @return the target column name of the selected condition.
     */
    public String getConditionTargetColumn(int index)
    {
        return targetFields.getField(index).getShortName();
    }

    /**
     * Returns the link type of the selected condition. if no condition for <code>index</code> exists
     * an ArrayIndexOutOfBoundsException is thrown.
     *
     * @param index the index of the condition.
     * @return the link type of the selected condition.
     * @exception ArrayIndexOutOfBoundsException If selected column <code>index</code> is less than 0 or >= {@link #getConditionCount()}.
     */
    public int getConditionLinkType(int index)
    {
        // The index is not checked here, so a bad index raises the array's own exception.
        return linkTypes[index];
    }

    /**
     * Returns the names of all source columns used in this join.
     *
     * @return the names of all source columns used in this join.
     */
    public String[] getConditionSourceColumns()
    {
        String[] fields = new String[sourceFields.size()];
        for (int i = 0; i < fields.length; i++)
            fields[i] = sourceFields.getField(i).getShortName();
        return fields;
    }

    /**
     * Returns all source fields used in this join.
     *
     * @return all source fields used in this join.
     */
    public DatabaseField[] getConditionSourceFields()
    {
        return sourceFields.toArray();
    }

    /**
     * Returns all target fields used in this join.
     *
     * @return all target fields used in this join.
     */
    public DatabaseField[] getConditionTargetFields()
    {
        return targetFields.toArray();
    }

    /**
     * Returns the names of all target columns used in this join.
     *
     * @return the names of all target columns used in this join.
     */
    public String[] getConditionTargetColumns()
    {
        String[] fields = new String[targetFields.size()];
        for (int i = 0; i < fields.length; i++)
            fields[i] = targetFields.getField(i).getShortName();
        return fields;
    }

    /**
     * Returns all link types used in this join.
     *
     * @return all link types used in this join.
     */
    public int[] getConditionLinkTypes()
    {
        // A copy is returned so that callers cannot change the internal link types.
        int[] types = new int[linkTypes.length];
        System.arraycopy(linkTypes, 0, types, 0, linkTypes.length);
        return types;
    }

    /**
     * Gets a String describing the contents of this join.
     *
     * @return a String of parameters
     */
    public String paramString()
    {
        StringBuffer retValue = new StringBuffer();

        retValue.append("Join[");
        retValue.append(joinType);

        retValue.append(',');
        retValue.append(sourceTable.getAlias());
        retValue.append(',');
        retValue.append(targetTable.getAlias());

        // Source and target fields are paired by position, so each condition prints as
        // source->target.
        for( int i=0; i<sourceFields.size(); i++ )
        {
            retValue.append(',');
            retValue.append(sourceFields.getField(i).getShortName() );
            // link types are not shown.
            retValue.append("->");
            retValue.append(targetFields.getField(i).getShortName() );
        }

        retValue.append(']');
        return retValue.toString();
    }

    /**
     * Swapes the source and target of the join and there conditions.
     * Directional link types are inverted (2 and 4, 3 and 5) and a left outer join becomes
     * a right outer join and vice versa.
     */
    void swapSourceAndTarget()
    {
        // Swap tables
        TableSource ts = sourceTable;
        // The tables, the fields at each index and the directional link types are all swapped
        // together, so every condition keeps its meaning from the opposite side.
        sourceTable = targetTable;
        targetTable = ts;
        // Swap conditions
        for(int i=0; i< sourceFields.size(); i++)
        {
            DatabaseField swap = sourceFields.getField(i);
            sourceFields.setField(targetFields.getField(i), i );
            targetFields.setField(swap, i);
            // Flip linktypes
            switch( linkTypes[i] )
            {
            // Link types 2 and 4 are mirrors of each other, as are 3 and 5. Types 1 and 6 read the
            // same in both directions and stay as they are.
            case 4:
                linkTypes[i] = 2;
                break;
            case 2:
                linkTypes[i] = 4;
                break;
            case 5:
                linkTypes[i] = 3;
                break;
            case 3:
                linkTypes[i] = 5;
                break;
            }
        }
        // Left need to be right
        switch( joinType )
        {
            // Outer joins 22 and 23 change places. Other join types are symmetric and are left
            // alone.
            case 23:
                joinType = 22;
                break;
            case 22:
                joinType = 23;
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDOMParser()
    {
        // This is a SAX-style parser, so parseDOM is never used for it.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void parseDOM(Node node, Map<String, Object> context) throws FatalParserException
    {
    }

    private enum ElementType
    {
        Link
    };

    /**
     * Called while parsing the document. A <code>Link</code> element adds a join condition.
     *
     * @param handler the handler were the document is parsed currently.
     * @param element the element-name.
     * @param attributes attributes of the element.
     * @param context The shared context while parsing.
     * @return always <code>null</code>.
     */
    public NodeParser parseElement(ParseHandler handler, String element, Attributes attributes,
                                   Map<String, Object> context) throws FatalParserException
    {
        // valueOf throws IllegalArgumentException for any element name other than Link; it does
        // not skip it.
        if(ElementType.valueOf(element) == ElementType.Link)
        {
            // The "from" attribute names the source column and "to" names the target column. An
            // unknown column throws IllegalArgumentException from addCondition.
            addCondition(attributes.getValue("from"), attributes.getValue("to"),
                    DatabaseTables.parseLinkType(attributes.getValue("type")));
        }
        return null; // no handling of child elements needed here
    }

    /**
     * The method is called if a closing tag is found and this handler has found the open tag.
     *
     * @param handler the handler were the document is parsed currently.
     * @param name name of the closing tag
     * @param context The shared context while parsing.
     */
    public void parseEndElement(ParseHandler handler, String name, Map<String, Object> context) throws FatalParserException
    {
    }

    /**
     * Called by the parser if text was inside of the corresponding tag and this handler has found the open tag.
     *
     * @param text the text found
     * @param context The shared context while parsing.
     */
    public void parseText(String text, Map<String, Object> context)
    {
    }

    /**
     * Add a referencedObject to the set of objects which references to this join.
     * @param obj the object.
     */
    public final void addReferencedObject(ReferenceHolderContainer obj) {
        // Each holder is counted once per reference. Adding the same holder twice stores a count
        // of 2 under a single key.
        ReferenceCount count = (ReferenceCount)referencedObjects.get(obj);
        if(count == null)
            referencedObjects.put(obj, new ReferenceCount(1));
        else
            count.increment();
    }

    /**
     * Remove a referenced object.
     * @param obj the object.
     */
    public final void removeReferencedObject(ReferenceHolderContainer obj) {
        ReferenceCount count = (ReferenceCount)referencedObjects.get(obj);
        // The key goes only when its count drops to zero. An unknown holder is ignored.
        if(count != null && count.decrement() == 0) {
            referencedObjects.remove(obj);
        }
    }

    /**
     * the number of reverences to this object. This does NOT equal to getReferencedObjectCount!
     * A single referencedObject can reference more then ones.
     * @return the number of references.
     */
    public final int getRealReferencedObjectCount()
    {
       int count = 0;
       Object[] ro = getReferencedObjects();
       for(int i=0; i<ro.length;i++)
           count += ((ReferenceCount)referencedObjects.get(ro[i])).getValue();
       return count;
    }

    /**
     * The number of objects who are referenced to this join.
     * @return the number of objects referenced to this join.
     */
    public final int getReferencedObjectCount()
    {
       return referencedObjects.size();
    }

    /**
     * All objects referenced with this join.
     * @return all objects referenced.
     */
    public final Object[] getReferencedObjects()
    {
       return referencedObjects.keySet().toArray();
    }

    /**
     * Registers this join as reference holder at all its fields, if the report has an engine.
     */
    public final void setReferences()
    {
        // With no engine nothing is registered, so fields attached to a report without an engine
        // stay unlinked.
        if(report == null || report.getEngine() == null) return;
        for(int i=0; i<targetFields.size(); i++)
        {
            targetFields.getField(i).addReferenceHolder( this );
        }
        for(int i=0; i<sourceFields.size(); i++)
        {
            sourceFields.getField(i).addReferenceHolder( this );
        }
    }

    /**
     * Removes this join from all objects referenced by it.
     */
    public final void resetReferences()
    {
        // The keys are copied first because removeReferenceHolder changes the map during the loop.
        Object[] ro = getReferencedObjects();
        for (int i = 0; i < ro.length; i++) {
            // Each removeReferenceHolder call is expected to decrement this holder's count through
            // removeReferencedObject. The loop repeats until the key is gone, so every count is
            // released.
            while (referencedObjects.get(ro[i]) != null) {
                ((ReferenceHolderContainer) ro[i]).removeReferenceHolder(this);
            }
        }
    }
}
