/*
 * Holds one group-tree node with its display name, link query string, level, group number, page
 * offset and bounds, and writes it as a length-prefixed binary record. The name either comes from
 * a field value in the constructor or is read later by loadGroupValue from the engine's current
 * field value for the node's group. loadGroupValue also chooses the section type from whether that
 * group's header or footer is suppressed. Group numbers are offset by the engine's instance id,
 * and describe gives a one-line text for logs.
 */
package com.inet.report;

import com.inet.report.util.ByteWriter;

/**
 * A node of the group tree with its level, group number and position in the rendered output.
 */
final public class SortColumn
{
    private final ReportContext engine;

    /**
     * Set once groupName has come from a field value; loadGroupValue then stops reading the value
     * again.
     */
    private boolean valueLoaded = false;

    String groupName;

    int yToCurrentPage;

    /**
     * -1 until setPageOffset is called.
     */
    private int pageOffset = -1;

    /**
     * loadGroupValue indexes engine.groups with level - 1, so calling it needs a level of 1 or
     * more.
     */
    final byte level;

    byte indent;

    /**
     * -1 means not yet chosen; loadGroupValue sets it only while it is still -1.
     */
    byte sectionType = -1;

    int groupNumber = -1;

    /*
     * the link parameters of this node
     */
    String queryParams;

    int fromY = -1;

    int toY = -1;

    int fromX = -1;

    int toX = -1;

    /**
     * Each state is its own String object made with new String, so it differs by identity from any
     * equal literal; describe prints its text.
     */
    static final Object invalidState = new String( "INVALID" );

    static final Object startedState = new String( "STARTED" );

    static final Object finishedState = new String( "FINISHED" );

    Object state = invalidState;


    /**
     * Node with level 0, group number 0, section type 0, empty query params and the given name,
     * which replaces the "" set just before.
     */
    SortColumn( ReportContext engine, String value )
    {
        level = 0;
        indent = 0;
        groupName = "";

        groupNumber = 0;

        this.groupName = value;
        this.queryParams = "";
        this.sectionType = 0;

        this.engine = engine;
    }


    /**
     * groupName is set here only when fromFieldValue is true, and otherwise waits for
     * loadGroupValue. The query string holds a key made from subs plus engine.label, and type plus
     * engine.groupLevel: type 1 with groupLevel 2 gives "&group=3".
     */
    SortColumn( ReportContext engine, int level, int type, StringBuffer subs, boolean fromFieldValue,
            Object value )
    {

        this.engine = engine;
        if( fromFieldValue )
        {
            value = ReportContext.formatValue( value );
            this.groupName = value == null ? "" : String.valueOf( value );
            this.valueLoaded = true;
        }
        this.level = (byte)level;

        queryParams = "&sf="
                                                   + ReportKeyFactory.createKey( String.valueOf( subs + engine.label ) )
                                                   + "&group=" + String.valueOf( type + engine.groupLevel );
    }


    /**
     * Unless forEachRecord is true, whether the name may be read is computed once per group and
     * cached in group.cachedFlag. It is false when the name formula contains a SummaryField, or
     * when sort is 4 and a customize-group-name field is set. If reading fails, groupName becomes
     * "" but valueLoaded stays false, so a later call tries again.
     */
    public void loadGroupValue( boolean forEachRecord )
    {
        Group group = engine.groups[level - 1];
        if( !valueLoaded )
        {
            try
            {
                boolean isValid;
                if( forEachRecord )
                {
                    isValid = true;
                }
                else if( group.cachedFlag == null )
                {
                    isValid = !ReportLogger.containsFieldType(
                            group.getGroupNameFormula(), SummaryField.class, true );
                    if( group.getSort() == 4
                            && group.getCustomizeGroupNameField() != 0 )
                    {
                        isValid = false;
                    }
                    group.cachedFlag = new Boolean( isValid );
                }
                else
                {
                    isValid = group.cachedFlag.booleanValue();
                }
                if( isValid )
                {
                    Object value = engine.getFieldValue( true, group.getGroupNameField() );
                    value = ReportContext.formatValue( value );
                    groupName = value == null ? "" : String.valueOf( value );
                    this.valueLoaded = true;
                }
            }
            catch( Throwable t )
            {
                ReportLogger.logWarning( "problem in retrieving group value for tree node." );
                ReportLogger.printStackTrace( t );
                this.groupName = "";
            }
        }
        // Chosen once: 2 if the header or the footer is suppressed, otherwise 3.
        if( this.sectionType == -1 )
        {
            if( ReportContext.isAreaSuppressed( group.getHeader() )
                    || ReportContext.isAreaSuppressed( group.getFooter() ) )
            {
                sectionType = 2;
            }
            else
            {
                sectionType = 3;
            }
        }
    }


    final void setGroupNumber( int groupNr )
    {
        // groupNr 5 with instanceId 100 stores 105.
        groupNumber = groupNr + engine.instanceId;
    }


    /**
     * Returns the page offset of this node.
     * @return the page offset, -1 if not set
     */
    protected final int getPageOffset()
    {
        return pageOffset;
    }


    public final void setPageOffset( int offset )
    {
        pageOffset = offset;
    }


    public final void setIndent( int indent )
    {
        this.indent = (byte)indent;
    }


    final void writeTo( ByteWriter writer )
    {
        // The record starts with the marker 0x5b. pos is the position right after it, where a length
        // placeholder goes; the last step stores there the byte count written after it. The field
        // order below is the record layout.
        writer.writeInt( 0x5b );
        int pos = writer.size();
        writer.writeInt( 0 );
        writer.writeInt( level + indent );
        writer.writeInt( sectionType );
        writer.writeInt( groupNumber );
        writer.writeString( queryParams );
        writer.writeString( groupName );
        writer.writeInt( fromY );
        writer.writeInt( toY );
        writer.writeInt( fromX );
        writer.writeInt( toX );

        // The stored length counts the bytes after the 4-byte placeholder: if pos is 4 and the
        // record ends at size 60, 52 is written at pos.
        writer.writeIntAt( writer.size() - pos - 4, pos );
    }


    public final String describe()
    {
        StringBuffer sb = new StringBuffer( 200 );
        // The state text comes first, and the query params go last with no label.
        sb.append( state ).append( ' ' );
        sb.append( "GroupNumber: " ).append( groupNumber ).append( ' ' );
        sb.append( "Level: " ).append( level ).append( ' ' );
        sb.append( "From: " ).append( fromX ).append( '/' ).append( fromY ).append( ' ' );
        sb.append( "yToCurrentPage: " ).append( yToCurrentPage ).append( ' ' );
        sb.append( "To: " ).append( toX ).append( '/' ).append( toY ).append( ' ' );
        sb.append( queryParams );
        return sb.toString();
    }
}
