/*
 * Shows the entries of a DAV folder as a grid of thumbnail tiles in a scroll pane and keeps a
 * shared selection model in step with the chooser context. setFolder and openFolder fetch the
 * listing through a progress runner, sort it by name ignoring case, and keep a full copy.
 * applyFilter then rebuilds one PreviewItem tile per matching entry. Each tile paints its
 * thumbnail or a default image, a fading reflection, a SelectionBorder and its clipped name. Mouse
 * presses and key bindings on tiles go through itemActionListener or handleSelection to change
 * selectionModel, whose listener pushes the selected resources back to the chooser. loadFolder and
 * applyFilter use panels that getView creates lazily, so getView has to run before a folder is
 * loaded or filtered.
 */
package com.inet.report.repository.filechooser.view;

import com.inet.lib.swing.layout.PageLayout;
import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A PreviewPanel which shows all content as a preview. If a preview is not available, in general reports and images,
 * it will show a generic file icon.
 */
public class PreviewView implements ActiveView, FolderListener
{
    /**
     * Outer BorderLayout panel returned by getView. It stays null until the first getView call,
     * and setFolder uses that to skip loading.
     */
    private JPanel container;

    /**
     * Holds one PreviewItem per filtered resource, in the same order as resources. indexOfItem,
     * range selection and arrow-key navigation all depend on this component index order.
     */
    private JPanel thumbnailPanel;

    private JScrollPane scrollPane;

    /**
     * One listener shared by every tile; applyFilter attaches it to each new tile. It turns a tile
     * press into a plain, shift-range or menu-shortcut toggle selection.
     */
    private ActionListener itemActionListener;

    private final FileChooserContext chooser;

    /**
     * Its mode is fixed in the constructor. Its listener forwards every change to the chooser as
     * an array of resources.
     */
    private SelectableList selectionModel;

    private ContextMenu contextMenu;

    /**
     * Registered on the thumbnail panel itself and on every tile, so popups also work over empty
     * space between tiles. The popup trigger is tested on both press and release because Swing
     * platforms report it on different events.
     */
    private MouseAdapter mouseHandler = new MouseAdapter()
    {
        @Override
        public void mousePressed( MouseEvent e )
        {
            // select on right click
            if( e.getButton() == MouseEvent.BUTTON3 )
            {
                selectClicked( e );
            }
            // A double left-click navigates back only when the mode is not single selection; in
            // single-selection mode a double click does nothing here.
            if( selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION
                && e.getButton() == MouseEvent.BUTTON1 )
            {
                if( e.getClickCount() == 2 )
                {
                    chooser.fireNavigateBack();
                }
            }
            // Shows the context menu at the press point, in the coordinates of the clicked
            // component, either a tile or the panel.
            if( e.isPopupTrigger() )
            {
                Point location = e.getPoint();
                contextMenu.show( e.getComponent(), location.x, location.y );
            }
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                Point location = e.getPoint();
                contextMenu.show( e.getComponent(), location.x, location.y );
            }
        }

        // Acts only when the source is a tile. It replaces the selection with the clicked tile
        // when at most one tile is selected, so a right-click inside a multi-selection keeps that
        // selection for the menu. In single-selection mode clearSelection is not called before
        // addToSelection.
        private void selectClicked( MouseEvent e )
        {
            if( e.getSource() instanceof PreviewItem )
            {
                if( selectionModel.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION
                    || selectionModel.getSelectionCount() <= 1 )
                {
                    if( selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION )
                    {
                        selectionModel.clearSelection();
                    }
                    PreviewItem selectedItem = (PreviewItem)e.getSource();
                    selectionModel.addToSelection( selectedItem );
                }
            }
        }
    };

    /**
     * The entries currently shown, in tile order. It is null when no folder is loaded or the
     * listing failed. applyFilter clears and refills this list in place.
     */
    private List<DavResource> resources;

    /**
     * Sorted full listing of the loaded folder, used as the source that every filter pass reads
     * from.
     */
    private ArrayList<DavResource> allResources;

    /**
     * Last filter text; loadFolder applies it again after each load.
     */
    private String filter;

    private DavFolder folder;

    /**
     * The tile that last gained focus or was chosen by selectResource. It serves as the anchor for
     * shift-click range selection.
     */
    private PreviewItem focusedItem = null;

    private Color unselectedColor = Color.LIGHT_GRAY;

    /**
     * Fallback highlight color, used only when the system text selection color is null.
     */
    private Color selectionColor = new Color( 222, 125, 51 );

    /**
     * The three SelectionBorder variants cover selected, selected plus focused, and focused only.
     * Tiles switch between them and defaultBorder as selection and focus change.
     */
    private Border selectedBorder = new SelectionBorder( true, false );

    private Border focusedSelectedBorder = new SelectionBorder( true, true );

    private Border focusedBorder = new SelectionBorder( false, true );

    /**
     * Unselected, unfocused look: a 6-pixel empty margin around a light gray line.
     */
    private Border defaultBorder = BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ),
                                                                      BorderFactory.createLineBorder( unselectedColor ) );

    /**
     * Create a new PreviewPanel.
     * @param chooser The FileChooser which is used with the GUI.
     * @param selectionMode The selection mode of this chooser.
     */
    public PreviewView( FileChooserContext chooser, int selectionMode )
    {
        // use the system selection color instead
        Color systemSelectionColor = new JTextField().getSelectionColor();
        // A null system color keeps the built-in orange.
        if( systemSelectionColor != null )
        {
            selectionColor = systemSelectionColor;
        }

        this.chooser = chooser;
        // Registers this view with the chooser for both selection and folder notifications.
        chooser.addSelectionListener( this );
        chooser.addFolderListener( this );
        this.contextMenu = new ContextMenu( chooser );
        // A selectionMode of 0 means multiple interval selection; any other value means single
        // selection.
        selectionModel = new SelectableList( selectionMode == 0 ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                        : ListSelectionModel.SINGLE_SELECTION );
        // Rebuilds the whole array from the model on each change, so the chooser always gets the
        // complete current selection, or an empty array when nothing is selected.
        selectionModel.addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent e )
            {
                List<PreviewItem> selection = selectionModel.getSelectedItems();
                DavResource[] selectedResources = new DavResource[selection.size()];
                for( int i = 0; i < selection.size(); i++ )
                {
                    PreviewItem item = selection.get( i );
                    selectedResources[i] = item.getResource();
                }
                PreviewView.this.chooser.setSelectedResources( selectedResources );
            }
        } );

        // The anchor is focusedItem, else the keyboard focus owner if it is a tile, else the
        // pressed tile itself. Without Shift the anchor is reset to the pressed tile, so only that
        // tile is processed. With Shift the loop walks from the anchor to the pressed tile, both
        // included. Example: anchor index 2, pressed index 5, direction 1, so tiles 2, 3, 4 and 5
        // are visited.
        itemActionListener = new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                Object source = e.getSource();
                if( source instanceof PreviewItem )
                {
                    PreviewItem selectedItem = (PreviewItem)source;
                    // -1 means no anchor tile was found in the panel.
                    int activeIndex = -1;
                    boolean selection = false;
                    Component active = focusedItem;
                    if( active == null )
                    {
                        active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    }
                    if( !( active instanceof PreviewItem ) )
                    {
                        active = selectedItem;
                    }

                    if( active instanceof PreviewItem )
                    {
                        PreviewItem item = (PreviewItem)active;
                        activeIndex = indexOfItem( item );
                        // Shift extends the selection only when the anchor tile itself is
                        // selected.
                        selection = item.isSelected();
                    }
                    int modifier = e.getModifiers();
                    int currentIndex = indexOfItem( selectedItem );

                    if( activeIndex == -1 || ( modifier & Event.SHIFT_MASK ) == 0 )
                    {
                        activeIndex = currentIndex;
                    }

                    // When anchor and target are the same, direction is -1, but the loop still
                    // runs only once because hasNext turns false.
                    int direction = activeIndex < currentIndex ? 1 : -1;
                    boolean hasNext = true;

                    while( hasNext )
                    {
                        Component component = thumbnailPanel.getComponent( activeIndex );
                        if( component instanceof PreviewItem )
                        {
                            PreviewItem item = (PreviewItem)component;
                            // Range case (selected anchor, multiple-interval mode, Shift held):
                            // every visited tile is added to the selection.
                            if( selection && selectionModel.getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                && ( modifier & Event.SHIFT_MASK ) != 0 )
                            {
                                if( selectionModel.getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                    && ( modifier & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) == 0
                                    && ( modifier & Event.SHIFT_MASK ) == 0 )
                                {
                                    selectionModel.clearSelection();
                                }
                                selectionModel.addToSelection( item );
                            }
                            else
                            {
                                // A plain press selects only this tile, and a menu-shortcut press
                                // toggles it. Shift without the shortcut, when the anchor is
                                // unselected, changes nothing.
                                if( ( modifier & Event.SHIFT_MASK ) == 0
                                    && ( modifier & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) == 0 )
                                {
                                    selectionModel.clearSelection();
                                    selectionModel.addToSelection( item );
                                }
                                else if( ( modifier & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) != 0 )
                                {
                                    if( item.isSelected() )
                                    {
                                        selectionModel.removeFromSelection( item );
                                    }
                                    else
                                    {
                                        selectionModel.addToSelection( item );
                                    }
                                }
                            }
                        }
                        // hasNext is computed before the step, so the tile at currentIndex is the
                        // last one visited. Example: from 2 toward 5, the loop stops after index
                        // 5.
                        hasNext = activeIndex != currentIndex && activeIndex > -1
                                  && activeIndex <= thumbnailPanel.getComponentCount() - 1;
                        activeIndex = activeIndex + direction;
                    }

                    DavResource resource = selectedItem.getResource();
                    // Search results mix entries from many folders, so pressing a tile there fires
                    // a folder action for that entry's parent folder.
                    if( PreviewView.this.chooser.getCurrentFolder() instanceof SearchFolder )
                    {
                        DavFolder parent = resource == null ? null : resource.getParent();
                        if( parent != null )
                        {
                            PreviewView.this.chooser.fireFolderAction( null, parent );
                        }
                    }
                }
            }
        };
    }

    /** {@inheritDoc} */
    public JPanel getView()
    {
        // The first call builds the UI. The panel-level mouse handler is added only once, here.
        if( container == null )
        {
            initComponents();
            thumbnailPanel.addMouseListener( mouseHandler );
        }
        return container;
    }

    private void initComponents()
    {
        container = new JPanel( new BorderLayout() );

        // The preferred size comes straight from the PageLayout, so the scroll pane sizes the view
        // from the tile arrangement.
        thumbnailPanel = new JPanel( new PageLayout( 10, 10 ) )
        {

            private static final long serialVersionUID = 1L;

            /** {@inheritDoc} */
            @Override
            public Dimension getPreferredSize()
            {
                return ( (PageLayout)getLayout() ).getPreferredSize( this );
            }

        };
        scrollPane = new JScrollPane( thumbnailPanel );
        JScrollBar verticalScrollbar = scrollPane.getVerticalScrollBar();
        // Page scrolling moves 130 pixels, which matches a tile's preferred height; a unit step
        // moves 32 pixels.
        verticalScrollbar.setBlockIncrement( 130 );
        verticalScrollbar.setUnitIncrement( 32 );
        container.add( scrollPane );

        // Uses the platform menu shortcut mask, so select-all is Ctrl+A or Cmd+A depending on the
        // system.
        KeyStroke selectAllKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_A,
                                                               Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );

        // Binds in the container's focused input map. The action forwards to the select-all action
        // bound on the first tile, which selects every tile; nothing happens when the panel is
        // empty.
        container.getInputMap().put( selectAllKeyStroke, "selectAll" );
        container.getActionMap().put( "selectAll", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                if( thumbnailPanel.getComponentCount() > 0 )
                {
                    Component component = thumbnailPanel.getComponent( 0 );
                    if( component instanceof JComponent )
                    {
                        JComponent jComponent = (JComponent)component;
                        Object actionId = jComponent.getInputMap().get( selectAllKeyStroke );
                        Action selectAllAction = jComponent.getActionMap().get( actionId );
                        if( selectAllAction != null )
                        {
                            AbstractAction action = (AbstractAction)selectAllAction;
                            action.actionPerformed( e );
                        }
                    }
                }
            }
        } );
    }

    /**
     * Clears the selection and tiles, then fetches the listing through a ProgressRunner and blocks
     * on its result. An interrupt leaves resources null, and an ExecutionException is reported
     * through BaseUtils.error. applyFilter runs in every case, so a null folder or a failed load
     * ends with an empty panel.
     */
    private void loadFolder( DavFolder aFolder )
    {
        selectionModel.clearSelection();
        thumbnailPanel.removeAll();
        if( aFolder != null )
        {
            FolderListingTask task = new FolderListingTask( aFolder );
            // The progress UI is attached to the panel when it is on screen; otherwise it goes to
            // the owner of the chooser dialog.
            ProgressRunner runner = new ProgressRunner<>( thumbnailPanel.isShowing() ? thumbnailPanel
                            : chooser.getDialog().getOwner(), task );
            // Both lists are reset before the call, so a failed or interrupted listing cannot
            // leave the previous folder's entries behind.
            resources = null;
            allResources = null;
            try
            {
                resources = (List<DavResource>)runner.call();
            }
            catch( InterruptedException e )
            {
                // ignored
            }
            catch( ExecutionException e )
            {
                BaseUtils.error( e );
            }
            if( resources != null )
            {
                // Ordering ignores case; for example "b.rpt" and "A.png" sort as "A.png", "b.rpt".
                Collections.sort( resources, new Comparator<DavResource>()
                {
                    public int compare( DavResource o1, DavResource o2 )
                    {
                        return o1.getName().compareToIgnoreCase( o2.getName() );
                    }
                } );
                // A separate copy is needed because applyFilter empties resources before refilling
                // it from allResources.
                allResources = new ArrayList<DavResource>();
                if( resources != null )
                {
                    allResources.addAll( resources );
                }
            }
        }
        applyFilter( filter );
    }

    /** {@inheritDoc} */
    public void setFolder( DavFolder aFolder )
    {
        // The folder cache is cleared only when switching to a different folder; setting the same
        // folder again keeps the cache. Loading happens right away only while the view is showing;
        // otherwise just the field is updated.
        if( aFolder != null && !aFolder.equals( folder ) )
        {
            aFolder.clearCache();
        }
        folder = aFolder;
        if( container != null && container.isShowing() )
        {
            loadFolder( folder );
        }
    }

    /** {@inheritDoc} */
    public void setSelectedResources( DavResource... resources )
    {
        // not handled here
    }

    /** {@inheritDoc} */
    public void onFolderChanged2( DavFolder folder )
    {
        // not handled here
    }

    /** {@inheritDoc} */
    public void onFolderAction( DavFolder folder, Object selection )
    {
        // Only tiles that are already selected are touched. Each one whose resource equals the
        // selection is removed from and added back to the model; a matching but unselected tile
        // stays unselected.
        if( selection instanceof DavResource )
        {
            DavResource selectedResource = (DavResource)selection;
            List<PreviewItem> selectedItems = selectionModel.getSelectedItems();
            for( PreviewItem item : selectedItems )
            {
                DavResource resource = item.getResource();
                if( resource != null && resource.equals( selectedResource ) )
                {
                    // deselect the item and select it again
                    selectionModel.removeFromSelection( item );
                    selectionModel.addToSelection( item );
                }
            }
        }
    }

    /** {@inheritDoc} */
    public void selectResource( DavResource selectedResource )
    {
        // Tile resources are never null, because the PreviewItem constructor calls getName on
        // them. Each matching tile is selected and becomes focusedItem, the anchor for later
        // shift-clicks.
        selectionModel.clearSelection();
        DavResource chosenResource = null;
        for( Component component : thumbnailPanel.getComponents() )
        {
            if( component instanceof PreviewItem )
            {
                PreviewItem item = (PreviewItem)component;
                DavResource resource = item.getResource();
                if( resource.equals( selectedResource ) )
                {
                    selectionModel.addToSelection( item );
                    chosenResource = selectedResource;
                    focusedItem = item;
                }
            }
        }
        // The chooser gets a one-element array, or null when no tile matched.
        chooser.setSelectedResources( chosenResource == null ? null : new DavResource[]{ chosenResource } );
    }

    /** {@inheritDoc} */
    public void openFolder( DavFolder aFolder )
    {
        // The chooser's selection and folder action are reset before the new listing replaces the
        // tiles.
        chooser.setSelectedResources( (DavResource[])null );
        chooser.fireFolderAction( null, null ); // reset the selected folder
        loadFolder( aFolder );
    }

    /** {@inheritDoc} */
    public void setFilter( String aFilter )
    {
        // In multiple-selection mode the first match is then selected through selectResource. In
        // single-selection mode the selection is left empty after filtering.
        applyFilter( aFilter );

        // select the first matching resource
        if( resources != null )
        {
            if( selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION && resources.size() > 0 )
            {
                selectResource( resources.get( 0 ) );
            }
        }
    }

    /**
     * @param aFilter The filter.
     */
    private void applyFilter( String aFilter )
    {
        // Rebuilds resources and the tiles from allResources. A null or empty filter keeps every
        // entry. Otherwise both name and filter are lowercased, and the filter is wrapped in '*'
        // as a pattern. Example: filter "Rep" becomes "*rep*", tested against "myreport.rpt" for
        // the entry "MyReport.rpt".
        selectionModel.clearSelection();
        thumbnailPanel.removeAll();
        filter = aFilter;
        // When no listing is loaded, the panel stays empty and only the filter text is stored.
        if( resources != null )
        {
            resources.clear();
            if( allResources != null )
            {
                for( DavResource aResource : allResources )
                {
                    if( aFilter == null
                        || aFilter.length() == 0
                        || StringFunctions.likeCaseSensitive( aResource.getName().toLowerCase(),
                                                              "*" + aFilter.toLowerCase() + "*" ) )
                    {
                        resources.add( aResource );
                    }
                }
            }
            // A new tile is created for every entry on each pass, so thumbnails are looked up
            // again after each filter change.
            for( DavResource aResource : resources )
            {
                PreviewItem pv = new PreviewItem( aResource );
                pv.addActionListener( itemActionListener );
                pv.addMouseListener( mouseHandler );
                thumbnailPanel.add( pv );
            }
        }
        // The children changed, so the panel is laid out and repainted again; scrollPane.validate
        // updates the scroll bars to the new size.
        thumbnailPanel.validate();
        thumbnailPanel.repaint();
        scrollPane.validate();
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // The view's display name comes from the localized message key.
        return Msg.getMsg( "gui.label.previewview" );
    }

    /**
     * Get the index of a child of the thumbnail panel.
     *
     * @param item The {@link PreviewItem}.
     * @return The index or -1 if the item is not on the thumbnail panel.
     */
    private int indexOfItem( PreviewItem item )
    {
        // A linear scan by equals over the panel's children; its cost grows with the number of
        // tiles.
        for( int i = 0; i < thumbnailPanel.getComponentCount(); i++ )
        {
            if( item.equals( thumbnailPanel.getComponent( i ) ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Represents a single item in the preview list.
     */
    protected class PreviewItem extends JPanel
    {
        private static final long serialVersionUID = 0L;

        /**
         * Never null, because the constructor reads its name.
         */
        private final DavResource resource;

        /**
         * Only setSelected changes this flag; it decides which border the tile shows.
         */
        private boolean selected;

        /**
         * Fired on mouse presses and on Enter for an unselected tile, with this tile as the event
         * source.
         */
        private List<ActionListener> actionListeners = new ArrayList<ActionListener>();

        /**
         * Item size plus padding and label height give the preferred tile size: 96 + 2*7 = 110
         * wide and 96 + 2*7 + 20 = 130 high.
         */
        private int itemWidth = 96;

        private int itemHeight = 96;

        private int padding = 7;

        private int labelHeight = 20;

        private String name;

        private Icon icon;

        /**
         * Cached mirrored copy of the icon's lower part. It is built on the next paint after
         * setThumbnail resets it.
         */
        private BufferedImage reflection;

        private Icon defaultIcon;

        /**
         * Creates a new item.
         *
         * @param aResource The {@link DavResource}.
         */
        public PreviewItem( DavResource aResource )
        {
            super( new BorderLayout() );
            // Sets the default border before the resource is stored; at this point the tile is not
            // the focus owner, so the unfocused border applies.
            setBorder( defaultBorder );
            setSelected( false );
            this.resource = aResource;
            this.name = aResource.getName();
            setToolTipText( name );
            setFocusable( true );
            // Disabling focus traversal keys lets Tab and Shift+Tab reach the tile's own key
            // bindings, nextFocus and prevFocus.
            setFocusTraversalKeysEnabled( false );

            // set the default icon
            defaultIcon = new ImageIcon( chooser.getImageLoader().getDefaultImage() );

            // create keyboard and mouse handling
            registerListeners();

            // load thumbnail async
            final ImageLoader loader = chooser.getImageLoader();
            // A cached thumbnail is shown at once. Otherwise the tile is handed to the image
            // loader, and the default icon is painted until setThumbnail is called.
            if( aResource.isThumbnailCached() )
            {
                setThumbnail( loader.getCachedThumbnail( aResource ) );
            }
            else
            {
                loader.loadThumbnail( this );
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void paintComponent( Graphics g )
        {
            // The icon is centered horizontally, with its bottom edge above the label and padding.
            // Example: a 110x130 tile and a 96x96 icon give x = (110-96)/2 = 7 and y = 130-20-7-96
            // = 7.
            super.paintComponent( g );

            // paint the icon
            int width = getWidth();
            int height = getHeight();
            if( icon == null )
            {
                icon = defaultIcon;
            }
            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();

            int x = ( width - iconWidth ) / 2;
            int y = height - labelHeight - padding - iconHeight;
            icon.paintIcon( this, g, x, y );

            // draw reflection
            if( reflection == null )
            {
                // The reflection height is labelHeight + padding = 27 pixels, taken from the
                // icon's mirrored bottom part.
                reflection = createReflection( icon, labelHeight + padding );
            }
            g.drawImage( reflection, x, y + iconHeight, this );

            // fade out the reflection
            Color color = getBackground();
            // A vertical gradient of the background color, from alpha 127 to opaque over those 27
            // pixels, fades the reflection into the background.
            Paint paint = new GradientPaint( x,
                                             y + iconHeight,
                                             new Color( color.getRed(), color.getGreen(), color.getBlue(), 127 ),
                                             x,
                                             y + iconHeight + labelHeight + padding,
                                             new Color( color.getRed(), color.getGreen(), color.getBlue(), 255 ) );
            ( (Graphics2D)g ).setPaint( paint );
            g.fillRect( x, y + iconHeight, iconWidth, labelHeight + padding );

            // draw border
            Border border = getBorder();
            // The border is drawn around the icon, widened by padding on each side, rather than
            // around the component; that is why paintBorder is overridden to do nothing. Example:
            // a 96-pixel icon gets a 110x110 border at (0,0).
            border.paintBorder( this, g, x - padding, y - padding, iconWidth + padding * 2, iconHeight + padding * 2 );

            // draw text
            g.setFont( new java.awt.Font( "sans", Font.PLAIN, 11 ) );
            FontMetrics fm = getFontMetrics( g.getFont() );
            // The name is clipped to the full tile width, centered, and drawn with its baseline 8
            // pixels above the bottom.
            String text = clipString( name, width, fm, true );
            g.setColor( Color.BLACK );
            g.drawString( text, ( width - fm.stringWidth( text ) ) / 2, height - 8 );
        }

        /** {@inheritDoc} */
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension( itemWidth + padding * 2, itemHeight + padding * 2 + labelHeight );
        }

        /** {@inheritDoc} */
        @Override
        protected void paintBorder( Graphics g )
        {
            // paint border in #paintComponent()
        }

        /** {@inheritDoc} */
        @Override
        public String getToolTipText( MouseEvent event )
        {
            return name;
        }

        /**
         * Creates the reflected image of the given one.
         *
         * @param icon The original image.
         * @param height The desired height of the reflected image. (May not exceed the image height)
         * @return the reflected image with the given height.
         */
        private BufferedImage createReflection( Icon icon, int height )
        {

            // The size comes from the parameter, but the field icon is painted; paintComponent
            // passes the field, so both are the same. height must not exceed the icon height, or
            // getSubimage throws.
            int width = icon.getIconWidth();
            int h = icon.getIconHeight();

            // Create an image for the reflection
            BufferedImage scaled = new BufferedImage( width, h, BufferedImage.TYPE_INT_ARGB );
            Graphics2D gOff = scaled.createGraphics();

            // Reflect the image
            gOff.translate( 0, h );
            // Translating by h and then scaling y by -1 maps each row y to h - y, so the image is
            // drawn upside down. The top rows of the result are then the icon's bottom rows,
            // mirrored.
            gOff.scale( 1, -1 );

            this.icon.paintIcon( this, gOff, 0, 0 );

            gOff.dispose();
            // The sub-image shares the pixel data of the flipped image; only its first height rows
            // are returned.
            return scaled.getSubimage( 0, 0, width, height );
        }

        /**
         * Cut the string to fit the bounds.
         *
         * @param str The string.
         * @param width The max width.
         * @param fm Used to measure the length of a String in pixel.
         * @param addDots True if '...' should be added at the end.
         * @return Ether the original string or the cut string.
         */
        public String clipString( String str, int width, FontMetrics fm, boolean addDots )
        {
            // If the string does not fit, characters are dropped from the end until it fits the
            // width minus the width of "...". Example: width 100 and dots 9 pixels wide give a
            // 91-pixel target. If no characters fit, the result is "..." alone.
            int widthPx = fm.stringWidth( str );
            if( widthPx <= width )
            {
                return str;
            }
            String dots = "...";
            int w = width - ( addDots ? fm.stringWidth( dots ) : 0 );
            while( widthPx > w && str.length() > 0 )
            {
                str = str.substring( 0, str.length() - 1 );
                widthPx = fm.stringWidth( str );
            }
            return addDots ? str + dots : str;
        }

        private void registerListeners()
        {
            // Hover borders: entering always shows a focused-style border; leaving restores the
            // border that matches the real focus and selection state.
            addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseExited( MouseEvent arg0 )
                {
                    if( isSelected() )
                    {
                        setBorder( isFocusOwner() ? focusedSelectedBorder : selectedBorder );
                    }
                    else
                    {
                        setBorder( isFocusOwner() ? focusedBorder : defaultBorder );
                    }
                }

                @Override
                public void mouseEntered( MouseEvent arg0 )
                {
                    if( isSelected() )
                    {
                        setBorder( focusedSelectedBorder );
                    }
                    else
                    {
                        setBorder( focusedBorder );
                    }
                }

                // Focus is requested first, so focusGained updates focusedItem before the
                // listeners use it as the range anchor.
                @Override
                public void mousePressed( MouseEvent me )
                {
                    requestFocus();
                    repaint();
                    // The mouse modifiers are passed on, so the listener can test Shift and the
                    // menu shortcut against the same masks as for key events.
                    ActionEvent ae = new ActionEvent( PreviewItem.this, 0, null, me.getModifiers() );
                    // A right click on a selected item keeps the selection for the context menu.
                    boolean keepSelection = me.getButton() == MouseEvent.BUTTON3 && isSelected();
                    // A right-click on a selected tile skips every listener, so the existing
                    // multi-selection survives for the context menu.
                    for( Iterator<ActionListener> it = actionListeners.iterator(); !keepSelection && it.hasNext(); )
                    {
                        ActionListener al = it.next();
                        al.actionPerformed( ae );
                    }

                    if( isSelected() )
                    {
                        setBorder( focusedSelectedBorder );
                    }
                    else
                    {
                        setBorder( focusedBorder );
                    }
                }
            } );

            addFocusListener( new FocusListener()
            {

                public void focusLost( FocusEvent e )
                {
                    if( !isSelected() )
                    {
                        setBorder( defaultBorder );
                    }
                    else
                    {
                        setBorder( selectedBorder );
                    }
                    repaint();
                }

                public void focusGained( FocusEvent e )
                {
                    // Records this tile as the anchor for later shift-clicks.
                    focusedItem = PreviewItem.this;
                    repaint();

                    // The parent chain is tile, thumbnail panel, viewport, scroll pane. The view
                    // scrolls only when neither the tile's top-left nor its bottom-right corner is
                    // visible, and it then aligns the tile's top with the viewport.
                    Rectangle rect = getBounds();
                    if( getParent() != null )
                    {
                        // scroll viewport
                        JScrollPane pane = (JScrollPane)getParent().getParent().getParent();
                        Rectangle viewRect = pane.getViewport().getViewRect();
                        if( !viewRect.contains( rect.getLocation() )
                            && !viewRect.contains( new Point( rect.getLocation().x + rect.width, rect.getLocation().y + rect.height ) ) )
                        {
                            pane.getVerticalScrollBar().setValue( rect.y );
                        }
                    }
                    if( isSelected() )
                    {
                        setBorder( focusedSelectedBorder );
                    }
                    else
                    {
                        setBorder( focusedBorder );
                    }
                }
            } );

            // Space (plain, Shift or menu shortcut), Tab and Shift+Tab, Enter, the four arrows
            // (plain, Shift or menu shortcut) and select-all are bound in this tile's focused
            // input map.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "select" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "select" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, Event.SHIFT_MASK ), "select" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "nextFocus" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, Event.SHIFT_MASK ), "prevFocus" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "selectEnter" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "right" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), "left" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, Event.SHIFT_MASK ), "right" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, Event.SHIFT_MASK ), "left" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "right" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "left" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Event.SHIFT_MASK ), "down" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "down" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "down" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, Event.SHIFT_MASK ), "up" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "up" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "up" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "selectAll" );

            // Space treats this tile as both the current and the next item, so handleSelection
            // changes only this tile.
            getActionMap().put( "select", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    handleSelection( e, PreviewItem.this, PreviewItem.this );
                }
            } );

            // Tab moves on from the last tile, so focus leaves the grid instead of stepping
            // through every tile. Shift+Tab moves back from the first tile in the same way.
            getActionMap().put( "nextFocus", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    Component[] comps = thumbnailPanel.getComponents();
                    if( comps != null && comps.length > 0 )
                    {
                        comps[comps.length - 1].transferFocus();
                    }
                    else transferFocus();
                }
            } );
            getActionMap().put( "prevFocus", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    Component[] comps = thumbnailPanel.getComponents();
                    if( comps != null && comps.length > 0 )
                    {
                        comps[0].transferFocusBackward();
                    }
                    else transferFocusBackward();
                }
            } );

            // Enter on an unselected tile first fires the tile listeners as a press would, then
            // navigates back whether or not the tile was selected.
            getActionMap().put( "selectEnter", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    if( !PreviewItem.this.isSelected() )
                    {
                        ActionEvent ae = new ActionEvent( PreviewItem.this, 0, null, e.getModifiers() );
                        for( Iterator<ActionListener> it = actionListeners.iterator(); it.hasNext(); )
                        {
                            ActionListener al = it.next();
                            al.actionPerformed( ae );
                        }
                    }
                    chooser.fireNavigateBack();
                }
            } );

            // Moves to the next tile by index; nothing happens on the last tile. When only the
            // menu shortcut is held, focus moves and the selection stays. Any other modifier
            // combination goes through handleSelection.
            getActionMap().put( "right", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    int index = indexOfItem( PreviewItem.this );
                    if( index < thumbnailPanel.getComponentCount() - 1 )
                    {
                        Component next = thumbnailPanel.getComponent( index + 1 );
                        if( next instanceof PreviewItem )
                        {
                            PreviewItem pv = (PreviewItem)next;
                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, PreviewItem.this, pv );
                            }
                            pv.requestFocus();
                        }
                    }
                }
            } );

            getActionMap().put( "left", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    int index = indexOfItem( PreviewItem.this );
                    if( index > 0 )
                    {
                        Component next = thumbnailPanel.getComponent( index - 1 );
                        if( next instanceof PreviewItem )
                        {
                            PreviewItem pv = (PreviewItem)next;
                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, PreviewItem.this, pv );
                            }
                            pv.requestFocus();
                        }
                    }
                }
            } );

            // Walks forward tile by tile until it finds one on a lower row whose x is at or past
            // the current x. Each visited tile passes through handleSelection, so Shift+Down
            // selects the whole run, while a plain Down leaves only the last tile selected.
            // Example: 4 per row, starting at index 1 gives 2, 3, 4, then stops at 5.
            getActionMap().put( "down", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    int index = indexOfItem( PreviewItem.this );
                    Point location = PreviewItem.this.getLocation();
                    int currX = location.x;
                    int currY = location.y;
                    int newX = 0;
                    int newY = 0;
                    PreviewItem currentItem = PreviewItem.this;
                    while( index < thumbnailPanel.getComponentCount() - 1 && ( newX == 0 || newY == 0 ) )
                    {
                        Component next = thumbnailPanel.getComponent( index + 1 );
                        if( next instanceof PreviewItem )
                        {
                            PreviewItem pv = (PreviewItem)next;
                            location = pv.getLocation();
                            if( newY == 0 )
                            {
                                newY = ( location.y > currY ) ? 1 : 0;
                            }
                            if( newY != 0 && newX == 0 )
                            {
                                newX = ( location.x >= currX ) ? 1 : 0;
                            }
                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, currentItem, pv );
                            }
                            currentItem = pv;
                        }
                        index++;
                    }
                    currentItem.requestFocus();
                }
            } );

            // The mirror of down: it walks backward until it finds a tile on a higher row whose x
            // is at or before the current x, and stops at index 0.
            getActionMap().put( "up", new AbstractAction()
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    int index = indexOfItem( PreviewItem.this );
                    Point location = PreviewItem.this.getLocation();
                    int currX = location.x;
                    int currY = location.y;
                    int newX = 0;
                    int newY = 0;
                    PreviewItem currentItem = PreviewItem.this;
                    while( index > 0 && ( newX == 0 || newY == 0 ) )
                    {
                        Component next = thumbnailPanel.getComponent( index - 1 );
                        if( next instanceof PreviewItem )
                        {
                            PreviewItem pv = (PreviewItem)next;
                            location = pv.getLocation();
                            if( newY == 0 )
                            {
                                newY = ( location.y < currY ) ? 1 : 0;
                            }
                            if( newY != 0 && newX == 0 )
                            {
                                newX = ( location.x <= currX ) ? 1 : 0;
                            }
                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, currentItem, pv );
                            }
                            currentItem = pv;
                        }
                        index--;
                    }
                    currentItem.requestFocus();
                }
            } );

            // Adds every tile that is not yet selected; already selected tiles are left alone.
            getActionMap().put( "selectAll", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    for( int index = 0; index <= thumbnailPanel.getComponentCount() - 1; index++ )
                    {
                        Component comp = thumbnailPanel.getComponent( index );
                        if( comp instanceof PreviewItem )
                        {
                            PreviewItem pItem = (PreviewItem)comp;
                            if( !pItem.isSelected() )
                            {
                                selectionModel.addToSelection( pItem );
                            }
                        }
                    }
                }
            } );
        }

        /**
         * Handle selection changes located here.
         *
         * @param e The event.
         * @param currPreviewItem The currently selected preview item.
         * @param nextPreviewItem The next preview item.
         */
        private void handleSelection( ActionEvent e, PreviewItem currPreviewItem, PreviewItem nextPreviewItem )
        {
            // Moving onto a tile that is already selected while exactly Shift or the menu shortcut
            // is held deselects the tile being left, so reversing over a run shrinks it. Otherwise
            // a plain move clears everything first, and the next tile is then toggled. Example:
            // tiles 0 and 1 selected, Shift+Left from 1 deselects 1; Shift+Right from 1 onto an
            // unselected 2 adds 2.
            if( nextPreviewItem.isSelected() && e.getModifiers() != 0 )
            {
                if( e.getModifiers() == Event.SHIFT_MASK || e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                {
                    if( currPreviewItem.isSelected() )
                    {
                        selectionModel.removeFromSelection( currPreviewItem );
                    }
                }
            }
            else
            {
                if( e.getModifiers() == 0 )
                {
                    selectionModel.clearSelection();
                }
                if( nextPreviewItem.isSelected() )
                {
                    selectionModel.removeFromSelection( nextPreviewItem );
                }
                else
                {
                    selectionModel.addToSelection( nextPreviewItem );
                }
            }
        }

        public void addActionListener( ActionListener listener )
        {
            actionListeners.add( listener );
        }

        /**
         * The border reflects both the selection flag and whether this tile currently owns the
         * focus.
         */
        public void setSelected( boolean selected )
        {
            this.selected = selected;
            if( isSelected() )
            {
                setBorder( isFocusOwner() ? focusedSelectedBorder : selectedBorder );
            }
            else
            {
                setBorder( isFocusOwner() ? focusedBorder : defaultBorder );
            }
        }

        public boolean isSelected()
        {
            return selected;
        }

        public DavResource getResource()
        {
            return resource;
        }

        /**
         * The cached reflection is cleared so the next paint mirrors the new icon.
         */
        public void setThumbnail( ImageIcon theIcon )
        {
            reflection = null;
            icon = theIcon;
            repaint();
        }
    }

    /**
     * Represents the selection border.
     */
    private class SelectionBorder extends AbstractBorder
    {
        /**
         * Insets on every side are 7 pixels, the same as the tile padding.
         */
        private int size = 7;

        private boolean dashed;

        private final boolean selected;

        /**
         * Create a new instance.
         *
         * @param selected if selected.
         * @param dashed if the border is dashed.
         */
        public SelectionBorder( boolean selected, boolean dashed )
        {
            this.selected = selected;
            this.dashed = dashed;
        }

        /** {@inheritDoc} */
        @Override
        public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
        {
            // The dashed variants draw a 1-on, 1-off outline at the outer edge, then reset the
            // stroke to solid and the color to gray. Selected variants add three nested rectangles
            // at insets 2, 3 and 4, colored selection, white, selection. The final rectangle at
            // inset 5 uses the current color, which is the selection color when selected and gray
            // for the focused-only border. Example: width 110 gives an inner rectangle 97 wide.
            g.setColor( selectionColor );
            if( dashed )
            {
                float dash1[] = { 1.0f, 1.0f };
                BasicStroke dashStroke = new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10f, dash1, 0.0f );
                ( (Graphics2D)g ).setStroke( dashStroke );
                g.drawRect( x, y, width - 1, height - 1 );
                g.setColor( unselectedColor );
                ( (Graphics2D)g ).setStroke( new BasicStroke( 1 ) );
            }
            if( selected )
            {
                g.setColor( selectionColor );
                for( int i = 2; i < 5; i++ )
                {
                    if( i == 3 )
                    {
                        g.setColor( Color.WHITE );
                    }
                    else
                    {
                        g.setColor( selectionColor );
                    }
                    g.drawRect( x + 1 + i, y + 1 + i, width - 3 - 2 * i, height - 3 - 2 * i );
                }
            }
            int i = 5;
            g.drawRect( x + 1 + i, y + 1 + i, width - 3 - 2 * i, height - 3 - 2 * i );
        }

        /** {@inheritDoc} */
        @Override
        public Insets getBorderInsets( Component c )
        {
            return new Insets( size, size, size, size );
        }

        /** {@inheritDoc} */
        @Override
        public Insets getBorderInsets( Component c, Insets borderInsets )
        {
            // Fills the caller's Insets in place and returns that same object.
            borderInsets.bottom = size;
            borderInsets.right = size;
            borderInsets.top = size;
            borderInsets.left = size;
            return borderInsets;
        }
    }
}
