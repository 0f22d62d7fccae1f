/*
 * Describes a join from a source table to a target table as a join type plus an ordered list of
 * conditions. Condition i is the pair sourceColumns[i] and targetColumns[i], together with
 * linkTypes[i]. addCondition, removeCondition and reverse change all three in step, so the indexes
 * stay aligned. Each column added to a condition registers this join as a reference holder on that
 * DatabaseField. referenceCounts tracks how often each target is referenced; resetReferences
 * drains it and setReferences rebuilds it from the current columns. Legacy join codes passed to
 * setJoinType are split into a join type and a link type for every existing condition.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class is used for joins between tables. It delivers the link types and
 * references to the base database fields.
 */
public class Join implements Serializable, ReferenceHolder {
    private TableSource  sourceTable = null;
    private TableSource  targetTable = null;

    /**
     * Source and target columns are parallel lists indexed by condition; duplicates are allowed so
     * that one column can appear in several conditions.
     */
    private DatabaseFieldList sourceColumns = new DatabaseFieldList(1);

    private DatabaseFieldList targetColumns = new DatabaseFieldList(1);

    /**
     * One link type per condition; the array starts empty and grows or shrinks with the column
     * lists.
     */
    private int[]      linkTypes   = new int[0];
    /**
     * Join type kept when the constructor's code is a legacy code that setJoinType maps to 21, or
     * until setJoinType stores another value.
     */
    private int joinType = 21;

    private ReportContext   report      = null;

    private final HashMap referenceCounts;

    /**
     *
     * @param r report
     * @param jt join type
     * @param sourceAlias
     * @param targetAlias
     */
    Join(ReportContext r, int jt, String sourceAlias, String targetAlias) throws ReportException {
        // Resolves both aliases through the report's table list, then delegates to the constructor
        // that takes table sources.
        this( r, jt, r.tables.getTablesource(sourceAlias), r.tables.getTablesource(targetAlias) );
    }

    /**
     *
     * @param r report
     * @param jt join type
     * @param source
     * @param target
     */
    Join(ReportContext r, int jt, TableSource source, TableSource target) throws ReportException {
        sourceColumns.setAllowDuplicates( true );
        targetColumns.setAllowDuplicates( true );
        referenceCounts = new HashMap();
        // Rejects a table source whose datasource belongs to another report engine; the same check
        // is applied to the target below.
        if (source.getDatasource().getReportEngine() != r.getEngine()) {
            throw ReportExceptionFactory.createReportException("TSFromOtherReport", new Object[]{source}, r.getEngine().getMsg()); //$NON-NLS-1$
        }
        if (target.getDatasource().getReportEngine() != r.getEngine()) {
            throw ReportExceptionFactory.createReportException("TSFromOtherReport", new Object[]{target}, r.getEngine().getMsg()); //$NON-NLS-1$
        }
        // Runs while linkTypes is still empty, so a legacy code here only sets the join type; the
        // link types of later conditions come from addCondition.
        setJoinType(jt);

        this.sourceTable = source;
        this.targetTable = target;
        this.report = r;
    }

    /**
     *
     * @return join type (fold, inner, left, right)
     */
    public int getJoinType() {
        return this.joinType;
    }

    /**
     * Sets the join type. Join types below 20 are mapped to a join type and
     * a link type for all conditions.
     * @param joinType
     */
    public void setJoinType(int joinType) {
        // Codes 3, 4, 5 and 7 to 11 are legacy codes. For example, 4 becomes join type 23 with
        // link type 1 on every condition, and 9 becomes 21 with link type 3. Any other value,
        // including 6, is stored unchanged.
        switch (joinType) {
            case 3:
                this.joinType = 21;
                this.setAllLinkTypes(1);
                break;
            case 4:
                this.joinType = 23;
                this.setAllLinkTypes(1);
                break;
            case 5:
                this.joinType = 22;
                this.setAllLinkTypes(1);
                break;
            case 7:
                this.joinType = 21;
                this.setAllLinkTypes(2);
                break;
            case 8:
                this.joinType = 21;
                this.setAllLinkTypes(4);
                break;
            case 9:
                this.joinType = 21;
                this.setAllLinkTypes(3);
                break;
            case 10:
                this.joinType = 21;
                this.setAllLinkTypes(5);
                break;
            case 11:
                this.joinType = 21;
                this.setAllLinkTypes(6);
                break;
            default:
                this.joinType = joinType;
                break;
        }
    }

    private void setAllLinkTypes( int nlt ) {
        // Overwrites the link type of every existing condition; with no conditions nothing
        // changes.
        for( int i = 0; this.linkTypes != null && i < this.linkTypes.length; i++ ) {
            this.linkTypes[i] = nlt;
        }
    }

    /**
     *
     * @return source table alias name
     */
    public String getSourceAlias() {
        return this.sourceTable.getAlias();
    }

    /**
     *
     * @return source table source
     */
    public TableSource getSourceTableSource() {
        return this.sourceTable;
    }

    /**
     *
     * @return target table alias name
     */
    public String getTargetAlias() {
        return this.targetTable.getAlias();
    }

    /**
     *
     * @return target table source
     */
    public TableSource getTargetTableSource() {
        return this.targetTable;
    }

    final void addDefaultCondition(String sourceColumn, String targetColumn) {
        // Adds a condition with link type 1.
        this.addCondition( sourceColumn, targetColumn, 1 );
    }

    /**
     * Add a new condition of link data
     * @param sourceColumn
     * @param targetColumn
     * @param linkDataType
     */
    public void addCondition(String sourceColumn, String targetColumn, int linkDataType) {
        // Column names are resolved against each table. A name that is not found gives an
        // IllegalArgumentException naming the column, before anything is changed.
        DatabaseField sourceDbField = this.sourceTable.getDatabaseField(sourceColumn);
        DatabaseField targetDbField = this.targetTable.getDatabaseField(targetColumn);
        if( sourceDbField == null )
            throw new IllegalArgumentException(new StringBuffer().append(
                    "Could not find a DatabaseField for sourceColumn \"") //$NON-NLS-1$
                .append(sourceColumn).append('"').toString());
        if( targetDbField == null )
            throw new IllegalArgumentException(new StringBuffer().append(
                    "Could not find a DatabaseField for targetColumn \"") //$NON-NLS-1$
                .append(targetColumn).append('"').toString());

        this.addCondition( sourceDbField, targetDbField, linkDataType );
    }

    /**
     * Add a new condition of link data
     * @param sourceField
     * @param targetField
     * @param linkDataType
     */
    public void addCondition(DatabaseField sourceField, DatabaseField targetField, int linkDataType) {
        for( int i = 0; i < this.sourceColumns.size(); i++ ) {
            if( this.sourceColumns.getField( i ).getShortName().equals( sourceField )
                    && this.targetColumns.getField( i ).getShortName().equals( targetField ) ) {
                return;
            }
        }

        // Appends the link type by copying into an array one element longer: with two conditions,
        // linkTypes grows from length 2 to 3 and the new entry sits at index 2.
        int[] newLinkTypes = new int[this.linkTypes.length+1];
        System.arraycopy(this.linkTypes, 0, newLinkTypes, 0, this.linkTypes.length);
        this.linkTypes = newLinkTypes;
        this.linkTypes[this.linkTypes.length - 1] = linkDataType;

        if (targetField != null ) {
            // Each non-null field is added to its list and registers this join as a holder on it.
            this.targetColumns.add( targetField );
            targetField.addReferenceHolder( this );
        }
        if (sourceField != null) {
            this.sourceColumns.add( sourceField );
            sourceField.addReferenceHolder( this );
        }
    }

    /**
     * Removes the given condition
     * @param conditionIndex
     */
    public void removeCondition(int conditionIndex) {
        // Valid indexes run from 0 to getConditionCount() minus one; any other index throws
        // ArrayIndexOutOfBoundsException with the index as its message.
        if (conditionIndex>=0 && conditionIndex<this.sourceColumns.size()) {
            DatabaseField dbTarget = this.targetColumns.getField(conditionIndex);
            DatabaseField dbSource = this.sourceColumns.getField(conditionIndex);
            // Registrations are removed before the lists are rebuilt, while the fields are still
            // reachable by index.
            dbTarget.removeReferenceHolder( this );
            dbSource.removeReferenceHolder( this );

            this.targetColumns = withoutIndex( this.targetColumns, conditionIndex );
            this.sourceColumns = withoutIndex( this.sourceColumns, conditionIndex );

            // Copies around the removed slot: for link types [1,2,3] and index 1, entry 0 is
            // copied, then entry 2 moves to position 1, giving [1,3].
            int[] newLinkTypes = new int[this.linkTypes.length - 1];
            System.arraycopy(this.linkTypes, 0, newLinkTypes, 0, conditionIndex);
            System.arraycopy(this.linkTypes, conditionIndex+1, newLinkTypes, conditionIndex, this.linkTypes.length - conditionIndex - 1);
            this.linkTypes = newLinkTypes;
        } else {
            throw new ArrayIndexOutOfBoundsException( new StringBuffer().append("").append( conditionIndex ).toString() ); //$NON-NLS-1$
        }
    }

    private static DatabaseFieldList withoutIndex( DatabaseFieldList list, int index ) {
        // Builds a fresh list with duplicates allowed, like the lists the constructor creates, and
        // leaves out only the given index.
        DatabaseFieldList result = new DatabaseFieldList( 1 );
        result.setAllowDuplicates( true );
        for( int i = 0; i < list.size(); i++ ) {
            if( i != index ) {
                result.add( list.getField( i ) );
            }
        }
        return result;
    }

    /**
     *
     * @return int Number of conditions added to this join.
     */
    public int getConditionCount() {
        // Counts conditions by the source list, which the mutating methods keep at the same length
        // as the target list and linkTypes.
        return this.sourceColumns.size();
    }

    /**
     *
     * @param idx
     * @return name of source column of given condition
     */
    public String getConditionSourceColumn(int idx) {
        return this.sourceColumns.getField(idx).getShortName();
    }
    /**
     *
     * @param idx
     * @return name of target column of given condition
     */
    public String getConditionTargetColumn(int idx) {
        return this.targetColumns.getField(idx).getShortName();
    }
    /**
     *
     * @param idx
     * @return int linkType
     */
    public int getConditionLinkType(int idx) {
        // Has no bounds check of its own; an index outside the conditions throws
        // ArrayIndexOutOfBoundsException.
        return this.linkTypes[idx];
    }

    /**
     * @return the sourceColumns
     */
    public String[] getConditionSourceColumns() {
        String[] result = new String[this.sourceColumns.size()];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = this.sourceColumns.getField(i).getShortName();
        }
        return result;
    }

    /**
     * @return the sourceFields
     */
    public DatabaseField[] getConditionSourceFields() {
        return this.sourceColumns.toArray();
    }

    /**
     * @return the targetFields
     */
    public DatabaseField[] getConditionTargetFields() {
        return this.targetColumns.toArray();
    }


    /**
     * @return the targetColumns
     */
    public String[] getConditionTargetColumns() {
        String[] result = new String[this.targetColumns.size()];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = this.targetColumns.getField(i).getShortName();
        }
        return result;
    }

    /**
     * @return the linkTypes
     */
    public int[] getConditionLinkTypes() {
        // Returns a copy, so changes made by the caller do not reach the join.
        int[] lt = new int[this.linkTypes.length];
        System.arraycopy(this.linkTypes, 0, lt, 0, this.linkTypes.length);
        return lt;
    }

    /**
     * Returns a string with all attributes necessary to reproduce the join.
     *
     * @return string for using in created xml document
     */
    public String paramString() {
        // Example: join type 21 from alias A to alias B with one condition x to y gives
        // Join[21,A,B,x->y].
        StringBuffer param = new StringBuffer();
        param.append("Join["); //$NON-NLS-1$
        param.append( this.joinType );
        param.append( ',' );
        param.append( this.sourceTable.getAlias() );
        param.append( ',' );
        param.append( this.targetTable.getAlias() );

        for( int i = 0; i < this.sourceColumns.size(); i++ ) {
            param.append( ',' );
            param.append( this.sourceColumns.getField(i).getShortName() );
            param.append( "->" ); //$NON-NLS-1$
            param.append( this.targetColumns.getField(i).getShortName() );
        }
        param.append( ']' );
        return param.toString();
    }

    /**
     * Reverses the direction of the join, swapping source and target and
     * mirroring the link types. (only for internal use)
     */
    final void reverse() {
        TableSource t = this.sourceTable;
        this.sourceTable = this.targetTable;
        this.targetTable = t;
        // Swaps the columns of each condition in place and mirrors its link type: 2 and 4 swap, 3
        // and 5 swap, and any other value, such as 1 or 6, stays the same.
        for (int i = 0; i < sourceColumns.size(); i++) {
            DatabaseField s2 = sourceColumns.getField(i);
            sourceColumns.setField(targetColumns.getField(i), i);
            targetColumns.setField(s2,i);
            switch (linkTypes[i]) {
                case 2:
                    linkTypes[i] = 4;
                    break;
                case 4:
                    linkTypes[i] = 2;
                    break;
                case 3:
                    linkTypes[i] = 5;
                    break;
                case 5:
                    linkTypes[i] = 3;
                    break;
            }
        }
        // Join types 22 and 23 swap with each other; 21, 24 and any other value stay as they are.
        switch (joinType) {
            case 21:
            case 24:
                return;
            case 22:
                this.joinType = 23;
                break;
            case 23:
                this.joinType = 22;
                return;
        }
    }

    public final void addReferencedObject( ReferenceTarget referenceObject ) {
        ReferenceCount count = (ReferenceCount)this.referenceCounts.get( referenceObject );
        // The first add stores a count of 1; each later add of the same target increments that
        // count.
        if( count == null ) {
            this.referenceCounts.put( referenceObject, new ReferenceCount( 1 ) );
        } else {
            count.increment();
        }
    }

    public final void removeReferencedObject( ReferenceTarget referenceObject ) {
        ReferenceCount count = (ReferenceCount)this.referenceCounts.get( referenceObject );
        if( count != null ) {
            if( count.decrement() == 0 ) {
                this.referenceCounts.remove( referenceObject );
            }
        }
    }

    public final int getRealReferencedObjectCount() {
        Object[] objects = this.getReferencedObjects();
        int nr = 0;
        for( int i = 0; i < objects.length; i++ ) {
            ReferenceCount count = (ReferenceCount)this.referenceCounts.get( objects[i] );
            // Sum of all counts, whereas getReferencedObjectCount returns the number of distinct
            // targets.
            nr += count.getValue();
        }
        return nr;
    }

    public final int getReferencedObjectCount() {
        return this.referenceCounts.size();
    }

    public final Object[] getReferencedObjects() {
        return this.referenceCounts.keySet().toArray();
    }


    public final void setReferences() {
        // Without a report or an engine, nothing is registered.
        if( this.report == null || this.report.getEngine() == null ) {
            return;
        }

        // Registers once per condition column, so a column used in two conditions is registered
        // twice.
        for( int i = 0; i < this.targetColumns.size(); i++ ) {
            DatabaseField dbTarget = this.targetColumns.getField(i);
            dbTarget.addReferenceHolder( this );
        }
        for( int i = 0; i < this.sourceColumns.size(); i++ ) {
            DatabaseField dbSource = this.sourceColumns.getField(i);
            dbSource.addReferenceHolder( this );
        }
    }

    public final void resetReferences() {
        Object[] objects = this.getReferencedObjects();
        for( int i = 0; i < objects.length; i++ ) {
            // Repeats until the key leaves referenceCounts; the loop has no other exit, so it
            // relies on each removeReferenceHolder call lowering this holder's count for that
            // target.
            while( this.referenceCounts.get( objects[i] ) != null ) {
                ((ReferenceTarget)objects[i]).removeReferenceHolder( this );
            }
        }
    }
}
