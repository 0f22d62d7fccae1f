/*
 * A Swing panel for editing a list of IP filter entries: allow or block a single address, or allow
 * an address range. The list lives in an IPFilterModel, which also serves as the table model, and
 * IPFilterValidator checks typed text before it is stored. A type combo at the top swaps between a
 * single-address input panel and a range input panel. An add button or Enter validates the input,
 * rejects duplicates, adds the entry and fires EVENT_FILTER_CHANGED. The table shows the entries
 * and lets the user edit the type, edit the address text or remove a row. setFilter and
 * getChosenFilter convert the list to and from a property string, and validateChoice asks the user
 * what to do with typed text that was never added.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.structure.MsgAdmin;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Panel to add/remove ip filters.
 */
public class IPFilterComponentPanel extends JPanel {//NOSONAR
	public static final int GAP_LINE = 20;
	public static final int GAP = 10;
	/**
	 * Pixel spacing between layout cells, also used as the left and right padding of table cells.
	 */
	public static final int GAP_HALF = 5;
	/** Event fired when a filter is added or removed.*/
	public static final String EVENT_FILTER_CHANGED = "IpFIlterChanged";
	
	/**
	 * Labels indexed by entry type: 0 allows a single address, 1 blocks a single address and 2
	 * allows a range. The combo's selected index is passed straight to the model as the entry
	 * type, so this order must match the model's type numbers.
	 */
	private final String[] typeLabels = new String[]{
			MsgAdmin.getInstance().getMsg("IPFilterPanel.allowSingle"), 
			MsgAdmin.getInstance().getMsg("IPFilterPanel.blockSingle"), 
			MsgAdmin.getInstance().getMsg("IPFilterPanel.allowRange")};
	/**
	 * Short labels for the table's type column, indexed by the same entry type; types 0 and 2
	 * share the same allow text.
	 */
	private final String[] shortTypeLabels = new String[]{
			MsgAdmin.getInstance().getMsg("IPFilterPanel.allowShort"), 
			MsgAdmin.getInstance().getMsg("IPFilterPanel.blockShort"), 
			MsgAdmin.getInstance().getMsg("IPFilterPanel.allowShort")};
	
	private JPanel singleEntryPanel;
	private JPanel rangeEntryPanel;
	private JButton addSingleButton;
	/**
	 * One handler object receives the key, action, item, list-selection and popup events of every
	 * input control.
	 */
	private PanelEventHandler eventHandler = new PanelEventHandler(this);
	private JComboBox typeCombo;
	private JTextField singleEntryField;
	private JTextField rangeFromField;
	private JTextField rangeToField;
	private JButton addRangeButton;
	/**
	 * Acts as the JTable's model as well, so any change to it shows up in the table after
	 * refreshTable.
	 */
	private IPFilterModel filterModel = new IPFilterModel();
	/**
	 * Its check methods return null for valid text and an error message otherwise.
	 */
	private IPFilterValidator filterValidator = new IPFilterValidator();
	private JTable filterTable;
	/**
	 * Created in configureColumns and used both to render and to edit column 2.
	 */
	private RemoveButtonEditor removeButtonEditor;
	/**
	 * Shared by the add paths and the cell editors; confirmInvalidValue reads its visibility to
	 * tell whether an add succeeded.
	 */
	private JLabel errorLabel;
	private JScrollPane tableScrollPane;

	/**
	 * Create a IPFilterComponentPanel.
	 */
	public IPFilterComponentPanel() {
		// Every other method relies on the fields assigned here, so this must run before the panel
		// is used.
		initComponents();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only direct children are reached by this loop; the entry panels override setEnabled to
		// pass the flag on to their own fields.
		for (Component c : getComponents()) {
			c.setEnabled(enabled);
		}
		// The table and the remove editor sit inside the scroll pane rather than directly in this
		// panel, so they are set explicitly.
		tableScrollPane.setEnabled(enabled);
		filterTable.setEnabled(enabled);
		removeButtonEditor.setEnabled(enabled);
	}

	/**
	 * Sets the filter list to be displayed in this panel. 
	 * 
	 * @param filterList the filter list as property string.
	 */
	public void setFilter(String filterList) {
	    filterModel.initialize(filterList);
	}

    /**
     * Gets the filter list as property string. 
     * 
     * @return the filter list as property string.
     */
    public String getChosenFilter() {
        return filterModel.toPropertyString();
    }

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// The table fills most of the panel, so the tooltip is copied to the scroll pane and the
		// table to make it appear over them as well.
		tableScrollPane.setToolTipText(text);
		filterTable.setToolTipText(text);
	}

	/**
	 * Checks if the current filter selection is valid.
	 * @return <code>true</code> if the current filter selection is valid, <code>false</code> if not.
	 */
	public boolean validateChoice() {
		// Index 2 is the range type, so the range fields hold the pending input; otherwise the
		// single field does. The method returns true when nothing is typed or the typed value is
		// already in the list; otherwise the user decides.
		if (typeCombo.getSelectedIndex() == 2) {
			String from = rangeFromField.getText();
			String to = rangeToField.getText();
			// Text in either bound counts as pending input.
			if ((from.length() > 0 || to.length() > 0) && !filterModel.containsRange(from, to)) {
				return confirmInvalidValue(false);
			}
		} else {
			String single = singleEntryField.getText();
			if (single.length() > 0 && !filterModel.containsSingleEntry(single)) {
				return confirmInvalidValue(true);
			}
		}
	    
        return true;
    }

	/**
	 * Asks the user what to do with the currently entered filter values that have not been added to
	 * the filter list. Offers the options "Add", "Discard", "Cancel".
	 * 
	 * @param singleRange if <code>true</code> use the value in the single entry text field 
	 * 			if <code>false</code> use the value in the from and to range text fields.
	 * @return <code>true</code> if the user has chosen to add the value or to discard it. <code>false</code>
	 * if the user has chosen to cancel.
	 */
	private boolean confirmInvalidValue(boolean singleRange) {
		// Option order fixes the returned index: 0 adds, 1 discards and 2 cancels. Closing the
		// dialog returns -1, which reaches the default branch and counts as cancel.
		String[] options = new String[]{
				MsgAdmin.getInstance().getMsg("IPFilterPanel.ApplyNewValue"),
				MsgAdmin.getInstance().getMsg("IPFilterPanel.DiscardValue"),
				MsgAdmin.getInstance().getMsg("IPFilterPanel.CancelNext")};
		String defaultOption = MsgAdmin.getInstance().getMsg("IPFilterPanel.ApplyNewValue");
		
		int option = JOptionPane.showOptionDialog(this, MsgAdmin.getInstance().getMsg("IPFilterPanel.ValueNotAddedMessage"), 
				MsgAdmin.getInstance().getMsg("IPFilterPanel.ValueNotAddedTitle"), 
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, 
				options, defaultOption);
		
		switch (option) {
		// Adding reuses the normal add path; both add methods hide the error label on success and
		// show it on a validation or duplicate failure.
		case 0:
			if (singleRange) {
				addSingleEntry();
			} else {
				addRangeEntry();
			}
			// true if entry has been added successfully
			return !errorLabel.isVisible();
		case 1:
			// Discard clears all three fields, whichever one held the pending value.
			rangeFromField.setText("");
			rangeToField.setText("");
			singleEntryField.setText("");
			// entry is discarded
			break;
		default:
			// user has chosen to cancel
			return false;
		}
		return true;
	}

	private void initComponents() {
		setBorder(BorderFactory.createEmptyBorder());
		// Columns: type combo, gap, entry panel. Rows: combo and entry panel, gap, table, gap,
		// error label.
		double[][] layDim = {
			   {TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL},
			   {TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF, TableLayout.PREFERRED}};
		setLayout(new TableLayout(layDim));
		
		typeCombo = new JComboBox(typeLabels);
		typeCombo.setName("iptype");
		typeCombo.addItemListener(eventHandler);
		typeCombo.addPopupMenuListener(eventHandler);
		add(typeCombo, "0,0");

		singleEntryPanel = createSinglePanel();
		rangeEntryPanel = createRangePanel();
		// Index 0 shows the single panel at start; both panels must exist first, because
		// showEntryPanel removes both and reads their fields.
		showEntryPanel(0);

		// Overriding removeEditor hides the error label whenever editing ends, whether it was
		// stopped or cancelled.
		filterTable = new JTable(filterModel) {
			@Override
			public void removeEditor() {
				super.removeEditor();
				errorLabel.setVisible(false);
			}
		};
		// Column widths depend on typeCombo, so it must already exist when this is called.
		configureColumns();
		// Rows are as tall as the combo so the type combo editor fits in a cell.
		filterTable.setRowHeight(typeCombo.getPreferredSize().height);
		filterTable.getSelectionModel().addListSelectionListener(eventHandler);
		filterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filterTable.getTableHeader().setReorderingAllowed(false);
		// The table starts unfocusable; refreshTable makes it focusable once it has rows.
		filterTable.setFocusable(false);
		tableScrollPane = new JScrollPane(filterTable);
		add(tableScrollPane, "0,2,2,1");

		errorLabel = new JLabel();
		errorLabel.setName("lblError");
		errorLabel.setForeground(Color.RED);
		errorLabel.setVisible(false);
		add(errorLabel, "0,4,2,1");
	}

	/**
	 * Column 0 holds the entry type as an Integer, column 1 the address and column 2 the remove
	 * button. Column 2 is fixed at 25 pixels, and column 0 is no wider than the type combo.
	 */
	private void configureColumns() {
		final TableColumnModel columns = filterTable.getColumnModel();
		columns.getColumn(2).setPreferredWidth(25);
		columns.getColumn(2).setMaxWidth(25);

		columns.getColumn(0).setPreferredWidth(typeCombo.getPreferredSize().width);
		columns.getColumn(0).setMaxWidth(typeCombo.getPreferredSize().width);
		columns.getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				JLabel label = ((JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
						row, column));
				// The cell value must be an Integer type index; it is mapped to its short label.
				label.setText(shortTypeLabels[((Integer) value).intValue()]);
				label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(), BorderFactory
						.createEmptyBorder(0, GAP_HALF, 0, GAP_HALF)));
				return label;
			}
		});
		columns.getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// The cell value is ignored and the text is built from the model entry. A null end
				// address means a single entry; otherwise the text reads "from - to".
				IPFilterModel.Entry entry = filterModel.getEntry(row);
				String from = entry.getAddress();
				String to = entry.getEndAddress();
				String text;
				if (to == null) {
					text = from;
				} else {
					text = from + " - " + to;
				}
				JLabel label = ((JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
						row, column));
				label.setText(text);
				label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(), BorderFactory
						.createEmptyBorder(0, GAP_HALF, 0, GAP_HALF)));
				return label;
			}
		});
		removeButtonEditor = new RemoveButtonEditor();
		removeButtonEditor.addListener(new RemoveButtonEditor.RemoveListener() {
			@Override
			public void onRemove(int row, int column) {
				// The button is looked up before the row is removed. If the removed row was the
				// last one (row now equals the size), its button component is taken off the table.
				JButton button = removeButtonEditor.getButton(row);
				filterModel.removeEntry(row);
				if (row == filterModel.size() && button != null) {
					filterTable.remove(button);
				}
				// Clears the editing column so the table does not keep editing a row that no
				// longer exists.
				filterTable.setEditingColumn(-1);
				// An empty table becomes unfocusable in refreshTable, so focus moves to the type
				// combo.
				if (filterModel.size() == 0) {
					typeCombo.requestFocusInWindow();
				}
				refreshTable();
				firePropertyChange(EVENT_FILTER_CHANGED, false, true);
			}
		});
		columns.getColumn(2).setCellRenderer(removeButtonEditor);
		columns.getColumn(2).setCellEditor(removeButtonEditor);

		// The table passes the entry type to the editor as an Integer, so it is turned into the
		// matching label before selection. getCellEditorValue sends the index back and fires a
		// change event each time it is read.
		final JComboBox typeEditorCombo = new JComboBox(this.typeLabels) {
			@Override
			public void setSelectedItem(Object anObject) {
				if (anObject instanceof Integer) {
					anObject = typeLabels[((Integer) anObject).intValue()];
				}
				super.setSelectedItem(anObject);
			}
		};
		columns.getColumn(0).setCellEditor(new DefaultCellEditor(typeEditorCombo) {
			@Override
			public Object getCellEditorValue() {
				firePropertyChange(EVENT_FILTER_CHANGED, false, true);
				return ((JComboBox) typeEditorCombo).getSelectedIndex();
			}
		});

		final JTextField entryEditorField = new JTextField();
		columns.getColumn(1).setCellEditor(new DefaultCellEditor(entryEditorField) {
			@Override
			public Object getCellEditorValue() {
				return entryEditorField.getText();
			}

            @Override
			public void cancelCellEditing() {
				super.cancelCellEditing();

				errorLabel.setVisible(false);
			}

			@Override
			public boolean stopCellEditing() {
				// Returning false keeps the editor open with the error label shown; returning
				// super.stopCellEditing() lets the table store the text through the model.
				String entryText = entryEditorField.getText();
				int row = filterTable.getEditingRow();
				if (row == -1) {
					// stop editing with no changes
					return super.stopCellEditing();
				}

				// get entry at row and check if entry modification is necessary
				IPFilterModel.Entry oldE = filterModel.getEntry(row);
				// The entry's property string, with any leading "-" removed, is compared against
				// the typed text with all spaces removed; if they match, nothing changed and
				// editing ends.
				String oldText = oldE.toPropertyString();
				if (oldText.startsWith("-")) {
					oldText = oldText.substring(1);
				}
				if (oldText.equals(entryText.replace(" ", ""))) {
					// stop editing with no changes
					return super.stopCellEditing();
				}

				int entryType = oldE.getEntryType();
				boolean isRange = entryText.matches("[^-]+-[^-]+");
				String checkResult = isRange ? filterValidator.checkRange(entryText) : filterValidator.checkSingle(entryText);
				if (checkResult == null) {
					boolean duplicate;
					if (isRange) {
						// The split removes spaces around the hyphen only, so spaces at the outer
						// ends of the text stay.
						String[] rangeParts = entryText.split("\\s*-\\s*");
						duplicate = filterModel.containsRange(rangeParts[0], rangeParts[1]);
					} else {
						duplicate = filterModel.containsSingleEntry(entryText);
					}
					// Duplicates are checked only for valid text. Text equal to the current entry
					// has already returned early, so an entry never matches itself here.
					if (duplicate) {
						String errorMessage = MsgAdmin.getInstance().getMsg("IPFilterPanel.errorDuplicate");
						errorLabel.setText(errorMessage);
						errorLabel.setVisible(true);
						return false;
					}
				}
				// switch between single and range type if the edited text changed its kind
				if (checkResult == null && isRange && entryType == 0) {
					oldE.setEntryType(2);
					firePropertyChange(EVENT_FILTER_CHANGED, false, true);
				} else if (checkResult == null && !isRange && entryType == 2) {
					oldE.setEntryType(0);
					firePropertyChange(EVENT_FILTER_CHANGED, false, true);
				}

				if (checkResult == null) {
					errorLabel.setVisible(false);
				} else {
					errorLabel.setText(checkResult);
					errorLabel.setVisible(true);
					return false;
				}
				// Fired for every accepted change, including after a type switch that has already
				// fired once.
				firePropertyChange(EVENT_FILTER_CHANGED, false, true);
				return super.stopCellEditing();
			}
		});
	}

	/**
	 * Both panels are removed before one is added to the cell next to the combo. When switching to
	 * range, single-field text moves into From and To is cleared; when switching back, From text
	 * is copied into the single field.
	 */
	private void showEntryPanel(int entryPanelIndex) {
		remove(singleEntryPanel);
		remove(rangeEntryPanel);
		if (entryPanelIndex == 2) {
			add(rangeEntryPanel, "2,0");
			rangeFromField.requestFocusInWindow();
			if (singleEntryField.getText().length() > 0) {
				rangeFromField.setText(singleEntryField.getText());
				rangeToField.setText("");
			}
		} else {
			add(singleEntryPanel, "2,0");
			singleEntryField.requestFocusInWindow();
			if (rangeFromField.getText().length() > 0) {
				singleEntryField.setText(rangeFromField.getText());
			}
		}
		// The container must be validated and repainted after its children change, or the swap
		// would not be shown.
		validate();
		repaint();
	}

	@SuppressWarnings("serial")
	private JPanel createRangePanel() {
        // Passes setEnabled on to the fields and button, because the outer panel's loop reaches
        // only this panel.
        JPanel rangePanel = new JPanel() {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				for (Component c : getComponents()) {
					c.setEnabled(enabled);
				}
			}
        };
		rangePanel.setOpaque(false);
		// Columns: label, From field, "to" label, To field, add button; the two fields share the
		// spare width.
		double[][] layDim = {
			   {TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF, TableLayout.PREFERRED, GAP_HALF, 
				   TableLayout.FILL, GAP_HALF, TableLayout.PREFERRED},
			   {TableLayout.PREFERRED}};
		rangePanel.setLayout(new TableLayout(layDim));
		rangePanel.add(new JLabel(MsgAdmin.getInstance().getMsg("IPFilterPanel.rangeEntryLabel")), "0,0");

		rangeFromField = new JTextField();
		rangeFromField.setName("txtRangeFromField");
		rangeFromField.addKeyListener(eventHandler);
		rangePanel.add(rangeFromField, "2,0");

		rangePanel.add(new JLabel(MsgAdmin.getInstance().getMsg("IPFilterPanel.rangeEntryLabelTo")), "4,0");
		rangeToField = new JTextField();
		rangeToField.setName("txtRangeToField");
		rangeToField.addKeyListener(eventHandler);
		rangePanel.add(rangeToField, "6,0");
		
		addRangeButton = new JButton();
		try {
            // A missing resource gives a null URL and no icon, with no exception. The "+" text is
            // used only if creating the icon throws.
            URL url = getClass().getResource("/com/inet/report/config/icons/add_16.png");
            ImageIcon icon = url != null ? new ImageIcon(url) : null;
			addRangeButton.setIcon(icon);
		} catch (Exception e) {
			addRangeButton.setText("+");
		}
		// The button is square, with each side equal to the combo's height.
		addRangeButton.setPreferredSize(new Dimension(typeCombo.getPreferredSize().height, 
				typeCombo.getPreferredSize().height));
		addRangeButton.setName("btnAddRange");
		addRangeButton.addActionListener(eventHandler);
		rangePanel.add(addRangeButton, "8,0");
		return rangePanel;
	}

	@SuppressWarnings("serial")
	private JPanel createSinglePanel() {
        JPanel singlePanel = new JPanel() {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				for (Component c : getComponents()) {
					c.setEnabled(enabled);
				}
			}
        };
		singlePanel.setOpaque(false);
		// Columns: label, address field, add button; the field takes the spare width.
		double[][] layDim = {
			   {TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF, TableLayout.PREFERRED},
			   {TableLayout.FILL}};
		singlePanel.setLayout(new TableLayout(layDim));
		singlePanel.add(new JLabel(MsgAdmin.getInstance().getMsg("IPFilterPanel.singleEntryLabel")), "0,0");

		singleEntryField = new JTextField();
		singleEntryField.setName("txtSingleEntryField");
		singleEntryField.addKeyListener(eventHandler);
		singlePanel.add(singleEntryField, "2,0");

		addSingleButton = new JButton();
		addSingleButton.setName("btnAddSingle");
		addSingleButton.setPreferredSize(new Dimension(typeCombo.getPreferredSize().height, 
				typeCombo.getPreferredSize().height));
		
		try {
            URL url = getClass().getResource("/com/inet/report/config/icons/add_16.png");
            ImageIcon icon = url != null ? new ImageIcon(url) : null;
			addSingleButton.setIcon(icon);
		} catch (Exception e) {
			addSingleButton.setText("+");
		}
		addSingleButton.addActionListener(eventHandler);
		singlePanel.add(addSingleButton, "4,0");
		return singlePanel;
	}

	private void refreshTable() {
		// The table is focusable only while it has rows.
		filterTable.setFocusable(filterTable.getRowCount() > 0);
		filterTable.invalidate();
		filterTable.validate();
		filterTable.repaint();
	}

	void addRangeEntry() {
		// The validator is given the text "from - to". If it rejects that order, the swapped order
		// is tried and stored swapped; if both fail, the first order's error is shown. The entry
		// type comes from the combo, whatever index it has.
		String desc = filterValidator.checkRange(rangeFromField.getText()+" - "+rangeToField.getText());
		if (desc == null) {
			if (filterModel.containsRange(rangeFromField.getText(), rangeToField.getText())) {
				String message = MsgAdmin.getInstance().getMsg("IPFilterPanel.errorDuplicate");
				showError(message);
				return;
			}
			filterModel.addRangeEntry(typeCombo.getSelectedIndex(), rangeFromField.getText(), rangeToField.getText());
			clearRangeFields();
			firePropertyChange(EVENT_FILTER_CHANGED, false, true);
		} else {
			// accept the range also with swapped bounds
			if (filterValidator.checkRange(rangeToField.getText()+" - "+rangeFromField.getText()) == null) {
				if (filterModel.containsRange(rangeToField.getText(), rangeFromField.getText())) {
					String message = MsgAdmin.getInstance().getMsg("IPFilterPanel.errorDuplicate");
					showError(message);
					return;
				}
				filterModel.addRangeEntry(typeCombo.getSelectedIndex(), rangeToField.getText(), rangeFromField.getText());
				clearRangeFields();
				firePropertyChange(EVENT_FILTER_CHANGED, false, true);
			} else {
				showError(desc);
			}
		}
	}

	/**
	 * Clears both from and to fields and focuses the from field for the next entry.
	 */
	protected void clearRangeFields() {
		// Also hides the error label, so a successful range add leaves no old error visible.
		rangeFromField.setText("");
		rangeToField.setText("");
		errorLabel.setVisible(false);
		rangeFromField.requestFocusInWindow();
	}

	void addSingleEntry() {
		String singleText = singleEntryField.getText();
		String errorMsg = null;
		// A hyphen in the single field makes the text a range. It is checked with checkRange and
		// stored as type 2 whatever the combo shows; otherwise the combo index becomes the entry
		// type.
		if (singleText.contains("-")) {
			errorMsg = filterValidator.checkRange(singleText);
		} else {
			errorMsg = filterValidator.checkSingle(singleText);
		}
		if (errorMsg == null) {
			if (singleText.contains("-")) {
				String[] bounds = singleText.split("\\s*-\\s*");
				if (filterModel.containsRange(bounds[0].trim(), bounds[1].trim())) {
					showError(MsgAdmin.getInstance().getMsg("IPFilterPanel.errorDuplicate"));
					return;
				}
				filterModel.addRangeEntry(2, bounds[0].trim(), bounds[1].trim());
				firePropertyChange(EVENT_FILTER_CHANGED, false, true);
			} else {
				if (filterModel.containsSingleEntry(singleText)) {
					String message = MsgAdmin.getInstance().getMsg("IPFilterPanel.errorDuplicate");
					errorLabel.setText(message);
					errorLabel.setVisible(true);
					return;
				}
				filterModel.addSingleEntry(typeCombo.getSelectedIndex(), singleText);
				firePropertyChange(EVENT_FILTER_CHANGED, false, true);
			}
			// Runs for both the range and the single branch after a successful add.
			singleEntryField.setText("");
			errorLabel.setVisible(false);
			singleEntryField.requestFocusInWindow();
		} else {
			errorLabel.setText(errorMsg);
			errorLabel.setVisible(true);
		}
	}

	/**
	 * Shows an error message and focuses the invalid range entry field to fix the problem.
	 * @param message the error message to be displayed underneath the range fields.
	 */
	protected void showError(String message) {
		errorLabel.setText(message);
		errorLabel.setVisible(true);
		// Focus goes to the To field when the message contains its text. An empty To field is
		// contained in any message, so in that case focus always goes to To.
		if (message.contains(rangeToField.getText())) {
			rangeToField.requestFocusInWindow();
			rangeToField.selectAll();
		} else {
			rangeFromField.requestFocusInWindow();
			rangeFromField.selectAll();
		}
	}

	/**
	 * A single instance per panel reads the panel's private fields directly, which works because
	 * it is a nested class.
	 */
	private static class PanelEventHandler extends KeyAdapter
			implements ActionListener, ItemListener, ListSelectionListener, PopupMenuListener
	{

		private final IPFilterComponentPanel panel;

		private PanelEventHandler(IPFilterComponentPanel panel)
		{
			this.panel = panel;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Enter in the single field clicks its add button, and Enter in either range field
			// clicks the range add button. This runs the same path as a mouse click, including
			// refreshTable. Consuming the event stops any further handling of the key.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (e.getSource() == panel.singleEntryField) {
					panel.addSingleButton.doClick();
				} else {
					panel.addRangeButton.doClick();
				}
				e.consume();
			}
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			// The check runs later on the event thread. While the popup is open, no switch happens
			// here, and the panel change is left to popupMenuWillBecomeInvisible.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					if (!panel.typeCombo.isPopupVisible()) {
						panel.showEntryPanel(panel.typeCombo.getSelectedIndex());
					}
				}
			});
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == panel.addRangeButton) {
				panel.addRangeEntry();
			} else if (e.getSource() == panel.addSingleButton) {
				panel.addSingleEntry();
			}
			// Runs after every button action, even when the add failed, so the table's
			// focusability always follows the row count.
			panel.refreshTable();
		}

		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Selecting a row copies its address into the input fields and its type into the
			// combo, so the entry can be changed and added again.
			int selectedRow = panel.filterTable.getSelectedRow();
			if (selectedRow == -1) {
				// no selection
				return;
			}
			// Column 1 must hold a String; text with a hyphen is split into trimmed From and To
			// bounds.
			String rangeText = (String) panel.filterTable.getValueAt(selectedRow, 1);
			int type = ((Integer) panel.filterTable.getValueAt(selectedRow, 0)).intValue();
			if (rangeText.contains("-")) {
				String[] bounds = rangeText.split("\\s*-\\s*");
				panel.rangeFromField.setText(bounds[0].trim());
				panel.rangeToField.setText(bounds[1].trim());
				panel.singleEntryField.setText("");
			} else {
				panel.singleEntryField.setText(rangeText);
				panel.rangeFromField.setText("");
				panel.rangeToField.setText("");
			}
			// Setting the index fires itemStateChanged, which swaps the entry panel to match the
			// row's type.
			panel.typeCombo.setSelectedIndex(type);
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			// noop
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			// Both branches call showEntryPanel with the selected index, and only when
			// rangeEntryPanel.isVisible() returns true.
			int selectedIndex = panel.typeCombo.getSelectedIndex();
			if (selectedIndex == 2) {
				if (panel.rangeEntryPanel.isVisible()) {
					panel.showEntryPanel(selectedIndex);
				}
			} else {
				if (panel.rangeEntryPanel.isVisible()) {
					panel.showEntryPanel(selectedIndex);
				}
			}
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			// noop
		}
	}
}
