package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.FieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Represents a Join in a Report.
 */
@PublicApi
public class Join implements ReferenceHolder, NodeParser, Serializable {

    private TableSource sourceTableSource = null;
    private TableSource targetTableSource = null;
    private FieldList sourceColumns = new FieldList( 1 );
    private FieldList targetColumns = new FieldList( 1 );
    private int[] linkTypes = new int[0];
    /**
     * This value is one of the post-mapping join types; swapJoin leaves it unchanged.
     */
    private int joinType = 21;
    private AbstractReportEngine renderer = null;
    private ReferenceSet referencedObjects = new ReferenceSet( this );

    /**
     * Constructor with all data fields except at least one condition.
     *
     * @param ar the parent report.
     * @param joinType the join type.
     * @param sourceAlias alias of the Tablesource that carries the foreign key.
     * @param targetAlias alias of the Tablesource that is referenced via foreign key.
     * @throws ReportException thrown when the source or target belongs to another report.
     */
    Join( AbstractReportEngine ar, int joinType, String sourceAlias, String targetAlias ) throws ReportException
    {
        this( ar, joinType, ar.getDatabaseTables().getTablesource( sourceAlias ), ar.getDatabaseTables().getTablesource( targetAlias ) );
    }

    /**
     * Constructor with all data fields except at least one condition.
     *
     * @param ar the parent report.
     * @param joinType the join type.
     * @param sourceTableSource the TableSource that carries the foreign key.
     * @param targetTableSource the TableSource that is referenced via foreign key.
     * @throws ReportException thrown when the source or target belongs to another report.
     */
    Join(final AbstractReportEngine ar, final int joinType, final TableSource sourceTableSource, final TableSource targetTableSource) throws ReportException {
        // Duplicates are allowed because one column may take part in several conditions, for
        // example one source column linked to two target columns. Only the exact source/target
        // pair is deduplicated, in addCondition.
        sourceColumns.setAllowDuplicates( true );
        targetColumns.setAllowDuplicates( true );
        // Both checks run before any field is assigned, so a rejected join never holds a table
        // source from another report.
        if (sourceTableSource.getDatasource().getEngine() != ar.getEngine()) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.TSFromOtherReport, sourceTableSource);
        }
        if (targetTableSource.getDatasource().getEngine() != ar.getEngine()) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.TSFromOtherReport, targetTableSource);
        }
        setJoinType( joinType );
        this.sourceTableSource = sourceTableSource;
        this.targetTableSource = targetTableSource;
        renderer = ar;
    }

    public int getJoinType() {
        return joinType;
    }

    /**
     * Legacy values 3, 4, 5 and 7 to 11 are split into a join type and a link type for every
     * existing condition. When called from the constructor, no conditions exist yet, so only the
     * join type takes effect. Any other value is stored unchanged, without validation.
     */
    public void setJoinType( int type ) {
        // legacy join type values are mapped to a join type and a link type
        switch(type) {
            case 3: //see DatabaseTables
                type = 21;
                setAllLinkTypes( 1 );
            break;
            case 4: //see DatabaseTables
                type = 23;
                setAllLinkTypes( 1 );
            break;
            case 5: //see DatabaseTables
                type = 22;
                setAllLinkTypes( 1 );
            break;
            case 7: //see DatabaseTables
                type = 21;
                setAllLinkTypes( 2 );
            break;
            case 8: //see DatabaseTables
                type = 21;
                setAllLinkTypes( 4 );
            break;
            case 9: //see DatabaseTables
                type = 21;
                setAllLinkTypes( 3 );
            break;
            case 10: //see DatabaseTables
                type = 21;
                setAllLinkTypes( 5 );
            break;
            case 11: //see DatabaseTables
                type = 21;
                setAllLinkTypes( 6 );
            break;
            default:
        }
        joinType = type;
    }

    private void setAllLinkTypes( int linkTypeValue ) {
        // An empty array is a no-op; this only overwrites conditions that already exist.
        for (int i = 0; linkTypes != null && i< linkTypes.length;  i++) {
            linkTypes[i] = linkTypeValue;
        }
    }

    public String getSourceAlias() {
        return sourceTableSource.getAlias();
    }

    public TableSource getSourceTableSource() {
        return sourceTableSource;
    }

    public String getTargetAlias() {
        return targetTableSource.getAlias();
    }

    public TableSource getTargetTableSource() {
        return targetTableSource;
    }

    public void addCondition( String sourceColumn, String targetColumn, int linkType )
    {
        // Names are resolved against the join's own table sources. A name that is missing there
        // fails here, before any condition is added.
        DatabaseField sourceField = sourceTableSource.getDatabaseField( sourceColumn );
        DatabaseField targetField = targetTableSource.getDatabaseField( targetColumn );
        if( sourceField == null )
        {
            throw new IllegalArgumentException( "Could not find a DatabaseField for sourceColumn \""+sourceColumn+"\"" );
        }
        if( targetField == null )
        {
            throw new IllegalArgumentException( "Could not find a DatabaseField for targetColumn \""+targetColumn+"\"" );
        }
        addCondition( sourceField, targetField, linkType );
    }

    public void addCondition( DatabaseField sourceColumn, DatabaseField targetColumn, int linkType )
    {
        // sourceColumns, targetColumns and linkTypes are parallel: index i in each describes
        // condition i. A pair with the same short names as an existing one is ignored, and the new
        // link type is then dropped.
        for( int i = 0; i < sourceColumns.size(); i++ )
        {
            if( sourceColumn != null && targetColumn != null
                            && sourceColumns.get( i ).getShortName().equals( sourceColumn.getShortName() )
                            && targetColumns.get( i ).getShortName().equals( targetColumn.getShortName() ) )
            {
                return; // link exists
            }
        }
        // The array grows by exactly one per added condition, so its length matches the condition
        // count.
        int[] newLinkTypes = new int[linkTypes.length + 1];
        System.arraycopy( linkTypes, 0, newLinkTypes, 0, linkTypes.length );
        linkTypes = newLinkTypes;
        linkTypes[linkTypes.length-1] = linkType;
        if ( targetColumn != null )
        {
            targetColumns.add(targetColumn);
            targetColumn.addReferenceHolder(this);
        }
        if ( sourceColumn != null )
        {
            sourceColumns.add(sourceColumn);
            sourceColumn.addReferenceHolder(this);
        }
    }

    public void removeCondition( int index )
    {
        // This check runs before any list is touched, so an invalid index leaves the condition
        // unchanged.
        if( index < 0 || index >= sourceColumns.size() )
        {
            throw new ArrayIndexOutOfBoundsException( "" + index );
        }
        DatabaseField targetField = targetColumns.get( index );
        DatabaseField sourceField = sourceColumns.get( index );
        targetField.removeReferenceHolder(this);
        sourceField.removeReferenceHolder(this);
        targetColumns.removeAt( index );
        sourceColumns.removeAt( index );
        // Example: with link types [a,b,c] and index 1, the first copy keeps [a] and the second
        // moves c to position 1, giving [a,c].
        int[] newLinkTypes = new int[linkTypes.length-1];
        System.arraycopy( linkTypes, 0, newLinkTypes, 0, index );
        System.arraycopy( linkTypes, index+1, newLinkTypes, index, linkTypes.length-index-1 );
        linkTypes = newLinkTypes;
    }

    public int getConditionCount() {
        return sourceColumns.size();
    }

    public String getConditionSourceColumn( int index ) {
        return sourceColumns.get( index ).getShortName();
    }

    public String getConditionTargetColumn( int index ) {
        return targetColumns.get( index ).getShortName();
    }

    public int getConditionLinkType( int index )
    {
        return linkTypes[index];
    }

    public String[] getConditionSourceColumns() {
        String[] result = new String[ sourceColumns.size() ];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = sourceColumns.get( i ).getShortName();
        }
        return result;
    }

    public DatabaseField[] getConditionSourceFields() {
        return sourceColumns.toArray();
    }

    public DatabaseField[] getConditionTargetFields() {
        return targetColumns.toArray();
    }

    public String[] getConditionTargetColumns() {
        String[] result = new String[ targetColumns.size() ];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = targetColumns.get( i ).getShortName();
        }
        return result;
    }

    public int[] getConditionLinkTypes() {
        // A copy is returned, so callers cannot change the stored link types.
        int[] result = new int[ linkTypes.length ];
        System.arraycopy( linkTypes, 0, result, 0, linkTypes.length );
        return result;
    }

    /**
     * Returns a description of this join.
     *
     * @return a {@code Join} description.
     */
    public String paramString()
    {
        // Example output: "Join[21,A,B,id->ref_id]" for one condition between aliases A and B.
        StringBuilder sb = new StringBuilder();
        sb.append( "Join[" );
        sb.append( joinType );
        sb.append( ',' );
        sb.append( sourceTableSource.getAlias() );
        sb.append( ',' );
        sb.append( targetTableSource.getAlias() );
        for( int i=0; i<sourceColumns.size(); i++ )
        {
            sb.append( ',' );
            sb.append( sourceColumns.get( i ).getShortName() );
            sb.append( "->" );
            sb.append( targetColumns.get( i ).getShortName() );
        }
        sb.append( ']' );
        return sb.toString();
    }

    public void swapJoin() {

        //swap join source and target
        TableSource sourceTableSourceBackup = sourceTableSource;
        sourceTableSource = targetTableSource;
        targetTableSource = sourceTableSourceBackup;

        //swap conditions and invert the direction of the link types
        for( int i=0; i<sourceColumns.size(); i++ )
        {
            DatabaseField sourceField = sourceColumns.get( i );
            sourceColumns.set( targetColumns.get( i ), i);
            targetColumns.set( sourceField, i);
            // Link types 2/4 and 3/5 are mirror pairs and are exchanged. All other values stay the
            // same, so calling swapJoin twice restores the original state.
            switch(linkTypes[i])
            {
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
                    break;
            }
        }

        //swap join left/right
        switch(joinType) {
            case 22:
                joinType = 23;
                break;
            case 23:
                joinType = 22;
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether this parser parses DOM nodes.
     *
     * @return always false
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * This parses a XML Node object instance into the NodeParser.
     *
     * @param node the XML DOM Node to parse
     * @param parserMap parser state Map
     *
     * @throws FatalParserException if parsing fails
     *
     */
    @Override
    public void parseDOM(Node node, Map<String,Object> parserMap) throws FatalParserException
    {
    }

    private enum LinkTag
    {
        Link;
    }

    /**
     * This parses a XML tag into the NodeParser.
     *
     * @param parentTag the parent tag
     * @param tagName the XMLTag name
     * @param parseAttributes the current attributes
     * @param parserMap parser state Map
     *
     * @return the new current NodeParser
     *
     * @throws FatalParserException if parsing fails
     *
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, String tagName, Attributes parseAttributes, Map<String,Object> parserMap) throws FatalParserException {
        // valueOf throws IllegalArgumentException for any tag name other than "Link". Returning
        // null means no child parser takes over nested elements.
        if( LinkTag.valueOf( tagName ) == LinkTag.Link ) {
            // Conditions are resolved by column name through the table sources, so both table
            // sources must already hold these fields.
            addCondition( parseAttributes.getValue( "from" ), parseAttributes.getValue( "to" ), DatabaseTables.parseLinkType(parseAttributes.getValue( "type" )));
        }
        return null;
    }

    /**
     * End parsing a elment.
     *
     * @param parentTag the parent tag
     * @param tagName the XMLTag name
     * @param parserMap parser state Map
     *
     * @throws FatalParserException if parsing fails
     *
     */
    @Override
    public void parseEndElement( XMLTag parentTag, String tagName, Map<String,Object> parserMap) throws FatalParserException
    {
    }

    /**
     * Parse the element text value
     *
     * @param text the text
     * @param parserMap parser state Map
     *
     */
    @Override
    public void parseText( String text, Map<String,Object> parserMap ) {
    }
    /**
     * Add a object reference
     *
     * @param ref referenced object
     */
    @Override
    public final void addReferencedObject( final ReferencedObject ref )
    {
        referencedObjects.addReferencedObject( ref );
    }

    /**
     * Remove a object reference
     *
     * @param ref referenced object
     */
    @Override
    public final void removeReferencedObject( final ReferencedObject ref )
    {
        referencedObjects.removeReferencedObject( ref );
    }

    /**
     * Get the count of the real referenced objects
     *
     * @return the count of the real referenced objects
     */
    @Override
    public final int getRealReferencedObjectCount()
    {
        return referencedObjects.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount()
    {
        // This returns the same value as getRealReferencedObjectCount.
        return referencedObjects.getRealReferencedObjectCount();
    }

    /**
     * Get referenced object
     *
     * @return referenced objects
     */
    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return referencedObjects.getReferencedObjects();
    }

    /**
     * set references
     */
    @Override
    public final void setReferences()
    {
        // Registration is skipped while the join has no renderer or engine. Otherwise the join is
        // registered as a holder with every condition field.
        if ( renderer != null && renderer.getEngine() != null )
        {
            for( int i = 0; i < targetColumns.size(); i++ )
            {
                targetColumns.get( i ).addReferenceHolder( this );
            }
            for( int i = 0; i < sourceColumns.size(); i++ )
            {
                sourceColumns.get( i ).addReferenceHolder( this );
            }
        }
    }

    /**
     * Reset all references
     */
    @Override
    public final void resetReferences()
    {
        referencedObjects.resetReferences();
    }

}
