/*
 * Keyboard handling for a MultiSelectBox text field: the arrow keys open the popup or move within
 * it, and other keys filter the list by the field's text.
 */
package com.inet.viewer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

class MultiSelectKeyListener extends KeyAdapter {

    private final MultiSelectBox owner;

    MultiSelectKeyListener(MultiSelectBox msb) {
        super();
        this.owner = msb;
    }

    public void keyPressed(KeyEvent e) {
        // While hidden, Up or Down clears the filter, opens the popup and moves focus to the list;
        // while shown, the event is forwarded to the list so its highlight moves.
        if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
            if (!owner.getPopupMenu().isVisible()) {
                ((MultiSelectBox.ItemListModel)MultiSelectBox.getList(owner).getModel()).filterByPrefix(null);
                owner.setPopupVisible(true);
                MultiSelectBox.getList(owner).requestFocusInWindow();
            } else {
                MultiSelectBox.getList(owner).dispatchEvent(e);
            }
        }
    }

    /* filter while typing */
    public void keyReleased(KeyEvent e) {
        // Runs on key release, so the field already contains the new character; action keys,
        // Escape and Enter are skipped. An empty field removes the filter and leaves the popup as
        // it is. Otherwise the popup is shown only when some entry matches, later on the event
        // queue, and focus returns to the field so typing can continue.
        if (!e.isActionKey() && e.getKeyCode() != KeyEvent.VK_ESCAPE && e.getKeyCode() != KeyEvent.VK_ENTER) {
            MultiSelectBox.ItemListModel model = (MultiSelectBox.ItemListModel)MultiSelectBox.getList(owner).getModel();
            model.filterByPrefix(MultiSelectBox.getDisplayField(owner).getText());
            if (model.isFiltered()) {
                final boolean nonEmpty = model.getSize() > 0;
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        owner.setPopupVisible(nonEmpty);
                        if (nonEmpty) {
                            MultiSelectBox.getDisplayField(owner).requestFocusInWindow();
                        }
                    }
                });
            }
        }
    }
}
