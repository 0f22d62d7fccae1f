/*
 * Shows a modal dialog that pairs a name field with a folder tree and reports the entered name and
 * destination folder. The base constructor builds the window and calls buildContent here. This
 * constructor then sets the name row's visibility, expands the tree toward the first selected
 * item's parent, and makes the dialog visible, which blocks until OK or cancel disposes it. On OK,
 * getValue packs the result into a map that the base OK action passes to the validator.
 */
package com.inet.report.repository.filechooser.manage;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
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

/**
 * DAV item operations dialog.
 *
 */
public class DavItemDialog extends InputDialog {

    /**
     * Assigned in buildContent while the base constructor runs; because these fields have no
     * initializers, those assignments survive once this constructor resumes.
     */
    private JTextField nameField;
    private JLabel descriptionLabel;
    private JLabel nameLabel;
    private FolderTreePanel folderTree;
    private final boolean nameOptional;



    public DavItemDialog( String title, String description, String actionLabel, boolean
                          onlyPath, DavResource[] selectedItems, final Component client, final
                          InputValidator validator, ChooserState context) {
        // selectedItems must hold at least one entry; the first supplies the initial name and,
        // further down, the folder the tree opens on.
        super(title, description, selectedItems[0].getName(), client, validator, false, context);
        nameOptional = onlyPath;
        if (!nameOptional) {
            nameLabel.setVisible(false);
            nameField.setVisible(false);
        } else {
            nameLabel.setVisible(true);
            nameField.setVisible(true);
        }
        folderTree.expandToLevel(2);
        folderTree.folderChanged(selectedItems[0].getParent());
        nameLabel.setText(actionLabel);
        getDialog().setVisible(true);
    }

    @Override
    protected Object getValue() {
        Map results = new HashMap();
        String name = nameField.getText();
        DavFolder destinationFolder = folderTree.getSelectedFolder();
        // A non-blank name gives NAME and PATH; a blank name gives PATH alone only when
        // nameOptional is false, otherwise null, so "  " with onlyPath true yields null.
        if(name.trim().length()>0) {
            results.put("NAME", name);
            results.put("PATH", destinationFolder);
            return results;
        }else if(!nameOptional){
            results.put("PATH", destinationFolder);
            return results;
        }
        return null;
    }


    @Override
    protected void buildContent(final JPanel parentPane) {
        parentPane.setPreferredSize(new Dimension(300, 300));
        JPanel contentPane = new JPanel(new GridBagLayout());
        nameLabel = new JLabel();
        contentPane.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,0), 0, 0));
        nameField = new JTextField();
        nameField.addActionListener(getOkAction());
        contentPane.add(nameField, new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,0), 0,0));

        descriptionLabel = new JLabel();
        contentPane.add(descriptionLabel, new GridBagConstraints (0,1,2,1,0,0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));

        folderTree = new FolderTreePanel(getContext(), false);
        contentPane.add(folderTree, new GridBagConstraints(0,2,2,1,1,1,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,5,5,0), 0,0));

        parentPane.add( contentPane, BorderLayout.CENTER );
        descriptionLabel.setText(getLabel());
        if(getInitialValue() != null) {
            nameField.setText(getInitialValue());
        }
        nameField.requestFocus();
        nameField.selectAll();
    }
}
