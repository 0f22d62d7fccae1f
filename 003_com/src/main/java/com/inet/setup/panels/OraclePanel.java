/*
 * Installer panel for an Oracle target: it collects context name, port, install folder and an
 * Oracle user name and password. panelActivate loads the variables, then tells both the path and
 * the login widgets whether the installation is remote. isValidated checks context, path, port and
 * login. When the path field is visible, the folder must hold admin.jar and be writable. On
 * success panelFinish stores context and port; path, user and password are stored only for a
 * non-remote installation.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.OracleLoginPanel;
import com.inet.setup.panels.widget.PathPanel;
import com.inet.setup.panels.widget.PortPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OraclePanel extends AbstractPanel {

  private JPanel localPanel;
  private ContextPanel pnlContext;
  private PathPanel pnlPath;
  private OracleLoginPanel pnlLogin;
  private FilteredVariables filteredVariables;
  private PortPanel pnlPort;
  /**
   * Red warning text below the form, taken from the language pack.
   */
  private JLabel lblOracleInfo;

  public OraclePanel(InstallerFrame parent, InstallData idata) {
    super(parent, idata, parent.langpack.getString("OraclePanel.heading"), null, null,
            "com/inet/setup/images/Database48.png");
  }

  @Override
  public Map<String, String> getRequiredVariables() {
    Map<String, String> requiredVariables = new HashMap<String, String>();
    requiredVariables.put("SERVLET_CONTEXT_NAME", "");
    // A default path (<install path>/oracle) is given only when SERVLET_REMOTE_INSTALL is "true",
    // ignoring case; otherwise the default is empty.
    requiredVariables.put("SERVLET_INSTALL_PATH", "true".equalsIgnoreCase(idata.getVariable ( "SERVLET_REMOTE_INSTALL" )) ? idata.getInstallPath ()
                                                                                                      + File.separatorChar + "oracle" : "");
    requiredVariables.put("SERVLET_REMOTE_INSTALL", "");
    requiredVariables.put("ORACLE_SERVLET", "");
    requiredVariables.put("ORACLE_USER", "");
    requiredVariables.put("ORACLE_PASSWORD", "");
    requiredVariables.put("PORT", "");
    return requiredVariables;
  }

  @Override
  public void panelActivate() {
    idata.getStatHandler().notifyPanelActivation(this);
    // Must come before the inherited activation, because initPanelGUI builds every widget,
    // including the login fields, from filteredVariables.
    filteredVariables = readFilteredVariables(getRequiredVariables());

    super.panelActivate();
    pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
    // Both widgets are told about remote installation, since both the path and the credentials
    // depend on it.
    pnlLogin.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
  }

  public void panelFinish() {
    filteredVariables.setVariable("SERVLET_CONTEXT_NAME", pnlContext.getContext());
    filteredVariables.setVariable("PORT", pnlPort.getPort());
    // For a remote installation only context and port are written. Path, user and password keep
    // their earlier values, and the summary still shows the stored path.
    if(!"true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"))){
      filteredVariables.setVariable("SERVLET_INSTALL_PATH", pnlPath.getPath());
      filteredVariables.setVariable("ORACLE_USER", pnlLogin.getUserName());
      filteredVariables.setVariable("ORACLE_PASSWORD", pnlLogin.getPassword());
    }


    // Four summary entries, each with a different number from 0 to 3. The credentials get no
    // summary entry.
    putToSummary(parent.langpack.getString("OraclePanel.installPath"),
                 filteredVariables.getVariable("SERVLET_INSTALL_PATH"), 3);
    putToSummary(parent.langpack.getString("ServletPanel.servletContext"),
                 filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), 0);
    putToSummary(parent.langpack.getString("ServletPanel.servletVersion"),
                 filteredVariables.getVariable("ORACLE_SERVLET"), 1);
    putToSummary(parent.langpack.getString("OraclePanel.port"),
                 filteredVariables.getVariable("PORT"), 2);
    
  }

  /**
   * validates CC context,password,user  path and web ports.
   */
  @Override
  public boolean isValidated() {
    // A non-null result is the component to focus. Checks run in the order context, path, port,
    // login, and the first failure ends validation.
    JComponent  reselecet = null;
    reselecet = pnlContext.isValidated();
    if (pnlContext != null && reselecet != null) {
        reselecet.requestFocus();
        return false;
    }

    if (pnlPath != null && !pnlPath.isVisible()) {
        // Hidden path field: the default <install path>/oracle is set and the disk checks below
        // are skipped.
        pnlPath.setPath(idata.getInstallPath() + File.separatorChar + "oracle");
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

    reselecet = pnlLogin.isValidated();
    if (pnlLogin != null && reselecet != null) {
        reselecet.requestFocus();
        return false;
    }

    boolean ok = true;
    if(pnlPath.isVisible()){
        String install = pnlPath.getPath() ;
        // The path is made absolute before the checks, so a relative entry resolves against the
        // working directory.
        File path = new File(install ).getAbsoluteFile();

        install = path.toString();
        // The folder counts as an Oracle folder only if it holds admin.jar. A missing folder, a
        // plain file, or a folder without admin.jar all make ok false.
        File checkPath = new File(install + File.separator + "admin.jar");
        if (path.exists() && !path.isDirectory()) {
            emitError(null, parent.langpack.getString("TargetPanel.nodir"));
            ok = false;
        } else if (path.exists() && checkPath.exists()) {
            // ok
        } else {
            emitError(null, parent.langpack.getString("OraclePanel.NoOraclePath"));
            ok = false;
        }
        // The write test runs whether or not the checks above passed, directly in the entered
        // folder. A missing folder can therefore show two error messages in a row.
        try {
            //check if test file can be created on server
            File tmp_file = File.createTempFile("ccsetup", null, new File( install ));
            tmp_file.deleteOnExit();
        } catch (Exception e) {
            String errorMsg = parent.langpack.getString("installer.no_write_permissions1");
            // The {0} placeholder receives the absolute folder path.
            errorMsg = errorMsg.replace("{0}",install);
            emitError(null,errorMsg );
            ok = false;
        }
    }

    // Any failed disk check stops here, before panelFinish, so no variable changes.
    if(!ok)
        return false;

    panelFinish();

    return super.isValidated();
  }

  public JPanel initPanelGUI() {
    // One column of rows: context, port, path and login fill rows 0 to 3.
    localPanel = new JPanel();
    localPanel.setLayout(new GridBagLayout());
    // context field
    pnlContext = new ContextPanel(parent, filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), this);
    pnlContext.setName("pnlContext");
    localPanel.add(pnlContext, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));

    // port panel
    pnlPort = new PortPanel(parent, "8888", this);
    pnlPort.setName("pnlPort");
    localPanel.add(pnlPort, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

    // Path panel
    pnlPath = new PathPanel(parent, filteredVariables.getVariable("SERVLET_INSTALL_PATH"), this);
    pnlPath.setName("pnlPath");
    localPanel.add(pnlPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

    // login panel
    pnlLogin = new OracleLoginPanel(parent, filteredVariables.getVariable("ORACLE_USER"), filteredVariables.getVariable("ORACLE_PASSWORD"), this);
    pnlLogin.setName("pnlLogin");
    localPanel.add(pnlLogin, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

    // empty space bellow components
    localPanel.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));

    // Warning
    lblOracleInfo = new JLabel(parent.langpack.getString("OraclePanel.running"));
    lblOracleInfo.setForeground(Color.red);
    localPanel.add(lblOracleInfo, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_MIDDLE, 0, 0));

    // Aligns widths across the context, path, login and port widgets.
    recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(), pnlLogin.getComponentsForWidthCalculation(), pnlPort.getComponentsForWidthCalculation());
    return localPanel;
  }
}
