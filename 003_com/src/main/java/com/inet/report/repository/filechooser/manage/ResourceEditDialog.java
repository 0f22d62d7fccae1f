/*
 * Extends the input dialog with a name field, a message and a folder tree, so the user can choose
 * a name and a target folder for a resource. The super constructor runs initContent with show
 * false. This constructor then shows or hides the name row, preselects the parent folder of the
 * first resource, and finally opens the modal dialog, which blocks until it closes. OK passes the
 * map from getInputValue to the validator.
 */
package com.inet.report.repository.filechooser.manage;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.directorytree.FolderTreePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ResourceEditDialog extends InputDialog {
	
	
	private JTextField nameField;
	private JLabel messageLabel;
	private JLabel titleLabel;
	
	private FolderTreePanel folderTree;
	
	private final boolean nameRequired;
	
	/**
	 * resources must hold at least one element. Only the first one supplies the initial name and
	 * the preselected folder.
	 */
	public ResourceEditDialog(String title, String message, String titleLabel, boolean nameRequired, DavResource[] resources, Component parent, InputValidator validator, FileChooserContext context) {
		super(title, message, resources[0].getName(), parent, validator, false, context);
		this.nameRequired = nameRequired;
		
		if(!nameRequired) {
			this.titleLabel.setVisible(false);
			this.nameField.setVisible(false);
		} else {
			this.titleLabel.setVisible(true);
			this.nameField.setVisible(true);
		}
		
		folderTree.setAccessFilter(2);
		folderTree.setSelectedFolder(resources[0].getParent());
		
		this.titleLabel.setText(titleLabel);
		getDialog().setVisible(true);
		
	}

	@Override
	protected Object getInputValue() {
		Map retMap = new HashMap();
		
		String name = nameField.getText();
		DavFolder folder = folderTree.getSelectedFolder();
		
		if(name.trim().length() > 0) {
			retMap.put("NAME", name);
			retMap.put("PATH", folder);
			return retMap;
		} else {
			if(!nameRequired) {
				retMap.put("PATH", folder);
				return retMap;
			}
		}
		return null;
	}

	@Override
	protected void initContent(JPanel contentPane) {
		contentPane.setPreferredSize(new Dimension(300, 300));
		
		JPanel nameSelection = new JPanel(new GridBagLayout());
		
		titleLabel = new JLabel();
		
		
		nameSelection.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		
		nameField = new JTextField();
		nameField.addActionListener(getOkAction());
		
		nameSelection.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		
		messageLabel = new JLabel();
		nameSelection.add(messageLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		
		folderTree = new FolderTreePanel(getContext(), false);
		
		nameSelection.add(folderTree, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		
		contentPane.add(nameSelection, BorderLayout.CENTER);
		
		messageLabel.setText(getMessage());
		
		if(getInitValue() != null) {
			nameField.setText(getInitValue());
		}
		
		nameField.requestFocus();
		nameField.selectAll();
		
	}

}
