package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.Translations;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.components.TableWrapper;
import com.inet.remote.gui.modules.adhoc.page.vlinking.DataDragSource;
import com.inet.remote.gui.modules.adhoc.page.vlinking.JoinLinkPanel;
import com.inet.remote.gui.modules.adhoc.page.vlinking.LinkSelection;
import com.inet.remote.gui.modules.adhoc.page.vlinking.TableSourceWindow;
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
 * Page for visually linking the tables of a data source.
 */
public class VisualLinkingPage extends BasePage implements ActionListener {

    /** The root node of the tree. */
    private DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();

    /** The DatabaseVO currently displayed in the tree. */
    private DatabaseVO databaseVO;

    /** The database table tree. */
    private Tree tree;

    /** The table relationship panel. */
    private JoinLinkPanel linkingPanel;

    /** The standard display name of the current DB folder. */
    private String currentLabelText;

    /** The standard display name of the tables. */
    private String tableName;

    /** The standard display name of views. */
    private String viewLabelText;

    /** The standard display name of stored procedures. */
    private String spLabelText;

    /** The split pane containing the linkingPanel and the hint. */
    private SplitPane hintSplitPane;

    /** It displays a short tip to the user. */
    private Label hintLabel;

    /** The image for database tree nodes. */
    public static final ResourceImageReference dbIcon = AdhocModule.getImageReference( "db_16.png" );

    /** The image for table tree nodes. */
    public static final ResourceImageReference tableIcon = AdhocModule.getImageReference( "table_16.png" );

    /** The image for view tree nodes. */
    public static final ResourceImageReference viewIcon = AdhocModule.getImageReference( "view_16.png" );

    /** The image for stored procedures. */
    public static final ResourceImageReference spIcon = AdhocModule.getImageReference( "sp_16.png" );
    private final Translations messages;

    /**
     * Creates the page and its layout.
     */
    public VisualLinkingPage( Translations messages )
    {
        super( PageType.VisualLinking );
        this.messages = messages;
        buildLayout();
        // Labels are read after buildLayout. The renderer reads them only when it draws, so they
        // must be set before the first setPageData.
        currentLabelText = messages.getMsg( "VisualLink.current" );
        tableName = messages.getMsg( "VisualLink.table" );
        viewLabelText = messages.getMsg( "VisualLink.view" );
        spLabelText = messages.getMsg( "VisualLink.sp" );
    }

    /**
     * Builds the tree, the linking panel and the hint area.
     */
    private void buildLayout()
    {
        SplitPane mainSplitPane = new PreventSelectionSplitPane();
        mainSplitPane.setOrientation( 3 );
        mainSplitPane.setSeparatorPosition( new Extent( 300 ) );
        mainSplitPane.setResizable( true );
        mainSplitPane.setStyleName( AdHocStyle.splitDefault.getName() );
        add( mainSplitPane );

        tree = new Tree( treeRoot );
        mainSplitPane.add( TableWrapper.create( tree, null, null ) );

        treeRoot.setAllowsChildren( true );

        // Modify tree display
        tree.getSelectionModel().setSelectionMode( 1 );
        tree.setLinesDrawn( false );
        tree.setCellRenderer( new DefaultTreeCellRenderer()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Label getTreeCellRendererText( Tree arg0, Object arg1, boolean arg2, boolean arg3, boolean arg4 )
            {
                // The text hook returns null. The label is built in getTreeCellRendererComponent
                // from the super implementation instead.
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTreeCellRendererComponent( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf )
            {
                // First let the super class create a default Label component
                Label defaultView = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );

                // Now style the default label, so it can be returned to the caller
                // we don't have to add the default label to another component though
                Label rc = new Label( defaultView.getText() );
                rc.setBackground( defaultView.getBackground() );
                rc.setForeground( defaultView.getForeground() );

                if( value instanceof DefaultMutableTreeNode )
                {
                    Object userObject = ( (DefaultMutableTreeNode) value ).getUserObject();
                    if( userObject instanceof TableSourceVO )
                    {
                        // The position among siblings drives the alternating row shading in
                        // createRow.
                        int rowIndex = ( (DefaultMutableTreeNode) value ).getParent().getIndex( (TreeNode) value );

                        rc.setText( ( (TableSourceVO) userObject ).getAlias() );
                        // Types 0, 1 and 2 get a draggable row with an add button. Other types
                        // fall through to the plain label.
                        switch( ( (TableSourceVO) userObject ).getType() )
                        {
                            case 0:
                                rc.setIcon( tableIcon );
                                return createRow( rc, userObject, rowIndex );
                            case 1:
                                rc.setIcon( viewIcon );
                                return createRow( rc, userObject, rowIndex );
                            case 2:
                                rc.setIcon( spIcon );
                                return createRow( rc, userObject, rowIndex );
                            default:
                        }
                    }
                    else
                    {
                        // Group nodes are recognized by their label text, so these strings must
                        // match the ones used in addTableSourceNodes.
                        if( tableName.equals( userObject ) )
                        {
                            rc.setIcon( tableIcon );
                        }
                        else if( viewLabelText.equals( userObject ) )
                        {
                            rc.setIcon( viewIcon );
                        }
                        else if( spLabelText.equals( userObject ) )
                        {
                            rc.setIcon( spIcon );
                        }
                        else if( !( (DefaultMutableTreeNode) value ).isLeaf() )
                        {
                            rc.setIcon( dbIcon );
                        }
                    }
                }
                return rc;
            }

            @SuppressWarnings("synthetic-access")
            private Grid createRow( Label rc, Object userObject, int rowIndex )
            {
                Grid ret = new Grid();
                ret.setWidth( new Extent( 99, Extent.PERCENT ) );
                ret.setColumnWidth( 1, new Extent( 20 ) );
                DataDragSource dragSource = new DataDragSource( rc, userObject );
                // The linking panel is both the drop target and the listener, so a drag from the
                // tree adds the table there.
                dragSource.addDropTarget( linkingPanel );
                dragSource.addDropTargetListener( linkingPanel );
                ret.add( dragSource );
                Button addButton = new Button( AdhocModule.getImageReference( "t_visuallinking_16.gif" ) );
                addButton.setStyleName( AdHocStyle.buttonAddColumn.getName() );
                // One listener serves both the button and a click on the drag source. Either one
                // simulates a drop on the panel.
                ActionListener dropListener = new DropActionListener( dragSource, linkingPanel );
                addButton.addActionListener( dropListener );
                dragSource.addActionListener( dropListener );
                ret.add( addButton );
                // Every second row gets a light grey background, and the button gets the same one
                // so it blends in.
                if( rowIndex % 2 == 0 )
                {
                    ret.setBackground( new Color( 240, 240, 240 ) );
                    addButton.setBackground( new Color( 240, 240, 240 ) );
                }
                return ret;
            }
        } );

        // Starts at separator 0 so the hint area stays hidden until showJoinHint.
        hintSplitPane = new SplitPane( 5, new Extent( 0 ) );
        mainSplitPane.add( hintSplitPane );

        Grid hintPane = new Grid( 1 );
        hintPane.setWidth( new Extent( 99, Extent.PERCENT ) );
        hintPane.setHeight( new Extent( 99, Extent.PERCENT ) );

        GridLayoutData centerLayout = new GridLayoutData();
        centerLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );

        hintLabel = new Label();
        hintLabel.setLayoutData( centerLayout );
        hintLabel.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        hintPane.add( hintLabel );
        hintSplitPane.add( hintPane );

        linkingPanel = new JoinLinkPanel( this, messages );
        hintSplitPane.add( TableWrapper.create( linkingPanel, null, null ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO userChoices )
    {
        // If there are any currently selected links, de-select them
        LinkSelection currentSelection = linkingPanel.getLinkState();

        // A pending link selection is cleared and its window refreshed before the panel content
        // may be replaced. The hint is then reset to the number of tables still on the panel.
        if( currentSelection != null )
        {
            TableSourceWindow tw = currentSelection.getPanel();
            currentSelection.clear();
            if( tw != null )
            {
                tw.refresh();
            }

            if( linkingPanel.hasMultipleTables() )
            {
                showJoinHint( true );
            }
            else
            {
                hideJoinHint();
            }
        }

        JoinListVO jlvo = (JoinListVO) userChoices;

        // Null clears both tables and joins and hides the hint.
        if( jlvo == null )
        {
            linkingPanel.removeAll();
            linkingPanel.setJoins( null );
            hideJoinHint();
        }
        // Check to see if we're actually changing anything
        else if( !jlvo.equals( getUserChoices() ) )
        {
            // Throw away the old TableSource and Join data and replace it with the new.

            // Remove all the display elements
            linkingPanel.removeAll();
            // And empty out the old join list
            linkingPanel.setJoins( null );

            // Iterate over the tables and add each one
            List<TableSourceVO> tableSourceList = jlvo.getTableSourceList();
            if( tableSourceList != null )
            {
                for( TableSourceVO tsvo : tableSourceList )
                {
                    // Tables are added before the joins are set, since the link lines connect
                    // tables already on the panel.
                    linkingPanel.addTable( tsvo, null );
                }
            }

            // Iterate over the joins and create the link lines
            List<JoinVO> joinList = jlvo.getJoinList();
            if( joinList != null )
            {
                linkingPanel.setJoins( joinList );
            }
            // Link lines are laid out only after all tables and joins are in place.
            linkingPanel.layoutLinks();
        }
        // Runs in every case, including null and unchanged choices.
        super.setUserChoices( userChoices );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void firePropertyChange( String propName, Object oldValue, Object newValue )
    {
        super.firePropertyChange( propName, oldValue, newValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( VO pageData )
    {
        DatabaseVO newDatabase = (DatabaseVO) pageData;
        // The reference check also covers both values being null. equals is only reached when the
        // old value is not null, so a new database changes the tree only when it really differs.
        if( databaseVO != newDatabase && ( databaseVO == null || !databaseVO.equals( newDatabase ) ) )
        {
            // Old nodes are dropped before databaseVO is replaced. Every branch below then signals
            // a structure change so the tree redraws.
            treeRoot.removeAllChildren();
            databaseVO = newDatabase;
            if( newDatabase != null )
            {
                // Now set the database name
                treeRoot.setUserObject( newDatabase.getDatasourceName() );
                ( (DefaultTreeModel) tree.getModel() ).nodeChanged( treeRoot );

                // An empty database keeps only the renamed root and skips grouping, which would
                // read the first table.
                if( newDatabase.isEmpty() )
                {
                    ( (DefaultTreeModel) tree.getModel() ).nodeStructureChanged( treeRoot );
                    return;
                }

                List<TableSourceVO> tables = newDatabase.getTableSourceList();
                boolean isOracle = newDatabase.isOracle();
                // Sorting must come before buildTreeLevel, which groups only adjacent tables with
                // equal names.
                AHBaseUtils.sortTables( tables, newDatabase.isOracle() );
                // Check whether any table has a name on the first tier.
                boolean schemasAvailable = false;
                for( TableSourceVO table : tables )
                {
                    // The first tier is the schema for Oracle and the catalog otherwise. It only
                    // needs a folder level if at least one table has a name there.
                    if( ( isOracle ? table.getSchema() : table.getCatalog() ) != null )
                    {
                        schemasAvailable = true;
                        break;
                    }
                }
                // Check whether any table has a name on the second tier.
                boolean catalogsAvailable = false;
                for( TableSourceVO table : tables )
                {
                    // Same check for the second tier, whose meaning is swapped the same way.
                    if( ( isOracle ? table.getCatalog() : table.getSchema() ) != null )
                    {
                        catalogsAvailable = true;
                        break;
                    }
                }
                // Start level 4 or 3 picks the tier order through getGroupName. Both reach a value
                // of 0 or less after two steps.
                buildTreeLevel( treeRoot, tables, isOracle ? 4 : 3, schemasAvailable, catalogsAvailable );

                // Search for the node to expand automatically.
                DefaultMutableTreeNode autoSelect = (DefaultMutableTreeNode) treeRoot.getFirstChild();
                // Descends along first children until the next child is a leaf. That stops at the
                // lowest folder holding the table, view or procedure nodes, so that folder is
                // expanded.
                while( autoSelect != null && autoSelect.getChildCount() > 0 && !autoSelect.getFirstChild().isLeaf() )
                {
                    autoSelect = (DefaultMutableTreeNode) autoSelect.getFirstChild();
                    if( autoSelect.getUserObject() instanceof TableSourceVO )
                    {
                        break;
                    }
                }

                ( (DefaultTreeModel) tree.getModel() ).nodeStructureChanged( treeRoot );
                if( autoSelect != null )
                {
                    tree.expandPath( new TreePath( autoSelect.getPath() ) );
                }
            }
            else
            {
                ( (DefaultTreeModel) tree.getModel() ).nodeStructureChanged( treeRoot );
                return;
            }
        }
    }

    /**
     * Hide the hint for join.
     */
    public void hideJoinHint()
    {
        // A separator at 0 collapses the hint area. The label text is kept for the next show.
        hintSplitPane.setSeparatorPosition( new Extent( 0 ) );
    }

    /**
     * Show the hint for join.
     * 
     * @param multipleTables whether user should join multiple tables or just one
     */
    public void showJoinHint( boolean multipleTables )
    {
        if( multipleTables )
        {
            hintLabel.setText( messages.getMsg( "VisualLink.JoinHint1" ) );
        }
        else
        {
            hintLabel.setText( messages.getMsg( "VisualLink.JoinHint2" ) );
        }

        // 30 pixels is enough room for the single hint line.
        hintSplitPane.setSeparatorPosition( new Extent( 30 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        JoinListVO rc = new JoinListVO();
        List<TableSourceVO> tableSources = linkingPanel.getTableSources();
        List<JoinVO> joins = linkingPanel.getJoins();
        // An empty panel reports null, which is also how setUserChoices treats "nothing chosen".
        if( tableSources.isEmpty() && joins.isEmpty() )
        {
            return null;
        }
        for( JoinVO join : joins )
        {
            rc.addJoin( join );
        }

        for( TableSourceVO table : tableSources )
        {
            rc.addTableSource( table );
        }
        return rc;
    }

    /**
     * Forwards the event as a next action to the view context.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Any action from the panel is turned into a next-page request.
        getViewContext().actionPerformed( new ActionEvent( e.getSource(), "ACTION_NEXT" ) );
    }

    /**
     * Adds the given child to the end of the given parentNode.
     *
     * @param parentNode the parent node
     * @param child to add
     * @return the added child
     */
    private DefaultMutableTreeNode addChildNode( DefaultMutableTreeNode parentNode, DefaultMutableTreeNode child )
    {
        // Marks the parent as able to hold children before adding.
        parentNode.setAllowsChildren( true );
        parentNode.add( child );
        return child;
    }

    /**
     * Returns the name of the current group column.
     */
    private String getGroupName( TableSourceVO table, int level )
    {
        String groupname;
        // Levels 4 and 1 group by schema and levels 3 and 2 by catalog. So Oracle nests schema
        // over catalog and other databases nest catalog over schema, matching the tier checks in
        // setPageData.
        if( level == 4 || level == 1 )
        {
            groupname = table.getSchema();
        }
        else
        {
            groupname = table.getCatalog();
        }
        return groupname;
    }

    /**
     * Builds a specific level of the tree.
     *
     * @param parent The tree node on the next upper level
     * @param tables The data for all child nodes
     * @param level The tree level
     * @param hasPrimaryName If at least one entry in the first tree level has a name
     * @param hasSecondaryName If at least one entry in the second tree level has a name
     */
    private void buildTreeLevel( DefaultMutableTreeNode parent, List<TableSourceVO> tables, int level, boolean hasPrimaryName, boolean hasSecondaryName )
    {
        // Recursion steps by 2: Oracle goes 4 → 2 → 0 and other databases go 3 → 1 → -1. Both end
        // here at or below 0, where the leaves are added.
        if( level > 0 )
        {
            // Levels 4 and 3 are the first tier and levels 2 and 1 the second. When no table has a
            // name on a tier, no group node is created and the children go straight onto parent.
            boolean hasName = level == 4 || level == 3 ? hasPrimaryName : hasSecondaryName;
            // Seeds the current run with the first table's name. This reads tables.get(0), so
            // callers must not pass an empty list.
            String groupname = getGroupName( tables.get( 0 ), level );
            int firstIndex = 0;
            for( int i = 0; i < tables.size(); i++ )
            {
                String newgroupName = getGroupName( tables.get( i ), level );
                if( AHBaseUtils.compareStrings( groupname, newgroupName, true ) != 0 )
                {
                    // Group boundary: the names at i and i-1 differ, so the run [firstIndex, i) is
                    // closed and built one tier down. At i == 0 the name is compared with itself,
                    // so no empty run is ever emitted. For example, group names A, A, B give the
                    // runs [0,2) and [2,3). Runs are only contiguous because setPageData sorts the
                    // tables first.
                    buildTreeLevel( hasName ? addChildNode( parent, new DefaultMutableTreeNode( groupname == null ? currentLabelText : groupname ) ) : parent, tables.subList( firstIndex, i ),
                            level - 2, hasPrimaryName, hasSecondaryName );
                    firstIndex = i;
                }
                groupname = newgroupName;
            }

            // Closes the last run, which the loop never closes itself. A null group name is shown
            // under the "current" folder label.
            buildTreeLevel( hasName ? addChildNode( parent, new DefaultMutableTreeNode( groupname == null ? currentLabelText : groupname ) ) : parent, tables.subList( firstIndex, tables.size() ),
                    level - 2, hasPrimaryName, hasSecondaryName );

        }
        else
        {
            addTableSourceNodes( parent, tables );
        }
    }

    /**
     * Adds tables, views and stored procedures as children for the given node.
     *
     * @param parent the node to which the child nodes shall be added
     * @param tables all children for the node
     */
    private void addTableSourceNodes( DefaultMutableTreeNode parent, List<TableSourceVO> tables )
    {
        // Build the parent nodes for the different types of leafs.
        DefaultMutableTreeNode tableParent = new DefaultMutableTreeNode( tableName );
        DefaultMutableTreeNode viewParent = new DefaultMutableTreeNode( viewLabelText );
        DefaultMutableTreeNode spParent = new DefaultMutableTreeNode( spLabelText );

        for( TableSourceVO table : tables )
        {
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode( table );

            // Only types 0, 1 and 2 are placed. Any other type gets no node.
            if( table.getType() == 0 )
            {
                tableParent.add( childNode );
            }
            else if( table.getType() == 1 )
            {
                viewParent.add( childNode );
            }
            else if( table.getType() == 2 )
            {
                spParent.add( childNode );
            }
        }

        // Add the parent nodes if they have children.
        if( tableParent.getChildCount() > 0 )
        {
            parent.add( tableParent );
        }
        if( viewParent.getChildCount() > 0 )
        {
            parent.add( viewParent );
        }
        if( spParent.getChildCount() > 0 )
        {
            parent.add( spParent );
        }
    }

    private static class DropActionListener implements ActionListener {

        private final DataDragSource source;
        private final JoinLinkPanel panel;

        public DropActionListener( DataDragSource source, JoinLinkPanel panel )
        {
            this.source = source;
            this.panel = panel;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Sends the row's drag source to the panel as a drop, as if it had been dragged there.
            panel.dropPerformed( new DropEvent( source, panel ) );
        }

    };
}
