/*
 * Installer panel that collects the JBoss deployment settings (context name, server name, port,
 * install path and servlet version) and keeps them as installer variables. panelActivate loads
 * those variables with the defaults from getRequiredVariables and then runs the inherited
 * activation. initPanelGUI builds every widget from the same variables, so they must be loaded
 * first. isValidated checks the widgets one by one, then checks the JBoss folder on disk. Only
 * when every check passes does it call panelFinish, which writes the widget values back and adds
 * the summary lines.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.JBossServerPanel;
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

public class JBossPanel extends AbstractPanel {

    private JPanel localPanel;

    private PathPanel pnlPath;

    private ServletVersionPanel pnlServletVersion;

    private JBossServerPanel pnlServer;

    private ContextPanel pnlContext;

    /**
     * Variable view read on activation; widget start values come from it and panelFinish writes
     * results back through it.
     */
    private FilteredVariables filteredVariables;

    private PortPanel pnlPort;

    /**
     * Set from the stored install path on activation, then replaced in isValidated by the
     * normalized path plus its server subfolder, where the write test creates its temporary file.
     */
    private File checkPath;

    public JBossPanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata, parent.langpack.getString("JBossPanel.heading"), null, null,
                "com/inet/setup/images/Database48.png");
    }

    @Override
    public Map<String, String> getRequiredVariables() {
        // Keys are the variables this panel reads and writes; values are the defaults handed to
        // readFilteredVariables.
        Map<String, String> requiredVariables = new HashMap<String, String>();
        requiredVariables.put("SERVLET_CONTEXT_NAME", "");
        // The default path is the installer's path plus a jboss folder; for example "/opt/app"
        // gives "/opt/app/jboss" on a Unix system.
        requiredVariables.put("SERVLET_INSTALL_PATH", idata.getInstallPath() + File.separatorChar + "jboss");
        requiredVariables.put("SERVLET_REMOTE_INSTALL", "");
        requiredVariables.put("JBOSS_SERVLET", "");
        requiredVariables.put("JBOSS_SERVER_NAME", "default");
        requiredVariables.put("PORT", "");       
        return requiredVariables;
    }

    @Override
    public void panelActivate() {
        idata.getStatHandler().notifyPanelActivation(this);
        // Loaded before the inherited activation so that filteredVariables is ready; initPanelGUI
        // reads it for every widget's starting value.
        filteredVariables = readFilteredVariables(getRequiredVariables());

        super.panelActivate();
        checkPath = new File(filteredVariables.getVariable("SERVLET_INSTALL_PATH"));
        // pnlPath is assigned only in initPanelGUI, so this call relies on the GUI having been
        // built during the inherited activation. The raw variable text is passed through.
        pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
    }

    /**
     * Copies each widget's current value into the variables, then adds five summary entries with
     * language-pack labels. Each entry passes a different number from 0 to 4. isValidated calls
     * this only after all of its checks pass.
     */
    public void panelFinish() {
        filteredVariables.setVariable("SERVLET_CONTEXT_NAME", pnlContext.getContext());
        filteredVariables.setVariable("JBOSS_SERVER_NAME", pnlServer.getServerName());
        filteredVariables.setVariable("JBOSS_SERVLET", pnlServletVersion.getServletVersion());
        filteredVariables.setVariable("SERVLET_INSTALL_PATH", pnlPath.getPath());
        filteredVariables.setVariable("PORT", pnlPort.getPort());        

        //get context for summary
        String strContext = filteredVariables.getVariable("SERVLET_CONTEXT_NAME");
        putToSummary(parent.langpack.getString("JBossPanel.installPath"),
                filteredVariables.getVariable("SERVLET_INSTALL_PATH"), 4);
        putToSummary(parent.langpack.getString("ServletPanel.servletContext"),
                strContext, 0);
        putToSummary(parent.langpack.getString("ServletPanel.servletVersion"),
                filteredVariables.getVariable("JBOSS_SERVLET"), 2);
        putToSummary(parent.langpack.getString("JBossPanel.server"),
                filteredVariables.getVariable("JBOSS_SERVER_NAME"), 1);
        putToSummary(parent.langpack.getString("JBossPanel.port"),
                filteredVariables.getVariable("PORT"), 3);
    }

    /**
     * validates CC contexts, path and web ports.
     */
    @Override
    public boolean isValidated() {
        // A widget's isValidated returns the component that should get focus, or null when its
        // input is valid. The first failure takes focus and stops validation. The order is
        // context, path, then port.
        JComponent reselecet = null;
        reselecet = pnlContext.isValidated();
        if (pnlContext != null && reselecet != null) {
            reselecet.requestFocus();
            return false;
        }

        // A hidden path field is reset to the default <install path>/jboss and skips its own
        // check. The disk checks below also run only for a visible field.
        if (pnlPath != null && !pnlPath.isVisible()) {
            pnlPath.setPath(idata.getInstallPath() + File.separatorChar + "jboss");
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
        // path checking
        if(pnlPath.isVisible()) {
            // A visible path must already contain a server subfolder. This runs on the untrimmed
            // text before the emptiness test, and both report the same message.
            File check = new File(pnlPath.getPath() + File.separatorChar + "server");
            if(!check.exists()) {
                emitError(null, parent.langpack.getString("JBossPanel.noJBossPath"));
                return false;
            }
            String installPath = pnlPath.getPath().trim();
            boolean ok = true;
            //Checks the empty field
            if (installPath.length() == 0) {
                emitError(null, parent.langpack.getString("JBossPanel.noJBossPath"));
                return false;
            }
            installPath = installPath.trim();
            // Normalizes the entered path. For example, "/opt/jboss/server/" loses the trailing
            // separator, then the trailing "server", leaving "/opt/jboss/". File then turns that
            // into the absolute "/opt/jboss", and checkPath becomes "/opt/jboss/server".
            if (installPath.endsWith(String.valueOf(File.separatorChar))) {
                installPath = installPath.substring(0, installPath.length() - String.valueOf(File.separatorChar).length());
            }
            // The match is on the text only. Any path ending in those letters is cut, so
            // "/opt/myserver" becomes "/opt/my".
            if (installPath.endsWith("server")) {
                installPath = installPath.substring(0, installPath.length() - "server".length());
            }
            File path = new File(installPath).getAbsoluteFile();
            installPath = path.toString();
            checkPath = new File(installPath + File.separatorChar + "server");
            // Three outcomes: the path is an existing file (error), an existing folder with a
            // server subfolder (check the context), or anything else (error with the Tomcat
            // language-pack message).
            if (path.exists() && !path.isDirectory()) {
                emitError(null, parent.langpack.getString("TargetPanel.nodir"));
                ok = false;
            } else if (path.exists() && checkPath.exists()) {
                // An entry named exactly after the context inside server already exists. The user
                // is asked whether to go on, and only an answer of 47 keeps ok true.
                File ccContext = new File(installPath + File.separatorChar + "server" + File.separatorChar + pnlContext.getContext());
                if (ccContext.exists()) {
                    int choose = askQuestion(parent.langpack.getString("installer.Message"),
                            parent.langpack.getString("ApacheTomcatPanel.contextExists"), 0);
                    if (choose == 47) {
                        ok = true;
                    } else {
                        ok = false;
                    }

                }
            } else {
                emitError(null, parent.langpack.getString("ApacheTomcatPanel.noTomcatPath"));
                ok = false;
            }

            if (ok) {
                try {
                    //check if test file can be created on server
                    File tempFile = File.createTempFile("ccsetup", null, checkPath);
                    tempFile.deleteOnExit();
                } catch (Exception e) {
                    String errorMsg = parent.langpack.getString("installer.no_write_permissions1");
                    // The message's {0} placeholder receives the absolute server folder path.
                    errorMsg = errorMsg.replace("{0}", checkPath.getAbsolutePath());
                    emitError(null, errorMsg);
                    ok = false;
                }
            }
            if (!ok) {
                return false;
            }
        }
        // Values are written back only after every check passed; a failed check returns earlier
        // and leaves the variables untouched.
        panelFinish();
        return super.isValidated();
    }

    /**
     * main layouter
     */
    @Override
    public JPanel initPanelGUI() {

        localPanel = new JPanel();
        // One column of rows: the widgets fill rows 0 to 4 and stretch horizontally.
        localPanel.setLayout(new GridBagLayout());
        // CC context
        pnlContext = new ContextPanel(parent, filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), this);
        pnlContext.setName("pnlContext");
        localPanel.add(pnlContext, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));

        //Server Name Panel
        pnlServer = new JBossServerPanel(parent, filteredVariables.getVariable("JBOSS_SERVER_NAME"));
        pnlServer.setName("pnlServer");
        localPanel.add(pnlServer, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // port panel
        pnlPort = new PortPanel(parent, "8080", this);
        pnlPort.setName("pnlPort");
        localPanel.add(pnlPort, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // Path panel   
        pnlPath = new PathPanel(parent, filteredVariables.getVariable("SERVLET_INSTALL_PATH"), this);
        pnlPath.setName("pnlPath");
        localPanel.add(pnlPath, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        //Servlet Version panel
        pnlServletVersion = new ServletVersionPanel(parent, filteredVariables.getVariable("JBOSS_SERVLET"));
        pnlServletVersion.setName("pnlServletVersion");
        localPanel.add(pnlServletVersion, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // empty space bellow components
        localPanel.add(new JPanel(), new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));

        // Aligns widths across the context, path, server and port widgets. The servlet-version
        // widget is not passed in.
        recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(), 
                                pnlPath.getComponentsForWidthCalculation(), 
                                pnlServer.getComponentsForWidthCalculation(), 
                                pnlPort.getComponentsForWidthCalculation());

        return localPanel;
    }

}
