/*
 * Collects the servlet context name, port, install path and servlet version for a servlet
 * deployment, as an installer panel. panelActivate loads the five variables named in
 * getRequiredVariables into filteredVariables, which initPanelGUI then uses to prefill the
 * sub-panels. isValidated checks the context, path and port sub-panels in that order, stops at the
 * first one that reports a component and focuses that component. When all three pass, it calls
 * panelFinish, which copies the field values back into filteredVariables and adds four summary
 * entries.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.PathPanel;
import com.inet.setup.panels.widget.PortPanel;
import com.inet.setup.panels.widget.ServletVersionPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class WebspherePanel extends AbstractPanel {

    private JPanel localPanel;
	private PathPanel pnlPath;
	private ServletVersionPanel pnlServletVersion;
	private ContextPanel pnlContext;
	private FilteredVariables filteredVariables;
	private PortPanel pnlPort;

    public WebspherePanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata, parent.langpack.getString("WebspherePanel.heading"), null, null, "com/inet/setup/images/Database48.png");
    }

	@Override
	public Map<String, String> getRequiredVariables() {
		Map<String, String> requiredVariables = new HashMap<String, String>();
		requiredVariables.put("SERVLET_CONTEXT_NAME", "");
		// Only the install path has a non-empty default: an install path of C:\Apps becomes
		// C:\Apps\websphere on Windows.
		requiredVariables.put("SERVLET_INSTALL_PATH", idata.getInstallPath() + File.separatorChar+"websphere");
		requiredVariables.put("SERVLET_REMOTE_INSTALL", "");
		requiredVariables.put("WEBSPHERE_SERVLET", "");
		requiredVariables.put("PORT", "");
		return requiredVariables;
	}
	
	@Override
	public void panelActivate() {
    	idata.getStatHandler().notifyPanelActivation(this);
		// Loaded first because initPanelGUI reads these variables to prefill its sub-panels.
		filteredVariables = super.readFilteredVariables(getRequiredVariables());
		super.panelActivate();
		pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
	}

	public void panelFinish() {
		filteredVariables.setVariable("SERVLET_CONTEXT_NAME", pnlContext.getContext());
		filteredVariables.setVariable("PORT", pnlPort.getPort());
		// For a remote install ("true" in any case) the path field is not copied, so
		// SERVLET_INSTALL_PATH keeps the value read on activation.
		if (! "true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"))) {
			filteredVariables.setVariable("SERVLET_INSTALL_PATH", pnlPath.getPath());
		}
		filteredVariables.setVariable("WEBSPHERE_SERVLET", pnlServletVersion.getServletVersion());
		putToSummary(parent.langpack.getString("WebspherePanel.installPath"), filteredVariables.getVariable("SERVLET_INSTALL_PATH"), 3);
		putToSummary(parent.langpack.getString("ServletPanel.servletContext"), filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), 0);
		putToSummary(parent.langpack.getString("ServletPanel.servletVersion"), filteredVariables.getVariable("WEBSPHERE_SERVLET"), 1);
		putToSummary(parent.langpack.getString("WebspherePanel.port"), filteredVariables.getVariable("PORT"), 2);
	}
	
	@Override
	public boolean isValidated() {
		// Each sub-panel's isValidated returns the component that needs correcting, or null when
		// its input is acceptable.
		JComponent reselecet = null;
		reselecet = pnlContext.isValidated();
		if (pnlContext != null && reselecet != null) {
			reselecet.requestFocus();
			return false;
		}
		// A hidden path panel is not checked; its value is reset to the default websphere
		// subfolder of the install path instead, which panelFinish then copies unless the install
		// is remote.
		if (pnlPath != null && !pnlPath.isVisible()) {
			pnlPath.setPath(idata.getInstallPath() + File.separatorChar+"websphere");
		} else {
			reselecet = pnlPath.isValidated();
			if (pnlPath != null && reselecet != null) {
				reselecet.requestFocus();
				return false;
			}
		}
		reselecet = pnlPort.isValidated();
        if (pnlPort != null && reselecet != null) {
			reselecet.requestFocus();
			return false;
		}
		// Values are written to the variables and the summary only after all three checks pass.
		panelFinish();
		return super.isValidated();
	}
	

	@Override
	public JPanel initPanelGUI() {
		localPanel = new JPanel();
        localPanel.setLayout(new GridBagLayout());
        pnlContext = new ContextPanel(parent, filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), this);
        pnlContext.setName("pnlContext");
        localPanel.add(pnlContext, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));
       
        // The port field always starts at 9080 and is not prefilled from the PORT variable, unlike
        // the other sub-panels.
        pnlPort = new PortPanel(parent, "9080", this);
        pnlPort.setName("pnlPort");
        localPanel.add(pnlPort, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        
        pnlPath = new PathPanel(parent, filteredVariables.getVariable("SERVLET_INSTALL_PATH"), this);
        pnlPath.setName("pnlPath");
        localPanel.add(pnlPath, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        
        pnlServletVersion = new ServletVersionPanel(parent, filteredVariables.getVariable("WEBSPHERE_SERVLET"));
        pnlServletVersion.setName("pnlServletVersion");
        localPanel.add(pnlServletVersion, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

       
        // This empty filler in the last row takes all extra height (weighty 1), so the four
        // sub-panels stay packed at the top.
        localPanel.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));
        // Only the context, path and port sub-panels are passed for width calculation; the servlet
        // version panel is left out.
        recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(), pnlPort.getComponentsForWidthCalculation());
		return localPanel;
	}

}
