package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.textui.Group;
import com.inet.textui.ListGroup;
import com.izforge.izpack.installer.IUnpacker;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.UnpackerBase;
import com.izforge.izpack.panels.ProcessPanel;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.izforge.izpack.util.Debug;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Install panel (based on {@link ProcessPanel}).
 */
public class CCInstallPanel extends AbstractPanel implements AbstractUIProgressHandler {
	

	private static final long serialVersionUID = 1L;

	private JPanel localPanel; // Panel built by initPanelGUI

	private JLabel lblProgressPack; // Label tip string

	private JLabel lblProgressAll; // Label for progress bar

	private JProgressBar barProgressPack; // Progress bar for tip string

	private JProgressBar barProgressAll; // Progress bar for packs

	// total number of packs to install
	private int noOfPacks = 0;
	// set once the installation has been completed
	private boolean finished = false;
	private ProcessPanel processpanel;
	private boolean headless;

	/**
	 * The constructor.
	 * 
	 * @param parent The parent window.
	 * @param idata The installation data.
	 */
	public CCInstallPanel(InstallerFrame parent, InstallData idata) {
		super(parent, idata, parent.langpack.getString("CCInstallPanel.heading"), null, null,
				"com/inet/setup/images/Install48.png");
	}

	/**
	 * Removes old install logs, prepares the process jobs and starts the installation.
	 */
	@Override
	public void panelActivate() {
		// Read again on each activation because the variable decides whether the GUI is blocked
		// and how the progress strings look.
		headless = "true".equals( idata.getVariable("HEADLESS"));
		try {
			File directory = new File( idata.getInstallPath() );
			// listFiles returns null when the install path is not a readable directory; the
			// resulting exception is caught below, so a missing directory does not stop the
			// install.
			File[] oldLogFiles = directory.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					String pathLower = pathname.getName().toLowerCase();
					// The prefix is compared in lower case so old logs match whatever their case.
					if( pathLower.startsWith( "Install_".toLowerCase() ) && pathLower.endsWith( ".log" ) )
						return true;
					return false;
				}
			} );
			for( File logFile : oldLogFiles ) {
				logFile.delete();
			}
		} catch (Exception ex) {
			// ignore it
		}
		idata.getStatHandler().notifyPanelActivation(this);
		super.panelActivate();

		// We lock the prev/next buttons
		parent.lockNextButton();
		parent.lockPrevButton();
		try {
			processpanel = new ProcessPanel( parent, idata ) {
				/**
				 * Begins a job. Initializes the progress bars.
				 * 
				 * @param jobName The language key of the job name.
				 */
				public void startProcess(String jobName) {
					jobName = parent.langpack.getString(jobName);
					// Each job moves the overall bar on by two counts past its current value;
					// nextStep shows stepNo - 1, so the bar ends one count ahead of where it was.
					CCInstallPanel.this.nextStep(jobName, barProgressAll.getValue() + 2, 1);
				}

				@Override
				public void progress(final int substepNo, String dummy) {
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							barProgressPack.setValue(substepNo + 1);
						}
					});
				}

				@Override
				public void setMaxSteps(int no) {
					// Called from the worker thread, unlike progress, which hands its update to
					// the event thread.
					barProgressPack.setMaximum(no);
				}
			};
			// The job spec must be read before install starts, since startAction counts its jobs.
			processpanel.worker.readSpec();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The unpacker reports back through this handler: startAction, nextStep, progress and
		// finally stopAction.
		parent.install(this);
	}

	@Override
	public boolean isValidated() {
		return super.isValidated();
	}

	/**
	 * Text UI group that waits until the installation has finished.
	 */
	@Override
	public Group getTextUiGroup() {
		ListGroup g = new ListGroup() {
			public String isValid() {
				// Blocks the text UI caller until stopAction has set finished on the event thread;
				// an interrupt is swallowed and the wait goes on.
				while (!finished) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				return null;
			}
		};
		g.addEntry(barProgressAll);
		return g;
	}

	@Override
	public JPanel initPanelGUI() {
		localPanel = new JPanel(new GridBagLayout());
		lblProgressPack = new JLabel(parent.langpack.getString("InstallPanel.tip"), SwingConstants.CENTER);
		barProgressPack = new JProgressBar();
		barProgressPack.setStringPainted(true);
		barProgressPack.setString(parent.langpack.getString("InstallPanel.begin"));
		barProgressPack.setValue(0);
		lblProgressAll = new JLabel(parent.langpack.getString("InstallPanel.progress"), SwingConstants.CENTER);
		barProgressAll = new JProgressBar();
		barProgressAll.setStringPainted(true);
		// noOfPacks is still 0 when the panel is first built unless startAction ran before, so
		// this only applies to a rebuilt panel.
		if (noOfPacks == 1) barProgressAll.setIndeterminate(true);
		barProgressAll.setString("");
		barProgressAll.setValue(0);

		localPanel.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, com.inet.setup.GUIUtils.INSETS_NULL, 0, 0));
		localPanel.add(lblProgressAll, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, com.inet.setup.GUIUtils.INSETS_TOP, 0, 0));
		localPanel.add(barProgressAll, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, com.inet.setup.GUIUtils.INSETS_BOTTOM, 0, 0));
		localPanel.add(lblProgressPack, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, com.inet.setup.GUIUtils.INSETS_TOP, 0, 0));
		localPanel.add(barProgressPack, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, com.inet.setup.GUIUtils.INSETS_MIDDLE, 0, 0));
		localPanel.add(new JPanel(), new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, com.inet.setup.GUIUtils.INSETS_NULL, 0, 0));
		return (localPanel);
	}

	/**
	 * Shows the current pack and step in the progress bars.
	 * 
	 * @param packName name of pack
	 * @param stepNo number of the step
	 * @param max maximum value of the pack progress bar
	 */
	public void nextStep(String packName, int stepNo, int max) {
		// We set the state strings
		barProgressPack.setValue(0);
		barProgressPack.setMinimum(0);
		barProgressPack.setMaximum(max);
		barProgressPack.setString(packName);
		Debug.log("[PROCESSING] processing now ("
				+ Integer.toString(stepNo) + " / " + Integer.toString(noOfPacks)
				+ ") : " + packName);
		// stepNo counts from 1, so the bar shows the packs already done.
		barProgressAll.setValue(stepNo - 1);
		if (headless)
			barProgressAll.setString(parent.langpack.getString("InstallPanel.progress"));
		else
			barProgressAll.setString(Integer.toString(stepNo) + " / " + Integer.toString(noOfPacks));
	}

	/**
	 * Displays the progress of the current pack
	 * 
	 * @param substepNo number of the current substep
	 * @param dummy message, not used
	 */
	public void progress(final int substepNo, String dummy) {
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				barProgressPack.setValue(substepNo + 1);
			}
		});
	}

	/**
	 * Sets the number of currently overall substeps to be able to count the progress
	 * 
	 * @param noOfSubsteps total subStep number
	 */
	public void setSubStepNo(final int noOfSubsteps) {
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				barProgressPack.setMaximum(noOfSubsteps);
			}
		});
	}

	/**
	 * @see com.izforge.izpack.util.AbstractUIProgressHandler#startAction(java.lang.String, int)
	 */
	public void startAction(String name, int noOfJobs) {
		noOfPacks = noOfJobs;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// we do not block the GUI and do not show progress when only
				// performing headless
				if (!"true".equals(idata.getVariable("HEADLESS"))) {
					parent.blockGUI();
					// The overall count adds the process jobs read by readSpec to the packs
					// announced by the unpacker, e.g. 3 packs and 2 jobs give a maximum of 5. This
					// runs later on the event thread, so noOfPacks is already set by then.
					noOfPacks += processpanel.worker.getJobs().size();
					barProgressAll.setMinimum(0);
					barProgressAll.setMaximum(noOfPacks);
					if (headless)
						barProgressAll.setString(parent.langpack.getString("InstallPanel.progress"));
					else
						barProgressAll.setString("0 / " + Integer.toString(noOfPacks));
				}
			}
		});
	}

	/**
	 * @see com.izforge.izpack.util.AbstractUIProgressHandler#stopAction()
	 */
	public void stopAction() {
		// The process jobs run here on the calling thread, after unpacking has ended; the overall
		// result is true only when both the unpacker and the process jobs succeeded. Unpackers
		// that are not UnpackerBase keep their own result.
		processpanel.worker.run();
		IUnpacker unpacker = parent.getUnpacker();
		if (unpacker instanceof UnpackerBase) {
			((UnpackerBase)unpacker).setResult(unpacker.getResult() && processpanel.worker.getResult());
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				parent.releaseGUI();
				// We lock the prev button
				parent.lockPrevButton();

				// finished is set before the bars are updated so the text UI wait in
				// getTextUiGroup can return.
				finished = true;
				barProgressAll.setValue(barProgressAll.getMaximum());
				processpanel.displayLoggedErrorsIfAny();
				// A pack bar that never got a maximum is given one, so the filled bar can still
				// show as complete.
				int ppbMax = barProgressPack.getMaximum();
				if (ppbMax < 1)
					barProgressPack.setMaximum(ppbMax = 1);
				barProgressPack.setValue(ppbMax);
				barProgressPack.setString(parent.langpack.getString("InstallPanel.finished"));
				barProgressPack.setEnabled(false);
				String no_of_packs = Integer.toString(noOfPacks);
				// A single pack made the overall bar indeterminate in initPanelGUI; it must be
				// switched back to show the final count.
				if (noOfPacks == 1) barProgressAll.setIndeterminate(false);
				barProgressAll.setString(no_of_packs + " / " + no_of_packs);
				barProgressAll.setEnabled(false);
				idata.canClose = true;

				// We go to the next panel unless this is the last one.
				if (idata.panels.indexOf(CCInstallPanel.this) != (idata.panels.size() - 1)) {
					// We enable the button
					parent.unlockNextButton();
					if (!headless) {
						// We simulate a click on the button
						parent.navigateNext();
					}
				}
			}
		});
	}
}
