/*
 * Modal dialog that asks for a configuration name, description and target scope before an import.
 * The constructors build the widgets and prefill the name from the configurations that already
 * exist in the preselected scope. showDialog then blocks until a button, Enter or Esc hides the
 * dialog, and returns the recorded result. Callers read the entered values through the getters
 * afterwards. The OK path only closes once the name is non-empty and free in the chosen scope.
 */
package com.inet.report.config.gui.swing;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.structure.MsgAdmin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * ConfigurationNamingDialog asks for a name for the configuration to import.
 * 
 */
public class ConfigurationNamingDialog extends JDialog implements ActionListener, KeyListener {

    private static final long serialVersionUID = 1L;

    /**
     * Owner window, kept for centering and for the name-exists message; null when constructed with
     * a null frame.
     */
    private Window parent;
    /**
     * Starts as the caller's scope and is overwritten in generateNameProposal with the scope
     * actually selected in the combo box.
     */
    private int scope;
    private JTextField tfname;
    private JTextField tfdescription;
    /**
     * Stays at BUTTON_CANCEL (0) unless OK succeeds, so hiding the dialog through its window frame
     * also reports cancel.
     */
    private int result = 0;
    private JComboBox cmb;
    /**
     * Base name for the proposal and its numbered variants; never null after construction.
     */
    private String nameProposal;

    public static final int BUTTON_CANCEL = 0;
    public static final int BUTTON_OK = 1;

    /**
     * Dialog constructor.
     * 
     * @param parent the parent frame
     * @param scope the scope of the configuration
     * @param nameproposal a proposal for a configuration name if null "new" will be used.
     */
    public ConfigurationNamingDialog(JFrame parent, int scope, String nameproposal) {
        super(parent);
        this.parent = parent;
        this.scope = scope;
        this.nameProposal = (nameproposal == null) ? "new" : nameproposal;

        setTitle(MsgAdmin.getInstance().getMsg("config_naming.dialogtitle"));
        // Modality is what makes setVisible in showDialog block until one of the handlers hides
        // the dialog.
        setModal(true);
        initGui();
    }

    /**
     * Dialog constructor.
     * 
     * @param parent the parent dialog
     * @param scope the scope of the configuration
     * @param nameproposal a proposal for a configuration name if null "new" will be used.
     */
    public ConfigurationNamingDialog(JDialog parent, int scope, String nameproposal) {
        super(parent);
        this.parent = parent;
        this.scope = scope;
        this.nameProposal = (nameproposal == null) ? "new" : nameproposal;

        setTitle(MsgAdmin.getInstance().getMsg("config_naming.dialogtitle"));
        setModal(true);
        initGui();
    }

    /**
     * Show the dialog and return on user interaction.
     * 
     * @return the integer code wether Ok or Cancel was selected
     */
    public int showDialog() {
        // centerOnFrame packs before it reads the size, so centering must happen before the dialog
        // becomes visible.
        centerOnFrame();
        setName("confignaming");
        setVisible(true);
        // Read only after setVisible returns, that is, after a handler has hidden the dialog.
        return result;
    }

    private void initGui() {
        getContentPane().setLayout(new BorderLayout());

        InetTitlePanel titlePanel = new InetTitlePanel();
        titlePanel.setTitle(MsgAdmin.getInstance().getMsg("config_naming.title"));
        titlePanel.setDescription(MsgAdmin.getInstance().getMsg("config_naming.subtitle"));
        titlePanel.setIcon(ConfigurationImporter.getIcon("ConfigName_32.png"));
        getContentPane().add(titlePanel, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(LaF.getBorder(1));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));

        JButton btOk = new JButton(MsgAdmin.getInstance().getMsg("accept"));
        btOk.setName("ok");
        btOk.addActionListener(this);
        // Key events are watched on every focusable widget and on the dialog itself, so Esc
        // cancels wherever the focus is.
        btOk.addKeyListener(this);
        buttonPanel.add(btOk);

        JButton btCancel = new JButton(MsgAdmin.getInstance().getMsg("cancel"));
        btCancel.setName("cancel");
        btCancel.addActionListener(this);
        btCancel.addKeyListener(this);
        buttonPanel.add(btCancel);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        JPanel entryPanel = new JPanel(new GridBagLayout());
        entryPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JLabel lblname = new JLabel(MsgAdmin.getInstance().getMsg("global.name"));
        entryPanel.add(lblname, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));

        tfname = new JTextField(20);
        tfname.setName("tfname");
        tfname.addKeyListener(this);
        entryPanel.add(tfname, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JLabel lbldescription = new JLabel(MsgAdmin.getInstance().getMsg("global.description"));
        entryPanel.add(lbldescription,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));

        tfdescription = new JTextField(20);
        tfdescription.setName("tfdescription");
        tfdescription.addKeyListener(this);
        entryPanel.add(tfdescription, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        JLabel lblscope = new JLabel(MsgAdmin.getInstance().getMsg("global.scope"));
        entryPanel.add(lblscope, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));

        cmb = new JComboBox();
        cmb.setName("cmbscope");
        // Only the writable scopes among 1 and 2 are offered; the user scope label also shows the
        // login name.
        if (ConfigurationManager.isWriteable(1)) {
            cmb.addItem(new ScopeEntry(MsgAdmin.getInstance().getMsg("config_select.system"), 1));
        }
        if (ConfigurationManager.isWriteable(2)) {
            cmb.addItem(new ScopeEntry(MsgAdmin.getInstance().getMsg("config_select.user") + " (" + System.getProperty("user.name") + ")",
                    2));
        }
        cmb.addKeyListener(this);

        // Each ScopeEntry constructor stores itself in a static map, so this lookup finds the
        // entry just added for a writable scope and selects it; otherwise the first item stays
        // selected.
        ScopeEntry entry = ScopeEntry.getScopeEntryForNumber(scope);
        if (entry != null) {
            cmb.setSelectedItem(entry);
        }
        entryPanel.add(cmb, new GridBagConstraints(1, 2, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        // Must run after the combo box is filled, since the proposal depends on the scope selected
        // there.
        String cfgname = generateNameProposal();
        tfname.setText(cfgname);

        getContentPane().add(entryPanel, BorderLayout.CENTER);
        // Enter in a focused field triggers the OK handling through the root pane's default
        // button.
        getRootPane().setDefaultButton(btOk);

        this.addKeyListener(this);
    }

    private String generateNameProposal() {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration[] systemConfigs = manager.getAll(1);
        Configuration[] userConfigs = manager.getAll(2);
        Configuration[] cbmConfigs = manager.getAll(4);
        // Stays empty for a scope other than 1, 2 or 4, in which case "Default" is always
        // proposed.
        Configuration[] global = new Configuration[0];

        scope = ((ScopeEntry) cmb.getSelectedItem()).getNumber();
        switch (scope) {
        case 1: {
            global = systemConfigs;
            break;
        }
        case 2: {
            global = userConfigs;
            break;
        }
        case 4: {
            global = cbmConfigs;
            break;
        }
        }

        String proposal = null;

        // Default as proposal?
        if (!configExists(global, "Default")) {
            proposal = "Default";
        } else {
            proposal = nameProposal;
        }
        if (configExists(global, proposal)) {
            proposal = null;
        }

        // if not the original name+number
        if (proposal == null) {
            // Appends 1, 2, ... until the name is free. With Default, report and report1 existing
            // and proposal report: Default is taken, report is taken and report1 is taken, so
            // report2 is returned.
            int num = 0;
            proposal = nameProposal;
            while (configExists(global, proposal)) {
                num++;
                proposal = nameProposal + num;
            }
        }

        return proposal;
    }

    private boolean configExists(Configuration[] configs, String name) {
        for (Configuration config : configs) {
            // Exact, case-sensitive comparison, so Default and default count as different names.
            if (config.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void centerOnFrame() {
        pack();
        if (parent != null) {
            // Centers on the owner without keeping the dialog on screen: an owner at x 100 with
            // width 800 and a dialog width of 300 gives 100 + 400 - 150 = 350.
            int x = parent.getLocation().x + parent.getWidth() / 2 - getWidth() / 2;
            int y = parent.getLocation().y + parent.getHeight() / 2 - getHeight() / 2;
            setLocation(x, y);
        }
    }

    /**
     * Return name of the configuration.
     * 
     * @return the name
     */
    public String getConfigurationName() {
        // Returns the text as typed, including any surrounding spaces.
        return tfname.getText();
    }

    /**
     * Return description of the configuration.
     * 
     * @return the description
     */
    public String getConfigurationDescription() {
        return tfdescription.getText();
    }

    /**
     * Return scope of the configuration.
     * 
     * @return the scope
     */
    public int getConfigurationScope() {
        // Expects a selected item; the combo box holds only ScopeEntry objects.
        return ((ScopeEntry) cmb.getSelectedItem()).getNumber();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JButton) {
            JButton button = (JButton) e.getSource();
            // Buttons are told apart by the names set in initGui, so renaming them there changes
            // this dispatch.
            if (button.getName().equals("cancel")) {
                result = BUTTON_CANCEL;
                setVisible(false);
            }
            if (button.getName().equals("ok")) {
                // Only an exactly empty field is rejected here; any other text is trimmed before
                // the uniqueness check.
                if (tfname.getText().equals("")) {
                    // Everything entered?
                    JOptionPane.showMessageDialog(this, MsgAdmin.getInstance().getMsg("config_naming.error.noname.msg"),
                            MsgAdmin.getInstance().getMsg("config_naming.error.noname.title"), JOptionPane.ERROR_MESSAGE);
                } else {
                    // Name exists?
                    if (configurationNameIsUnique(tfname.getText().trim(), getConfigurationScope())) {
                        result = BUTTON_OK;
                        setVisible(false);
                    } else {
                        JOptionPane.showMessageDialog(parent, MsgAdmin.getInstance().getMsg("config_select.error.nameExists.msg"), MsgAdmin.getInstance()
                                .getMsg("config_select.error.nameExists.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }

    }

    /**
     * Check the given configuration name is unique for the given scope.
     * 
     * @param name the name to check.
     * @param scope the scope to check.
     * @return true of the name is unique.
     */
    static public boolean configurationNameIsUnique(String name, int scope) {
        // A name counts as unique when the manager returns no configuration for it in that scope.
        return (ConfigurationManager.getInstance().get(scope, name) == null);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Esc key pressed
        if (e.getKeyCode() == 27) {
            result = BUTTON_CANCEL;
            setVisible(false);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // do nothing
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // do nothing
    }

}
