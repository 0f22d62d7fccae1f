package com.inet.report.filechooser.view;

import com.inet.guilib.AsyncCallback;
import com.inet.lib.swing.layout.PageLayout;
import com.inet.lib.util.StringFunctions;
import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.approve.ApproveHandler;
import com.inet.report.filechooser.context.FileContextMenu;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.selection.SelectionChangeEvent;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.structure.StructureListener;
import com.inet.report.filechooser.transferable.FileDropHandler;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.transferable.FileTransferable;
import com.inet.report.filechooser.utils.AsyncUiUtils;
import com.inet.report.repository.filechooser.search.SearchLocation;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;

public class FilePreviewPanel implements StructureListener, ViewComponent, DragGestureListener, PropertyChangeListener
{

    /**
     * The root panel that is to display the file preview.
     */
    JPanel contentPanel;

    /**
     * The panel that is to display the file items.
     */
    JPanel itemsPanel;

    /**
     * The listener for file items.
     */
    ActionListener itemActionListener;

    /**
     * The selection model of the file items.
     */
    private FileSelectionModel selectionModel;

    /**
     * The scroll pane container.
     */
    JScrollPane scrollPane;

    /**
     * Listener for file items.
     */
    MouseAdapter itemMouseListener = new MouseAdapter()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void mousePressed( MouseEvent e )
        {
            if( e.getButton() == MouseEvent.BUTTON3 )
            {
                handleRightClick( e );
            }
            // A left double click approves the current selection, provided an approve handler was
            // given.
            if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 )
            {
                if( approveHandler != null )
                    approveHandler.approve();
            }
            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events carries it.
            if( e.isPopupTrigger() )
            {
                Point p = e.getPoint();
                contextMenu.show( e.getComponent(), p.x, p.y );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseReleased( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                Point p = e.getPoint();
                contextMenu.show( e.getComponent(), p.x, p.y );
            }
        }

        /**
         * Handle a right click with respect to the given MouseEvent.
         * 
         * @param e The mouse event, its source is the clicked item.
         */
        private void handleRightClick( MouseEvent e )
        {
            // A right click on an item that is part of a multi-selection keeps that selection, so
            // the context menu acts on all selected files.
            if( !(e.getSource() instanceof FileItemPanel)
                || (selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION
                    && selectionModel.getSelectionCount() > 1) )
            {
                return;
            }

            // Otherwise the clicked item becomes the only selection before the menu appears.
            if( selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION )
                selectionModel.clearSelection( false );
            FileItemPanel i = (FileItemPanel)e.getSource();
            selectionModel.select( i );
        }

    };

    /**
     * List of files available.
     */
    List<IFile> filteredFiles;

    /**
     * List of files available.
     */
    ArrayList<IFile> sourceFiles;

    /**
     * The item that has currently the keyboard focus.
     */
    private FileItemPanel focusedItem = null;

    /**
     * Color to be used for several elements.
     */
    private Color grayColor = Color.LIGHT_GRAY;

    /**
     * Color that is to indicate that a file was selected.
     */
    private Color selectionColor = new Color( 222, 125, 51 );

    /**
     * Border to be use for the selected state.
     */
    private Border selectedBorder = new SelectionBorder( true, false );

    /**
     * Border to be used for a selected item that has focus.
     */
    private Border focusedSelectedBorder = new SelectionBorder( true, true );

    /**
     * Border to be used for not selected item that has focus.
     */
    private Border focusedBorder = new SelectionBorder( false, true );

    /**
     * Border that is to be drawn to the item panel components.
     */
    private Border normalBorder = BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ),
                                                                      BorderFactory.createLineBorder( grayColor ) );

    /** Selection handler instance, required for interacting with the structure. */
    private final FileSelection selectionHandler;

    /**
     * Structure navigator instance, required to make changes in the tree.
     */
    private final FileStructureNavigator structure;

    /**
     * Interface to a thumbnail provider.
     */
    private final ThumbnailProvider thumbnailProvider;

    /**
     * Interface to a file filter coming from GUI components.
     */
    private final FileFilterModel filterModel;

    /**
     * The set of selected files.
     */
    IFile[] selectedFiles;

    /**
     * The popup menu to display context menus.
     */
    private FileContextMenu contextMenu;

    /**
     * The repository of actions.
     */
    private final ActionRegistry actions;

    /**
     * The context handler for drag and drop operations.
     */
    private final FileTransferContext transferContext;

    /**
     * Reference to an approve handler.
     */
    private final ApproveHandler approveHandler;

    /**
     * Reference to the folder that contains the currently shown file items.
     */
    private IFolder currentFolder;

    /**
     * Create a new instance of the FilePreviewPanel class.
     * 
     * @param selectionHandler Selection model instance, required for interacting with the structure.
     * @param structure Structure model instance, required to make changes in the tree.
     * @param thumbnailProvider Interface for retrieving and supplying thumbnails for the file items.
     * @param filterModel Model for filter preferences to apply for the current list of items.
     * @param actions Repository for menu actions to provide.
     * @param transferContext Context object for access to transfer source and target information.
     * @param approveHandler The approve handler, called on double click or enter
     * @param selectionMode 0 to use the selection mode of the selection handler, otherwise single selection is used
     */
    public FilePreviewPanel( FileSelection selectionHandler, FileStructureNavigator structure,
                             ThumbnailProvider thumbnailProvider, FileFilterModel filterModel, ActionRegistry actions,
                             FileTransferContext transferContext, ApproveHandler approveHandler, int selectionMode )
    {
        this.selectionHandler = selectionHandler;
        this.structure = structure;
        this.thumbnailProvider = thumbnailProvider;
        this.filterModel = filterModel;
        this.actions = actions;
        this.transferContext = transferContext;
        this.approveHandler = approveHandler;

        //use the text selection color of the look and feel
        Color c = new JTextField().getSelectionColor();
        if( c != null )
        {
            selectionColor = c;
        }

        this.selectionHandler.addSelectionListener( this );
        this.structure.addStructureListener( this );

        // The final argument, true, is passed to the context menu unchanged.
        contextMenu = new FileContextMenu( this.actions, this.selectionHandler, true );

        // A selectionMode of 0 takes over the mode of the shared selection handler. Any other
        // value forces single selection.
        selectionModel = new FileSelectionModel(
                                                 selectionMode == 0 ? this.selectionHandler.getSelectionMode()
                                                                 : ListSelectionModel.SINGLE_SELECTION );
        // Every change to the selection in this view is forwarded to the shared selection handler.
        selectionModel.addListSelectionListener( new ListSelectionListener()
        {
            @Override
            public void valueChanged( ListSelectionEvent e )
            {
                notifySelection();
            }
        } );

        itemActionListener = new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                Object source = e.getSource();
                if( source instanceof FileItemPanel )
                {
                    FileItemPanel item = (FileItemPanel)source;

                    int prevIndex = -1;
                    FileItemPanel prevItem = null;
                    boolean selected = false;

                    //an item might have had the keyboard focus before the click
                    Component focusOwner = focusedItem != null ? focusedItem : KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                                                                                                                      .getFocusOwner();
                    // When nothing in the items panel owned the focus, the clicked item serves as
                    // its own anchor. Then prevIndex equals curIdx and no range is walked.
                    if( !(focusOwner instanceof FileItemPanel) )
                    {
                        focusOwner = item;
                    }
                    if( focusOwner instanceof FileItemPanel )
                    {
                        prevItem = (FileItemPanel)focusOwner;
                        prevIndex = indexOf( prevItem );
                        selected = prevItem.isSelected();
                    }

                    int modifiers = e.getModifiers();

                    int curIdx = indexOf( item );
                    // With Shift held and a known previous item, the walk starts at the previous
                    // focus index and ends at the clicked index. Otherwise it starts and ends at
                    // the clicked index, so the loop body runs exactly once.
                    int i = prevIndex != -1 && (modifiers & ActionEvent.SHIFT_MASK) != 0 ? prevIndex : curIdx;

                    boolean cont = true;

                    // Direction of the walk. For example, previous 2 and clicked 5 gives sign 1
                    // and visits 2, 3, 4, 5; previous 5 and clicked 2 gives sign -1 and visits 5,
                    // 4, 3, 2. When the start equals the clicked index, sign is -1, but the loop
                    // stops after the first pass.
                    int sign = i < curIdx ? 1 : -1;
                    while( cont )
                    {
                        Component c = itemsPanel.getComponent( i );

                        if( c instanceof FileItemPanel )
                        {
                            FileItemPanel fileItemPanel = (FileItemPanel)c;

                            // Range extension applies only when the anchor item is selected, the
                            // mode is multiple interval, and Shift is held. Each item on the
                            // walked path is then added to the selection.
                            if( selected && selectionModel.getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                && ((modifiers & ActionEvent.SHIFT_MASK) != 0) )
                            {
                                if( selectionModel.getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                    && (modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == 0
                                    && (modifiers & ActionEvent.SHIFT_MASK) == 0 )
                                    selectionModel.clearSelection( false );

                                selectionModel.select( fileItemPanel );
                            }
                            else if( ((modifiers & ActionEvent.SHIFT_MASK) == 0)
                                     && (modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == 0 )
                            {
                                selectionModel.clearSelection( false );
                                selectionModel.select( fileItemPanel );
                            }
                            else if( (modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0 )
                            {

                                if( fileItemPanel.isSelected() )
                                {
                                    selectionModel.deselect( fileItemPanel );
                                }
                                else
                                    selectionModel.select( fileItemPanel );
                            }
                        }

                        // Computed before stepping, so the clicked index itself is still handled
                        // on the final pass. The bounds checks stop the walk at either end of the
                        // component list.
                        cont = i != curIdx && i > -1 && i <= itemsPanel.getComponentCount() - 1;

                        i += sign;
                    }

                    IFile file = item.getFile();

                    // In a search result list the items come from several folders, so clicking one
                    // also opens the folder that contains it. A file without a parent is ignored.
                    if( selectionHandler.getCurrentFolder() instanceof SearchLocation )
                    {
                        IFolder toOpen = file == null ? null : file.getParent();
                        if( toOpen != null )
                        {
                            structure.selectFolder( FilePreviewPanel.this, toOpen );
                        }
                    }
                }
            }
        };
    }

    /**
     * Get the content panel to display.
     * 
     * @return The requested JPanel instance.
     */
    @Override
    public JPanel getContentPanel()
    {
        // Components are built lazily on first request. The mouse listener is attached to the
        // empty area between items.
        if( contentPanel == null )
        {
            createComponents();
            itemsPanel.addMouseListener( itemMouseListener );
        }
        return contentPanel;
    }

    /**
     * Create the internal components.
     */
    private void createComponents()
    {
        contentPanel = new JPanel( new BorderLayout() )
        {
            private String noFilesText = Msg.getMsg( "view.nofiles" );

            private String noMatchingText = Msg.getMsg( "view.nomatchingfiles" );

            @Override
            public void paint( Graphics g )
            {
                super.paint( g );

                // Painted after the children so the message appears on top. It shows only when no
                // file passes the filter.
                int filteredCount = FilePreviewPanel.this.filteredFiles == null ? 0 : FilePreviewPanel.this.filteredFiles
                                                                                                                            .size();

                if( filteredCount == 0 )
                {
                    if( g instanceof Graphics2D )
                    {
                        ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
                                                          RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                    }
                    g.setColor( getForeground() );

                    int fileCount = FilePreviewPanel.this.sourceFiles == null ? 0
                                    : FilePreviewPanel.this.sourceFiles.size();
                    // With no files at all the "no files" text is shown. With files that the
                    // filter hides, the "no matching files" text is shown instead.
                    String text = fileCount == 0 ? noFilesText : noMatchingText;

                    FontMetrics fm = getFontMetrics( getFont() );
                    // Centred horizontally. The text sits one line height above the vertical
                    // middle.
                    g.drawString( text, getWidth() / 2 - SwingUtilities.computeStringWidth( fm, text ) / 2, getHeight()
                                                                                                            / 2
                                        - fm.getHeight() );
                }
            }

        };
        // The two 10s passed to PageLayout give the gaps between items. The preferred size comes
        // from the layout so the scroll pane can size its scrolling area to fit all items.
        itemsPanel = new JPanel( new PageLayout( 10, 10 ) )
        {
            @Override
            public Dimension getPreferredSize()
            {
                return ((PageLayout)getLayout()).getPreferredSize( this );
            }
        };
        scrollPane = new JScrollPane( itemsPanel );
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // One block step is 130 pixels, which matches the 130 pixel item height computed in
        // FileItemPanel.getPreferredSize.
        verticalScrollBar.setBlockIncrement( 138 - 8 );
        verticalScrollBar.setUnitIncrement( 32 );
        contentPanel.add( scrollPane );
        final KeyStroke selectAllKey = KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit()
                                                                                     .getMenuShortcutKeyMask() );
        contentPanel.getInputMap().put( selectAllKey, "selectAll" );
        contentPanel.getActionMap().put( "selectAll", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Select all is delegated to the first item's own binding for the same key. That
                // binding selects every item, so one panel key serves the whole list. With no
                // items, nothing happens.
                if( itemsPanel.getComponentCount() > 0 )
                {
                    Component component = itemsPanel.getComponent( 0 );
                    if( component instanceof JComponent )
                    {
                        JComponent jc = (JComponent)component;
                        Object actionKey = jc.getInputMap().get( selectAllKey );
                        Action action = jc.getActionMap().get( actionKey );
                        if( action != null )
                        {
                            ((AbstractAction)action).actionPerformed( e );
                        }
                    }
                }
            }
        } );
        actions.registerActions( contentPanel );
        // Drops on the item area are accepted for copying only and are handled by FileDropHandler.
        contentPanel.setDropTarget(
                                    new DropTarget( itemsPanel, DnDConstants.ACTION_COPY,
                                                    new FileDropHandler( selectionHandler, structure, transferContext ) ) );
    }

    /**
     * Occurs when a gesture event occurs, such as the start of a drag operation.
     * 
     * @param e A DragGestureEvent describing a change in the drag gesture state.
     */
    @Override
    public void dragGestureRecognized( DragGestureEvent e )
    {
        List<FileItemPanel> files = selectionModel.getSelectedItems();
        IFile[] paths = new IFile[files.size()];
        for( int i = 0; i < files.size(); i++ )
        {
            FileItemPanel panel = files.get( i );
            paths[i] = panel.getFile();
        }
        // No drag starts when nothing is selected.
        if( paths.length > 0 )
            e.startDrag( null, new FileTransferable( paths, contentPanel ) );
    }

    /**
     * Recreate the file list display.
     * 
     * @param folder Handle for the folder for which to display the files.
     */
    private void populateItems( IFolder folder )
    {
        // The selection is cleared quietly and the old items are removed before loading, so no
        // stale item stays selectable while the new list is built.
        selectionModel.clearSelection( false );

        itemsPanel.removeAll();

        AsyncUiUtils.runAsync( contentPanel, new PClosure( this, folder ) );

    }

    /**
     * Move the keyboard focus when a key navigation is requested from outside.
     * 
     * @param e The property change event, its new value tells whether to move down.
     */
    @Override
    public void propertyChange( PropertyChangeEvent e )
    {
        if( "keynavigation".equals( e.getPropertyName() ) )
        {
            List<FileItemPanel> selected = selectionModel.getSelectedItems();
            FileItemPanel target = null;
            if( selected != null && selected.size() > 0 )
            {
                // The last selected item is used as the starting point of the navigation.
                FileItemPanel last = selected.get( selected.size() - 1 );
                if( last != null )
                {
                    target = last;
                }
            }
            if( target == null )
            {
                Component[] components = itemsPanel.getComponents();
                if( components != null )
                {
                    for( Component component : components )
                    {
                        if( component instanceof FileItemPanel )
                        {
                            target = (FileItemPanel)component;
                            break;
                        }
                    }
                }
            }
            if( target != null )
            {
                // Pressing Up or Down is simulated on the last selected item, or on the first item
                // when nothing is selected. The item's own key bindings then move the focus. A new
                // value of TRUE means down; any other value means up.
                target.dispatchEvent( new KeyEvent( target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                                    Boolean.TRUE.equals( e.getNewValue() ) ? KeyEvent.VK_DOWN
                                                                    : KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED ) );
            }
        }
    }

    /**
     * The file preview must react on selections made in the tree.
     * 
     * @param e The information about the selection event.
     */
    @Override
    public void selectionChanged( SelectionChangeEvent e )
    {
        // Nothing is updated while the view is hidden or not yet built. contentPanel stays null
        // until getContentPanel is first called.
        if( contentPanel == null || !contentPanel.isShowing() )
            return;

        //the selection hasn't really changed when:
        if( e == null )
            return;
        // Events sent by this panel come from notifySelection. Reacting to them would clear and
        // reload the list it just reported from.
        if( e.getSource() == this )
            return;

        if( filteredFiles != null )
        {
            filteredFiles.clear();
        }
        if( sourceFiles != null )
        {
            sourceFiles.clear();
        }
        // Type 2 events empty the lists but keep the current items and do not reload.
        if( e.getType() == 2 )
            return;

        thumbnailProvider.reset();

        IFolder folder = selectionHandler.getCurrentFolder();
        // A folder counts as changed when it differs from the shown one or when its state is 0.
        // State 0 forces a reload even for the same folder. A null folder after a null current
        // folder is no change.
        boolean folderChanged = currentFolder == null ? folder != null
                                : !currentFolder.equals( folder ) || folder.getState() == 0;
        if( !folderChanged )
        {
            return;
        }

        openFolder( folder, true );
    }

    /**
     * A structate change must be treated accordingly.
     * 
     * @param source The view object sending the message.
     * @param root The root holding the changed directory.
     * @param path The paths affected by the changed directory, optional.
     */
    @Override
    public void filesChanged( final Object source, final IFolder root, final IFile... path )
    {
        // Only changes under the folder currently shown matter. Other roots are ignored. The
        // selected files are still refreshed before a null path ends the call.
        if( contentPanel == null || !contentPanel.isShowing() )
            return;
        if( root != selectionHandler.getCurrentFolder() )
            return;
        selectedFiles = selectionHandler.getSelectedFiles();
        if( path == null )
            return;
        IFolder folder = selectionHandler.getCurrentFolder();
        // Same change test as in selectionChanged.
        if( currentFolder == null ? folder != null : (!currentFolder.equals( folder ) || folder.getState() == 0) )
        {
            openFolder( folder, true );
        }
    }

    @Override
    public void locationChanged( Object source, ILocation l )
    {
    }

    private void notifySelection()
    {
        List<FileItemPanel> files = selectionModel.getSelectedItems();
        IFile[] paths = new IFile[files.size()];
        for( int i = 0; i < files.size(); i++ )
        {
            FileItemPanel panel = files.get( i );
            paths[i] = panel.getFile();
        }
        selectionHandler.setSelectedFiles( this, paths );
    }

    /**
     * Request that file item is selected.
     * 
     * @param file The file to be selected.
     */
    public void selectFile( final IFile file )
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                Component[] components = itemsPanel.getComponents();
                for( Component component : components )
                {
                    if( component instanceof FileItemPanel )
                    {
                        FileItemPanel panel = (FileItemPanel)component;
                        if( panel.getFile().equals( file ) )
                        {
                            selectionModel.select( panel );
                            focusedItem = panel;
                            Rectangle bounds = panel.getBounds();
                            if( panel.getParent() != null )
                            {
                                // An item's parents are the items panel, the viewport and then the
                                // scroll pane. This cast depends on items being added directly to
                                // itemsPanel inside scrollPane.
                                JScrollPane scrollPane = (JScrollPane)panel.getParent().getParent().getParent();
                                Rectangle rect = scrollPane.getViewport().getViewRect();
                                // Scrolls only when neither the top-left nor the bottom-right
                                // corner of the item is visible. A partly visible item is left as
                                // it is.
                                if( !rect.contains( bounds.getLocation() )
                                    && !rect.contains( new Point( bounds.getLocation().x + bounds.width,
                                                                  bounds.getLocation().y + bounds.height ) ) )
                                {
                                    // Puts the item's top edge at the top of the view.
                                    scrollPane.getVerticalScrollBar().setValue( bounds.y );
                                }
                            }
                        }
                    }
                }
                // Reports the selection even when no item matched the file, so listeners always
                // get the current state.
                notifySelection();
            }
        } );
    }

    /**
     * The currently viewed folder changing is reacted on by populating the list.
     * 
     * @param folder The folder to be shown.
     */
    @Override
    public void openFolder( final IFolder folder, final boolean forceReload )
    {
        // Set before the asynchronous load so that later change checks compare against the
        // requested folder, even while loading is still running.
        currentFolder = folder;

        AsyncUiUtils.runAsync( contentPanel, new AsyncCallback<Object, Integer>()
        {

            @Override
            public Object call() throws Exception
            {
                // A forced reload drops the folder's cached children so that the listing is read
                // again. A null folder skips this and shows an empty list.
                if( folder != null && forceReload )
                {
                    folder.clearCache();
                }
                // Taken before populating so the selection can be applied to the new items.
                selectedFiles = selectionHandler.getSelectedFiles();
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        populateItems( folder );
                    }
                } );
                return null;
            }

            @Override
            public void onSuccess( Object result )
            {
            }

            public int getMinimumTime()
            {
                return 500;
            }

            public int getSleepTime()
            {
                return 1500;
            }
        } );
    }

    /**
     * Update the view by applying the filter again and selecting the first file if the selection mode allows it.
     */
    @Override
    public void refreshView()
    {
        applyFilter();
        if( filteredFiles != null )
        {
            // In single selection mode nothing is preselected. Otherwise the first matching file
            // is selected after the items are rebuilt.
            if( selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION && filteredFiles.size() > 0 )
            {
                selectFile( filteredFiles.get( 0 ) );
            }
        }
    }

    final void applyFilter()
    {
        // Clearing here notifies listeners, unlike the quiet clear used when reloading a folder.
        selectionModel.clearSelection( true );

        itemsPanel.removeAll();

        String searchText = filterModel.getSearchText();
        FileFilter fileFilter = filterModel.getFileFilter();

        // Without a filtered list no files have been loaded yet. Only the panel is repainted and
        // the cached selection is dropped.
        if( filteredFiles != null )
        {
            filteredFiles.clear();

            if( sourceFiles != null )
            {
                for( IFile file : sourceFiles )
                {
                    // The File is never resolved on disk. isFile is forced to true so that filters
                    // which accept only files or directories treat every entry as a file and
                    // accept it by its name alone.
                    if( fileFilter != null && !fileFilter.accept( new File( file.getName() ) {
                        @Override
                        public boolean isFile()
                        {
                            return true; /*normally this call would check if the _file exists_ but here we already know that is a file!*/
                        }
                    } ) )
                        continue;
                    // Both sides are lowercased and wrapped in wildcards, so the search matches
                    // any substring regardless of case. For example, "Rep" matches
                    // "monthly_report.rpt". An empty or null search text accepts everything.
                    if( searchText != null && searchText.length() != 0
                        && !StringFunctions.likeCaseSensitive( file.getName().toLowerCase(), "*" + searchText.toLowerCase()
                                                                                             + "*" ) )
                        continue;
                    filteredFiles.add( file );
                }
            }

            SwingUtilities.invokeLater( new PClosure17( this ) );
        }
        else
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    itemsPanel.validate();
                    itemsPanel.repaint();
                    scrollPane.revalidate();
                    contentPanel.repaint();
                    selectedFiles = null;
                }
            } );
        }
    }

    /**
     * Return the description string of this view. The caller may display the string to the user.
     * 
     * @return The requested string.
     */
    @Override
    public String toString()
    {
        return Msg.getMsg( "view.preview.description" );
    }

    /**
     * Get the position of an item in the items panel.
     * 
     * @param item The item to look for.
     * @return The index of the item or -1 if it is not contained.
     */
    private int indexOf( FileItemPanel item )
    {
        for( int i = 0; i < itemsPanel.getComponentCount(); i++ )
        {
            if( item.equals( itemsPanel.getComponent( i ) ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Implementation of a file item as part of the file list to display the contents of a folder.
     */
    protected class FileItemPanel extends JPanel
    {

        private final IFile file;

        private boolean selected;

        private List<ActionListener> listeners = new ArrayList<ActionListener>();

        private int thumbWidth = 96;

        private int thumbHeight = 96;

        private int padding = 7;

        private int captionHeight = 20;

        private String name;

        private Icon icon;

        private BufferedImage reflectionImage;

        private Icon placeholderIcon;

        private JLabel nameLabel = new JLabel();

        public FileItemPanel( IFile file )
        {
            super( new BorderLayout() );
            setBorder( normalBorder );
            setSelected( false );

            this.file = file;
            name = file.getName();
            setToolTipText( name );
            String searchText = filterModel.getHighlightPattern();
            if( searchText != null && searchText.length() > 0 )
            {
                // The highlight pattern is used as a regular expression, and $0 wraps each whole
                // match in bold tags. The name becomes HTML only when a pattern is set, and the
                // tooltip keeps the plain name.
                name = name.replaceAll( searchText, "<b>$0</b>" );
                name = "<html><nobr>" + name + "</nobr></html>";
            }

            setFocusable( true );
            // Focus traversal keys are disabled so that Tab and Shift+Tab reach the nextFocus and
            // prevFocus bindings below.
            setFocusTraversalKeysEnabled( false );
            // The placeholder is shown until a real thumbnail arrives through setThumbnail.
            placeholderIcon = new ImageIcon( thumbnailProvider.getPlaceholderImage() );

            registerListeners();

            // A cached thumbnail is shown at once. Otherwise the provider is asked to deliver one
            // later for this item.
            if( file.isThumbnailCached() )
            {
                setThumbnail( thumbnailProvider.getThumbnail( file ) );
            }
            else
            {
                thumbnailProvider.requestThumbnail( this );
            }

            // Each item gets its own drag recognizer, and this outer panel builds the transferable
            // from the whole current selection.
            new DragSource().createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY, FilePreviewPanel.this );
        }

        /**
         * Paint the content panel of this component.
         * 
         * @param g The graphics context to be used for painting.
         */
        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );

            if( icon == null )
            {
                icon = placeholderIcon;
            }

            int width = getWidth();
            int height = getHeight();
            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();
            // The icon is centred horizontally and sits on the caption band. For example, in a 110
            // by 130 item with a 96 pixel icon, xPos is (110 - 96) / 2 = 7 and yPos is 130 - 20 -
            // 7 - 96 = 7.
            int xPos = (width - iconWidth) / 2;
            int yPos = height - captionHeight - padding - iconHeight;

            icon.paintIcon( this, g, xPos, yPos );

            if( reflectionImage == null )
            {
                int w = icon.getIconWidth();
                int h = icon.getIconHeight();
                if( w != -1 && h != -1 )
                {
                    // A width or height of -1 means the icon's size is not known yet, so the
                    // reflection is created on a later paint. Its height is caption plus padding,
                    // which is 27 pixels.
                    reflectionImage = createReflection( icon, captionHeight + padding );
                }
            }
            if( reflectionImage != null )
                g.drawImage( reflectionImage, xPos, yPos + iconHeight, this );

            // The band below the icon is covered by a gradient running from half-transparent to
            // opaque background colour (alpha 127 to 255), so the reflection fades out.
            Color background = getBackground();
            ((Graphics2D)g).setPaint(
                                      new GradientPaint(
                                                         xPos, yPos + iconHeight,
                                                         new Color( background.getRed(), background.getGreen(),
                                                                    background.getBlue(), 127 ), xPos,
                                                         yPos + iconHeight + captionHeight + padding, new Color(
                                                                                                                 background.getRed(),
                                                                                                                 background.getGreen(),
                                                                                                                 background.getBlue(),
                                                                                                                 255 ) ) );
            g.fillRect( xPos, yPos + iconHeight, iconWidth, captionHeight + padding );

            // Paint the border around the icon, paintBorder() of this component paints nothing.
            getBorder().paintBorder( this, g, xPos - padding, yPos - padding, iconWidth + padding * 2,
                                     iconHeight + padding * 2 );

            g.setColor( Color.BLACK );

            nameLabel.setText( name );

            int ellipsisSize = nameLabel.getFontMetrics( nameLabel.getFont() ).stringWidth( "..." );
            Dimension preferredSize = nameLabel.getPreferredSize();
            if( preferredSize.width > width )
            {
                preferredSize.width = width;

                // Truncation only works for HTML names, since only those have a View. Plain names
                // that are too wide are still clipped to the item width.
                View view = (View)nameLabel.getClientProperty( BasicHTML.propertyKey );
                if( view != null )
                {
                    int length = view.getDocument().getLength();
                    for( int i = 0; i < length; i++ )
                    {
                        try
                        {
                            Shape shape = view.modelToView( i, new Rectangle( 0, 0, preferredSize.width,
                                                                              preferredSize.height ),
                                                            Position.Bias.Forward );
                            if( shape instanceof Rectangle )
                            {
                                int x = ((Rectangle)shape).x;
                                // The first character whose x position reaches the last
                                // width-minus-ellipsis pixels marks the cut. The text is cut one
                                // character earlier and the tail is replaced by "...". A
                                // BadLocationException ends the search with the name unchanged.
                                if( x >= width - ellipsisSize )
                                {
                                    i = i > 0 ? i - 1 : i;
                                    view.getDocument().remove( i, length - i );
                                    view.getDocument().insertString( i, "...", new SimpleAttributeSet() );
                                    break;
                                }
                            }
                        }
                        catch( BadLocationException ex )
                        {
                            break;
                        }
                    }
                }
            }

            // The label is printed into a clipped copy of the graphics context, centred at the
            // bottom of the item.
            Graphics g2 = g.create( width / 2 - preferredSize.width / 2, height - preferredSize.height,
                                    preferredSize.width, preferredSize.height );
            nameLabel.setBounds( width / 2 - preferredSize.width / 2, height - preferredSize.height, preferredSize.width,
                                 preferredSize.height );
            nameLabel.print( g2 );

        }

        /**
         * Get the intrinsic dimension of this component.
         * 
         * @return The preferred size.
         */
        @Override
        public Dimension getPreferredSize()
        {
            // 96 + 2 * 7 = 110 wide and 96 + 2 * 7 + 20 = 130 high.
            return new Dimension( thumbWidth + padding * 2, thumbHeight + padding * 2 + captionHeight );
        }

        /**
         * Erase the default border.
         * 
         * @param g The graphics context to paint into.
         */
        @Override
        protected void paintBorder( Graphics g )
        {
        }

        /**
         * Return the string to be used as the tooltip text for a certain point.
         * 
         * @param e The event that triggered the request.
         * @return The file name of the item this tooltip is displayed on.
         */
        @Override
        public String getToolTipText( MouseEvent e )
        {
            return name;
        }

        /**
         * Create the reflection image from the file icon.
         * 
         * @param iconToReflect The icon that is to be reflected onto the user interface.
         * @param height the height of the reflection.
         * @return The reflection image of the provided icon.
         */
        private BufferedImage createReflection( Icon iconToReflect, int height )
        {
            int width = iconToReflect.getIconWidth();
            int imageHeight = iconToReflect.getIconHeight();
            BufferedImage reflectImg = new BufferedImage( width, imageHeight, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = reflectImg.createGraphics();
            // The translate and flip mirror the image vertically, so the icon's bottom row lands
            // at the top of the reflection.
            g.translate( 0, imageHeight ); //put the pointer to the bottom of the image 
            g.scale( 1d, -1d ); //flip the image vertically
            // The item's current icon is painted, and the parameter only supplies the size.
            icon.paintIcon( this, g, 0, 0 ); //paint the icon upside down

            g.dispose();
            // Only the top part of the mirrored image is kept, at most the reflection height. For
            // example, a 96 pixel icon with a height of 27 keeps 27 rows.
            return reflectImg.getSubimage( 0, 0, width, Math.min( height, imageHeight ) );
        }

        /**
         * Register listeners for user interaction. The response should depend on whether the multiple selection is
         * enabled.
         */
        private void registerListeners()
        {
            addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseExited( MouseEvent e )
                {
                    if( isSelected() )
                    {
                        // On leaving, the border goes back to reflect only selection and focus.
                        // While the pointer is over the item, the focused style is shown.
                        setBorder( isFocusOwner() ? focusedSelectedBorder : selectedBorder );
                    }
                    else
                    {
                        setBorder( isFocusOwner() ? focusedBorder : normalBorder );
                    }
                }

                @Override
                public void mouseEntered( MouseEvent e )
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

                @Override
                public void mousePressed( MouseEvent e )
                {
                    requestFocus();
                    repaint();

                    // A press is passed on to the listeners as an action event with the mouse
                    // modifiers, so Shift and the menu shortcut key take part in selection.
                    ActionEvent actionEvent = new ActionEvent( FileItemPanel.this, 0, null, e.getModifiers() );
                    for( ActionListener l : listeners )
                    {
                        l.actionPerformed( actionEvent );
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
                @Override
                public void focusLost( FocusEvent e )
                {
                    if( !isSelected() )
                    {
                        setBorder( normalBorder );
                    }
                    else
                    {
                        setBorder( selectedBorder );
                    }
                    repaint();
                }

                @Override
                public void focusGained( FocusEvent e )
                {
                    // Recorded so a later click can use this item as the anchor for a Shift range.
                    focusedItem = FileItemPanel.this;
                    repaint();
                    Rectangle bounds = getBounds();
                    if( getParent() != null )
                    {
                        JScrollPane scrollPane = (JScrollPane)getParent().getParent().getParent();
                        Rectangle rect = scrollPane.getViewport().getViewRect();
                        if( !rect.contains( bounds.getLocation() )
                            && !rect.contains( new Point( bounds.getLocation().x + bounds.width, bounds.getLocation().y
                                                                                                 + bounds.height ) ) )
                        {
                            scrollPane.getVerticalScrollBar().setValue( bounds.y );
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

            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "select" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, Toolkit.getDefaultToolkit()
                                                                                 .getMenuShortcutKeyMask() ),
                               "select" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, KeyEvent.SHIFT_MASK ), "select" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "nextFocus" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK ), "prevFocus" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "selectEnter" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "right" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), "left" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK ), "right" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK ), "left" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit()
                                                                                 .getMenuShortcutKeyMask() ), "right" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "left" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK ), "down" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "down" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "down" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, KeyEvent.SHIFT_MASK ), "up" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "up" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "up" );
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "selectAll" );

            getActionMap().put( "select", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // toggle the selection of this item with respect to the pressed modifier keys
                    handleSelection( e, FileItemPanel.this, FileItemPanel.this );
                }
            } );
            getActionMap().put( "nextFocus", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    //move the focus behind the last item
                    Component[] comps = itemsPanel.getComponents();
                    if( comps != null && comps.length > 0 )
                    {
                        // Tab leaves the whole list from the last item, so items are not visited
                        // one by one.
                        comps[comps.length - 1].transferFocus();
                    }
                    else
                    {
                        FileItemPanel.this.transferFocus();
                    }
                }
            } );
            getActionMap().put( "prevFocus", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    //move the focus before the first item
                    Component[] comps = itemsPanel.getComponents();
                    if( comps != null && comps.length > 0 )
                    {
                        // Shift+Tab likewise leaves the list from the first item.
                        comps[0].transferFocusBackward();
                    }
                    else
                    {
                        FileItemPanel.this.transferFocusBackward();
                    }

                }
            } );
            getActionMap().put( "selectEnter", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // An unselected item is selected first so that the approve handler sees it as
                    // the selection.
                    if( !isSelected() )
                    {
                        ActionEvent actionEvent = new ActionEvent( FileItemPanel.this, 0, null, e.getModifiers() );
                        for( ActionListener l : listeners )
                        {
                            l.actionPerformed( actionEvent );
                        }
                    }
                    if( approveHandler != null )
                        approveHandler.approve();
                }
            } );
            getActionMap().put( "right", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {

                    int index = indexOf( FileItemPanel.this );
                    if( index < itemsPanel.getComponentCount() - 1 )
                    {
                        index += 1;
                        Component component = itemsPanel.getComponent( index );
                        if( component instanceof FileItemPanel )
                        {
                            FileItemPanel next = (FileItemPanel)component;
                            // With only the menu shortcut key held, the focus moves without
                            // changing the selection.
                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                //if we are selecting the next item on the right, an item left to current will be definitely
                                //deselected if the modifier key is not pressed.
                                handleSelection( e, FileItemPanel.this, next );
                            }
                            next.requestFocus();
                        }
                    }

                }
            } );
            getActionMap().put( "left", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    int index = indexOf( FileItemPanel.this );
                    if( index > 0 )
                    {
                        index -= 1;
                        Component component = itemsPanel.getComponent( index );
                        if( component instanceof FileItemPanel )
                        {
                            FileItemPanel next = (FileItemPanel)component;
                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                //if we are selecting the next item on the left, an item right to current will be definitely
                                //deselected if the modifier key is not pressed.
                                handleSelection( e, FileItemPanel.this, next );
                            }
                            next.requestFocus();
                        }
                    }
                }
            } );
            getActionMap().put( "down", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    int index = indexOf( FileItemPanel.this );
                    Point location = getLocation();
                    int left = location.x;
                    int top = location.y;

                    boolean found = false;
                    boolean foundX = false;

                    FileItemPanel curr = FileItemPanel.this;

                    // Moves forward until an item on a lower row at or right of the current x is
                    // reached, or the end of the list. Every item passed on the way goes through
                    // handleSelection. Without modifiers each step clears the selection, so only
                    // the final item stays selected. With Shift, the items passed are added.
                    while( index < itemsPanel.getComponentCount() - 1 && (!found || !foundX) )
                    {
                        index += 1;
                        Component component = itemsPanel.getComponent( index );
                        if( component instanceof FileItemPanel )
                        {
                            FileItemPanel next = (FileItemPanel)component;
                            Point nextLocation = next.getLocation();
                            if( !found )
                            {
                                if( nextLocation.y > top )
                                {
                                    found = true;
                                }
                            }
                            if( found && !foundX )
                            {
                                if( nextLocation.x >= left )
                                    foundX = true;
                            }

                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, curr, next );
                            }
                            curr = next;
                        }
                    }
                    // When no item lies below, the focus ends on the last item passed, or stays
                    // where it was.
                    curr.requestFocus();
                }
            } );

            getActionMap().put( "up", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    int index = indexOf( FileItemPanel.this );
                    Point location = getLocation();
                    int left = location.x;
                    int top = location.y;

                    boolean found = false;
                    boolean foundX = false;
                    FileItemPanel curr = FileItemPanel.this;

                    // Mirror of down: moves backward until an item on a higher row at or left of
                    // the current x is reached, or the start of the list.
                    while( index > 0 && (!found || !foundX) )
                    {
                        index -= 1;
                        Component component = itemsPanel.getComponent( index );
                        if( component instanceof FileItemPanel )
                        {
                            FileItemPanel next = (FileItemPanel)component;
                            Point nextLocation = next.getLocation();
                            if( !found )
                            {
                                if( nextLocation.y < top )
                                {
                                    found = true;
                                }
                            }
                            if( found && !foundX )
                            {
                                if( nextLocation.x <= left )
                                    foundX = true;
                            }

                            if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
                            {
                                handleSelection( e, curr, next );
                            }
                            curr = next;
                        }

                    }
                    curr.requestFocus();
                }
            } );
            getActionMap().put( "selectAll", new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    for( int i = 0; i <= itemsPanel.getComponentCount() - 1; i++ )
                    {
                        Component comp = itemsPanel.getComponent( i );
                        if( comp instanceof FileItemPanel )
                        {
                            FileItemPanel fip = (FileItemPanel)comp;
                            if( !fip.isSelected() )
                            {
                                selectionModel.select( fip );
                            }
                        }
                    }
                }
            } );
        }

        /** This procedure handles the selection state of <i>curr</i> and <i>next</i> when an action is performed by the user.
         * ActionEvent provides information on modifier key being pressed.
         * Without modifier keys the selection is cleared and the selection of <i>next</i> is toggled.
         * If <i>next</i> is already selected and Shift or Ctrl is pressed, <i>curr</i> is deselected.
         * @param e the ActionEvent fired
         * @param curr current FileItemPanel
         * @param next next FileItemPanel
         */
        private void handleSelection( ActionEvent e, FileItemPanel curr, FileItemPanel next )
        {
            // With no modifiers the selection is cleared and next is selected. An unselected next
            // is toggled on with any modifier.
            if( !next.isSelected() || e.getModifiers() == 0 )
            {
                if( e.getModifiers() == 0 )
                    selectionModel.clearSelection( false );
                if( next.isSelected() )
                    selectionModel.deselect( next );
                else
                    selectionModel.select( next );
            }
            else if( ((e.getModifiers() == ActionEvent.SHIFT_MASK) || (e.getModifiers() == Toolkit.getDefaultToolkit()
                                                                                                  .getMenuShortcutKeyMask()))
                     && curr.isSelected() )
            {
                selectionModel.deselect( curr );
            }
        }

        /**
         * Request that another listener will be called when the user clicks on the item.
         * 
         * @param listener The listener to be called.
         */
        public void addActionListener( ActionListener listener )
        {
            listeners.add( listener );
        }

        /**
         * Set the selected state in order to reflect this using an appropriate decoration.
         * 
         * @param selected The selected state.
         */
        public void setSelected( boolean selected )
        {
            // The border follows every state change, so selection shows without a repaint request
            // from outside.
            this.selected = selected;

            if( isSelected() )
            {
                setBorder( isFocusOwner() ? focusedSelectedBorder : selectedBorder );
            }
            else
            {
                setBorder( isFocusOwner() ? focusedBorder : normalBorder );
            }
        }

        /**
         * Get the selection state.
         * 
         * @return The current state.
         */
        public boolean isSelected()
        {
            return selected;
        }

        /**
         * Get a handle to the contained file.
         * 
         * @return The requested instance.
         */
        public IFile getFile()
        {
            return file;
        }

        /**
         * Update the thumbnail representation of this item preview panel.
         * 
         * @param icon The thumbnail to be representing the file in the preview.
         */
        public void setThumbnail( ImageIcon icon )
        {
            // The reflection belongs to the old icon and is rebuilt on the next paint.
            reflectionImage = null;
            this.icon = icon;
            repaint();
        }
    }

    /**
     * A border with a white gap between inner and outer rectangle.
     */
    private class SelectionBorder extends AbstractBorder
    {

        /**
         * Border thickness.
         */
        private int size = 7;

        /**
         * Flag indicating dotted outer border.
         */
        private boolean dashed;

        /**
         * Flag indicating if this is the border for selected items.
         */
        private final boolean selected;

        /**
         * Create a new instance of the SelectionBorder class.
         * 
         * @param selected Flag indicating if this is the border for selected items.
         * @param dashed Flag indicating dotted outer border.
         */
        public SelectionBorder( boolean selected, boolean dashed )
        {
            this.selected = selected;
            this.dashed = dashed;
        }

        /**
         * Paint the border of the item.
         * 
         * @param c The associated component instance.
         * @param g The graphics context to paint into.
         * @param x The x position of the border.
         * @param y The y position of the border.
         * @param width The width dimension of the border.
         * @param height The height dimension of the border.
         */
        @Override
        public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
        {
            g.setColor( selectionColor );
            if( dashed )
            {
                // draw outer rectangle
                float[] dash = new float[] { 1f, 1f };
                // One pixel on and one off, a dotted outline on the outermost pixel of the border.
                BasicStroke dashed = new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10f, dash, 0f );
                ((Graphics2D)g).setStroke( dashed );
                g.drawRect( x, y, width - 1, height - 1 );
                // After the dotted outline the colour is gray, so a focused but unselected item
                // gets a gray inner rectangle.
                g.setColor( grayColor );
                ((Graphics2D)g).setStroke( new BasicStroke( 1f ) );
            }
            if( selected )
            {
                g.setColor( selectionColor );
                // draw inner rectangle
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
                    // Rings at insets 2 to 4 with a white middle ring. For example, a 110 pixel
                    // wide area with i = 2 gives a rectangle starting at x + 3 and 103 pixels
                    // wide.
                    g.drawRect( x + 1 + i, y + 1 + i, width - 3 - 2 * i, height - 3 - 2 * i );
                }
            }
            int i = 5;
            // The innermost ring at inset 5 is always drawn, in whatever colour was set last.
            g.drawRect( x + 1 + i, y + 1 + i, width - 3 - 2 * i, height - 3 - 2 * i );
        }

        /**
         * Return the insets for a given component.
         * 
         * @param c The component to query for this object.
         * @return A new object defining the border, margin and behind.
         */
        @Override
        public Insets getBorderInsets( Component c )
        {
            // Both overloads report the same 7 pixel inset on every side.
            return new Insets( size, size, size, size );
        }

        /**
         * Return the insets for a given component.
         * 
         * @param c The component to query for this object.
         * @param insets Predefined object to be used for return result.
         * @return The predefined insets object after changing state.
         */
        @Override
        public Insets getBorderInsets( Component c, Insets insets )
        {
            insets.left = insets.top = insets.right = insets.bottom = size;
            return insets;
        }
    }
}
