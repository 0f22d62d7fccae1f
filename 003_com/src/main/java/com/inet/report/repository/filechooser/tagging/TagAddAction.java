package com.inet.report.repository.filechooser.tagging;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Adds the tags entered in the tag input field as chips. */
class TagAddAction implements ActionListener {
    /**
     * Reads and changes the owner's package-private fields directly.
     */
    final TagPanel owner;

    TagAddAction(TagPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        // Short input skips adding, but the button is still disabled and the view still scrolls to
        // the bottom.
        if (owner.tagInput.getText().trim().length() >= 3) {
            // remove message text as soon as first chip is inserted
            try {
                // Runs on every add; removing a label that is not in the panel has no effect.
                owner.tagPanel.remove(owner.noTagsLabel);
            }
            catch (Exception ex) {
                // if no label was created this will throw an exception
            }

            // multiple Tags in tagInput-Field
            StringTokenizer st = new StringTokenizer(owner.tagInput.getText(), ",");

            // every comma separated token becomes its own tag
            while (st.hasMoreElements()) {
                String token = (String)st.nextElement();
                token = token.trim();

                // before adding a new tag, check size
                if (token.length() >= 3) {
                    addTagItem(token);
                    // put it in model, it is also part of all tags in combo
                    // popup
                    owner.context.getTagStore().addTag(token);
                    owner.tagModel.addTag(token);
                }
            }

            // Clearing the text fires the document listener, which also disables the add button.
            owner.tagInput.setText(""); // clear tagInput-Field
            owner.tagInput.requestFocus();
        }

        owner.addButton.setEnabled(false);

        // Deferred so the scroll maximum already includes the newly laid out chips.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // scroll to bottom of scrollable view
                owner.scroller.getVerticalScrollBar().setValue(owner.scroller.getVerticalScrollBar().getMaximum());
            }
        });
    }


    /**
     * New chip counts all current resources, so it is shown as applying to every one of them.
     */
    private void addTagItem(String tagName) {
        // add chip to view
        TagChip tag = new TagChip(tagName, owner.resources, owner.resources.size(), owner.isEditable);

        tag.addMouseListener(owner.mouseHandler);

        // false means the mapping already holds this tag name.
        boolean isNew = owner.tagMapping.addChip(tag);

        if (isNew) {
            // new chip can be added
            owner.tagPanel.add(tag);
            owner.tagPanel.doLayout();
            owner.tagPanel.revalidate();
            owner.tagPanel.repaint();
        }
        else {
            // chip already exists: replace the shown chip with the new one
            // at the same position
            for (Component c : owner.tagPanel.getComponents()) {
                if (c instanceof JPanel) {
                    // Assumes every JPanel child is a TagChip; the replacement keeps its z-order
                    // position.
                    if (((TagChip)c).toString().equals(tagName)) {
                        int idxN = owner.tagPanel.getComponentZOrder(c);
                        owner.tagPanel.remove(c);
                        owner.tagPanel.add(tag, idxN);
                        owner.tagPanel.doLayout();
                        owner.tagPanel.revalidate();
                        owner.tagPanel.repaint();
                    }
                }
            }
        }
    }
}
