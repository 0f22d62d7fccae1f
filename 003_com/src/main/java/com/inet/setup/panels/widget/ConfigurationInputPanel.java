/*
 * Swing row that lets the user pick a writable configuration scope from a combo box and type a
 * configuration name beside it. initBox builds the scope list from allowedScope and
 * ConfigurationManager write checks, both at construction and through updateBox. While items are
 * swapped, a client property named "ignore" mutes the combo listener. The listener records the
 * user's pick in preselectedScope, so a later rebuild selects it again. The name field drops
 * characters not allowed in file names, and once the user presses any key, setConfigName no longer
 * overwrites their text.
 */
package com.inet.setup.panels.widget;

import com.inet.report.config.ConfigurationManager;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConfigurationInputPanel extends JPanel implements Selectable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds ScopeItem entries whose scope values follow the mapping used here: 1 system, 2 user, 4
	 * temp.
	 */
	private JComboBox cmbboxScope; // user, system or temp

	private JTextField txtName;

	private final AbstractPanel absPanel;

	private final InstallerFrame parent;

	/**
	 * Set to true by any key event in the name field, and the code here never sets it back; it
	 * stops setConfigName from replacing text the user typed.
	 */
	private boolean isEditedByUser = false;

	private boolean showUserName;

	private String userName;

	private int allowedScope;

	/**
	 * -1 means no preference, so initBox selects the first entry.
	 */
	private int preselectedScope = -1;

	public ConfigurationInputPanel(final InstallerFrame parent, final int allowedScope, final int preselectedScope, final String userName, final AbstractPanel absPanel, boolean showUserName) {
		this.parent = parent;
		this.allowedScope = allowedScope;
		this.preselectedScope = preselectedScope;
		this.userName = userName;
		this.absPanel = absPanel;
		this.showUserName = showUserName;
		setLayout(new GridBagLayout());

		cmbboxScope = new JComboBox();
		cmbboxScope.setName("cmbboxScope");
		initBox();

		cmbboxScope.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Skips events raised by removeAllItems and addItem while initBox rebuilds the
				// list, so the rebuild cannot overwrite the remembered scope.
				if (e.getStateChange() == ItemEvent.SELECTED && cmbboxScope.getClientProperty("ignore") == null) {
					ScopeItem si = (ScopeItem)e.getItem();
					setCurrentScope(si.getScopeValue());
				}
			}
		});

		JLabel lblDummyScope = new JLabel(parent.langpack.getString("CCPropertiesPanel.scope_title")); // for accessibility
		lblDummyScope.setName("lblDummyScope");


		lblDummyScope.setLabelFor(cmbboxScope);



		txtName = new JTextField();
		txtName.setDocument(new javax.swing.text.PlainDocument() {
			// Drops the characters / \ : * ? " < > |; a multi-character insert such as a paste of
			// "a:b" keeps "ab", while a single typed forbidden character is discarded.
			public void insertString(int offs, String str, javax.swing.text.AttributeSet attr) throws javax.swing.text.BadLocationException {
				if (str.length() > 1) { //Paste from Clipboard
					str = str.replaceAll("[\\/\\\\:\\*\\?\"<>\\|]", "");
					super.insertString(offs, str, attr);
				} else if (!str.matches("[\\/\\\\:\\*\\?\"<>\\|]")) { //Insert typed character
					super.insertString(offs, str, attr);
				}
			}
		});
		txtName.setName("txtName");
		// All three key callbacks mark the field as user-edited, including navigation keys that
		// change no text.
		txtName.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				isEditedByUser = true;
			}
			public void keyReleased(KeyEvent e) {
				isEditedByUser = true;
			}
			public void keyPressed(KeyEvent e) {
				isEditedByUser = true;
			}
		});

		JLabel lblDummyName = new JLabel(parent.langpack.getString("CCPropertiesPanel.edit_name")); // for accessibility
		lblDummyName.setName("lblDummyName");

		lblDummyName.setLabelFor(txtName);

		add(cmbboxScope, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(txtName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
	}
	
	/**
	 * Rebuilds the scope list with new limits; passing -1 as the preselected scope falls back to
	 * the first entry.
	 */
	public void updateBox(int newAllowedScope, int newPreselectedScope) {
		allowedScope = newAllowedScope;
		preselectedScope = newPreselectedScope;
		
		initBox();
	}
	
	private void initBox() {
		// prevent combo box listening component
		cmbboxScope.putClientProperty("ignore", Boolean.TRUE);

		// check scope before add item to combo box (1 = system, 2 = user, 4 = temp)
		cmbboxScope.removeAllItems();
		// User scope is offered only when it is writable and allowedScope is not 1; for example
		// allowedScope 1 with a writable system store yields just the system entry.
		if (1 != allowedScope && ConfigurationManager.isWriteable(2)) {
			cmbboxScope.addItem(new ScopeItem(parent, 2, userName, showUserName));
		}
		if (ConfigurationManager.isWriteable(1)) {
			cmbboxScope.addItem(new ScopeItem(parent, 1, userName, showUserName));
		}
		// Temp scope (4) is added only when neither user nor system scope is writable, so the list
		// is never empty and index 0 below is always valid.
		if (cmbboxScope.getModel().getSize() == 0) {
			cmbboxScope.addItem(new ScopeItem(parent, 4, userName, showUserName));
		}
			

		// allow listening of combo box again
		cmbboxScope.putClientProperty("ignore", null);

		// restore old status of preselected scope
		if (preselectedScope != -1) {
			// The listener is active again here, so selecting stores the same scope once more. If
			// no entry matches, the first item stays selected because adding to an empty combo
			// model selects it.
			for (int i = 0; i < cmbboxScope.getModel().getSize(); i++) {
				ScopeItem elementAt = (ScopeItem)cmbboxScope.getModel().getElementAt(i);
				if (elementAt.getScopeValue() == preselectedScope) {
					cmbboxScope.setSelectedIndex(i);
				}
			}
		} else {
			cmbboxScope.setSelectedIndex(0);
		}
	}
 
	public String getConfigScope() {
		return ((ScopeItem)cmbboxScope.getSelectedItem()).getScopeName();
	}

	public int getConfigScopeValue() {
		return ((ScopeItem)cmbboxScope.getSelectedItem()).getScopeValue();
	}

	/**
	 * Fills the field only until the user has typed in it; the name is trimmed, so a null name
	 * throws.
	 */
	public void setConfigName(String name) {
		if (!isEditedByUser) {
			txtName.setText(name.trim());
		}
	}

	public String getConfigName() {
		return txtName.getText().trim();
	}

	public String getSelectedConfigurationName() {
		return ((ScopeItem)cmbboxScope.getSelectedItem()).getScopeName();
	}

	public int getSelectedConfigurationValue() {
		return ((ScopeItem)cmbboxScope.getSelectedItem()).getScopeValue();
	}

	/**
	 * Joins the scope entry's text and the trimmed name with " / ".
	 */
	public String getConfigForSummary() {
		return cmbboxScope.getSelectedItem().toString() + " / " + getConfigName();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// JPanel does not pass its enabled state on to its children, so both inputs are switched
		// explicitly.
		super.setEnabled(enabled);
		cmbboxScope.setEnabled(enabled);
		txtName.setEnabled(enabled);
	}

	/**
	 * Returns the component that should get focus after sending the error to the owning panel, or
	 * null when the trimmed name is non-empty.
	 */
	public JComponent isValidated() {
		if (getConfigName().length() == 0) {
			absPanel.emitError(null, parent.langpack.getString("CCPropertiesPanel.no_name"));
			return txtName;
		}
		return null;
	}

	private void setCurrentScope(int i) {
		preselectedScope = i;
	}
}
