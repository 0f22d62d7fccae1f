/*
 * Edits the text that becomes licenses in a LicensePane. Typed text is turned into a new license
 * when Enter, comma, semicolon or space is pressed, on a paste through the menu-shortcut V
 * binding, and when focus leaves a non-empty field. Backspace at the start pulls the pane's last
 * license back into the field for editing. The key and focus handlers share lastLicense, the
 * license made by the latest commit; keyTyped resizes the field to its text, and most handlers
 * scroll the pane so the caret stays visible.
 */
package com.inet.report.config.gui.widget;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.BadLocationException;

/**
 * Input field of the {@link LicensePane}.
 */
public class LicenseInputField extends JTextField implements KeyListener, FocusListener {

    /**
     * Set when a backspace at position 0 pulled a license back in. The backspace's own editing
     * runs after keyPressed, so keyReleased writes lastRemoved into the field once more and then
     * clears this flag.
     */
    private boolean restorePending = false;

    private String lastRemoved;

    private LicensePane pane;

    private LicenseLabel lastLicense;

    /**
     * True after a license was pulled back, or was committed on focus loss; focusLost then tells
     * the pane its licenses changed, and focusGained resets it.
     */
    private boolean needsScroll = false;

    /**
     * When true, a license created by a paste or by focus loss takes the input focus instead of
     * only being scrolled to.
     */
    private boolean focusNext;

    /**
     * Create an input field for the {@link LicensePane}.
     *
     * @param pane the owning component
     * @param focusNext true, if a new license should immediately receive input focus
     */
    public LicenseInputField(LicensePane pane, boolean focusNext) {
        lastLicense = null;
        this.pane = pane;
        this.focusNext = focusNext;

        // setup appearance
        setUI(new BasicTextFieldUI());
        setMargin(new Insets(0, 0, 0, 0));
        setForeground(pane.getNonSelectionForeground());
        setSelectedTextColor(pane.getSelectionForeground());
        setSelectionColor(pane.getSelectionBackground());
        setOpaque(false);

        addFocusListener(this);
        addKeyListener(this);

        // Hack to override the paste action
        Object o = getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // Some platforms have no V binding for the menu shortcut key, so the Ctrl+V binding is
        // tried instead; defaultPasteAction may still be null, and then the replacement only
        // commits the text.
        if (o == null) {
            o = getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
        }
        Action defaultPasteAction = getActionMap().get(o);

        // Only the menu-shortcut stroke is rebound. The default action runs first, so the
        // clipboard text is in the field before it is committed.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                          "LicensePaste");
        getActionMap().put("LicensePaste", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (defaultPasteAction != null) {
                    defaultPasteAction.actionPerformed(e);
                }
                // The whole field, typed text plus pasted text, becomes a single license;
                // separators inside pasted text are not split here.
                commitText();
                if (lastLicense != null) {
                    if (LicenseInputField.this.focusNext) {
                        lastLicense.requestFocus();
                    } else {
                        LicenseInputField.this.pane.scrollToBounds(lastLicense.getBounds(), true);
                    }
                    LicenseInputField.this.pane.licensesChanged();
                } else {
                    // No license was made, for example when only blanks were pasted, so the pane
                    // scrolls back to its origin.
                    LicenseInputField.this.pane.scrollToBounds(new Rectangle(0, 0, 0, 0), true);
                }

            }
        });
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Separators are handled on press, before their character is inserted; keyReleased then
        // clears the field, removing the separator typed in between, and reports the change.
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA || e.getKeyCode() == KeyEvent.VK_SEMICOLON
            || e.getKeyCode() == KeyEvent.VK_SPACE) {
            // turn the typed text into a license
            commitText();
        }

        // Plain Left, or Left with any modifiers other than exactly Shift, moves the marking to
        // the previous component; Shift+Left alone keeps extending the text selection.
        if (e.getKeyCode() == KeyEvent.VK_LEFT && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK && getCaretPosition() == 0) {
            pane.markPreviousComponent();
        }
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && getCaretPosition() == 0) {
            // remove the last license and edit its text in this field
            lastRemoved = pane.removeLastLicense();
            setText(lastRemoved);
            restorePending = true;
            needsScroll = true;
        }
        // Home at position 0, unless the modifiers are exactly Shift, marks the pane's first
        // component, index 0.
        if (e.getKeyCode() == KeyEvent.VK_HOME && getCaretPosition() == 0 && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK) {
            pane.markComponent(0);
        }

        // Validates before scrolling so the caret is measured against the current layout.
        validate();
        scrollCaretIntoView();
    }

    /**
     * Turns the trimmed text, without a trailing separator, into a new license.
     */
    private void commitText() {
        // Example: "  ABC-1; " trims to "ABC-1;" and loses the semicolon, giving "ABC-1". Only one
        // trailing separator is removed, so "A,," gives "A,". A text that is empty after trimming
        // leaves lastLicense null.
        String text = getText().trim();
        if (text.endsWith(",") || text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        // The field is left holding a single space; keyReleased and focusLost clear it afterwards.
        setText(" ");

        lastLicense = null;
        if (text.length() > 0) {
            lastLicense = pane.addNewLicense(text, false);
        }
    }

    /**
     * The caret rectangle from modelToView is relative to the field, so its x is shifted by the
     * field's x in the pane, while y is used unshifted. Without a view rectangle the field bounds
     * are scrolled to instead, and a negative caret position is clamped to 0 first.
     */
    private void scrollCaretIntoView() {
        try {
            int caretPos = getCaretPosition();
            if (caretPos < 0) {
                caretPos = 0;
            }
            Rectangle caretCoords = getUI().modelToView(this, caretPos);
            Rectangle bounds = getBounds();
            Rectangle rec = null;
            if (caretCoords != null) {
                rec = new Rectangle(caretCoords.x + bounds.x, caretCoords.y, caretCoords.width, caretCoords.height);
            } else {
                rec = bounds;
            }
            if (rec != null) {
                pane.scrollToBounds(rec, false);
            }
        } catch (BadLocationException e1) {
            e1.printStackTrace();
        }
    }

    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA || e.getKeyCode() == KeyEvent.VK_SEMICOLON
            || e.getKeyCode() == KeyEvent.VK_SPACE) {
            // This runs after the separator character was inserted, so the character is cleared
            // here. licensesChanged is called only when the press created a license, since
            // commitText resets lastLicense.
            setText("");
            if (lastLicense != null) {
                pane.licensesChanged();
            }
        } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && restorePending) {
            // restore the text of the removed license after the backspace was processed
            setText(lastRemoved);
            restorePending = false;
        }

        scrollCaretIntoView();
    }

    public void keyTyped(KeyEvent e) {
        // The typed character is not yet in the document during keyTyped, so it is appended for
        // measuring, plus a space; for example, text "AB" with "C" typed measures "ABC ".
        String text = getText() + e.getKeyChar() + " ";

        FontMetrics metrics = getGraphics().getFontMetrics();
        int width = metrics.stringWidth(text);
        int height = getGraphics().getFontMetrics().getHeight();

        Dimension dim = new Dimension(width, height);
        // All three sizes are set to the measured dimension so the field follows its text as it
        // grows.
        setPreferredSize(dim);
        setMinimumSize(dim);
        setSize(dim);

        validate();

        pane.validate();
        // With the caret at the end, the usual case while typing, the pane scrolls to its end;
        // otherwise it scrolls only to the caret.
        if (getCaretPosition() == getText().length()) {
            pane.scrollToEnd();
        } else {
            scrollCaretIntoView();
        }
        pane.inputChanged();
    }

    @Override
    public void setCaretPosition(int position) {
        // Negative positions are clamped to 0, which JTextComponent would reject with an
        // exception; scrollCaretIntoView clamps the same way.
        if (position < 0) {
            position = 0;
        }
        super.setCaretPosition(position);
    }

    /**
     * Resetting needsScroll means only changes made after this point make the next focus loss
     * report licensesChanged.
     */
    public void focusGained(FocusEvent e) {
        pane.textfieldMarked();
        needsScroll = false;
        scrollCaretIntoView();
    }

    public void focusLost(FocusEvent e) {
        // Pending text is committed when focus leaves, and with focusNext the new license takes
        // the focus.
        if (getText().length() > 0) {
            // select nothing before the text becomes a license
            select(0, 0);
            commitText();
            if (lastLicense != null) {
                if (focusNext) {
                    lastLicense.requestFocus();
                }
                needsScroll = true;
            }
            setText("");
        }
        if (needsScroll) {
            pane.licensesChanged();
        }
    }

}
