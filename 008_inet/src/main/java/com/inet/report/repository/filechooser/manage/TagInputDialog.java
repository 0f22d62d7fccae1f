/*
 * Shows a modal dialog with a heading label over a tag selection panel for the chooser's current
 * resources. The base constructor builds it through buildContent and displays it at once, so
 * construction blocks until the dialog closes.
 */
package com.inet.report.repository.filechooser.manage;

import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.tagging.TagSelectionPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TagInputDialog extends InputDialog {

    private TagSelectionPanel selectionPanel;


    public TagInputDialog(String title, String label, Component client, InputValidator validator, ChooserState context) {
        super(title, label, "", client, validator, true, context);
    }

    @Override
    protected Object getValue() {
        // The validator receives the panel itself rather than a list of tags, so it must read the
        // selection from the panel.
        if (selectionPanel != null)
            return selectionPanel;
        return null;
    }

    @Override
    protected void buildContent(JPanel parentPane) {
        parentPane.setPreferredSize(new Dimension(400, 270));
        JLabel titleLabel = new JLabel(getLabel());
        titleLabel.setBorder(new EmptyBorder(0, 0, 10, 0));
        parentPane.add(titleLabel, BorderLayout.NORTH);
        selectionPanel = new TagSelectionPanel(true, getContext());
        selectionPanel.setTags(Arrays.asList(getContext().getCurrentResources()));
        parentPane.add(selectionPanel, BorderLayout.CENTER);
    }
}
