/*
 * Turns the text typed into a TagSelectionPanel's input into tag chips when the add action fires.
 * It reads and writes the panel's package-private fields directly. The input is split on commas,
 * and each valid name gets a chip in the panel's TagIndex and is recorded in both the chooser's
 * tag catalog and the input's suggestion model. The input is then cleared and the chip area
 * scrolled to the bottom.
 */
package com.inet.report.repository.filechooser.tagging;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class TagAddListener implements ActionListener {

    final TagSelectionPanel panel;

    TagAddListener(TagSelectionPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        // The whole trimmed input must be at least three characters long. Each comma-separated
        // piece is checked again below, so "ab, report" adds only "report".
        if (panel.tagInput.getText().trim().length() >= 3) {

            try {
                // Any exception from removing the placeholder label is ignored.
                panel.tagsPanel.remove(panel.noTagsLabel);
            } catch (Exception e) {
                //nothing to do here
            }

            StringTokenizer commaSeparatedTags = new StringTokenizer(panel.tagInput.getText(), ",");

            while (commaSeparatedTags.hasMoreElements()) {
                String tag = ((String) commaSeparatedTags.nextElement()).trim();
                if (tag.length() >= 3) {
                    addTagChip(tag);

                    // add the tag to the panel chooser model
                    panel.chooser.getTagModel().addTag(tag);
                    // add the tag to the combo box model of the tag input
                    panel.tagModel.addTag(tag);
                }
            }

            panel.tagInput.setText("");
            panel.tagInput.requestFocus();
        }

        // This runs even when nothing was added, and the button stays disabled until the input
        // listeners enable it again.
        panel.addButton.setEnabled(false);
        // Deferred so the scroll bar maximum reflects the revalidated layout, which keeps the
        // newest chip in view.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                panel.scrollPane.getVerticalScrollBar().setValue(panel.scrollPane.getVerticalScrollBar().getMaximum());
            }

        });
    }

    /**
     * A new chip covers every resource in panel.tags, so its count reads n/n. If the index already
     * holds that name, the old component is swapped out at its z-order position. That keeps the
     * chip's place and also clears any removed mark.
     */
    private void addTagChip(String tag) {
        TagChip chip = new TagChip(tag, panel.tags, panel.tags.size(), panel.editable);
        chip.addMouseListener(panel.chipListener);
        boolean newChip = panel.tagIndex.addOrReplaceChip(chip);
        if (newChip) {
            panel.tagsPanel.add(chip);
            panel.tagsPanel.doLayout();
            panel.tagsPanel.revalidate();
            panel.tagsPanel.repaint();
        } else {
            Component[] components = panel.tagsPanel.getComponents();
            for (int i = 0; i < components.length; i++) {
                Component currentComponent = components[i];
                if (currentComponent instanceof JPanel) {
                    if (((TagChip) currentComponent).toString().equals(tag)) {
                        int index = panel.tagsPanel.getComponentZOrder(currentComponent);
                        panel.tagsPanel.remove(currentComponent);
                        panel.tagsPanel.add(chip, index);
                        panel.tagsPanel.doLayout();
                        panel.tagsPanel.revalidate();
                        panel.tagsPanel.repaint();
                    }
                }
            }
        }
    }

}
