/*
 * Shows the resources of a folder as a grid of thumbnail buttons in a scroll pane and keeps the
 * shared ChooserState told which resources are selected. setFolder records the folder and, once
 * the panel is showing, loadFolder fetches its children through a progress runner, sorts them by
 * name, keeps a full copy and hands off to applyFilter. applyFilter rebuilds one ResourceButton
 * per matching resource. Mouse clicks, each button's key bindings and the panel's select-all
 * shortcut all change a shared SelectionModel, whose listener turns the selected buttons back into
 * resources for the state. getPanel must run before any load, filter or selection call, because
 * resourcePanel and scrollPane are only created there.
 */
package com.inet.report.repository.filechooser.view;

import com.inet.lib.swing.LaF;
import com.inet.lib.swing.layout.PageLayout;
import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.search.SearchFolder;
import com.inet.report.repository.filechooser.FileSelectionListener;
import com.inet.report.repository.filechooser.ChooserState;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * After each applyFilter the list resources and the components of resourcePanel have the same
 * order, so a component index also names the resource at that position in the filtered list.
 */
public class ResourcePreviewView implements ChooserView, FolderListener {

    /**
     * Outer panel returned by getPanel; it stays null until the first getPanel call, and setFolder
     * loads nothing while it is null or not showing.
     */
    private JPanel panel;

    /**
     * Holds the buttons that applyFilter adds. Range selection, arrow navigation and select-all
     * use component indexes in this panel as positions.
     */
    private JPanel resourcePanel;

    /**
     * Registered as click listener on every button; it handles plain, Shift and shortcut-key
     * clicks and Enter on an unselected button.
     */
    private ActionListener buttonActionListener;

    private final ChooserState model;

    /**
     * Multiple interval selection for open dialogs, single selection otherwise; several branches
     * below test this mode.
     */
    private SelectionModel selectionModel;

    private JScrollPane scrollPane;

    private ContextMenu popupMenu;

    /**
     * Attached both to resourcePanel in getPanel and to each button in applyFilter, so a popup can
     * open over empty space too, while selection only changes when the source is a ResourceButton.
     */
    private MouseAdapter mouseHandler = new MouseAdapter()
    {
        @Override
        public void mousePressed( MouseEvent e )
        {
            // A right press selects the button under the pointer first, so the clicked resource is
            // already the current selection when the popup opens.
            if( e.getButton() == MouseEvent.BUTTON3 )
            {
                selectClickedButton( e );
            }
            // A double click approves only in multi-selection mode, which the constructor uses for
            // open dialogs; in single-selection mode a double click does not approve here.
            if( selectionModel.getMode() != ListSelectionModel.SINGLE_SELECTION && e.getButton() == MouseEvent.BUTTON1 )
            {
                if( e.getClickCount() == 2 )
                {
                    model.fireApprove();
                }
            }
            // The popup trigger is checked on both press and release because which of the two
            // events is the trigger differs between platforms.
            if( e.isPopupTrigger() )
            {
                Point point = e.getPoint();
                popupMenu.show( e.getComponent(), point.x, point.y );
            }
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                Point point = e.getPoint();
                popupMenu.show( e.getComponent(), point.x, point.y );
            }
        }

        // Acts only in single-selection mode or when at most one button is selected, so a right
        // click inside an existing multi-selection leaves it intact. In multi mode the selection
        // is cleared first, so the clicked button replaces a single selection instead of joining
        // it.
        private void selectClickedButton( MouseEvent e )
        {
            if( e.getSource() instanceof ResourceButton
                && ( selectionModel.getMode() == ListSelectionModel.SINGLE_SELECTION
                    || selectionModel.getSelectionCount() <= 1 ) )
            {
                if( selectionModel.getMode() != ListSelectionModel.SINGLE_SELECTION )
                {
                    selectionModel.clearSelection();
                }
                ResourceButton button = (ResourceButton)e.getSource();
                selectionModel.select( button );
            }
        }
    };

    /**
     * The filtered resources that currently have buttons; it stays null when no folder has loaded
     * or the load failed, and applyFilter clears and refills it in place.
     */
    private List resources;

    /**
     * Sorted copy of every child of the last loaded folder, from which applyFilter rebuilds the
     * filtered list.
     */
    private ArrayList allResources;

    /**
     * Last applied filter text; loadFolder reapplies it, so the filter stays in force when another
     * folder is loaded.
     */
    private String filter;

    /**
     * Last folder passed to setFolder; used only to tell whether a newly passed folder differs
     * from it.
     */
    private DavFolder folder;

    /**
     * Creates new PreviewView.
     *
     * @param model {@link ChooserState}.
     * @param dialogType Type of the opened dialog. Can be {@link JFileChooser#OPEN_DIALOG} or
     *            {@link JFileChooser#SAVE_DIALOG}
     */
    public ResourcePreviewView( ChooserState model, int dialogType )
    {
        this.model = model;
        model.addFolderListener( this );
        model.addFolderSelectionListener( this );
        this.popupMenu = new ContextMenu( model );
        // JFileChooser.OPEN_DIALOG gives multiple interval selection; SAVE_DIALOG and any other
        // value give single selection.
        this.selectionModel =
            new SelectionModel( dialogType == JFileChooser.OPEN_DIALOG
                ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION );
        // On every selection change, the selected buttons are converted into a resource array, in
        // the order getSelected returns them, and that array replaces the state's current
        // resources. An empty selection yields an empty array, not null.
        this.selectionModel.addListSelectionListener( new ListSelectionListener()
        {
            @SuppressWarnings("unchecked")
            public void valueChanged( ListSelectionEvent e )
            {
                List list = selectionModel.getSelected();
                DavResource[] resources = new DavResource[list.size()];
                for( int i = 0; i < list.size(); i++ )
                {
                    resources[i] = ((ResourceButton)list.get( i )).getResource();
                }
                ResourcePreviewView.this.model.setCurrentResources( resources );
            }
        } );

        // Handles a click forwarded by a ResourceButton. The keyboard focus owner, when it is a
        // ResourceButton, serves as the anchor of a Shift range, and the anchor's selected state
        // decides whether the range is selected or deselected.
        buttonActionListener = new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {

                Object source = e.getSource();
                if( source instanceof ResourceButton )
                {
                    ResourceButton button = (ResourceButton)source;

                    // start stays -1 when nothing in the grid has focus, and added stays false, so
                    // the deselecting branch below is taken.
                    int start = -1;
                    boolean added = false;

                    Component focus =
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    if( focus instanceof ResourceButton )
                    {
                        ResourceButton startButton = (ResourceButton)focus;
                        start = indexOfButton( startButton );
                        added = startButton.isSelected();
                    }

                    int modi = e.getModifiers();
                    int end = indexOfButton( button );

                    // Without Shift, or without an anchor, the range shrinks to the clicked button
                    // alone.
                    if( start == -1 || ( modi & InputEvent.SHIFT_MASK ) == 0 )
                    {
                        start = end;
                    }

                    // Walks from the anchor towards the clicked button, both included. Anchor 2
                    // and click 5 gives step 1 and visits 2, 3, 4, 5; anchor 5 and click 2 gives
                    // step -1 and visits 5, 4, 3, 2; equal indexes visit just one button.
                    int addValue = start >= end ? -1 : 1;
                    boolean cont = true;
                    while( cont )
                    {
                        Component buttonFoo = resourcePanel.getComponent( start );
                        if( buttonFoo instanceof ResourceButton )
                        {
                            ResourceButton aim = (ResourceButton)buttonFoo;
                            // Anchor selected: a plain click in multi mode clears and selects the
                            // clicked button, Shift adds every button of the range, and the
                            // shortcut key adds the clicked button.
                            if( added )
                            {
                                if( selectionModel.getMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                    && ( modi & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) == 0
                                    && ( modi & InputEvent.SHIFT_MASK ) == 0 )
                                {
                                    selectionModel.clearSelection();
                                }
                                selectionModel.select( aim );
                            }
                            else
                            {
                                // Anchor unselected or missing: a plain click clears and selects
                                // the clicked button, the shortcut key without Shift deselects it,
                                // and Shift leaves every button of the range unchanged.
                                if( ( modi & InputEvent.SHIFT_MASK ) == 0
                                    && ( modi & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) == 0 )
                                {
                                    selectionModel.clearSelection();
                                    if( ( modi & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) == 0 )
                                    {
                                        selectionModel.select( aim );
                                    }
                                }
                                else if( ( modi & InputEvent.SHIFT_MASK ) == 0 )
                                {
                                    selectionModel.deselect( aim );
                                }
                            }
                        }
                        // cont is computed before start moves, so the button at end is processed
                        // exactly once, and the walk also stops once start leaves the component
                        // range.
                        cont =
                            start != end && start > -1
                                && start <= resourcePanel.getComponentCount() - 1;
                        start += addValue;
                    }

                    DavResource actDavResource = button.getResource();
                    // In a search result the buttons come from different folders, so the clicked
                    // resource's parent is passed to notifyFolderAction; a null resource or one
                    // without a parent is skipped.
                    if( model.getCurrentFolder() instanceof SearchFolder )
                    {
                        DavFolder parentFolder =
                            actDavResource == null ? null : actDavResource.getParent();
                        if( parentFolder != null )
                        {
                            model.notifyFolderAction( null, parentFolder );
                        }
                    }
                }
            }

        };
    }

    /**
     * {@inheritDoc}
     */
    public JPanel getPanel()
    {
        // The panel is built only once, so mouseHandler is attached to resourcePanel only once.
        if( this.panel == null )
        {
            buildPanel();
            resourcePanel.addMouseListener( mouseHandler );
        }
        return this.panel;
    }

    private void buildPanel()
    {
        this.panel = new JPanel( new BorderLayout() );
        // Preferred size is taken straight from PageLayout's getPreferredSize for this container,
        // and the scroll pane sizes its view from it.
        this.resourcePanel = new JPanel( new PageLayout( 10, 10 ) )
        {
            @Override
            public Dimension getPreferredSize()
            {
                return ( (PageLayout)getLayout() ).getPreferredSize( this );
            }
        };
        scrollPane = new JScrollPane( resourcePanel );

        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // Page scrolling moves 130 pixels and arrow or wheel scrolling 32 pixels.
        verticalScrollBar.setBlockIncrement( 130 );
        verticalScrollBar.setUnitIncrement( 32 );

        this.panel.add( scrollPane );

        // Binds the menu shortcut plus A in the outer panel's default input map, so select-all
        // also works while that panel itself has focus.
        KeyStroke selectAllKey =
            KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask() );
        this.panel.getInputMap().put( selectAllKey, "selectAll" );

        this.panel.getActionMap().put( "selectAll", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Every ResourceButton's selectAll action selects all buttons of resourcePanel, so
                // borrowing the first button's action is enough; an empty panel does nothing.
                if( resourcePanel.getComponentCount() > 0 )
                {
                    Component c = resourcePanel.getComponent( 0 );
                    if( c instanceof JComponent )
                    {
                        JComponent compo = (JComponent)c;
                        Object key = compo.getInputMap().get( selectAllKey );
                        Action action = compo.getActionMap().get( key );

                        if( action != null )
                        {
                            ( (AbstractAction)action ).actionPerformed( e );
                        }
                    }
                }
            }
        } );
    }

    /**
     * Loads the given folder.
     *
     * @param folder that shall be loaded.
     */
    private void loadFolder( DavFolder folder )
    {
        // The old selection and buttons go before loading, so no stale button stays selected while
        // the new list is built.
        selectionModel.clearSelection();
        resourcePanel.removeAll();
        if( folder != null )
        {
            FolderLoadTask sw = new FolderLoadTask( folder );
            // The progress display is parented to the resource grid while it is showing, and
            // otherwise to the chooser dialog's owner.
            ProgressRunner runner = new ProgressRunner( resourcePanel.isShowing() ? resourcePanel : model.getDialog().getOwner(), sw );
            try
            {
                // If loading is interrupted or fails, resources stays null. The filter below then
                // shows no resources.
                resources = null;
                // The runner's call returns the task's result as a list; an exception skips the
                // assignment and leaves resources null.
                resources = (List)runner.call();
            }
            catch( InterruptedException e )
            {
                // ignore
            }
            catch( ExecutionException e )
            {
                BaseUtils.a( e );
            }

            if( resources != null )
            {
                // Sorts by name ignoring case, so "beta", "Alpha", "gamma" become "Alpha", "beta",
                // "gamma".
                Collections.sort( resources, new Comparator()
                {
                    public int compareResources( DavResource o1, DavResource o2 )
                    {
                        return o1.getName().compareToIgnoreCase( o2.getName() );
                    }

                    public int compare( Object o1, Object o2 )
                    {
                        return compareResources( (DavResource)o1, (DavResource)o2 );
                    }
                } );

                // applyFilter clears resources and refills it from this copy, so the copy must be
                // a separate list.
                allResources = new ArrayList();
                if( this.resources != null )
                {
                    allResources.addAll( this.resources );
                }
            }
        }
        // Reapplies the current filter to the new list, which also creates the buttons.
        applyFilter( filter );
    }

    /**
     * Set the current folder for this view.
     *
     * @param folder the folder that was opened.
     */
    public void setFolder( DavFolder folder )
    {
        // The incoming folder's cache is cleared only when it differs from the current folder;
        // passing the same folder again keeps its cache.
        if( folder != null && !folder.equals( this.folder ) )
        {
            folder.clearCache();
        }
        this.folder = folder;
        // While the panel is hidden, only the field changes and nothing loads.
        if( panel != null && panel.isShowing() )
        {
            loadFolder( folder );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onResourcesSelected( DavResource... resources )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void folderOpened( DavFolder folder )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void folderAction( DavFolder folder, Object arg )
    {
        // Only a DavResource argument matters: every selected button showing that resource is
        // deselected and selected again, so the selection ends with the same buttons.
        if( arg instanceof DavResource )
        {
            DavResource resFilter = (DavResource)arg;
            for( ResourceButton button : (List<ResourceButton>)selectionModel.getSelected() )
            {
                DavResource res = button.getResource();
                if( res != null && res.equals( resFilter ) )
                {
                    selectionModel.deselect( button );
                    selectionModel.select( button );
                }
            }
        }
    }

    /**
     * Selects the given resource in the view.
     *
     * The resource must be contained within the current folder.
     *
     * @param resource the resource to select.
     */
    public void selectResource( DavResource resource )
    {
        // Clears the selection and selects each button whose resource equals the argument, so
        // getResource must not return null here. The state then gets a one-element array, or null
        // when no button matched.
        selectionModel.clearSelection();
        DavResource selectedResource = null;
        for( Component comp : resourcePanel.getComponents() )
        {
            if( comp instanceof ResourceButton )
            {
                ResourceButton button = (ResourceButton)comp;
                if( button.getResource().equals( resource ) )
                {
                    selectionModel.select( button );
                    selectedResource = resource;
                }
            }
        }
        model.setCurrentResources( selectedResource == null ? null : new DavResource[]{ selectedResource } );
    }

    /**
     * {@inheritDoc}
     */
    public void reloadFolder( DavFolder folder )
    {
        // Clears the state's current resources and sends a folder action with null arguments
        // before the buttons are rebuilt.
        model.setCurrentResources( (DavResource[])null );
        model.notifyFolderAction( null, null );
        loadFolder( folder );

    }

    /**
     * {@inheritDoc}
     */
    public void setFilter( String filter )
    {
        // In multi-selection mode the first match is selected after filtering; for example filter
        // "rep" over "Report A" and "sales report" selects "Report A". Single-selection mode
        // leaves nothing selected.
        applyFilter( filter );

        if( resources != null && selectionModel.getMode() != ListSelectionModel.SINGLE_SELECTION
            && resources.size() > 0 )
        {
            selectResource( (DavResource)resources.get( 0 ) );
        }
    }

    private void applyFilter( String filter )
    {
        // Rebuilds the grid from scratch on every call, so any existing selection is dropped.
        selectionModel.clearSelection();
        resourcePanel.removeAll();
        this.filter = filter;

        // With resources null, because nothing has loaded or the load failed, no buttons are added
        // and the grid stays empty.
        if( resources != null )
        {
            resources.clear();
            if( allResources != null )
            {
                for( DavResource res : (ArrayList<DavResource>)allResources )
                {
                    // A null or empty filter keeps every resource. Otherwise both name and filter
                    // are lowercased and the filter is wrapped in asterisks, so "Rep" gives the
                    // pattern "*rep*" and matches "sales report.rpt" regardless of case.
                    if( filter == null
                        || filter.length() == 0
                        || StringFunctions.likeCaseSensitive( res.getName()
                            .toLowerCase(), "*" + filter.toLowerCase() + "*" ) )
                    {
                        resources.add( res );
                    }
                }
            }

            // Each button gets the range-click listener and the shared mouse handler, for popups
            // and right-click selection.
            for( DavResource res : (List<DavResource>)resources )
            {
                ResourceButton button = new ResourceButton( res );
                button.addClickListener( buttonActionListener );
                button.addMouseListener( mouseHandler );
                resourcePanel.add( button );
            }
        }

        // Validation and repaint are needed after removeAll and add, or the grid would keep
        // showing the old layout.
        resourcePanel.validate();
        resourcePanel.repaint();
        scrollPane.validate();
    }

    /**
     * Returns the name of this view.
     *
     * @return name of the view.
     */
    @Override
    public String toString()
    {
        // The view's display name is the localized text for this key.
        return Messages.getText( "gui.label.previewview" );
    }

    /**
     * Linear search over resourcePanel; returns -1 when the button is not a child of it.
     */
    private int indexOfButton( ResourceButton button )
    {
        for( int i = 0; i < resourcePanel.getComponentCount(); i++ )
        {
            if( button.equals( resourcePanel.getComponent( i ) ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * A button to visually represent a single resource.
     */
    protected class ResourceButton extends JPanel {

        /**
         * Set once in the constructor and must not be null, because its name is read right away.
         */
        private final DavResource resource;

        /**
         * Drawn by paint and read by the range and toggle logic; changing it does not by itself
         * change selectionModel.
         */
        private boolean selected;

        /**
         * Set by mouse enter and exit; draws the hover outline.
         */
        private boolean hovered;

        /**
         * Notified by a mouse click and by Enter on an unselected button, each time with an
         * ActionEvent carrying the input's modifiers.
         */
        private List clickListeners = new ArrayList();

        private JLabel iconLabel;

        private JLabel nameLabel;

        /**
         * Create a new ResourceButton for the given resource.
         *
         * @param resource that this button represents.
         */
        public ResourceButton( final DavResource resource )
        {
            super( new BorderLayout() );
            setBorder( new EmptyBorder( 4, 4, 4, 4 ) );
            setSelected( false );
            this.resource = resource;
            // The name serves as tooltip and first caption; the caption goes away once a thumbnail
            // is set.
            setToolTipText( resource.getName() );
            setCaption( resource.getName() );
            setFocusable( true );
            // Disabling focus traversal keys lets Tab and Shift+Tab reach the input map, where
            // nextFocus and prevFocus move focus out of the grid.
            setFocusTraversalKeysEnabled( false );
            this.hovered = false;

            this.iconLabel = new JLabel();
            iconLabel.setHorizontalAlignment( SwingConstants.CENTER );
            // The file view's default icon is shown until a thumbnail is available.
            iconLabel.setIcon( new ImageIcon( model.getFileView().getDefaultIcon() ) );
            add( iconLabel, BorderLayout.CENTER );

            setupListeners();

            FileView fileView = model.getFileView();
            // A cached thumbnail replaces the caption and icon at once; otherwise the button is
            // handed to the file view's loadThumbnail.
            if( resource.isThumbnailCached() )
            {
                setCaption( (String)null );
                setThumbnail( fileView.getThumbnail( resource ) );
            }
            else
            {
                fileView.loadThumbnail( this );
            }
        }

        /**
         * {@inheritDoc}
         *
         * Paints a border around the button when the button is hovered or selected.
         */
        @Override
        public void paint( Graphics g )
        {
            // The children are painted first, so the outlines drawn below sit on top of them.
            super.paint( g );
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON );
            int cornerRadius = 10;

            // Hover or focus draws a one-pixel dark outline at the edge. Selection adds a
            // two-pixel bright outline inset by one pixel, so both show together; a 100 by 80
            // button gets its selection rectangle at (1,1) with size 97 by 77.
            if( hovered || isFocusOwner() )
            {
                g.setColor( LaF.jfcBlueDark );
                g.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, cornerRadius, cornerRadius );
            }

            if( isSelected() )
            {
                g.setColor( LaF.jfcBlueBright );
                g2d.setStroke( new BasicStroke( 2.0f ) );
                g.drawRoundRect( 1, 1, getWidth() - 3, getHeight() - 3, cornerRadius, cornerRadius );
            }
        }

        private void setupListeners()
        {
            addMouseListener( new MouseAdapter()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void mouseExited( MouseEvent e )
                {
                    super.mouseExited( e );
                    hovered = false;
                    repaint();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void mouseEntered( MouseEvent e )
                {
                    super.mouseEntered( e );
                    hovered = true;
                    repaint();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    super.mouseClicked( e );
                    // Focus is requested before the click listeners run, and the mouse modifiers
                    // are copied into the event so buttonActionListener can tell Shift and
                    // shortcut-key clicks apart.
                    requestFocus();
                    repaint();

                    ActionEvent event =
                        new ActionEvent( ResourceButton.this, 0, null, e
                            .getModifiers() );
                    for( Object l : clickListeners )
                    {
                        ( (ActionListener)l ).actionPerformed( event );
                    }
                }
            } );

            addFocusListener( new FocusListener()
            {
                public void focusLost( FocusEvent e )
                {
                    repaint();
                }

                public void focusGained( FocusEvent e )
                {
                    // Assumes the parent chain button, resourcePanel, viewport, scroll pane. When
                    // neither the top-left nor the bottom-right corner is visible, the bar scrolls
                    // to the button's top: a view from 0 to 300 and a button at y 400 gives value
                    // 400.
                    repaint();
                    Rectangle bounds = getBounds();
                    if( getParent() != null )
                    {
                        JScrollPane pane = (JScrollPane)getParent().getParent().getParent();
                        Rectangle rectangle = pane.getViewport().getViewRect();

                        if( !rectangle.contains( bounds.getLocation() )
                            && !rectangle.contains( new Point( bounds.getLocation().x
                                + bounds.width, bounds.getLocation().y + bounds.height ) ) )
                        {
                            pane.getVerticalScrollBar().setValue( bounds.y );
                        }
                    }
                }
            } );

            // Space alone, with the shortcut key or with Shift all map to "select", which toggles
            // this button through handleSelection.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "select" );
            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask() ), "select" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, InputEvent.SHIFT_MASK ),
                "select" );

            // Tab and Shift+Tab leave the grid at once instead of stepping through each button.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "nextFocus" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_MASK ),
                "prevFocus" );
            // Enter selects if needed and then approves the dialog.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "selectEnter" );

            // The arrow keys alone, with Shift or with the shortcut key share one action per
            // direction; the actions read the modifiers themselves.
            getInputMap()
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "right" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), "left" );

            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK ), "right" );
            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK ), "left" );
            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask() ), "right" );
            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask() ), "left" );

            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK ),
                "down" );
            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask() ), "down" );

            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "down" );

            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, InputEvent.SHIFT_MASK ),
                "up" );
            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_UP, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask() ), "up" );

            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "up" );

            getInputMap().put(
                KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask() ), "selectAll" );

            // prevButton and button are this same button, so Shift or shortcut plus Space on a
            // selected button deselects it.
            getActionMap().put( "select", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    handleSelection( e, ResourceButton.this, ResourceButton.this );
                }
            } );

            // Moves focus on from the last button, so focus goes to the component after the grid;
            // with no buttons it moves on from this one.
            getActionMap().put( "nextFocus", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    Component[] components = resourcePanel.getComponents();
                    if( components != null && components.length > 0 )
                    {
                        components[components.length - 1].transferFocus();
                    }
                    else
                    {
                        transferFocus();
                    }
                }
            } );
            // Moves focus back from the first button, so focus goes to the component before the
            // grid.
            getActionMap().put( "prevFocus", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    Component[] components = resourcePanel.getComponents();
                    if( components != null && components.length > 0 )
                    {
                        components[0].transferFocusBackward();
                    }
                    else
                    {
                        transferFocusBackward();
                    }
                }
            } );

            getActionMap().put( "selectEnter", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // An unselected button first gets the same handling as a click, so the
                    // approved selection includes it; approval then happens in either case.
                    if( !isSelected() )
                    {

                        ActionEvent event =
                            new ActionEvent( ResourceButton.this, 0,
                                null, e.getModifiers() );
                        for( Object l : clickListeners )
                        {
                            ( (ActionListener)l ).actionPerformed( event );
                        }
                    }
                    model.fireApprove();
                }
            } );

            getActionMap().put( "right", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // Moves to the next component index. With exactly the shortcut key only focus
                    // moves; otherwise handleSelection treats the move as select, extend or
                    // shrink.
                    int index = indexOfButton( ResourceButton.this );
                    if( index < resourcePanel.getComponentCount() - 1 )
                    {
                        index++;
                        Component buttonFoo = resourcePanel.getComponent( index );
                        if( buttonFoo instanceof ResourceButton )
                        {
                            ResourceButton button = (ResourceButton)buttonFoo;

                            if( e.getModifiers() != Toolkit.getDefaultToolkit()
                                .getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, ResourceButton.this, button );
                            }
                            button.requestFocus();
                        }
                    }
                }
            } );
            getActionMap().put( "left", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // Mirrors "right" towards the previous index; at index 0 nothing happens.
                    int index = indexOfButton( ResourceButton.this );
                    if( index > 0 )
                    {
                        index--;
                        Component buttonFoo = resourcePanel.getComponent( index );
                        if( buttonFoo instanceof ResourceButton )
                        {
                            ResourceButton button = (ResourceButton)buttonFoo;

                            if( e.getModifiers() != Toolkit.getDefaultToolkit()
                                .getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, ResourceButton.this, button );
                            }
                            button.requestFocus();
                        }
                    }
                }
            } );

            getActionMap().put( "down", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // Steps forward one button at a time until one lies on a lower row and at or
                    // right of this x, or the list ends. With four per row, from index 1 at x 100
                    // it visits 2, 3, 4 at x 0, then 5 at x 100 and stops there.
                    int index = indexOfButton( ResourceButton.this );
                    Point p = getLocation();
                    int x = p.x;
                    int y = p.y;

                    boolean earlier = false;
                    boolean later = false;
                    ResourceButton prevButton = ResourceButton.this;

                    while( index < resourcePanel.getComponentCount() - 1 && !( earlier && later ) )
                    {
                        index++;
                        Component buttonFoo = resourcePanel.getComponent( index );
                        if( buttonFoo instanceof ResourceButton )
                        {
                            ResourceButton button = (ResourceButton)buttonFoo;
                            Point p2 = button.getLocation();
                            if( !earlier )
                            {
                                earlier = p2.y > y;
                            }
                            if( earlier && !later )
                            {
                                later = p2.x >= x;
                            }

                            // Each visited button goes through handleSelection with its
                            // predecessor, so Shift+Down covers every button passed; with no
                            // modifiers each step clears and selects.
                            if( e.getModifiers() != Toolkit.getDefaultToolkit()
                                .getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, prevButton, button );
                            }
                            prevButton = button;
                        }
                    }

                    prevButton.requestFocus();
                }
            } );
            getActionMap().put( "up", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // Mirrors "down": steps backwards until a button lies on a higher row and at
                    // or left of this x, or index 0 is reached.
                    int index = indexOfButton( ResourceButton.this );
                    Point p = getLocation();
                    int x = p.x;
                    int y = p.y;

                    boolean earlier = false;
                    boolean later = false;

                    ResourceButton prevButton = ResourceButton.this;
                    while( index > 0 && !( earlier && later ) )
                    {
                        index--;
                        Component buttonFoo = resourcePanel.getComponent( index );
                        if( buttonFoo instanceof ResourceButton )
                        {
                            ResourceButton button = (ResourceButton)buttonFoo;
                            Point p2 = button.getLocation();
                            if( !earlier )
                            {
                                earlier = p2.y < y;
                            }
                            if( earlier && !later )
                            {
                                later = p2.x <= x;
                            }

                            if( e.getModifiers() != Toolkit.getDefaultToolkit()
                                .getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, prevButton, button );
                            }
                            prevButton = button;
                        }
                    }

                    prevButton.requestFocus();
                }
            } );

            getActionMap().put( "selectAll", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // Selects every button not yet selected, leaving those already selected
                    // untouched.
                    int index = 0;
                    while( index <= resourcePanel.getComponentCount() - 1 )
                    {
                        Component buttonFoo = resourcePanel.getComponent( index++ );
                        if( buttonFoo instanceof ResourceButton )
                        {
                            ResourceButton button = (ResourceButton)buttonFoo;
                            if( !button.isSelected() )
                            {
                                selectionModel.select( button );
                            }
                        }
                    }
                }
            } );
        }

        /**
         * A selected target with any modifier shrinks the selection: with exactly Shift or the
         * shortcut key, the selected button being left is deselected. Otherwise, with no modifiers
         * the selection is cleared first, and the target is then toggled. For example, Shift+Right
         * from selected A onto unselected B selects B, and Shift+Left back onto A deselects B.
         */
        private void handleSelection( ActionEvent e, ResourceButton prevButton,
            ResourceButton button )
        {
            if(
            // selected und selection abwählen
            ( button.isSelected() && e.getModifiers() != 0 )

            )
            {
                if( ( e.getModifiers() == InputEvent.SHIFT_MASK || e.getModifiers() == Toolkit
                    .getDefaultToolkit().getMenuShortcutKeyMask() )
                    && prevButton.isSelected() )
                {
                    selectionModel.deselect( prevButton );
                }
            }
            else
            // das button selected und nicht selected abwählen
            {
                if( e.getModifiers() == 0 )
                {
                    selectionModel.clearSelection();
                }
                if( button.isSelected() )
                {
                    selectionModel.deselect( button );
                }
                else
                {
                    selectionModel.select( button );
                }

            }
        }

        /**
         * Adds a click listener to this button.
         *
         * @param actionPerformed ActionListener that will react on clicks.
         */
        public void addClickListener( ActionListener actionPerformed )
        {
            this.clickListeners.add( actionPerformed );
        }

        /**
         * Sets whether this button is selected or not.
         *
         * Note that this does not affect the view!
         *
         * @param selected true if the button is selected to be visually highlighted.
         */
        public void setSelected( boolean selected )
        {
            // Only the flag and the painted outline change; the selection model and chooser state
            // are not updated.
            this.selected = selected;
            repaint();
        }

        /**
         * Returns whether this button is selected or not.
         *
         * @return true if this button is currently selected meaning highlighted.
         */
        public boolean isSelected()
        {
            return selected;
        }

        /**
         * Returns the resource this button represents.
         *
         * @return the represented resource.
         */
        public DavResource getResource()
        {
            return resource;
        }

        /**
         * Sets the thumbnail icon for this button.
         *
         * @param thumbnail icon that will be set.
         */
        public void setThumbnail( ImageIcon thumbnail )
        {
            iconLabel.setIcon( thumbnail );
            // Revalidation lets the layout adapt to a thumbnail whose size differs from the
            // default icon.
            revalidate();
        }

        /**
         * Sets the caption of this button. If the caption is set to null, the label will be removed.
         *
         * @param caption that will be set.
         */
        public void setCaption( String caption )
        {
            // The old label is always removed, so repeated calls never stack captions; a null
            // caption leaves the button with its icon only.
            if( nameLabel != null )
            {
                remove( nameLabel );
            }
            nameLabel = null;

            if( caption != null )
            {
                nameLabel = new JLabel( caption );
                nameLabel.setHorizontalAlignment( SwingConstants.CENTER );
                add( nameLabel, BorderLayout.SOUTH );
            }
            revalidate();
        }
    }
}
