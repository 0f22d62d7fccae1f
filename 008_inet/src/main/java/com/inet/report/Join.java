package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This <code>class</code> describes a left, right, inner, outer, etc join of two database tables.
 */
public class Join implements Serializable, ReferenceHolder, NodeParser {

    /**
     * The source and target tables must belong to the same engine as the report; the constructor
     * checks this.
     */
    private TableSource sourceTable = null;

    private TableSource targetTable = null;

    private DatabaseFieldList sourceColumns = new DatabaseFieldList( 1 );

    private DatabaseFieldList targetColumns = new DatabaseFieldList( 1 );

    /**
     * Has one entry per condition, kept in parallel with sourceColumns and targetColumns by index.
     */
    private int[] linkTypes = new int[0];

    private int joinType = 21;

    private ReportContext2 report = null;

    private final HashMap referenceCounts = new HashMap();

    Join( ReportContext2 report, int joinType, String sourceAlias, String targetAlias ) throws ReportException {
        this( report, joinType, report.getDatabaseTables().getTablesource( sourceAlias ), report.getDatabaseTables().getTablesource( targetAlias ) );
    }

    Join( ReportContext2 report, int joinType, TableSource source, TableSource target ) throws ReportException {
        // Duplicates are allowed so that one column can appear in several conditions, which keeps
        // the indexes of the three lists aligned.
        sourceColumns.setAllowDuplicates( true );
        targetColumns.setAllowDuplicates( true );
        if( source.getDatasource().getEngine() != report.getEngine() ) throw EngineReportExceptionFactory.createReportException( "TSFromOtherReport", new Object[] {
            source
        }, report.getEngine().getMsg() );
        if( target.getDatasource().getEngine() != report.getEngine() ) throw EngineReportExceptionFactory.createReportException( "TSFromOtherReport", new Object[] {
            target
        }, report.getEngine().getMsg() );
        setJoinType( joinType );
        sourceTable = source;
        targetTable = target;
        this.report = report;
    }

    /**
     * Returns the Type of this Join.
     */
    public int getJoinType() {
        return joinType;
    }

    /**
     * Sets the Type of this Join.
     */
    public void setJoinType( int joinType ) {
        // Join types below 20 are mapped to a join type of 21 or more plus a link type, which is
        // applied to all existing conditions. Unknown values below 20 are stored unchanged.
        if( joinType < 20 ) {
            switch( joinType ) {
                case 3:
                    joinType = 21;
                    setAllLinkTypes( 1 );
                    break;
                case 4:
                    joinType = 23;
                    setAllLinkTypes( 1 );
                    break;
                case 5:
                    joinType = 22;
                    setAllLinkTypes( 1 );
                    break;
                case 7:
                    joinType = 21;
                    setAllLinkTypes( 2 );
                    break;
                case 8:
                    joinType = 21;
                    setAllLinkTypes( 4 );
                    break;
                case 9:
                    joinType = 21;
                    setAllLinkTypes( 3 );
                    break;
                case 10:
                    joinType = 21;
                    setAllLinkTypes( 5 );
                    break;
                case 11:
                    joinType = 21;
                    setAllLinkTypes( 6 );
                    break;
                default:
                    // nothing happens
                    break;
            }
        }
        this.joinType = joinType;
    }

    private void setAllLinkTypes( int type ) {
        for( int i = 0; linkTypes != null && i < linkTypes.length; i++ ) {
            linkTypes[i] = type;
        }
    }

    /**
     * In a join it is not possible to use a table more than once. If a table is
     * used more than one time to join other tables it is used with a different
     * alias. The TableSource object stores the source table of a join. This
     * method returns the alias of the source TableSource object.
     * 
     * @return Alias of the TableSource object used to set up this join.
     */
    public String getSourceAlias() {
        return sourceTable.getAlias();
    }

    /**
     * Returns the source TableSource of this join.
     */
    public TableSource getSourceTableSource() {
        return sourceTable;
    }

    /**
     * In a join it is not possible to use a table more than once. If a table is
     * used more than one time to join other tables it is used with a different
     * alias. The TableSource object stores the target table of a join. This
     * method returns the alias of the target TableSource object.
     * 
     * @return Alias of the TableSource object used to set up this join.
     */
    public String getTargetAlias() {
        return targetTable.getAlias();
    }

    /**
     * Returns the target TableSource of this join.
     */
    public TableSource getTargetTableSource() {
        return targetTable;
    }

    /**
     * With this method conditions can be set to join the tables of the joint.
     * 
     * @param sourceColumn The name of the column of the left side.
     * @param targetColumn The name of the column of the right side.
     * @param linkType A type of the join.
     */
    public void addCondition( String sourceColumn, String targetColumn, int linkType ) {
        DatabaseField source = sourceTable.getDatabaseField( sourceColumn );
        DatabaseField target = targetTable.getDatabaseField( targetColumn );

        if( source == null ) {
            throw new IllegalArgumentException( "Could not find a DatabaseField for sourceColumn \"" + sourceColumn + "\"" );
        }
        if( target == null ) {
            throw new IllegalArgumentException( "Could not find a DatabaseField for targetColumn \"" + targetColumn + "\"" );
        }

        addCondition( source, target, linkType );
    }

    /**
     * With this method conditions can be set to join the tables of the joint.
     * 
     * @param sourceColumn The column of the left side.
     * @param targetColumn The column of the right side.
     * @param linkType A type of the join.
     */
    public void addCondition( DatabaseField sourceColumn, DatabaseField targetColumn, int linkType ) {
        // A pair of columns with the same short names as an existing condition is ignored. A null
        // column is never tested as a duplicate and is simply left out of its list, which can
        // leave the lists unaligned.
        for( int i = 0; i < sourceColumns.size(); i++ ) {
            if( sourceColumn != null && targetColumn != null
                    && sourceColumns.get( i ).getShortName().equals( sourceColumn.getShortName() )
                    && targetColumns.get( i ).getShortName().equals( targetColumn.getShortName() ) ) {
                return; // condition is already there
            }
        }
        // enlarge the linkTypes array
        int[] linkArray = linkTypes;
        linkTypes = new int[linkTypes.length + 1];
        System.arraycopy( linkArray, 0, linkTypes, 0, linkArray.length );

        // store the link type
        linkTypes[linkTypes.length - 1] = linkType;
        if( targetColumn != null ) {
            targetColumns.add( targetColumn );
            targetColumn.addReferenceHolder( this );
        }
        if( sourceColumn != null ) {
            sourceColumns.add( sourceColumn );
            sourceColumn.addReferenceHolder( this );
        }
    }

    /**
     * Removes a condition from a joint.
     * 
     * @param i Index of the condition will be removed.
     */
    public void removeCondition( int i ) {
        // Removes the entry at index i from all three parallel lists together. Any index outside
        // the range throws.
        if( i >= 0 && i < sourceColumns.size() ) {
            DatabaseField target = targetColumns.get( i );
            DatabaseField source = sourceColumns.get( i );

            target.removeReferenceHolder( this );
            source.removeReferenceHolder( this );
            targetColumns.remove( i );
            sourceColumns.remove( i );
            // shrink the linkTypes array
            int[] lArray = linkTypes;
            // Builds the shorter link type array. Example: with 3 conditions and i = 1, it keeps
            // entries 0 and 2.
            linkTypes = new int[linkTypes.length - 1];
            System.arraycopy( lArray, 0, linkTypes, 0, i );
            System.arraycopy( lArray, i + 1, linkTypes, i, lArray.length - i - 1 );
        } else {
            throw new ArrayIndexOutOfBoundsException( "" + i );
        }
    }

    /**
     * @return the count of conditions in this join
     */
    public int getConditionCount() {
        return sourceColumns.size();
    }

    /**
     * Returns a column of the left side of a joint.
     * 
     * @param i Index of the requested column.
     * @return Name of the requested column.
     */
    public String getConditionSourceColumn( int i ) {
        return sourceColumns.get( i ).getShortName();
    }

    /**
     * Returns a column of the right side of a joint.
     * 
     * @param i Index of the requested column.
     * @return Name of the requested column.
     */
    public String getConditionTargetColumn( int i ) {
        return targetColumns.get( i ).getShortName();
    }

    /**
     * Returns a condition of a joint.
     * 
     * @param i Index of the requested condition.
     * @return The condition.
     */
    public int getConditionLinkType( int i ) {
        return linkTypes[i];
    }

    /**
     * Returns all columns of the left side of a join.
     * 
     * @return array of column names.
     */
    public String[] getConditionSourceColumns() {
        String[] colNames = new String[sourceColumns.size()];
        for( int i = 0; i < colNames.length; i++ ) {
            colNames[i] = sourceColumns.get( i ).getShortName();
        }
        return colNames;
    }

    /**
     * Returns all columns of the left side of a join.
     * 
     * @return array of columns.
     */
    public DatabaseField[] getConditionSourceFields() {
        // Returns the fields themselves, not their names.
        return sourceColumns.toArray();
    }

    /**
     * Returns all columns of the right side of a join.
     * 
     * @return array of columns.
     */
    public DatabaseField[] getConditionTargetFields() {
        return targetColumns.toArray();
    }

    /**
     * Returns all columns of the right side of a join.
     * 
     * @return array of column names.
     */
    public String[] getConditionTargetColumns() {
        String[] colNames = new String[targetColumns.size()];
        for( int i = 0; i < colNames.length; i++ ) {
            colNames[i] = targetColumns.get( i ).getShortName();
        }
        return colNames;
    }

    /**
     * Returns all conditions of a join.
     * 
     * @return Array of conditions.
     */
    public int[] getConditionLinkTypes() {
        int[] linkTypesArray = new int[linkTypes.length];
        System.arraycopy( linkTypes, 0, linkTypesArray, 0, linkTypes.length );
        return linkTypesArray;
    }

    /**
     * Convert to string
     */
    public String paramString() {
        StringBuffer out = new StringBuffer();
        out.append( "Join[" );
        out.append( joinType );
        out.append( ',' );
        out.append( sourceTable.getAlias() );
        out.append( ',' );
        out.append( targetTable.getAlias() );
        for( int i = 0; i < sourceColumns.size(); i++ ) {
            out.append( ',' );
            out.append( sourceColumns.get( i ).getShortName() );
            out.append( "->" );
            out.append( targetColumns.get( i ).getShortName() );
        }
        out.append( ']' );
        return out.toString();
    }

    /**
     * Interchange the targetTable with the SourceTable.
     */
    void swapSourceAndTarget() {
        // Swaps the tables, the columns of every condition and the directional link types (2 with
        // 4, 3 with 5). Join types 22 and 23 are also swapped, so the join keeps the same meaning.
        TableSource dummyTS = sourceTable;
        sourceTable = targetTable;
        targetTable = dummyTS;

        DatabaseField dummyDF;
        for( int i = 0; i < sourceColumns.size(); i++ ) {
            dummyDF = sourceColumns.get( i );
            sourceColumns.set( targetColumns.get( i ), i );
            targetColumns.set( dummyDF, i );

            switch( linkTypes[i] ) {
                case 2:
                    linkTypes[i] = 4;
                    break;
                case 3:
                    linkTypes[i] = 5;
                    break;
                case 4:
                    linkTypes[i] = 2;
                    break;
                case 5:
                    linkTypes[i] = 3;
                    break;
                default:
                    // do nothing
                    break;
            }
        }
        switch( joinType ) {
            case 22:
                joinType = 23;
                break;
            case 23:
                joinType = 22;
                break;
            default:
                // nothing to swap
                break;
        }
    }

    public boolean isDOMParser() {
        return false;
    }

    public void parseDOM( Node node, Map parseProperties ) throws ElementParseException {
        // do nothing
    }

    private enum JoinAttributes {
        Link;
    }

    public NodeParser parseElement( ReportElement element, String namespaceURI, Attributes attributes, Map parseProperties ) throws ElementParseException {
        // Throws IllegalArgumentException for any element other than Link.
        if( JoinAttributes.valueOf( namespaceURI ) == JoinAttributes.Link ) {
            // have to know, what kind of link this is:
            String linkType = attributes.getValue( "type" );
            addCondition( attributes.getValue( "from" ), attributes.getValue( "to" ), DatabaseTables.getLinkType( linkType ) );
        }
        return null;
    }

    public void parseEndElement( ReportElement element, String namespaceURI, Map parseProperties ) throws ElementParseException {
        // do nothing
    }

    public void parseText( String text, Map parseProperties ) {
        // do nothing
    }

    /**
     * @see com.inet.report.ReferenceHolder#addReferencedObject(com.inet.report.ReferenceTarget)
     */
    public final void addReferencedObject( ReferenceTarget refObject ) {
        ReferenceCount refCount = (ReferenceCount)( referenceCounts.get( refObject ) );
        if( refCount == null ) {
            referenceCounts.put( refObject, new ReferenceCount( 1 ) );
        } else {
            refCount.increment();
        }
    }

    /**
     * @see com.inet.report.ReferenceHolder#removeReferencedObject(com.inet.report.ReferenceTarget)
     */
    public final void removeReferencedObject( ReferenceTarget refObject ) {
        ReferenceCount refCount = (ReferenceCount)referenceCounts.get( refObject );
        if( refCount != null ) {
            if( refCount.decrement() == 0 ) {
                referenceCounts.remove( refObject );
            }
        }
    }

    /**
     * @see com.inet.report.ReferenceHolder#getRealReferencedObjectCount()
     */
    public final int getRealReferencedObjectCount() {
        int count = 0;
        Object[] rcKeys = getReferencedObjects();
        for( int i = 0; i < rcKeys.length; i++ ) {
            ReferenceCount refCount = (ReferenceCount)( referenceCounts.get( rcKeys[i] ) );
            count += refCount.getCount();
        }
        return count;
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferencedObjectCount()
     */
    public final int getReferencedObjectCount() {
        return referenceCounts.size();
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferencedObjects()
     */
    public final Object[] getReferencedObjects() {
        return referenceCounts.keySet().toArray();
    }

    /**
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    public final void setReferences() {
        // References are only registered once the report has an engine.
        if( report == null || report.getEngine() == null ) {
            return;
        }

        for( int i = 0; i < targetColumns.size(); i++ ) {
            targetColumns.get( i ).addReferenceHolder( this );
        }
        for( int i = 0; i < sourceColumns.size(); i++ ) {
            sourceColumns.get( i ).addReferenceHolder( this );
        }

        return;
    }

    /**
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    public final void resetReferences() {
        Object[] rcKeys = getReferencedObjects();
        for( int i = 0; i < rcKeys.length; i++ ) {
            // Ends only once the target's removeReferenceHolder has reduced this entry's count to
            // zero.
            while( referenceCounts.get( rcKeys[i] ) != null ) {
                ( (ReferenceTarget)rcKeys[i] ).removeReferenceHolder( this );
            }
        }
    }

}
