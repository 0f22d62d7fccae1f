/*
 * Collects the settings for deploying to a generic servlet container: context name, port, install
 * path and servlet version. getRequiredVariables supplies the allowed variable names and their
 * defaults, panelActivate loads them into filteredVariables, and initPanelGUI builds one widget
 * per setting from those values. When the user moves on, isValidated checks the context, path and
 * port widgets in that order. It stops at the first failure and focuses that widget's component.
 * Only when every check passes does it call panelFinish to write the values back and add them to
 * the summary.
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
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GenericPanel extends AbstractPanel
{

    private JPanel localPanel;

    private PathPanel pnlPath;

    private ServletVersionPanel pnlServletVersion;

    private ContextPanel pnlContext;

    private FilteredVariables filteredVariables;

    private PortPanel pnlPort;


    /**
     * The constructor for the generic panel.
     */
    public GenericPanel( InstallerFrame parent, InstallData idata )
    {
        super(parent, idata, parent.langpack.getString("GenericPanel.heading"), null, null, "com/inet/setup/images/Database48.png"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    public Map<String, String> getRequiredVariables()
    {
        // These keys are the only names filteredVariables accepts; getVariable or setVariable with
        // any other key throws IllegalStateException. A non-empty default, such as "9000" for PORT
        // or the install path plus "generic" (for example /opt/app/generic), wins over a
        // previously stored value when read. An empty default lets the stored value through.
        HashMap<String, String> requiredVariables = new HashMap<String, String>();
        requiredVariables.put("SERVLET_CONTEXT_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
        requiredVariables.put("SERVLET_INSTALL_PATH", idata.getInstallPath() + File.separatorChar + "generic"); //$NON-NLS-1$ //$NON-NLS-2$
        requiredVariables.put("SERVLET_REMOTE_INSTALL", ""); //$NON-NLS-1$ //$NON-NLS-2$
        requiredVariables.put("GENERIC_SERVLET", ""); //$NON-NLS-1$ //$NON-NLS-2$
        requiredVariables.put("PORT", "9000"); //$NON-NLS-1$ //$NON-NLS-2$
        return requiredVariables;
    }


    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        // filteredVariables has to be assigned before the widgets are built, because initPanelGUI
        // reads every initial value from it.
        filteredVariables = readFilteredVariables(getRequiredVariables());
        super.panelActivate();
        // pnlPath only exists once initPanelGUI has run, so this call has to follow
        // super.panelActivate(). The raw SERVLET_REMOTE_INSTALL value is handed to the path
        // widget.
        pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
    }


    public void panelFinish()
    {
        // setVariable updates both the install properties and the filter defaults, so later reads
        // return the entered value rather than the original default.
        filteredVariables.setVariable("SERVLET_CONTEXT_NAME", pnlContext.getContext());
        filteredVariables.setVariable("PORT", pnlPort.getPort());
        // For a remote installation (value "true", in any case) the entered path is not stored,
        // and SERVLET_INSTALL_PATH keeps its current value.
        if( !"true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL")) )
            filteredVariables.setVariable("SERVLET_INSTALL_PATH", pnlPath.getPath());
        filteredVariables.setVariable("GENERIC_SERVLET", pnlServletVersion.getServletVersion());
        // put selected data to summary panel
        putToSummary(parent.langpack.getString("GenericPanel.installPath"), filteredVariables.getVariable("SERVLET_INSTALL_PATH"), 3);
        putToSummary(parent.langpack.getString("ServletPanel.servletContext"), filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), 0);
        putToSummary(parent.langpack.getString("ServletPanel.servletVersion"), filteredVariables.getVariable("GENERIC_SERVLET"), 1);
        putToSummary(parent.langpack.getString("GenericPanel.port"), filteredVariables.getVariable("PORT"), 2);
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
            pnlPath.setPath(idata.getInstallPath() + File.separatorChar + "generic");
        }
        else if( ( reselecet = pnlPath.isValidated() ) != null )
        {
            if( pnlPath != null )
            {
                reselecet.requestFocus();
                return false;
            }
        }

        // validate the port
        reselecet = pnlPort.isValidated();
        if( reselecet != null )
        {
            if( pnlPort != null )
            {
                reselecet.requestFocus();
                return false;
            }
        }

        // Values are written and summarized only after every check has passed, so a failed
        // validation leaves the variables untouched.
        panelFinish();
        return super.isValidated();
    }


    @Override
    public JPanel initPanelGUI()
    {
        this.localPanel = new JPanel();
        this.localPanel.setLayout(new GridBagLayout());
        // create the context panel
        this.pnlContext = new ContextPanel(parent, filteredVariables.getVariable("SERVLET_CONTEXT_NAME"), this);
        pnlContext.setName("pnlContext");
        this.localPanel.add(pnlContext, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));

        // create the port panel
        this.pnlPort = new PortPanel(parent, filteredVariables.getVariable("PORT"), this);
        pnlPort.setName("pnlPort");
        this.localPanel.add(pnlPort, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // create the path panel
        this.pnlPath = new PathPanel(parent, filteredVariables.getVariable("SERVLET_INSTALL_PATH"), this); //$NON-NLS-1$
        pnlPath.setName("pnlPath");
        this.localPanel.add(pnlPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // create the servlet version panel
        this.pnlServletVersion = new ServletVersionPanel(parent, filteredVariables.getVariable("GENERIC_SERVLET")); //$NON-NLS-1$
        pnlServletVersion.setName("pnlServletVersion");
        this.localPanel.add(pnlServletVersion, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));

        // The empty label in row 4 has weighty 1.0 and BOTH fill, so it takes all spare vertical
        // space and keeps the four setting widgets packed at the top.
        this.localPanel.add(new JLabel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_BOTTOM, 0, 0));
        // The context, path and port widgets share a width calculation; the servlet version panel
        // is not part of it.
        recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(), pnlPort.getComponentsForWidthCalculation());

        return this.localPanel;
    }


}
