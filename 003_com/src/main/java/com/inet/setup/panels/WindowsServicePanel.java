/*
 * Sets up the Windows service options for the server: maximum JVM memory, extra JVM options and,
 * when condition izpack.selected.CCIIS holds and izpack.selected.CCApache does not, a virtual
 * directory. On activation it loads its variables, shows or hides the virtual directory panel from
 * those conditions, and starts background threads that stop Windows services, restarting W3SVC.
 * isValidated checks the virtual directory and memory inputs and focuses the offending field on
 * failure. On success it calls panelFinish, which resolves the JVM path, writes JVM_MEMORY,
 * JVM_OPTIONS and VIRTUAL_DIRECTORY and fills the summary.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WindowsServicePanel extends AbstractPanel {

    private JPanel localPanel;
            
    private JPanel pnlVMOptions;
    private JLabel lblMaxMemory;
    private JComboBox boxMaxMemory;
    private JLabel lblVMOptions;
    private JTextField txtVMOptions;


    private JPanel pnlServerService;
    private JLabel lblServiceDisplayName;
    private JTextField txtServiceDisplayName;
    private JLabel lblServiceName;
    private JTextField txtServiceName;
    
    private JPanel pnlVirtualDir;
    private JLabel lblVirtualDir;
    private JTextField txtVirtualDir;

    private FilteredVariables filteredVariables;


    /**
     * Read from the installer conditions on each activation; together they decide whether the
     * virtual directory is shown, required and summarised, and whether W3SVC is restarted.
     */
    private boolean isIIS, isApache;

    public WindowsServicePanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata, parent.langpack.getString("WindowsServicePanel.heading"), null, null, "com/inet/setup/images/Database48.png");
    }

	@Override
	public Map<String, String> getRequiredVariables() {
		// All five start empty; SERVLET_CONTEXT_NAME is only read in this panel, to prefill the
		// virtual directory field.
		Map<String, String> requiredVariables = new HashMap<String, String>();
		requiredVariables.put("JVM_MEMORY", "");
		requiredVariables.put("JVM_OPTIONS", "");
		requiredVariables.put("VIRTUAL_DIRECTORY", "");
		requiredVariables.put("SERVLET_REMOTE_INSTALL", "");
		requiredVariables.put("SERVLET_CONTEXT_NAME", "");
		return requiredVariables;
	}
	
	@Override
	public void panelActivate() {
    	idata.getStatHandler().notifyPanelActivation(this);
		// Loaded first because initPanelGUI prefills the virtual directory from
		// SERVLET_CONTEXT_NAME.
		filteredVariables = super.readFilteredVariables(getRequiredVariables());
		super.panelActivate();
		isIIS = idata.getRules().isConditionTrue("izpack.selected.CCIIS");
		isApache = idata.getRules().isConditionTrue("izpack.selected.CCApache");
		// This dereferences pnlVirtualDir, so the GUI must already be built when this line runs.
		pnlVirtualDir.setVisible(isIIS && !isApache);
		// W3SVC is stopped and restarted only when neither condition is true; the thread is not
		// joined, so activation does not wait for the net commands.
		if (!isIIS && !isApache) {
			new StopW3SVC().start();
		}
		// Started on every activation, whatever the conditions say.
		new StopCCService().start();
	}

	public void panelFinish() {
		// Must exist before check64bitVM walks folders, because File.listFiles with a null filter
		// returns every entry and every file would then be collected.
		dllFilter = new DllFilter();
		check64bitVM();
		// The trimmed text is stored without a unit, e.g. "256"; only the summary entry appends "
		// MB".
		String memoryString = this.boxMaxMemory.getSelectedItem().toString().trim();
		filteredVariables.setVariable("JVM_MEMORY", memoryString);
		filteredVariables.setVariable("JVM_OPTIONS", this.txtVMOptions.getText());
		// VIRTUAL_DIRECTORY is written even when its panel is hidden, but it appears in the
		// summary only in the visible case.
		filteredVariables.setVariable("VIRTUAL_DIRECTORY", this.txtVirtualDir.getText());
        // Fixed service names, matching the read-only fields built in initPanelGUI.
        putToSummary(parent.langpack.getString("WindowsServicePanel.ServiceDisplayName"), "Acme Report Server", 0);
        putToSummary(parent.langpack.getString("WindowsServicePanel.ServiceName"), "CrystalClearSVC", 1);
		putToSummary(parent.langpack.getString("WindowsServicePanel.MaxMem"), memoryString + " MB", 2);
		putToSummary(parent.langpack.getString("WindowsServicePanel.addOptions"), this.txtVMOptions.getText(), 3);
		if (isIIS && !isApache) {
			putToSummary(parent.langpack.getString("WindowsServicePanel.VirtualDir"), this.txtVirtualDir.getText(), 4);
		}
	}
	
    /**
     * Sets JVM to the most recently modified jvm.dll under the ProgramFiles Java folder when the
     * is64bit condition holds, or to "auto" otherwise or when that folder does not exist.
     */
    private void check64bitVM() {
        String string = "auto";
        if (idata.getRules().isConditionTrue("is64bit")) {
            File file = new File(System.getenv("ProgramFiles")+File.separatorChar+"Java");
            if (file.exists()) {
                ArrayList<File> foundDlls = new ArrayList<File>();
                getFilesRecursive(file, foundDlls);
                long latestModify = 0L;
                // Stays "auto" when the Java folder holds no jvm.dll.
                String latestDll = "auto";
                // The strict comparison keeps the first file found on a tie; e.g. files last
                // modified at 100 and 200 yield the path of the one at 200.
                for (File path : foundDlls) {
                    if (path.lastModified() > latestModify) {
                    	latestModify = path.lastModified();
                    	latestDll = path.getAbsolutePath();
                    }
                }
                string = latestDll;
            }
        }
        idata.setVariable("JVM", string);
    }
    
    private DllFilter dllFilter;
    /**
     * Depth-first walk that collects every file the filter lets through; DllFilter accepts all
     * directories so the walk can descend into them.
     */
    void getFilesRecursive(File folder, ArrayList<File> foundDlls) {
        File[] files = folder.listFiles(dllFilter);
        // listFiles returns null when the folder cannot be listed, which ends this branch without
        // adding anything.
        if (files == null) {
        	return;
        }
        for (File file : files) {
        	if (file.isDirectory()) {
        		getFilesRecursive(file, foundDlls);
        	} else {
        		foundDlls.add(file);
        	}
        }
    }
 
	
	@Override
	public boolean isValidated() {
		// The virtual directory is required only while it is shown; with the panel hidden an empty
		// value passes.
		if (txtVirtualDir != null && txtVirtualDir.isVisible() && pnlVirtualDir.isVisible() && txtVirtualDir.getText().length() == 0) {
			emitError(parent.langpack.getString("WindowsServicePanel.noVirtualDir.title"),
					parent.langpack.getString("WindowsServicePanel.noVirtualDir.msg"));
			txtVirtualDir.requestFocus();
			return false;
		}
		String memoryString = boxMaxMemory.getSelectedItem().toString().trim();
		// Checked separately from the pattern below, because [0-9]* also matches the empty string.
		if (memoryString.length() == 0) {
			emitError(parent.langpack.getString("WindowsServicePanel.noMaxMem.title"),
					parent.langpack.getString("WindowsServicePanel.noMaxMem.msg"));
			boxMaxMemory.requestFocus();
			return false;
		}
		// Whole-string match on digits after trimming: " 512 " passes as "512", while "1g" or "-1"
		// fail.
		if (!memoryString.matches("[0-9]*")) {
			emitError(parent.langpack.getString("WindowsServicePanel.noNummericValue.title"),
					parent.langpack.getString("WindowsServicePanel.noNummericValue.msg"));
			boxMaxMemory.requestFocus();
			return false;
		}
		panelFinish();
		return super.isValidated();
	}
	

	@Override
	public JPanel initPanelGUI() {
		localPanel = new JPanel();
        localPanel.setBorder(BorderFactory.createEmptyBorder());
        localPanel.setLayout(new GridBagLayout());
        
         
        
        /* Server Service Panel */
        pnlServerService = new JPanel();
        pnlServerService.setLayout(new GridBagLayout());
        pnlServerService.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("WindowsServicePanel.ntService")));

        //  the display name
        this.lblServiceDisplayName = new JLabel(parent.langpack.getString("WindowsServicePanel.ServiceDisplayName") + ":");
        // Read-only, so the name shown here is always the fixed one panelFinish puts into the
        // summary.
        this.txtServiceDisplayName = new JTextField("Acme Report Server");
        this.txtServiceDisplayName.setEditable(false);
        this.lblServiceDisplayName.setLabelFor(this.txtServiceDisplayName);

        //  service name
        this.lblServiceName  = new JLabel(parent.langpack.getString("WindowsServicePanel.ServiceName") + ":");
		this.txtServiceName = new JTextField("CrystalClearSVC");
		this.txtServiceName.setEditable(false);
        this.lblServiceName.setLabelFor(this.txtServiceName);

        pnlServerService.add(lblServiceName, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnlServerService.add(txtServiceName, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));        
        pnlServerService.add(lblServiceDisplayName, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, 0, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnlServerService.add(txtServiceDisplayName, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));

        /* VMOptions Panel */
        pnlVMOptions = new JPanel();
        pnlVMOptions.setLayout(new GridBagLayout());
        pnlVMOptions.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("WindowsServicePanel.VMOptions")));

        this.lblMaxMemory = new JLabel(parent.langpack.getString("WindowsServicePanel.MaxMem") + ":");
        boxMaxMemory = new JComboBox();
        boxMaxMemory.addItem("64");
        boxMaxMemory.addItem("128");
        boxMaxMemory.addItem("256");
        boxMaxMemory.addItem("512");
        boxMaxMemory.addItem("1024");
        boxMaxMemory.addItem("2048");
        // Editable so a value outside the list can be typed; isValidated then requires it to be
        // digits only.
        boxMaxMemory.setEditable(true);
        // Index 2 selects "256" as the default.
        boxMaxMemory.setSelectedIndex(2);
        lblMaxMemory.setLabelFor(boxMaxMemory);

        this.lblVMOptions = new JLabel(parent.langpack.getString("WindowsServicePanel.addOptions") + ":");
        this.txtVMOptions = new JTextField();
        lblVMOptions.setLabelFor(txtVMOptions);
        
        pnlVMOptions.add(lblMaxMemory, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnlVMOptions.add(boxMaxMemory, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnlVMOptions.add(lblVMOptions, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, 0, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnlVMOptions.add(txtVMOptions, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));

        pnlVirtualDir = new JPanel();
        pnlVirtualDir.setLayout(new GridBagLayout());
        pnlVirtualDir.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("WindowsServicePanel.VirtualDir")));
        
        this.lblVirtualDir = new JLabel(parent.langpack.getString("WindowsServicePanel.VirtualDir") + ":");
        // Prefilled from SERVLET_CONTEXT_NAME, so the virtual directory defaults to the servlet
        // context name.
        this.txtVirtualDir = new JTextField(filteredVariables.getVariable("SERVLET_CONTEXT_NAME"));
        this.txtVirtualDir.setName("WindowsServicePanel_txtVirtualDir");
        lblVirtualDir.setLabelFor(txtVirtualDir);
        pnlVirtualDir.add(lblVirtualDir, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnlVirtualDir.add(txtVirtualDir, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        localPanel.add(pnlServerService, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));
        localPanel.add(pnlVMOptions, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        localPanel.add(pnlVirtualDir, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        
        // This filler row has weighty 1 and takes the spare height, so the three titled panels
        // stay at the top.
        localPanel.add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.INSETS_BOTTOM, 0, 0));
        // The five labels are passed for width calculation; the fields and the combo box are not.
        recalcWidthForComponent(lblMaxMemory, lblServiceDisplayName, lblServiceName, lblVirtualDir, lblVMOptions);
		return localPanel;
	}
	
	/**
	 * Runs net stop W3SVC and then net start W3SVC; waitFor makes the start follow the stop's
	 * exit, exit codes are not checked and exceptions from either command are ignored.
	 */
	class StopW3SVC extends Thread {
		
		@Override
		public void run() {
			try {
				Process process = Runtime.getRuntime().exec("net stop W3SVC", null);
				process.waitFor();
			} catch (Exception e) {
				// nothing to do
			}
			try {
				Process process = Runtime.getRuntime().exec("net start W3SVC", null);
				process.waitFor();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}
	
	/**
	 * Runs net stop for the server's service only; the exit code is not checked and any exception
	 * is ignored.
	 */
	class StopCCService extends Thread {
		
		@Override
		public void run() {
			try {
				Process process = Runtime.getRuntime().exec("net stop CrystalClearSVC", null);
				process.waitFor();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}
	
	/**
	 * Accepts directories and files named jvm.dll in any case, e.g. JVM.DLL; every other file is
	 * rejected.
	 */
	private class DllFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			if (!pathname.isDirectory() && !pathname.getName().equalsIgnoreCase("jvm.dll")) {
				return false;
			}
			return true;
		}
	}
}
