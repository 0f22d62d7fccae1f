package com.inet.report;

import com.inet.lib.util.EncodingFunctions;
import com.inet.report.util.MemoryStream;

/**
 * One node of the {@link GroupTree}: the display name of a group, its drill down URL, its level and the page
 * positions where the group starts and ends.
 */
public class GroupTreeNode {

    /** Type of a group that has a visible header or footer. */
    static final byte TYPE_STANDARD = 2;

    /** Type of a group without a visible header and footer; compacting drops it together with its children. */
    static final byte TYPE_MAGNIFIER = 3;

    /** The renderer of the report the node belongs to, null for an error node. */
    private final RendererBase<?> report;

    /** The display name of the group, filled by completeGroupTreeNode if not given on creation. */
    private String name = "";

    /** true if the name is final and needs not be read from the data again. */
    private boolean nameLoaded;

    /** Drill down parameters ("&sf=...&group=..."), empty for the root node. */
    private final String requestURL;

    /** The group level, 1 for the outermost group and 0 for the root node. */
    private byte level;

    /** The additional indention of a hierarchical group. */
    private int hierarchicalLevel;

    /** The number of the node, its index in the tree plus the instance offset of a drill down. */
    private int groupNumber = -1;

    /** The data row of the group start, -1 if not known. */
    private int rowNumber = -1;

    /** Node type, -1 if not computed yet. */
    byte type = -1;

    /** Start position: page and y position on it; fromPosition -1 means the node was not started. */
    int fromPage = -1;
    int fromPosition = -1;

    /** End position: page and y position on it; toPosition -1 means the node was not finished. */
    int toPage = -1;
    int toPosition = -1;

    /** The y position of the page bottom at the start of the node. */
    private int pageBottom;

    /**
     * Creates the root node of the tree or an error node.
     *
     * @param report the renderer of the report, null for an error node
     * @param name the text of the node, for example the report title
     */
    GroupTreeNode( RendererBase<?> report, String name ) {
        this.report = report;
        this.name = name == null ? "" : name;
        this.nameLoaded = true;
        this.requestURL = "";
        this.type = 0;
    }

    /**
     * Creates a node for a group.
     *
     * @param report the renderer of the report
     * @param level the group level, 1 for the outermost group
     * @param groupIndex the index of the group, part of the drill down URL
     * @param term the selection formula term that selects the rows of the group
     * @param hasDetailInfo true if the name is taken from detailInfo instead of the group name field
     * @param detailInfo the group value to show as name
     */
    GroupTreeNode( RendererBase<?> report, int level, int groupIndex, StringBuilder term, boolean hasDetailInfo, Object detailInfo ) {
        this.report = report;
        if( hasDetailInfo ) {
            String text = report.getFormula().getFormulaUtils().toText( detailInfo, true );
            this.name = text == null ? "" : text;
            this.nameLoaded = true;
        }
        this.level = (byte)level;
        // the first group of a drill down engine is the drilled group itself and has no link
        if( level == 1 && report.getEngine().isDrillDownEngine() ) {
            this.requestURL = "";
        } else {
            this.requestURL = "&sf=" + EncodingFunctions.encodeUrlParameter( String.valueOf( term ) + report.previousSF )
                + "&group=" + (groupIndex + report.previousGroupNumber);
        }
    }

    /**
     * Reads the name of the group from the current data row if it was not set yet and computes the type of the
     * node. The row pointer of the data must stand on a row of the group.
     *
     * @param force true to read the name always, also if the group name holds summaries; used after the summaries
     *            are calculated
     */
    public void completeGroupTreeNode( boolean force ) {
        Group group = report.getGroup( level - 1 );
        if( !nameLoaded || force ) {
            try {
                boolean readName = force;
                if( !force ) {
                    // the check is done once per group: a name with summaries can only be read after the summaries
                    // are calculated
                    if( group.notHasSumInGroupName == null ) {
                        boolean noSum = !Utils.hasObjectReferencesOfType( group.getGroupNameFormula(), SummaryField.class, true );
                        noSum &= group.getSort() != 4 || group.getCustomizeGroupNameField() == 0;
                        group.notHasSumInGroupName = Boolean.valueOf( noSum );
                    }
                    readName = group.notHasSumInGroupName.booleanValue();
                }
                if( readName ) {
                    Object value = report.getDataProvider().getFieldValueByField( true, group.getGroupNameField() );
                    String text = report.getFormula().getFormulaUtils().toText( value, true );
                    name = text == null ? "" : text;
                    nameLoaded = true;
                }
            } catch( Throwable th ) {
                BaseUtils.error( "problem in retrieving group value for tree node." );
                BaseUtils.printStackTrace( th );
                name = "";
            }
        }
        if( type == -1 ) {
            type = !report.getDrillDownVisible( group.getHeader() ) && !report.getDrillDownVisible( group.getFooter() )
                            ? TYPE_MAGNIFIER : TYPE_STANDARD;
        }
    }

    /**
     * Sets the group number from the index of the node in the tree.
     *
     * @param index the index in the tree
     */
    void update( int index ) {
        groupNumber = report == null ? index : index + report.previousPosition;
    }

    /**
     * Marks the start of the group.
     *
     * @param page the page number
     * @param y the y position on the page
     * @param bottom the y position of the page bottom
     */
    void start( int page, int y, int bottom ) {
        fromPage = page;
        fromPosition = y;
        toPage = page;
        toPosition = -1;
        pageBottom = bottom;
    }

    /**
     * Marks the end of the group.
     *
     * @param page the page number
     * @param y the y position on the page
     */
    void finish( int page, int y ) {
        toPage = page;
        toPosition = y;
    }

    /**
     * Moves start and end positions behind the given last page to the end of this page. Used if an empty last page
     * is dropped.
     *
     * @param lastPage the number of the last page
     */
    void correctLastPage( int lastPage ) {
        if( fromPage > lastPage ) {
            fromPage = lastPage;
            fromPosition = pageBottom;
        }
        if( toPage > lastPage ) {
            toPage = lastPage;
            toPosition = pageBottom;
        }
    }

    /**
     * Writes the node for the Java viewer.
     *
     * @param ms the target stream
     */
    void writeTo( MemoryStream ms ) {
        ms.writeUTF8Int( 91 );
        int start = ms.size();
        ms.writeUTF8Int( level + hierarchicalLevel );
        ms.writeUTF8Int( type );
        ms.writeUTF8Int( groupNumber );
        ms.writeStringJava2( requestURL );
        ms.writeStringJava2( name );
        ms.writeUTF8Int( fromPosition );
        ms.writeUTF8Int( toPosition );
        ms.writeUTF8Int( fromPage );
        ms.writeUTF8Int( toPage );
        ms.insertUTF8Int( start, ms.size() - start );
    }

    /**
     * Returns the display name of the group.
     *
     * @return the name, never null
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the drill down parameters of the group.
     *
     * @return "&sf=...&group=..." or an empty string if the node has no drill down
     */
    public String getRequestURL() {
        return requestURL;
    }

    /**
     * Returns the number of the node, its index in the tree plus the instance offset of a drill down.
     *
     * @return the group number
     */
    public int getGroupNumber() {
        return groupNumber;
    }

    /**
     * Returns the group level.
     *
     * @return 1 for the outermost group, 0 for the root node
     */
    public byte getLevel() {
        return level;
    }

    /**
     * Returns the additional level of a hierarchical group.
     *
     * @return the hierarchical level, 0 for a not hierarchical group
     */
    public int getHierarchicalLevel() {
        return hierarchicalLevel;
    }

    /**
     * Sets the additional level of a hierarchical group.
     *
     * @param hierarchicalLevel the hierarchical level
     */
    public void setHierarchicalLevel( int hierarchicalLevel ) {
        this.hierarchicalLevel = hierarchicalLevel;
    }

    /**
     * Returns the data row of the group start.
     *
     * @return the row number, -1 if not known
     */
    public int getRowNumber() {
        return rowNumber;
    }

    /**
     * Sets the data row of the group start.
     *
     * @param rowNumber the row number
     */
    public void setRowNumber( int rowNumber ) {
        this.rowNumber = rowNumber;
    }
}
