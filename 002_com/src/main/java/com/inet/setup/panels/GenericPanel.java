/*
 * Installer panel that collects the context name, port, install path and servlet version for a
 * generic deployment and writes them back into the shared installer variables.
 * getRequiredVariables declares the allowed keys and their defaults, and panelActivate wraps them
 * in a FilteredVariables. initPanelGUI seeds each widget from that wrapper. isValidated checks the
 * widgets in order, focusing the first failing one, and only when all pass does panelFinish store
 * the widget values and add them to the summary.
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
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GenericPanel extends AbstractPanel {

    private static final long serialVersionUID = 1L;

    private JPanel localPanel;
    
    private PathPanel pnlPath;
    private ServletVersionPanel pnlServletVersion;
    private ContextPanel pnlContext;
    /**
     * Created anew on each panelActivate; initPanelGUI and panelFinish both read it, so it must
     * exist before the widgets are built.
     */
    private FilteredVariables filteredVariables;
    private PortPanel pnlPort;

    public GenericPanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata, parent.langpack.getString("GenericPanel.heading"), null, null, "com/inet/setup/images/Database48.png");
    }
    /**
     * 
     * {@inheritDoc}
     * @see com.inet.setup.panels.AbstractPanel#getRequiredVariables()
     */
    @Override
    public Map<String, String> getRequiredVariables() {
        // Only the install path gets a default, the install path plus "generic"; the null entries
        // are still allowed keys but keep whatever value the properties already hold.
        Map<String, String> requiredVariables = super.getRequiredVariables();
        
        requiredVariables.put("GENERIC_CONTEXT_NAME", null);
        requiredVariables.put("GENERIC_INSTALL_PATH", idata.getInstallPath()+File.separatorChar+"generic");
        requiredVariables.put("SERVLET_REMOTE_INSTALL", null);
        requiredVariables.put("GENERIC_SERVLET_VERSION", null);
        requiredVariables.put("GENERIC_INSTALL_PORT", null);
        
        return requiredVariables;
    }

    @Override
    public void panelActivate() {
        idata.getStatHandler().notifyPanelActivation(this);
        // Rebuilt on every activation, so values entered on an earlier visit come back through the
        // properties rather than from the old wrapper.
        filteredVariables = readFilteredVariables(getRequiredVariables());
        super.panelActivate();
        
        // An unset flag reaches the path widget as an empty string, never null, because
        // getVariable falls back to "".
        pnlPath.isRemoteInstallation(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"));
    }
    
    public void panelFinish(){
        filteredVariables.setVariable("GENERIC_CONTEXT_NAME", pnlContext.getContext());
        filteredVariables.setVariable("GENERIC_INSTALL_PORT", pnlPort.getPort());
        filteredVariables.setVariable("GENERIC_SERVLET_VERSION", pnlServletVersion.getServletVersion());
        
        // The comparison ignores case, so "TRUE" or "true" counts as remote and the stored path
        // becomes the fixed placeholder even when the widget holds a path.
        if(pnlPath.getPath() != null && !("true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL")))) {
        	filteredVariables.setVariable("GENERIC_INSTALL_PATH", pnlPath.getPath());        	
        } else {
        	//placeholder path when no local path applies
        	filteredVariables.setVariable("GENERIC_INSTALL_PATH", "generic");
        }
        
        putToSummary(parent.langpack.getString("GenericPanel.installPath"), filteredVariables.getVariable("GENERIC_INSTALL_PATH"),3);
        putToSummary(parent.langpack.getString("ServletPanel.servletContext"), filteredVariables.getVariable("GENERIC_CONTEXT_NAME"),0);
        putToSummary(parent.langpack.getString("ServletPanel.servletVersion"), filteredVariables.getVariable("GENERIC_SERVLET_VERSION"),1);
        putToSummary(parent.langpack.getString("GenericPanel.port"), filteredVariables.getVariable("GENERIC_INSTALL_PORT"),2);
    }

    @Override
    public boolean isValidated() {
        
        // Each widget's isValidated returns the component to focus when its input is invalid and
        // null when it is valid.
        JComponent reselecet = null;
        reselecet = pnlContext.isValidated();
        
        if ((pnlContext != null) && (reselecet != null)) {
            reselecet.requestFocus();
            return (false);
        }else if((pnlPath != null) && (pnlPath.isVisible() == false)){
        	pnlPath.setPath(idata.getInstallPath()+File.separatorChar+"generic");
        }else{
	        reselecet = pnlPath.isValidated();
	        if ((pnlPath != null) && (reselecet != null)) {
	            reselecet.requestFocus();
	            return (false);
	        }
        }
        // Port validation runs on every branch that has not already returned false.
        reselecet = pnlPort.isValidated();
        if ((pnlPort != null) && (reselecet != null)) {
            reselecet.requestFocus();
            return (false);
        }
        // Values are committed only after every widget has passed, so a failed check leaves the
        // stored variables unchanged.
        panelFinish();
        
        return (super.isValidated());
    }

    @Override
    public JPanel initPanelGUI() {
        localPanel = new JPanel();
        
        localPanel.setLayout(new GridBagLayout());
        
        // Each widget starts from its stored value and takes the next GridBagLayout row, 0 to 3;
        // the empty label in row 4 has the only vertical weight and absorbs the spare height,
        // keeping the widgets at the top.
        pnlContext = new ContextPanel(parent,filteredVariables.getVariable("GENERIC_CONTEXT_NAME"), this);
        pnlContext.setName("pnlContext");
        localPanel.add(pnlContext, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));
        
        pnlPort = new PortPanel(parent,filteredVariables.getVariable("GENERIC_INSTALL_PORT"), this);
        pnlPort.setName("pnlPort");
        localPanel.add(pnlPort, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        
        pnlPath = new PathPanel(parent,filteredVariables.getVariable("GENERIC_INSTALL_PATH"), this);
        pnlPath.setName("pnlPath");
        localPanel.add(pnlPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        
        pnlServletVersion = new ServletVersionPanel(parent,filteredVariables.getVariable("GENERIC_SERVLET_VERSION"));
        pnlServletVersion.setName("pnlServletVersion");
        localPanel.add(pnlServletVersion, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        
        
        
        //FILLER
        localPanel.add(new JLabel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_BOTTOM, 0, 0));
        
        
        // Only the context, path and port widgets are passed for the width calculation; the
        // servlet version widget is left out.
        recalcWidthForComponent(pnlContext.getComponentsForWidthCalculation(),pnlPath.getComponentsForWidthCalculation(),pnlPort.getComponentsForWidthCalculation());
        
        return (localPanel);
    }
    
}
