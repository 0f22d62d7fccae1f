/*
 * Collects the settings for deploying into a GlassFish domain: context name, domain name and
 * GlassFish root path. Defaults come from getRequiredVariables through filteredVariables, and
 * initPanelGUI builds a context, a domain and a path widget from them. isValidated first checks
 * the widgets, then checks the disk. The root and the domain's autodeploy folder must exist, the
 * context must not already be deployed there unless the user agrees, and the folder must be
 * writable. Only then does panelFinish store the values and add the path and context to the
 * summary.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.GlassFishServerPanel;
import com.inet.setup.panels.widget.PathPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The installer panel for configuring a glassFish server
 */
public class GlassFishPanel extends AbstractPanel
{

    /**
     * serial version id
     */
    private static final long serialVersionUID = 1L;

    /**
     * the context panel
     */
    private ContextPanel pnlContext;

    /**
     * the path panel
     */
    private PathPanel pnlPath;

    /**
     * the glassfish domain panel
     */
    private GlassFishServerPanel pnlServer;

    /**
     * Autodeploy folder of the chosen domain. It is first set from the raw install path on
     * activation and rebuilt from root and domain during isValidated.
     */
    private File checkPath;

    private FilteredVariables filteredVariables;

    private String domainName;


    /**
     * The constructor for the glassfish panel.
     * 
     * @param parent
     *            the installer frame
     * @param idata
     *            the instance of {@link InstallData}
     */
    public GlassFishPanel( InstallerFrame parent, InstallData idata )
    {
        super(parent, idata, parent.langpack.getString("GlassFishPanel.heading"), null, null, "com/inet/setup/images/Components48.png"); //$NON-NLS-1$
    }


    @Override
    public Map<String, String> getRequiredVariables()
    {
        HashMap<String, String> requiredVariables = new HashMap<String, String>();
        requiredVariables.put("SERVLET_CONTEXT_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // The path default is non-empty only for a remote installation ("true", in any case). An
        // empty default does not override a previously stored SERVLET_INSTALL_PATH.
        requiredVariables.put("SERVLET_INSTALL_PATH", "true".equalsIgnoreCase(idata.getVariable("SERVLET_REMOTE_INSTALL")) ? idata.getInstallPath() + File.separatorChar + "glassfish" : "");
        requiredVariables.put("GLASSFISH_SERVLET", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // This default is non-empty, so reading DOMAIN_NAME yields "domain1" until panelFinish
        // stores the widget's value.
        requiredVariables.put("DOMAIN_NAME", "domain1"); //$NON-NLS-1$ //$NON-NLS-2$
        requiredVariables.put("SERVLET_REMOTE_INSTALL", "");
        return requiredVariables;
    }


    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        filteredVariables = readFilteredVariables(getRequiredVariables());
        super.panelActivate();
        // This runs after super.panelActivate() because pnlPath is created by initPanelGUI.
        // checkPath is only a first value here.
        this.checkPath = new File(filteredVariables.getVariable("SERVLET_INSTALL_PATH")); //$NON-NLS-1$
        pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
    }


    public void panelFinish()
    {
        filteredVariables.setVariable("SERVLET_CONTEXT_NAME", pnlContext.getContext()); //$NON-NLS-1$
        // Unlike GenericPanel, the path is stored unconditionally, including for a remote
        // installation.
        filteredVariables.setVariable("SERVLET_INSTALL_PATH", pnlPath.getPath()); //$NON-NLS-1$
        filteredVariables.setVariable("DOMAIN_NAME", pnlServer.getServerName()); //$NON-NLS-1$
        putToSummary(parent.langpack.getString("GlassFishPanel.installPath"), filteredVariables.getVariable("SERVLET_INSTALL_PATH"), 4); //$NON-NLS-1$ //$NON-NLS-2$
        putToSummary(parent.langpack.getString("ServletPanel.servletContext"), filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), 0); //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    public boolean isValidated()
    {
        JComponent reselecet = null;
        // validate the context
        reselecet = pnlContext.isValidated();
        if( reselecet != null )
        {
            if( pnlContext != null )
            {
                reselecet.requestFocus();
                return false;
            }
        }
        // validate the path
        if( pnlPath != null && !pnlPath.isVisible() )
        {
            pnlPath.setPath(idata.getInstallPath() + File.separatorChar + "glassfish");
        }
        else if( ( reselecet = pnlPath.isValidated() ) != null )
        {
            if( pnlPath != null )
            {
                reselecet.requestFocus();
                return false;
            }
        }
        // check if the path is a glassfish installation and whether the servlet is already there
        boolean ok = true;
        String installPath = pnlPath.getPath();
        // The entered path is made absolute and one trailing separator is stripped. It is then
        // written back to the widget, so panelFinish stores the normalized form; for example, a
        // relative "gf" with working directory /opt becomes /opt/gf.
        File rootPath = new File(installPath).getAbsoluteFile();
        installPath = rootPath.toString();
        if( installPath.endsWith(File.separator) )
        {
            // remove the last slash
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        pnlPath.setPath(installPath);
        // The deploy folder is the root followed by glassfish, domains, the domain name and
        // autodeploy. With root /opt/gf and domain domain1 this gives
        // /opt/gf/glassfish/domains/domain1/autodeploy.
        this.checkPath = new File(installPath + File.separatorChar + "glassfish" + File.separatorChar + "domains" + File.separatorChar + pnlServer.getServerName() + File.separatorChar + "autodeploy");
        // There are three outcomes. If the root is an existing non-directory, an error is shown.
        // If the root and the autodeploy folder both exist, validation is accepted unless the
        // context is already deployed. Anything else, including a missing root or a missing
        // autodeploy folder, shows the checked path and then the no-GlassFish error.
        if( rootPath.exists() && !rootPath.isDirectory() )
        {
            // Target already exists and is not a directory
            emitError(null, parent.langpack.getString("TargetPanel.nodir")); //$NON-NLS-1$
            ok = false;
        }
        else if( rootPath.exists() && checkPath.exists() )
        {
            // check if this context already exists
            if( new File(checkPath.getAbsolutePath() + File.separatorChar + pnlContext.getContext()).exists() )
            {
                // An existing entry named after the context triggers a question. Only an answer
                // equal to 47 lets validation continue.
                boolean choose = askQuestion(parent.langpack.getString("installer.Message"), parent.langpack.getString("GlassFishPanel.contextExists"), 0) == 47;
                ok = choose;
            }
        }
        else
        {
            JOptionPane.showMessageDialog(null, checkPath);
            emitError(null, parent.langpack.getString("GlassFishPanel.noGlassFishPath")); //$NON-NLS-1$
            ok = false;
        }
        if( ok )
        {
            try
            {
                // Write access is probed by creating a temporary file prefixed "ccsetup" in the
                // autodeploy folder; the file is removed when the JVM exits. Any exception is
                // reported as missing write permission, with {0} replaced by the folder's absolute
                // path.
                File tempFile = File.createTempFile("ccsetup", null, checkPath);
                tempFile.deleteOnExit();
            }
            catch( Exception e )
            {
                // the deploy directory is not writable
                String errorMsg = parent.langpack.getString("installer.no_write_permissions1");
                errorMsg = errorMsg.replace("{0}", checkPath.getAbsolutePath());
                emitError(null, errorMsg);
                ok = false;
            }
        }
        if( !ok )
            return false;

        // Reached only when every widget and disk check succeeded.
        panelFinish();
        return super.isValidated();
    }


    @Override
    public JPanel initPanelGUI()
    {
        JPanel localPanel = new JPanel();
        localPanel.setLayout(new GridBagLayout());

        // create the context panel
        this.pnlContext = new ContextPanel(parent, filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), this); //$NON-NLS-1$
        pnlContext.setName("pnlContext");
        localPanel.add(pnlContext, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));

        // create the glassfish server panel
        this.pnlServer = new GlassFishServerPanel(parent, filteredVariables.getVariable("DOMAIN_NAME"));
        pnlServer.setName("pnlServer");
        localPanel.add(pnlServer, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // create the path panel
        this.pnlPath = new PathPanel(parent, filteredVariables.getVariable("SERVLET_INSTALL_PATH"), this); //$NON-NLS-1$
        pnlPath.setName("pnlPath");
        localPanel.add(pnlPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // Row 3 is unused; this filler in row 4 absorbs spare vertical space so the widgets stay
        // at the top.
        localPanel.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));
        // The context, path and domain widgets share one width calculation.
        recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(), pnlServer.getComponentsForWidthCalculation());

        return localPanel;
    }

}
