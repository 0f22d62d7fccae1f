/*
 * Collects license entries that are typed or pasted into a text field and hands each finished
 * entry to the owning LicensePane. Enter, comma, semicolon, space, paste and focus loss all run
 * commitLicense, which keeps the label the pane returns in pendingLabel. keyPressed commits the
 * entry; the matching keyReleased clears the field and fires the change, so the two work as a
 * pair. Backspace at position 0 loads the value from removeLastLicense into the field. keyTyped
 * grows the field to fit its text.
 */
package com.inet.report.config.gui.widget;

import java.awt.Dimension;
import java.awt.FontMetrics;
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

public class LicenseTextField extends JTextField implements FocusListener, KeyListener
{

    private LicensePane licensePane;

    private static final long serialVersionUID = 1L;

    /**
     * Set when backspace at position 0 loads savedText. keyReleased writes savedText back once,
     * undoing any edit the field's own backspace handling made in between, and then clears the
     * flag.
     */
    private boolean restorePending = false;

    private String savedText;

    /**
     * Label from the last commit, or null when the trimmed input was empty. The paste action,
     * keyReleased and focusLost check it to decide whether a change must be announced.
     */
    private LicenseLabel pendingLabel = null;

    /**
     * Set when fireLicenseChanged is still owed on focus loss, by backspace removal or a
     * focus-loss commit. Cleared on focus gain.
     */
    private boolean refreshPending = false;

    private boolean focusLabelOnAdd;

    /**
     * The field's original paste action, kept so the replacement still inserts clipboard text
     * before committing. Null if no V binding was found.
     */
    private Action pasteAction = null;

    public LicenseTextField( LicensePane licensePane, boolean focusLabelOnAdd )
    {
        this.licensePane = licensePane;
        this.focusLabelOnAdd = focusLabelOnAdd;
        setUI( new BasicTextFieldUI() );
        setMargin( new Insets( 0, 0, 0, 0 ) );
        setForeground( licensePane.getNonSelectionForeground() );
        setSelectedTextColor( licensePane.getSelectionForeground() );
        setSelectionColor( licensePane.getSelectionBackground() );
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );

        // Headless environments have no toolkit to ask, so the Ctrl mask is used there; otherwise
        // the platform's menu shortcut mask is used.
        int myMetaMask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_MASK
                : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // store old paste action
        Object obj = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, myMetaMask ) );
        // If the platform mask has no V binding, fall back to the Ctrl+V binding.
        if( obj == null )
            obj = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK ) );
        if( obj != null )
            pasteAction = this.getActionMap().get( obj );

        // set own shortcut action
        getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, myMetaMask ), "LicensePaste" ); //$NON-NLS-1$
        // Pastes through the saved action, then commits the whole field as one entry. If an entry
        // was added, it focuses or scrolls to the new label; otherwise it scrolls to the origin.
        getActionMap().put( "LicensePaste", new AbstractAction() //$NON-NLS-1$
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent ae )
            {
                if( pasteAction != null )
                    pasteAction.actionPerformed( ae );
                commitLicense();
                if( pendingLabel != null )
                {
                    if( focusLabelOnAdd )
                        pendingLabel.requestFocus();
                    else
                        LicenseTextField.this.licensePane.scrollToBounds( pendingLabel.getBounds(), true );
                    // notify license change
                    LicenseTextField.this.licensePane.fireLicenseChanged();
                }
                else
                {
                    LicenseTextField.this.licensePane.scrollToBounds( new Rectangle( 0, 0, 0, 0 ), true );
                }
            }
        } );
    }

    public void keyPressed( KeyEvent e )
    {
        if( e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA
                || e.getKeyCode() == KeyEvent.VK_SEMICOLON || e.getKeyCode() == KeyEvent.VK_SPACE )
        {
            commitLicense();
        }
        // Left arrow at position 0 passes the mark to the pane's previous component, unless the
        // modifier state is exactly Shift.
        if( e.getKeyCode() == KeyEvent.VK_LEFT && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK && getCaretPosition() == 0 )
        {
            licensePane.markPreviousComponent();
        }
        // Backspace at the start pulls the pane's last entry back into the field for editing.
        // refreshPending makes focusLost announce the removal.
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE && getCaretPosition() == 0 )
        {
            savedText = licensePane.removeLastLicense();
            setText( savedText );
            restorePending = true;
            refreshPending = true;
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME && getCaretPosition() == 0 && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK )
        {
            licensePane.markComponent( 0 );
        }
        // Layout is revalidated before scrolling so the caret rectangle matches the current size.
        validate();
        scrollToCaret();
    }

    /**
     * commit the current license/line
     */
    private void commitLicense()
    {
        String input = getText().trim();
        // Only one trailing separator is dropped: "ABC;" becomes "ABC", while "ABC,;" becomes
        // "ABC,".
        if( input.endsWith( "," ) || input.endsWith( ";" ) )
        {
            input = input.substring( 0, input.length() - 1 );
        }
        // clear the input
        setText( " " ); //$NON-NLS-1$
        pendingLabel = null;
        // Empty input, such as a lone "," that trims to "", adds nothing and leaves pendingLabel
        // null.
        if( input.length() > 0 )
        {
            pendingLabel = licensePane.addNewLicense( input, false );
        }
    }

    /**
     * scroll to mark caret
     */
    private void scrollToCaret()
    {
        try
        {
            int correction = 0;
            int pos = getCaretPosition();
            if( pos < 0 )
                pos = 0;
            Rectangle r = null;
            r = getUI().modelToView( this, pos );
            Rectangle b = getBounds();
            Rectangle point = null;
            // The caret rectangle is shifted by the field's x offset in its parent so the pane can
            // scroll to it. If modelToView gives null, the whole field bounds are used instead.
            if( r != null )
                point = new Rectangle( r.x + b.x, r.y, r.width + correction, r.height );
            else
                point = b;
            if( point != null )
                licensePane.scrollToBounds( point, false );
        }
        catch( BadLocationException e )
        {
            e.printStackTrace();
        }
    }

    public void keyReleased( KeyEvent e )
    {
        if( e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA
                || e.getKeyCode() == KeyEvent.VK_SEMICOLON || e.getKeyCode() == KeyEvent.VK_SPACE )
        {
            // clear the input after the license was committed
            setText( "" ); //$NON-NLS-1$
            // The entry was already committed in keyPressed; the change is announced only if a
            // label was actually added.
            if( pendingLabel != null )
                licensePane.fireLicenseChanged();
        }
        else
        {
            if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE && restorePending )
            {
                setText( savedText );
                restorePending = false;
            }
        }
        scrollToCaret();
    }

    public void keyTyped( KeyEvent e )
    {
        // we need to check the character to resize
        String stringInField = getText() + e.getKeyChar() + " "; //$NON-NLS-1$
        // The typed character is not yet in the document, so it is measured together with a
        // trailing space. For example, "AB" plus a typed "C" measures "ABC ".
        FontMetrics fm = getGraphics().getFontMetrics();
        int width = fm.stringWidth( stringInField );
        int height = fm.getHeight();
        Dimension size = new Dimension( width, height );
        setPreferredSize( size );
        setMinimumSize( size );
        setSize( size );
        validate();
        LicenseTextField.this.licensePane.validate();
        // With the caret at the end, the pane scrolls to its end so the growing field stays
        // visible.
        if( getCaretPosition() == getText().length() )
            licensePane.scrollToEnd();
        else
            scrollToCaret();
        licensePane.fireChangeEvent();
    }

    public void focusGained( FocusEvent e )
    {
        licensePane.textfieldMarked();
        refreshPending = false;
        scrollToCaret();
    }

    public void focusLost( FocusEvent e )
    {
        // Leftover text is committed so nothing typed is lost when focus moves away.
        if( getText().length() > 0 )
        {
            // Clears any selection before the text is replaced.
            this.select( 0, 0 );
            commitLicense();
            if( pendingLabel != null )
            {
                if( focusLabelOnAdd )
                    pendingLabel.requestFocus();
                refreshPending = true;
            }
            setText( "" ); //$NON-NLS-1$
        }

        if( refreshPending )
            licensePane.fireLicenseChanged();
    }

    @Override
    public void setCaretPosition( int position )
    {
        // Negative positions are clamped to 0 rather than passed on to JTextComponent, which
        // rejects them with an IllegalArgumentException.
        if( position < 0 )
            position = 0;
        super.setCaretPosition( position );
    }
}
