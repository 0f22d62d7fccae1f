package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.FieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XmlTag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Objects of this class represent a known join of two tables. Usually Joins
 * are part of a DatabaseDriver object - not of the Report object. But a Report
 * object can get a Join if this Join links two TableSources which belong to the
 * report and if some other requirements are met.
 */
public class Join implements ReferenceHolder, NodeParser, Serializable {

    


    /**
     * Numbers below 20 are legacy join codes; setJoinType maps them to a join type of 21, 22 or 23
     * plus a link type for every condition.
     */
    private static final long serialVersionUID = 7022909081767483848L;

    private static final int EQUAL_JOIN = 3;
    private static final int LEFT_OUTER_JOIN = 4;
    private static final int RIGHT_OUTER_JOIN = 5;
    private static final int GREATER_JOIN = 7;
    private static final int LESSER_JOIN = 8;
    private static final int GREATER_OR_EQUAL_JOIN = 9;
    private static final int LESSER_OR_EQUAL_JOIN = 10;
    private static final int NOT_EQUAL_JOIN = 11;

    private TableSource sourceTable = null;
    private TableSource targetTable = null;
    /**
     * sourceFields, targetFields and linkTypes run in parallel: index i of each describes
     * condition i, so they must always be changed together.
     */
    private FieldList sourceFields = new FieldList( 1 );
    private FieldList targetFields = new FieldList( 1 );
    private int[] linkTypes = new int[0];
    /**
     * 21 is the default and the join type used for legacy equal joins; 22 and 23 are the two outer
     * sides and swap in swapSides.
     */
    private int joinType = 21;
    private ReportContext reportContext = null;

    private final HashMap referencedObjects = new HashMap();

    /**
     * This method creates a new Join from a given type and two strings
     * containing the names of the Tablesources. Ensure that all arguments
     * belong to the specified report, otherwise this constructor will fail.
     *
     * @param context
     *            a context
     * @param joinType
     *            the Jointype
     * @param sourceTableName
     *            name of a tablesource
     * @param targetTableName
     *            name of a tablesource
     * @throws ReportException If the object could not be created
     */
    Join( ReportContext context, final int joinType, String sourceTableName, String targetTableName ) throws ReportException {
        // Both names are looked up in the context's tables before any checks, so an unknown name
        // fails in the delegated constructor.
        this( context, joinType, context.getTables().getTablesource( sourceTableName ), context.getTables().getTablesource(
                targetTableName ) );
    }

    /**
     * Creates a new Join object from a given type and two Table objects. This
     * method assumes that both tableSources belong to the same report and that
     * both objects belong to the same delegate.
     *
     * @param context
     *            a context
     * @param joinType
     *            the type of the join
     * @param sourceTable
     *            a TableSource
     * @param targetTable
     *            a TableSource
     * @throws ReportException If the object could not be created
     */
    Join( ReportContext context, final int joinType, final TableSource sourceTable, final TableSource targetTable ) throws ReportException {
        sourceFields.setStrictMode( true );
        targetFields.setStrictMode( true );
        // Both tables must belong to the same engine as context, or a TSFromOtherReport exception
        // is thrown.
        if( sourceTable.getDatasource().getEngine() != context.getEngine() ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.TSFromOtherReport, sourceTable );
        }
        if( targetTable.getDatasource().getEngine() != context.getEngine() ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.TSFromOtherReport, targetTable );
        }
        // Runs before any conditions exist, so a legacy type changes no link types here and only
        // maps the join type.
        setJoinType( joinType );
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.reportContext = context;
    }

    /**
     * Gets the type of the join.
     * @return The type of the join.
     */
    public int getJoinType() {
        return joinType;
    }

    /**
     * Sets a new JoinType. Legacy join types below 20 are mapped to a join
     * type and the link type of all conditions is changed accordingly.
     *
     * @param joinType new join type
     */
    public void setJoinType( final int joinType ) {
        int finalJoinType = joinType;
        // Values of 20 and above are kept as given; legacy values not listed, such as 6, are also
        // kept unchanged.
        if( finalJoinType < 20 ) {
            switch( finalJoinType ) {
            case EQUAL_JOIN:
                finalJoinType = 21;
                setAllLinkTypes( 1 );
                break;
            case LEFT_OUTER_JOIN:
                // Legacy left outer maps to 23 and right outer to 22, with equal links.
                finalJoinType = 23;
                setAllLinkTypes( 1 );
                break;
            case RIGHT_OUTER_JOIN:
                finalJoinType = 22;
                setAllLinkTypes( 1 );
                break;
            case GREATER_JOIN:
                finalJoinType = 21;
                setAllLinkTypes( 2 );
                break;
            case LESSER_JOIN:
                finalJoinType = 21;
                setAllLinkTypes( 4 );
                break;
            case GREATER_OR_EQUAL_JOIN:
                finalJoinType = 21;
                setAllLinkTypes( 3 );
                break;
            case LESSER_OR_EQUAL_JOIN:
                finalJoinType = 21;
                setAllLinkTypes( 5 );
                break;
            case NOT_EQUAL_JOIN:
                finalJoinType = 21;
                setAllLinkTypes( 6 );
                break;
            }
        }
        this.joinType = finalJoinType;
    }

    private void setAllLinkTypes( final int linkType ) {
        // Overwrites every existing condition, so mapping a legacy type discards link types set
        // earlier.
        for( int i = 0; linkTypes != null && i < linkTypes.length; i++ ) {
            linkTypes[i] = linkType;
        }
    }

    /**
     * Returns the alias for the source Table.
     *
     * @return the alias of the Table that is the source of the Join
     */
    public String getSourceAlias() {
        return sourceTable.getAlias();
    }

    /**
     * Returns the source TableSource of this Join.
     *
     * @return The source TableSource of this Join.
     */
    public TableSource getSourceTableSource() {
        return sourceTable;
    }

    /**
     * Returns the alias for the target Table.
     *
     * @return Alias of the Table that is the target of the Join
     */
    public String getTargetAlias() {
        return targetTable.getAlias();
    }

    /**
     * Returns the target TableSource of this Join.
     *
     * @return The target TableSource of this Join.
     */
    public TableSource getTargetTableSource() {
        return targetTable;
    }

    /**
     * Add a new Condition to this Join.
     * @param sourceFieldName The name of the source DatabaseField
     * @param targetFieldName The name of the target DatabaseField
     * @param linkType the link type of the condition
     */
    public void addCondition( final String sourceFieldName, final String targetFieldName, final int linkType ) {
        DatabaseField sourceField = sourceTable.getDatabaseField( sourceFieldName );
        DatabaseField targetField = targetTable.getDatabaseField( targetFieldName );
        if( sourceField == null ) {
            throw new IllegalArgumentException( "Could not find a DatabaseField for sourceColumn \"" + sourceFieldName + "\"" );
        }
        if( targetField == null ) {
            throw new IllegalArgumentException( "Could not find a DatabaseField for targetColumn \"" + targetFieldName + "\"" );
        }
        addCondition( sourceField, targetField, linkType );
    }

    /**
     * Adds a new Condition to this Join.
     *
     * @param sourceField source DatabaseField
     * @param targetField target DatabaseField
     * @param linkType the link type of the condition.
     * Make sure that the type of linkType fits the jointype.
     */
    public void addCondition( final DatabaseField sourceField, final DatabaseField targetField, int linkType ) {
        // A condition whose source and target fields are already paired at the same index is not
        // added again. Fields are compared by identity.
        for( int i = 0; i < sourceFields.size(); i++ ) {
            if( sourceFields.get( i ) == sourceField ) {
                if( targetFields.get( i ) == targetField ) {
                    return;
                }
            }
        }
        // Grows the array by one for each condition; this copy is linear in the number of
        // conditions.
        int newLinkTypes[] = new int[linkTypes.length + 1];
        System.arraycopy( linkTypes, 0, newLinkTypes, 0, linkTypes.length );
        linkTypes = newLinkTypes;
        linkTypes[linkTypes.length - 1] = linkType;
        // A null field still adds a link type but no field, which leaves the parallel lists
        // different lengths.
        if( targetField != null ) {
            targetFields.add( targetField );
            targetField.addReferenceHolder( this );
        }
        if( sourceField != null ) {
            sourceFields.add( sourceField );
            sourceField.addReferenceHolder( this );
        }
    }

    /**
     * Removes a Condition from a Join.
     *
     * @param conditionIndex position of condition (0 -> n)
     */
    public void removeCondition( int conditionIndex ) {
        // Removes entry i from all three parallel structures and unregisters this join from both
        // fields. Out-of-range indexes throw ArrayIndexOutOfBoundsException.
        if( conditionIndex >= 0 && conditionIndex < sourceFields.size() ) {
            DatabaseField targetField = (DatabaseField)targetFields.get( conditionIndex );
            DatabaseField sourceField = (DatabaseField)sourceFields.get( conditionIndex );
            targetField.removeReferenceHolder( this );
            sourceField.removeReferenceHolder( this );
            targetFields.removeElementAt( conditionIndex );
            sourceFields.removeElementAt( conditionIndex );
            int newLinkTypes[] = new int[linkTypes.length - 1];
            System.arraycopy( linkTypes, 0, newLinkTypes, 0, conditionIndex );
            // Example: link types [1,2,3] with index 1 become [1,3].
            System.arraycopy( linkTypes, conditionIndex + 1, newLinkTypes, conditionIndex, linkTypes.length - conditionIndex
                    - 1 );
            linkTypes = newLinkTypes;
        }
        else {
            throw new ArrayIndexOutOfBoundsException( "" + conditionIndex );
        }
    }

    /**
     * Gets the number of Conditions in this Join.
     *
     * @return number of Conditions in this Join
     */
    public int getConditionCount() {
        return sourceFields.size();
    }

    /**
     * Gets the name of the source DatabaseField in a specific condition.
     *
     * @param index position of the condition (0 -> number of conditions - 1)
     * @return The name of the source DatabaseField in the condition number
     *         index.
     */
    public String getConditionSourceColumn( int index ) {
        return ( (DatabaseField)sourceFields.get( index ) ).getShortName();
    }

    /**
     * Gets the name of the target DatabaseField in a specific condition.
     *
     * @param index position of condition (0 -> number of conditions - 1)
     * @return The name of the target DatabaseField in the condition number
     *         index.
     */
    public String getConditionTargetColumn( int index ) {
        return ( (DatabaseField)targetFields.get( index ) ).getShortName();
    }

    /**
     * Gets the link type of a specific condition.
     *
     * @param index position of condition (0 -> number of conditions - 1)
     * @return the link type of the condition @ index (one of LINK_EQUAL,
     *         LINK_FIELD_LESSER, ...)
     */
    public int getConditionLinkType( int index ) {
        return linkTypes[index];
    }

    /**
     * Gets a list of all source DatabaseField names in this Join.
     *
     * @return An Array containing the source DatabaseField names of this Join
     */
    public String[] getConditionSourceColumns() {
        String[] columnNames = new String[sourceFields.size()];
        for( int i = 0; i < columnNames.length; i++ ) {
            columnNames[i] = ( (DatabaseField)sourceFields.get( i ) ).getShortName();
        }
        return columnNames;
    }

    /**
     * Gets a list of all source DatabaseFields in this Join.
     *
     * @return An array containing the source DatabaseFields of this join.
     */
    public DatabaseField[] getConditionSourceFields() {
        // The cast only works if FieldList.toArray returns a DatabaseField array.
        return (DatabaseField[])sourceFields.toArray();
    }

    /**
     * Gets a list of all target DatabaseFields in this Join.
     *
     * @return An array containing the target DatabaseFields of this join.
     */
    public DatabaseField[] getConditionTargetFields() {
        return (DatabaseField[])targetFields.toArray();
    }

    /**
     * Gets a list of all target DatabaseField names in this Join.
     *
     * @return An array containing the target DatabaseField names of this join.
     */
    public String[] getConditionTargetColumns() {
        String[] columnNames = new String[targetFields.size()];
        for( int i = 0; i < columnNames.length; i++ ) {
            columnNames[i] = ( (DatabaseField)targetFields.get( i ) ).getShortName();
        }
        return columnNames;
    }

    /**
     * Gets the link types of all Conditions in this Join.
     * @return An array containing one linktype for every Condition in this Join.
     *         Every LinkType is one of LINK_EQUAL, LINK_FIELD_LESSER, ...
     */
    public int[] getConditionLinkTypes() {
        // Returns a copy, so callers cannot change the join's link types through it.
        int result[] = new int[linkTypes.length];
        System.arraycopy( linkTypes, 0, result, 0, linkTypes.length );
        return result;
    }

    /**
     * Returns a string representation of this Join object. This method is
     * intended to be used only for debugging purposes, and the content and
     * format of the returned string may vary between implementations. The
     * returned string may be empty but may not be null.
     * @return  a string representation of this Join.
     */
    public String paramString() {
        // Output has the form Join[type,srcAlias,tgtAlias,src->tgt,...].
        StringBuffer result = new StringBuffer();
        result.append( "Join[" ); //$NON-NLS-1$
        result.append( joinType );
        result.append( ',' );
        result.append( sourceTable.getAlias() );
        result.append( ',' );
        result.append( targetTable.getAlias() );
        for( int i = 0; i < sourceFields.size(); i++ ) {
            result.append( ',' );
            result.append( ( (DatabaseField)sourceFields.get( i ) ).getShortName() );
            result.append( "->" ); //$NON-NLS-1$
            result.append( ( (DatabaseField)targetFields.get( i ) ).getShortName() );
        }
        result.append( ']' );
        return result.toString();
    }

    /**
     * Swap source and target of the join. We don't change the key symmetric.
     */
    void swapSides() {
        // After swapping tables and fields, directional link types are mirrored: 2 and 4 swap, 3
        // and 5 swap; 1 and other values stay.
        TableSource sourceTemp = sourceTable;
        sourceTable = targetTable;
        targetTable = sourceTemp;
        for( int i = 0; i < sourceFields.size(); i++ ) {
            DatabaseField temp = (DatabaseField)sourceFields.get( i );
            sourceFields.set( (DatabaseField)targetFields.get( i ), i );
            targetFields.set( temp, i );

            switch( linkTypes[i] ) {
            case 1:
                // dont change symmetric
                break;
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
            default:
                break;
            }

        }
        // The outer-join side swaps too: 22 and 23 change places, and other join types stay.
        switch( joinType ) {
        case 23:
            joinType = 22;
            break;
        case 22:
            joinType = 23;
            break;
        // dont change INNER_JOIN, EQUAL_JOIN
        default:
            break;
        }

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.parser.NodeParser#isDOMParser()
     */
    public boolean isDOMParser() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
     */
    public void parseDOM(Node node, Map<String,Object>data ) throws FatalParserException {
        // not supported
    }

    private enum JoinElement {
        Link
    }
    /*
     * (non-Javadoc)
     * @see com.inet.report.parser.NodeParser#parseElement(com.inet.report.parser.XmlTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    public NodeParser parseElement( XmlTag context, String localName,
            Attributes attributes, Map<String,Object>data ) throws FatalParserException {
        // valueOf throws IllegalArgumentException for any element other than Link.
        switch(JoinElement.valueOf(localName)) {
        case Link:
            // The named columns must exist in the tables, or addCondition throws
            // IllegalArgumentException.
            addCondition( attributes.getValue( "from" ), attributes.getValue( "to" ), DatabaseTables.parseLinkType( attributes.getValue( "type" ) ) );
            break;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.parser.NodeParser#parseEndElement(com.inet.report.parser.XmlTag, java.lang.String, java.util.Map)
     */
    public void parseEndElement( XmlTag context, String localName, Map<String,Object>data ) throws FatalParserException {
        // not used in here
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.parser.NodeParser#parseText(java.lang.String, java.util.Map)
     */
    public void parseText( String content, Map<String,Object>data ) {
        // not called because no DOM parser
    }

    /**
     *
     * Adds a reference to a ReferencedObject. Its reference counter will be count up with
     * each usage of the field.
     *
     * @see com.inet.report.ReferenceHolder#addReferencedObject(com.inet.report.ReferencedObject)
     */
    public final void addReferencedObject( ReferencedObject obj ) {
        // Each add must be matched by one removeReferencedObject before the entry is dropped.
        ReferenceCount count = (ReferenceCount)referencedObjects.get( obj );
        if( count == null ) {
            referencedObjects.put( obj, new ReferenceCount( 1 ) );
        }
        else {
            count.increment();
        }
    }

    /**
     * Its is used if the ReferencedObject isn't important anymore or got deleted.
     * If the reference counter of the ReferencedObject is 0 after deleting the reference,
     * then its s also released so that the memory occupied by the ReferencedObject is freed.
     *
     * @see com.inet.report.ReferenceHolder#removeReferencedObject(com.inet.report.ReferencedObject)
     */
    public final void removeReferencedObject( ReferencedObject ro ) {
        ReferenceCount count = (ReferenceCount)referencedObjects.get( ro );
        if( count != null && count.decrement() == 0 ) {
            referencedObjects.remove( ro );
        }
    }

    /**
     *
     * Adds the real number of references to the ReferencedObjects that it uses.
     *
     * @see com.inet.report.ReferenceHolder#getRealReferencedObjectCount()
     */
    public final int getRealReferencedObjectCount() {
        int result = 0;
        Object[] allObjects = getReferencedObjects();
        for( int i = 0; i < allObjects.length; i++ ) {
            result += ( (ReferenceCount)referencedObjects.get( allObjects[i] ) ).getValue();
        }
        return result;
    }

    /**
     *
     * Adds the number of unique references to ReferencedObjects that it uses.
     *
     * @see com.inet.report.ReferenceHolder#getReferencedObjectCount()
     */
    public final int getReferencedObjectCount() {
        return referencedObjects.size();
    }

    /**
     *
     * Adds the references to the ReferencedObjects that it uses.
     *
     * @see com.inet.report.ReferenceHolder#getReferencedObjects()
     */
    public final Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }

    /**
     *
     * Adds the references of the ReferencedObjects that it uses.
     *
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    public final void setReferences() {
        // Without a context or engine, no references are registered.
        if( reportContext == null || reportContext.getEngine() == null ) {
            return;
        }
        for( int i = 0; i < targetFields.size(); i++ ) {
            ( (DatabaseField)targetFields.get( i ) ).addReferenceHolder( this );
        }
        for( int i = 0; i < sourceFields.size(); i++ ) {
            ( (DatabaseField)sourceFields.get( i ) ).addReferenceHolder( this );
        }
    }

    /**
     *
     * Sets the references of the ReferencedObjects that it uses to null.
     *
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    public final void resetReferences() {
        final Object[] allObjects = getReferencedObjects();
        for( int i = 0; i < allObjects.length; i++ ) {
            // Repeats until the count reaches zero, one removeReferenceHolder call for each count.
            while( referencedObjects.get( allObjects[i] ) != null ) {
                ( (ReferencedObject)allObjects[i] ).removeReferenceHolder( this );
            }
        }
    }
}
