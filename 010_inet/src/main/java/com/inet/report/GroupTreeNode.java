package com.inet.report;

import com.inet.lib.util.EncodingFunctions;

/**
 * Node for group tree
 */
public class GroupTreeNode
{
    /**
     * The report context
     */
    private ReportContext renderer;
    
    /**
     * Value of the group
     */
    private String name;
    
    private int position;

    private int rowNumber = -1;

    /**
     * Level of branch
     */
    private byte level;
    
    /**
     * The kind of the GroupTreeNode.
     */
    private byte kind;
    
    /**
     * Id of node
     */
    private int id = -1;
    
    /**
     * URL of group
     */
    private String url;
    
    /**
     * Start row of group
     */
    int startIndex = -1;
    
    /**
     * end row of group
     */
    int endIndex = -1;
    
    /**
     * start row of group
     */
    int groupStart = -1;
    
    /**
     * End row of the group
     */
    int groupEnd = -1;
    
    /**
     * Flag that indicates whether the name was loaded on this node or not
     */
    private boolean nameLoaded = false;
    
    /**
     * @param renderer The {@link ReportContext}
     * @param name Node name
     */
    GroupTreeNode( ReportContext renderer, String name )
    {
        this.name = name;
        this.url = "";
        this.renderer = renderer;
    }
    
    /**
     * Create GroupTreeNode with given values
     * @param renderer the report context
     * @param groupLevel GroupLevel of GroupTreeNode
     * @param groupIdentifier identifies the node in the URL of the node
     * @param selectionFormula selectionFormula for url of node
     * @param loadGroupName whether the name is set from the given key
     * @param nameKey what needs to be rendered in group name area.
     */
    GroupTreeNode( ReportContext renderer, int groupLevel, int groupIdentifier, StringBuilder selectionFormula, boolean loadGroupName, Object nameKey)
    {
        this.renderer = renderer;
        // Without loadGroupName the name stays null and nameLoaded false, so loadName fills it
        // later.
        if(loadGroupName)
        {
            Object value = nameKey;
            String valueText = renderer.getFormulaContext().getAstEvaluator().formatValue(value, true);
            this.name = valueText == null ? "" : String.valueOf( valueText );
            this.nameLoaded = true;
        }
        //Level of GroupTreeNode
        setLevel( (byte)groupLevel );
        // A level-1 node of a drill-down engine gets an empty URL.
        if( groupLevel == 1 && renderer.getEngine().isDrillDownEngine())
        {
            this.url = "";
        }
        else
        {
            // The group number is offset by drillGroupOffset. For example, identifier 3 with an
            // offset of 10 gives "group=13".
            this.url = "&sf=" + EncodingFunctions.encodeUrlParameter( String.valueOf( selectionFormula + renderer.selectionSuffix ) ) + "&group="
                    + String.valueOf( groupIdentifier + renderer.drillGroupOffset );
        }
    }
    
    /**
     * Loads the name of the node.
     * @param forceLoad load the name even if it was already loaded
     */
    public void loadName( boolean forceLoad )
    {
        // level is 1-based, and groups are indexed from 0.
        Group group = renderer.getGroup( getLevel() - 1 );
        if( !nameLoaded || forceLoad )
        {
            try
            {
                boolean isSkyNotUsing = forceLoad;
                if( !forceLoad )
                {
                    // The check is computed once per group and cached in the group, so all nodes
                    // of that level share it. forceLoad skips the check and always loads.
                    if( group.booleanCache == null )
                    {
                        // the result of the check is cached in the group
                        isSkyNotUsing = !ReportStartup.hasReferencedObject( group.getGroupNameFormula(), SummaryField.class, true );
                        isSkyNotUsing &= group.getSort() != 4 || group.getCustomizeGroupNameField() == 0;
                        group.booleanCache = isSkyNotUsing;
                    }
                    else
                    {
                        isSkyNotUsing = group.booleanCache;
                    }
                }
                // When the check fails, nameLoaded stays false and the next call checks again.
                if( isSkyNotUsing )
                {
                    Object value = renderer.getReportData().getFieldValue( true, group.getGroupNameField() );
                    String valueString =
                            renderer.getFormulaContext().getAstEvaluator().formatValue( value, true );
                    this.name = valueString == null ? "" : String.valueOf( valueString );
                    this.nameLoaded = true;
                }
            }
            catch( Throwable e )
            {
                BaseUtils.error( "problem in retrieving group value for tree node." );
                BaseUtils.printStackTrace( e );
                // After a failure the name is empty but nameLoaded stays false, so the next call
                // retries.
                this.name = "";
            }
        }
    }
    
    /**
     * Sets the id of this node from its index in the group tree.
     * 
     * @param index the index in the grouptree of this node
     */
    void update( int index )
    {
        // For example, index 2 with a drillInstance of 100 gives id 102.
        this.id = index + renderer.drillInstance;
    }
    
    /**
     * The rowCount of the element.
     * @return the rowCount.
     */
    protected int getRowNumber()
    {
        return this.rowNumber;
    }

    /**
     * Set the rowNumber of the Element
     * @param rowNumber the rowNumber to set
     */
    public void setRowNumber( int rowNumber )
    {
        this.rowNumber = rowNumber;
    }

    /**
     * @param kind The kind to set.
     */
    void setKind( int kind )
    {
        // The int is narrowed to a byte, so values outside -128 to 127 wrap around.
        this.kind = (byte)kind;
    }
    
    /**
     * Name of node, e.g. group name.
     * @return Node name 
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * @param position2 Position in data table
     */
    void setPosition( int position2 )
    {
        this.position = position2;
    }

    /**
     * @param level set level of GroupTreeNode
     */
    void setLevel( byte level )
    {
        this.level = level;
    }

    /**
     * Lowers the group start and group end to the given value and moves the indexes to the position.
     * 
     * @param activeGroup Group level of change.
     */
    void updateBounds( int activeGroup )
    {
        // Bounds only move down, never up. Each lowered bound takes the current position as its
        // index.
        if( groupStart > activeGroup )
        {
            groupStart = activeGroup;
            startIndex = position;
        }
        if( groupEnd > activeGroup )
        {
            groupEnd = activeGroup;
            endIndex = position;
        }
    }

    /**
     * Level of branch
     * 
     * @return level
     */
    public byte getLevel()
    {
        return this.level;
    }

    /**
     * The kind of the GroupTreeNode.
     * @return kind
     */
    public byte getKind()
    {
        return this.kind;
    }

    /**
     * URL of group
     * @return URL
     */
    public String getUrl()
    {
        return this.url;
    }

    /**
     * Id of node
     * 
     * @return id
     */
    public int getId()
    {
        return this.id;
    }

}
