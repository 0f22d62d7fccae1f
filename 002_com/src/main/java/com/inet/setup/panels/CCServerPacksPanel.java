/*
 * Lets the user pick one server or runtime target from a radio-button group whose button names are
 * pack ids, and keeps the installer's selected packs in step with that choice. Each button carries
 * its scope settings as client properties; selecting or deselecting one adds or removes its pack
 * together with that pack's dependencies and parent through PackHandler. panelActivate reads the
 * filtered variables, unselects configured packs and reapplies the current choice. initPanelGUI
 * needs filteredVariables already set, since every button parses ALLOWED_SYSTEM_SCOPES.
 * isValidated checks the chosen button's rules and writes its scope settings back into installer
 * variables.
 */
package com.inet.setup.panels;

import com.inet.setup.Constants;
import com.inet.setup.GUIUtils;
import com.inet.textui.Group;
import com.inet.textui.PanelGroup;
import com.izforge.izpack.Pack;
import com.izforge.izpack.PackHandler;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;

import java.awt.Component;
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
import java.util.Enumeration;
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

public class CCServerPacksPanel  extends AbstractPanel implements ActionListener, MouseListener, ItemListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Client-property keys under which createRadioButton stores each button's settings;
	 * panelFinish reads the allowed scope, preselected scope and package-installation flag back as
	 * strings.
	 */
	private static final String FORCE_SELECTED_SCOPE = "forceSelected";
	private static final String ALLOWED_SCOPE = "allowedScope";
	private static final String PRESELECTED_SCOPE = "preselectedScope";
	private static final String ENABLE_PACKAGE_INSTALLATION = "disablePackageInstallation";
	/**
	 * Key for the String[] of rule names that panelFinish checks for the chosen button.
	 */
	private static final String RULES_TO_CHECK = "RULES_TO_CHECK";
	
	/** Layout elements */
	private JPanel pnlButtonArea;
	private JPanel pnlDescriptionArea;

	/**
	 * Holds every server button, so at most one is selected; each member's name is used as a pack
	 * id.
	 */
	private ButtonGroup groupServerSelection = null;
	
	private JTextArea txtArea;
	private JPanel pnlArea;
	private FilteredVariables filteredVariables;
	private JScrollPane scrollTextArea;
	
	/**
	 * ALLOWED_SYSTEM_SCOPES as read on the first activation; -1 means it has not been read yet.
	 */
	private int defaultAllowedScope = -1;
	
	/**
	 * Lowest force-selected scope found so far while buttons are built. It starts at 8, the
	 * default of the shorter createRadioButton overload, so buttons using that overload never win
	 * because 8 < 8 is false.
	 */
	private int currentSelecetedScope = 8;
	/**
	 * Button that initPanelGUI selects at the end; stays null if no button's force scope matched
	 * the allowed mask.
	 */
	private JRadioButton currentSelecetedRadio = null;
	
    public CCServerPacksPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata, parent.langpack.getString("CCServerPacksPanel.heading"), null, null, "com/inet/setup/images/Components48.png");
    }
    
	@Override
	public Map<String, String> getRequiredVariables(){
		Map<String,String> requiredVariables = super.getRequiredVariables();
		requiredVariables.put("ALLOWED_SYSTEM_SCOPES", null);
		requiredVariables.put("ALLOWED_REMOTE_INSTALL", null);
		requiredVariables.put("PRESELECTED_SCOPE", null);
		requiredVariables.put("SCOPE_NAME", null);
		
		requiredVariables.put("TOMCAT_INSTALL_PATH", null);
		requiredVariables.put("APACHEPHP_INSTALL_PATH", null);
		requiredVariables.put("GENERIC_INSTALL_PATH", null);
		requiredVariables.put("GLASSFISH_INSTALL_PATH", null);
		requiredVariables.put("JBOSS_INSTALL_PATH", null);
		requiredVariables.put("JETTY_INSTALL_PATH", null);
		requiredVariables.put("WEBLOGIC_INSTALL_PATH", null);
		requiredVariables.put("WEBSPHERE_INSTALL_PATH", null);
		requiredVariables.put("SERVICE_INSTALL_PATH", null);
		
		requiredVariables.put("TOMCAT_INSTALL_PORT", null);
		requiredVariables.put("APACHEPHP_INSTALL_PORT", null);
		requiredVariables.put("GENERIC_INSTALL_PORT", null);
		requiredVariables.put("GLASSFISH_INSTALL_PORT", null);
		requiredVariables.put("JBOSS_INSTALL_PORT", null);
		requiredVariables.put("JETTY_INSTALL_PORT", null);
		requiredVariables.put("WEBLOGIC_INSTALL_PORT", null);
		requiredVariables.put("WEBSPHERE_INSTALL_PORT", null);
		requiredVariables.put("SERVICE_INSTALL_PORT", null);
		
		requiredVariables.put("SERVLET_REMOTE_INSTALL", null);
		
		return requiredVariables;
	}

	@Override
	public void panelActivate() 
	{
		idata.getStatHandler().notifyPanelActivation(this);
		
		// Must run before any createRadioButton call, because each one parses
		// ALLOWED_SYSTEM_SCOPES from this object.
		filteredVariables = readFilteredVariables(getRequiredVariables());
		
		createReverseDependencies();
		createReverseMapping();
		
	    super.panelActivate();
	    
	    // The property defaults to "true", so the listed packs and their reverse-mapped packs are
	    // unselected unless the property is set to another value.
	    if (Boolean.TRUE.toString().equals(System.getProperty("remove_documentation", Boolean.TRUE.toString()))) {
        	removePacksReverse(Constants.PACKAGES_TO_UNSELECT, PackHandler.getSelectedPacks());  
        }
	    
		if (groupServerSelection.getSelection() == null) {
			parent.lockNextButton();
		}
		
		// The mask is parsed only once; later activations keep the first value.
		if (defaultAllowedScope < 0) {
			defaultAllowedScope = Integer.parseInt(filteredVariables.getVariable("ALLOWED_SYSTEM_SCOPES"));
		}
		
		// With no selection, falls back to the first button in group order, which is the runtime
		// button created first in initPanelGUI. Its packs are applied and its description shown,
		// but the button itself is not marked selected. fail is set only when the group is empty.
		boolean fail = false;
		AbstractButton abstactButtonFromSelectedButton = getAbstactButtonFromSelectedButton();
		if (abstactButtonFromSelectedButton == null) {
			Debug.log("selected pack: null; select first button", this.getClass());
			Enumeration<AbstractButton> elements = groupServerSelection.getElements();
			if (elements.hasMoreElements()) {
				abstactButtonFromSelectedButton = elements.nextElement();
			} else {
				fail = true;
			}
		}

		if (!fail) {
			Debug.log("selected pack: "+abstactButtonFromSelectedButton.getName(), this.getClass());
			// Treats the button as freshly selected so its packs are added again, even if
			// removePacksReverse just unselected some of them.
			changeSelectedPacks(abstactButtonFromSelectedButton, ItemEvent.SELECTED);
			Debug.log("description: "+getPackIdFromSelectedButton(), this.getClass());
			changeDescription(getPackIdFromSelectedButton());
		}
	}
	
	/**
	 * Checks the rules of the selected button and saves its scope settings
	 */
	public void panelFinish()
	{
		Enumeration<AbstractButton> elements = groupServerSelection.getElements();
		while (elements.hasMoreElements()) {
			JRadioButton abstractButton = (JRadioButton) elements.nextElement();
			if (abstractButton.isSelected()) {
				try {
					// Buttons built by createRadioButton always hold an array here, empty when no
					// rules were given. A failing rule only emits a notification and saving
					// continues; any exception while checking is swallowed.
					String[] rulesName = (String[]) abstractButton.getClientProperty(RULES_TO_CHECK);
					if (rulesName.length > 0) {
						for (String rule : rulesName) {
							if (!idata.getRules().isConditionTrue(rule)) {
								emitNotification(parent.langpack.getString("CheckRules"), parent.langpack.getString("CheckRules."+rule));
							}
						}
					}
				} catch (Exception e) {
					//do nothing
				}
				
				// The stored client properties are strings. The method returns after the first
				// selected button because the group allows only one.
				filteredVariables.setVariable("ALLOWED_SYSTEM_SCOPES", abstractButton.getClientProperty(ALLOWED_SCOPE).toString());
				filteredVariables.setVariable("ALLOWED_REMOTE_INSTALL", abstractButton.getClientProperty(ENABLE_PACKAGE_INSTALLATION).toString());
				filteredVariables.setVariable("PRESELECTED_SCOPE", abstractButton.getClientProperty(PRESELECTED_SCOPE).toString());
				return;
			}
		}
	}
	
	/**
	 * Looks up each id; an unknown id yields null, which removePacksCascadingReverse ignores.
	 */
	private void removePacksReverse(String[] list, List<Pack> packsList) {
		for(String idToRemove : list) {
			Pack packToRemove = PackHandler.getPack(idToRemove);
			removePacksCascadingReverse(packsList, packToRemove);
		}
	}

	/**
	 * Depth-first: packs named in the reverse mapping are removed before the pack itself, and each
	 * pack is unselected only if it appears in packsList.
	 */
	private void removePacksCascadingReverse(List<Pack> packsList, Pack packToRemove) {
		if(packToRemove == null)
			return;
		List<String> revMapping = packToRemove.getRevMapping();
		if (revMapping!=null){
			for(String revMap : revMapping){
				Pack pack = PackHandler.getPack(revMap);
				removePacksCascadingReverse(packsList, pack);
			}
		}
		if (packsList.contains(packToRemove)){
			PackHandler.unsetSelectedPack(packToRemove);
		}
	}
	
	/**
	 * Returns whether this panel has been correctly completed or not.
	 *
	 * @return true if the GUI values matches the needs otherwise false
	 */
	@Override
	public boolean isValidated()
	{
		// Refreshes the description and Next button first, then rejects an empty selection;
		// otherwise it saves the scope settings before the base validation runs.
		valueChanged();
		if(groupServerSelection.getSelection()==null){
			parent.lockNextButton();
			return false;
		}
		parent.unlockNextButton();
		panelFinish();
		return super.isValidated();
	}
	
	@Override
	public JPanel initPanelGUI() 
	{
		// Preselected scope for the servlet-container buttons: 1 on Windows; on Linux 1 if bit 1
		// of the mask is set, else 2; 2 on other systems. Example: Linux with mask 6 gives 6 & 1 =
		// 0, so 2.
		int defaultScopeServlets = 0;
		JPanel localPanel = new JPanel();
		localPanel.setLayout(new GridBagLayout());
		
		// Create all elements for the server selection
		pnlButtonArea = new JPanel();
		pnlButtonArea.setLayout(new GridLayout(6, 2, 0, 0));
		
		groupServerSelection = new ButtonGroup();

		if(OsVersion.IS_WINDOWS){
			defaultScopeServlets = 1;
		} else if (OsVersion.IS_LINUX){
			if ((Integer.parseInt(this.filteredVariables.getVariable("ALLOWED_SYSTEM_SCOPES")) & 1) > 0){
				defaultScopeServlets = 1;
			} else {
				defaultScopeServlets = 2;
			}
		} else {
			defaultScopeServlets = 2;
		}
		
		// runtime button, created first
		if (OsVersion.IS_MAC){
			// Created first, so it becomes the group's first element, which panelActivate falls
			// back to. Its force scope is 6 (7 on Mac), below the initial 8.
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.runtime"), "CCRunTime", 7, 2, false, 7));
		} else {
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.runtime"), "CCRunTime", 7, 2, false, 6));
		}
		
		// In GUI mode WebSphere sits second in the grid; in headless mode it is added after the
		// service or daemon button instead.
		if(!GraphicsEnvironment.isHeadless())
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.websphere"), "CCWebsphere", 7, defaultScopeServlets, true));
		     
		// Service on Windows, daemon on Linux; allowed scope 1 disables the button unless bit 1 is
		// in the mask. Force scope 1 beats the runtime button whenever that bit is allowed.
		if(OsVersion.IS_WINDOWS){
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.service"), "CCService", 1, 1, false, 1));
		} else if(OsVersion.IS_LINUX && !OsVersion.IS_MAC){
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.daemon"), "CCDaemon", 1 , 1 , false ,1 ));
		}
		
		if(GraphicsEnvironment.isHeadless())
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.websphere"), "CCWebsphere", 7, defaultScopeServlets, true));
				
		pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.weblogic"), "CCWeblogic", 7, defaultScopeServlets, true));
		if(OsVersion.IS_WINDOWS){
			// The IIS button carries the rule names hasIIS and hasDOTNET, which panelFinish checks
			// if it is chosen.
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.miis"), "CCIIS", 1, 1, false, "hasIIS","hasDOTNET"));
		}
		pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.tomcat"), "CCTomcat", 7, defaultScopeServlets, true));
		// The Apache variant depends on the OS: CCApache on Windows, CCApacheMac (scope 7, servlet
		// preselect) on Mac, otherwise CCApacheLinux limited to scope 1.
		if(OsVersion.IS_WINDOWS){
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.apache"), "CCApache", 1, 1, false));			
		} else if (!OsVersion.IS_LINUX && OsVersion.IS_MAC){
			if(OsVersion.IS_MAC){
				pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.apache"), "CCApacheMac", 7, defaultScopeServlets, false));
			}
		} else {
			pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.apache"), "CCApacheLinux", 1, 1, false));
		}
		pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.jetty"), "CCJetty", 7, defaultScopeServlets, true));
		pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.jboss"), "CCJBoss", 7, defaultScopeServlets, true));
		pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.glassfish"), "CCGlassFish", 7, defaultScopeServlets, true));
		pnlButtonArea.add(createRadioButton(parent.langpack.getString("CCServerPacksPanel.generic"), "CCGeneric", 7, defaultScopeServlets, true));

		// createTextArea also fills txtArea and scrollTextArea, which changeDescription writes to.
		pnlDescriptionArea = createTextArea("PacksPanel.description");
		pnlDescriptionArea.setName("pnlDescriptionArea");

		// Constraints
		localPanel.add(pnlButtonArea, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));
		localPanel.add(pnlDescriptionArea, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
		
		// select the button chosen by the lowest force-selected scope
		if (currentSelecetedRadio != null) {
			currentSelecetedRadio.setSelected(true);
		}
		
		return localPanel;
	}
	
	/**
	 * Stores the settings as client properties, numbers as strings, and enables the button only if
	 * allowedScope shares a bit with the mask. For example, allowed 1 with mask 6 gives 1 & 6 = 0,
	 * so the button is disabled; allowed 7 is enabled for any non-zero mask.
	 */
	private JRadioButton createRadioButton(String label, String id, int allowedScope, int preselectedScope, boolean enablePackageInstallation, int forceSelectedScope, String... rulesToCheck){
		JRadioButton jrbButton = new JRadioButton(label);
		jrbButton.putClientProperty(ALLOWED_SCOPE, String.valueOf(allowedScope));
		jrbButton.putClientProperty(PRESELECTED_SCOPE, String.valueOf(preselectedScope));
		jrbButton.putClientProperty(FORCE_SELECTED_SCOPE, String.valueOf(forceSelectedScope));
		jrbButton.putClientProperty(ENABLE_PACKAGE_INSTALLATION, Boolean.toString(enablePackageInstallation));
		jrbButton.putClientProperty(RULES_TO_CHECK, rulesToCheck);
		
		// Parsed again for every button; a non-numeric value makes parseInt throw.
		int allowedSystemScope = Integer.parseInt(this.filteredVariables.getVariable("ALLOWED_SYSTEM_SCOPES"));
		
		if ((allowedScope & allowedSystemScope) > 0) {
			jrbButton.setEnabled(true);
		} else {
			jrbButton.setEnabled(false);
		}
		
		// The strict < keeps the earliest-created button when force scopes are equal; a force
		// scope outside the mask never qualifies.
		if (((forceSelectedScope & allowedSystemScope) > 0) && (forceSelectedScope < currentSelecetedScope)) {
			currentSelecetedRadio = jrbButton;
			currentSelecetedScope = forceSelectedScope;
		}
		
		jrbButton.addActionListener(this);
		jrbButton.addMouseListener(this);
		jrbButton.addItemListener(this);
					
		jrbButton.setName(id);
		jrbButton.setBorder(new EmptyBorder(new Insets(1,10,10,10)));
		// Listeners are attached before joining the group, so a later setSelected fires
		// itemStateChanged and updates the packs.
		groupServerSelection.add(jrbButton);
		return jrbButton;
		
	}
	
	/**
	 * Uses force scope 8, which can never be below the initial currentSelecetedScope of 8, so
	 * these buttons are never auto-selected.
	 */
	private JRadioButton createRadioButton(String label, String id, int allowedScope, int preselectedScope, boolean enablePackageInstallation, String... rulesToCheck){
		return createRadioButton(label, id, allowedScope, preselectedScope, enablePackageInstallation, 8, rulesToCheck);
	}
	
	/**
	 * Reassigns the pnlArea, txtArea and scrollTextArea fields on every call; changeDescription
	 * writes only to the latest ones.
	 */
	protected JPanel createTextArea(String msgId) {
		// Create info area
		pnlArea = new JPanel();
		pnlArea.setLayout(new GridBagLayout());
		pnlArea.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString(msgId)));
		txtArea = new JTextArea();

		txtArea.setName("txtArea");
		txtArea.setAlignmentX(Component.LEFT_ALIGNMENT);
		txtArea.setCaretPosition(0);
		txtArea.setEditable(false);
		txtArea.setOpaque(false);
		txtArea.setLineWrap(true);
		txtArea.setWrapStyleWord(true);
		txtArea.setFont(getControlTextFont());
		scrollTextArea = new JScrollPane(txtArea);
		scrollTextArea.setBorder(BorderFactory.createEmptyBorder());
		// Resets the view to the leftmost position.
		scrollTextArea.getHorizontalScrollBar().setValue(scrollTextArea.getHorizontalScrollBar().getMinimum());
		
		// adding to panel
		pnlArea.add(scrollTextArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));

		return pnlArea;
	}
	
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		valueChanged();
	}

	/**
	 * With no selection the id is the empty string; if no pack is found for it, the method returns
	 * without touching the Next button.
	 */
	private void valueChanged() {
		Pack selectedPack = PackHandler.getPack(getPackIdFromSelectedButton());
		
		// none selected nothing to do
		if (selectedPack == null) {
			return;
		}
		
		changeDescription(selectedPack.id);
		
		if (groupServerSelection.getSelection() == null) {
			parent.lockNextButton();
		} else {
			parent.unlockNextButton();
		}
	}

	/**
	 * Does nothing before initPanelGUI has built the description panel. Lookup order: the langpack
	 * key "<id>.description" (for example "CCTomcat.description"); if that is empty or echoes the
	 * key, the pack's own description; if no pack exists, the key itself.
	 */
	private void changeDescription(String packId){
		if (pnlDescriptionArea != null && packId != null && packId.length() > 0) {
			String key = packId + ".description";
			String description = idata.langpack.getString(key);
			if ("".equals(description) || key.equals(description)) {
				Pack packByID = PackHandler.getPack(packId);
				if (packByID != null) {
					description = packByID.description;
				} else {
					description = key;
				}
			}
			txtArea.setText(description);
			scrollTextArea.getHorizontalScrollBar().setValue(scrollTextArea.getHorizontalScrollBar().getMinimum());
		}
	}
	
	/**
	 * Unselects the pack unless it is preselected, then recurses into its dependencies by name and
	 * its parent by id; null ends the branch.
	 */
	private void removeCascading(Pack pack){
		if (pack == null)
			return;
		
		if (PackHandler.getSelectedPacks().contains(pack) && !pack.preselected) {
			PackHandler.unsetSelectedPack(pack);
			Debug.log("[REMOVES PACK] "+pack,this.getClass());
		}
		
		List<String> dependentPackNames = pack.getDependencies(); 
		if(dependentPackNames!=null && dependentPackNames.size()>0){
			for (String depPack : dependentPackNames) {
				Pack dependentPack = PackHandler.getPackByName(depPack);
				removeCascading(dependentPack);
				Debug.log("[REMOVES PACK DEPEND] "+dependentPack,this.getClass());
			}
		}
		
		if (pack.parent != null) {
			removeCascading(PackHandler.getPack(pack.parent));
		}
	}

	/**
	 * Mirror of removeCascading: selects the pack only if not yet selected, so no duplicates are
	 * added, then does the same for its dependencies and its parent.
	 */
	private void addCascading(Pack pack){
		if (pack == null)
			return;
		if (!PackHandler.getSelectedPacks().contains(pack)) {
			PackHandler.setSelectedPack(pack);
			Debug.log("[ADD PACK] "+pack,this.getClass());
		}
		List<String> dependentPackNames = pack.getDependencies(); 
		if(dependentPackNames!=null && dependentPackNames.size()>0){
			for (String depPack : dependentPackNames) {
				Pack dependentPack = PackHandler.getPackByName(depPack);
				addCascading(dependentPack);
				Debug.log("[ADD PACK DEPEND] "+dependentPack,this.getClass());
			}
		}
		if (pack.parent != null) {
			addCascading(PackHandler.getPack(pack.parent));
		}
	}

	/**
	 * Never returns null: the empty string stands for no selection or an unnamed button.
	 */
	private String getPackIdFromSelectedButton() {
		AbstractButton abstactButtonFromSelectedButton = getAbstactButtonFromSelectedButton();
		if (abstactButtonFromSelectedButton != null) {
			String name = abstactButtonFromSelectedButton.getName();
			if (name != null) {
				return name;
			}
		}
		return "";
	}

	/**
	 * ButtonGroup exposes only the selected model, so each button's model is compared with it to
	 * find the button.
	 */
	private AbstractButton getAbstactButtonFromSelectedButton() {
		ButtonModel selectedButton = groupServerSelection.getSelection();
		Enumeration<AbstractButton> allButtons = groupServerSelection.getElements();
		
		if(selectedButton!=null && allButtons!=null){
			while (allButtons.hasMoreElements()) {
				AbstractButton abstractButton = allButtons.nextElement();
				if(abstractButton!=null && abstractButton.getModel()!=null && abstractButton.getModel().equals(selectedButton)){
					return abstractButton;
				}
			}
		}
		return null;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {}

	/**
	 * Hover previews the description of the button under the mouse; mouseExited restores the one
	 * for the selected button.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		Object source = e.getSource();
		if(source instanceof JRadioButton){
			 JRadioButton btn = (JRadioButton) source;
			 changeDescription(btn.getName());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		changeDescription(getPackIdFromSelectedButton());
	}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	/**
	 * Adding pnlButtonArea to a new container takes it out of its current Swing parent, so the
	 * text UI reuses the same buttons and listeners.
	 */
	@Override
	public Group getTextUiGroup()
	{
		JPanel textPanel = new JPanel();
		textPanel.add(pnlButtonArea);
		return new PanelGroup(textPanel);
	}
	
	
	/**
	 * A change of choice fires DESELECTED for the old button and SELECTED for the new one, so the
	 * old packs are removed and the new ones added.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		JRadioButton item = (JRadioButton) e.getSource();
        int stateChange = e.getStateChange();
        changeSelectedPacks(item, stateChange);
    }

	/**
	 * The button's name is the pack id; state changes other than SELECTED and DESELECTED are
	 * ignored.
	 */
	private void changeSelectedPacks(AbstractButton item, int stateChange) {
		if(stateChange == ItemEvent.DESELECTED){
        	removeCascading(PackHandler.getPack(item.getName()));
        } else if(stateChange == ItemEvent.SELECTED){
        	addCascading(PackHandler.getPack(item.getName()));
        }
	}
}
