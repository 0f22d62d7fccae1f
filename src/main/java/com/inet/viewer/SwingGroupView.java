/*
 * Shows a report's group hierarchy as a Swing tree and passes group selections and drilldown
 * requests to the owning navigation view. init stores the render data, then starts a
 * RenderDataFactory with this view passed in. createGroupTree rebuilds the tree on the event
 * thread from a flat array of ElementInfo labels ordered by level, using buildTree. The mouse
 * adapter and valueChanged share selectedGroup, selectedRow and the ignoreSelection flag. Each
 * selection that is not ignored goes through forwardGroupSelected, and the selected row is pushed
 * to the cell renderer as an "index" property change.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.customui.GroupTreeCellRenderer;
import com.inet.viewer.i18n.MessageLookup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class SwingGroupView extends JPanel implements GroupView, TreeSelectionListener {

    private RenderData                       reportData;
    final SwingNavigationView           navigationView;
    JTree                               tree;
    /**
     * Created anew on every init, with this view passed to it together with the report view.
     */
    private RenderDataFactory                 groupController;

    /**
     * Size is kept temporarily until initializing is done
     */
    Dimension                                preferredSize;

    /**
     * The group last picked by a click, a mouse release or a selection event; the popup's
     * drilldown item acts on it. It is null after a click on empty space, or when the selected
     * node holds neither an ElementInfo nor a String.
     */
    private ElementInfo                      selectedGroup   = null;

    /**
     * Raised around programmatic clears of the selection so that valueChanged returns at once
     * instead of forwarding an empty selection.
     */
    private boolean                          ignoreSelection = false;
    /**
     * Row of the last ElementInfo selection, or -1 after the root label is selected; sent to the
     * renderer as the new "index" value.
     */
    int                                      selectedRow     = -1;

    private boolean                          drilldownEnabled;

    public final static ImageIcon            ICON_ROOT       = ViewerUtils.getImageIcon( "rootnode.gif" );
    public final static ImageIcon            ICON_MAGNIFIER  = ViewerUtils.getImageIcon( "groupnode_magnifier.gif" );
    public final static ImageIcon            ICON_GROUP_EXPANDED = ViewerUtils.getImageIcon( "groupnodeexp.gif" );
    public final static ImageIcon            ICON_GROUP      = ViewerUtils.getImageIcon( "groupnode.gif" );

    /**
     * The GridLayout with one row lets the single scroll pane fill the panel. preferredSize may be
     * null and is applied only once, after the first tree is built.
     */
    SwingGroupView( SwingNavigationView navigationView, Dimension preferredSize, boolean drilldownEnabled )
    {
        super( new GridLayout( 1, 0 ) );
        this.navigationView = navigationView;
        this.preferredSize = preferredSize;
        this.drilldownEnabled = drilldownEnabled;
    }

    @Override
    public void init( final RenderData reportData )
    {
        // Stored before the controller starts, because drillDown and the mouse handling read it.
        this.reportData = reportData;
        groupController = new RenderDataFactory( navigationView.getReportView(), this );
        groupController.start2( false );
    }

    @Override
    public void reload()
    {
    }

    @Override
    public void createGroupTree( final ElementInfo[] labels, final boolean clearExisting )
    {
        // Swing components must be changed on the event dispatch thread, so the whole rebuild is
        // queued there.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // Without clearing, the new scroll pane is added next to the old ones, and the
                // one-row GridLayout places them side by side.
                if( clearExisting )
                    removeAll();
                DefaultMutableTreeNode topNode = new DefaultMutableTreeNode();

                buildTree( topNode, labels );

                // createTree is an overridable hook; by default it returns a plain JTree.
                tree = createTree( topNode );

                tree.addKeyListener( new TreeKeyHandler( SwingGroupView.this ) );
                tree.setOpaque( true );
                tree.getSelectionModel().setSelectionMode( javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION );
                ToolTipManager.sharedInstance().registerComponent( tree );
                TreeCellRenderer renderer = new GroupTreeCellRenderer();
                // wrap the group renderer together with the tree's default renderer
                renderer = (TreeCellRenderer)new RendererDecorator( getClass().getClassLoader() ).createPatchedInstance( renderer,
                                                                                                     tree.getCellRenderer() );
                // valueChanged later casts this renderer to PropertyChangeListener, so the patched
                // instance must implement that interface.
                tree.setCellRenderer( renderer );


                // Needs the new tree, so it must run after createTree.
                addListeners();

                JScrollPane treeView = new JScrollPane( tree );
                add( treeView );
                // A freshly built tree has no selection, so the report panel is told that no group
                // is selected.
                forwardGroupSelected( null );
                invalidate();

                // A saved size is applied on the first build and then cleared, so later rebuilds
                // let the report view recompute the divider instead.
                if( preferredSize != null )
                {
                    setPreferredSize( preferredSize );
                    setSize( preferredSize );
                    preferredSize = null;
                }
                else
                {
                    navigationView.getReportView().updateDividerLocation();
                }
                navigationView.repaint();
            }
        } );
    }

    protected JTree createTree( DefaultMutableTreeNode topNode )
    {
        return new JTree( topNode );
    }

    public void showError( Throwable t )
    {
        navigationView.showError( t );
    }

    /**
     * @return Returns the reportData.
     */
    public RenderData getReportData()
    {
        return reportData;
    }

    /**
     * @param group notifies the parent view class of the selected group
     */
    void forwardGroupSelected( ElementInfo group )
    {
        navigationView.notifyGroupSelected( group );
    }

    /**
     * Starts a drilldown into the given group if a report viewer is available.
     * @param group the group to drill down into
     */
    void drillDown( ElementInfo group )
    {
        // Does nothing when the report view has no report viewer.
        if( navigationView.getReportView().getReportViewer() != null )
        {
            navigationView.getReportView().getSwingViewer().openReport( group, reportData );
        }
    }

    /**
     * Populates a {@link DefaultMutableTreeNode} Node with {@link DefaultMutableTreeNode}s with groups.
     *
     * @param top the root node
     * @param labels the groups, the first one is the label of the root node
     */
    final void buildTree( DefaultMutableTreeNode top, ElementInfo[] labels )
    {
        // An empty or null array leaves the root without a label or children.
        if( labels == null || labels.length == 0 )
        {
            return;
        }
        DefaultMutableTreeNode current = top;
        top.setUserObject( labels[0].getLabel() );
        // The type of each label is its depth; the root's type is the starting depth.
        int llevel = labels[0].getType();
        ElementInfo labelobj;
        DefaultMutableTreeNode node;
        for( int i = 1; i < labels.length; i++ )
        {
            labelobj = labels[i];
            // Example with the types 0,1,2,2,1: each label goes under the previous node when one
            // level deeper; the third 2 becomes a sibling; the final 1 climbs back to the root. On
            // a bad level every child is dropped and only the root remains.
            if( labelobj.getType() > llevel + 1 //level must only be incremented by 1 or less
                || labelobj.getType() < 1 ) //level must be greater or equal 1
            {
                showError( new ViewerException( MessageLookup.getMessage( "grouptree.wrong_node_order" ) ) );
                top.removeAllChildren();
                return;
            }
            node = new DefaultMutableTreeNode( labelobj );

            if( labelobj.getType() <= llevel )
            {
                // Climbs one parent for each level that the new label is higher than the previous
                // one; the extra step below then moves from the sibling level up to the shared
                // parent.
                while( labelobj.getType() < llevel )
                {
                    current = (DefaultMutableTreeNode)current.getParent();
                    llevel--;
                }
                current = (DefaultMutableTreeNode)current.getParent();
            }
            // The climb goes past the root when a label sits at the root's own level, for example
            // a type-1 root followed by a type-1 label. In that case the rest of the labels are
            // skipped and the nodes added so far are kept.
            if( current != null )
                current.add( node );
            else
            {
                showError( new ViewerException( MessageLookup.getMessage( "grouptree.parent_not_found" ) ) );
                break;
            }
            current = node;
            llevel = labelobj.getType();
        }
    }

    /**
     * The mouse adapter and the popup exist only when drilldown is enabled; without them, clicks
     * reach valueChanged only through the JTree's own selection handling.
     */
    final void addListeners()
    {
        // create the popup menu
        if( drilldownEnabled )
        {
            JPopupMenu popup = new JPopupMenu();
            JMenuItem item = new JMenuItem( MessageLookup.getMessage( "grouptree.drilldown" ) );
            item.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    SwingGroupView.this.drillDown( selectedGroup );
                }
            } );
            popup.add( item );
            TreeMouseAdapter mouseAdapter = new TreeMouseAdapter( popup );
            tree.addMouseListener( mouseAdapter );
        }
        tree.addTreeSelectionListener( this );
    }

    /**
     * Handles left clicks for selection and double-click drilldown, and mouse releases for subtype
     * drilldown and the popup.
     */
    class TreeMouseAdapter extends MouseAdapter
    {
        JPopupMenu popupMenu;

        TreeMouseAdapter( JPopupMenu popupMenu )
        {
            super();
            this.popupMenu = popupMenu;
        }

        public void mouseClicked( MouseEvent e )
        {
            if( e.getButton() == MouseEvent.BUTTON1 )
            {
                final TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
                if( path != null )
                {
                    // Clearing first, with events suppressed, makes the following setSelectionPath
                    // fire valueChanged even when the same node was already selected, because
                    // JTree reports only actual changes.
                    ignoreSelection = true;
                    tree.setSelectionPath( null );
                    ignoreSelection = false;
                    tree.setSelectionPath( path );

                    if( e.getClickCount() == 2 )
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                        if( node.getUserObject() instanceof ElementInfo )
                        {
                            selectedGroup = (ElementInfo)node.getUserObject();
                            if( !( reportData instanceof ArchiveRenderData ) && drilldownEnabled )
                                drillDown( selectedGroup );
                        }
                    }
                }
                else
                {
                    // A click outside any node clears the selection silently, then forwards the
                    // empty selection itself.
                    ignoreSelection = true;
                    tree.setSelectionPath( null );
                    ignoreSelection = false;
                    selectedGroup = null;
                    forwardGroupSelected( null );
                    repaint();
                }
            }
            super.mouseClicked( e );
        }

        public void mouseReleased( MouseEvent e )
        {
            final TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
            if( path == null )
                return;
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

            if( node.getUserObject() instanceof ElementInfo )
            {
                selectedGroup = (ElementInfo)node.getUserObject();

                // This adapter is registered only when drilldownEnabled is true, so this test
                // reduces to the data not being archive data. It applies on the release of any
                // mouse button.
                if( selectedGroup.getSubtype() == 3 )
                {
                    if( !( reportData instanceof ArchiveRenderData ) || !drilldownEnabled )
                        drillDown( selectedGroup );
                }
                else
                {
                    // For other groups, releasing the right button shows the popup, whose item
                    // drills into the selectedGroup set just above.
                    if( (e.getButton() == MouseEvent.BUTTON3) && !( reportData instanceof ArchiveRenderData ) )
                    {
                        popupMenu.show( e.getComponent(), e.getX(), e.getY() );
                    }
                }
            }
        }
    }

    @Override
    public Component getComponent()
    {
        return this;
    }

    /**
     * React to a selection in the group tree.
     */
    @Override
    public void valueChanged( TreeSelectionEvent e )
    {
        if( ignoreSelection )
        {
            return;
        }

        //Returns the last path element of the selection.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
        if( node.getUserObject() instanceof ElementInfo )
        {
            selectedGroup = (ElementInfo)node.getUserObject();
            // The deferred call reads selectedGroup when it runs, so a later selection made before
            // then is the one forwarded.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    forwardGroupSelected( selectedGroup );
                }
            } );
            // JTree gives -1 here when the path is not currently viewable.
            selectedRow = tree.getRowForPath( e.getPath() );
        }
        else if( node.getUserObject() instanceof String )
        {
            // A String user object is the root label, for which ElementInfo.INSTANCE is forwarded.
            forwardGroupSelected( ElementInfo.INSTANCE );
            selectedRow = -1;
        }
        else
        {
            // Covers a root without a label, as left by an empty label array.
            forwardGroupSelected( (ElementInfo)null );
            tree.setSelectionPath( null );
            selectedGroup = null;
        }
        // tell the renderer which row is selected
        ( (PropertyChangeListener)tree.getCellRenderer() ).propertyChange( new PropertyChangeEvent( tree, "index",
                                                                                                    new Integer( 0 ),
                                                                                                    new Integer( selectedRow ) ) );
        // Repainting redraws every row, so the renderer can use the new index to paint the
        // selection.
        tree.invalidate();
        tree.repaint();
    }

}
