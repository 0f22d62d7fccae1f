/*
 * A single-line box made of a text field and an arrow button that opens a popup list of items,
 * built once by getPopupMenu and shown below the box. Items live in the inner FilterListModel as
 * SelectableItem objects that carry a checked flag, and typing narrows the visible rows to those
 * whose text starts with the typed text. In single mode a click checks only that item, closes the
 * popup and copies its text into the field; in multiple mode clicks toggle checks, and select-all
 * checks every visible row. The listeners share state through the checked flags and through client
 * properties on the text field, the popup and the select-all check box. getSelectedValues returns
 * the checked values, or the typed text when nothing is checked.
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
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.inet.viewer.i18n.MessageBundle;
import com.inet.viewer.widgets.ArrowButton;

/** 
 * A specialized combo box with a text field and a popup list whose items
 * can be checked for a multi selection.
 * <br>
 *  - No Autocompletion<br>
 *  - Single selection mode allows the selection of items and also a manual value<br>
 */
public class MultiSelectBox extends JPanel {
    
    /**
     * Hint text for combo box, when a multi selection is visualized
     */
    static final String multiSelectionHint = MessageBundle.getMsg("MultiBox.multiSelection");
    
    /**
     * The check box renderer is used in multiple mode and the label renderer in single mode; the
     * multipleCheck listener swaps them, and the check box renderer's height also fixes the row
     * height for both.
     */
    private ListCellRenderer checkBoxRenderer = new CheckBoxCellRenderer();
    private ListCellRenderer labelRenderer = new LabelCellRenderer();
    
    /**
     * Text field with a simple paint to paint hint text
     */
    private JTextField textField = new JTextField() {
       protected void paintComponent(Graphics g) {
           super.paintComponent(g);

           // The client property keyed by the hint text holds the number of checked items;
           // updateSelectionText sets it only in multiple mode with more than one check, and
           // clearHint removes it. The count replaces the first {0} and is drawn in gray italics 4
           // pixels from the left and 8 pixels above the bottom edge.
           Integer multiSelectionValue = (Integer)getClientProperty( multiSelectionHint );
           if (multiSelectionValue != null ) {
               g.setColor(Color.GRAY);
               int y = getHeight()-8;
               g.setFont(g.getFont().deriveFont(Font.ITALIC));
               g.drawString( multiSelectionHint.replaceFirst("\\{0\\}", multiSelectionValue.toString()), 4, y );
           }
       }
    };
    
    private ArrowButton dropDownButton = new ArrowButton(3);
    /**
     * The model is always a FilterListModel; the code casts getModel() to it everywhere, so
     * setting another model on this list would fail with a ClassCastException.
     */
    private JList list = new JList(new FilterListModel());
    private JCheckBox multipleCheck = new JCheckBox(MessageBundle.getMsg("MultiBox.multiple"));
    private JCheckBox selectAllCheck = new JCheckBox(MessageBundle.getMsg("MultiBox.selectAll"));
    private JLabel infoLabel = new JLabel();
    /**
     * Built lazily by getPopupMenu, but addListeners already calls getPopupMenu while the
     * constructor runs, so it exists once construction ends.
     */
    private JPopupMenu popupMenu;

    
    
    /**
     * Creates a new combobox. By default the box is in single selection mode.
     */
    public MultiSelectBox() {
        super( new BorderLayout() );
        // Layout must run before addListeners, since the listeners and the popup use the
        // components placed here.
        layoutComponents();
        addListeners();
    }
    
    private void layoutComponents() {
        add(textField, BorderLayout.CENTER);
        add(dropDownButton, BorderLayout.EAST);
        dropDownButton.setName("btnDropDownMultiSelectionCombo");
        list.setName("listMultiSelection");
        multipleCheck.setName("chkMulti");
        selectAllCheck.setName("chkAll");
        infoLabel.setName("lInfo");
        dropDownButton.setFocusable(false);
        dropDownButton.setArrowMargin(4);
        // getPreferredSize of this panel is overridden below to take the larger of the field and
        // button heights, so the button gets the row's full height.
        dropDownButton.setPreferredSize(new Dimension(dropDownButton.getPreferredSize().width, getPreferredSize().height));
    }
    
    
    /**
     * Built only on the first call; the list starts with the label renderer, single selection and
     * six visible rows, and the check boxes and info label sit in a strip below a separator.
     */
    JPopupMenu getPopupMenu() {
        if (popupMenu==null) {
            JPanel popup = new JPanel(new BorderLayout());
            list.setCellRenderer(labelRenderer);
            list.setVisibleRowCount(6);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane scrollPane = new JScrollPane(list);
            scrollPane.setBorder(null);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            JPanel southPanel = new JPanel(new BorderLayout());
            southPanel.add(new JSeparator(), BorderLayout.NORTH);
            southPanel.setBackground(list.getBackground());
            JPanel checkBoxesPanel = new JPanel( new FlowLayout(FlowLayout.LEFT, 0, 0));
            checkBoxesPanel.setBackground(list.getBackground());
            Dimension size = multipleCheck.getPreferredSize();
            // Both check boxes are widened by 30 pixels to space them apart; select-all also takes
            // the multiple check box's height.
            multipleCheck.setPreferredSize(new Dimension(size.width+30, size.height));
            checkBoxesPanel.add(multipleCheck);
            multipleCheck.setOpaque(false);
            multipleCheck.setFocusable(false);
            checkBoxesPanel.add(selectAllCheck);
            selectAllCheck.setPreferredSize(new Dimension(selectAllCheck.getPreferredSize().width+30, size.height));
            // Select-all stays disabled until multiple mode is switched on.
            selectAllCheck.setEnabled(false);
            selectAllCheck.setOpaque(false);
            selectAllCheck.setFocusable(false);
            checkBoxesPanel.add(infoLabel);
            southPanel.add(checkBoxesPanel, BorderLayout.CENTER);
            popup.add(scrollPane, BorderLayout.CENTER);
            popup.add(southPanel, BorderLayout.SOUTH);
            // Overrides the preferred size so the popup is always as wide as the box, with only
            // its height taken from its content.
            popupMenu = new JPopupMenu() {
                public Dimension getPreferredSize() {
                    // Make popup the same width as the combo
                    return new Dimension(MultiSelectBox.this.getSize().width, super.getPreferredSize().height);
                }
            };
            popupMenu.add( popup );
        }
        return popupMenu;
    }
     
    private void addListeners() {
        dropDownButton.addMouseListener(new MouseAdapter() {
           public void mousePressed(MouseEvent e) {
               if (!getPopupMenu().isVisible() ) {
                   // Pressing the button while the popup is open first makes the popup close
                   // itself, which stores its closing time; within 200 ms the press is ignored so
                   // the button closes the popup rather than reopening it. Example: closed at 1000
                   // ms, press handled at 1050 ms, 50 is not above 200, so it stays closed.
                   Long invisibleTime =  (Long)getPopupMenu().getClientProperty("KEY_POPUP_INVISIBLE_TIME");
                   if ( invisibleTime==null || System.currentTimeMillis()-invisibleTime>200 ) {
                       ((FilterListModel)list.getModel()).filter( null );
                       // The filter is cleared just before this so the popup shows every item.
                       showPopup(true);
                       list.requestFocusInWindow();
                   }
               }
           } 
        });
        
        textField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Up and Down open the popup with the full list, or, when it is already open, are
                // forwarded to the list so the row selection moves while focus stays in the field.
                if ( e.getKeyCode()==KeyEvent.VK_UP || e.getKeyCode()==KeyEvent.VK_DOWN ) {
                    if (!getPopupMenu().isVisible()) {
                        ((FilterListModel)list.getModel()).filter( null );
                        showPopup(true);
                        list.requestFocusInWindow();
                    } else {
                        list.dispatchEvent( e );
                    }
                }       
            }
            
            public void keyReleased(KeyEvent e) {
                // For other keys except Escape and Enter, the checks on the rows visible under the
                // previous filter are cleared before the list is filtered by the new text.
                if (!e.isActionKey() && e.getKeyCode()!=KeyEvent.VK_ESCAPE && e.getKeyCode()!=KeyEvent.VK_ENTER) {
                    FilterListModel model = (FilterListModel)list.getModel();
                    for (int i=0; i<list.getModel().getSize(); i++) {
                        ((SelectableItem)list.getModel().getElementAt(i)).checked = false;
                    }
                    model.filter( textField.getText() );
                    // Only a non-empty text filters; the popup then opens if any row matches and
                    // closes if none does. This is deferred and returns focus to the field so
                    // typing can go on.
                    if (model.isFiltered()) {
                        final boolean show = model.getSize()>0;
                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                showPopup(show);
                                if (show) textField.requestFocusInWindow();
                            }
                        } );
                    }
                }
            }
        
        });
        
        multipleCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Changing mode clears the checks on the visible rows, swaps the renderer and
                // enables select-all only in multiple mode.
                boolean multiSelect = e.getStateChange() == ItemEvent.SELECTED;
                for (int i=0; i<list.getModel().getSize(); i++) {
                    ((SelectableItem)list.getModel().getElementAt(i)).checked = false;
                }
                list.setCellRenderer(multiSelect ? checkBoxRenderer : labelRenderer);
                selectAllCheck.setEnabled( multiSelect );
                syncSelectAllCheck();
                updateSelectionText();
                list.repaint();
            }
        });
        
        selectAllCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // syncSelectAllCheck sets this property while it changes the box in code, so that
                // change does not check or uncheck every row here.
                if (selectAllCheck.getClientProperty( "KEY_OFF_LISTENER" )==null) {
                    // setAllChecked changes only the rows visible under the current filter.
                    boolean allChecked = e.getStateChange() == ItemEvent.SELECTED; 
                    ((FilterListModel)list.getModel()).setAllChecked( allChecked );
                    list.repaint();
                    updateSelectionText();
                }
            }
        });

        // A fixed height taken from the check box renderer keeps rows the same height in both
        // modes.
        list.setFixedCellHeight( ((Component)checkBoxRenderer).getPreferredSize().height );
        // This handler is also run by the Enter and Space keys, which fake a press at the selected
        // row's location.
        final MouseAdapter itemMouse = new MouseAdapter() {
           public void mousePressed(MouseEvent e) {
               int index = list.locationToIndex( e.getPoint() );
               if (index!=-1) {
                   SelectableItem item = (SelectableItem)list.getModel().getElementAt( index );
                   if (isMultiSelect()) {
                       item.checked = !item.checked;
                       updateSelectionText();
                       syncSelectAllCheck();
                       list.repaint();
                   } else {
                       // Single mode: the visible rows are unchecked, only the clicked item is
                       // checked, the popup closes and the field shows the item's text.
                       for (int i=0; i<list.getModel().getSize(); i++) {
                           ((SelectableItem)list.getModel().getElementAt( i )).checked = false;
                       }
                       item.checked = true;
                       MultiSelectBox.this.showPopup( false );
                       textField.setText( item.toString() );
                   }
               }
           }
        };
        list.addMouseListener( itemMouse );
        // The list selection follows the pointer, and both renderers paint the selected row as
        // highlighted.
        list.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                int index = list.locationToIndex( e.getPoint() );
                if (index!=-1) {
                    list.setSelectedIndex( index );
                    list.repaint();
                }
            }
        } );
        
        getPopupMenu().addPopupMenuListener( new PopupMenuListener() {
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Stores the closing time that the button's press handler compares against; focus
                // goes back to the field later, after the popup has finished closing.
                getPopupMenu().putClientProperty( "KEY_POPUP_INVISIBLE_TIME", new Long(System.currentTimeMillis()) );
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        textField.requestFocus();
                        textField.requestFocusInWindow();
                    }
                } );
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // On opening, the first row whose text exactly equals the field's text is selected
                // and scrolled into view; with no match nothing is selected.
                String text = textField.getText();
                list.clearSelection();
                if (text.length()>0) {
                    FilterListModel model = (FilterListModel)list.getModel();
                    for( int i=0; i<model.getSize(); i++) {
                        if (((SelectableItem)model.getElementAt( i )).toString().equals( text ) ) {
                            list.setSelectedIndex( i );
                            list.ensureIndexIsVisible( i );
                            break;
                        }
                    }
                }
            }
            
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        } );
        
        list.addKeyListener( new KeyAdapter() {
           public void keyPressed(KeyEvent e) {
               // Enter or Space without modifiers acts like a click on the selected row; with no
               // selection indexToLocation returns null and nothing happens.
               if ((e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_SPACE) && e.getModifiers()==0) {
                   Point cp = list.indexToLocation( list.getSelectedIndex() );
                   if (cp!=null) {
                       itemMouse.mousePressed( new MouseEvent( list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1 ) );
                   }
               }
           } 
        } );
        
        textField.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Enter in the text field does the same while the popup is open.
                if (getPopupMenu().isVisible()) {
                    Point cp = list.indexToLocation( list.getSelectedIndex() );
                    if (cp!=null) {
                        itemMouse.mousePressed( new MouseEvent( list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1 ) );
                    }
                }
            }
        } );
        
        // The count hint is removed on any click or key in the field so that typed text is not
        // drawn over.
        final ActionListener clearHint = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (textField.getClientProperty( multiSelectionHint )!=null) {
                    textField.putClientProperty( multiSelectionHint, null );
                    textField.repaint();
                }
            }
        };
        textField.addMouseListener( new MouseAdapter() {
            public void mousePressed(MouseEvent arg0) {
                clearHint.actionPerformed( null );
            }
        } );
        textField.addKeyListener( new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                clearHint.actionPerformed( null );
            }
            public void keyTyped(KeyEvent e) {
                clearHint.actionPerformed( null );
            }
        } );
    }
    
    private void updateSelectionText(){
        // Checked values are gathered from all items, not only the visible rows. Example: three
        // checked in multiple mode leave the field empty, store 3 for the hint and show the hint
        // with 3 in the info label; a single check puts its text in the field.
        Object[] allSelected = ((FilterListModel)list.getModel()).getCheckedValues();
        boolean showAllSelected = isMultiSelect() && allSelected.length>1;
        textField.putClientProperty( multiSelectionHint, isMultiSelect() && allSelected.length>1? new Integer(allSelected.length) : null );
        switch (allSelected.length) {
            case 0: textField.setText(""); break;
            case 1: textField.setText( allSelected[0]!=null? allSelected[0].toString() : "" ); break;
            default: textField.setText(""); break;
        }
        infoLabel.setText( showAllSelected? multiSelectionHint.replaceFirst("\\{0\\}", String.valueOf(allSelected.length)) : "" );
        textField.repaint();
    }
    
    /**
     * The flag is set before setSelected, whose item event reaches the select-all listener at
     * once, and is cleared later in a deferred task. isAllChecked is true for an empty visible
     * list, so the box is then selected.
     */
    private void syncSelectAllCheck() {
        selectAllCheck.putClientProperty( "KEY_OFF_LISTENER", Boolean.TRUE );
        selectAllCheck.setSelected( ((FilterListModel)list.getModel()).isAllChecked() );
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                selectAllCheck.putClientProperty( "KEY_OFF_LISTENER", null );
            }
        } );
    }
    
    /**
     * Shows or hides the combobox popup menu.
     * @param show true open the popup menu, false hide the popup menu
     */
    public void showPopup( boolean show ) {
        // Does nothing when the popup is already in the requested state; it opens at the box's
        // left edge just below its bottom.
        if (show!=getPopupMenu().isVisible()) {
            if (show) {
                getPopupMenu().show( this, 0, getHeight() );
            } else {
                getPopupMenu().setVisible(false);
            }
        }
    }
    
    public Dimension getPreferredSize() {
        Dimension size1 = textField.getPreferredSize();
        Dimension size2 = dropDownButton.getPreferredSize();
        // Width is at least 400 pixels; height is the larger of the field and button heights.
        return new Dimension( Math.max( 400,size1.width+size2.width ), Math.max( size1.height, size2.height ) );
    }
   
    private class FilterListModel extends AbstractListModel {
                
        /**
         * items holds a SelectableItem for each added value; filteredIndices maps each visible row
         * to its position in items, where null means unfiltered and an empty array means no match.
         */
        private List items = new ArrayList();
        
        private int[] filteredIndices = null;
        
        public int getSize() {
            return isFiltered()? filteredIndices.length : items.size();
        }
        
        public Object getElementAt(int index) {
            // Out-of-range rows throw IllegalArgumentException, not IndexOutOfBoundsException.
            if (index<0 || index>=getSize()) throw new IllegalArgumentException( "index is out of range "+index);
            return items.get( isFiltered()? filteredIndices[index] : index );
        }
        
        /**
         * Matching is a case-sensitive prefix test on each item's text. Example: items Apple,
         * apricot, Banana with filter Ap keep only index 0, and with a keep only index 1; null or
         * empty shows all.
         */
        public void filter( String filter ) {
            int oldSize = getSize();
            if (filter!=null && filter.length()>0) {
                List newFilteredIndices = new ArrayList();
                for (int i=0; i<items.size(); i++) {
                    if (items.get( i ).toString().startsWith( filter )) {
                        newFilteredIndices.add( new Integer(i) );
                    }
                }
                filteredIndices = new int[newFilteredIndices.size()];
                for (int i=0; i<newFilteredIndices.size(); i++) {
                    filteredIndices[i] = ((Integer)newFilteredIndices.get( i )).intValue();
                }
            } else {
                filteredIndices = null;
            }
            // The select-all box is resynced because the visible rows have changed; the change
            // event covers the rows of the old size, which is the empty range 0 to -1 when the
            // list was empty.
            syncSelectAllCheck();
            fireContentsChanged( this, 0, oldSize-1 );
        }
        
        public boolean isFiltered() {
            return filteredIndices!=null;
        }
        
        /**
         * Returns the raw values of checked items in the order they were added, over all items
         * whatever the filter, and may include null values.
         */
        public Object[] getCheckedValues() {
            List checked = new ArrayList();
            for (int i=0; i<items.size(); i++) {
                SelectableItem item = (SelectableItem)items.get( i );
                if (item.checked) {
                    checked.add( item.value );
                }
            }
            return checked.toArray();
        }
        
        /**
         * Works on visible rows only, so hidden items keep their checks.
         */
        public void setAllChecked( boolean checked ) {
            for (int i=0; i<getSize(); i++) {
                ((SelectableItem)getElementAt( i )).checked = checked;
            }
        }
        
        /**
         * Looks only at visible rows and returns true when none are visible.
         */
        public boolean isAllChecked() {
            for (int i=0; i<getSize(); i++) {
                if (!((SelectableItem)getElementAt( i )).checked) return false;
            }
            return true;
        }
        
    }
    
    /**
     * Add a new item to the multiselection list.
     * @param item the value of the new item
     */
    public void addItem( Object item ) {
        ((FilterListModel)list.getModel()).items.add( new SelectableItem(item) ); 
    }
    
    /**
     * The internal used text field
     * @return the text field of this box
     */
    public JTextField getTextField() {
        return textField;
    }

    /**
     * Checks if this box is in multi selection mode
     * @return Return true if the multi selection mode is active
     */
    public boolean isMultiSelect() {
       return multipleCheck.isSelected();
    }

    /**
     * Returns a array of selections for this box.
     * @return the checked values, or an array with the text of the text field if nothing is checked and the text is not empty
     */
    public Object[] getSelectedValues() {
        // When nothing is checked a non-empty field text is returned as the only value; with both
        // empty the result is an empty array.
        Object[] selections = ((FilterListModel)list.getModel()).getCheckedValues();
        String text = textField.getText();
        if (selections.length==0 && text.length()>0) {
            return new Object[] {text};
        }
        return selections;
    }
    
    /**
     * One instance paints every row, so each call must set the check state, text and background
     * again.
     */
    private class CheckBoxCellRenderer extends JCheckBox implements ListCellRenderer {
        public CheckBoxCellRenderer(){
            setOpaque(true);
        }
        
        /**
         * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
            SelectableItem item = (SelectableItem)value;
            // The check state and text are kept from the previous row when the value is null.
            if (item!=null) {
                setSelected( item.checked );
                setText( item.toString() );
            }
            
            // the background follows the list selection, which tracks the mouse
            setBackground(list.getSelectedIndex() == index ?
                            list.getSelectionBackground() :
                            list.getBackground());
            
            return this;
        }
    }
    
    private class LabelCellRenderer extends DefaultListCellRenderer {
        private Border emptyBorder = BorderFactory.createEmptyBorder( 0,4,0,0 );
        
        /**
         * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
            // The base renderer sets colors from isSelected; the background is then reset from the
            // list selection and a 4-pixel left inset is added.
            JLabel label = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            label.setBorder( emptyBorder );
            SelectableItem item = (SelectableItem)value;
            if (item!=null) {
                label.setText( item.toString() );
            }
            
            // the background follows the list selection, which tracks the mouse
            setBackground(list.getSelectedIndex() == index ?
                            list.getSelectionBackground() : 
                            list.getBackground());
            
            return label;
        }
    }
    
    /**
     * The outer class reads and writes checked directly; it is the only selection state for the
     * items.
     */
    private static class SelectableItem {
        private Object value;
        private boolean checked;
        
        public SelectableItem( Object value ) {
            this.value = value;
        }
        
        public String toString() {
            // A null value shows as an empty string, which is also what filtering and exact
            // matching compare against.
            return value==null? "" : value.toString();
        }
    }
}
