/*
 * Builds the table-linking page: a tree of the database's tables on the left and a JoinCanvas on
 * the right, with a hint label above the canvas that is shown or hidden by moving a split-pane
 * separator. setPageData turns a DatabaseVO into tree nodes grouped by schema and catalog, then by
 * type 0, 1 or 2 under the table, view and sp headers. Each table row in the tree can be dragged
 * onto the canvas or added with its button. setUserChoices loads a JoinListVO onto the canvas, and
 * getUserChoices reads the canvas back into a new JoinListVO. Comparing the two decides whether
 * the canvas is rebuilt.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.components.ScrollWrapper;
import com.inet.remote.gui.modules.adhoc.page.vlinking.JoinCanvas;
import com.inet.remote.gui.modules.adhoc.page.vlinking.JoinEditor;
import com.inet.remote.gui.modules.adhoc.page.vlinking.LinkController;
import com.inet.remote.gui.modules.adhoc.page.vlinking.TableDropTarget;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;

import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.extras.app.event.DropEvent;

/**
 * This {@link AdhocPage} allows to visual linking between tables.<br>
 * PageName - VisualLinkPage<br>
 * PageData - {@link DatabaseVO}<br>
 * UserChoices - {@link JoinListVO}
 */
public class VisualLinkPage extends AdhocPage implements ActionListener
{
    /**
     * Tree icons: database for inner group nodes, and table, view and sp for the type headers and
     * for table rows of type 0, 1 and 2.
     */
    public static final ResourceImageReference databaseIcon = AdhocModule.loadImage( "db_16.png" );

    public static final ResourceImageReference tableIcon = AdhocModule.loadImage( "table_16.png" );

    public static final ResourceImageReference viewIcon = AdhocModule.loadImage( "view_16.png" );

    public static final ResourceImageReference spIcon = AdhocModule.loadImage( "sp_16.png" );

    /**
     * Root of the tree; its user object is the data source name of the current DatabaseVO.
     */
    private DefaultMutableTreeNode rootNode;

    /**
     * Last page data shown; setPageData skips rebuilding when the new value is the same object or
     * equal to it.
     */
    private DatabaseVO databaseVO;

    private Tree tree;

    /**
     * Label used for a schema or catalog group whose key is null.
     */
    private String currentLabel;

    /**
     * Header texts of the three type groups; the renderer also compares node user objects against
     * these texts to choose icons.
     */
    private String tableName;

    private String viewLabel;

    private String spLabel;

    /**
     * Vertical split with the hint label above the canvas: a separator at 0 hides the hint and at
     * 30 shows it.
     */
    private SplitPane splitPane;

    private Label hintLabel;

    private JoinCanvas linkCanvas;

    private final MessageBundle messages;

    /**
     * Creates a new {@link AdhocPage} to visual database linking.
     * 
     * @param messages the bundle for the localized texts
     */
    public VisualLinkPage( MessageBundle messages )
    {
        super( PageType.VisualLinking );
        this.messages = messages;
        rootNode = new DefaultMutableTreeNode();
        // initLayout runs before the label strings are assigned; the renderer and the
        // tree-building code read those strings only later, when cells render and page data
        // arrives.
        initLayout();
        currentLabel = messages.getMsg( "VisualLink.current" );
        tableName = messages.getMsg( "VisualLink.table" );
        viewLabel = messages.getMsg( "VisualLink.view" );
        spLabel = messages.getMsg( "VisualLink.sp" );
    }

    private void initLayout()
    {
        // The left side holds the tree and starts 300 pixels wide; the right side holds the
        // hint-and-canvas split.
        SplitPane splitPaneLeftRight = new PreventSelectionSplitPane();
        splitPaneLeftRight.setOrientation( SplitPane.ORIENTATION_HORIZONTAL );
        splitPaneLeftRight.setSeparatorPosition( new Extent( 300 ) );
        splitPaneLeftRight.setResizable( true );
        splitPaneLeftRight.setStyleName( AdHocStyle.splitDefault.getName() );
        add( splitPaneLeftRight );

        tree = new Tree( rootNode );
        splitPaneLeftRight.add( ScrollWrapper.wrap( tree, null, null ) );
        rootNode.setAllowsChildren( true );
        // single selection
        tree.getSelectionModel().setSelectionMode( 1 );
        tree.setLinesDrawn( false );
        tree.setCellRenderer( new DefaultTreeCellRenderer()
        {
            @Override
            public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf )
            {
                // Returns null. We create our own cell renderer in 'getTreeCellRendererComponent'.
                return null;
            }

            @Override
            public Component getTreeCellRendererComponent( Tree tree, Object value, boolean selected, boolean expanded,
                                                           boolean leaf )
            {
                // The superclass label is used only to copy its text and colours into a new label.
                Label itemLabel = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );

                Label label = new Label( itemLabel.getText() );
                label.setBackground( itemLabel.getBackground() );
                label.setForeground( itemLabel.getForeground() );
                if( value instanceof DefaultMutableTreeNode )
                {
                    Object userObject = ( (DefaultMutableTreeNode) value ).getUserObject();
                    if( userObject instanceof TableSourceVO )
                    {
                        // The node's position among its siblings, which createRowGrid uses to
                        // shade even rows such as indices 0, 2 and 4.
                        int rowIndex = ( (DefaultMutableTreeNode) value ).getParent().getIndex( (TreeNode) value );
                        label.setText( ( (TableSourceVO) userObject ).getAlias() );
                        // Type 0, 1 and 2 rows get the table, view or sp icon and the row grid;
                        // any other type falls through to a plain label showing the alias.
                        switch( ( (TableSourceVO) userObject ).getType() )
                        {
                            case 0:
                                label.setIcon( tableIcon );
                                return createRowGrid( label, userObject, rowIndex );
                            case 1:
                                label.setIcon( viewIcon );
                                return createRowGrid( label, userObject, rowIndex );
                            case 2:
                                label.setIcon( spIcon );
                                return createRowGrid( label, userObject, rowIndex );
                            default:
                        }
                    }
                    else if( tableName.equals( userObject ) )
                    {
                        label.setIcon( tableIcon );
                    }
                    else if( viewLabel.equals( userObject ) )
                    {
                        label.setIcon( viewIcon );
                    }
                    else if( spLabel.equals( userObject ) )
                    {
                        label.setIcon( spIcon );
                    }
                    else if( !( (DefaultMutableTreeNode) value ).isLeaf() )
                    {
                        // Any other inner node, such as the root or a schema or catalog group,
                        // gets the database icon; leaves that are not tables get no icon.
                        label.setIcon( databaseIcon );
                    }
                }
                return label;

            }

            // Builds one table row: the label inside a TableDropTarget that can be dragged onto
            // linkCanvas, plus a 20-pixel add-button column. Both the button and the drop target's
            // action listeners run a DropInvoker that hands the table to the canvas.
            private Grid createRowGrid( Label label, Object userObject, int rowIndex )
            {
                Grid grid = new Grid();
                grid.setWidth( new Extent( 99, Extent.PERCENT ) );
                grid.setColumnWidth( 1, new Extent( 20 ) );
                TableDropTarget dropTarget = new TableDropTarget( label, userObject );
                dropTarget.addDropTarget( linkCanvas );
                dropTarget.addDropTargetListener( linkCanvas );
                grid.add( dropTarget );
                Button addButton = new Button( AdhocModule.loadImage( "t_visuallinking_16.gif" ) );
                addButton.setStyleName( AdHocStyle.buttonAddColumn.getName() );

                DropInvoker invoker = new DropInvoker( dropTarget, linkCanvas );
                addButton.addActionListener( invoker );
                dropTarget.addActionListener( invoker );
                grid.add( addButton );
                // Even sibling indices give both the grid and the button a light grey background,
                // so rows alternate in shade.
                if( rowIndex % 2 == 0 )
                {
                    grid.setBackground( new Color( 240, 240, 240 ) );
                    addButton.setBackground( new Color( 240, 240, 240 ) );
                }
                return grid;
            }
        } );

        // A separator at 0 keeps the hint hidden until showJoinHint moves it.
        splitPane = new SplitPane( SplitPane.ORIENTATION_VERTICAL, new Extent( 0 ) );
        splitPaneLeftRight.add( splitPane );

        Grid hintGrid = new Grid( 1 );
        hintGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        hintGrid.setHeight( new Extent( 99, Extent.PERCENT ) );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        hintLabel = new Label();
        hintLabel.setLayoutData( layoutData );
        hintLabel.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        hintGrid.add( hintLabel );
        splitPane.add( hintGrid );

        linkCanvas = new JoinCanvas( this, messages );
        splitPane.add( ScrollWrapper.wrap( linkCanvas, null, null ) );
    }

    @Override
    public void setUserChoices( VO userChoices )
    {
        // When a controller exists, it is reset and any open join editor is closed before the new
        // choices are applied. The hint then shows the first text or is hidden, depending on
        // linkCanvas.isFirstHint.
        LinkController controller = linkCanvas.getLinkController();
        if( controller != null )
        {
            JoinEditor joinEditor = controller.getJoinEditor();
            controller.reset();
            if( joinEditor != null )
            {
                joinEditor.close();
            }
            if( linkCanvas.isFirstHint() )
            {
                showJoinHint( true );
            }
            else
            {
                collapseJoinHint();
            }
        }
        JoinListVO joinListVO = (JoinListVO) userChoices;
        if( joinListVO == null )
        {
            //remove all links iff userChoices is null
            linkCanvas.removeAll();
            linkCanvas.setJoins( null );
            collapseJoinHint();
        }
        else if( !joinListVO.equals( getUserChoices() ) )
        {
            // Reached only when the new choices differ from what the canvas holds, as read back by
            // getUserChoices; equal choices leave the canvas untouched.
            linkCanvas.removeAll();
            linkCanvas.setJoins( null );
            List<TableSourceVO> tableList = joinListVO.getTableSourceList();
            if( tableList != null )
            {
                for( TableSourceVO table : tableList )
                {
                    // Tables are placed first with a null second argument, then the join list is
                    // applied, and the canvas is refreshed once at the end.
                    linkCanvas.addTable( table, null );
                }
            }

            List<JoinVO> joinList = joinListVO.getJoinList();
            if( joinList != null )
            {
                linkCanvas.setJoins( joinList );
            }
            linkCanvas.refresh();
        }
        // The superclass receives the choices in every branch, including null.
        super.setUserChoices( userChoices );
    }

    @Override
    public void firePropertyChange( String propertyName, Object oldValue, Object newValue )
    {
        super.firePropertyChange( propertyName, oldValue, newValue );
    }

    @Override
    public void setPageData( VO pageData )
    {
        DatabaseVO newData = (DatabaseVO) pageData;

        // Unchanged data, whether by reference or by equals, leaves the tree and its expanded
        // nodes as they are.
        if( databaseVO == newData || databaseVO != null && databaseVO.equals( newData ) )
        {
            return;
        }
        // From here on the tree is rebuilt from scratch; a null DatabaseVO leaves only the empty
        // root, which keeps its previous user object.
        rootNode.removeAllChildren();
        databaseVO = newData;

        if( databaseVO != null )
        {
            rootNode.setUserObject( databaseVO.getDatasourceName() );
            ( (DefaultTreeModel) tree.getModel() ).nodeChanged( rootNode );

            // An empty DatabaseVO shows only the root node, labelled with the data source name.
            if( databaseVO.isEmpty() )
            {
                ( (DefaultTreeModel) tree.getModel() ).nodeStructureChanged( rootNode );
                return;
            }

            List<TableSourceVO> tables = databaseVO.getTableSourceList();
            boolean oracle = databaseVO.isOracle();
            // addTreeGroups puts only adjacent tables with equal keys into one group, so it works
            // on this sorted order.
            AHBaseUtils.sortTables( tables, databaseVO.isOracle() );

            // The flag names follow the first grouping level. For Oracle, hasSchemas means some
            // schema is set and hasCatalogs means some catalog is set; otherwise hasSchemas means
            // some catalog is set and hasCatalogs means some schema is set.
            boolean hasSchemas = false;
            boolean hasCatalogs = false;

            for( TableSourceVO vo : tables )
            {
                if ( (oracle ? vo.getSchema() : vo.getCatalog()) != null )
                {
                    hasSchemas = true;
                    break;
                }
            }
            for( TableSourceVO vo : tables )
            {
                if ( (oracle ? vo.getCatalog() : vo.getSchema() ) != null )
                {
                    hasCatalogs = true;
                    break;
                }
            }

            // Oracle starts at level 4 (schema, then catalog at level 2) and other databases at
            // level 3 (catalog, then schema at level 1); each level's flag tests the same field as
            // that level's key.
            addTreeGroups( rootNode, tables, oracle ? 4 : 3, hasSchemas, hasCatalogs );

            // Walks down first children until a node's first child is a leaf. For example, with
            // catalog A holding a Tables header, A's first child is Tables, which is not a leaf,
            // so the walk moves to Tables; Tables' first child is a table leaf, so it stops and
            // root/A/Tables gets expanded.
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) rootNode.getFirstChild();
            while( selectedNode != null && selectedNode.getChildCount() > 0 && !selectedNode.getFirstChild().isLeaf() )
            {
                selectedNode = (DefaultMutableTreeNode) selectedNode.getFirstChild();
                if( selectedNode.getUserObject() instanceof TableSourceVO )
                {
                    break;
                }
            }
            ( (DefaultTreeModel) tree.getModel() ).nodeStructureChanged( rootNode );
            if( selectedNode != null )
            {
                tree.expandPath( new TreePath( selectedNode.getPath() ) );
            }
        }
        else
        {
            ( (DefaultTreeModel) tree.getModel() ).nodeStructureChanged( rootNode );
        }
    }

    public void collapseJoinHint()
    {
        splitPane.setSeparatorPosition( new Extent( 0 ) );
    }

    /**
     * Shows the hint above the canvas, 30 pixels high, with the first or the second hint text.
     */
    public void showJoinHint( boolean first )
    {
        if( first )
        {
            hintLabel.setText( messages.getMsg( "VisualLink.JoinHint1" ) );
        }
        else
        {
            hintLabel.setText( messages.getMsg( "VisualLink.JoinHint2" ) );
        }
        splitPane.setSeparatorPosition( new Extent( 30 ) );
    }

    @Override
    public VO getUserChoices()
    {
        // Builds a new JoinListVO from the canvas on every call, adding joins first and then
        // tables. An empty canvas yields null rather than an empty list, and setUserChoices
        // compares against that result.
        JoinListVO joinListVO = new JoinListVO();

        List<TableSourceVO> joinedTables = linkCanvas.getTables();
        List<JoinVO> joins = linkCanvas.getJoins();

        if( joinedTables.isEmpty() && joins.isEmpty() )
        {
            return null;
        }

        for( JoinVO join : joins )
        {
            joinListVO.addJoin( join );
        }

        for( TableSourceVO tableVO : joinedTables )
        {
            joinListVO.addTableSource( tableVO );
        }
        return joinListVO;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Any action this page receives is forwarded to the navigation listener as ACTION_NEXT,
        // keeping the original source.
        getNavigationListener().actionPerformed( new ActionEvent( e.getSource(), "ACTION_NEXT" ) );
    }

    /**
     * Returns the child, so the call can serve inline as the parent argument of the next grouping
     * level.
     */
    private DefaultMutableTreeNode addChild( DefaultMutableTreeNode parent, DefaultMutableTreeNode child )
    {
        parent.setAllowsChildren( true );
        parent.add( child );
        return child;
    }

    /**
     * Returns the schema/catalog depending on group size and database type.
     */
    private String getGroupKey( TableSourceVO table, int group )
    {
        // levels 4 and 1 group by schema, levels 3 and 2 by catalog
        return ( group == 4 || group == 1 ) ? table.getSchema() : table.getCatalog();
    }

    /**
     * Recursive grouping: level 4 or 3 groups by the first key, level 2 or 1 by the second, and a
     * level of 0 or below hands the tables to addTypedTables. When a level's flag is false, no
     * group node is made and its tables go straight under parent. The list must not be empty,
     * because its first element seeds the label.
     */
    private void addTreeGroups( DefaultMutableTreeNode parent, List<TableSourceVO> list, int groups, boolean hasSchemas,
                                boolean hasCatalogs )
    {
        if( groups > 0 )
        {
            boolean schemas = groups == 4 || groups == 3 ? hasSchemas : hasCatalogs;
            String label = getGroupKey( list.get( 0 ), groups );
            int start = 0;
            // Each time the key changes, the tables from start up to i become one group, and a
            // null key is shown as currentLabel. For example, at level 3 with catalogs A, A, B,
            // when i reaches 2 the tables at 0 and 1 go under node A and start becomes 2.
            for( int i = 0; i < list.size(); i++ )
            {
                String newLabel = getGroupKey( list.get( i ), groups );
                if( AHBaseUtils.compareStrings( label, newLabel, true ) != 0 )
                {
                    addTreeGroups(
                                   schemas ? addChild( parent,
                                                        new DefaultMutableTreeNode( label == null ? currentLabel : label ) )
                                           : parent,
                                   list.subList( start, i ), groups - 2, hasSchemas, hasCatalogs );
                    start = i;
                }
                label = newLabel;
            }
            // The loop never closes the last run, so it is added here; in the A, A, B example, the
            // table at index 2 goes under B.
            addTreeGroups( schemas ? addChild( parent, new DefaultMutableTreeNode( label == null ? currentLabel : label ) )
                                   : parent,
                           list.subList( start, list.size() ), groups - 2, hasSchemas, hasCatalogs );
        }
        else
        {
            addTypedTables( parent, list );
        }
    }

    /**
     * Splits the tables into the three type headers, keeping list order. Tables of any other type
     * are left out, and each header is attached only when it has entries, in the fixed order
     * table, view, sp.
     */
    private void addTypedTables( DefaultMutableTreeNode parent, List<TableSourceVO> list )
    {
        DefaultMutableTreeNode tableRoot = new DefaultMutableTreeNode( tableName );
        DefaultMutableTreeNode viewRoot = new DefaultMutableTreeNode( viewLabel );
        DefaultMutableTreeNode spRoot = new DefaultMutableTreeNode( spLabel );
        for( TableSourceVO table : list )
        {
            DefaultMutableTreeNode entry = new DefaultMutableTreeNode( table );
            if( table.getType() == 0 )
            {
                tableRoot.add( entry );
            }
            else if( table.getType() == 1 )
            {
                viewRoot.add( entry );
            }
            else if( table.getType() == 2 )
            {
                spRoot.add( entry );
            }
        }

        if( tableRoot.getChildCount() > 0 )
        {
            parent.add( tableRoot );
        }
        if( viewRoot.getChildCount() > 0 )
        {
            parent.add( viewRoot );
        }
        if( spRoot.getChildCount() > 0 )
        {
            parent.add( spRoot );
        }
    }

    /**
     * Invokes the drop operation manually.
     */
    private static class DropInvoker implements ActionListener
    {
        /**
         * The row whose table is added, and the canvas that receives it.
         */
        private final TableDropTarget dropTarget;

        private final JoinCanvas canvas;

        /**
         * Create a new {@link DropInvoker}.
         * 
         * @param dropTarget the drop target that performs the operation
         * @param canvas the canvas that performs the operation
         */
        public DropInvoker( TableDropTarget dropTarget, JoinCanvas canvas )
        {
            this.dropTarget = dropTarget;
            this.canvas = canvas;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Builds a DropEvent from the drop target and the canvas and passes it to the canvas's
            // drop handler, so clicking the add button adds the table without a drag.
            canvas.dropPerformed( new DropEvent( dropTarget, canvas ) );
        }
    }
}
