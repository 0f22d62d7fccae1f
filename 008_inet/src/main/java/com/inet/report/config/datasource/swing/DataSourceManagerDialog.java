/*
 * Shows a modal dialog with one DataSourceEditor tab for each configuration scope the manager
 * reports as readable, and can preselect a given configuration. execute builds the dialog and then
 * blocks in setVisible until it is disposed by the close button, Escape or the window's close box.
 * Editors report back through this dialog's actionPerformed, which starts the editing of their
 * configuration, and the help button opens the help page.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * The main dialog.
 */
public class DataSourceManagerDialog extends JDialog implements ActionListener {
	private JButton closeButton, helpButton;
	private JTabbedPane tabs;
	private DataSourceConfiguration configuration;
	
	public static void execute(Frame parent, DataSourceConfiguration config) {
		new DataSourceManagerDialog(parent, config).setVisible(true);
	}
	
	private DataSourceManagerDialog(Frame parent, DataSourceConfiguration config) {
		super(parent, true);
		this.configuration = config;
		
		buildLayout();
	}

	private void buildLayout() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		setTitle(Resources.getString("dsm.title"));
		JPanel content = new JPanel(new BorderLayout());

		Icon driverIcon = Resources.getIcon("defaultDriver.png");
		content.add(LaF.createNorthPanel(Resources.getString("dsm.subtitle"), Resources.getString("dsm.description"), driverIcon), BorderLayout.NORTH);

		// The tab count can be anywhere from zero to three, so a tab's index does not tell which
		// scope it holds.
		tabs = new JTabbedPane();
		tabs.setName("dsm.tabs");
		// scopes: 1 = system, 2 = user, 4 = temporary
		addTab("dsm.systemtab", 1);
		addTab("dsm.usertab", 2);
		addTab("dsm.temptab", 4);
		tabs.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		content.add(tabs, BorderLayout.CENTER);
		if(configuration!=null) {
			// Searches from the last tab to the first, so when several editors accept the
			// configuration the temporary tab wins over the user tab, and the user tab over the
			// system tab.
			for(int i=tabs.getTabCount()-1; i>=0;i--) {
				// The cast holds because addTab is the only code that adds components to the tabs,
				// and it adds only DataSourceEditor instances.
				DataSourceEditor editor = (DataSourceEditor)tabs.getComponentAt(i);
				if(editor.selectConfiguration(configuration)) {
					tabs.setSelectedComponent(editor);
					break;
				}
			}
		}


		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(LaF.getBorder(1));
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		
		closeButton = new JButton(Resources.getString("close"));
		closeButton.setName("inet.lib.close");
		buttonPanel.add(closeButton);
		helpButton = new JButton(Resources.getString("help"));
		helpButton.setName("inet.lib.help");
		buttonPanel.add(helpButton);
		
		content.add(buttonPanel, BorderLayout.SOUTH);
		
		c.add(content, BorderLayout.CENTER);

		closeButton.addActionListener(this);
		helpButton.addActionListener(this);
		
		// close dialog via escape key
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// This binding applies only while focus is inside the content panel, which holds every
		// control in the dialog.
		content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,"escape");
		content.getActionMap().put("escape",new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		// Enter presses the close button unless the focused component uses the key itself.
		getRootPane().setDefaultButton( closeButton );	
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );		
		LaF.center(this);
	}

	private void addTab(String resourceKey, int scope) {
		// A scope that cannot be read gets no tab at all, not a disabled one.
		if(!DataSourceConfigurationManager.isReadable(scope))
			return;
		final DataSourceEditor tab = new DataSourceEditor(scope, false);
		tab.setName(resourceKey);
		tab.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		// the user scope tab shows the name of the current user
		tabs.add(Resources.getString(resourceKey)+(scope==2?
				(" ("+System.getProperty("user.name")+")"):""), tab);
		// Events from the editor come back to actionPerformed, which passes them on to
		// editConfiguration2.
		tab.addActionListener(this);
	}

	/** @inheritDoc */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if(source==closeButton)
			dispose();
		else if(source==helpButton)
			HelpLinks.showHelp(this,"DataSourceManager");
		// This is a separate check and not an else branch. Only editor events reach it, because
		// the buttons are not editors.
		if(source instanceof DataSourceEditor)
			((DataSourceEditor)source).editConfiguration2();
	}
	
}
