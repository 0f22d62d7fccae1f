/*
 * Panel that shows the keyword tags of a list of files and, when editable, an input row with a
 * keyword combo box and an add button. setFiles builds a KeywordModel and refreshTags fills the
 * tag panel from it. SubmitAction reads the input and adds tags through the package-private
 * fields. Each selection change swaps in the combo model cached for the current root folder and
 * installs a new KeywordAutoComplete. Until setFiles has been called, keywordModel is null, so
 * getTags, getTagsForFile and submitting need it first.
 */
package com.inet.report.filechooser.keywords;

import com.inet.lib.swing.layout.PageLayout;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.selection.SelectionModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Contains Keywords as short description of selected documents. The purpose is
 * to help the user to find reports easier. It's a panel which is filled with
 * tags.
 * 
 */
public class KeywordArea extends JPanel implements SelectionListener {

	private static final long serialVersionUID = 1103890026730813188L;

	/**
	 * When false, buildLayout creates no input row, so keywordInput, addButton and comboModel stay
	 * null and tags get no mouse listener.
	 */
	boolean isEditable;

	KeywordModel keywordModel;

	JPanel tagPanel;

	private JPanel inputPanel;

	/** files whose keywords are shown */
	List<IFile> files;

	private JLabel keywordsLabel;

	JButton addButton;

	/**
	 * Placeholder that refreshTags shows when there are no tags; SubmitAction removes it before
	 * adding the first tag.
	 */
	JLabel emptyLabel;

	/** Min length for tags */
	static int minLength = 1;

	/**
	 * MouseListener for tags. Copies the clicked tag into the input and
	 * enables or disables the add button.
	 */
	MouseAdapter tagMouseListener = new MouseAdapter() {

		@Override
		public void mousePressed(MouseEvent e) {

			updateState(e);

		}

		@Override
		public void mouseReleased(MouseEvent e) {

			updateState(e);

		}

		private void updateState(MouseEvent e) {

			super.mousePressed(e);
			if (e.getSource() instanceof JLabel) {
				// A click on the label inside a tag reports the label, so its parent tag supplies
				// the keyword text; a click on the tag panel itself uses the tag directly.
				keywordInput.setText(((JLabel) e.getSource()).getParent().toString());
			}
			else if (e.getSource() instanceof JPanel) {
				keywordInput.setText(e.getSource().toString());
			}

			if (keywordInput.getText().trim().length() < minLength) {
				addButton.setEnabled(false);
			}
			else {
				addButton.setEnabled(true);
			}

		}

	};

	private ActionListener submitAction;

	KeywordComboBox keywordInput;

	JScrollPane scroller;

	KeywordComboModel comboModel;
	
	/**
	 * One combo model per root folder, so the keyword list of a root is built once and reused. The
	 * key is null when there is no current folder.
	 */
	private Map<IFolder, KeywordComboModel> comboModels = new HashMap<IFolder, KeywordComboModel>();

	private JTextField inputField;

	private final SelectionModel selectionModel;

	/**
	 * Creates the keyword area.
	 */
	public KeywordArea(boolean edit, SelectionModel selectionModel) {
		
		// Created before buildLayout, because buildLayout registers it on the add button and the
		// combo box.
		submitAction = new SubmitAction(this);
		
		this.isEditable = edit;
		this.selectionModel = selectionModel;

		setName("ufc_keywordarea");
		buildLayout();
		
		// Runs the selection handler once for the folder that is current at construction, then
		// listens for later changes.
		onSelectionChanged(new SelectionEvent(this, selectionModel.getCurrentFolder()));
		selectionModel.addSelectionListener(this);
	}

	/**
	 * setFiles
	 * 
	 * @param files
	 *            files whose keywords are shown
	 */
	public void setFiles(List<IFile> files) {
		
		// A null list is ignored, so the previous files and tags stay shown.
		if (files == null) return;
		
		this.files = files;
		// Every call builds a fresh model, so the tags are always rebuilt from the new files.
		this.keywordModel = new KeywordModel(files, isEditable);
		refreshTags();
	}

	/**
	 * refreshTags
	 */
	private void refreshTags() {
		
		List<KeywordTag> tags = keywordModel.getKeywordTags();
		// Old tags are removed first so that a rebuild never keeps tags of earlier files.
		tagPanel.removeAll();

		if (tags.size() == 0) {
			emptyLabel = new JLabel(Messages.getMsg("keywordarea.nokeywords")); //$NON-NLS-1$
			emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
			emptyLabel.setVerticalAlignment(SwingConstants.CENTER);
			tagPanel.add(emptyLabel, BorderLayout.CENTER);
		}
		else {
			tagPanel.setLayout(new PageLayout(5, 5, false));
			for (KeywordTag tag : tags) {
				if (isEditable) tag.addMouseListener(tagMouseListener);
				tagPanel.add(tag);

			}
		}

		// The panel's children changed, so it is laid out again and the scroll pane picks up the
		// new preferred size.
		tagPanel.doLayout();
		tagPanel.revalidate();
		tagPanel.repaint();
		scroller.doLayout();

	}

	private void buildLayout() {
		setLayout(new GridBagLayout());
		if (isEditable) {
			inputPanel = new JPanel();
			inputPanel.setLayout(new BorderLayout());
			inputPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

			keywordsLabel = new JLabel(Messages.getMsg("keywordarea.keywords")); //$NON-NLS-1$
			keywordsLabel.setBorder(new EmptyBorder(0, 0, 0, 5));

			addButton = new JButton(Messages.getMsg("keywordarea.addkeyword")); //$NON-NLS-1$
			addButton.setName("ufc_addkeyword");

			addButton.setIcon(new ImageIcon(this.getClass().getResource(
					"/com/inet/report/repository/filechooser/images/undo_16.png"))); //$NON-NLS-1$

			// Enter, on key release, submits while any component of the window has focus.
			addButton.registerKeyboardAction(submitAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);

			addButton.addActionListener(submitAction);
			// Stays disabled until the input holds at least minLength non-blank characters.
			addButton.setEnabled(false);
			
			keywordInput = new KeywordComboBox();
			
			keywordInput.registerKeyboardAction(submitAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
					JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			
			keywordInput.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					
					updateAddButton();
					
				}
			});
			
			keywordInput.setEditable(true);

			// The initial model has no folder; onSelectionChanged replaces it with the model for
			// the current root.
			comboModel = new KeywordComboModel(new KeywordSource(null));
			keywordInput.setModel(comboModel);
			
			// The document listener reacts to every typed or deleted character, while the action
			// listener above covers picking an entry from the list.
			inputField = (JTextField) keywordInput.getEditor().getEditorComponent();
			inputField.getDocument().addDocumentListener(new DocumentListener() {

				public void removeUpdate(DocumentEvent e) {
					updateAddButton();
				}
				
				public void insertUpdate(DocumentEvent e) {
					updateAddButton();
				}
				
				public void changedUpdate(DocumentEvent e) {
					updateAddButton();
				}
			});

			inputPanel.add(keywordsLabel, BorderLayout.WEST);
			inputPanel.add(keywordInput, BorderLayout.CENTER);
			inputPanel.add(addButton, BorderLayout.EAST);

			this.add(inputPanel, new GridBagConstraints(0, 0, 1, 1, 0f, 0f, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
		}

		tagPanel = new JPanel() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				
				// The cast needs the layout to stay a PageLayout. The height is at least 30, so an
				// empty panel keeps a visible strip.
				Dimension preferredSize = ((PageLayout) this.getLayout()).getPreferredSize(this);
				if (preferredSize.height < 30) {
					preferredSize.height = 30;
				}
				return preferredSize;	
			}
		};
		tagPanel.setLayout(new PageLayout(5, 5, false));

		scroller = new JScrollPane(tagPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The horizontal bar is never shown, so only the vertical increment has a visible effect.
		scroller.getHorizontalScrollBar().setBlockIncrement(10);
		scroller.getVerticalScrollBar().setBlockIncrement(10);

		// A read-only area drops the scroll pane borders.
		if (!isEditable) {
			scroller.setBorder(null);
			scroller.setViewportBorder(null);
		}

		// Row 2 with weights 1 gives the tag list all the space left over after the input row.
		this.add(scroller, new GridBagConstraints(0, 2, 1, 1, 1f, 1f, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

	}
	
	private void updateAddButton() {
		if (keywordInput.getText().trim().length() < minLength) {
			addButton.setEnabled(false);
		} else {
			addButton.setEnabled(true);
		}
	}
	
	/**
	 * Submit the tags (keywords).
	 */
	public void submitInput() {
		// Uses a synthetic event from the add button so a programmatic submit takes the same path
		// as Enter or a click.
		submitAction.actionPerformed(new ActionEvent(addButton, 0, "allTextToTag"));
	}

	public KeywordComboBox getKeywordInput() { 
		return keywordInput;
	}

	/**
	 * Linear search using equals over the model's map; returns null when the file has no entry.
	 */
	public List<String> getTagsForFile(IFile file) { 
		HashMap<IFile, List<String>> map = keywordModel.getFileKeywords(); 
		for (IFile f : map.keySet()) {
			if (file.equals(f)) { 
				return map.get(f);
			}
		}
		return null;
	}

	/**
	 * @return list of tags
	 */
	public List<String> getTags() {
		List<KeywordTag> tags = keywordModel.getKeywordTags();
		List<String> keywords = new ArrayList<String>();
		for (KeywordTag tag : tags) {
			// Tags marked as removed are left out, so the list holds only keywords still in
			// effect.
			if (!tag.isRemoved()) {
				keywords.add(tag.toString());
			}
		}
		return keywords;
	}
	
	public void onSelectionChanged(SelectionEvent event) {

		if (event == null) {
			return;
		}
		
		// Events of any type other than 1 are ignored.
		if (event.getType() != 1) {
			return;
		}
		
		IFolder currentFolder = selectionModel.getCurrentFolder();
		// The cache key is the root folder, so all folders below the same root share one keyword
		// list.
		currentFolder = currentFolder != null ? currentFolder.getRoot() : currentFolder;

		// keywordInput is null for a read-only area, which has no combo to update.
		if (keywordInput != null) {
			// The old autocomplete holds the previous model, so it is removed before the model
			// changes.
			for (KeyListener kl : inputField.getKeyListeners()) {
				if (kl instanceof KeywordAutoComplete) {
					KeywordAutoComplete kac = (KeywordAutoComplete) kl;
					inputField.removeKeyListener(kac);
				}
			}
			
			if (comboModels.containsKey(currentFolder)) {
				comboModel = comboModels.get(currentFolder);
			} else {
				comboModel = new KeywordComboModel(new KeywordSource(currentFolder));
				comboModels.put(currentFolder, comboModel);
			}

			keywordInput.setModel(comboModel);
			// Added after setModel, because KeywordAutoComplete reads the combo's model once, in
			// its constructor.
			inputField.addKeyListener(new KeywordAutoComplete(keywordInput));
		}
		
	}
}
