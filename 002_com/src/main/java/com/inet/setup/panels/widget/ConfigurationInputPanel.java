package com.inet.setup.panels.widget;

import com.inet.report.config.ConfigurationManager;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Panel to select the target scope and the name of the configuration.
 */
public class ConfigurationInputPanel extends JPanel implements Selectable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds one item per writable scope, user before system; TEMP is added only when neither is
     * writable, so the box is never empty after initBox.
     */
    private JComboBox cmbboxScope;
    private JTextField txtName;
    private final AbstractPanel absPanel;
    private final InstallerFrame parent;
    /**
     * Set by any key event in the name field; once true, setConfigName no longer replaces the
     * text, so a name the user typed survives later updates.
     */
    private boolean isEditedByUser = false;
    private boolean showUserName;
    private String userName;
    
    private int allowedScope;
    /**
     * -1 means "select the first entry"; the item listener overwrites it with the scope the user
     * picks, so a rebuild keeps that choice.
     */
    private int preselectedScope = -1;
    
    /**
     * Creates a panel which allows the user to enter a configuration name and select a configuration scope.
     * 
     * @param parent
     *            {@link InstallerFrame}
     * @param allowedScope
     *            allowed scope to select: Only 1 = system or everything else = system + user
     * @param preselectedScope
     *            pre selected scope to select: 1 = SYSTEM, 2 = USER or -1 for the first entry
     * @param userName
     *            name of the currently logged in user or null
     * @param absPanel
     *            the current AbstractPanel which we want to wrap
     * @param showUserName
     *            If set to true, show the current logged in user
     */
    public ConfigurationInputPanel(InstallerFrame parent, int allowedScope, int preselectedScope, String userName, AbstractPanel absPanel, boolean showUserName) {

        this.parent = parent;
        this.allowedScope = allowedScope;
        this.preselectedScope = preselectedScope;
        this.userName = userName;
        this.absPanel = absPanel;
        this.showUserName = showUserName;

        setLayout(new GridBagLayout());
        cmbboxScope = new JComboBox();
        cmbboxScope.setName("cmbboxScope");
        // Runs before the item listener is attached, so the first fill and selection do not
        // overwrite preselectedScope.
        initBox();
        cmbboxScope.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                // The "ignore" client property is set while initBox refills the box, so the events
                // from removeAllItems and addItem are not taken as user choices.
                if (e.getStateChange() == ItemEvent.SELECTED && cmbboxScope.getClientProperty("ignore") == null) {

                    ScopeItem si = (ScopeItem) e.getItem();
                    setCurrentScope(si.getScopeValue());
                }
            }
        });

        // This label is never added to the layout.
        JLabel lblDummyScope = new JLabel(parent.langpack.getString("CCPropertiesPanel.scope_title")); // Used to bind the combo box to a label for screen readers.
        lblDummyScope.setName("lblDummyScope");
        lblDummyScope.setLabelFor(cmbboxScope);

        txtName = new JTextField();
        
        // Allow only certain characters for a file name
        txtName.setDocument(new PlainDocument() {

            @Override 
            public void insertString(int offs, String str, AttributeSet attrs) 
                          throws BadLocationException {
                 
                 // is dealing with copy and paste from other sources
                 if (str.length() > 1){
                     // Pasted or multi-character text is filtered rather than rejected: "my
                     // conf?.x" becomes "myconf.x". The result may be empty, which inserts
                     // nothing.
                     str = str.replaceAll("[^\\$\\-_\\.\\+!'\\(\\),0-9a-zA-Z]", "");
                     super.insertString(offs, str, attrs);
                     return;
                 }
                 
                 // Allow only following characters
                 if(str.matches("[\\$\\-_\\.\\+!'\\(\\),0-9a-zA-Z]")){
                     super.insertString(offs, str, attrs);
                     return;
                 }
            }
        });
        txtName.setName("txtName");
        txtName.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {

                isEditedByUser = true;
            }

            @Override
            public void keyReleased(KeyEvent e) {

                isEditedByUser = true;
            }

            @Override
            public void keyPressed(KeyEvent e) {

                isEditedByUser = true;
            }
        });
        JLabel lblDummyName = new JLabel(parent.langpack.getString("CCPropertiesPanel.edit_name")); // Used to bind the text field to a label for screen readers.
        lblDummyName.setName("lblDummyName");
        lblDummyName.setLabelFor(txtName);

        add(cmbboxScope, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        add(txtName, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 10, 0, 0), 0, 0));
    }
    
    /**
     * Update the list of accessible configurations.
     * @param newAllowedScope allowed scope to select
     * @param newPreselectedScope preselected scope to select
     */
    public void updateBox(int newAllowedScope, int newPreselectedScope){
    	allowedScope = newAllowedScope;
    	preselectedScope = newPreselectedScope;
    	initBox();
    }

    private void initBox() {
        // Suppresses the listener while the items are rebuilt; it is cleared before the selection
        // below, so that selection does update preselectedScope.
        cmbboxScope.putClientProperty("ignore", Boolean.TRUE);
        cmbboxScope.removeAllItems();
        
        Debug.log("------------------------------");
        Debug.log("SystemScope: 1 "+ConfigurationManager.isWriteable(1) +" "+ConfigurationManager.isReadable(1));
        Debug.log("UserScope: 2 "+ConfigurationManager.isWriteable(2) +" "+ConfigurationManager.isReadable(2));
        Debug.log("TempScope: 4 "+ConfigurationManager.isWriteable(4) +" "+ConfigurationManager.isReadable(4));
        Debug.log("allowedScope: "+allowedScope);
        Debug.log("------------------------------");
        
		// An allowedScope of 1 means system only. Any other value also offers the user scope, if
		// the user scope is writable.
		if (1 != allowedScope && ConfigurationManager.isWriteable(2)) {
		    cmbboxScope.addItem(new ScopeItem(parent,2, userName, showUserName));
		}
    	if(ConfigurationManager.isWriteable(1)){
            cmbboxScope.addItem(new ScopeItem(parent,1, userName, showUserName));
    	}
    	// TEMP (4) is the fallback only when no user or system item was added.
    	if(cmbboxScope.getModel().getSize() == 0){
    	    cmbboxScope.addItem(new ScopeItem(parent,4, userName, showUserName));
    	}
        
        cmbboxScope.putClientProperty("ignore", null);
        // If no entry has the preselected scope, nothing is selected here. The combo box then
        // keeps whatever selection addItem made, normally the first entry.
        if (preselectedScope != -1) {

            // select the entry of the preselected scope
            for (int i = 0; i < cmbboxScope.getModel().getSize(); i++) {

                ScopeItem elementAt = (ScopeItem) cmbboxScope.getModel().getElementAt(i);
                if (elementAt.getScopeValue() == preselectedScope) {

                    cmbboxScope.setSelectedIndex(i);
                }
            }
        } else {
            cmbboxScope.setSelectedIndex(0);
        }
    }

    /**
     * Returns the name of selected target scope
     * 
     * @return the scope of selected target configuration
     */
    public String getConfigScope() {

        return ((ScopeItem) cmbboxScope.getSelectedItem()).getScopeName();
    }

    /**
     * Returns the value of selected target scope
     * 
     * @return the scope of selected target configuration
     */
    public int getConfigScopeValue() {

        return ((ScopeItem) cmbboxScope.getSelectedItem()).getScopeValue();
    }

    /**
     * Sets the name of the configuration to save
     * 
     * @param name the name of the configuration
     */
    public void setConfigName(String name) {
        
        // Sets the name of the configuration to save only if it's not already changed by the user
        if (!isEditedByUser) {
            // Trimmed so leading and trailing blanks do not become part of the name; a null name
            // throws.
            txtName.setText(name.trim());
        }
    }

    /**
     * Returns the name of the configuration to save
     * 
     * @return the name of the configuration to save
     */
    public String getConfigName() {

        return txtName.getText().trim();
    }

    /**
     * Returns the name of the selected configuration
     * 
     * @return name of the selected configuration
     */
    public String getSelectedConfigurationName() {

        return ((ScopeItem) cmbboxScope.getSelectedItem()).getScopeName();
    }

    /**
     * Returns the value of the selected configuration
     * 
     * @return value of the selected configuration
     */
    public int getSelectedConfigurationValue() {

        return ((ScopeItem) cmbboxScope.getSelectedItem()).getScopeValue();
    }

    /**
     * Returns the selected scope and the configuration name for the summary
     * 
     * @return the selected scope and the configuration name
     */
    public String getConfigForSummary() {

        // Uses the ScopeItem's display text, not getScopeName, so the summary shows the localized
        // scope.
        return cmbboxScope.getSelectedItem().toString() + " / " + getConfigName();
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        cmbboxScope.setEnabled(enabled);
        txtName.setEnabled(enabled);
    }

    @Override
    public JComponent isValidated() {

        // getConfigName is trimmed, so a name of only blanks counts as empty and the text field is
        // returned as the component in error.
        if (getConfigName().length() == 0) {
            absPanel.emitError(null, parent.langpack.getString("CCPropertiesPanel.no_name"));
            return txtName;
        }
        return null;
    }

    /**
     * Remembers the scope the user selected.
     * @param scope the selected scope
     */
    private void setCurrentScope(int scope) {

        preselectedScope = scope;
    }
}
