/*
 * Holds one group instance for the group tree: its display value, level, type, group number,
 * drill-down URL parameters and the page range it covers. Both constructors set every position to
 * -1 and the state to INVALID, and the field groupNumber gets its final value only when
 * GroupTree.set calls update with the node's index. updateGroupValue reads the group name field
 * from the report's current data cursor row, so it has to run while the cursor is on a row of that
 * group; it also fixes the type on its first call. write serializes the fields as one
 * length-prefixed token 91 record.
 */
package com.inet.report;

import com.inet.report.util.BinaryWriter;

/**
 * GroupTreeNode, an element of the GroupTree
 */
public class GroupTreeNode
{
    static final Object INVALID_STATE = "INVALID";

    static final Object STARTED_STATE = "STARTED";

    static final Object FINISHED_STATE = "FINISHED";

    /**
     * Type values: updateGroupValue picks TYPE_MAGNIFIER when neither group header nor footer is
     * visible, and GroupTree.compact leaves such nodes and their children out unless suppressed
     * nodes are shown.
     */
    static final byte TYPE_STANDART = 2;

    static final byte TYPE_MAGNIFIER = 3;

    private ReportRenderer context;

    private String groupValue;

    private int yToCurrentPage;

    private int rowNumber;

    private byte level;

    private byte levelOffset;

    /**
     * -1 means not yet decided; only the second constructor leaves it at -1, and updateGroupValue
     * then sets it once.
     */
    byte type;

    private int groupNumber;

    String urlParams;

    // Start and end of the group: position within the page and page.

    int fromPosition;

    int toPosition;

    int fromPage;

    int toPage;

    Object state;

    private boolean valueLoaded;

    /**
     * Builds a fixed-text node with type 0, group number 0 and empty URL parameters;
     * GroupTree.createErrorTree uses it with a null context for its single "Error" node.
     */
    GroupTreeNode( ReportRenderer context, String groupValue )
    {
        this.rowNumber = -1;
        this.type = -1;
        this.fromPosition = -1;
        this.toPosition = -1;
        this.fromPage = -1;
        this.toPage = -1;
        this.state = INVALID_STATE;
        this.valueLoaded = false;
        this.level = 0;
        this.levelOffset = 0;
        this.groupValue = "";
        this.groupNumber = 0;
        this.groupValue = groupValue;
        this.urlParams = "";
        this.type = 0;
        this.context = context;
    }

    GroupTreeNode( ReportRenderer context, int level, int groupNumber, Group g, StringBuffer filter,
            boolean isMainNode, Object groupValue )
    {
        this.rowNumber = -1;
        this.type = -1;
        // Stays -1 until update assigns the index-based number; the groupNumber parameter is used
        // only in urlParams below.
        this.groupNumber = -1;
        this.fromPosition = -1;
        this.toPosition = -1;
        this.fromPage = -1;
        this.toPage = -1;
        this.state = INVALID_STATE;
        this.valueLoaded = false;
        this.context = context;
        if( isMainNode )
        {
            // A main node takes its value straight from the argument and is marked loaded, so
            // updateGroupValue reloads it only when forced.
            Object value = context.formatValue( groupValue );
            this.groupValue = value == null ? "" : String.valueOf( value );
            valueLoaded = true;
        }
        setLevel( (byte)level );
        // Example: groupNumber 2 with drillLevel 1 gives "&group=3"; the filter plus
        // context.filterSuffix is encoded into sf.
        urlParams = "&sf=" + ReportKeyFactory.encode( String.valueOf( filter + context.filterSuffix ) )
            + "&group=" + String.valueOf( groupNumber + context.drillLevel );
    }

    public void updateGroupValue( boolean force )
    {
        // Levels are one-based against the group index: a node at level 1 reads group 0.
        Group g = context.getGroup( getLevel() - 1 );
        if( !valueLoaded || force )
        {
            try
            {
                boolean isBinaryGroup = false;
                // Forcing always reads the field from the cursor and skips both the formula check
                // and the cached flag.
                if( force )
                {
                    isBinaryGroup = true;
                }
                else if( g.flag == null )
                {
                    // no group value if the group name formula contains a summary field
                    isBinaryGroup = !EngineUtils.containsFieldType( g.getGroupNameFormula(), SummaryField.class, true );
                    // A group whose getSort() is 4 qualifies only when
                    // getCustomizeGroupNameField() is 0.
                    isBinaryGroup &= g.getSort() != 4 || g.getCustomizeGroupNameField() == 0;
                    // Cached on the Group, so later nodes of the same group skip the formula scan.
                    g.flag = isBinaryGroup;
                }
                else
                {
                    isBinaryGroup = g.flag.booleanValue();
                }
                if( isBinaryGroup )
                {
                    Object value = context.formatValue( context.getDataCursor().getFieldValue( true, g.getGroupNameField() ) );
                    groupValue = value == null ? "" : String.valueOf( value );
                    valueLoaded = true;
                }
            }
            catch( Throwable exp )
            {
                // On failure the value becomes empty but valueLoaded stays as it was, so a later
                // call tries again.
                BaseUtils.error( "problem in retrieving group value for tree node." );
                BaseUtils.printStackTrace( exp );
                groupValue = "";
            }
        }
        if( type == -1 )
        {
            // Computed only once, on the first call while type is still -1.
            type = !context.isVisible( g.getHeader() ) && !context.isVisible( g.getFooter() ) ? TYPE_MAGNIFIER : TYPE_STANDART;
        }
    }

    void update( int index )
    {
        // Example: index 5 with drillInstance 2 gives group number 7.
        groupNumber = index + context.drillInstance;
    }

    protected int getRowNumber()
    {
        return rowNumber;
    }

    public void setRowNumber( int number )
    {
        rowNumber = number;
    }

    void setLevelOffset( int offset )
    {
        this.levelOffset = (byte)offset;
    }

    void write( BinaryWriter out )
    {
        out.writeInt( 91 );
        // Position where insertLength later puts the byte count of all fields written after this
        // point.
        final int counterPos = out.size();
        // The written level includes the offset, so the viewer sees the shifted depth while
        // getLevel stays unshifted.
        out.writeInt( getLevel() + levelOffset );
        out.writeInt( type );
        out.writeInt( groupNumber );
        out.writeString( urlParams );
        out.writeString( groupValue );
        out.writeInt( fromPosition );
        out.writeInt( toPosition );
        out.writeInt( fromPage );
        out.writeInt( toPage );
        out.insertLength( counterPos, out.size() - counterPos );
    }

    public String paramString()
    {
        StringBuffer sb = new StringBuffer( 200 );
        sb.append( state ).append( ' ' );
        sb.append( "GroupNumber: " ).append( groupNumber ).append( ' ' );
        sb.append( "Level: " ).append( getLevel() ).append( ' ' );
        sb.append( "From: " ).append( fromPage ).append( '/' ).append( fromPosition ).append( ' ' );
        sb.append( "yToCurrentPage: " ).append( yToCurrentPage ).append( ' ' );
        sb.append( "To: " ).append( toPage ).append( '/' ).append( toPosition ).append( ' ' );
        sb.append( "Type: " ).append( type ).append( ' ' );
        sb.append( urlParams );
        return sb.toString();
    }

    /**
     * Returns group value for this element
     * @return groupValue value;
     */
    public Object getValue()
    {
        return groupValue;
    }

    void setYToCurrentPage( int yToCurrentPage )
    {
        this.yToCurrentPage = yToCurrentPage;
    }

    void setLevel( byte level )
    {
        this.level = level;
    }

    byte getLevel()
    {
        return level;
    }

    byte getLevelOffset()
    {
        return levelOffset;
    }
}
