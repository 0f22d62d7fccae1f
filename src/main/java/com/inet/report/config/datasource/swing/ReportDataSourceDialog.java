/*
 * Lets the user choose in a modal dialog whether a data source configuration is used only for this
 * run or saved at one of three storage levels. execute builds the dialog, blocks in setVisible and
 * returns the same configuration object it received. The choice takes effect only through the save
 * call made in actionPerformed when OK is pressed, so closing the window saves nothing. All four
 * radio buttons share one ButtonGroup, and the order they were added in drives the up and down
 * arrow navigation.
 */
package com.inet.report.config.datasource.swing;

import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * This -><i>SwingNotThreadSafe</i> let you choose, whether this current data source configuration
 * will persisted
 * 
 */
public class ReportDataSourceDialog extends JDialog implements ActionListener {

	private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());
	private JButton btnOk = new JButton(dialogMsg.getMsg("ok"));
	private JRadioButton btnRunOnce = new JRadioButton(dialogMsg.getMsg("rds.runonce"));
	private JRadioButton btnTakeForSystem = new JRadioButton(dialogMsg.getMsg("rds.systemstore"));
	private JRadioButton btnTakeForUser = new JRadioButton(dialogMsg.getMsg("rds.userstore"));
	private JRadioButton btnTakeForTemp = new JRadioButton(dialogMsg.getMsg("rds.tempstore"));
	/**
	 * Its name is shown in the subtitle, and unless run once is chosen it is passed to the save
	 * call.
	 */
	private DataSourceConfiguration dsc;

	/**
	 * Shows the ReportDataSourceDialog and returns the given configuration
	 */
	public static DataSourceConfiguration execute(final Frame owner, final DataSourceConfiguration dsc) {
		ReportDataSourceDialog dlg = new ReportDataSourceDialog(owner, dsc);
		dlg.setVisible(true);
		// Returns the argument itself, so the caller gets the same object whether or not it was
		// saved.
		return dsc;
	}

	/**
	 * Creates a new ReportDataSourceDialog
	 */
	private ReportDataSourceDialog(final Frame owner, final DataSourceConfiguration dsc) {
		super(owner, true);
		this.dsc = dsc;
		jbInit();
	}

	/**
	 * Initialize gui
	 */
	private void jbInit() {
		// only allow storing on writeable levels
		btnTakeForSystem.setEnabled(ConfigurationManager.isWriteable(1));
		// Level 2 here is the same number the save call uses for the user button, as level 1 above
		// is for the system button. The temp option is always enabled.
		btnTakeForUser.setEnabled(ConfigurationManager.isWriteable(2));
		// grp options
		final ButtonGroup grpOptions = new ButtonGroup();
		// The order of these adds fixes the order getElements returns, which both arrow actions
		// walk.
		grpOptions.add(btnRunOnce);
		grpOptions.add(btnTakeForSystem);
		grpOptions.add(btnTakeForUser);
		grpOptions.add(btnTakeForTemp);
		// select next action
		final AbstractAction actionNext = new AbstractAction() {
			/**
			 * generated SerialVersionUID
			 */
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				// Walks the group in order. After passing the selected button, it focuses and
				// selects the first enabled button that follows, skipping disabled ones. For
				// example, with run once selected, system disabled and user enabled, Down selects
				// user. On the last enabled button nothing changes.
				final Enumeration enumeration = grpOptions.getElements();
				boolean isSelected = false;
				while (enumeration.hasMoreElements()) {
					final AbstractButton btn = (AbstractButton)enumeration.nextElement();
					if (isSelected != false && btn.isEnabled()) {
						btn.requestFocus();
						btn.setSelected(true);
						break;
					} else if (btn.isSelected()) {
						isSelected = true;
					}
				}
			}
		};

		// select previous action
		final AbstractAction actionPrevious = new AbstractAction() {
			/**
			 * generated SerialVersionUID
			 */
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				final Enumeration enumeration = grpOptions.getElements();
				// Remembers the last enabled button seen before the selected one, and moves the
				// selection there when the selected one is reached. If no enabled button comes
				// before the selected one, nothing happens.
				AbstractButton lastSelectable = null;
				while (enumeration.hasMoreElements()) {
					final AbstractButton btn = (AbstractButton)enumeration.nextElement();
					if (btn.isSelected() && lastSelectable != null) {
						lastSelectable.requestFocus();
						lastSelectable.setSelected(true);
						break;
					}
					if (btn.isEnabled()) {
						lastSelectable = btn;
					}
				}
			}
		};
		btnRunOnce.getActionMap().put("nextSelection", actionNext);
		btnTakeForSystem.getActionMap().put("nextSelection", actionNext);
		btnTakeForUser.getActionMap().put("nextSelection", actionNext);
		btnTakeForTemp.getActionMap().put("nextSelection", actionNext);
		btnRunOnce.getActionMap().put("previousSelection", actionPrevious);
		btnTakeForSystem.getActionMap().put("previousSelection", actionPrevious);
		btnTakeForUser.getActionMap().put("previousSelection", actionPrevious);
		btnTakeForTemp.getActionMap().put("previousSelection", actionPrevious);
		// up/down key
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
		// getInputMap without arguments is the WHEN_FOCUSED map, so the arrow keys act only on the
		// radio button that has focus.
		btnRunOnce.getInputMap().put(stroke, "nextSelection");
		btnTakeForSystem.getInputMap().put(stroke, "nextSelection");
		btnTakeForUser.getInputMap().put(stroke, "nextSelection");
		btnTakeForTemp.getInputMap().put(stroke, "nextSelection");
		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
		btnRunOnce.getInputMap().put(stroke, "previousSelection");
		btnTakeForSystem.getInputMap().put(stroke, "previousSelection");
		btnTakeForUser.getInputMap().put(stroke, "previousSelection");
		btnTakeForTemp.getInputMap().put(stroke, "previousSelection");

		// Starting with run once selected gives the group a selection that both arrow actions can
		// start from, and pressing OK without a change saves nothing.
		btnRunOnce.setSelected(true);
		setTitle(dialogMsg.getMsg("dsm.title"));
		Icon icon = dialogMsg.getIcon("defaultDriver.png");
		InetTitlePanel titlePanel = LaF.createNorthPanel(
				dialogMsg.getMsg("rds.subtitle"),
				dialogMsg.getMsg("rds.description", dsc.getConfigurationName()),
				icon);

		Box options = Box.createVerticalBox();
		final JPanel buttonPanel = new JPanel();
		options.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		options.add(btnRunOnce);
		options.add(btnTakeForSystem);
		options.add(btnTakeForUser);
		options.add(btnTakeForTemp);
		buttonPanel.setBorder(LaF.getBorder(1));
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttonPanel.add(btnOk);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(titlePanel, BorderLayout.NORTH);
		getContentPane().add(options, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		btnOk.addActionListener(this);
		getRootPane().setDefaultButton(btnOk);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		LaF.center(this);
	}

	/**
	 * The action listener for this dialog
	 */
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnOk) {
			// Run once skips every save. Otherwise the selected button decides the level number
			// passed to the save call. Disabled buttons cannot be clicked and the arrow actions
			// skip them, so a level that is not writeable is not chosen here.
			if (!btnRunOnce.isSelected()) {
				if (btnTakeForSystem.isSelected()) {
					DataSourceConfigurationManager.saveDataSourceConfiguration(dsc, 1);
				} else if (btnTakeForUser.isSelected()) {
					DataSourceConfigurationManager.saveDataSourceConfiguration(dsc, 2);
				} else if (btnTakeForTemp.isSelected()) {
					DataSourceConfigurationManager.saveDataSourceConfiguration(dsc, 4);
				}
			}
			// Disposing after the save lets the blocked setVisible in execute return.
			dispose();
		}

	}

}
