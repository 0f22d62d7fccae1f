/*
 * Builds and drives an installer panel where the user picks one server or deployment target from a
 * grid of radio buttons. Each button's name is a pack id, and it carries client properties: an
 * allowed-scope bitmask, a preselected scope, a force-selection rank and a package-installation
 * flag. initPanelGUI creates the buttons and pre-selects one. Selecting or deselecting a button
 * adds or removes its pack, with the pack's dependencies and parent, in idata.selectedPacks.
 * panelActivate loads pack texts and syncs packs and description, and isValidated copies the
 * chosen button's flags into the filtered variables. filteredVariables is read while buttons are
 * built, so it must be assigned before initPanelGUI runs.
 */
package com.inet.setup.panels;

import com.inet.setup.Constants;
import com.inet.setup.GUIUtils;
import com.inet.textui.Group;
import com.inet.textui.PanelGroup;
import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;
import com.izforge.izpack.util.VariableSubstitutor;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to select the Server
 */
public class CCServerPacksPanel extends AbstractPanel implements ActionListener, MouseListener, ItemListener
{

    private static final long serialVersionUID          = 1L;

    /**
     * Client-property key holding the button's force-selection rank, stored as a decimal string.
     */
    private static final String FORCE_SELECTED_SCOPE    = "forceSelected";

    /**
     * Client-property key holding the bitmask that is ANDed with ALLOWED_SYSTEM_SCOPES to decide
     * whether the button is enabled.
     */
    private static final String ALLOWED_SCOPE           = "allowedScope";

    /**
     * Client-property key holding the scope value that panelFinish copies into PRESELECTED_SCOPE.
     */
    private static final String PRESELECTED_SCOPE       = "preselectedScope";

    /**
     * Client-property key holding the enablePackageInstallation argument as "true" or "false";
     * panelFinish copies it into ALLOWED_REMOTE_INSTALL.
     */
    private static final String ENABLE_PACKAGE_INSTALLATION  = "disablePackageInstallation";

    private JPanel pnlButtonArea;

    private JPanel pnlDescriptionArea;

    private LocaleDatabase langpack = null;

    /**
     * Makes the server buttons mutually exclusive; its element order is creation order, which
     * panelActivate relies on when it falls back to the first button.
     */
    private ButtonGroup groupServerSelection = null;

    private JTextArea txtArea;

    private JPanel pnlArea;

    private FilteredVariables filteredVariables;

    private JScrollPane scrollTextArea;

    /**
     * -1 marks "not yet read"; panelActivate parses ALLOWED_SYSTEM_SCOPES into it only on the
     * first activation.
     */
    private int defaultAllowedScope = -1;

    /**
     * Lowest force rank found so far among buttons whose rank shares a bit with
     * ALLOWED_SYSTEM_SCOPES. For example, with scopes 6 on a non-Mac system, the runtime button's
     * 6 passes (6 & 6 > 0, 6 < 8) and lowers this to 6.
     */
    private int currentSelecetedScope = 8;

    /**
     * Button chosen by that lowest rank; initPanelGUI selects it once all buttons exist.
     */
    private JRadioButton currentSelecetedRadio = null;

    /**
     * The constructor.
     *
     * @param parent The installer frame to build in.
     * @param idata  The installation data.
     */
    public CCServerPacksPanel(InstallerFrame parent, InstallData idata)
    {
        // Title comes from the installer's language pack, so the parent frame's langpack must
        // already be loaded.
        super(parent, idata, parent.langpack.getString("CCServerPacksPanel.heading"), null, null, "com/inet/setup/images/Components48.png");
    }

    @Override
    public Map<String, String> getRequiredVariables()
    {
        // The keys name every variable this panel reads or writes; all values are empty strings.
        Map<String, String> requiredVariables = new HashMap<String, String>();
        requiredVariables.put("ALLOWED_SYSTEM_SCOPES", "");
        requiredVariables.put("ALLOWED_REMOTE_INSTALL", "");
        requiredVariables.put("PRESELECTED_SCOPE", "");
        requiredVariables.put("SCOPE_NAME", "");
        return requiredVariables;
    }

    /*
     * (non-Javadoc)
     * @see com.izforge.izpack.installer.IzPanel#panelActivate()
     */
    @Override
    public void panelActivate()
    {
        // The activation is reported first, before any variables are read or the UI is touched.
        idata.getStatHandler().notifyPanelActivation(this);
        filteredVariables = readFilteredVariables(getRequiredVariables());

        super.panelActivate();
        // The extra pack texts are merged only once. langpack is assigned before the stream is
        // opened, so even after a failure later activations do not retry.
        if (langpack == null)
        {
            try
            {
                langpack = parent.langpack;
                InputStream inputStream = ResourceManager.getInstance().getInputStream("langpacks/", "packsLang.properties");
                if (inputStream != null)
                {
                    // available() is used only for the log line and does not consume the stream.
                    Debug.log("[I18N RESOURCE STREAM]" + inputStream.available());
                }
                langpack.add(inputStream);
            }
            catch (Throwable exception)
            {
                // Any error while loading texts is logged and swallowed so the panel still opens;
                // descriptions then fall back to pack data.
                Debug.error(exception);
            }
        }
        // Next stays locked until some button is selected.
        if (groupServerSelection.getSelection() == null)
        {
            parent.lockNextButton();
        }
        if (defaultAllowedScope < 0)
        {
            // Integer.parseInt throws NumberFormatException if the variable is empty or not a
            // decimal number.
            defaultAllowedScope = Integer.parseInt(filteredVariables.getVariable("ALLOWED_SYSTEM_SCOPES"));
        }
        boolean fail = false;
        AbstractButton abstactButtonFromSelectedButton = getAbstactButtonFromSelectedButton();
        // With no selection the first button in group order is used for pack syncing. It is not
        // actually selected, so getPackIdFromSelectedButton still returns "" in that case and
        // changeDescription then does nothing. fail is set only when the group has no buttons.
        if (abstactButtonFromSelectedButton == null)
        {
            Debug.log("[CCSERVERPACKSPANEL] selected pack: null; select first button");
            Enumeration<AbstractButton> elements = groupServerSelection.getElements();
            if (elements.hasMoreElements())
            {
                abstactButtonFromSelectedButton = elements.nextElement();
            }
            else
            {
                fail = true;
            }
        }
        if (!fail)
        {
            Debug.log("[CCSERVERPACKSPANEL] selected pack: " + abstactButtonFromSelectedButton.getName());
            // Re-applying SELECTED is idempotent for the pack list, because addCascading adds a
            // pack only when it is absent.
            changeSelectedPacks(abstactButtonFromSelectedButton, ItemEvent.SELECTED);
            Debug.log("[CCSERVERPACKSPANEL] description: " + getPackIdFromSelectedButton());
            changeDescription(getPackIdFromSelectedButton());
        }
    }

    public void panelFinish()
    {
        // Only the selected button's flags are written. If nothing is selected, both variables
        // keep their previous values.
        Enumeration<AbstractButton> elements = groupServerSelection.getElements();
        while (elements.hasMoreElements())
        {
            JRadioButton abstractButton = (JRadioButton)elements.nextElement();
            if (abstractButton.isSelected())
            {
                // Client properties were stored as strings in createRadioButton, so toString
                // returns them unchanged.
                filteredVariables.setVariable("ALLOWED_REMOTE_INSTALL", abstractButton.getClientProperty(ENABLE_PACKAGE_INSTALLATION).toString());
                filteredVariables.setVariable("PRESELECTED_SCOPE", abstractButton.getClientProperty(PRESELECTED_SCOPE).toString());
                return;
            }
        }
    }

    /**
     * For each id, removes that pack and every pack reachable through revDependencies from
     * packsList. Ids with no matching pack resolve to null and are skipped.
     */
    @SuppressWarnings("boxing")
    private void removePacksReverse(String[] list, List<Pack> packsList)
    {
        for (String idToRemove : list)
        {
            Pack packToRemove = getPackByID(idToRemove);
            removePacksCascadingReverse(packsList, packToRemove);
        }

    }

    @SuppressWarnings("boxing")
    private void removePacksCascadingReverse(List<Pack> toRemoveList, Pack packToRemove)
    {
        if (packToRemove == null)
        {
            return;
        }
        List<String> childList = packToRemove.revDependencies;
        if (childList != null)
        {
            for (String childID : childList)
            {
                Pack childToRemove = getPackByID(childID);
                removePacksCascadingReverse(toRemoveList, childToRemove);
            }
        }
        if (toRemoveList.contains(packToRemove))
        {
            toRemoveList.remove(packToRemove);
        }
    }

    /**
     * @return true if a selection is done
     */
    @Override
    public boolean isValidated()
    {
        // Refreshes the description and the Next-button state before the selection is checked.
        valueChanged();

        if (groupServerSelection.getSelection() == null)
        {
            parent.lockNextButton();
            return false;
        }
        parent.unlockNextButton();
        // The chosen button's flags are committed only on a valid selection, before the superclass
        // check runs.
        panelFinish();

        return super.isValidated();
    }

    @Override
    public JPanel initPanelGUI()
    {
        // Packs listed in IDS_TO_HIDE are removed from the available list and those in
        // IDS_TO_REMOVE from the selected list, each together with their reverse-dependent packs,
        // before any button is built.
        reverseDeps();
        removePacksReverse(Constants.IDS_TO_HIDE, idata.availablePacks);
        removePacksReverse(Constants.IDS_TO_REMOVE, idata.selectedPacks);
        JPanel localPanel = new JPanel();
        localPanel.setLayout(new GridBagLayout());

        pnlButtonArea = new JPanel();
        // With six fixed rows, GridLayout derives the column count from the number of buttons and
        // fills row by row. On Windows with a display, 12 buttons give two full columns.
        pnlButtonArea.setLayout(new GridLayout(6, 2, 0, 0));
        groupServerSelection = new ButtonGroup();
        // Preselected scope for the servlet-container buttons. It is 1 on Windows, 2 on other
        // systems, and on Linux it depends on bit 1 of ALLOWED_SYSTEM_SCOPES. For example, Linux
        // with scopes 6 gives 6 & 1 = 0, so the value is 2.
        int defaultScopeServlets = 0;
        if (com.izforge.izpack.util.OsVersion.IS_WINDOWS)
        {
            defaultScopeServlets = 1;
        }
        else if (com.izforge.izpack.util.OsVersion.IS_LINUX)
        {
            if ((Integer.parseInt(filteredVariables.getVariable("ALLOWED_SYSTEM_SCOPES")) & 1) > 0)
            {
                defaultScopeServlets = 1;
            }
            else
            {
                defaultScopeServlets = 2;
            }
        }
        else
        {
            defaultScopeServlets = 2;
        }

        // Runtime button: allowed in every scope of mask 7, preselected scope 2, no package
        // installation. Its force rank is 7 on Mac and 6 elsewhere, so it becomes the default
        // selection unless a lower rank qualifies.
        if (com.izforge.izpack.util.OsVersion.IS_MAC)
        {
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.runtime"), "CCRunTime", 7, 2, false, 7));
        }
        else
        {
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.runtime"), "CCRunTime", 7, 2, false, 6));
        }

        // WebSphere is added in exactly one of the two headless checks; only its place in the grid
        // differs, second with a display and after the service or daemon entry without one.
        if (!GraphicsEnvironment.isHeadless())
        {
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.websphere"), "CCWebsphere", 7, defaultScopeServlets, true));
        }
        if (com.izforge.izpack.util.OsVersion.IS_WINDOWS)
        {
            // The service and daemon buttons are enabled only when scope bit 1 is allowed. In that
            // case their force rank of 1 beats the runtime button's 6 or 7, so they become the
            // default selection.
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.service"), "CCService", 1, 1, false, 1));
        }
        else
        {
            if (com.izforge.izpack.util.OsVersion.IS_LINUX && !com.izforge.izpack.util.OsVersion.IS_MAC)
            {
                pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.daemon"), "CCDaemon", 1, 1, false, 1));
            }
        }
        if (GraphicsEnvironment.isHeadless())
        {
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.websphere"), "CCWebsphere", 7, defaultScopeServlets, true));
        }
        pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.oracle"), "CCOracle", 7, defaultScopeServlets, true));
        if (com.izforge.izpack.util.OsVersion.IS_WINDOWS)
        {
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.miis"), "CCIIS", 1, 1, false));
        }
        pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.weblogic"), "CCWeblogic", 7, defaultScopeServlets, true));
        if (com.izforge.izpack.util.OsVersion.IS_WINDOWS)
        {
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.apache"), "CCApache", 1, 1, false));
        }
        else if (com.izforge.izpack.util.OsVersion.IS_LINUX || com.izforge.izpack.util.OsVersion.IS_MAC)
        {
            pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.apache"), "CCApacheLinux", 1, 1, false));
        }
        pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.tomcat"), "CCTomcat", 7, defaultScopeServlets, true));
        pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.jboss"), "CCJBoss", 7, defaultScopeServlets, true));
        pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.jetty"), "CCJetty", 7, defaultScopeServlets, true));
        pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.generic"), "CCGeneric", 7, defaultScopeServlets, true));
        pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.glassfish"), "CCGlassFish", 7, defaultScopeServlets, true));

        pnlDescriptionArea = createTextArea("PacksPanel.description");
        pnlDescriptionArea.setName("pnlDescriptionArea");
        // Create the constaints for each object, and add them.
        localPanel.add(pnlButtonArea, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));
        localPanel.add(pnlDescriptionArea, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        // setSelected fires an ItemEvent to itemStateChanged, so the default button's packs are
        // added to selectedPacks while the UI is being built.
        if (currentSelecetedRadio != null)
        {
            currentSelecetedRadio.setSelected(true);
        }
        return localPanel;
    }

    @SuppressWarnings("boxing")
    private JRadioButton createRadioButton(String label, String id, int allowedScope, int preselectedScope, boolean enablePackageInstallation, int forceSelectedScope)
    {
        JRadioButton jrbButton = new JRadioButton(label);
        jrbButton.putClientProperty(ALLOWED_SCOPE, String.valueOf(allowedScope));
        jrbButton.putClientProperty(PRESELECTED_SCOPE, String.valueOf(preselectedScope));
        jrbButton.putClientProperty(FORCE_SELECTED_SCOPE, String.valueOf(forceSelectedScope));
        jrbButton.putClientProperty(ENABLE_PACKAGE_INSTALLATION, Boolean.toString(enablePackageInstallation));
        int allowedSystemScope = Integer.parseInt(filteredVariables.getVariable("ALLOWED_SYSTEM_SCOPES"));
        if ((allowedScope & allowedSystemScope) > 0)
        {
            jrbButton.setEnabled(true);
        }
        else
        {
            jrbButton.setEnabled(false);
        }
        if ((forceSelectedScope & allowedSystemScope) > 0 && forceSelectedScope < currentSelecetedScope)
        {
            currentSelecetedRadio = jrbButton;
            currentSelecetedScope = forceSelectedScope;
        }
        jrbButton.addActionListener(this);
        jrbButton.addMouseListener(this);
        jrbButton.addItemListener(this);
        // The name is the pack id that getPackByID and changeDescription look up.
        jrbButton.setName(id);
        jrbButton.setBorder(new EmptyBorder(new Insets(0, 10, 10, 10)));
        groupServerSelection.add(jrbButton);
        return jrbButton;
    }

    private JRadioButton createRadioButton(String label, String id, int allowedScope, int preselectedScope, boolean enablePackageInstallation)
    {
        // Rank 8 can never be below the initial currentSelecetedScope of 8, so buttons made
        // through this overload are never auto-selected.
        return createRadioButton(label, id, allowedScope, preselectedScope, enablePackageInstallation, 8);
    }

    protected JPanel createTextArea(String msgId)
    {
        // txtArea and scrollTextArea are kept in fields because changeDescription writes the text
        // and resets the scroll position.
        pnlArea = new JPanel();
        pnlArea.setLayout(new GridBagLayout());
        pnlArea.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString(msgId)));
        txtArea = new JTextArea();
        txtArea.setName("txtArea");
        txtArea.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
        // Caret at 0 and the scroll bar at its minimum keep each new text shown from its start.
        txtArea.setCaretPosition(0);
        txtArea.setEditable(false);
        txtArea.setOpaque(false);
        txtArea.setLineWrap(true);
        txtArea.setWrapStyleWord(true);
        txtArea.setFont(getControlTextFont());
        scrollTextArea = new JScrollPane(txtArea);
        scrollTextArea.setBorder(BorderFactory.createEmptyBorder());
        scrollTextArea.getHorizontalScrollBar().setValue(scrollTextArea.getHorizontalScrollBar().getMinimum());
        pnlArea.add(scrollTextArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));
        return pnlArea;
    }

    /*
     * (non-Javadoc)
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @SuppressWarnings("boxing")
    public void actionPerformed(ActionEvent e)
    {
        // Clicks refresh the description and the Next-button lock; pack changes come from
        // itemStateChanged.
        valueChanged();
    }

    @SuppressWarnings("boxing")
    private void valueChanged()
    {
        // The description is updated only when the selected button's name matches a known pack; an
        // empty id from no selection leaves the text unchanged.
        Pack selectedPack = getPackByID(getPackIdFromSelectedButton());
        if (selectedPack != null)
        {
            changeDescription(selectedPack.id);
        }
        if (groupServerSelection.getSelection() == null)
        {
            parent.lockNextButton();
        }
        else
        {
            parent.unlockNextButton();
        }
    }

    /**
     * Shows the description of the given pack in the description area.
     * @param packId the id of the pack
     */
    private void changeDescription(String packId)
    {
        // Does nothing before initPanelGUI has built the description area, or for a null or empty
        // id.
        if (pnlDescriptionArea != null && packId != null && packId.length() > 0)
        {
            VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
            // For example, id "CCTomcat" looks up "CCTomcat.description".
            String key = packId + ".description";
            String description = "";
            if (langpack != null)
            {
                description = langpack.getString(key);
            }
            // An empty result or the key itself counts as a missing text. The fallback is then the
            // pack's own description, and for an unknown pack the key itself.
            if ("".equals(description) || key.equals(description))
            {
                Pack packByID = getPackByID(packId);
                if (packByID != null)
                {
                    description = packByID.description;
                }
                else
                {
                    description = key;
                }
            }
            // Installer variables are substituted after choosing the text, so every source may
            // contain variable references.
            description = vs.substitute(description, null);
            txtArea.setText(description);
            scrollTextArea.getHorizontalScrollBar().setValue(scrollTextArea.getHorizontalScrollBar().getMinimum());
        }
    }

    @SuppressWarnings("boxing")
    private void removeCascading(Pack pack)
    {
        if (pack == null)
        {
            return;
        }
        // Both branches remove the pack the same way; only the log tag differs.
        if (idata.selectedPacks.contains(pack))
        {
            if ("Report Server".equals(pack.name) ||
                "Servlets".equals(pack.name) ||
                "i-net Crystal-Clear".equals(pack.name))
            {
                idata.selectedPacks.remove(pack);
                Debug.log("[REMOVES PACK POS 0] " + pack);
            }
            else
            {
                idata.selectedPacks.remove(pack);
                Debug.log("[REMOVES PACK] " + pack);
            }
        }
        // Dependencies are resolved by pack name while the parent is resolved by id. As with
        // adding, there is no record of visited packs, so the dependency and parent links must not
        // loop.
        List<String> dependentPackNames = pack.dependencies;
        if (dependentPackNames != null && dependentPackNames.size() > 0)
        {
            for (String depPack : dependentPackNames)
            {
                Pack dependentPack = getPackByName(depPack);
                removeCascading(dependentPack);
                Debug.log("[REMOVES PACK DEPEND] " + dependentPack);
            }
        }
        removeCascading(getPackByID(pack.parent));
    }

    private void addCascading(Pack pack)
    {
        if (pack == null)
        {
            return;
        }
        // Packs named "Report Server", "Servlets" or "i-net Crystal-Clear" are inserted at index
        // 0, ahead of packs already selected; all others are appended. The walk into dependencies
        // and parent continues even when the pack was already present.
        if (!idata.selectedPacks.contains(pack))
        {
            if ("Report Server".equals(pack.name) ||
                "Servlets".equals(pack.name) ||
                "i-net Crystal-Clear".equals(pack.name))
            {
                idata.selectedPacks.add(0, pack);
                Debug.log("[ADD PACK POS 0] " + pack);
            }
            else
            {
                idata.selectedPacks.add(pack);
                Debug.log("[ADD PACK] " + pack);
            }
        }
        List<String> dependentPackNames = pack.dependencies;
        if (dependentPackNames != null && dependentPackNames.size() > 0)
        {
            for (String depPack : dependentPackNames)
            {
                Pack dependentPack = getPackByName(depPack);
                addCascading(dependentPack);
                Debug.log("[ADD PACK DEPEND] " + dependentPack);
            }
        }
        addCascading(getPackByID(pack.parent));
    }

    /**
     * @return the name of the selected button, or an empty string if none
     */
    private String getPackIdFromSelectedButton()
    {
        // Returns the selected button's name, which createRadioButton set to the pack id.
        AbstractButton abstactButtonFromSelectedButton = getAbstactButtonFromSelectedButton();
        if (abstactButtonFromSelectedButton != null)
        {
            String name = abstactButtonFromSelectedButton.getName();
            if (name != null)
            {
                return name;
            }
        }
        return "";
    }

    private AbstractButton getAbstactButtonFromSelectedButton()
    {
        // ButtonGroup reports only the selected model, so the buttons are scanned for the one
        // whose model equals it.
        ButtonModel selectedButton = groupServerSelection.getSelection();
        Enumeration<AbstractButton> allButtons = groupServerSelection.getElements();
        if (selectedButton != null && allButtons != null)
        {
            while (allButtons.hasMoreElements())
            {
                AbstractButton abstractButton = allButtons.nextElement();
                if (abstractButton != null && abstractButton.getModel() != null && abstractButton.getModel().equals(selectedButton))
                {
                    return abstractButton;
                }
            }
        }
        return null;
    }

    public void mouseClicked(MouseEvent e)
    {}

    public void mouseEntered(MouseEvent e)
    {
        // Hovering over a button previews its pack description.
        Object source = e.getSource();
        if (source instanceof JRadioButton)
        {
            JRadioButton btn = (JRadioButton)source;
            changeDescription(btn.getName());
        }
    }

    public void mouseExited(MouseEvent e)
    {
        // Leaving a button restores the description of the selected button.
        changeDescription(getPackIdFromSelectedButton());
    }

    public void mousePressed(MouseEvent e)
    {}

    public void mouseReleased(MouseEvent e)
    {}

    @Override
    public Group getTextUiGroup()
    {
        JPanel textPanel = new JPanel();
        // Adding pnlButtonArea to this new panel removes it from its previous Swing parent, so the
        // same buttons serve the text UI.
        textPanel.add(pnlButtonArea);
        return new PanelGroup(textPanel);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // Every source is one of this panel's radio buttons; a change of selection delivers a
        // DESELECTED event for the old button and a SELECTED event for the new one.
        JRadioButton item = (JRadioButton)e.getSource();
        int stateChange = e.getStateChange();
        changeSelectedPacks(item, stateChange);
    }

    @SuppressWarnings("boxing")
    private void changeSelectedPacks(AbstractButton item, int stateChange)
    {
        // Other state changes are ignored; the button name is used as the id of the pack to add or
        // remove.
        if (stateChange == ItemEvent.DESELECTED)
        {
            removeCascading(getPackByID(item.getName()));
        }
        else if (stateChange == ItemEvent.SELECTED)
        {
            addCascading(getPackByID(item.getName()));
        }
    }

}
