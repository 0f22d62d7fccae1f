/*
 * Lets the user choose between two installation modes with a pair of radio buttons and stores the
 * choice in the SERVLET_REMOTE_INSTALL installer variable. getRequiredVariables names that
 * variable with the default false, and panelActivate reads it into filteredVariables through the
 * base panel. isValidated calls panelFinish, which writes true when the package option is selected
 * and false otherwise. panelActivate must therefore run before isValidated or panelFinish, because
 * filteredVariables stays null until then, and initPanelGUI must already have created the buttons.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel to choose between the default installation and the package installation.
 */
public class CCPackagePanel extends AbstractPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Set again on each activation. It holds the variables named by getRequiredVariables and
     * receives the write in panelFinish.
     */
    private FilteredVariables filteredVariables;

    private ButtonGroup group;
    private JRadioButton btnSelectDefault;
    private JRadioButton btnSelectPackage;

    /**
     * Creates new panel.
     * @param parent the parent installer frame
     * @param idata the installation data
     */
    public CCPackagePanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata, parent.langpack.getString("CCPackagePanel.heading"), null, null, "com/inet/setup/images/Components48.png");
    }

    @Override
    public Map<String, String> getRequiredVariables()
    {
        // A new map is built on every call, with false as the value given for the single required
        // variable.
        HashMap<String, String> requiredVariables = new HashMap<String, String>();
        requiredVariables.put("SERVLET_REMOTE_INSTALL", "false");
        return requiredVariables;
    }

    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        // Read again on every activation, before the base activation runs.
        filteredVariables = readFilteredVariables(getRequiredVariables());
        super.panelActivate();
    }

    public void panelFinish()
    {
        // Boolean.toString yields exactly true or false, so the variable is true only when the
        // package button is selected.
        filteredVariables.setVariable("SERVLET_REMOTE_INSTALL", Boolean.toString(btnSelectPackage.isSelected()));
    }

    @Override
    public boolean isValidated()
    {
        // Writes the choice before the base validation, so the variable is updated even when that
        // validation fails.
        panelFinish();
        return super.isValidated();
    }

    @Override
    public JPanel initPanelGUI()
    {
        JPanel localPanel = new JPanel();
        localPanel.setLayout(new GridBagLayout());
        
        group = new ButtonGroup();
        btnSelectDefault = new JRadioButton(parent.langpack.getString("CCPackagePanel.selectDefault"));
        // Every component gets a fixed name prefixed with the panel's class name, so it can be
        // found by name.
        btnSelectDefault.setName("CCPackagePanel_btnSelectDefault");
        // Default starts selected, so if the user never changes it, panelFinish writes false.
        btnSelectDefault.setSelected(true);
        group.add(btnSelectDefault);
        JLabel lblSelectDefault = new JLabel(parent.langpack.getString("CCPackagePanel.selectDefaultDesc"));
        lblSelectDefault.setName("CCPackagePanel_lblSelectDefault");
        // Links each description label to its button for accessibility.
        lblSelectDefault.setLabelFor(btnSelectDefault);
        lblSelectDefault.setBorder(BorderFactory.createEmptyBorder(10, 10, 10 ,10));
        JPanel pnlSelectDefault = new JPanel(new BorderLayout());
        pnlSelectDefault.setName("CCPackagePanel_pnlSelectDefault");
        pnlSelectDefault.add(lblSelectDefault, BorderLayout.NORTH);
        pnlSelectDefault.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("CCPackagePanel.selectDefaultBorder")));
        

        btnSelectPackage = new JRadioButton(parent.langpack.getString("CCPackagePanel.selectPackage"));
        btnSelectPackage.setName("CCPackagePanel_btnSelectPackage");
        group.add(btnSelectPackage);
        JLabel lblSelectPackage = new JLabel(parent.langpack.getString("CCPackagePanel.selectPackageDesc"));
        lblSelectPackage.setName("CCPackagePanel_lblSelectPackage");
        lblSelectPackage.setLabelFor(btnSelectPackage);
        lblSelectPackage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10 ,10));
        JPanel pnlSelectPackage = new JPanel(new BorderLayout());
        pnlSelectPackage.setName("CCPackagePanel_pnlSelectPackage");
        pnlSelectPackage.add(lblSelectPackage, BorderLayout.NORTH);
        pnlSelectPackage.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("CCPackagePanel.selectPackageBorder")));

        // Rows 1 to 4 alternate between a button and its description panel. Only the two
        // description panels have weighty 1.0, so they share the spare height.
        localPanel.add(btnSelectDefault, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0));
        localPanel.add(pnlSelectDefault, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        localPanel.add(btnSelectPackage, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_MIDDLE, 0, 0));
        localPanel.add(pnlSelectPackage, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        return localPanel;
    }

}
