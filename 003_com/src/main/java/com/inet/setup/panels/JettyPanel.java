/*
 * Installer panel for a Jetty deployment: it asks for context name, port and Jetty folder and
 * stores them as installer variables. panelActivate loads the variables, runs the inherited
 * activation, and tells the path widget whether this is a remote installation. isValidated checks
 * context and port, then either takes the default path (when the field is hidden) or normalizes
 * and checks the entered folder. Both branches end in panelFinish. That method saves the
 * normalized installPath, so installPath must be set before it runs.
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

public class JettyPanel extends AbstractPanel {

  private ContextPanel pnlContext;
  private PathPanel pnlPath;
  /**
   * Points at the webapps subfolder once validation has run; the write test and its error message
   * use it.
   */
  private File checkPath;
  private FilteredVariables filteredVariables;  
  private PortPanel pnlPort;
  /**
   * Normalized Jetty folder; panelFinish stores its absolute path instead of the raw field text.
   */
  private File installPath;

  public JettyPanel(InstallerFrame parent, InstallData idata) {
    super(parent, idata, parent.langpack.getString("JettyPanel.heading"), null, null,
            "com/inet/setup/images/Components48.png");
  }

  @Override
  public Map<String, String> getRequiredVariables() {
    Map<String, String> requiredVariables = new HashMap<String, String>();
    requiredVariables.put("SERVLET_CONTEXT_NAME", "");
    // A default path (<install path>/jetty) is given only when SERVLET_REMOTE_INSTALL equals
    // "true", ignoring case; otherwise the default is empty.
    requiredVariables.put("SERVLET_INSTALL_PATH", 
                             Boolean.toString(true).equalsIgnoreCase(idata.getVariable("SERVLET_REMOTE_INSTALL"))
                             ? idata.getInstallPath() + File.separatorChar + "jetty"
                             : "");
    
    requiredVariables.put("SERVLET_REMOTE_INSTALL", "");
    requiredVariables.put("JETTY_SERVLET", "");
    // JETTY_SERVLET is only read for the summary; this panel has no widget that sets it.
    requiredVariables.put("PORT", "");
    return requiredVariables;
  }

  public void panelActivate() {
    idata.getStatHandler().notifyPanelActivation(this);
    // Must run before the inherited activation, because initPanelGUI reads filteredVariables for
    // the widgets' starting values.
    filteredVariables = readFilteredVariables(getRequiredVariables());
    
    super.panelActivate();
    // Both fields start from the stored path text; isValidated overwrites them before panelFinish
    // uses installPath.
    installPath = new File(filteredVariables.getVariable("SERVLET_INSTALL_PATH"));
    checkPath = new File(filteredVariables.getVariable("SERVLET_INSTALL_PATH"));
    pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
  }

  public void panelFinish() {
    filteredVariables.setVariable("SERVLET_CONTEXT_NAME", pnlContext.getContext());
    // Uses installPath rather than pnlPath, so the stored value is the normalized folder, without
    // a trailing webapps.
    filteredVariables.setVariable("SERVLET_INSTALL_PATH", installPath.getAbsolutePath());
    
    filteredVariables.setVariable("PORT", pnlPort.getPort());
    // Four summary entries, each with a different number from 0 to 3.
    putToSummary(parent.langpack.getString("JettyPanel.installPath"),
                 filteredVariables.getVariable("SERVLET_INSTALL_PATH"), 3);
    putToSummary(parent.langpack.getString("ServletPanel.servletContext"),
                 filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), 0);
    putToSummary(parent.langpack.getString("ServletPanel.servletVersion"),
                 filteredVariables.getVariable("JETTY_SERVLET"), 1);
    putToSummary(parent.langpack.getString("JettyPanel.port"),
                 filteredVariables.getVariable("PORT"), 2);
  }

  public boolean isValidated() {

    // Same protocol as the other panels: a non-null result is the component to focus. Checks run
    // in the order context, port, path.
    JComponent reselecet = null;
    reselecet = pnlContext.isValidated();
    if (pnlContext != null && reselecet != null) {
      reselecet.requestFocus();
      return false;
    }

    reselecet = pnlPort.isValidated();
    if (pnlPort != null && reselecet != null) {
      reselecet.requestFocus();
      return false;
    }

    // When the path field is hidden, the default path is stored and summarized without the
    // folder checks below.
    if (pnlPath != null && !pnlPath.isVisible()) {
      // Hidden field: the default folder is saved right away, with no existence or write check.
      pnlPath.setPath(idata.getInstallPath() + File.separatorChar + "jetty");
      installPath = new File(pnlPath.getPath());
      panelFinish();
      return super.isValidated();
    } else {
      reselecet = pnlPath.isValidated();
      if (pnlPath != null && reselecet != null) {
        reselecet.requestFocus();
        return false;
      }
    }

    installPath = new File(pnlPath.getPath());
    boolean ok = true;

    String absoluteInstallPath = installPath.getAbsolutePath();

    // strip a trailing separator and a trailing webapps folder
    if (absoluteInstallPath.endsWith(File.separator)) {
      absoluteInstallPath = absoluteInstallPath.substring(0, absoluteInstallPath.length()
                                                                    - 1);
    }
    if (absoluteInstallPath.endsWith("webapps")) {
      absoluteInstallPath = absoluteInstallPath.substring(0, absoluteInstallPath.length()
                                                                    - "webapps".length());
    }
    installPath = new File( absoluteInstallPath);
    checkPath   = new File(installPath.getAbsolutePath() + File.separatorChar + "webapps");
    
    // The folder must exist, be a directory and contain webapps; every other case is reported as
    // an error.
    if (installPath.exists() && !installPath.isDirectory()) {
      emitError(null, parent.langpack.getString("TargetPanel.nodir"));
      ok = false;
    } else if (installPath.exists() && checkPath.exists()) {
      // An existing deployment is detected by a <context>.war file inside webapps.
      File ccContext = new File(
                                       absoluteInstallPath + File.separatorChar + "webapps" + File.separatorChar + pnlContext.getContext() + ".war");
      if (ccContext.exists()) {
        // Only an answer of 47 lets validation continue over the existing archive.
        ok = askQuestion(parent.langpack.getString("installer.Message"),
                         parent.langpack.getString("JettyPanel.contextExists"), 0) == 47;        
      }
    } else {
      emitError(null, parent.langpack.getString("JettyPanel.noJettyPath"));
      ok = false;
    }

    if (ok) {
      try {
        // Writability test: creating a temporary file in webapps throws when that folder cannot be
        // written.
        File tempFile = File.createTempFile("ccsetup", null, checkPath);
        tempFile.deleteOnExit();
      } catch (Exception e) {
        String errorMsg = parent.langpack.getString("installer.no_write_permissions1");
        // The {0} placeholder receives the webapps path.
        errorMsg = errorMsg.replace("{0}", checkPath.getAbsolutePath());
        emitError(null, errorMsg);
        ok = false;
      }
    }
    if (!ok) {
      return false;
    }

    panelFinish();
    
    return super.isValidated();
  }

  public JPanel initPanelGUI() {
    // One column of rows: context in row 0, port in row 1, path in row 2.
    JPanel localPanel = new JPanel();
    localPanel.setLayout(new GridBagLayout());
    // context field       
    pnlContext = new ContextPanel(parent, filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), this);
    pnlContext.setName("pnlContext");
    localPanel.add(pnlContext, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));

    // port field
    pnlPort = new PortPanel(parent, "8080", this);
    pnlPort.setName("pnlPort");
    localPanel.add(pnlPort, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

    // Path panel
    pnlPath = new PathPanel(parent, filteredVariables.getVariable("SERVLET_INSTALL_PATH"), this);
    pnlPath.setName("pnlPath");
    localPanel.add(pnlPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

    // empty row for extending
    localPanel.add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));
    recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(),
                            pnlPath.getComponentsForWidthCalculation(),
                            pnlPort.getComponentsForWidthCalculation());
    return localPanel;
  }
}
