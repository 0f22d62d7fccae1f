/*
 * Reads a report's group tree on a background thread. start2 records the expand flag and starts a
 * thread running run, which fetches the tree bytes from the GroupView's render data, resets the
 * read offset and node array, and reads the tokens. The load override handles token 90 by
 * allocating one ElementInfo per announced node and filling it through readNode. run hands the
 * resulting array, which may be null or partly filled, to the GroupView even after an error.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

/**
 * Runnable that reads the group tree data of a report and passes the nodes to the GroupView.
 */
class RenderDataFactory
    extends Loader
    implements Runnable
{
    private final GroupView groupView;
    
    private ElementInfo[] nodes;
    
    private boolean expandAll = false;

    public RenderDataFactory( ReportView rv, GroupView groupView )
    {
        this.groupView = groupView;
    }

    public void start2( boolean expandAll )
    {
        this.expandAll = expandAll;
        new Thread( this ).start();
    }

    /**
     * Synchronized so that two started threads cannot interleave their use of the shared offset,
     * data and nodes fields.
     */
    @Override
    public synchronized void run()
    {
        RenderData renderData = groupView.getReportData();
        offset = 0;
        nodes = null;
        try
        {
            data = renderData.getGroupTree();
            if( data != null )
            {
                readTokens();
            }
        }
        catch( Exception e )
        {
            // Errors that arrive after the thread was interrupted are not shown to the user.
            if( !Thread.currentThread().isInterrupted() )
            {
                ViewerException ve = ViewerException.createViewerExceptionWithMessage( MessageLookup.getMessage( "error.grouptree.data_could_not_be_read" ), e );
                ve.initCause( e );
                groupView.showError( ve );
            }
        }
        groupView.createGroupTree( nodes, expandAll );
    }

    /**
     * load method
     */
    @Override
    protected boolean load( int token )
    {
        if( token == 90 ) // group tree
        {
            int elements = readInt();
            nodes = new ElementInfo[elements];

            // The offset check ends the loop when the data runs out before the announced count,
            // leaving the remaining slots null.
            for( int i = 0; i < elements && offset < data.length; i++ )
            {
                token = readInt();
                if( token != 91 ) // group tree node
                {
                    throw new ViewerException(
                            MessageLookup.getMessage( "error.grouptree.grouptreenode_expected" ) );
                }
                tokenSize = readInt();

                oldOffset = offset;

                readNode( i );

                // Moving to the node's start plus its declared size skips any trailing node bytes
                // that readNode did not consume.
                offset = oldOffset + tokenSize;
            }

            return true;
        }
        else
        {
            return super.load( token );
        }
    }

    private void readNode( int idx )
    {
        // read everything:
        byte type = (byte)readInt();
        byte caption = (byte)readInt();
        int id = readInt();
        String name = readString();
        String text = readString();
        if( text.length() == 0 )
        {
            text = "    ";
        }
        int x = readInt();
        int y = readInt();
        int width = readInt();
        int height = readInt();

        // create ElementInfo and fill properties
        ElementInfo node = new ElementInfo();
        node.setEntry( type, caption, id, name, text );
        node.setBounds( x, y, width, height );
        nodes[idx] = node;
    }

    public static RenderData withSubreportInfo( ElementInfo em, RenderData renderData )
    {
        RenderData newRenderData = renderData.getCopy();
        // The element id and the name are joined with no separator, e.g. id 12 and name Orders
        // give instance=12Orders.
        newRenderData.setReportProperty( "subreport", "type=3&instance=" + em.getId()
                + em.getName() );
        newRenderData.setReportTitle( em.getLabel() );
        return newRenderData;
    }
}
