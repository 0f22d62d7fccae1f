/*
 * Text field inside a LicensePane where the user types or pastes license keys. Enter, comma,
 * semicolon or space, a paste, or losing focus runs acceptLicenseText, which strips one trailing
 * separator, clears the field and asks the pane to add the key. Backspace at the start pulls the
 * last license back into the field for editing, and Left or Home at the start moves the mark to
 * earlier components. Key events resize the field or scroll the pane so the caret stays visible,
 * and changes are reported through the pane's fireLicenseChanged.
 */
package com.inet.report.configuration.renderer.license;

import java.awt.Dimension;
import java.awt.Graphics;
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

public class LicenseTextField extends JTextField implements KeyListener, FocusListener {
    private LicensePane licensepane;

    private static final long serialVersionUID = 1L;

    /**
     * Set when Backspace at the start pulled a license back; keyReleased uses it to write that
     * text into the field again.
     */
    private boolean backspaced = false;

    /**
     * Text of the license last removed through removeLastLicense.
     */
    private String lastLicense;

    /**
     * License label created by the latest accept, or null when the accepted text was empty.
     */
    private LicenseLabel newLic = null;

    /**
     * Set when licenses were removed or added since focus was gained; focusLost then fires
     * LicenseChanged.
     */
    private boolean licenseschanged = false;

    private boolean autofocus;

    /**
     * The field's own paste action, looked up before its key binding is replaced below.
     */
    private Action pasteAction = null;

    /**
     * Create a new LicenseTextField with the given parameters.
     * 
     * @param lp
     *            The LicensePane using this LicenseTextField.
     * @param autofocus
     *            If a new LicenseLabel should be focused as soon it is added.
     */
    public LicenseTextField( LicensePane lp, boolean autofocus ) {
        super();
        this.licensepane = lp;
        this.autofocus = autofocus;
        // A basic UI with zero margin and no opaque background, using the pane's colors.
        setUI(new BasicTextFieldUI());
        setMargin(new Insets(0, 0, 0, 0));
        setForeground(lp.getNonSelectionForeground());
        this.setSelectedTextColor(licensepane.getSelectionForeground());
        this.setSelectionColor(licensepane.getSelectionBackground());
        setOpaque(false);
        addFocusListener(this);
        addKeyListener(this);
        // getMenuShortcutKeyMask is not usable in a headless environment, so Ctrl is taken there.
        int shortcutMask;
        if( !GraphicsEnvironment.isHeadless() ) {
            shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        } else {
            shortcutMask = InputEvent.CTRL_MASK;
        }

        // CHECKSTYLE IGNORE Indentation FOR NEXT 5 LINES
        Object value = getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutMask));
        // Falls back to the Ctrl+V binding when the shortcut mask has no paste entry.
        if( value == null ) {
            value = getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        }
        if( value != null ) {
            pasteAction = getActionMap().get(value);
        }

        // CHECKSTYLE IGNORE Indentation FOR NEXT 1 LINE
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutMask), "LicensePaste");

        // Runs the original paste, then accepts the whole field text as one license. If one was
        // added, it is focused or scrolled into view and a change is fired; otherwise the pane
        // scrolls to its top-left corner.
        getActionMap().put("LicensePaste", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent paramActionEvent ) {
                if( pasteAction != null ) {
                    pasteAction.actionPerformed(paramActionEvent);
                }
                acceptLicenseText();
                if( newLic != null ) {
                    // set focus to the newly added license
                    if( LicenseTextField.this.autofocus ) {
                        newLic.requestFocus();
                    } else {
                        LicenseTextField.this.licensepane.scrollToBounds(newLic.getBounds(), true);
                    }
                    LicenseTextField.this.licensepane.fireLicenseChanged();
                } else {
                    LicenseTextField.this.licensepane.scrollToBounds(new Rectangle(0, 0, 0, 0), true);
                }
            }
        });
    }

    /**
     * Processes the special keys that accept, mark or remove licenses.
     */
    @Override
    public void keyPressed( KeyEvent e ) {
        // -------------Accept license text ----------------
        if( (e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_COMMA) || (e.getKeyCode() == KeyEvent.VK_SEMICOLON) || (e.getKeyCode() == KeyEvent.VK_SPACE) ) {
            // The separator key is accepted here on press; keyReleased then clears whatever the
            // key itself typed.
            acceptLicenseText();
        }

        // mark the previous License
        if( e.getKeyCode() == KeyEvent.VK_LEFT && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK ) {
            // Only at the start of the text, and not with Shift alone, does Left move the mark to
            // the previous component.
            if( getCaretPosition() == 0 ) {
                licensepane.markPreviousComponent();
            }
        }

        // remove marked or last License
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            if( getCaretPosition() == 0 ) {
                // The removed license's text moves into the field; keyReleased writes the same
                // text again, so after the key is released the field shows exactly that license.
                lastLicense = licensepane.removeLastLicense();
                this.setText(lastLicense);
                backspaced = true;
                licenseschanged = true;
            }
        }

        // go to the first license
        if( e.getKeyCode() == KeyEvent.VK_HOME ) {
            if( getCaretPosition() == 0 && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK ) {
                licensepane.markComponent(0);
            }
        }
        // Relayout, then keep the caret visible.
        validate();
        scrollToCaret();
    }

    private void acceptLicenseText() {
        // remove a trailing ',' or ';'.
        String s = getText().trim();
        if( s.endsWith(",") || s.endsWith(";") ) {
            s = s.substring(0, s.length() - 1);
        }
        setText(" ");
        newLic = null;
        if( s.length() > 0 ) {
            newLic = licensepane.addNewLicense(s, false);
        }
    }

    /**
     * Turns the caret rectangle into pane coordinates by adding the field's x offset; the field's
     * own bounds are used when modelToView returns null.
     */
    private void scrollToCaret() {
        try {
            int pos = getCaretPosition();
            if( pos < 0 ) {
                pos = 0;
            }
            Rectangle r1 = getUI().modelToView(this, pos);
            Rectangle myBounds = getBounds();
            Rectangle r = null;
            if( r1 != null ) {
                r = new Rectangle(r1.x + myBounds.x, r1.y, r1.width, r1.height);
            } else {
                // might happen, if editfield.length=0.
                r = myBounds;
            }

            if( r != null ) {
                licensepane.scrollToBounds(r, false);
            }
        } catch( BadLocationException ble ) {
            ble.printStackTrace(System.err);
        }
    }

    @Override
    public void keyReleased( KeyEvent e ) {
        if( (e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_COMMA) || (e.getKeyCode() == KeyEvent.VK_SEMICOLON) || (e.getKeyCode() == KeyEvent.VK_SPACE) ) {
            // delete license text from TextField
            setText("");
            if( newLic != null ) {
                licensepane.fireLicenseChanged();
            }
        } else if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            if( backspaced ) {
                setText(this.lastLicense);
                backspaced = false;
            }
        }
        scrollToCaret();
    }

    @Override
    public void keyTyped( KeyEvent e ) {
        // add key pressed to Text in TextField and recalculate Size of TextField.
        String changedText = this.getText() + e.getKeyChar() + " ";
        Graphics g = getGraphics();
        int newwidth = g.getFontMetrics().stringWidth(changedText);
        int newheight = g.getFontMetrics().getHeight();
        Dimension d = new Dimension(newwidth, newheight);
        this.setPreferredSize(d);
        this.setMinimumSize(d);
        this.setSize(d);
        this.validate();
        licensepane.validate();
        // A caret at the end of the text scrolls the pane to its end; otherwise it scrolls just to
        // the caret.
        if( getCaretPosition() == this.getText().length() ) {
            licensepane.scrollToEnd();
        } else {
            scrollToCaret();
        }
        licensepane.fireChangeEvent();
    }

    /**
     * When the TextField gains focus, it calls the licensepane to mark the textfield.
     */
    @Override
    public void focusGained( FocusEvent e ) {
        licensepane.textfieldMarked();
        // Starts a new count of changes for this focus period.
        licenseschanged = false;
        scrollToCaret();
    }

    @Override
    public void focusLost( FocusEvent e ) {
        // Leftover text is accepted as a license before focus leaves, so typed keys are not lost.
        if( getText().length() > 0 ) {
            select(0, 0);
            acceptLicenseText();
            if( newLic != null ) {
                if( autofocus ) {
                    newLic.requestFocus();
                }
                licenseschanged = true;
            }
            setText("");
        }
        if( licenseschanged ) {
            licensepane.fireLicenseChanged();
        }
    }

    @Override
    public void setCaretPosition( int pos ) {
        // Negative positions are clamped to 0 before reaching the super class.
        if( pos < 0 ) {
            pos = 0;
        }
        super.setCaretPosition(pos);
    }
}
