/*
 * Collects the servlet context name, Tomcat port and Tomcat root folder for deploying into Apache
 * Tomcat, and writes them back to installer variables. panelActivate loads the filtered variables,
 * and initPanelGUI builds its widgets from them, so initPanelGUI depends on panelActivate having
 * set filteredVariables first. isValidated checks the widgets, reduces the entered folder to the
 * Tomcat root, requires a writable webapps folder and then calls panelFinish to store the values
 * and add summary entries.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.PathPanel;
import com.inet.setup.panels.widget.PortPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ApacheTomcatPanel extends AbstractPanel {

	private final static long serialVersionUID = 1L;

	private ContextPanel pnlContext;

	private PathPanel pnlPath;

	/**
	 * The webapps folder that isValidated checks and writes a test file into; panelActivate sets
	 * it from SERVLET_INSTALL_PATH, and isValidated replaces it with the normalized root plus
	 * webapps.
	 */
	private File checkPath;

	private FilteredVariables filteredVariables;

	private PortPanel pnlPort;

	public ApacheTomcatPanel(InstallerFrame parent, InstallData idata) {
		super(parent, idata, parent.langpack.getString("ApacheTomcatPanel.heading"), null, null, "com/inet/setup/images/Components48.png"); //$NON-NLS-1$

	}

	@Override
	public Map<String, String> getRequiredVariables() {
		HashMap<String, String> requiredVariables = new HashMap<String, String>();
		requiredVariables.put("SERVLET_CONTEXT_NAME", ""); //$NON-NLS-1$
		// A default path is filled in only for a remote install: when SERVLET_REMOTE_INSTALL is
		// "true" in any letter case it is the install path plus tomcat, otherwise it is empty. The
		// flag is read straight from idata, not through the filtered variables.
		requiredVariables.put("SERVLET_INSTALL_PATH", "true".equalsIgnoreCase(idata.getVariable("SERVLET_REMOTE_INSTALL")) ? idata.getInstallPath() //$NON-NLS-1$
				+ File.separatorChar + "tomcat" : ""); //$NON-NLS-1$ 
		requiredVariables.put("TOMCAT_SERVLET", ""); //$NON-NLS-1$ 
		requiredVariables.put("SERVLET_REMOTE_INSTALL", ""); //$NON-NLS-1$ 
		requiredVariables.put("PORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return requiredVariables;
	}

	@Override
	public void panelActivate() {
		this.idata.getStatHandler().notifyPanelActivation(this);
		// The variables are read before super.panelActivate() so that filteredVariables is already
		// set when anything reads it.
		filteredVariables = readFilteredVariables(getRequiredVariables());
		super.panelActivate();
		checkPath = new File(filteredVariables.getVariable("SERVLET_INSTALL_PATH")); //$NON-NLS-1$
		pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL")); //$NON-NLS-1$
	}

	public void panelFinish() {
		// isValidated calls this only after all of its checks pass.
		filteredVariables.setVariable("SERVLET_CONTEXT_NAME", pnlContext.getContext()); //$NON-NLS-1$
		filteredVariables.setVariable("SERVLET_INSTALL_PATH", pnlPath.getPath()); //$NON-NLS-1$
		filteredVariables.setVariable("PORT", pnlPort.getPort()); //$NON-NLS-1$

		// write the information to the summary handler
		this.putToSummary(parent.langpack.getString("ApacheTomcatPanel.installPath"), //$NON-NLS-1$
				filteredVariables.getVariable("SERVLET_INSTALL_PATH"), 3); //$NON-NLS-1$
		this.putToSummary(parent.langpack.getString("ServletPanel.servletContext"), //$NON-NLS-1$
				filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), 0); //$NON-NLS-1$
		this.putToSummary(parent.langpack.getString("ApacheTomcatPanel.port"), filteredVariables.getVariable("PORT"), 1); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean isValidated() {
		// A subpanel's isValidated returns the component to focus when its input is bad, or null
		// when it is valid; the first bad subpanel stops validation.
		JComponent reselecet = null;
		reselecet = this.pnlContext.isValidated();
		if (pnlContext != null && reselecet != null) {
			reselecet.requestFocus();
			return false;
		}
		// if the card is not visible and therefore the editor is not created we
		// set the default path
		if (pnlPath != null && !pnlPath.isVisible()) {
			// With the path editor hidden, the tomcat folder under the install path is used and
			// only the port is checked; the folder, webapps and write checks below are skipped.
			this.pnlPath.setPath(idata.getInstallPath() + File.separatorChar + "tomcat"); //$NON-NLS-1$
			reselecet = pnlPort.isValidated();
			if (pnlPort != null && reselecet != null) {
				reselecet.requestFocus();
				return false;
			}
			this.panelFinish();
			return super.isValidated();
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

		boolean ok = true;
		// The entry is reduced to the Tomcat root: made absolute, one trailing separator dropped,
		// then a trailing webapps dropped. For example /opt/tomcat/webapps becomes /opt/tomcat/
		// with the separator kept, and checkPath then names /opt/tomcat/webapps.
		String installPath = pnlPath.getPath();
		File rootPath = new File(installPath).getAbsoluteFile();
		installPath = rootPath.toString();
		if (installPath.endsWith(File.separator))
			installPath = installPath.substring(0, installPath.length() - 1);
		if (installPath.endsWith("webapps")) //$NON-NLS-1$
			installPath = installPath.substring(0, installPath.length() - "webapps".length()); //$NON-NLS-1$
		pnlPath.setPath(installPath);
		checkPath = new File(installPath + File.separatorChar + "webapps"); //$NON-NLS-1$
		// An existing plain file is rejected, an existing root that has a webapps folder is
		// accepted, and anything else is reported as not a Tomcat path.
		if (rootPath.exists() && !rootPath.isDirectory()) {
			emitError(null, parent.langpack.getString("TargetPanel.nodir")); //$NON-NLS-1$
			ok = false;
		} else if (rootPath.exists() && checkPath.exists()) {
			// check if we have the context already in the webapps
			if (new File(installPath + File.separatorChar + "webapps" + File.separatorChar + this.pnlContext.getContext()).exists()) { //$NON-NLS-1$
				// A folder with the context name already under webapps needs confirmation; the
				// check passes only when askQuestion returns 47.
				ok = askQuestion(parent.langpack.getString("installer.Message"), parent.langpack.getString("ApacheTomcatPanel.contextExists"), //$NON-NLS-1$ //$NON-NLS-2$
						0) == 47;
			}
		} else {
			emitError(null, parent.langpack.getString("ApacheTomcatPanel.noTomcatPath")); //$NON-NLS-1$
			ok = false;
		}
		if (ok) {
			// is there write access?
			try {
				// Write access is tested by creating a temporary file in webapps, which is deleted
				// when the JVM exits; any failure gives an error with the folder put in place of
				// {0}.
				File tempFile = File.createTempFile("ccsetup", null, checkPath); //$NON-NLS-1$
				tempFile.deleteOnExit();
			} catch (Exception e) {
				String errorMsg = parent.langpack.getString("installer.no_write_permissions1"); //$NON-NLS-1$
				errorMsg = errorMsg.replace("{0}", checkPath.getAbsolutePath()); //$NON-NLS-1$
				emitError(null, errorMsg);
				ok = false;
			}
		}
		if (!ok)
			return ok;
		this.panelFinish();
		return super.isValidated();
	}

	@Override
	public JPanel initPanelGUI() {
		// The context, port and path subpanels sit in rows 0 to 2; the empty panel in row 3 has
		// vertical weight 1.0 and takes the spare height. The port starts at 8080, and the context
		// and path start from the filtered variables.
		JPanel localPanel = new JPanel();
		localPanel.setLayout(new GridBagLayout());
		this.pnlContext = new ContextPanel(parent, filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), this);
		this.pnlContext.setName("pnlContext");
		localPanel.add(this.pnlContext, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));
		this.pnlPort = new PortPanel(parent, "8080", this); //$NON-NLS-1$
		this.pnlPort.setName("pnlPort");
		localPanel.add(this.pnlPort, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
		this.pnlPath = new PathPanel(parent, filteredVariables.getVariable("SERVLET_INSTALL_PATH"), this);
		this.pnlPath.setName("pnlPath");
		localPanel.add(this.pnlPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
		localPanel.add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));
		this.recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(), pnlPort.getComponentsForWidthCalculation());

		return localPanel;
	}

}
