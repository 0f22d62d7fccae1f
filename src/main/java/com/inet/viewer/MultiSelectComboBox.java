/*
 * Builds a combo-like Swing panel from a text field and an arrow button, with a popup that holds a
 * filterable list plus "multiple" and "select all" checkboxes. Each item is wrapped in a ListEntry
 * whose own selected flag records the user's choice. The JList's selection is separate from that
 * flag and only marks the row under the mouse or keyboard. Typing filters the entries by prefix
 * and opens or closes the popup. Clicks, Enter and Space all go through one mouse handler, and
 * every change in the chosen entries is pushed back into the field text, the info label and a
 * painted count.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.inet.viewer.i18n.MessageLookup;
import com.inet.viewer.widgets.ArrowButton;

/**
 * Simple checkbox combo box with filter.
 * <ul>
 * <li>List shown below the textfield</li>
 * <li>Selection of multiple values</li>
 * <li>Selectable checkbox in list</li>
 * <li>Filter over the list</li>
 * <li>Select first matching entry from list when entering in textfield</li>
 * <li>Select single entry when single selection mode</li>
 * <li>Selection of multiple elements with space bar</li>
 * </ul>
 * To use it do the following
 *
 * <pre>
 *         MultiSelectComboBox box = new MultiSelectComboBox();
 *         box.addItem("Test1");
 *         box.addItem("Test2");
 *         box.addItem("Test3");
 *         JFrame frm = new JFrame();
 *         frm.getContentPane().add(box,BorderLayout.NORTH);
 *         frm.setBounds(100,100,100,100);
 *         frm.setVisible(true);
 * </pre>
 *
 */
public class MultiSelectComboBox extends JPanel {

	/**
	 * The message text serves two purposes: it is the display template with a {0} placeholder, and
	 * it is the client property key on the text field under which the selected count is stored as
	 * an Integer.
	 */
	static final String multiSelectionKey = MessageLookup.getMessage( "MultiBox.multiSelection" );

	private ListCellRenderer checkboxRenderer = new CheckBoxRenderer();

	private ListCellRenderer listRenderer = new PaddedListCellRenderer();

	/**
	 * When the count property is set, the field paints the template in gray italic at x 4, 8
	 * pixels above its bottom edge, with {0} replaced by the count; a count of 3 puts "3" in place
	 * of {0}.
	 */
	JTextField textField = new JTextField()
	{
		@Override
		protected void paintComponent( Graphics g )
		{
			super.paintComponent( g );
			Integer count = (Integer)getClientProperty(multiSelectionKey);
			if(count!=null)
			{
    			g.setColor(Color.GRAY);
    			int y = getHeight()-8;
    			g.setFont(g.getFont().deriveFont(Font.ITALIC));
    			String text = multiSelectionKey.replaceFirst("\\{0\\}", count.toString());
				g.drawString(text, 4, y);
			}
		}
	};

	private ArrowButton dropDownButton = new ArrowButton( 3 );

	/**
	 * Every handler casts the model to SelectionListModel, so the list must keep this model.
	 */
	JList list = new JList( new SelectionListModel() );

	private JCheckBox multipleCheckBox = new JCheckBox( MessageLookup.getMessage( "MultiBox.multiple" ) );

	private JCheckBox selectAllCheckBox = new JCheckBox( MessageLookup.getMessage( "MultiBox.selectAll" ) );

	private JLabel infoLabel = new JLabel();

	private JPopupMenu popupMenu;

	/**
	 * layoutComponents must run before addListeners. addListeners calls getPopupMenu, so the popup
	 * is built while the constructor runs.
	 */
	public MultiSelectComboBox()
	{
		super( new BorderLayout() );
		layoutComponents();
		addListeners();
	}

	private void layoutComponents()
	{
		add( textField, BorderLayout.CENTER );
		add( dropDownButton, BorderLayout.EAST );
		dropDownButton.setName( "btnDropDownMultiSelectionCombo" );
		list.setName( "listMultiSelection" );
		multipleCheckBox.setName( "chkMulti" );
		selectAllCheckBox.setName( "chkAll" );
		infoLabel.setName( "lInfo" );
		dropDownButton.setFocusable( false );
		dropDownButton.setArrowMargin( 4 );
		// Makes the button as tall as the panel's preferred height, which getPreferredSize gives
		// as the larger of the text field and button heights.
		dropDownButton
			.setPreferredSize( new Dimension( dropDownButton.getPreferredSize().width, getPreferredSize().height ) );
	}

	/**
	 * Builds the popup only on the first call and returns the same instance afterwards. The list
	 * is set to single selection because its JList selection only highlights one row; the entries
	 * that are actually chosen live in ListEntry.selected.
	 */
	JPopupMenu getPopupMenu()
	{
		if( popupMenu == null )
		{
			JPanel popupPanel = new JPanel( new BorderLayout() );
			list.setCellRenderer( listRenderer );
			list.setVisibleRowCount( 6 );
			list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			JScrollPane scrollPane = new JScrollPane( list );
			scrollPane.setBorder( null );
			scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );

			JPanel bottomPanel = new JPanel( new BorderLayout() );
			bottomPanel.add( new JSeparator(), BorderLayout.NORTH );
			bottomPanel.setBackground( list.getBackground() );

			JPanel checkboxPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
			checkboxPanel.setBackground( list.getBackground() );
			Dimension size = multipleCheckBox.getPreferredSize();
			// Both checkboxes are widened by 30 pixels for spacing, and "select all" takes its
			// height from the "multiple" checkbox.
			multipleCheckBox.setPreferredSize( new Dimension( size.width + 30, size.height ) );
			checkboxPanel.add( multipleCheckBox );
			multipleCheckBox.setOpaque( false );
			multipleCheckBox.setFocusable( false );

			checkboxPanel.add( selectAllCheckBox );
			selectAllCheckBox.setPreferredSize( new Dimension(
				selectAllCheckBox.getPreferredSize().width + 30,
				size.height ) );
			// "Select all" stays disabled until multiple mode is switched on in the item listener
			// of multipleCheckBox.
			selectAllCheckBox.setEnabled( false );
			selectAllCheckBox.setOpaque( false );
			selectAllCheckBox.setFocusable( false );

			checkboxPanel.add( infoLabel );

			bottomPanel.add( checkboxPanel, BorderLayout.CENTER );

			popupPanel.add( scrollPane, BorderLayout.CENTER );
			popupPanel.add( bottomPanel, BorderLayout.SOUTH );
			// The popup is always as wide as the combo panel currently is, and only its height
			// comes from its content.
			popupMenu = new JPopupMenu()
			{
				@Override
				public java.awt.Dimension getPreferredSize()
				{
					return new java.awt.Dimension( MultiSelectComboBox.this.getSize().width, super
						.getPreferredSize().height );
				}

			};
			popupMenu.add( popupPanel );
		}
		return popupMenu;
	}

	private void addListeners()
	{
		// A press on the button does nothing if the popup hid less than 200 ms earlier (the hide
		// time is recorded in popupMenuWillBecomeInvisible). For example, if the popup hid at t, a
		// press at t+150 is ignored, while a press at t+250 clears the filter, shows the whole
		// list and focuses it.
		dropDownButton.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				if( !getPopupMenu().isVisible() )
				{
					Long time = (Long)getPopupMenu().getClientProperty( "KEY_POPUP_INVISIBLE_TIME" );
					if( time == null || System.currentTimeMillis() - time > 200 )
					{
						((SelectionListModel)list.getModel()).applyFilter( null );
						setPopupVisible( true );
						list.requestFocusInWindow();
					}
				}
			}
		} );

		textField.addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyPressed( KeyEvent keyEvent )
			{
				// Up or Down opens the unfiltered popup if it is closed; if it is already open,
				// the key is forwarded to the list so the highlighted row moves.
				if( keyEvent.getKeyCode() == KeyEvent.VK_UP || keyEvent.getKeyCode() == KeyEvent.VK_DOWN )
				{
					if( !MultiSelectComboBox.this.getPopupMenu().isVisible() )
					{
						((SelectionListModel)list.getModel()).applyFilter( null );
						MultiSelectComboBox.this.setPopupVisible( true );
						MultiSelectComboBox.this.list.requestFocusInWindow();
					}
					else
					{
						MultiSelectComboBox.this.list.dispatchEvent( keyEvent );
					}
				}
			}

			@Override
			public void keyReleased( KeyEvent keyEvent )
			{
				// Any non-action key other than Escape and Enter first clears the selected flag of
				// each currently visible entry and then refilters by the field text. An empty text
				// removes the filter, so isFiltered is false and the popup is left as it is;
				// otherwise the popup is opened on the event queue if anything matches and closed
				// if nothing does.
				if( !keyEvent.isActionKey() && keyEvent.getKeyCode() != KeyEvent.VK_ESCAPE
					&& keyEvent.getKeyCode() != KeyEvent.VK_ENTER )
				{
					SelectionListModel model = (SelectionListModel)list.getModel();
					for( int i = 0; i < list.getModel().getSize(); i++ )
					{
						((ListEntry)list.getModel().getElementAt( i )).selected = false;
					}
					model.applyFilter( textField.getText() );
					if( model.isFiltered() )
					{
						final boolean open = model.getSize() > 0;
						SwingUtilities.invokeLater( new Runnable()
						{
							@Override
							public void run()
							{
								setPopupVisible( open );
								if( open )
								{
									textField.requestFocusInWindow();
								}
							}
						} );
					}
				}
			}
		} );

		multipleCheckBox.addItemListener( new ItemListener()
		{
			@Override
			public void itemStateChanged( ItemEvent e )
			{
				// Switching the mode clears the flags of the visible entries, swaps in the
				// checkbox or padded renderer, and enables "select all" only in multiple mode.
				boolean multipleSelection = e.getStateChange() == ItemEvent.SELECTED;
				for( int i = 0; i < list.getModel().getSize(); i++ )
				{
					((ListEntry)list.getModel().getElementAt( i )).selected = false;
				}
				list.setCellRenderer( multipleSelection ? checkboxRenderer : listRenderer );
				selectAllCheckBox.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
				syncSelectAll();
				updateSelectionText();
				list.repaint();
			}
		} );

		selectAllCheckBox.addItemListener( new ItemListener()
		{
			@Override
			public void itemStateChanged( ItemEvent e )
			{
				// syncSelectAll sets this property while it changes the checkbox itself, so that
				// change does not reach setAllSelected.
				if( selectAllCheckBox.getClientProperty( "KEY_OFF_LISTENER" ) == null )
				{
					boolean all = e.getStateChange() == ItemEvent.SELECTED;
					((SelectionListModel)list.getModel()).setAllSelected( all );
					list.repaint();
					updateSelectionText();
				}
			}
		} );

		// A fixed cell height taken from the checkbox renderer keeps the row height the same when
		// the renderers are swapped.
		list.setFixedCellHeight( ((Component)checkboxRenderer).getPreferredSize().height );
		final MouseAdapter listMouseAdapter = new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				// This handler is shared by mouse clicks and by the synthetic presses made for
				// Enter and Space. In multiple mode it toggles the entry. In single mode it clears
				// the visible entries, marks this one, closes the popup and copies the entry's
				// text into the field.
				int index = list.locationToIndex( e.getPoint() );
				if( index != -1 )
				{
					ListEntry entry = (ListEntry)list.getModel().getElementAt( index );
					if( isMultiSelect() )
					{
						entry.selected = !entry.selected;
						updateSelectionText();
						syncSelectAll();
						list.repaint();
					}
					else
					{
						for( int i = 0; i < list.getModel().getSize(); i++ )
						{
							((ListEntry)list.getModel().getElementAt( i )).selected = false;
						}
						entry.selected = true;
						setPopupVisible( false );
						textField.setText( entry.toString() );
					}
				}
			}
		};
		list.addMouseListener( listMouseAdapter );

		list.addMouseMotionListener( new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved( MouseEvent e )
			{
				// Hovering moves the JList selection, and both renderers paint that row with the
				// selection background.
				int index = list.locationToIndex( e.getPoint() );
				if( index != -1 )
				{
					list.setSelectedIndex( index );
					list.repaint();
				}
			}
		} );
		getPopupMenu().addPopupMenuListener( new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible( PopupMenuEvent e )
			{
				// select the list entry matching the text field content
				String text = textField.getText();
				// Highlights the first entry whose text exactly equals the field text and scrolls
				// it into view; an empty field leaves nothing highlighted.
				list.clearSelection();
				if( text.length() > 0 )
				{
					SelectionListModel model = (SelectionListModel)list.getModel();
					for( int i = 0; i < model.getSize(); i++ )
					{
						ListEntry entry = (ListEntry)model.getElementAt( i );
						if( entry.toString().equals( text ) )
						{
							list.setSelectedIndex( i );
							list.ensureIndexIsVisible( i );
							break;
						}
					}
				}
			}

			@Override
			public void popupMenuCanceled( PopupMenuEvent e )
			{
			}

			@Override
			public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
			{
				// Records the hide time that the button's press handler compares against, then
				// hands focus back to the text field on a later event-queue run.
				getPopupMenu().putClientProperty( "KEY_POPUP_INVISIBLE_TIME", new Long( System.currentTimeMillis() ) );
				SwingUtilities.invokeLater( new Runnable()
				{
					@Override
					public void run()
					{
						textField.requestFocus();
						textField.requestFocusInWindow();
					}
				} );
			}
		} );

		// space and enter key listener for list
		list.addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyPressed( KeyEvent keyEvent )
			{
				// Enter or Space without modifiers fakes a press at the top-left of the
				// highlighted row, so the shared handler runs. indexToLocation returns null for
				// index -1, so nothing happens when no row is highlighted.
				if( (keyEvent.getKeyCode() == KeyEvent.VK_ENTER || keyEvent.getKeyCode() == KeyEvent.VK_SPACE)
					&& keyEvent.getModifiers() == 0 )
				{
					Point point = list.indexToLocation( list.getSelectedIndex() );
					if( point != null )
					{
						listMouseAdapter
							.mousePressed( new MouseEvent( list, MouseEvent.MOUSE_PRESSED, System
								.currentTimeMillis(), 0, point.x, point.y, 1, false, MouseEvent.BUTTON1 ) );
					}
				}
			}

		} );
		// pressing enter in the text field activates the currently selected list entry
		textField.addActionListener( new ActionListener()
		{

			@Override
			public void actionPerformed( ActionEvent e )
			{
				// Enter in the field activates the highlighted row only while the popup is
				// showing.
				if( getPopupMenu().isVisible() )
				{
					Point point = list.indexToLocation( list.getSelectedIndex() );
					if( point != null )
					{
						listMouseAdapter
							.mousePressed( new MouseEvent( list, MouseEvent.MOUSE_PRESSED, System
								.currentTimeMillis(), 0, point.x, point.y, 1, false, MouseEvent.BUTTON1 ) );
					}
				}
			}
		} );
		
		// Removes the painted count as soon as the user clicks or types in the field; the event
		// argument is ignored, which is why callers pass null.
		final ActionListener clearPlaceholder = new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if( textField.getClientProperty(multiSelectionKey) != null)
				{
					textField.putClientProperty(multiSelectionKey, null);
					textField.repaint();
				}
			}
		};
		
		textField.addMouseListener( new MouseAdapter() 
		{
			public void mousePressed(java.awt.event.MouseEvent e) 
			{
				clearPlaceholder.actionPerformed(null);
			};
		});
		
		textField.addKeyListener( new KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent e) 
			{
				clearPlaceholder.actionPerformed(null);
			};
			public void keyTyped(java.awt.event.KeyEvent e) 
			{
				clearPlaceholder.actionPerformed(null);
			};
		});
	}

	/**
	 * The selected items are counted over all entries, whether filtered or not. With 0 selected
	 * the field is emptied; with 1 it shows that item; with 3 in multiple mode the field is empty,
	 * the count property is 3 and the label shows the template with 3. Outside multiple mode the
	 * property and the label are always cleared.
	 */
	private void updateSelectionText()
	{
		Object[] selItems = ((SelectionListModel)list.getModel()).getSelectedItems();
		boolean multi = isMultiSelect() && selItems.length > 1;
		textField.putClientProperty(multiSelectionKey, isMultiSelect() && selItems.length > 1 ? new Integer(selItems.length) : null);
		switch( selItems.length)
		{
		case 0:	textField.setText("");
				break;
		case 1: textField.setText(selItems[0] != null ? selItems[0].toString() : "");
				break;
		default: textField.setText("");	
		}
		String text = multi ? multiSelectionKey.replaceFirst("\\{0\\}", String.valueOf(selItems.length)) : "";
		infoLabel.setText( text );
		textField.repaint();
	}

	/**
	 * Checks the "select all" checkbox when all items are selected
	 */
	private void syncSelectAll()
	{
		// The guard property is removed only on a later event-queue run, so the item event fired
		// by setSelected is still ignored. Because isAllSelected is true for an empty view, the
		// box becomes checked when nothing is visible.
		selectAllCheckBox.putClientProperty( "KEY_OFF_LISTENER", Boolean.TRUE );
		selectAllCheckBox.setSelected( ((SelectionListModel)list.getModel()).isAllSelected() );
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				selectAllCheckBox.putClientProperty( "KEY_OFF_LISTENER", null );
			}
		} );
	}

	/**
	 * Show or hide the popup menu.
	 *
	 * @param visible if the popup is shown or hide
	 */
	public void setPopupVisible( boolean visible )
	{
		// Only acts when the requested state differs from the current one; the popup opens
		// directly under the panel at its left edge.
		if( visible != getPopupMenu().isVisible() )
		{
			if( visible )
			{
				getPopupMenu().show( this, 0, getHeight() );
			}
			else
			{
				getPopupMenu().setVisible( false );
			}
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension textSize = textField.getPreferredSize();
		Dimension buttonSize = dropDownButton.getPreferredSize();
		// The width is never below 400 pixels.
		return new Dimension( Math.max( 400, textSize.width + buttonSize.width ), Math.max(
			textSize.height,
			buttonSize.height ) );
	}

	/**
	 * Store selections and filter infos for the list.
	 */
	class SelectionListModel extends AbstractListModel
	{
		/**
		 * ListEntry entries
		 */
		private List entries = new ArrayList();

		/**
		 * Array containing the indices of the entries which match the filter.
		 */
		private int[] filteredIndices = null;

		private SelectionListModel()
		{
			super();
		}

		/**
		 * While filteredIndices is set, it maps each view index to an index in entries. An empty
		 * array means the filter matched nothing, and null means all entries are shown.
		 */
		@Override
		public int getSize()
		{
			return isFiltered() ? filteredIndices.length : entries.size();
		}

		@Override
		public Object getElementAt( int index )
		{
			// For entries [a, b, c] filtered to [0, 2], index 1 returns c. Any index outside 0 to
			// getSize()-1 throws IllegalArgumentException.
			if( index >= 0 && index < getSize() )
			{
				return entries.get( isFiltered() ? filteredIndices[index] : index );
			}
			throw new IllegalArgumentException( "index is out of range " + index );
		}

		/**
		 * Use the parameter as filter for the list indices.
		 *
		 * @param filter the prefix the entries must start with, null or empty for no filter
		 */
		public void applyFilter( String filter )
		{
			// The match is a case-sensitive prefix test on each entry's toString, so "Te" keeps
			// "Test1" but not "test2". The change event covers the old range, which is 0 to -1
			// when the view was empty.
			int oldSize = getSize();
			if( filter != null && filter.length() > 0 )
			{
				List filteredList = new ArrayList();
				for( int i = 0; i < entries.size(); i++ )
				{
					if( entries.get( i ).toString().startsWith( filter ) )
					{
						filteredList.add( new Integer( i ) );
					}
				}
				filteredIndices = new int[filteredList.size()];
				for( int i = 0; i < filteredList.size(); i++ )
				{
					filteredIndices[i] = ((Integer)filteredList.get( i )).intValue();
				}
			}
			else
			{
				filteredIndices = null;
			}
			syncSelectAll();
			fireContentsChanged( this, 0, oldSize - 1 );
		}

		/**
		 * Check if the filter array is set for the list.
		 *
		 * @return true if the view differs from the model
		 */
		public boolean isFiltered()
		{
			return filteredIndices != null;
		}

		/**
		 * @return array of selected items.
		 */
		public Object[] getSelectedItems()
		{
			// Scans all entries regardless of the filter and returns the raw values, possibly
			// null, in insertion order.
			List result = new ArrayList();
			for( int i = 0; i < entries.size(); i++ )
			{
				ListEntry entry = (ListEntry)entries.get( i );
				if( entry.selected )
				{
					result.add( entry.value );
				}
			}
			return result.toArray();
		}

		/**
		 * Sets the selection state of all visible entries.
		 *
		 * @param all the new selection state
		 */
		public void setAllSelected( boolean all )
		{
			// Changes only the entries in the current view, because getSize and getElementAt
			// follow the filter.
			for( int i = 0; i < getSize(); i++ )
			{
				((ListEntry)getElementAt( i )).selected = all;
			}
		}

		/**
		 * @return true if every item is selected.
		 */
		public boolean isAllSelected()
		{
			// Checks only the visible entries and returns true when the view is empty.
			for( int i = 0; i < getSize(); i++ )
			{
				if( (((ListEntry)getElementAt( i )).selected) == false )
				{
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Add an item to the combo box.
	 *
	 * @param object the item to add
	 */
	public void addItem( Object object )
	{
		((SelectionListModel)list.getModel()).entries.add( new ListEntry( object ) );
	}

	/**
	 * @return text field of the combo
	 */
	public JTextField getTextField()
	{
		return textField;
	}

	/**
	 * @return true if multiple selection active
	 */
	public boolean isMultiSelect()
	{
		return multipleCheckBox.isSelected();
	}

	/**
	 * @return array of selected items. Array is empty if nothing selected
	 */
	public Object[] getSelectedValues()
	{
		// When nothing is selected but the field has text, that text is returned as the only
		// value; for example, typed "abc" gives ["abc"]. With an empty field and no selection, an
		// empty array is returned.
		Object[] selItems = ((SelectionListModel)list.getModel()).getSelectedItems();
		String text = textField.getText();
		if( selItems.length == 0 && text.length() > 0 )
		{
			return new Object[] {
									text};
		}
		return selItems;
	}

	/**
	 * Renderer for list entries using a JCheckbox.
	 */
	private class CheckBoxRenderer extends JCheckBox implements ListCellRenderer
	{

		public CheckBoxRenderer()
		{
			super();
			setOpaque( true );
		}

		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus )
		{
			// The check state comes from the entry's own flag. The background follows the JList's
			// highlighted row rather than the isSelected argument.
			ListEntry entry = (ListEntry)value;
			if( entry != null )
			{
				setSelected( entry.selected );
				setText( entry.toString() );
			}
			setBackground( list.getSelectedIndex() == index ? list.getSelectionBackground() : list.getBackground() );
			return this;
		}
	}

	/**
	 * Padded list cell.
	 */
	private class PaddedListCellRenderer extends DefaultListCellRenderer
	{

		/**
		 * Adds 4 pixels of left padding so the plain labels line up with the field text.
		 */
		private Border border = BorderFactory.createEmptyBorder( 0, 4, 0, 0 );

		public PaddedListCellRenderer()
		{
			super();
		}

		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus )
		{
			JLabel renderedLabel = (JLabel)super
				.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
			renderedLabel.setBorder( border );
			ListEntry entry = (ListEntry)value;
			if( entry != null )
			{
				renderedLabel.setText( entry.toString() );
			}
			setBackground( list.getSelectedIndex() == index ? list.getSelectionBackground() : list.getBackground() );
			return renderedLabel;
		}
	}

	/**
	 * Container for the rendering status
	 */
	static class ListEntry
	{
		private Object value;

		boolean selected;

		public ListEntry( Object value )
		{
			super();
			this.value = value;
		}

		@Override
		public String toString()
		{
			// A null value shows as an empty string, and filtering and exact matching see the same
			// empty string.
			return value == null ? "" : value.toString();
		}
	}
}
