/*
 * Text field that follows the row of key labels in a LicensePane and turns typed or pasted text
 * into labels through the pane's addNewLicense. Enter, comma, semicolon and space accept the text
 * on key press, and the matching key release clears the field and fires the pane's change event if
 * a label was added. Backspace at the start pulls the last label back into the field for editing.
 * Focus and key handlers keep the pane's marker and horizontal scroll in step with the caret, and
 * focus loss accepts any leftover text.
 */
package com.inet.report.config.gui.widget;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.BadLocationException;

/**
 * A simple text field with support of shifting text into a label lying left of it
 * for licensing of jreport-components swing.
 *
 */
public class LicenseTextField extends JTextField implements KeyListener, FocusListener {
	private LicensePane licensepane;
	private static final long serialVersionUID = 1L;
	/**
	 * Set when backspace at the start pulls a label back; keyReleased then sets lastLicense again,
	 * so the field ends holding exactly the removed key's text.
	 */
	private boolean backspaced = false;
	private String lastLicense;
	/**
	 * Label made by the last acceptLicenseText, or null if nothing was added; the paste action,
	 * keyReleased and focusLost decide on firing and focus by it.
	 */
	private LicenseLabel newLic = null;
	/**
	 * Cleared on focus gain and set when a label is pulled back or added on focus loss, so
	 * focusLost fires one LicenseChanged for the whole focus period.
	 */
	private boolean licenseschanged = false;
	private boolean autofocus;
	/**
	 * The field's own paste action, looked up before its binding is replaced, so the replacement
	 * can still insert clipboard text first.
	 */
	private Action pasteAction = null;
	/**
	 * Create new LicenseField as an extension of JTextField
	 * @param licensepane the license container
	 * @param autofocus whether a newly added {@link LicenseLabel} should get the focus automatically
	 * after {@link LicensePane#addNewLicense(String, boolean)}
	 */
	public LicenseTextField(LicensePane licensepane, boolean autofocus) {
		this.licensepane = licensepane;
		this.autofocus = autofocus;
		setUI(new BasicTextFieldUI());
		setMargin(new Insets(0, 0, 0, 0));
		// Colors come from the pane's reference JTextField, so this field matches it despite
		// having its own basic UI.
		setForeground(licensepane.getNonSelectionForeground());
		setSelectedTextColor(licensepane.getSelectionForeground());
		setSelectionColor(licensepane.getSelectionBackground());
		setOpaque(false);
		addFocusListener(this);
		addKeyListener(this);
		int modifier;
		// Toolkit.getMenuShortcutKeyMask throws HeadlessException when headless, so Ctrl is used
		// there instead.
		if (!GraphicsEnvironment.isHeadless()) {
			modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		} else {
			modifier = InputEvent.CTRL_MASK;
		}
		Object pasteKey = getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifier));
		// Falls back to the plain Ctrl-V binding when no action is bound under the menu shortcut
		// mask.
		if (pasteKey == null) {
			pasteKey = getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		}
        if (pasteKey != null) {
            pasteAction = getActionMap().get(pasteKey);
        }
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifier), "LicensePaste");
		getActionMap().put("LicensePaste", new AbstractAction(){
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (pasteAction != null) {
                    pasteAction.actionPerformed(e);
                }
                // Accepts right after pasting, so pasted keys become labels at once.
                acceptLicenseText();
                if (newLic != null) {
                    if (LicenseTextField.this.autofocus) {
                        newLic.requestFocus();
                    } else {
                        LicenseTextField.this.licensepane.scrollToBounds(newLic.getBounds(), true);
                    }
                    licensepane.fireLicenseChanged();
                } else {
                    // No label added: a zero rectangle at x 0 scrolls the view back to its left
                    // edge, e.g. view x 40 gives leftsize -40.
                    licensepane.scrollToBounds(new Rectangle(0, 0, 0, 0), true);
                }
            }
		});
	}
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA
				|| e.getKeyCode() == KeyEvent.VK_SEMICOLON
				|| e.getKeyCode() == KeyEvent.VK_SPACE) {
            acceptLicenseText();
		}
        // Left without Shift alone at the start leaves the field and marks the previous label.
        if (e.getKeyCode() == KeyEvent.VK_LEFT && e.getModifiersEx() != InputEvent.SHIFT_DOWN_MASK &&
                getCaretPosition() == 0) {
			licensepane.markPreviousComponent();
		}
		// The returned text is empty when the pane has no label or is disabled.
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && getCaretPosition() == 0) {
			lastLicense = licensepane.removeLastLicense();
			setText(lastLicense);
			backspaced = true;
			licenseschanged = true;
		}
        if (e.getKeyCode() == KeyEvent.VK_HOME && getCaretPosition() == 0 &&
                e.getModifiersEx() != InputEvent.SHIFT_DOWN_MASK) {
            licensepane.markComponent(0);
        }
		validate();
        scrollToCaret();
	}
	/**
	 * Add a new LicenseLabel and remove the typed text from the LicenseTextfield and
	 * set <code>newLic</code>to the new <code>LicenseLabel</code> or <code>NULL</code>.
	 */
	private void acceptLicenseText() {
	    String lic = getText().trim();
	    // Drops one trailing separator, so "ABC," is passed on as "ABC".
	    if (lic.endsWith(",") || lic.endsWith(";")) {
	        lic = lic.substring(0, lic.length()-1);
	    }
        setText(" ");
	    newLic = null;
	    if (lic.length() > 0) {
		    newLic = licensepane.addNewLicense(lic, false);
	    }
	}
    /**
     * scroll to the current caret position within this component
     */
    private void scrollToCaret() {
        try {
            int pos = getCaretPosition();
            if (pos < 0) {
                pos = 0;
            }
            final Rectangle rect = getUI().modelToView(this, pos);
            Rectangle lastbounds = getBounds();
            if (rect != null) {
                lastbounds = new Rectangle(rect.x+lastbounds.x, rect.y, rect.width, rect.height);
            }
            if (lastbounds != null) {
                licensepane.scrollToBounds(lastbounds, false);
            }
        } catch (BadLocationException e1) {
            e1.printStackTrace(System.err);
        }

    }
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA 
				|| e.getKeyCode() == KeyEvent.VK_SEMICOLON 
				|| e.getKeyCode() == KeyEvent.VK_SPACE) {
			setText("");
			if (newLic != null) {
				licensepane.fireLicenseChanged();
			}
		} else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && backspaced) {
			setText(lastLicense);
			backspaced = false;
		}
		scrollToCaret();
	}
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	public void keyTyped(KeyEvent e) {
		// Sizes the field to its text plus the typed char and a space, so the scroll view widens
		// before the char appears.
		String string = getText()+e.getKeyChar()+" ";
		int width = getGraphics().getFontMetrics().stringWidth(string);
		int height = getGraphics().getFontMetrics().getHeight();
		final Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setMinimumSize(d);
		setSize(d);
		validate();
		licensepane.validate();
        // Caret at the end means typing at the tail, so the pane scrolls fully right.
        if (getCaretPosition() == getText().length()) {
            licensepane.scrollToEnd();
        } else {
            scrollToCaret();
        }
		licensepane.fireChangeEvent();
	}
	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
	 */
	public void focusGained(FocusEvent arg0) {
		// Index is count/2 because each key takes a label plus a separator label, which puts the
		// field just past the last key.
		licensepane.textfieldMarked();
		licenseschanged = false;
		scrollToCaret();
	}
	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
	 */
	public void focusLost(FocusEvent arg0) {
		// Leftover text is accepted on focus loss; the selection is cleared first.
		if (getText().length() > 0) {
			select(0, 0);
			acceptLicenseText();
			if (newLic != null) {
				if (autofocus) {
					newLic.requestFocus();
				}
				licenseschanged = true;
			}
			setText("");
		}
		if (licenseschanged) {
			licensepane.fireLicenseChanged();
		}
	}
	@Override
	public void setCaretPosition(int position) {
		// Negative positions are clamped to 0, since JTextField rejects them with
		// IllegalArgumentException.
		if (position < 0) {
			position = 0;
		}
		super.setCaretPosition(position);
	}
}
