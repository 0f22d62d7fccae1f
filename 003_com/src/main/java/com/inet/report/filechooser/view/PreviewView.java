/*
 * Shows the files of the selected folder as a grid of thumbnail tiles inside a scroll pane, with
 * selection by mouse and keyboard plus drag and drop. The view registers with the selection host
 * and the structure model. Their events rebuild the item panel from the folder's files, filtered
 * by the filter model's type filter and name pattern. Each tile reports presses and key moves to
 * the shared navigation listener, which updates the selection model. The selection model's
 * listener pushes the selected files back to the host with this view as owner, so the view ignores
 * its own echo. The item panel exists only after getPanel has built it.
 */
package com.inet.report.filechooser.view;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;
import com.inet.lib.swing.layout.PageLayout;
import com.inet.lib.util.StringFunctions;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.approve.ApproveNotifier;
import com.inet.report.filechooser.context.FileContextMenu;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionHost;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.structure.StructureListener;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.transferable.FileDropTargetListener;
import com.inet.report.filechooser.transferable.FileTransferable;
import com.inet.report.repository.filechooser.search.SearchFolder;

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
import java.util.Collections;
import java.util.Iterator;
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
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;

/**
 * A view showing the preview of each file in a table of picture items containing the file name.
 */
public class PreviewView implements StructureListener, FileView, DragGestureListener, PropertyChangeListener {

	/**
	 * Outer container, created lazily by buildPanel. When no files are shown it paints a centered
	 * message over the scroll pane.
	 */
	JPanel panel;

	/**
	 * Holds one ThumbnailItem per shown file in folder order. A component's index here is its
	 * position for range selection and arrow navigation.
	 */
	JPanel itemPanel;

	/**
	 * Shared by every tile. It receives ActionEvents whose source is the tile and whose modifiers
	 * are the mouse or key modifiers, and it turns them into selection changes.
	 */
	ActionListener navigationListener;

	/**
	 * Its mode is fixed in the constructor. Its listener forwards every change to the selection
	 * host through fireSelectionChanged.
	 */
	private SelectionModel selectionModel;

	JScrollPane scrollPane;

	/**
	 * Added both to the item panel and to every tile. A right press selects the tile and a left
	 * double click approves. The popup test runs on both press and release because Swing platforms
	 * differ in which of the two reports the popup trigger.
	 */
	MouseAdapter mouseHandler = new MouseAdapter() {
		@Override
		public void mousePressed( MouseEvent e ) {
			if( e.getButton() == MouseEvent.BUTTON3 ) {
				selectClicked( e );
			}

			if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 ) {
				if( approver != null ) {
					approver.fireApprove();
				}
			}

			if( e.isPopupTrigger() ) {
				Point p = e.getPoint();
				contextMenu.show( e.getComponent(), p.x, p.y );
			}
		}

		@Override
		public void mouseReleased( MouseEvent e ) {
			if( e.isPopupTrigger() ) {
				Point p = e.getPoint();
				contextMenu.show( e.getComponent(), p.x, p.y );
			}
		}

		// Acts only on tiles, not on the empty item panel. In single selection, or with at most
		// one item selected, the clicked tile becomes the selection. With several items selected
		// nothing changes, so the context menu acts on the whole selection.
		private void selectClicked( MouseEvent e ) {
			if( !( e.getSource() instanceof ThumbnailItem ) ) {
				return;
			}

			if( selectionModel.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION || selectionModel.getSelectionCount() <= 1 ) {
				if( selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION ) {
					selectionModel.clearSelection( false );
				}

				ThumbnailItem item = (ThumbnailItem)e.getSource();
				selectionModel.select( item );
			}
		}
	};

	/**
	 * Filtered subset of cachedFiles that has tiles. It is created only when a folder yields its
	 * first matching file, and applyFilter rebuilds it only while it is non-null.
	 */
	List<IFile> files;

	ArrayList<IFile> cachedFiles; // cached file list of current folder. files is the subset of cachedFiles.

	/**
	 * Last folder shown. The folder cache is cleared only when the selected folder differs from
	 * this one.
	 */
	private IFolder currentFolder;

	/**
	 * Last tile that gained focus. It is the anchor for Shift range selection in the navigation
	 * listener.
	 */
	private ThumbnailItem focusedItem = null;

	private Color unselectedColor = Color.LIGHT_GRAY;

	/**
	 * Default highlight, replaced in the constructor by the look and feel's text selection color
	 * when one exists.
	 */
	private Color selectionColor = new Color( 222, 125, 51 );

	/**
	 * The four tile borders cover the combinations of selected and focused. Every one reserves 7
	 * pixels per side: SelectionBorder through its size field, and plainBorder as 6 pixels of
	 * empty space plus a 1 pixel line.
	 */
	private Border selectedBorder = new SelectionBorder( true, false );

	private Border selectedFocusBorder = new SelectionBorder( true, true );

	private Border focusBorder = new SelectionBorder( false, true );

	private Border plainBorder = BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ), BorderFactory.createLineBorder( unselectedColor ) );

	private final SelectionHost selectionHost;

	private final FileStructure structureModel;

	private final IconLoader thumbnailLoader;

	private final FileFilterModel filterModel;

	/**
	 * Snapshot of the files either taken from the selection host or produced by applyFilter. It is
	 * null after applyFilter runs with no file list.
	 */
	IFile[] shownFiles;

	private FileContextMenu contextMenu;

	private final ChooserActions actionSet;

	private final FileClipboardPaste transferHandler;

	/**
	 * May be null. Double click and Enter both check it before approving.
	 */
	private final ApproveNotifier approver;

	/**
	 * Creates a new PreviewView
	 * 
	 * @param selectionHost the selection host which serves all views.
	 * @param structureModel an interface to the used StructureModel which serves all views.
	 * @param thumbnailLoader an service to the used thumbnail loader.
	 * @param filterModel an interface to the used FilterModel.
	 * @param actionSet an interface to the used ActionSet.
	 * @param transferHandler an interface to the clipboard.
	 * @param approver an interface to the approver. The approver can be <code>null</code>
	 * @param viewType the type of folder view; with 0 the selection mode of the selection host is used, otherwise single selection
	 */
	public PreviewView( SelectionHost selectionHost, FileStructure structureModel, IconLoader thumbnailLoader, FileFilterModel filterModel, ChooserActions actionSet,
			FileClipboardPaste transferHandler, ApproveNotifier approver, int viewType ) {
		this.selectionHost = selectionHost;
		this.structureModel = structureModel;
		this.thumbnailLoader = thumbnailLoader;
		this.filterModel = filterModel;
		this.actionSet = actionSet;
		this.transferHandler = transferHandler;
		this.approver = approver;
		// A fresh text field supplies the current look and feel's selection color, so tiles match
		// text selection in the rest of the interface.
		Color col = new JTextField().getSelectionColor();
		if( col != null ) {
			selectionColor = col;
		}

		// The view listens to both sources. selectionChanged and onFilesSelected are the entry
		// points that reload the grid.
		selectionHost.addListener( this );
		structureModel.addListener( this );

		contextMenu = new FileContextMenu( actionSet, selectionHost, true );

		// A viewType of 0 inherits the host's selection mode, and any other value forces single
		// selection.
		selectionModel = new SelectionModel( ( viewType == 0 ? selectionHost.getSelectionMode() : ListSelectionModel.SINGLE_SELECTION ) );
		selectionModel.addListSelectionListener( new ListSelectionListener() {
			@Override
			public void valueChanged( ListSelectionEvent e ) {
				fireSelectionChanged();
			}
		} );

		navigationListener = new ActionListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Only tile sources count. The anchor is focusedItem, else the keyboard focus
				// owner, else the clicked tile itself. Without Shift the anchor is reset to the
				// clicked tile, so the loop handles just that one tile.
				Object source = e.getSource();
				if( source instanceof ThumbnailItem ) {
					ThumbnailItem clicked = (ThumbnailItem)source;

					// calculate start index
					int startIndex = -1;
					boolean startItemSelected = false;
					Component startItem = focusedItem;
					if( startItem == null ) {
						startItem = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					}
					if( !( startItem instanceof ThumbnailItem ) ) {
						startItem = clicked;
					}
					if( startItem instanceof ThumbnailItem ) {
						ThumbnailItem thumbnail = (ThumbnailItem)startItem;

						startIndex = indexOf( thumbnail );
						startItemSelected = thumbnail.isSelected();
					}

					int modifiers = e.getModifiers();
					int endIndex = indexOf( clicked );

					// Worked example: with anchor index 2 and clicked index 5 under Shift, step is
					// +1 and tiles 2, 3, 4 and 5 are handled. With anchor 5 and clicked 2, step is
					// -1 and tiles 5, 4, 3 and 2 are handled. Equal indexes walk backward over one
					// tile.
					boolean directionLeftToRight = true;
					if( startIndex == -1 ) {
						startIndex = endIndex;
					} else if( ( modifiers & ActionEvent.SHIFT_MASK ) == 0 ) {
						startIndex = endIndex;
					}
					if( startIndex >= endIndex ) {
						directionLeftToRight = false;
					}
					int step = ( directionLeftToRight ? 1 : -1 );

					// Per tile: with Shift, a selected anchor and multiple interval mode, each
					// tile in the range is added. With no modifier, the selection is replaced by
					// the tile. With the menu shortcut key, each tile is toggled. Shift with an
					// unselected anchor and no shortcut key leaves the range unchanged.
					boolean valid = true;
					while( valid ) {
						Component component = itemPanel.getComponent( startIndex );
						if( component instanceof ThumbnailItem ) {
							ThumbnailItem thumbnail = (ThumbnailItem)component;
							if( startItemSelected && selectionModel.getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION && ( modifiers & ActionEvent.SHIFT_MASK ) != 0 ) {
								if( selectionModel.getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION && ( modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) == 0 && ( modifiers & ActionEvent.SHIFT_MASK ) == 0 ) {
									selectionModel.clearSelection( false );
								}
								selectionModel.select( thumbnail );
							} else if( ( modifiers & ActionEvent.SHIFT_MASK ) == 0 && ( modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) == 0 ) {
								selectionModel.clearSelection( false );
								selectionModel.select( thumbnail );
							} else if( ( modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) != 0 ) {
								if( thumbnail.isSelected() ) {
									selectionModel.deselect( thumbnail );
								} else {
									selectionModel.select( thumbnail );
								}
							}
						}

						// The range is inclusive. The test runs after the current tile is handled,
						// so the loop stops right after the clicked index has been processed.
						valid = ( startIndex != endIndex ) && ( startIndex > -1 && startIndex <= itemPanel.getComponentCount() - 1 );
						startIndex += step;
					}

					// In search results the files come from several folders. The clicked file's
					// parent is announced through the structure model, with this view as owner.
					IFile file = clicked.getFile();
					if( selectionHost.getFolder() instanceof SearchFolder ) {
						IFolder folder = file == null ? null : file.getParent();
						if( folder != null ) {
							structureModel.fireFilesSelected( PreviewView.this, folder );
						}
					}
				}
			} // end: actionPerformed
		};
	}

	@Override
	public JPanel getPanel() {
		// Built once on the first call. The mouse handler on the item panel lets the context menu
		// open over empty space between tiles.
		if( panel == null ) {
			buildPanel();
			itemPanel.addMouseListener( mouseHandler );
		}
		return panel;
	}

	private void buildPanel() {
		panel = new JPanel( new BorderLayout() ) {

			private String noFilesText = Messages.getMsg( "view.nofiles" );

			private String noMatchingText = Messages.getMsg( "view.nomatchingfiles" );

			@Override
			public void paint( Graphics g ) {
				super.paint( g );
				// Runs after the children are painted, so the message draws over the empty scroll
				// pane. An empty cachedFiles means the folder itself had no files. A filled one
				// means the filter removed every file. The text sits one line height above the
				// vertical center.
				int numberOfElements = files == null ? 0 : files.size();
				if( numberOfElements == 0 ) {
					if( g instanceof Graphics2D ) {
						( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
					}
					g.setColor( getForeground() );
					String text;
					int cachedSize = cachedFiles == null ? 0 : cachedFiles.size();
					if( cachedSize == 0 ) {
						text = noFilesText;
					} else {
						text = noMatchingText;
					}

					FontMetrics fm = getFontMetrics( getFont() );
					int stringWidth = SwingUtilities.computeStringWidth( fm, text );
					g.drawString( text, getWidth() / 2 - stringWidth / 2, getHeight() / 2 - fm.getHeight() );
				}
			}
		};

		itemPanel = new JPanel( new PageLayout( 10, 10 ) ) {

			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				// Asks the page layout directly, so the scroll pane sizes its view from the
				// laid-out tile grid.
				return ( (PageLayout)getLayout() ).getPreferredSize( this );
			}
		};
		scrollPane = new JScrollPane( itemPanel );
		JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
		// A tile's preferred height is 96 + 2 * 7 + 20 = 130, so one block scroll moves by exactly
		// one tile row.
		scrollBar.setBlockIncrement( 130 );
		scrollBar.setUnitIncrement( 32 );
		panel.add( scrollPane );

		// The panel-level select-all shortcut reuses the "selectAll" action bound on the first
		// tile. Nothing happens when the grid is empty or the first component lacks that binding.
		final KeyStroke selectAllKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
		panel.getInputMap().put( selectAllKeyStroke, "selectAll" );
		panel.getActionMap().put( "selectAll", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e ) {
				if( itemPanel.getComponentCount() > 0 ) {
					Component c = itemPanel.getComponent( 0 );
					if( c instanceof JComponent ) {
						JComponent comp = (JComponent)c;
						Object actionMapKey = comp.getInputMap().get( selectAllKeyStroke );
						Action action = comp.getActionMap().get( actionMapKey );
						if( action != null ) {
							( (AbstractAction)action ).actionPerformed( e );
						}
					}
				}
			}
		} );

		actionSet.bindFileActions( panel );

		// Drops onto the item panel are accepted as copies and handled by FileDropTargetListener
		// with the shared host, structure model and clipboard.
		DropTarget dropTarget = new DropTarget( itemPanel, DnDConstants.ACTION_COPY, new FileDropTargetListener( selectionHost, structureModel, transferHandler ) );
		panel.setDropTarget( dropTarget );
	}

	@Override
	public void dragGestureRecognized( DragGestureEvent e ) {
		// Each tile's recognizer reports here. The drag carries every selected file in selection
		// model order, and no drag starts when nothing is selected.
		List selectedItems = selectionModel.getSelectedItems();
		IFile[] selectedFiles = new IFile[selectedItems.size()];
		for( int i = 0; i < selectedItems.size(); i++ ) {
			ThumbnailItem item = (ThumbnailItem)selectedItems.get( i );
			IFile file = item.getFile();
			selectedFiles[i] = file;
		}
		if( selectedFiles.length > 0 ) {
			e.startDrag( null, new FileTransferable( selectedFiles, panel ) );
		}
	}

	/**
	 * Shows the specified folder
	 * 
	 * @param folder the folder to show
	 */
	private void showFolder( final IFolder folder ) {
		// The selection and the old tiles are removed right away. The loading and filtering run
		// inside the callback handed to LockPane.call. The files list is not cleared here;
		// selectionChanged clears it before calling.
		selectionModel.clearSelection( false );
		itemPanel.removeAll();

		LockPane.call( panel, new AsyncCallback<Object, Integer>() {
			@Override
			public Object call() throws Exception {
				IFile[] newFiles = null;
				// A null folder or a null file array leaves the grid empty and the caches
				// untouched. Otherwise cachedFiles receives every file, and only the filtered ones
				// get tiles.
				if( folder != null && ( ( newFiles = folder.getFiles() ) != null ) ) {
					boolean added = false;
					if( cachedFiles == null ) {
						cachedFiles = new ArrayList<>();
					} else {
						cachedFiles.clear();
					}

					cachedFiles.ensureCapacity( newFiles.length );
					Collections.addAll( cachedFiles, newFiles );

					// The pattern is matched as a plain lower-cased substring. For example, "rep"
					// matches "Report.rpt" but "r*t" matches nothing, unlike the wildcard match in
					// applyFilter.
					String pattern = filterModel.getPattern().toLowerCase();
					FileFilter fileType = filterModel.getSelectedFilter();
					for( IFile file : newFiles ) {
						// wrap the name so that the filter treats it as a plain file
						if( fileType != null && !fileType.accept( new File( file.getName() ) {
							@Override
							public boolean isFile() {
								return true;
							}
						} ) ) {
							continue;
						}

						if( pattern != null && pattern.length() != 0 ) {
							String filename = file.getName().toLowerCase();
							if( filename != null ) {
								if( filename.indexOf( pattern ) == -1 ) {
									continue;
								}
							}

						}

						if( files == null ) {
							files = new ArrayList<>();
						}
						ThumbnailItem item = new ThumbnailItem( file );
						itemPanel.add( item );
						item.addActionListener( navigationListener );
						files.add( file );
						added = true;
					}

					if( added ) {
						// reset focus owner (should not be null and must be updated when files are loading)
						Component comp = itemPanel.getComponent( 0 );
						java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
						comp.requestFocus();
					}
				}

				return null;
			}

			@Override
			public void onSuccess( Object result ) {
			}

			@Override
			public int getMinimumTime() {
				return 500;
			}

			@Override
			public int getSleepTime() {
				return 1500;
			}
		} );
	}

	@Override
	public void propertyChange( PropertyChangeEvent evt ) {
		// Only the "keynavigation" property is handled. The move starts from the last selected
		// tile, or from the first tile when nothing is selected. A synthetic key press then drives
		// that tile's "down" binding when the new value is TRUE and its "up" binding otherwise.
		if( "keynavigation".equals( evt.getPropertyName() ) ) {
			List selectedItems = selectionModel.getSelectedItems();
			ThumbnailItem selectedItem = null;
			if( selectedItems != null && selectedItems.size() > 0 ) {
				ThumbnailItem lastItem = (ThumbnailItem)selectedItems.get( selectedItems.size() - 1 );
				if( lastItem != null ) {
					selectedItem = lastItem;
				}
			}

			if( selectedItem == null ) {
				Component[] components = itemPanel.getComponents();
				if( components != null ) {
					for( Component c : components ) {
						if( c instanceof ThumbnailItem ) {
							selectedItem = (ThumbnailItem)c;
							break;
						}
					}
				}
			}

			if( selectedItem != null ) {
				// send "key pressed" event to selected item with KeyCode indicating arrow up (bottom to top: false) or arrow down (bottom to top: true)
				selectedItem.dispatchEvent( new KeyEvent( selectedItem, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, ( Boolean.TRUE.equals( evt.getNewValue() ) ? KeyEvent.VK_DOWN
						: KeyEvent.VK_UP ), KeyEvent.CHAR_UNDEFINED ) );
			}
		}
	}

	@Override
	public void selectionChanged( SelectionEvent e ) {
		// Nothing reloads while the panel is missing or hidden. Events owned by this view are its
		// own selection echoed back through fireSelectionChanged.
		if( panel == null || !panel.isShowing() ) {
			return;
		}

		if( e == null ) {
			return;
		}

		Object owner = e.getOwner();
		if( owner == this ) {
			return;
		}

		// Both lists are emptied before the type check, so for type 2 the lists are empty while
		// the old tiles stay in place.
		if( files != null ) {
			files.clear();
		}
		if( cachedFiles != null ) {
			cachedFiles.clear();
		}

		int type = e.getType();
		if( type == 2 ) {
			return; // do nothing
		}

		// Queued thumbnail requests are dropped before the new folder's tiles enqueue theirs.
		thumbnailLoader.clearRequests();

		IFolder folder = selectionHost.getFolder();
		if( folder != null ) {
			// Reselecting the same folder keeps its cache, while switching to another folder
			// forces a fresh read.
			if( !folder.equals( currentFolder ) ) {
				folder.clearCache();
			}
		}

		currentFolder = folder;
		showFolder( folder );
	}

	@Override
	public void onFilesSelected( Object owner, IFolder folder, IFile... files ) {
		if( panel == null || !panel.isShowing() ) {
			return;
		}
		// The folder is compared by reference with the host's folder. Here files is the varargs
		// parameter, not the field. An empty argument list still gives a non-null array and so
		// reloads the folder.
		if( folder == selectionHost.getFolder() ) {
			shownFiles = selectionHost.getFiles();
			if( files != null ) {
				IFolder newFolder = selectionHost.getFolder();
				if( newFolder != null ) {
					if( !newFolder.equals( currentFolder ) ) {
						newFolder.clearCache();
					}
				}
				currentFolder = newFolder;
				showFolder( newFolder );
			}
		}
	}

	@Override
	public void onLocationSelected( Object owner, ILocation location ) {
	}

	/**
	 * Tile for one file: the icon or loading image, a mirrored reflection fading into the
	 * background, and the name below. Its selected flag is reflected only through its border.
	 */
	protected class ThumbnailItem extends JPanel {

		private static final long serialVersionUID = 0L;

		private final IFile file;

		private boolean selected;

		private List<ActionListener> actionListeners = new ArrayList<>();

		/**
		 * With these sizes the preferred tile is 96 + 2 * 7 = 110 pixels wide and 96 + 2 * 7 + 20
		 * = 130 pixels high.
		 */
		private int thumbnailWidth = 96;

		private int thumbnailHeight = 96;

		private int gap = 7;

		private int labelHeight = 20;

		private String name;

		private Icon icon;

		private BufferedImage thumbnailImage;

		private Icon defaultIcon;

		private JLabel label = new JLabel();

		public ThumbnailItem( IFile file ) {
			super( new BorderLayout() );
			// The border is set before the file is stored. setSelected only reads the flag and the
			// focus state, so the file is not needed yet.
			setBorder( plainBorder );
			setSelected( false );
			this.file = file;

			name = file.getName();
			setToolTipText( name );

			// highlight searched pattern in filename
			String regex = filterModel.getRegexPattern();
			if( regex != null && regex.length() > 0 ) {
				// Each match of the filter regex is wrapped in bold tags, with $0 standing for the
				// whole match. The name becomes HTML only when a regex is set, so plain names stay
				// plain label text.
				name = name.replaceAll( regex, "<b>$0</b>" );
				name = "<html><nobr>" + name + "</nobr></html>";
			}

			setFocusable( true );
			// With traversal keys disabled, Tab and Shift+Tab reach the "nextFocus" and
			// "prevFocus" bindings instead of the default focus traversal.
			setFocusTraversalKeysEnabled( false );

			defaultIcon = new ImageIcon( thumbnailLoader.getLoadingImage() );

			registerListeners();
			addMouseListener( mouseHandler );

			// A cached thumbnail is created at once. Otherwise the tile is queued with the loader
			// and shows the loading image until setThumbnail replaces it.
			if( file.isThumbnailCached() ) {
				setThumbnail( thumbnailLoader.createThumbnail( file ) );
			} else {
				thumbnailLoader.enqueue( this );
			}

			// Each tile gets its own drag recognizer, with the view as the listener that starts
			// the drag.
			DragSource dragSource = new DragSource();
			dragSource.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY, PreviewView.this );
		}

		@Override
		protected void paintComponent( Graphics g ) {
			super.paintComponent( g );

			if( icon == null ) {
				icon = defaultIcon;
			}

			int w = getWidth();
			int h = getHeight();
			int iconWidth = icon.getIconWidth();
			int iconHeight = icon.getIconHeight();
			// The icon is centered horizontally and sits above the label band. Example: tile
			// height 130 and icon height 96 give iy = 130 - 20 - 7 - 96 = 7.
			int ix = ( w - iconWidth ) / 2, iy = h - labelHeight - gap - iconHeight;
			icon.paintIcon( this, g, ix, iy );

			// The reflection is built lazily and only once the icon reports real dimensions; -1
			// means the size is not known yet. setThumbnail resets it so a new icon gets a new
			// reflection.
			if( thumbnailImage == null ) {
				int width = icon.getIconWidth(), height = icon.getIconHeight();
				if( width != -1 && height != -1 ) {
					thumbnailImage = createThumbnail( icon, labelHeight + gap );
				}
			}

			if( thumbnailImage != null ) {
				g.drawImage( thumbnailImage, ix, iy + iconHeight, this );
			}

			// A gradient from half-transparent to opaque background covers the 27 pixel reflection
			// band, so the mirrored image fades out toward the label.
			Color bgCol = getBackground();
			( (Graphics2D)g ).setPaint( new GradientPaint( ix, iy + iconHeight, new Color( bgCol.getRed(), bgCol.getGreen(), bgCol.getBlue(), 127 ), //
					ix, iy + iconHeight + labelHeight + gap, new Color( bgCol.getRed(), bgCol.getGreen(), bgCol.getBlue(), 255 ) ) );
			g.fillRect( ix, iy + iconHeight, iconWidth, labelHeight + gap );

			Border itemBorder = getBorder();
			// The border is drawn around the icon area, widened by the gap on each side, not
			// around the whole tile. paintBorder is therefore overridden as a no-op.
			itemBorder.paintBorder( this, g, ix - gap, iy - gap, iconWidth + gap * 2, iconHeight + gap * 2 );

			g.setColor( Color.BLACK );
			label.setText( name );
			FontMetrics metrics = label.getFontMetrics( label.getFont() );
			int dx = metrics.stringWidth( "..." );
			Dimension ps = label.getPreferredSize();
			// Names wider than the tile are capped at the tile width. For HTML names the label's
			// text view is walked character by character. At the first character whose x reaches
			// within the width of "..." of the right edge, the text is cut one character earlier
			// and "..." is appended. Plain names only have their width capped.
			if( ps.width > w ) {
				ps.width = w;
				View view = (View)label.getClientProperty( "html" );
				if( view != null ) {
					int length = view.getDocument().getLength();
					for( int i = 0; i < length; i++ ) {
						try {
							Shape shape = view.modelToView( i, new Rectangle( 0, 0, ps.width, ps.height ), Position.Bias.Forward );
							if( shape instanceof Rectangle && ( (Rectangle)shape ).x >= w - dx ) {
								int remove = i > 0 ? i - 1 : i;
								view.getDocument().remove( remove, length - remove );
								view.getDocument().insertString( remove, "...", new SimpleAttributeSet() );
								break;
							}
						} catch( BadLocationException e ) {
							// cut anyway
							break;
						}
					}
				}
			}
			// The label is printed into a clipped graphics context centered at the bottom of the
			// tile. It is not a child component.
			g = g.create( w / 2 - ps.width / 2, h - ps.height, ps.width, ps.height );
			label.setBounds( w / 2 - ps.width / 2, h - ps.height, ps.width, ps.height );
			label.print( g );
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension( thumbnailWidth + gap * 2, thumbnailHeight + gap * 2 + labelHeight );
		}

		@Override
		protected void paintBorder( Graphics g ) {
		}

		@Override
		public String getToolTipText( MouseEvent event ) {
			return name;
		}

		/**
		 * Draws the icon upside down and keeps the top rows of the result, which are the icon's
		 * bottom rows mirrored. Example: a 96 x 96 icon with reflectionSize 27 yields a 96 x 27
		 * image. The only caller passes the icon field, so the measured size matches what is
		 * painted.
		 */
		private BufferedImage createThumbnail( Icon icon, int reflectionSize ) {
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
			Graphics2D g2 = image.createGraphics();
			g2.translate( 0, h );
			g2.scale( 1, -1 );
			this.icon.paintIcon( this, g2, 0, 0 );
			g2.dispose();
			return image.getSubimage( 0, 0, w, Math.min( reflectionSize, h ) );
		}

		/**
		 * Clips a text to make it fitting a certain size (in x direction).
		 * 
		 * @param text The text to clip.
		 * @param size The size of the text after clipping.
		 * @param fm The font metrics used to measure the text size.
		 * @param append <code>true</code> If the text should be marked as clipped (e.g. with "..."), otherwise <code>false</code>.
		 * @return The clipped text.
		 */
		public String clipString( String text, int size, FontMetrics fm, boolean append ) {
			// Returns the text unchanged when it already fits. Otherwise it drops one trailing
			// character at a time until the text fits size minus the width of the clip mark.
			// Example: size 50 and "..." 9 pixels wide clip the text to at most 41 pixels. Empty
			// text ends the loop.
			int stringLength = fm.stringWidth( text );
			if( stringLength <= size ) {
				return text;
			}

			String clipMark = "...";
			int clipStringLength = append ? fm.stringWidth( clipMark ) : 0;
			int clipTextLength = size - clipStringLength;
			String clippedText = text;
			while( stringLength > clipTextLength && clippedText.length() > 0 ) {
				clippedText = clippedText.substring( 0, clippedText.length() - 1 );
				stringLength = fm.stringWidth( clippedText );
			}

			if( append ) {
				return clippedText + clipMark;
			} else {
				return clippedText;
			}
		}

		private void registerListeners() {
			addMouseListener( new MouseAdapter() {
				@Override
				public void mouseExited( MouseEvent e ) {
					if( isSelected() ) {
						setBorder( isFocusOwner() ? selectedFocusBorder : selectedBorder );
					} else {
						setBorder( isFocusOwner() ? focusBorder : plainBorder );
					}
				}

				@Override
				public void mouseEntered( MouseEvent e ) {
					if( isSelected() ) {
						setBorder( selectedFocusBorder );
					} else {
						setBorder( focusBorder );
					}
				}

				@Override
				public void mousePressed( MouseEvent e ) {
					// The tile takes focus first. Then a press is reported to every action
					// listener as an ActionEvent carrying the mouse modifiers, so the navigation
					// listener sees Shift and the menu shortcut key.
					requestFocus();

					repaint();
					ActionEvent event = new ActionEvent( ThumbnailItem.this, 0, null, e.getModifiers() );
					// A right click on a selected item keeps the selection for the context menu.
					boolean keepSelection = e.getButton() == MouseEvent.BUTTON3 && isSelected();
					for( Iterator iterator = actionListeners.iterator(); !keepSelection && iterator.hasNext(); ) {
						ActionListener listener = (ActionListener)iterator.next();
						listener.actionPerformed( event );
					}

					if( isSelected() ) {
						setBorder( selectedFocusBorder );
					} else {
						setBorder( focusBorder );
					}
				}
			} );

			addFocusListener( new FocusListener() {
				@Override
				public void focusLost( FocusEvent e ) {
					if( !isSelected() ) {
						setBorder( plainBorder );
					} else {
						setBorder( selectedBorder );
					}
					repaint();
				}

				@Override
				public void focusGained( FocusEvent e ) {
					// Records the anchor for Shift ranges. The cast climbs from the tile through
					// the item panel and viewport to the scroll pane. It scrolls only when neither
					// the top-left nor the bottom-right corner is visible, and it puts the tile's
					// top at the top of the view.
					focusedItem = ThumbnailItem.this;
					repaint();

					Rectangle bounds = getBounds();
					if( getParent() != null ) {
						JScrollPane pane = (JScrollPane)getParent().getParent().getParent();
						Rectangle rectangle = pane.getViewport().getViewRect();
						if( !rectangle.contains( bounds.getLocation() ) && !rectangle.contains( new Point( bounds.getLocation().x + bounds.width, bounds.getLocation().y + bounds.height ) ) ) {
							pane.getVerticalScrollBar().setValue( bounds.y );
						}
					}

					if( isSelected() ) {
						setBorder( selectedFocusBorder );
					} else {
						setBorder( focusBorder );
					}
				}
			} );

			// use spacebar for activating focused item
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "select" );
			// Each arrow key is bound plain, with Shift and with the menu shortcut key. The
			// shortcut key variants move focus without changing the selection, because the move
			// actions skip handleSelectionEvent for exactly that modifier.
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "select" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, KeyEvent.SHIFT_MASK ), "select" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "nextFocus" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK ), "prevFocus" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "selectEnter" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "right" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), "left" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK ), "right" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK ), "left" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "right" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "left" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK ), "down" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "down" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "down" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, KeyEvent.SHIFT_MASK ), "up" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "up" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "up" );
			getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "selectAll" );
			getActionMap().put( "select", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {
					handleSelectionEvent( e, ThumbnailItem.this, ThumbnailItem.this );
				}
			} );
			getActionMap().put( "nextFocus", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {
					// Focus leaves the grid from the last tile, so Tab jumps past all tiles
					// instead of stepping through them. prevFocus does the same backward from the
					// first tile.
					Component[] components = itemPanel.getComponents();
					if( components != null && components.length > 0 ) {
						Component c = components[components.length - 1];
						c.transferFocus();
					} else {
						transferFocus();
					}
				}
			} );
			getActionMap().put( "prevFocus", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {
					Component[] components = itemPanel.getComponents();
					if( components != null && components.length > 0 ) {
						Component c = components[0];
						c.transferFocusBackward();
					} else {
						transferFocusBackward();
					}
				}
			} );
			getActionMap().put( "selectEnter", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {
					// Enter selects the tile as a press would when it is not yet selected, and
					// then approves if an approver exists.
					if( !isSelected() ) {
						ActionEvent event = new ActionEvent( ThumbnailItem.this, 0, null, e.getModifiers() );
						for( Iterator iterator = actionListeners.iterator(); iterator.hasNext(); ) {
							ActionListener listener = (ActionListener)iterator.next();
							listener.actionPerformed( event );
						}
					}
					if( approver != null ) {
						approver.fireApprove();
					}
				}
			} );
			getActionMap().put( "right", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {

					// Moves to the next index in panel order, wrapping to the next row as the
					// layout places it. Nothing happens on the last tile.
					int index = indexOf( ThumbnailItem.this );
					if( index < itemPanel.getComponentCount() - 1 ) {
						index++;
						Component right = itemPanel.getComponent( index );
						if( right instanceof ThumbnailItem ) {
							ThumbnailItem rightItem = (ThumbnailItem)right;
							if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) {
								handleSelectionEvent( e, ThumbnailItem.this, rightItem );
							}
							rightItem.requestFocus();
						}
					}
				}
			} );
			getActionMap().put( "left", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {

					int index = indexOf( ThumbnailItem.this );
					if( index > 0 ) {
						index--;
						Component left = itemPanel.getComponent( index );
						if( left instanceof ThumbnailItem ) {
							ThumbnailItem leftItem = (ThumbnailItem)left;
							if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) {
								handleSelectionEvent( e, ThumbnailItem.this, leftItem );
							}
							leftItem.requestFocus();
						}
					}
				}
			} );
			getActionMap().put( "down", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {

					// Walks forward until a tile on a lower row at or right of this tile's x is
					// found, or the grid ends. Every visited tile passes through
					// handleSelectionEvent, so Shift extends the selection over the whole path.
					// Example with four tiles per row, starting at index 1: tiles 2, 3, 4 and 5
					// are visited and focus lands on 5. On the last row focus lands on the last
					// tile visited.
					int index = indexOf( ThumbnailItem.this );
					ThumbnailItem current = ThumbnailItem.this;
					Point location = getLocation();
					int x = location.x, y = location.y;
					boolean lineFound = false, columnFound = false;
					while( index < itemPanel.getComponentCount() - 1 && ( !lineFound || !columnFound ) ) {
						index++;
						Component comp = itemPanel.getComponent( index );
						if( comp instanceof ThumbnailItem ) {
							ThumbnailItem currentItem = (ThumbnailItem)comp;
							Point compLocation = currentItem.getLocation();
							if( !lineFound ) {
								if( compLocation.y > y ) {
									lineFound = true;
								}
							}
							if( lineFound ) {
								if( !columnFound ) {
									if( compLocation.x >= x ) {
										columnFound = true;
									}
								}
							}

							if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) {
								handleSelectionEvent( e, current, currentItem );
							}

							current = currentItem;
						}
					}

					current.requestFocus();
				}
			} );
			getActionMap().put( "up", new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {

					// Mirror of "down": walks backward to the first tile on a higher row whose x
					// is at or left of this tile's x.
					int index = indexOf( ThumbnailItem.this );
					ThumbnailItem current = ThumbnailItem.this;
					Point location = getLocation();
					int x = location.x, y = location.y;
					boolean lineFound = false, columnFound = false;
					while( index > 0 && ( !lineFound || !columnFound ) ) {
						index--;
						Component comp = itemPanel.getComponent( index );
						if( comp instanceof ThumbnailItem ) {
							ThumbnailItem currentItem = (ThumbnailItem)comp;
							Point compLocation = currentItem.getLocation();
							if( !lineFound ) {
								if( compLocation.y < y ) {
									lineFound = true;
								}
							}
							if( lineFound ) {
								if( !columnFound ) {
									if( compLocation.x <= x ) {
										columnFound = true;
									}
								}
							}

							if( e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) {
								handleSelectionEvent( e, current, currentItem );
							}

							current = currentItem;
						}
					}

					current.requestFocus();
				}
			} );
			getActionMap().put( "selectAll", new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {
					// Adds every tile not already selected and leaves selected tiles alone, so no
					// tile is deselected.
					for( int i = 0; i <= itemPanel.getComponentCount() - 1; i++ ) {
						Component comp = itemPanel.getComponent( i );
						if( comp instanceof ThumbnailItem ) {
							ThumbnailItem item = (ThumbnailItem)comp;
							if( !item.isSelected() ) {
								selectionModel.select( item );
							}
						}
					}
				}
			} );
		}

		/**
		 * Moving onto a selected tile with exactly Shift or exactly the shortcut key deselects the
		 * tile being left, so stepping back over an extended range shrinks it. In every other
		 * case, no modifier first clears the selection, and then next is toggled. Modifiers are
		 * compared for equality, so Shift combined with the shortcut key matches neither exact
		 * test.
		 */
		private void handleSelectionEvent( ActionEvent e, ThumbnailItem current, ThumbnailItem next ) {
			if( next.isSelected() && e.getModifiers() != 0 ) {
				if( ( e.getModifiers() == ActionEvent.SHIFT_MASK || e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) && current.isSelected() ) {
					selectionModel.deselect( current );
				}
			} else {
				if( e.getModifiers() == 0 ) {
					selectionModel.clearSelection( false );
				}
				if( next.isSelected() ) {
					selectionModel.deselect( next );
				} else {
					selectionModel.select( next );
				}
			}
		}

		public void addActionListener( ActionListener listener ) {
			actionListeners.add( listener );
		}

		/**
		 * Stores the flag and picks one of the four borders from the flag and the current focus
		 * owner.
		 */
		public void setSelected( boolean selected ) {
			this.selected = selected;
			if( isSelected() ) {
				setBorder( isFocusOwner() ? selectedFocusBorder : selectedBorder );
			} else {
				setBorder( isFocusOwner() ? focusBorder : plainBorder );
			}
		}

		public boolean isSelected() {
			return selected;
		}

		public IFile getFile() {
			return file;
		}

		public void setThumbnail( ImageIcon icon ) {
			// Clearing the reflection makes the next paint rebuild it from the new icon.
			thumbnailImage = null;
			this.icon = icon;
			repaint();
		}
	}

	/**
	 * Tile border whose inset is fixed at size pixels. It draws a dashed outline for focus and
	 * hover, and triple rings for selection.
	 */
	private class SelectionBorder extends AbstractBorder {

		private int size = 7;

		private boolean dashed;

		private final boolean selected;

		public SelectionBorder( boolean selected, boolean dashed ) {
			this.selected = selected;
			this.dashed = dashed;
		}

		@Override
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
			g.setColor( selectionColor );
			// The dash pattern of one pixel on and one pixel off draws the outer rectangle. The
			// stroke is then reset to a solid one so the later rectangles are not dashed.
			if( dashed ) {
				float[] dash = new float[] {1, 1};

				BasicStroke pen = new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, dash, 0 );
				( (Graphics2D)g ).setStroke( pen );
				g.drawRect( x, y, width - 1, height - 1 );
				g.setColor( unselectedColor );
				( (Graphics2D)g ).setStroke( new BasicStroke( 1 ) );
			}

			if( selected ) {
				g.setColor( selectionColor );
				// The rings sit 3, 4 and 5 pixels inside the edge, with the middle ring white. The
				// loop ends with the selection color set.
				for( int i = 2; i < 5; i++ ) {
					if( i == 3 ) {
						g.setColor( Color.WHITE );
					} else {
						g.setColor( selectionColor );
					}
					g.drawRect( x + 1 + i, y + 1 + i, width - 3 - 2 * i, height - 3 - 2 * i );
				}
			}

			// This final rectangle sits 6 pixels inside the edge. It takes the selection color
			// when selected and the gray unselected color after a dashed outline. Example: a width
			// of 110 gives a rectangle 110 - 3 - 10 = 97 pixels wide.
			int selectionWeight = 5;
			g.drawRect( x + 1 + selectionWeight, y + 1 + selectionWeight, width - 3 - 2 * selectionWeight, height - 3 - 2 * selectionWeight );
		}

		@Override
		public Insets getBorderInsets( Component c ) {
			return new Insets( size, size, size, size );
		}

		@Override
		public Insets getBorderInsets( Component c, Insets insets ) {
			insets.left = insets.top = insets.right = insets.bottom = size;
			return insets;
		}
	}

	@Override
	public String toString() {
		return Messages.getMsg( "view.preview.description" );
	}

	/**
	 * Linear search of the item panel by equals. It returns -1 for a tile that is not in the
	 * panel.
	 */
	private int indexOf( ThumbnailItem item ) {
		for( int i = 0; i < itemPanel.getComponentCount(); i++ ) {
			if( item.equals( itemPanel.getComponent( i ) ) ) {
				return i;
			}
		}

		return -1;
	}

	public void showFile( final IFile file ) {

		// Deferred to the event queue, so it runs after any tile rebuild that applyFilter queued
		// earlier. Every tile whose file equals the argument is added to the selection and
		// scrolled into view as in focusGained. Other selected tiles stay selected, and the host
		// is notified once at the end.
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				Component[] components = itemPanel.getComponents();
				for( Component component : components ) {
					if( component instanceof ThumbnailItem ) {
						ThumbnailItem thumbnailItem = (ThumbnailItem)component;
						if( thumbnailItem.getFile().equals( file ) ) {
							selectionModel.select( thumbnailItem );
							focusedItem = thumbnailItem;
							Rectangle bounds = thumbnailItem.getBounds();
							if( thumbnailItem.getParent() != null ) {
								JScrollPane pane = (JScrollPane)thumbnailItem.getParent().getParent().getParent();
								Rectangle rectangle = pane.getViewport().getViewRect();
								if( !rectangle.contains( bounds.getLocation() ) && !rectangle.contains( new Point( bounds.getLocation().x + bounds.width, bounds.getLocation().y + bounds.height ) ) ) {
									pane.getVerticalScrollBar().setValue( bounds.y );
								}
							}
						}
					}
				}
				fireSelectionChanged();
			}
		} );

	}

	/**
	 * Builds the file array in selection model order and passes this view as owner, so
	 * selectionChanged skips the echo.
	 */
	private void fireSelectionChanged() {
		List selectedItems = selectionModel.getSelectedItems();
		IFile[] selectedFiles = new IFile[selectedItems.size()];
		for( int i = 0; i < selectedItems.size(); i++ ) {
			ThumbnailItem item = (ThumbnailItem)selectedItems.get( i );
			IFile file = item.getFile();
			selectedFiles[i] = file;
		}
		selectionHost.selectFiles( this, selectedFiles );
	}

	@Override
	public void showFolder( final IFolder folder, final boolean includedSubfolders ) {
		LockPane.call( panel, new AsyncCallback<Object, Integer>() {

			@Override
			public Object call() throws Exception {
				// The host's files are snapshotted inside the callback. The grid reload is posted
				// to the event queue through the private showFolder.
				shownFiles = selectionHost.getFiles();
				SwingUtilities.invokeLater( new Runnable() {
					@Override
					public void run() {
						showFolder( folder );
					}
				} );
				return null;
			}

			@Override
			public void onSuccess( Object result ) {
			}

			@Override
			public int getMinimumTime() {
				return 500;
			}

			@Override
			public int getSleepTime() {
				return 1500;
			}
		} );
	}

	@Override
	public void refresh() {
		// The filter list is filled synchronously in applyFilter, so files already holds the new
		// matches here. In multi-selection modes the first match is selected by the deferred
		// showFile.
		applyFilter();

		if( files != null && selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION && files.size() > 0 ) { // select the first file after update folder
			showFile( files.get( 0 ) );
		}
	}

	final void applyFilter() {
		// The selection and the tiles are removed at once. The filtered list is rebuilt from
		// cachedFiles right away, and tile creation and the final shownFiles snapshot wait for the
		// event queue.
		selectionModel.clearSelection( true );
		itemPanel.removeAll();

		String pattern = filterModel.getPattern();
		FileFilter fileType = filterModel.getSelectedFilter();
		// A null files list means no folder has produced a match yet. Nothing is rebuilt then,
		// even if cachedFiles holds files, and only a repaint and a cleared shownFiles follow.
		if( files != null ) {
			// refresh files list
			files.clear();

			if( cachedFiles != null ) {
				for( IFile file : cachedFiles ) {
					// wrap the name so that the filter treats it as a plain file
					if( fileType != null && !fileType.accept( new File( file.getName() ) {
						@Override
						public boolean isFile() {
							return true;
						}
					} ) ) {
						continue;
					}

					if( pattern != null && pattern.length() != 0 ) {
						// Both sides are lower-cased and the pattern is wrapped in asterisks for
						// StringFunctions.likeCaseSensitive. For example, "rep" becomes "*rep*".
						if( !StringFunctions.likeCaseSensitive( file.getName().toLowerCase(), "*" + pattern.toLowerCase() + "*" ) ) {
							continue;
						}
					}
					files.add( file );
				}
			}

			SwingUtilities.invokeLater( new Runnable() {
				@Override
				public void run() {
					for( IFile file : files ) {
						ThumbnailItem item = new ThumbnailItem( file );
						itemPanel.add( item );
						item.addActionListener( navigationListener );
					}
					itemPanel.validate();
					itemPanel.repaint();
					scrollPane.revalidate();
					panel.repaint();
					shownFiles = files.toArray( new IFile[0] );

				}
			} );
		} else {
			SwingUtilities.invokeLater( new Runnable() {
				@Override
				public void run() {
					itemPanel.validate();
					itemPanel.repaint();
					scrollPane.revalidate();
					panel.repaint();
					shownFiles = null;

				}
			} );
		}
	}

}
