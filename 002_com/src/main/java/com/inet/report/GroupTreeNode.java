package com.inet.report;

import com.inet.report.util.MemoryStream;

/**
 * One entry of the group tree: display name, drill-down link, level, position and the start and
 * end row and value range that writeTo serializes.
 */
public class GroupTreeNode {

    /**
     * the text of the group
     */
    private String name;

    /**
     * the drill down link of the node
     */
    private String link;

    /**
     * the grouplevel of the node
     */
    private byte level;

    /**
     * offset for the level
     */
    private byte levelOffset;

    private int spanCount;

    /**
     * the position of the node
     */
    private int position;

    private ReportContext owner;

    int startIndex;
    int endIndex;
    int startValue;
    int endValue;

    private int rowNumber = -1;

    private boolean nameLoaded = false;

    /**
     * Creates a new instance of GroupTreeNode with a given name. Used for errorhandling.
     *
     * @param owner the owner of the element
     * @param text  the name
     */
    GroupTreeNode( ReportContext owner, String text ) {
        startIndex = endIndex = startValue = endValue = -1;
        this.position = -1;
        this.name = "";
        this.rowNumber = -1;
        this.name = text;
        this.link = "";
        this.owner = owner;
    }

    /**
     * Creates a new instance of GroupTreeNode
     *
     * @param owner                the owner of the element
     * @param level                the level of the grouptreenode
     * @param groupNumber          the groupnumber
     * @param nextGroupHeaderName  the nextgroupheadername
     * @param loadNameFromDatabase if the name should be created from the group value
     * @param groupValue           the value of the group
     */
    GroupTreeNode( ReportContext owner, int level, int groupNumber, StringBuffer nextGroupHeaderName, boolean loadNameFromDatabase, Object groupValue ) {
        this.owner = owner;
        startIndex = endIndex = startValue = endValue = -1;
        this.position = -1;
        String groupName;
        // If the name is not loaded here, it stays null until loadName sets it.
        if( loadNameFromDatabase ) {
            groupName = owner.getFormulaEvaluator().getFormulaTree().formatValue( groupValue, true );
            this.name = groupName == null ? "" : String.valueOf( groupName );
            nameLoaded = true;
        }
        setLevel( (byte)level );

        // the first group of a drill down engine has no link
        if (level == 1 && owner.getEngine().isDrillDownEngine()) {
          link = "";
        } else {
          // The group number is shifted by the owner's offset. Group 2 with offset 10 gives
          // "&group=12".
          link = "&sf=" + ReportKeyFactory.encode( String.valueOf( nextGroupHeaderName + owner.groupNameSuffix ) );
          link += "&group=" + ( groupNumber + owner.groupNumberOffset );
        }
    }

    /**
     * Loads the group name if it was not loaded yet, <code>force</code> means that
     * the group name should always be refreshed.
     *
     * @param force boolean
     */
    public void loadName( boolean force ) {
        // Levels start at 1 and group indexes at 0, so level 1 reads group 0.
        Group group = owner.getGroup( getLevel() - 1 );
        if( !nameLoaded || force ) {
            try {
                // the result for the group is cached in the group
                boolean needDataAccess;
                // The decision is computed once per group and cached in groupNameFromData. A
                // forced load skips the cache without updating it.
                if( force ) {
                    needDataAccess = true;
                } else if( group.groupNameFromData == null ) {
                    // The non-short-circuit & always evaluates both operands. Data access is
                    // needed only when the name formula holds no summary field and either the sort
                    // is not 4 or the customize field is 0.
                    needDataAccess = !DataTypes.containsFieldOfType( group.getGroupNameFormula(), SummaryField.class, true )
                            & ( group.getSort() != 4 || group.getCustomizeGroupNameField() == 0 );
                    group.groupNameFromData = needDataAccess;
                } else {
                    needDataAccess = group.groupNameFromData;
                }
                if( needDataAccess ) {
                    Object value = owner.getActiveDataSource().getFieldValue( true, group.getGroupNameField() );

                    String groupName = owner.getFormulaEvaluator().getFormulaTree().formatValue( value, true );
                    this.name = groupName == null ? "" : String.valueOf( groupName );
                    nameLoaded = true;
                }
            } catch( Throwable t ) {
                BaseUtils.error( "problem in retrieving group value for tree node." );
                BaseUtils.printStackTrace( t );
                name = "";
            }
        }
    }

    /**
     * Sets the position of the node.
     *
     * @param position the position of the node
     */
    void update( int position ) {
        // Adds the owner's offset. Index 3 with offset 100 gives position 103.
        this.position = position + owner.positionOffset;
    }

    protected int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber( int rowNumber ) {
        this.rowNumber = rowNumber;
    }

    void setLevelOffset( int levelOffset ) {
        // The cast keeps only the low 8 bits, so values outside -128..127 wrap.
        this.levelOffset = (byte)levelOffset;
    }

    void writeTo( MemoryStream ms ) {
        // The record length is inserted at startPosition once all fields are written, so it covers
        // exactly this node's fields.
        ms.writeUTF8Int( 91 );
        int startPosition = ms.size();

        int level = getLevel();
        // Only the written level includes the offset. getLevel() still returns the raw level.
        ms.writeUTF8Int( level + levelOffset );
        ms.writeUTF8Int( getType() );
        ms.writeUTF8Int( position );
        ms.writeStringJava2( link );
        ms.writeStringJava2( name );
        ms.writeUTF8Int( startIndex );
        ms.writeUTF8Int( endIndex );
        ms.writeUTF8Int( startValue );
        ms.writeUTF8Int( endValue );

        ms.insertUTF8Int( startPosition, ms.size() - startPosition );
    }

    /**
     * Returns the text of the group.
     *
     * @return the text of the group
     */
    public String getName() {
        return name;
    }

    void setSpanCount( int level ) {
        this.spanCount = level;
    }

    /**
     * @param level The level to set.
     */
    void setLevel( byte level ) {
        this.level = level;
    }

    /**
     * @return Returns the level.
     */
    public byte getLevel() {
        return level;
    }

    public byte getLevelOffset() {
        return levelOffset;
    }

    /**
     * Returns the type of the grouptreenode: 3 if the level is positive and start and end are equal, otherwise 2.
     *
     * @return the type of the grouptreenode
     */
    public int getType() {
        // After startNode, endIndex is -1, so a node can be type 3 only once finishNode sets the
        // same value and row as the start. The error node has level 0 and is always type 2.
        return ( level > 0 && startValue == endValue && startIndex == endIndex ) ?
                        3 :
                        2;
    }

    /**
     * @return Returns the link.
     */
    public String getLink() {
        return link;
    }

    /**
     * Gets the position.
     *
     * @return The position.
     */
    public int getPosition() {
        return position;
    }

}
